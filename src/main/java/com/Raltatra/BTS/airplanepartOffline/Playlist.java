/*
 * Holds an ordered list of tracks together with a current index, shuffle, repeat and load modes,
 * and descriptive fields, and steps through the tracks for the player. advance and previousTrack
 * walk play positions. In SEQUENTIAL a position is the list index itself, and in SHUFFLE it is
 * looked up in playOrder, a permutation of list indices that shuffle rebuilds whenever its size no
 * longer fits the list. PlaylistLoader writes a playlist to the app's private files as JSON and
 * reads it back, with a state field another thread can set to stop a load. PlaylistExpander builds
 * a playlist from string arrays, fetching M3U or PLS addresses over HTTP and putting their entries
 * in place of each address, and keeps each id's folder in the shared static map.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.app.Activity;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes and the player state
 * last seen for it. The items keep their list order; while shuffled, a separate play order is
 * followed.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is the next button; AUTOMATIC is the end of a track.
     */
    public enum AdvanceSource { MANUAL, AUTOMATIC }

    /**
     * The asset folder of each playlist id built since the last resetExpansion, so that a manager
     * that expands a playlist by id and title keeps the folder its assets are played from.
     */
    private static final Map<String, String> expansionFolders = new ConcurrentHashMap<String, String>();

    public String id;
    public String title;
    public String folder;
    public String description;
    public String category;
    public String author;
    public String language;
    public String creator;
    public String annotation;
    public String image;
    public String info;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * save does not write this field, so a playlist read back by PlaylistLoader starts at this
     * default.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Holds list indices in play order. positionOf reshuffles when its size differs from the
     * list's, which covers the empty order of a newly built or loaded playlist and tracks added
     * through getItems.
     */
    private final List<Integer> playOrder = new ArrayList<Integer>();
    /**
     * -1 means no current track. setCurrentIndex stores only -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * True when any track type of the arrays names a playlist address to expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Types and files are paired by index up to the shorter array, and an address type whose
        // file entry is empty does not count.
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromTrackType(types[i]) == AudioItem.Source.PLAYLIST_URL && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public static void resetExpansion() {
        expansionFolders.clear();
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns the playlist's own list, not a copy, so changes made through it change the playlist.
     */
    public List<AudioItem> getItems() {
        return items;
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * A playlist address that was not expanded cannot be played.
     */
    public boolean isPlayable(int i) {
        AudioItem item = getItem(i);
        return item != null && item.source != AudioItem.Source.PLAYLIST_URL;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Any out-of-range value clears the current track: with three items, both 3 and -5 give
        // -1.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match is returned, so with duplicates the earliest index wins. The result
            // is -1 when nothing matches.
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without an address are skipped, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Playlists match when they carry the same id: the same screen's list, whatever its version.
     */
    public boolean matches(Playlist other) {
        // A playlist with no id matches no playlist, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Tracks are compared pairwise in list order, so the same tracks in another order do not count
     * as the same.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track, so it keeps playing.
     */
    public void shuffle() {
        // Example: with items 0 to 3 and current 2, the others [0, 1, 3] are shuffled, say to [3,
        // 0, 1], and 2 is put first, giving [2, 3, 0, 1]. With no current track every index is
        // shuffled and none is put first.
        playOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                playOrder.add(i);
            }
        }
        Collections.shuffle(playOrder);
        if (isValidIndex(currentIndex)) {
            playOrder.add(0, currentIndex);
        }
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // Only the size is compared. An order of the wrong size is rebuilt first, which puts the
        // current track at position 0.
        if (playOrder.size() != items.size()) {
            shuffle();
        }
        return playOrder.indexOf(index);
    }

    private int indexAt(int position) {
        // Callers pass only positions from 0 to size - 1, after positionOf has brought playOrder
        // to the list's size.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.get(position) : position;
    }

    /**
     * Moves to the next playable track in play order. At a track's end, ONE_TRACK stays on it.
     * Past the last track, ALL_TRACKS starts over; otherwise there is no next track and the index
     * stays.
     */
    public boolean advance(AdvanceSource source) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat of one track applies only at a track's end and only when that track can play. A
        // next-button press moves on as if repeat were off, so it stops at the last track.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isPlayable(currentIndex)) {
            return true;
        }
        // A currentIndex of -1 maps to position -1 in either mode, so the first step lands on
        // position 0.
        int position = positionOf(currentIndex);
        // The loop makes at most one full lap, so a list with nothing playable ends with false.
        // Example: with three items and current 2 in order, OFF returns false at position 3 and
        // keeps 2, while ALL_TRACKS wraps to 0 and picks item 0 if it is playable. When only the
        // current track is playable, ALL_TRACKS ends the lap back on it and returns true.
        for (int step = 0; step < items.size(); step++) {
            position++;
            if (position >= items.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                position = 0;
            }
            if (isPlayable(indexAt(position))) {
                currentIndex = indexAt(position);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves to the previous playable track in play order; before the first, ALL_TRACKS goes to the
     * last and the other modes stay.
     */
    public void previousTrack() {
        // This is the same lap as advance, run backwards. With no current track, position -1 steps
        // to -2, so only ALL_TRACKS moves, to the last position. An empty list does nothing.
        int position = positionOf(currentIndex);
        for (int step = 0; step < items.size(); step++) {
            position--;
            if (position < 0) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return;
                }
                position = items.size() - 1;
            }
            if (isPlayable(indexAt(position))) {
                currentIndex = indexAt(position);
                return;
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files and loads it back with its saved time.
     * state may be set to CANCELLED from another thread, which stops a load.
     */
    public static class PlaylistLoader {

        public enum FileState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Kept volatile so that a CANCELLED set on another thread is seen by a running load.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * Milliseconds since the epoch at which the loaded file was saved.
         */
        public long savedTime;
        /**
         * Set by the constructor for save, and replaced by load only after a whole file was read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.LOADING || state == FileState.SAVING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it cannot
         * be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            try {
                // openFileInput throws FileNotFoundException for a missing file, and the
                // IOException catch marks FAILED and passes it on.
                InputStream in = context.openFileInput(filename);
                JSONObject json;
                try {
                    json = new JSONObject(readText(in));
                } finally {
                    in.close();
                }
                Playlist loaded = new Playlist();
                // JSONObject.put with a null value leaves the key out, so these null fallbacks
                // give back the null fields that save wrote.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.language = json.optString("language", null);
                loaded.creator = json.optString("creator", null);
                loaded.annotation = json.optString("annotation", null);
                loaded.image = json.optString("image", null);
                loaded.info = json.optString("info", null);
                // A missing mode key throws JSONException, and an unknown name makes valueOf throw
                // IllegalArgumentException. Both end as FAILED and an IOException naming the file.
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Cancel is checked before each track. Returning here leaves state as
                    // CANCELLED and playlist and savedTime as they were, and it skips the DONE
                    // below.
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", "");
                    item.album = track.optString("album", "");
                    item.year = track.optString("year", "");
                    loaded.items.add(item);
                }
                // The saved index is checked against the tracks actually read, so an index beyond
                // them gives -1. The play order is not saved, so a shuffled playlist gets a new
                // one, led by the current track, on its first step.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                savedTime = json.getLong("savedTime");
                // playlist is replaced only here, after every field was read, so a failed load
                // keeps the previous one.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // A cancel that came after the last track check keeps the state CANCELLED even though
            // playlist was already replaced.
            if (state != FileState.CANCELLED) {
                state = FileState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // The write time goes into the file, and load reads it back into the loader's
                // savedTime.
                json.put("savedTime", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("language", playlist.language);
                json.put("creator", playlist.creator);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);
                json.put("info", playlist.info);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // state becomes DONE only once the bytes are written and the stream is closed.
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from the track arrays: withTracks takes them as they are, addTracks
     * expands each playlist address (M3U or PLS, fetched over HTTP) into its entries.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String storagePath;
        public String description;
        public String category;
        public String author;
        public String language;
        public String creator;
        public String annotation;
        public String image;
        public String info;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * All three flags are volatile, so a cancel from another thread is seen by the loop in
         * addTracks, and the others can be polled while it runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * The title is the activity's title, or the app's name for any other context.
         */
        public PlaylistExpander(Context context) {
            // The id is null here, so no folder is looked up now or recorded later by build.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle())
                    : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            // A folder recorded by an earlier build for this id is taken over, and build records
            // it again.
            this.storagePath = id != null ? expansionFolders.get(id) : null;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Takes the tracks as listed, with no network use, and does not mark the expander started.
         * files sets the count, and a shorter titles, descriptions or types array gives empty
         * strings for the rest.
         */
        public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Source.fromTrackType(entry(types, i))));
            }
            return this;
        }

        /**
         * A playlist address that cannot be fetched stays in the list as it is, unplayable.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The expansion fetches over HTTP on the calling thread, which Android forbids on the
            // main thread, so this must run on a worker thread.
            started = true;
            running = true;
            try {
                // cancelled is checked before each file, and the tracks added so far stay in
                // items.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem track = new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                            AudioItem.Source.fromTrackType(entry(types, i)));
                    if (track.source == AudioItem.Source.PLAYLIST_URL) {
                        try {
                            items.addAll(expand(track));
                            // On success only the entries are added, not the address itself. An
                            // IOException falls through and adds the address item as it is.
                            continue;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    items.add(track);
                }
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = storagePath;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.info = info;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items are copied into the playlist's own list, so later changes to either list
            // do not reach the other.
            playlist.items.addAll(items);
            // The folder is recorded only when both values are known, so a later expander of this
            // id finds it in its constructor.
            if (id != null && storagePath != null) {
                expansionFolders.put(id, storagePath);
            }
            // currentIndex is still -1 here, so every track is shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * A null or short array gives an empty string instead of an exception.
         */
        private static String entry(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * Entries with a known length are files; a length of -1 marks a live stream. Without a
         * length, an address ending in an audio file name is a file.
         */
        private List<AudioItem> expand(AudioItem track) throws IOException {
            URL base = new URL(track.uri);
            String text = fetch(base);
            List<AudioItem> entries = new ArrayList<AudioItem>();
            // PLS is recognised by text that starts with [playlist] in any case, and everything
            // else is read as M3U.
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            String entryTitle = null;
            Integer length = null;
            Map<String, String> plsValues = new java.util.HashMap<String, String>();
            // Lines may end with LF or CRLF.
            for (String rawLine : text.split("\r?\n")) {
                String line = rawLine.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (pls) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        // Keys are lowercased, so File1 and file1 are the same, and a later line
                        // with the same key replaces an earlier one. Lines without an '=' or
                        // starting with one, such as the [playlist] header, are skipped.
                        plsValues.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Eight is the length of #EXTINF:. For #EXTINF:-1,Radio One the length is -1
                    // and the title is Radio One. A duration that is not an integer, such as
                    // 123.5, gives no length.
                    String duration = comma > 0 ? line.substring(8, comma) : line.substring(8);
                    try {
                        length = Integer.valueOf(duration.trim());
                    } catch (NumberFormatException e) {
                        length = null;
                    }
                    // Title and length wait for the next address line, and other lines starting
                    // with # leave them in place.
                    entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    entries.add(entryItem(track, new URL(base, line).toString(), entryTitle, length));
                    entryTitle = null;
                    length = null;
                }
            }
            // Entries are read from 1 up to the first missing number, so File1 and File3 without
            // File2 give a single entry.
            for (int n = 1; plsValues.containsKey("file" + n); n++) {
                String lengthValue = plsValues.get("length" + n);
                Integer plsLength = null;
                try {
                    // A missing or non-integer length leaves the choice to the address, as it does
                    // for M3U.
                    plsLength = lengthValue != null ? Integer.valueOf(lengthValue) : null;
                } catch (NumberFormatException e) {
                    plsLength = null;
                }
                entries.add(entryItem(track, new URL(base, plsValues.get("file" + n)).toString(),
                        plsValues.get("title" + n), plsLength));
            }
            return entries;
        }

        private static AudioItem entryItem(AudioItem track, String uri, String entryTitle, Integer length) {
            boolean file = length != null ? length >= 0
                    : uri.toLowerCase().matches(".*\\.(mp3|ogg|oga|m4a|aac|wav|flac|opus)(\\?.*)?$");
            // An entry without a title takes the address item's title, and the description always
            // comes from the address item.
            return new AudioItem(uri, entryTitle != null && entryTitle.length() > 0 ? entryTitle : track.title,
                    track.description, file ? AudioItem.Source.REMOTE_FILE : AudioItem.Source.LIVE_STREAM);
        }

        private static String fetch(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 throws, which addTracks catches so the address stays
                // unexpanded.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                try {
                    return readText(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The bytes are gathered whole and decoded once, so a UTF-8 character split between two
        // reads stays intact.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
