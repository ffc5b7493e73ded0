package com.elnovan.montreal;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A station's list of tracks with its current index, its shuffle and repeat modes and the playback
 * state. The activity, its adapter and AudioService share one object.
 */
public class Playlist extends PlaylistInfo {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats a track only when it completes. Any mode other than OFF lets advance and
     * previous wrap at the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: a user's request, or the end of the track that played. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator is shared by all lists.
     */
    private static final Random RANDOM = new Random();

    /** The identity that "same playlist" compares. */
    public String id;
    public String name;
    /** The asset folder that asset items' uris are relative to. */
    public String folder = "";
    /** The class name of the activity that shows this list. */
    public String className;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * A copy made in the constructor, so later changes to the caller's list do not reach it.
     */
    final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex, advance and previous keep it in range or at -1.
     */
    private volatile int currentIndex = -1;
    /**
     * The indexes played in the current shuffle round. It may hold -1, which no index of the list
     * matches.
     */
    private final Set<Integer> shufflePlayed = new HashSet<Integer>();

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<AudioItem>(items);
    }

    /** The item at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of the item at the index: its address. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An invalid index, such as 5 in a 3-track list, clears the current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Items are compared with AudioItem.isSameAs, not equals.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so a null argument finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track by the shuffle and repeat modes. Repeating one track keeps it when
     * it has completed; a user's request still moves on. Returns false at the end of a list that
     * does not repeat, and the index then stays.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Returns true with the index unchanged, so the completed track plays again; MANUAL goes
        // on to move.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // ONE_TRACK also wraps when a user moves on.
        boolean wrap = repeatMode != RepeatMode.OFF;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shufflePlayed.add(currentIndex);
            List<Integer> left = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                if (!shufflePlayed.contains(i)) {
                    left.add(i);
                }
            }
            // Every track of the round has played.
            if (left.isEmpty()) {
                if (!wrap) {
                    return false;
                }
                // A new round starts with the current track counted as played, so it is not picked
                // next. For example, with 3 tracks, current 2 and ALL_TRACKS, the pick is 0 or 1.
                shufflePlayed.clear();
                shufflePlayed.add(currentIndex);
                for (int i = 0; i < size; i++) {
                    // A list of one track may pick that track again.
                    if (i != currentIndex || size == 1) {
                        left.add(i);
                    }
                }
            }
            currentIndex = left.get(RANDOM.nextInt(left.size()));
            return true;
        }
        // From -1 this moves to 0.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (wrap) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track; from the first one it wraps to the last only when repeating. */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode != RepeatMode.OFF && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** The same identity, not the same object. */
    public boolean isSameAs(Playlist other) {
        // A list with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** True when a station's track types name a playlist link that expansion must fetch. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // The shorter of the two arrays sets the bound: 3 types and 2 files check 2 entries.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The saved form: the identity, the info fields and the items. */
    JSONObject toJson() throws JSONException {
        // org.json drops a key whose value is null, so null fields are absent from the saved text;
        // fromJson reads them with optString defaults.
        JSONObject json = new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("className", className).put("source", source.name());
        writeInfo(json);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        return json.put("items", array);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        // The id is required; a missing id throws JSONException.
        Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items);
        playlist.folder = json.optString("folder", "");
        playlist.className = json.optString("className", null);
        playlist.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
        playlist.readInfo(json);
        return playlist;
    }

    /** The whole stream as UTF-8 text; closes it. */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // All bytes are collected before decoding, so a multibyte character split across two
            // reads still decodes intact.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }

    /**
     * The streams that the text of a .pls or .m3u playlist names, in its order, each with the
     * playlist's title for it or else the given title. Entries that are not web addresses are
     * left out, so a malformed text names none.
     */
    static List<AudioItem> parsePlaylist(String text, String title, String description) {
        Map<String, String> files = new LinkedHashMap<String, String>();
        Map<String, String> titles = new LinkedHashMap<String, String>();
        // A .pls text is recognised by its "[playlist]" header, case ignored; any other text is
        // read as .m3u.
        boolean pls = text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]");
        String nextTitle = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            String key = eq < 0 ? "" : line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            if (pls && key.startsWith("file")) {
                // The suffix "1" pairs File1 with Title1, in whatever order they appear.
                files.put(key.substring(4), line.substring(eq + 1).trim());
            } else if (pls && key.startsWith("title")) {
                titles.put(key.substring(5), line.substring(eq + 1).trim());
            } else if (!pls && line.startsWith("#EXTINF:") && line.contains(",")) {
                // An EXTINF title applies only to the next address line.
                nextTitle = line.substring(line.indexOf(',') + 1).trim();
            } else if (!pls && !line.startsWith("#") && !line.isEmpty()) {
                // .m3u entries are numbered "0", "1" and so on, with the same key in both maps.
                String number = String.valueOf(files.size());
                files.put(number, line);
                titles.put(number, nextTitle);
                nextTitle = null;
            }
        }
        List<AudioItem> streams = new ArrayList<AudioItem>();
        for (Map.Entry<String, String> file : files.entrySet()) {
            String uri = file.getValue();
            String name = titles.get(file.getKey());
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                streams.add(new AudioItem(uri, name == null || name.isEmpty() ? title : name, description,
                        AudioItem.TrackType.STREAM));
            }
        }
        return streams;
    }

    /** Reads a playlist from, or writes it to, a JSON file in the app's files folder. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread; load observes it. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was last written, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        /** A loader that reads a file. */
        public PlaylistLoader() {
        }

        /** A loader that writes the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a malformed one leaves the loader failed. */
        public void load(Context context, String fileName) throws IOException {
            // Cancellation is checked before opening and after reading; a read already under way
            // finishes.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(fileName);
            // The time of the file as it is read.
            timestamp = context.getFileStreamPath(fileName).lastModified();
            String text = readText(in);
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist that load read, or null. */
        public Playlist getPlaylist(Context context) {
            try {
                // Parses again on every call, so each call returns a new Playlist.
                return json == null ? null : fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                // A missing id or items, or an unknown type or source, marks the loader failed
                // here rather than in load.
                state = LoaderState.FAILED;
                return null;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file, and try-with-resources closes the stream.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist. An activity builds a fixed list from its resource arrays on the spot; a
     * playlist manager expands a station's arrays on its worker thread, fetching each playlist
     * link and putting the streams it names in its place.
     */
    public static class PlaylistExpander extends PlaylistInfo {
        /** The playlist's id, "<asset folder>/<name>". */
        public String id;
        /** The class name of the activity that shows the playlist. */
        public String className;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the resource arrays, which are read as parallel lists. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds one track per file; a title, description or type that is missing is left empty. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.fromName(i < types.length ? types[i] : null)));
            }
            return this;
        }

        /**
         * The playlist, with each playlist link replaced by the streams it names. Null when
         * cancelled, or when a link can't be fetched or names no stream.
         */
        public Playlist build() {
            state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (AudioItem track : tracks) {
                // Checked between tracks; a fetch already under way is not interrupted.
                if (cancelled) {
                    return null;
                }
                if (track.type != AudioItem.TrackType.PLAYLIST) {
                    items.add(track);
                    continue;
                }
                try {
                    List<AudioItem> streams = parsePlaylist(fetch(track.uri), track.title, track.description);
                    if (streams.isEmpty()) {
                        // A link that names no stream fails the build, just like one that can't be
                        // fetched.
                        throw new IOException("No stream in " + track.uri);
                    }
                    items.addAll(streams);
                } catch (IOException e) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                    // One failing link fails the whole build; no partial list is returned.
                    return null;
                }
            }
            if (cancelled) {
                return null;
            }
            // "stations/jazz" gives folder "stations" and the default name "jazz". An id without a
            // slash gives folder "" and the whole id as the name.
            int slash = id.lastIndexOf('/');
            Playlist playlist = new Playlist(id, name != null ? name : id.substring(slash + 1), items);
            playlist.folder = slash < 0 ? "" : id.substring(0, slash);
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // This is an index into the expanded list; an out-of-range value becomes -1.
            playlist.setCurrentIndex(currentIndex);
            copyInfo(playlist);
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        private String fetch(String uri) throws IOException {
            HttpURLConnection connection = TrackInfoTask.open(uri);
            try {
                return readText(connection.getInputStream());
            } finally {
                // readText closes the stream, and the connection is released here as well.
                connection.disconnect();
            }
        }

        /** Marks the expander cancelled; build observes it between tracks. */
        public void cancel() {
            cancelled = true;
            // build reads the flag, while isPending and isRunning read the state.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
