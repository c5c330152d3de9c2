package com.soldeno.lagudidikempot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * Service providing async loading, saving, and expanding of playlists.
 * </p>
 * <p>
 * The IntentService thread can be cancelled either via {@link #onDestroy},
 * or using the {@link #ACTION_CANCEL} to avoid killing the entire service
 * when cancelling ONLY the IntentServer thread.
 * </p>
 * The following "broadcast" intents can be received by one or more registered
 * {@link BroadcastReceiver}'s, with various optional extra parameters:
 * <ul>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 * <li>{@link #BROADCAST_ERROR}</li>
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 * </ul>
 *
 */
public class Audio574089_PlaylistManager extends IntentService {
    /**
     * This is static, so it outlives each service instance and is shared with callers of the
     * static accessors. The worker thread writes it on load and expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the current Playlist (singleton) being managed by this service.
     *
     * @param playlist Playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio574089_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Gets the current Playlist (singleton) being managed by this service.
     *
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return Audio574089_PlaylistManager.currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.soldeno.lagudidikempot.Audio574089.PlaylistManager.";
    }

    /** Load a playlist asynchronously */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Expand the current playlist using the {@link Resources} id's */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Save the current playlist */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Cancel loading, expanding, or saving a playlist */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


    // broadcast extra's
    /** extra field containing the {@link #status} of the PlaylistManager service instance */
    private static final String EXTRA_STATUS = "com.soldeno.lagudidikempot.PlaylistManager.extra.STATUS";
    /** extra field containing a filename */
    private static final String EXTRA_FILENAME = "com.soldeno.lagudidikempot.PlaylistManager.extra.FILENAME";
    /** extra field containing a playlistId of a {@link Playlist} */
    private static final String EXTRA_PLAYLIST_ID = "com.soldeno.lagudidikempot.PlaylistManager.extra.PLAYLIST_ID";

    /* ACTION_LOAD extra's */
    /** (Long) Maximum age in milliseconds before a loaded playlist file is considered to be old. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.soldeno.lagudidikempot.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /* ACTION_EXPAND extra's. */
    private static final String EXTRA_FILES_RES_ID = "com.soldeno.lagudidikempot.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.soldeno.lagudidikempot.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soldeno.lagudidikempot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soldeno.lagudidikempot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soldeno.lagudidikempot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* Broadcast actions */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";



    /* broadcast manager, used to send status messages */
    private LocalBroadcastManager broadcastManager;

    // representations of the playlist file on disk, and of its expansion

    /** a representation of a playlist saved on disk */
    private volatile Playlist.PlaylistFile playlistFile;

    /** an interruptable playlist expander */

    private volatile Playlist.PlaylistExpander playlistExpander;
    /** set to true when an {@link #ACTION_CANCEL} intent is received */
    private volatile boolean cancelled;

    /** the status enum is used to send state transition broadcasts*/
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * The name given here names the worker thread.
     */
    public Audio574089_PlaylistManager() {
        super("Audio574089_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any background tasks. Loading is not cancelled while the
     * PlaylistService is currently saving a playlist, in order to allow
     * saving to complete and avoid potential data loss.
     */
    @Override
    public void onDestroy() {

        // avoid cancelling the playlist file while saving
        if (status != PlaylistManagerStatus.SAVING) {

            // Only an active or pending file is marked cancelled. While the status is SAVING the
            // file is left alone so the save can finish.
            if (playlistFile != null
                    && (playlistFile.state == Playlist.PlaylistFile.State.ACTIVE ||
                        playlistFile.state == Playlist.PlaylistFile.State.PENDING)) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }

        }

        // cancel any running expansion
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.State.ACTIVE ||
                playlistExpander.state == Playlist.PlaylistExpander.State.PENDING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Cancels anything in-progress
     *
     * @param intent  intent
     * @param flags start flags
     * @param startId id of the service instance starting
     *
     * @see Service#onStartCommand
     * @return the result from the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, while onHandleIntent runs on the worker thread, so the
            // volatile flag and the state changes reach work already in progress. The flag is
            // never cleared, so later LOAD and EXPAND intents handled by this instance report
            // cancellation.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistManagerStatus.LOADING);

                // get the params to be used to load the playlist (max age defaults to one day)
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is used only when the intent carries no max-age extra.
                final long maxAgeMillisecs =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                playlist = null;
                // A null or empty filename gives ERROR_LOADING without touching storage.
                if (filename != null && !"".equals(filename)) {

                    // After loading, the cancel flag, a file error or a cancelled expander send
                    // the result to CANCELLED_LOADING. A null playlist without any of these means
                    // STALE, NOT_FOUND or ERROR_LOADING, which is reported as NOT_LOADED.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // check for cancellation or errors
                    if (!cancelled
                            && (playlistFile == null || !playlistFile.hasError())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        // check for success
                        if (playlist != null) {

                            // send broadcast letting activity know we've succeeded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // keep track of the current playlist
                            Audio574089_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            // The static current playlist is replaced before this broadcast, so
                            // receivers calling getCurrentPlaylist see the new one.
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                        // playlist was not loaded
                        else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing was loaded, for example
                            // STALE or NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }

                    // cancelled or failed
                    else {
                        // This status also covers a file error, not only cancellation.
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                }

                // no filename
                else {

                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                // get the current playlist
                setStatus(PlaylistManagerStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                // The id is captured before expanding, because a successful expansion replaces the
                // static current playlist; error broadcasts carry the original id.
                final String tempPlaylistId = currentPlaylist != null ? currentPlaylist.playlistId : null;

                playlist = null;
                if (currentPlaylist != null) {

                    // get the params to expand the playlist
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // if it was cancelled during construction
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                    }

                    else if (currentPlaylist != null) {

                        final Resources res = getResources();
                        final String[] files, titles, descriptions;
                        final String[] trackTypes;

                        // get the files
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.playlistId,
                                    currentPlaylist.location);

                            if (playlistExpander != null) {
                                // A missing resource-id extra defaults to 0. That is never a valid
                                // resource id, so getStringArray throws
                                // Resources.NotFoundException.
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // the expander is pre-populated from the current playlist
                                playlistExpander.source = currentPlaylist.source;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.title = currentPlaylist.title;
                                // This overwrites the location given to the constructor with the
                                // playlist's folder.
                                playlistExpander.location = currentPlaylist.folder;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }


                    // check for errors during the expansion
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        // build an error response
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylistId);
                    }

                    // check for success
                    else if (playlist != null) {
                        // This is reached only when the expander was not cancelled. A cancelled
                        // expansion is reported as CANCELLED_EXPANDING even if build() returned a
                        // playlist.
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // tell services about the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);

                        // send broadcast for new playlist that has been expanded
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // keep track of the current playlist
                            Audio574089_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            // The current playlist was replaced just before this, so receivers see
                            // the expanded one.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // save the expanded playlist
                        if (saveAfterExpanding) {
                            // Saving runs on this same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }

                    // unspecified error expanding the playlist
                    else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, tempPlaylistId);
                    }
                }

                // no current playlist to expand
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }


            // save the current playlist
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);
            }

            // cancelling is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }


    /**
     * Load a playlist with the given filename.
     *
     * @param filename filename of the saved playlist
     * @param maxAgeMillisecs only load playlists younger than given parameter
     * @return a {@link Playlist} containing the data stored in the
     * playlist file, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // A fresh file object replaces the field on every load, so cancel and onDestroy act on the
        // load in progress.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of this
                // load.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.hasError() && playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                    final long age = now - playlistFile.time ;
                     // A max age of zero or less turns the age check off. Otherwise a file counts
                     // as stale when it is older than the limit or when its time lies in the
                     // future (negative age). Example: now = 10000, file time = 4000, max = 5000
                     // gives age 6000, so the status is STALE and null is returned.
                     if (maxAgeMillisecs > 0L &&  (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    }

                    else {

                        // create an in-memory Playlist
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent makes it
                        // the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }

            // playlist was not found
            catch (FileNotFoundException ex) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }

            // playlist could not be loaded from disk
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }



    /**
     * Save the given playlist to disk.
     *
     * @param playlist the playlist to be saved
     * @param filename the name of the playlist
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        // make sure we have a filename and a playlist
        if (playlist != null && filename != null && !"".equals(filename)) {
            // This is set here as well, because the EXPAND path calls savePlaylist without passing
            // through ACTION_SAVE. onDestroy relies on SAVING to leave the file uncancelled.
            setStatus(PlaylistManagerStatus.SAVING);

            // transform an in-memory Playlist into a PlaylistFile
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;

            try {
                // save the PlaylistFile
                playlistFile.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
                // On success this returns. Invalid input and an IOException both fall through to
                // ERROR_SAVING below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // could not save playlist to disk
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        // The filename may be null or empty here; broadcastError leaves out a null filename.
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the PlaylistManager, which indicates the
     * state the manager is currently in (i.e.  loading, expanding, saving,
     * etc...).
     *
     * @param status the current status of the service
     *
     * @see PlaylistManagerStatus for list of valid
     * values.
     */

    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        // The status is persisted so that readStatus and the is* helpers can see it without a
        // service instance. The last value remains after the service stops.
        putStatus("STATUS", status);
    }

    /**
     * Sets the value under the given key name, to the given {@link PlaylistManagerStatus}.
     *
     * @param key the key in which to store the value
     * @param value the status enum to store
     */
    private void putStatus(String key, PlaylistManagerStatus value) {
        // The file name and the "STATUS" key must match those used in readStatus.
        final String preferencesName = "com.soldeno.lagudidikempot.Audio574089.PlaylistManager";
        SharedPreferences preferences =
                getSharedPreferences(preferencesName, MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the calling thread before returning.
                editor.commit();
            }
        }
    }

    /**
     * This reads the last persisted status, not the live field, and returns UNKNOWN if nothing has
     * been written yet.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper c) {

        // default return value is status == UNKNOWN
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        // locate the preferences file
        final String preferencesName = "com.soldeno.lagudidikempot.Audio574089.PlaylistManager";
        SharedPreferences preferences =
                c.getSharedPreferences(preferencesName, MODE_PRIVATE);

        // get data out of file
        if (preferences != null && preferences.contains("STATUS")) {
            final String name = preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
            // valueOf needs the stored string to be the exact name of an enum constant. Only
            // putStatus writes it, using name().
            status = PlaylistManagerStatus.valueOf(name);
        }

        return status;
    }

    /**
     * Convenience method.
     *
     * @param c {@link ContextWrapper}
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Convenience method.
     *
     * @param c {@link ContextWrapper}
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistManagerStatus status = readStatus(c);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Convenience method.
     *
     * @param c {@link ContextWrapper}
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistManagerStatus status = readStatus(c);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }
    /**
     * Creates an {@link Intent} for passing to {@link Context#startService}.
     * The intent action is set to ACTION_LOAD.
     *
     * @param context context to use when creating the intent
     * @param filename playlist name or relative pathname
     * @return a new Intent configured for the load action
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(
                Audio574089_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio574089_PlaylistManager.class);
        intent.putExtra(Audio574089_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0L turns off the staleness check, so loads started with this intent accept
        // a saved file of any age.
        intent.putExtra(Audio574089_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Sends a broadcast indicating that the given playlist has been saved.
     *
     * @param filename - name of playlist that was saved
     */
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** indicates that an error occurred while loading, expanding or saving a playlist */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status was set last, so callers set the status before broadcasting
        // an error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
