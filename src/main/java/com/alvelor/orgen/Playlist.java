/*
 * Holds the tracks of one playlist with its current index, shuffle and repeat modes and string
 * maps, and moves through them. A list is made either by PlaylistBuilder from parallel resource
 * string arrays or by the constructor from JSON that PlaylistLoader.load read.
 * PlaylistLoader.write stores the keys that constructor reads, so a list survives a save and
 * reload. next() and previous() walk the order playOrder() gives, which rebuilds the shuffle order
 * whenever it is missing or no longer matches the track count. One Random, made lazily by
 * prepare(), serves every shuffle.
 */
package com.alvelor.orgen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order (sequential or shuffled) and a repeat mode.
 */
class Playlist {

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum ExpandMode {
        AUTOMATIC
    }

    /** Why the list moves on: the user asked, or the current track came to its end. */
    enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Shared by all playlists; null until prepare() runs.
     */
    private static Random random;

    String id;
    String title;
    String name;
    String ownerClassName;
    /** The assets sub-folder of the tracks; empty for the assets root. */
    String folder = "";
    List<AudioItem> items = new ArrayList<>();
    /** The play order while shuffled: track indices, each once. */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpandMode expandMode;
    PlaylistBuilder.ExpandState expandState;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    Map<String, String> metadata;
    Map<String, String> options;
    Map<String, String> extras;
    Map<String, String> attributes;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist a loader read from its file. */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        name = json.optString("name", null);
        ownerClassName = json.optString("ownerClassName", null);
        folder = json.optString("folder", "");
        // valueOf throws IllegalArgumentException for a name that is no constant, so an unknown
        // stored mode fails the whole constructor; absent keys keep the field defaults.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        // write() stores null for an unset mode, and JSONObject.put with null removes the key, so
        // has() is false here and the field stays null.
        if (json.has("expandMode")) {
            expandMode = ExpandMode.valueOf(json.optString("expandMode"));
        }
        if (json.has("expandState")) {
            expandState = PlaylistBuilder.ExpandState.valueOf(json.optString("expandState"));
        }
        playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", playerState.name()));
        JSONArray jsonItems = json.optJSONArray("items");
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.optJSONObject(i);
            // The type goes through valueOf because write() stores type.name(); an album, artist
            // or year that was null when written comes back as an empty string from optString.
            AudioItem item = new AudioItem(jsonItem.optString("uri"), jsonItem.optString("title"),
                    jsonItem.optString("description"), AudioItem.Type.valueOf(jsonItem.optString("type")));
            item.album = jsonItem.optString("album");
            item.artist = jsonItem.optString("artist");
            item.year = jsonItem.optString("year");
            items.add(item);
        }
        // Read back as stored; playOrder() replaces it if its length no longer matches the items.
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        metadata = readMap(json, "metadata");
        options = readMap(json, "options");
        extras = readMap(json, "extras");
        attributes = readMap(json, "attributes");
        // Runs last because the index is checked against the items just read: with 3 items a
        // stored 5 becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /** Makes ready what shuffling needs. */
    static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    int size() {
        // A null items list counts as empty.
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at that index, or null for a bad index. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item's key in the audio cache: its uri. */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        // -1 never matches, so with no current track isCurrent(-1) is false.
        return index != -1 && index == currentIndex;
    }

    /** The same list: the same id. */
    boolean isSameAs(Playlist other) {
        // Two lists whose ids are both null count as the same.
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /** A new random play order. */
    void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Each index appears once in some random order; for size 3, for example [2, 0, 1].
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** The play order: the shuffle order while shuffled, else 0..size-1. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilt when absent or stale, for example a stored order of 4 after the list grew to
            // 5; only the length is compared.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. A track's end on ONE_TRACK stays
     * on it. Past the last track ALL_TRACKS wraps to the first; otherwise nothing moves and -1 is
     * returned.
     */
    int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Only a natural end repeats a track; a MANUAL skip on ONE_TRACK moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position 0 starts at the first track in play
        // order. Example: order [2, 0, 1] and current 0 give position 2, so index 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // From the last track, OFF and ONE_TRACK both return -1 and leave currentIndex as it
            // was; ALL_TRACKS wraps to the first entry of the order.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track
     * ALL_TRACKS wraps to the last; otherwise it stays on the first.
     */
    int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf is -1, so position -2 takes the branch below: order [2, 0,
        // 1] lands on index 1 under ALL_TRACKS, else on 2.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * A missing or non-object key gives null rather than an empty map, and putMap skips null, so
     * absence survives a round trip; each value is turned into a string by optString.
     */
    private static Map<String, String> readMap(JSONObject json, String key) {
        JSONObject object = json.optJSONObject(key);
        if (object == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String name = keys.next();
            map.put(name, object.optString(name));
        }
        return map;
    }

    /** Builds a playlist from the track resource arrays. */
    static class PlaylistBuilder {

        enum ExpandState {
            STATIC,
            PENDING,
            EXPANDING,
            EXPANDED,
            CANCELLED
        }

        String id;
        String name;
        String ownerClassName;
        ExpandState expandState;
        /**
         * Volatile because cancel() can run on another thread while addTracks loops; expandState
         * only records the finished result that build() copies.
         */
        volatile ExpandState state = ExpandState.PENDING;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        Map<String, String> metadata;
        Map<String, String> options;
        Map<String, String> extras;
        Map<String, String> attributes;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistBuilder(Context context) {
            // Records the context's class; the other constructor sets id and name instead and
            // leaves ownerClassName null.
            ownerClassName = context.getClass().getName();
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The static list: these tracks and no others. */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            // The arrays are parallel by index: titles, descriptions and types need at least
            // files.length entries.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
        }

        /** Expands the list with these tracks, stopping early when cancelled. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.EXPANDING;
            // Appends to the tracks already held; a cancel between tracks keeps those added so
            // far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            // After a cancel, state stays CANCELLED and expandState keeps its old value.
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // title copies name; the new playlist has no current track and an empty folder.
            playlist.title = name;
            playlist.ownerClassName = ownerClassName;
            // A copy, so later builder changes leave the playlist alone; the maps are shared by
            // reference.
            playlist.items = new ArrayList<>(items);
            playlist.expandState = expandState;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.extras = extras;
            playlist.attributes = attributes;
            return playlist;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files. */
    static class PlaylistLoader {

        enum LoadState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a cancel from another thread stops load() between buffer reads.
         */
        volatile LoadState state = LoadState.IDLE;
        /** When the stored list was written, in System.currentTimeMillis time. */
        long timestamp;
        /**
         * Set by load() and read by the Playlist constructor.
         */
        private JSONObject json;
        /**
         * Set only by the constructor taking a playlist; write() reads it.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the stored playlist; FileNotFoundException when there is none. Text that is no
         * playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Cancel is checked after each read; input cut short this way is never parsed.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Returns with state CANCELLED and json untouched.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A stored file without timestamp throws here and ends FAILED; an IOException
                // while reading leaves the method before this point, with state still LOADING.
                timestamp = json.getLong("timestamp");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        /** Writes the playlist as JSON, stamped with the time now. */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject object = new JSONObject();
                object.put("timestamp", System.currentTimeMillis());
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("name", playlist.name);
                object.put("ownerClassName", playlist.ownerClassName);
                object.put("folder", playlist.folder);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("expandMode", playlist.expandMode == null ? null : playlist.expandMode.name());
                object.put("expandState", playlist.expandState == null ? null : playlist.expandState.name());
                object.put("playerState", playlist.playerState.name());
                object.put("currentIndex", playlist.getCurrentIndex());
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // type.name() pairs with the constructor's valueOf; a null album, artist or
                    // year drops its key.
                    jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                object.put("items", jsonItems);
                if (playlist.shuffleOrder != null) {
                    object.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                putMap(object, "metadata", playlist.metadata);
                putMap(object, "options", playlist.options);
                putMap(object, "extras", playlist.extras);
                putMap(object, "attributes", playlist.attributes);
                // Raw UTF-8 bytes with no length prefix; load() reads the whole file back.
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so callers deal with IOException alone.
                throw new IOException(e);
            }
        }

        private static void putMap(JSONObject object, String key, Map<String, String> map) throws JSONException {
            if (map != null) {
                object.put(key, new JSONObject(map));
            }
        }
    }
}
