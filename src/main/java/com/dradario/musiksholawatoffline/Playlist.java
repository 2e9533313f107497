/*
 * Holds an unmodifiable track list plus mutable playback state. The current position, the shuffle
 * and repeat modes and a lazily made shuffled order together decide where next() and previous()
 * go. PlaylistBuilder turns parallel resource arrays into tracks, fetching and parsing M3U or PLS
 * files for "playlist" entries, and copies its metadata into a new Playlist in build().
 * PlaylistLoader writes a Playlist as JSON into private storage and reads it back. It tracks its
 * progress in a state that a cancel freezes. currentIndex and shuffleOrder are volatile so other
 * threads see their latest values.
 */
package com.dradario.musiksholawatoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A list of tracks with its metadata, its current track and its play order. Playlists are made
 * by PlaylistBuilder (from the resource arrays of a screen) or by PlaylistLoader (from the JSON
 * file a playlist manager saved).
 * <p/>
 * Positions passed to getItem, setCurrentIndex and the other index methods are list positions,
 * as the adapter shows them. Shuffling changes only the order next() and previous() follow.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * How "playlist" entries are expanded: AUTOMATIC means by the playlist manager in the
     * background.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why next() is called: a user action, or the end of the playing track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String artwork;
    /** Optional metadata, carried through expand, save and load. */
    public String version;
    public String copyright;
    public String notes;
    public String createdAt;
    public String updatedAt;
    /**
     * Asset sub-folder of the ASSET tracks; an asset is opened at folder + "/" + uri.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode;
    /** Class name of the screen that owns this playlist. */
    public String ownerClassName;
    /** Never null; the service keeps it equal to its own state. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * A copy wrapped as unmodifiable, so later changes to the caller's list never reach the
     * playlist.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex, next() and previous() only ever store -1 or a
     * valid position.
     */
    private volatile int currentIndex = -1;
    /** Play order in SHUFFLE mode (list positions); null until shuffle() runs. */
    private volatile int[] shuffleOrder;

    /**
     * Package-private; playlists are made by PlaylistBuilder.build() or by PlaylistLoader from
     * JSON.
     */
    Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null, not a throw, for a position out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range clears the current track (-1).
     */
    public void setCurrentIndex(int index) {
        // Example: with 5 items, setCurrentIndex(5) or setCurrentIndex(-3) stores -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // A -1 argument is false even when there is no current track, so "no track" never counts
        // as current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns null for a position out of range.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Position of the first item that AudioItem.areSame with the given one, or -1.
     */
    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                // Matching uses AudioItem.isSameAs, not equals; with duplicates the first match
                // wins.
                if (item.isSameAs(items.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Position of the first item with the given uri, or -1.
     */
    public int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // Exact, case-sensitive string comparison of the uri; a null argument or no match
                // gives -1.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves the current track one step back in the play order. Before the first track (or with
     * none) it wraps to the last one.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        int[] order = playOrder();
        // positionInOrder gives -1 when there is no current track, so step is -2 and wraps to the
        // last entry. Example: with order [2,0,1] and current 2, the position is 0, step is -1,
        // and the new current is order[2] = 1.
        int step = positionInOrder(order, currentIndex) - 1;
        if (step < 0) {
            step = count - 1;
        }
        currentIndex = order[step];
    }

    /**
     * Moves the current track one step on in the play order (shuffled in SHUFFLE mode). With no
     * current track it moves to the first one. When a track ends, ONE_TRACK keeps it; at the end
     * of the list ALL_TRACKS wraps and OFF leaves no current track (-1), which stops playback. A
     * MANUAL step always wraps.
     */
    public void next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // ONE_TRACK only holds a track that ends by itself; a MANUAL next still advances.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        int[] order = playOrder();
        // With no current track this is -1 + 1 = 0, the first entry of the order.
        int step = positionInOrder(order, currentIndex) + 1;
        // Example: with 3 items in list order and current 2, step is 3. On TRACK_ENDED with OFF
        // the list is over (-1); otherwise the step wraps to order[0].
        if (step >= count) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            step = 0;
        }
        currentIndex = order[step];
    }

    /**
     * Makes a new random play order. The current track comes first in it, so the rest of the
     * list follows before anything repeats.
     */
    public void shuffle() {
        // Positions are shuffled, not items, so the list keeps its own order for getItem and the
        // adapter.
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        // A fresh random source for each call, so every call gives a new order.
        Collections.shuffle(positions);
        int current = currentIndex;
        if (isValidIndex(current)) {
            // Integer.valueOf makes this remove(Object), which drops the value current, not the
            // element at index current.
            positions.remove(Integer.valueOf(current));
            positions.add(0, current);
        }
        int[] order = new int[positions.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
        // The array is filled before this single volatile write, so readers see either the old
        // order or the whole new one.
        shuffleOrder = order;
    }

    /**
     * True when both lists would play the same items in the same order; always true for the same
     * object, false for null.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Each list uses its own play order. A SHUFFLE list whose order was never made is compared
        // in list order, because currentOrder does not shuffle.
        int[] order = currentOrder();
        int[] otherOrder = other.currentOrder();
        for (int i = 0; i < order.length; i++) {
            if (!AudioItem.areSame(items.get(order[i]), other.items.get(otherOrder[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the other list stands for the same playlist (same id), even if it is another
     * object or its tracks were expanded since. False for null.
     */
    public boolean matches(Playlist other) {
        // Two different objects that both have a null id never match.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * True only for this very object: the argument is a playlist that may be shared between a
     * screen and the service.
     */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /**
     * Called before a screen compares its list with the service's; nothing needs preparing.
     */
    public static void prepareComparison() {
    }

    /**
     * True when the list has a "playlist" entry, which only the playlist manager can expand (it
     * needs the network). The types array is read up to the length of the files array.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Example: with 5 types and 3 files, only the first 3 types are checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order next() and previous() follow: the shuffled order in SHUFFLE mode (made on first
     * use), the list order otherwise.
     */
    private int[] playOrder() {
        // Makes the shuffled order on the first step if shuffle() never ran, so a SHUFFLE list
        // never steps in list order.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder == null) {
            shuffle();
        }
        return currentOrder();
    }

    private int[] currentOrder() {
        // Read once into a local, so a concurrent shuffle() cannot swap the array between the
        // check and the return.
        int[] order = shuffleOrder;
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null) {
            return order;
        }
        // The identity order 0, 1, …, n-1, built anew on each call.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Returns -1 when the index is absent, which the callers' ±1 arithmetic turns into the first
     * or last entry.
     */
    private static int positionInOrder(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects tracks and metadata and makes a Playlist of them. Tracks come from four parallel
     * arrays (files, titles, descriptions, types); a "playlist" entry is fetched (http, https or
     * file URL) as M3U or PLS and the tracks it lists are added in its place.
     * <p/>
     * The playlist manager runs addTracks and build on its worker thread and may call cancel()
     * from the main thread, so the state is kept in volatile fields.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MILLIS = 15000;
        /** The numbered keys of a PLS entry: File1, Title1, Length1. */
        private static final String[] PLS_KEYS = {"file", "title", "length"};

        public String id;
        public String name;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String version;
        public String copyright;
        public String notes;
        public String createdAt;
        public String updatedAt;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /** The asset folder of the app's bundled tracks. */
        String folder = "audio";

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * started and finished are set by addTracks and build. Together with cancelled they give
         * isPending and isRunning.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /** Set when a "playlist" entry could not be fetched or read; build() then gives null. */
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four string-array resources (see addTracks) and returns this
         * builder.
         */
        public PlaylistBuilder withResources(Context context, int filesId, int titlesId,
                                             int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds one track per entry of files (a missing title or description is empty, a missing
         * type is an asset). A "playlist" entry is replaced by the tracks its M3U or PLS file
         * lists. Stops early when cancelled. Returns this builder.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            started = true;
            // cancelled is checked before each entry, so a cancel lets the current entry, fetch
            // included, finish and skips the rest.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Shorter parallel arrays are padded. Example: with 3 files and 2 titles, the
                // third track's title is "".
                String title = (i < titles.length) ? titles[i] : "";
                String description = (i < descriptions.length) ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.parse(
                        (i < trackTypes.length) ? trackTypes[i] : null);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // The fetched entries take this entry's place in the order. A failed fetch
                        // adds nothing and marks the build failed, but later entries are still
                        // added.
                        tracks.addAll(fetchPlaylist(files[i], title, description));
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    tracks.add(new AudioItem(files[i], title, description, type));
                }
            }
            return this;
        }

        /**
         * Makes the playlist; it works with no tracks too. Returns null when a "playlist" entry
         * could not be expanded, so a half-expanded list is not handed out or saved.
         */
        public Playlist build() {
            // Also marks started, so a build without addTracks is not left as pending.
            started = true;
            Playlist playlist = new Playlist(tracks);
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.copyright = copyright;
            playlist.notes = notes;
            playlist.createdAt = createdAt;
            playlist.updatedAt = updatedAt;
            playlist.folder = folder;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // The order is made here, before any track is current, so it is fully random.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            finished = true;
            // finished is set even on failure, so isRunning turns false either way.
            return failed ? null : playlist;
        }

        /** Safe to call from any thread; a running addTracks stops at its next step. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            return !started && !cancelled;
        }

        /** Adding tracks or building. */
        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        /**
         * Reads the M3U or PLS file at the given http, https or file URL. Entries are resolved
         * against it; an entry marked with length -1 is a live stream, other web entries are
         * URL tracks and local ones FILE tracks. Entries without a title get the given one.
         */
        private List<AudioItem> fetchPlaylist(String location, String title, String description)
                throws IOException {
            URL base = new URL(location);
            // Any other scheme, such as ftp or jar, is refused before a connection is opened.
            String protocol = base.getProtocol().toLowerCase(Locale.US);
            if (!"http".equals(protocol) && !"https".equals(protocol) && !"file".equals(protocol)) {
                throw new MalformedURLException("Unsupported playlist location: " + location);
            }
            List<String> lines = new ArrayList<String>();
            URLConnection connection = base.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Only HTTP connections have a status code; a file URL goes straight to reading.
                if (connection instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) connection).getResponseCode();
                    // Exactly 200 is required; any other code, such as 204, throws.
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for " + location);
                    }
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String line;
                    // A cancel stops reading, but the lines read so far are still parsed and
                    // returned.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        lines.add(line.replace("\uFEFF", "").trim());
                    }
                } finally {
                    reader.close();
                }
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }

            List<AudioItem> entries = new ArrayList<AudioItem>();
            // The file is read as PLS when the location ends in .pls or the first non-empty line
            // is [playlist] (any case); otherwise it is read as M3U.
            boolean pls = location.toLowerCase(Locale.US).endsWith(".pls");
            for (String line : lines) {
                if (line.length() > 0) {
                    pls |= line.equalsIgnoreCase("[playlist]");
                    break;
                }
            }
            if (pls) {
                // A TreeMap keeps the entries in numeric order, so File10 follows File9 whatever
                // order the lines come in. Fields with one number merge into one entry, and a
                // repeated key overwrites the earlier value.
                TreeMap<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // Skips lines with no "=" or with "=" first, such as "[playlist]".
                    if (equals <= 0) {
                        continue;
                    }
                    String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                    String value = line.substring(equals + 1).trim();
                    // Finds which of the three prefixes the key starts with. Example: "title2"
                    // gives field 1, and "numberofentries" gives -1 and is skipped.
                    int field = PLS_KEYS.length - 1;
                    while (field >= 0 && !key.startsWith(PLS_KEYS[field])) {
                        field--;
                    }
                    if (field < 0) {
                        continue;
                    }
                    try {
                        // The rest of the key is the entry number; "file12" gives 12.
                        Integer number = Integer.valueOf(key.substring(PLS_KEYS[field].length()));
                        String[] entry = numbered.get(number);
                        if (entry == null) {
                            entry = new String[3];
                            numbered.put(number, entry);
                        }
                        entry[field] = value;
                    } catch (NumberFormatException e) {
                        // Not a numbered key such as File1; ignored.
                    }
                }
                for (String[] entry : numbered.values()) {
                    // Slot 0 is the file, 1 the title and 2 the length. An entry with only a Title
                    // or Length has a null file and is dropped by addEntry.
                    addEntry(entries, base, entry[0], entry[1], "-1".equals(entry[2]), title, description);
                }
            } else {
                String entryTitle = null;
                boolean live = false;
                for (String line : lines) {
                    // Case-insensitive match of the 8-character "#EXTINF:" prefix.
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        String length = (comma >= 0) ? info.substring(0, comma) : info;
                        // The length is the first token before the comma. "#EXTINF:-1,Radio" gives
                        // live true and the title "Radio"; "#EXTINF:213 tvg-id=x,Song" gives
                        // length "213", which is not live.
                        live = length.trim().split("\\s+")[0].equals("-1");
                        entryTitle = (comma >= 0) ? info.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Any non-empty line that is not a comment is a track and takes the last
                        // #EXTINF info. That info is then reset, so it applies to one track only.
                        addEntry(entries, base, line, entryTitle, live, title, description);
                        entryTitle = null;
                        live = false;
                    }
                }
            }
            return entries;
        }

        private static void addEntry(List<AudioItem> entries, URL base, String entry,
                                     String entryTitle, boolean live, String title,
                                     String description) {
            if (entry == null || entry.length() == 0) {
                return;
            }
            URL url;
            try {
                // Relative entries resolve against the playlist's URL, so "song.mp3" means that
                // name in the playlist's own folder; absolute entries stay as they are.
                url = new URL(base, entry);
            } catch (MalformedURLException e) {
                // An entry that cannot form a URL, such as one with an unknown scheme, is skipped
                // without marking a failure.
                return;
            }
            AudioItem.TrackType type;
            String uri = url.toString();
            if ("file".equalsIgnoreCase(url.getProtocol())) {
                type = AudioItem.TrackType.FILE;
                // File entries store the bare path rather than a file: URL; percent escapes are
                // not decoded.
                uri = url.getPath();
            } else {
                type = live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL;
            }
            // Example: an untitled line from a playlist entry titled "Mix" becomes a track titled
            // "Mix".
            String itemTitle = (entryTitle != null && entryTitle.length() > 0) ? entryTitle : title;
            entries.add(new AudioItem(uri, itemTitle, description, type));
        }
    }

    /**
     * Reads and writes a playlist as one JSON document in a file of the app's private storage
     * (AudioNNNNNN_playlist.json), stamped with the time it was saved.
     * <p/>
     * The playlist managers set state to CANCELLED from the main thread; load leaves such a state
     * as it is and stops reading.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because a cancel writes it from the main thread while load runs on another
         * thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Epoch milliseconds (System.currentTimeMillis) of the save that wrote the file. */
        public long timestamp;

        /**
         * Set by the writing constructor, or replaced by a load that completes.
         */
        private Playlist playlist;

        /** A loader for reading. */
        public PlaylistLoader() {
        }

        /** A loader for writing the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the named file of the context's private storage. A missing file throws
         * FileNotFoundException, a file that cannot be read or parsed another IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before starting reads nothing, and its state stays CANCELLED.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.openFileInput(filename), StandardCharsets.UTF_8));
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        // Checked after each 4096-character chunk. A cancelled load returns
                        // quietly, keeps its state CANCELLED and leaves playlist unchanged.
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                // Parsing and the timestamp come before playlist is assigned, so a malformed file
                // or a missing "timestamp" leaves the previous value in place.
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = fromJson(json);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (IOException e) {
                // moveTo keeps CANCELLED if a cancel arrived meanwhile; the exception is thrown
                // either way.
                moveTo(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
            // A cancel that arrives after the read finished keeps the state CANCELLED, even though
            // playlist was already set.
            moveTo(LoaderState.FINISHED);
        }

        /**
         * The playlist read by load (with no current track and player state Stopped), or null
         * when nothing was read.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time. A save is
         * not stopped by a cancel.
         */
        public void save(Context context, String filename) throws IOException {
            // The result is ignored, so a cancelled saver still writes, while its state stays
            // CANCELLED throughout.
            moveTo(LoaderState.RUNNING);
            try {
                // The same value goes into the file and into timestamp, so a later load of this
                // file reads this exact number back.
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // Updated only after the write and the close both succeeded.
                timestamp = now;
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            }
            moveTo(LoaderState.FINISHED);
        }

        /**
         * Changes the state unless it has been cancelled; returns false when it has.
         */
        private boolean moveTo(LoaderState newState) {
            // moveTo never leaves CANCELLED, so a cancel outlasts any later step of load or save.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        /**
         * Null fields are passed to put. org.json removes a key put with null, so string() later
         * reads those keys back as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("artwork", playlist.artwork);
            json.put("version", playlist.version);
            json.put("copyright", playlist.copyright);
            json.put("notes", playlist.notes);
            json.put("createdAt", playlist.createdAt);
            json.put("updatedAt", playlist.updatedAt);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            // The modes are stored by enum name, and fromJson maps them back with valueOf.
            json.put("expandMode", playlist.expandMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.TrackType.parse(track.getString("type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                items.add(item);
            }
            // The new playlist starts with no current track, player state Stopped and no shuffled
            // order; none of these are saved.
            Playlist playlist = new Playlist(items);
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.category = string(json, "category");
            playlist.artwork = string(json, "artwork");
            playlist.version = string(json, "version");
            playlist.copyright = string(json, "copyright");
            playlist.notes = string(json, "notes");
            playlist.createdAt = string(json, "createdAt");
            playlist.updatedAt = string(json, "updatedAt");
            playlist.folder = string(json, "folder");
            playlist.ownerClassName = string(json, "ownerClassName");
            try {
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown mode: " + e.getMessage());
            }
            return playlist;
        }

        /** The string under the key, or null when it is absent or null. */
        private static String string(JSONObject json, String key) {
            // isNull is true for a missing key or a JSON null. Otherwise optString converts the
            // value, so the number 5 comes back as "5".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
