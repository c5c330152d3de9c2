package com.soldeno.lagudidikempot;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The records of the audio cache, keyed by the track's URI. It holds at most size entries: when
 * a new entry goes over that, the least recently used one falls out, its file is deleted and the
 * listener is told. Every method is synchronized, so the service, the screen's sync task and the
 * saver's worker thread can share one map.
 * <p>
 * The map is stored as JSON in a file of the app's files folder by {@link #save(Context, String)}
 * and read back by {@link #load(Context, String)}; the saver, loader and updater all go through
 * these two.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Stands for "no map"; it holds nothing. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Keeps the saver, loader and updater from reading and writing one file at the same time. */
    private static final Object FILE_LOCK = new Object();

    public CacheMapListener listener;
    public CacheServiceContract.StatusListener statusListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, CacheMapListener listener) {
        this.size = size;
        this.listener = listener;
        // Access order makes the eldest entry the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.size) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Deletes the file of an entry that fell out, if it has one, and tells the listener.
     */
    private void deleteFile(String key, String path) {
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                boolean success = file.delete();
                CacheMapListener listener = this.listener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, success);
                }
            }
        }
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filename = key;
            items.put(key, item);
        }
        return item;
    }

    /**
     * True when the key has an entry with a stored path.
     */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.path != null && item.path.length() > 0;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the key's entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Creates the entry when needed. The status listener is told when the status changes; it is
     * called outside the map's lock.
     */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null || status == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            changed = item.status != status;
            item.status = status;
        }
        CacheServiceContract.StatusListener statusListener = this.statusListener;
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        if (key != null) {
            getOrCreate(key).downloaded = downloaded;
        }
    }

    public synchronized void setPath(String key, String path) {
        if (key != null) {
            getOrCreate(key).path = path != null ? path : "";
        }
    }

    /**
     * The stored path of the key's file, "" when none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * The file name part of the stored path, "" when none.
     */
    public synchronized String getName(String key) {
        String path = getPath(key);
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * Only an existing entry takes the progress; there is nothing to keep for an unknown key.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Sets the downloaded flag (flag != 0) and the status.
     */
    public void update(String key, int flag, CacheItem.Status status) {
        setFlag(key, flag != 0);
        setStatus(key, status);
    }

    /**
     * The cache folder: "audio_cache" in the app's external cache folder. The map is built
     * before its service has a Context, so the folder is worked out from the external storage
     * root, where Android keeps each app's external cache folder.
     */
    public String getDirectory() {
        File directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio_cache");
        return directory.getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the uri's last path segment. When that path is
     * another key's, or a file is already there that is not this key's, the uri's hash goes
     * before the extension, for example "track-1a2b3c4d.mp3".
     */
    public synchronized String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }

        String directory = getDirectory();
        String path = new File(directory, name).getAbsolutePath();
        if (isTaken(uri, path)) {
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String extension = dot > 0 ? name.substring(dot) : "";
            path = new File(directory, base + "-" + Integer.toHexString(uri.hashCode()) + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isTaken(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        CacheItem own = items.get(key);
        return new File(path).exists() && (own == null || !path.equals(own.path));
    }

    /**
     * Takes in the other map's entries that this one lacks. They count as used before this map's
     * own entries, so they are the first to fall out when the two hold more than size.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> others = new ArrayList<CacheItem>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                others.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            List<CacheItem> own = new ArrayList<CacheItem>(items.values());
            Set<String> ownKeys = new HashSet<String>(items.keySet());
            items.clear();
            for (CacheItem item : others) {
                if (!ownKeys.contains(item.filename)) {
                    items.put(item.filename, item);
                }
            }
            for (CacheItem item : own) {
                items.put(item.filename, item);
            }
        }
    }

    /**
     * Writes the map as JSON, least recently used entry first.
     */
    public void write(OutputStream out) throws IOException {
        String text;
        synchronized (this) {
            try {
                JSONArray array = new JSONArray();
                for (CacheItem item : items.values()) {
                    JSONObject object = new JSONObject();
                    object.put("key", item.filename);
                    object.put("downloaded", item.downloaded);
                    object.put("status", item.status.name());
                    object.put("path", item.path);
                    object.put("progress", item.progress);
                    array.put(object);
                }
                JSONObject root = new JSONObject();
                root.put("items", array);
                text = root.toString();
            } catch (JSONException exc) {
                throw new IOException(exc);
            }
        }
        out.write(text.getBytes(UTF_8));
        out.flush();
    }

    /**
     * Adds the entries written by {@link #write(OutputStream)}, in their order.
     *
     * @throws IOException when the stream cannot be read or holds no such JSON
     */
    public void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), UTF_8)).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.filename = object.getString("key");
                    item.downloaded = object.optBoolean("downloaded");
                    item.status = toStatus(object.optString("status"));
                    item.path = object.optString("path");
                    item.progress = object.optInt("progress");
                    items.put(item.filename, item);
                }
            }
        } catch (JSONException exc) {
            throw new IOException(exc);
        }
    }

    private static CacheItem.Status toStatus(String name) {
        try {
            return CacheItem.Status.valueOf(name);
        } catch (IllegalArgumentException exc) {
            return CacheItem.Status.NONE;
        }
    }

    /**
     * Writes the map to the file of that name in the app's files folder. The file is replaced
     * whole, so a failed write leaves the previous one.
     */
    public void save(Context context, String filename) throws IOException {
        synchronized (FILE_LOCK) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();
            try {
                write(out);
                file.finishWrite(out);
            } catch (IOException exc) {
                file.failWrite(out);
                throw exc;
            }
        }
    }

    /**
     * Reads the file of that name in the app's files folder into a new map of the default cache
     * size, with no listener.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        synchronized (FILE_LOCK) {
            FileInputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead();
            try {
                map.read(in);
            } finally {
                in.close();
            }
        }
        return map;
    }
}
