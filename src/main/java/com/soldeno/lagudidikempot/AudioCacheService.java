/*
 * Runs as an Android service that owns the current audio cache map and coordinates helper services
 * that download, save, load and update cache files, talking to them through intents and local
 * broadcasts. Start commands and direct calls through the binder enqueue downloads, deletions,
 * saves and loads. Four inner receivers take the helpers' results, update item status in the map
 * and rebroadcast them under this service's own action names. A static registry maps cache file
 * names to maps, so a save or a later load finds the same map object. Status changes stamp
 * requestTimeMillis and a finished save stamps savedTimeMillis, which together decide whether a
 * save is owed, while a counter of started downloads keeps the foreground notification up.
 */
package com.soldeno.lagudidikempot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceContract {
    /**
     * Name of the cache file whose map is in cacheMap, empty when there is none. It is the
     * fallback name for SAVE_CACHE and LOAD_CACHE, and downloader results are checked against it
     * to decide whether they belong to the current map.
     */
    String currentFilename = "";
    /**
     * Read and cleared when a save ends and when a load starts; a non-empty value is passed to
     * startLoader once the saver reports a result.
     */
    private String queuedFilename = "";
    /**
     * Wall-clock milliseconds: requestTimeMillis is set on each status change and load,
     * saveStartTimeMillis when a save is launched, and savedTimeMillis takes saveStartTimeMillis
     * when that save reports SAVED.
     */
    private long requestTimeMillis, savedTimeMillis, saveStartTimeMillis;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file the saver is writing, empty when idle; startSaver drops a second request
     * for the same name until a saver result clears it.
     */
    private String saveFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loaderFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Told about each status change after the STATUS_CHANGE broadcast, when non-null.
     */
    private StatusListener listener;
    /**
     * URIs with a download in flight. Created lazily and set back to null when the last one is
     * removed, so null and empty both mean none pending.
     */
    private Set<String> pendingUrls;
    /**
     * Downloads shown under the foreground notification; raised by each started download, lowered
     * as a visible download ends, clamped at zero, and the notification is removed when it reaches
     * zero.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the start notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns a map's file-deletion result into a DELETED broadcast on success or an ERROR broadcast
     * whose message names the path. Each map this service creates or adopts is given this
     * listener.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built with the default size when the service object is created; onCreate replaces it if it
     * is null or the EMPTY_MAP sentinel and only then attaches mapStatusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Runs on each item status change in a map: stamps requestTimeMillis so isSavePending reports
     * a save is owed, sends STATUS_CHANGE with the status and key, then calls the optional
     * listener. Local receivers therefore hear of the change before the direct listener does.
     */
    private CacheServiceContract.StatusListener mapStatusListener = new CacheServiceContract.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status newStatus) {
            requestTimeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.soldeno.lagudidikempot.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status travels as its enum constant name, not as the enum itself.
            intent.putExtra("com.soldeno.lagudidikempot.extra.STATUS", newStatus.name());
            intent.putExtra("com.soldeno.lagudidikempot.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because every receiver registration below and every broadcast in this class
        // goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // enqueueDownload and deleteCache consult ConnectivityChecker.isConnected, so it is set up
        // before any command is handled.
        ConnectivityChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id audio_cache must match the
        // one in getNotificationBuilder; low importance with lights, vibration and badge off keeps
        // the download notification quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Keeps mapStatusListener from being attached to the shared EMPTY_MAP object by giving
        // this service a map of its own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);
        }

        cacheMap.statusListener = mapStatusListener;

        // LocalBroadcastManager delivers only broadcasts sent inside this process. An intent
        // carrying the DEFAULT category matches only filters that list it, so each filter here
        // adds it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soldeno.lagudidikempot.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.soldeno.lagudidikempot.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.soldeno.lagudidikempot.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.soldeno.lagudidikempot.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.soldeno.lagudidikempot.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // saveFilename starts empty so the first startSaver for any name goes through.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soldeno.lagudidikempot.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.soldeno.lagudidikempot.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.soldeno.lagudidikempot.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                saveFilename = "";
            }
        }

        // loaderFilename starts empty so the first startLoader for any name goes through.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soldeno.lagudidikempot.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.soldeno.lagudidikempot.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.soldeno.lagudidikempot.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.soldeno.lagudidikempot.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loaderFilename = "";
            }
        }

        // Hears the updater service, which records downloads made for a cache file that is not the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soldeno.lagudidikempot.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.soldeno.lagudidikempot.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.soldeno.lagudidikempot.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.soldeno.lagudidikempot.AudioCache.action.START")) {

        } else if (action.equals("com.soldeno.lagudidikempot.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename; if both are empty,
            // startSaver ignores the call.
            String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // finished save; without it the save runs unless one of that name is already in
            // flight.
            boolean onlyIfChanged = intent.getBooleanExtra("com.soldeno.lagudidikempot.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSavePending()) {
                saveCache(filename);
            }
        } else if (action.equals("com.soldeno.lagudidikempot.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Uses the same fallback as SAVE_CACHE; startLoader ignores an empty name or one whose
            // load is already running.
            startLoader(filename);
        } else if (action.equals("com.soldeno.lagudidikempot.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.soldeno.lagudidikempot.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.soldeno.lagudidikempot.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.soldeno.lagudidikempot.extra.AUTOPLAY", false);
            // The autoplay PendingIntent rides along to the downloader and is sent when DOWNLOADED
            // comes back with AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.soldeno.lagudidikempot.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.soldeno.lagudidikempot.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the process is killed the service is not restarted until a new
        // start command arrives, so commands are not replayed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands back a new ServiceBinder holding this instance, through which clients
        // call the service's methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Every call uses the same notification id, so repeated calls replace one foreground
     * notification rather than stack several, while the count records how many downloads it
     * covers.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current file only when a change is newer than the last finished save; called when
     * the last visible download ends and from onDestroy.
     */
    private void savePendingCache() {
        if (isSavePending()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name whether or not it has changed.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the map under the name before launching the saver, so findCache(filename) returns
     * this map while the save runs. saveStartTimeMillis is taken before the save, so changes made
     * while it runs stay newer and keep a save owed.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(saveFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    registerCache(filename, map);
                    intent.putExtra("com.soldeno.lagudidikempot.extra.FILENAME", filename);
                    saveFilename = filename;
                    saveStartTimeMillis = System.currentTimeMillis();

                    // The platform expects a service started with startForegroundService to call
                    // startForeground soon after it starts.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * At most one load per file name runs at a time. loaderFilename is cleared when the load ends:
     * loaded, cancelled, not found or failed. Starting the load also clears a matching queued
     * name.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loaderFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.soldeno.lagudidikempot.extra.FILENAME", filename);
                loaderFilename = filename;

                // Started with plain startService, unlike the saver and updater, which are started
                // as foreground services.
                startService(intent);

                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Every AudioCacheMap created in this class is given this size.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static registry shared by all code in the process, keyed by cache file name; a
     * ConcurrentHashMap, so reads and writes from different threads need no extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the name instead of storing it, which is how a merged file is dropped;
     * ConcurrentHashMap rejects null values. Null or empty names are ignored.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * never registered.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }

        return map;
    }

    /**
     * Makes the named file current. With no registered map it starts from an empty one, registers
     * it and starts a load; when the loader reports LOADED for this name, the receiver calls back
     * here with merge set and adopts whatever map is then registered. With a registered map it
     * hooks up both listeners and, when merge is set and the map differs from the current one,
     * calls mergeFrom with the previous current map.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = mapStatusListener;

            registerCache(filename, cacheMap);

            startLoader(filename);
        } else {
            map.listener = mapListener;
            map.statusListener = mapStatusListener;

            if (merge) {
                if (cacheMap != null) {
                    if (map != cacheMap) {
                        map.mergeFrom(cacheMap);
                    }
                }
            }

            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Lets go of the named file's map when it is the current one. The map stays registered, so a
     * save already asked for still finds it; setCurrentFile then makes another file current.
     */
    final void unloadCache(String filename) {
        if (filename != null && filename.equals(currentFilename)) {
            // Detaching both listeners stops the released map from broadcasting status changes or
            // deletions for a file that is no longer current.
            cacheMap.listener = null;
            cacheMap.statusListener = null;
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = mapStatusListener;
            currentFilename = "";
        }
    }

    /**
     * Stores a per-file flag in the AudioCacheService preferences under notfound_ plus the name,
     * for example notfound_songs.cache; apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes, defaulting to false when it was never set.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean value = false;

        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                value = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return value;
    }

    private boolean isSavePending() {
        // A save is pending while the last change is newer than the start of the last completed
        // save.
        // requestTimeMillis moves on every status change and every load, but savedTimeMillis moves
        // only when the saver reports SAVED for the file in flight, to the time that save started.
        // Example: a change at 1000 and a save started at 900 give pending; a save started at 1200
        // clears it until the next change.
        return (requestTimeMillis > savedTimeMillis);
    }

    /**
     * Adding a URI that is already present leaves the set unchanged, so repeated marks do not
     * stack.
     */
    private void markPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * True only while fromUri has been marked and not yet removed by a downloader or updater
     * result.
     */
    final boolean isPending(String fromUri) {
        boolean value = false;
        if (pendingUrls != null && fromUri != null) {
            if (pendingUrls.contains(fromUri)) {
                value = true;
            }
        }
        return value;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * The channel id matches the channel made in onCreate; ongoing and only-alert-once keep the
     * notification in place and silent on each progress update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A URI that is already pending returns true at once, without touching the notification or the
     * count. Only a download that is started raises the notification and the count; calls that
     * find the file cached or have no connection leave both alone.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Without overwrite, an entry whose file still exists is set READY and reported as
                // already cached; if the file is gone, the code falls through and downloads it
                // again.
                if (!overwrite && cacheMap.contains(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyCached(fromUri, path);
                        return true;
                    }
                }

                // With no connection nothing is queued, false is returned and no broadcast is
                // sent.
                if (ConnectivityChecker.isConnected()) {
                    // Setting QUEUED goes through mapStatusListener, which stamps
                    // requestTimeMillis and broadcasts STATUS_CHANGE before the path is generated.
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                    File directory = new File(cacheMap.getDirectory());
                    // The result of mkdirs is ignored; it returns false when the directory already
                    // exists.
                    directory.mkdirs();

                    String path = cacheMap.generatePath(fromUri);
                    cacheMap.setPath(fromUri, path);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.soldeno.lagudidikempot.extra.FROM_URI", fromUri);
                    intent.putExtra("com.soldeno.lagudidikempot.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.soldeno.lagudidikempot.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.soldeno.lagudidikempot.extra.AUTOPLAY", autoplay);
                    // The current file name is sent along and read back from the downloader's
                    // broadcasts, letting FileDownloaderReceiver tell whether a result is for the
                    // map that is current when it arrives.
                    intent.putExtra("com.soldeno.lagudidikempot.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.soldeno.lagudidikempot.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.soldeno.lagudidikempot.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.soldeno.lagudidikempot.extra.OVERWRITE", false);

                    // text/html is listed under the unacceptable MIME types extra, so an HTML
                    // reply in place of audio can be refused.
                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.soldeno.lagudidikempot.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    String text = "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .build();
                    // The notification goes up before the downloader starts, so the service is
                    // already in the foreground while it runs.
                    showForegroundNotification(notification);

                    startService(intent);

                    // Marked after the start, so a repeat call for the same URI returns true at
                    // the top without a second notification or count.
                    markPending(fromUri);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true whenever there is a connection and the map holds the URI, even with no path to
     * delete or a deletion that later fails; otherwise false.
     */
    public final boolean deleteCache(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cacheMap.contains(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // On success the flag goes false and the status READY before DELETED
                            // is broadcast; on failure the item is left unchanged and ERROR
                            // carries the path.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteFinished(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setFlag(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // A file already gone is treated as deleted for the map's state, but
                            // no DELETED broadcast is sent.
                            cacheMap.setFlag(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These accessors delegate to the current map and return false, an empty string or an empty
     * item when it is null, as it is after onDestroy.
     */
    public final boolean isCached(String name) {
        if (cacheMap != null) {
            return cacheMap.contains(name);
        }
        return false;
    }

    public final boolean hasItem(String name) {
        if (cacheMap != null) {
            return cacheMap.hasItem(name);
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String name) {
        if (cacheMap != null) {
            return cacheMap.getItem(name);
        }
        return CacheItem.empty();
    }

    /**
     * Sets flag and status together in one call; with no map the call does nothing.
     */
    public final void updateItem(String name, int flag, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.update(name, flag, status);
        }
    }

    public final String getItemPath(String name) {
        if (cacheMap != null) {
            return cacheMap.getPath(name);
        }
        return "";
    }

    public final String getItemName(String name) {
        if (cacheMap != null) {
            return cacheMap.getName(name);
        }
        return "";
    }

    public final void setItemFlag(String name, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(name, flag);
        }
    }

    public final void setItemStatus(String name, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(name, status);
        }
    }

    public final void setItemProgress(String name, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(name, progress);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no helper result touches the map while it is
        // released; saveFilename and loaderFilename are reset with them.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // An owed save is started before the map is detached; startSaver registers the map under
        // currentFilename, so findCache still returns it after cacheMap is set null.
        savePendingCache();

        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are cleared to drop its
            // references back to this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Re-sends a finished download under this service's action with the source URI and local path.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.soldeno.lagudidikempot.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.soldeno.lagudidikempot.extra.FROM_URI", fromUri);
        intent.putExtra("com.soldeno.lagudidikempot.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.soldeno.lagudidikempot.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.soldeno.lagudidikempot.extra.FROM_URI", fromUri);
        intent.putExtra("com.soldeno.lagudidikempot.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells receivers a cache file's map is loaded and current, or has been merged into the
     * current one.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.soldeno.lagudidikempot.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.soldeno.lagudidikempot.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load of the named file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.soldeno.lagudidikempot.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.soldeno.lagudidikempot.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.soldeno.lagudidikempot.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.soldeno.lagudidikempot.extra.FROM_URI", key);
        intent.putExtra("com.soldeno.lagudidikempot.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with no message and an empty FILE, so receivers cannot tie it to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.soldeno.lagudidikempot.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.soldeno.lagudidikempot.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.soldeno.lagudidikempot.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.soldeno.lagudidikempot.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.soldeno.lagudidikempot.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the downloader's results. A result is applied to the current map when its cache file
     * name is current or the URI is already an item there. DOWNLOADED, CANCELLED and ERROR remove
     * the URI from pendingUrls and, when the download counted toward the notification, lower
     * foregroundCount, saving and leaving the foreground at zero.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.AUDIO_CACHE_FILENAME");
            // A null file name never matches, so such a result relies on hasItem alone.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.soldeno.lagudidikempot.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING also adds the URI to pendingUrls, so a later enqueueDownload for
                    // it returns early.
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.soldeno.lagudidikempot.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        markPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.soldeno.lagudidikempot.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        downloadingIntent.putExtra("com.soldeno.lagudidikempot.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.soldeno.lagudidikempot.extra.TO_PATH", path);

                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.soldeno.lagudidikempot.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.soldeno.lagudidikempot.extra.TO_PATH");

                        boolean visible = false;

                        // The flag is set before the status, so anything reacting to the
                        // DOWNLOADED status change already sees the item flagged.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.soldeno.lagudidikempot.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is ignored; the download still counts as
                        // finished.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.soldeno.lagudidikempot.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();

                                } catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }

                        // visible must be read before the URI leaves pendingUrls below, since
                        // isPending is false afterwards.
                        if (isCurrent || isPending(fromUri)) {
                            visible = true;
                        }

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Example: two started downloads give foregroundCount 2; the first
                        // DOWNLOADED drops it to 1 and keeps the notification, the second drops it
                        // to 0, starts any owed save and removes the notification. The clamp at
                        // zero absorbs results with no matching start.
                        if (visible) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                savePendingCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file by the updater
                    if (!isCurrent) {
                        String key = fromUri;
                        String path = intent.getStringExtra("com.soldeno.lagudidikempot.extra.TO_PATH");

                        // File name, key and path must all be non-empty. The updater gets every
                        // extra of the downloader's intent plus these three under its own keys,
                        // and is started as a foreground service like the saver.
                        if (filename != null && !filename.isEmpty()) {
                            if (key != null && !key.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.soldeno.lagudidikempot.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.soldeno.lagudidikempot.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.soldeno.lagudidikempot.extra.KEY", key);
                                    updaterIntent.putExtra("com.soldeno.lagudidikempot.extra.PATH", path);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.soldeno.lagudidikempot.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.soldeno.lagudidikempot.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.soldeno.lagudidikempot.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.soldeno.lagudidikempot.extra.TO_PATH");

                        // Strips the directory for the notification text, for example
                        // /data/cache/a.mp3 gives a.mp3; a backslash is tried only when no slash
                        // is found.
                        String name = path;
                        if (name != null) {
                            int index = name.lastIndexOf('/');
                            if (index < 0) {
                                index = name.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                name = name.substring(index + 1);
                            }
                        } else {
                            name = "";
                        }

                        // Posting under the same id as startForeground updates the foreground
                        // notification in place instead of adding a second one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.soldeno.lagudidikempot.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        boolean visible = false;

                        // Same pending and count bookkeeping as DOWNLOADED; the only broadcast is
                        // the STATUS_CHANGE this status change triggers.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPending(fromUri)) {
                            visible = true;
                        }

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (visible) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                savePendingCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.soldeno.lagudidikempot.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        boolean visible = false;

                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // The downloader's message is forwarded when present; otherwise a bare
                        // ERROR is sent.
                        String errorMessage = intent.getStringExtra("com.soldeno.lagudidikempot.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(fromUri)) {
                            visible = true;
                        }

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (visible) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                savePendingCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the save in flight, matched by name; results for another name are
     * dropped. Each outcome clears saveFilename so the next startSaver for that name can run, then
     * starts the queued load if one is waiting, so it waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldeno.lagudidikempot.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    // Copies the start time, not the current time. Example: a save started at
                    // 1000, a change at 1500, SAVED at 2000 sets savedTimeMillis to 1000, and 1500
                    // > 1000 keeps a save owed.
                    savedTimeMillis = saveStartTimeMillis;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.soldeno.lagudidikempot.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra("com.soldeno.lagudidikempot.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(savedIntent);

                    saveFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.soldeno.lagudidikempot.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.soldeno.lagudidikempot.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results in two modes. With MERGE_AND_DELETE a loaded file is folded
     * into the current map and its file removed; otherwise LOADED for the current file makes its
     * map current. In merge mode FILE_NOT_FOUND only marks the file and ERROR is dropped; outside
     * it both end the running load with an ERROR broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.soldeno.lagudidikempot.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.soldeno.lagudidikempot.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean load = false;

                        // Merges the loaded cache into the current one and deletes its file
                        if (!filename.equals(currentFilename)) {
                            // If findCache has no map for the name, nothing changes and no LOADED
                            // is sent.
                            AudioCacheMap map = findCache(filename);
                            if (map != null) {
                                map.listener = mapListener;
                                map.statusListener = mapStatusListener;

                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }

                                // The merged map becomes current and is registered under
                                // currentFilename, so findCache for the current file returns it.
                                cacheMap = map;
                                registerCache(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is ignored.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean isDeleted) {
                                        }
                                    });
                                    task.execute(filePath);
                                }

                                // The merged file is flagged not found and dropped from the
                                // registry, leaving only the merged copy.
                                markNotFound(AudioCacheService.this, filename);
                                registerCache(filename, null);

                                load = true;
                            }
                        }

                        if (load) {
                            // Stamping requestTimeMillis makes the merged state count as an
                            // unsaved change.
                            requestTimeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Re-entering setCurrentFile with merge set adopts the registered map and
                        // merges the map used while loading into it.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        requestTimeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Clearing loaderFilename lets a later startLoader for this name run
                        // again.
                        loaderFilename = "";
                    } else if (filename.equals(loaderFilename)) {
                        loaderFilename = "";
                    }
                }
            } else if ("com.soldeno.lagudidikempot.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FILENAME");
                // Only a cancel for the load in flight is reported; others are dropped.
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.soldeno.lagudidikempot.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.soldeno.lagudidikempot.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.soldeno.lagudidikempot.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.soldeno.lagudidikempot.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in a non-current file. Only keys still
     * in pendingUrls lower foregroundCount; SAVED rebroadcasts as DOWNLOADED with the key and path
     * whether pending or not.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldeno.lagudidikempot.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.soldeno.lagudidikempot.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.soldeno.lagudidikempot.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.soldeno.lagudidikempot.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.soldeno.lagudidikempot.extra.AUTOPLAY_INTENT");
                        // A cancelled PendingIntent is ignored, as in the DOWNLOADED handler.
                        try {
                            if (autoplayIntent != null) {
                                autoplayIntent.send();
                            }
                        } catch (PendingIntent.CanceledException exc) {
                        }
                    }

                    // The key may already have left pendingUrls through the DOWNLOADED handler, in
                    // which case the count is left alone.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            savePendingCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.soldeno.lagudidikempot.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.soldeno.lagudidikempot.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only a still-pending key lowers the count; no broadcast is sent for an
                    // updater cancel or error.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            savePendingCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.soldeno.lagudidikempot.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.soldeno.lagudidikempot.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            savePendingCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
