package com.soldeno.lagudidikempot;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of {@link AudioItem}s with its play position and modes. Built by {@link PlaylistExpander},
 * saved and loaded as JSON through {@link PlaylistFile}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC }

    /** Who moves: the user ({@link #MANUAL}) or the service at a track's end ({@link #AUTOMATIC}). */
    public enum MoveType { MANUAL, AUTOMATIC }

    private static Random random;

    public String playlistId, title, description, source, folder, location, activityClass;
    public UpdateMode updateMode;
    public PlaylistExpander.SourceType sourceType;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Rebuilds the list held by a file that {@link PlaylistFile#load} has read. A file that holds
     * no list gives an empty one. The context is not used.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist p = file.playlist;
        if (p == null)
            return;
        playlistId = p.playlistId;
        title = p.title;
        description = p.description;
        source = p.source;
        folder = p.folder;
        location = p.location;
        activityClass = p.activityClass;
        updateMode = p.updateMode;
        sourceType = p.sourceType;
        playlistMode = p.playlistMode;
        repeatMode = p.repeatMode;
        items = new ArrayList<>(p.items);
        shuffleOrder = new ArrayList<>(p.shuffleOrder);
        playerState = p.playerState;
        currentIndex = p.currentIndex;
    }

    /** @return true when the screen's track types hold a remote playlist, so the list must be expanded */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio574089_track_types)) {
            if (type != null && AudioItem.Type.PLAYLIST.name().equals(type.trim()))
                return true;
        }
        return false;
    }

    /** Sets up the shared random source used by {@link #shuffle()}. */
    public static synchronized void initialize() {
        if (random == null)
            random = new Random();
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    /** @return the item at index, or null when the index is invalid */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the uri of the item at index, or null when the index is invalid */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** @return the current index, or -1 when there is none */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    /** @return the current item, or null when there is none */
    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the previous track (in shuffle order in SHUFFLE mode).
     *
     * @return false when there is nowhere to go: an empty list, or the start of the list unless
     * repeatMode is ALL_TRACKS, which wraps to the end
     */
    public boolean movePrevious() {
        return move(-1);
    }

    /**
     * Moves to the next track (in shuffle order in SHUFFLE mode). When the service moves on at a
     * track's end (AUTOMATIC) in ONE_TRACK mode, the index stays.
     *
     * @return false when there is nowhere to go: an empty list, or the end of the list unless
     * repeatMode is ALL_TRACKS, which wraps to the start
     */
    public boolean moveNext(MoveType moveType) {
        if (moveType == MoveType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1)
            return true;
        return move(1);
    }

    private boolean move(int step) {
        int count = getCount();
        if (count == 0)
            return false;
        List<Integer> order = null;
        if (playlistMode == PlaylistMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != count)
                shuffle();
            order = shuffleOrder;
        }
        int current = getCurrentIndex();
        int position = order != null ? order.indexOf(current) : current;
        int next;
        if (position < 0) {
            // nothing current yet: start at the beginning of the play order
            next = 0;
        } else {
            next = position + step;
            if (next < 0 || next >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return false;
                next = (next + count) % count;
            }
        }
        currentIndex = order != null ? order.get(next) : next;
        return true;
    }

    /** Makes a new random shuffleOrder over all items. */
    public void shuffle() {
        initialize();
        List<Integer> order = new ArrayList<>();
        for (int i = 0, k = getCount(); i < k; i++)
            order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * @return true when other is the same list: the same playlistId (which names its screen). The
     * manager's expansion does not carry activityClass over, so it is not compared.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    // ---- JSON form, used by PlaylistFile ----

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("playlistId", playlistId);
        o.put("title", title);
        o.put("description", description);
        o.put("source", source);
        o.put("folder", folder);
        o.put("location", location);
        o.put("activityClass", activityClass);
        o.put("updateMode", nameOf(updateMode));
        o.put("sourceType", nameOf(sourceType));
        o.put("playlistMode", nameOf(playlistMode));
        o.put("repeatMode", nameOf(repeatMode));
        o.put("playerState", nameOf(playerState));
        o.put("currentIndex", currentIndex);
        JSONArray order = new JSONArray();
        if (shuffleOrder != null)
            for (Integer i : shuffleOrder)
                order.put(i.intValue());
        o.put("shuffleOrder", order);
        JSONArray list = new JSONArray();
        if (items != null) {
            for (AudioItem item : items) {
                JSONObject j = new JSONObject();
                j.put("uri", item.uri);
                j.put("title", item.title);
                j.put("description", item.description);
                j.put("album", item.album);
                j.put("artist", item.artist);
                j.put("year", item.year);
                j.put("type", nameOf(item.type));
                list.put(j);
            }
        }
        o.put("items", list);
        return o;
    }

    /** @throws IllegalArgumentException for an unknown enum name */
    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.playlistId = str(o, "playlistId");
        p.title = str(o, "title");
        p.description = str(o, "description");
        p.source = str(o, "source");
        p.folder = str(o, "folder");
        p.location = str(o, "location");
        p.activityClass = str(o, "activityClass");
        p.updateMode = enumOf(UpdateMode.class, str(o, "updateMode"));
        p.sourceType = enumOf(PlaylistExpander.SourceType.class, str(o, "sourceType"));
        p.playlistMode = enumOf(PlaylistMode.class, str(o, "playlistMode"));
        p.repeatMode = enumOf(RepeatMode.class, str(o, "repeatMode"));
        p.playerState = enumOf(AudioService.State.class, str(o, "playerState"));
        p.currentIndex = o.optInt("currentIndex", -1);
        JSONArray order = o.getJSONArray("shuffleOrder");
        for (int i = 0; i < order.length(); i++)
            p.shuffleOrder.add(order.getInt(i));
        JSONArray list = o.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            AudioItem item = new AudioItem(str(j, "uri"), str(j, "title"), str(j, "description"),
                    enumOf(AudioItem.Type.class, str(j, "type")));
            item.album = str(j, "album");
            item.artist = str(j, "artist");
            item.year = str(j, "year");
            p.items.add(item);
        }
        return p;
    }

    private static String str(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? null : o.getString(key);
    }

    private static String nameOf(Enum<?> e) {
        return e != null ? e.name() : null;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        return name != null ? Enum.valueOf(type, name) : null;
    }

    /**
     * Builds a {@link Playlist} from the screen's track arrays: at once with {@link #addTracks}, or
     * on a worker thread with {@link #expand}, which also replaces each remote playlist track
     * (.m3u or .pls over HTTP) by its entries.
     */
    public static class PlaylistExpander {

        public enum SourceType {
            /** tracks from the app's resource arrays */
            RESOURCES
        }

        public enum State { PENDING, ACTIVE, COMPLETED, CANCELLED, FAILED }

        private static final int TIMEOUT_MILLIS = 15000;

        public String playlistId, title, description, source, location, activityClass;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public SourceType sourceType = SourceType.RESOURCES;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile State state = State.PENDING;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        /** An expander for the shipped tracks: assets at the root, so the location is "". */
        public PlaylistExpander(Context context) {
            this(null, "");
        }

        public PlaylistExpander(String playlistId, String location) {
            this.playlistId = playlistId;
            this.location = location;
        }

        /** Adds one item per track, without any network access; PLAYLIST tracks stay as they are. */
        public void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++)
                items.add(track(files, titles, descriptions, types, i));
        }

        /**
         * Adds the tracks, fetching each PLAYLIST track with an http(s) uri and putting its entries
         * in its place. Runs on a worker thread; {@link #cancel()} is checked between tracks.
         * A remote playlist that can't be fetched, or holds no entries, fails the whole expansion
         * (state FAILED, {@link #build()} returns null).
         *
         * @return this expander
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (cancelled)
                return this;
            state = State.ACTIVE;
            for (int i = 0; i < files.length; i++) {
                if (cancelled)
                    break;
                AudioItem track = track(files, titles, descriptions, types, i);
                if (track.type == AudioItem.Type.PLAYLIST && track.isUrl()) {
                    try {
                        List<AudioItem> entries = fetchEntries(track);
                        if (entries.isEmpty())
                            throw new IOException("no entries in " + track.uri);
                        items.addAll(entries);
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = State.FAILED;
                        return this;
                    }
                } else {
                    items.add(track);
                }
            }
            state = cancelled ? State.CANCELLED : State.COMPLETED;
            return this;
        }

        /** Stops {@link #expand} at the next track. */
        public void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * @return a new Playlist with the expander's fields and items (folder and location set from
         * the expander's location), or null when the expansion failed or was cancelled
         */
        public Playlist build() {
            if (cancelled || state == State.FAILED)
                return null;
            Playlist p = new Playlist();
            p.playlistId = playlistId;
            p.title = title;
            p.description = description;
            p.source = source;
            p.folder = location;
            p.location = location;
            p.activityClass = activityClass;
            p.updateMode = updateMode;
            p.sourceType = sourceType;
            p.playlistMode = playlistMode;
            p.repeatMode = repeatMode;
            p.items = new ArrayList<>(items);
            return p;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioItem.Type.valueOf(at(types, i).trim()));
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        // ---- remote playlists ----

        private static List<AudioItem> fetchEntries(AudioItem track) throws IOException {
            String text = fetch(track.uri);
            boolean pls = new URL(track.uri).getPath().toLowerCase(Locale.US).endsWith(".pls");
            return pls ? parsePls(text, track) : parseM3u(text, track);
        }

        private static String fetch(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + uri);
                try (InputStream in = connection.getInputStream()) {
                    return new String(readAll(in), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        }

        /** #EXTM3U lists: "#EXTINF:length,Title" lines describe the entry that follows. */
        private static List<AudioItem> parseM3u(String text, AudioItem track) {
            List<AudioItem> entries = new ArrayList<>();
            Integer length = null;
            String title = null;
            for (String raw : text.split("\r\n|\r|\n")) {
                String line = raw.trim();
                if (line.isEmpty())
                    continue;
                if (line.startsWith("#")) {
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        length = parseLength(comma >= 0 ? info.substring(0, comma) : info);
                        title = comma >= 0 ? info.substring(comma + 1) : null;
                    }
                    continue;
                }
                entries.add(entry(track, line, title, length));
                length = null;
                title = null;
            }
            return entries;
        }

        /** [playlist] lists: FileN=, TitleN=, LengthN= keys, in order of N. */
        private static List<AudioItem> parsePls(String text, AudioItem track) {
            Map<Integer, String[]> byNumber = new TreeMap<>();
            String[] keys = {"file", "title", "length"};
            for (String raw : text.split("\r\n|\r|\n")) {
                String line = raw.trim();
                int eq = line.indexOf('=');
                if (eq <= 0)
                    continue;
                String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                for (int field = 0; field < keys.length; field++) {
                    if (key.startsWith(keys[field])) {
                        try {
                            int n = Integer.parseInt(key.substring(keys[field].length()));
                            String[] entry = byNumber.get(n);
                            if (entry == null) {
                                entry = new String[3];
                                byNumber.put(n, entry);
                            }
                            entry[field] = line.substring(eq + 1).trim();
                        } catch (NumberFormatException ignored) {
                            // not a numbered entry key, e.g. NumberOfEntries
                        }
                        break;
                    }
                }
            }
            List<AudioItem> entries = new ArrayList<>();
            for (String[] e : byNumber.values()) {
                if (e[0] != null && !e[0].isEmpty())
                    entries.add(entry(track, e[0], e[1], parseLength(e[2])));
            }
            return entries;
        }

        /**
         * One playlist entry as an item: LIVE_STREAM when it has no length or a length of 0 or
         * less (-1 marks a stream), URL otherwise. Relative entries resolve against the playlist's
         * uri. The title falls back to the track's; the description is the track's.
         */
        private static AudioItem entry(AudioItem track, String uri, String title, Integer length) {
            String resolved = uri;
            try {
                resolved = new URL(new URL(track.uri), uri).toString();
            } catch (MalformedURLException ignored) {
                // a scheme URL can't handle (e.g. rtsp:): keep the entry as written
            }
            String name = title != null && !title.trim().isEmpty() ? title.trim() : track.title;
            AudioItem.Type type = length == null || length <= 0 ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.URL;
            return new AudioItem(resolved, name, track.description, type);
        }

        private static Integer parseLength(String s) {
            if (s == null || s.trim().isEmpty())
                return null;
            try {
                return (int) Double.parseDouble(s.trim().split("\\s+")[0]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum State { PENDING, ACTIVE, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        /** when the list was saved, in System.currentTimeMillis() terms */
        public long time;
        /** the list to save, or the one loaded */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. State becomes ACTIVE and stays so on success; a file that can't be read
         * or parsed sets FAILED. When the file is cancelled while loading, it returns without a list
         * and {@link #hasError()} is true.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or isn't a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (state == State.CANCELLED)
                return;
            state = State.ACTIVE;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = new String(readAll(in), StandardCharsets.UTF_8);
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                throw e;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state == State.CANCELLED)
                return;
            try {
                JSONObject o = new JSONObject(text);
                long savedTime = o.getLong("time");
                Playlist loaded = fromJson(o.getJSONObject("playlist"));
                if (state == State.CANCELLED)
                    return;
                time = savedTime;
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("not a saved playlist: " + filename, e);
            }
        }

        /**
         * Writes the list with the current time.
         * Saving is not stopped by cancellation.
         *
         * @throws IOException when there is no list or it can't be written
         */
        public void save(Context context, String filename) throws IOException {
            state = State.ACTIVE;
            try {
                if (playlist == null)
                    throw new IOException("no playlist to save");
                long now = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("time", now);
                o.put("playlist", playlist.toJson());
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                time = now;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** @return true when the load was cancelled, so what it holds must not be used */
        public boolean hasError() {
            return state == State.CANCELLED;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
