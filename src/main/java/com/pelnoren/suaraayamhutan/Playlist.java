package com.pelnoren.suaraayamhutan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with their play order, the current index and the modes. A screen and
 * the AudioService share one instance, so index and mode changes made by either are seen by both.
 * The list order is the row order; the play order differs from it only in SHUFFLE mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadPolicy { AUTOMATIC }

    /** MANUAL is a press on next; TRACK_ENDED is the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Random RANDOM = new Random();

    /** The owner screen's class name; sent as PLAYLIST_ID. */
    public String id;
    /** The screen's playlist key, e.g. "Audio257730/playlist_738698_495624_257730". */
    public String name;
    /** Where the bundled tracks are in the assets: the name. */
    public String folder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** Mirrors the service's state; Stopped until the service sets it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public LoadPolicy loadPolicy;

    private final List<AudioItem> items;
    /** order[p] is the index of the item at play position p in SHUFFLE mode. */
    private final int[] order;
    /** Whether order was shuffled; a list whose mode was set to SHUFFLE directly shuffles on first use. */
    private boolean shuffled;
    private int currentIndex;

    private Playlist(String id, String name, List<AudioItem> items, ShuffleMode shuffleMode,
            RepeatMode repeatMode, LoadPolicy loadPolicy) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.loadPolicy = loadPolicy;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        currentIndex = items.isEmpty() ? -1 : 0;
        if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
    }

    /**
     * Whether any track in the arrays is remote; only those lists go through a playlist manager.
     * The track types alone tell it.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.valueOf(type) != AudioItem.TrackType.ASSET) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at a row index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no item is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The cache key of the item at index, its uri; null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) return i;
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of the list ALL_TRACKS wraps round to the
     * first; otherwise the index stays and false is returned. A track that ended under ONE_TRACK
     * stays current. Returns whether a track is current after the move.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int next = positionOf(currentIndex) + 1;
        if (next < items.size()) {
            currentIndex = indexAt(next);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order; ALL_TRACKS wraps round from the first to the last. */
    public void previous() {
        if (items.isEmpty()) return;
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = indexAt(position - 1);
        } else if (position == -1) {
            currentIndex = indexAt(0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(items.size() - 1);
        }
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        shuffled = true;
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /** Whether other is this playlist, maybe another instance of it: same id and name. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /** Whether other plays the same tracks in the same order; a shared instance always does. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) return true;
        if (other == null || other.size() != size()) return false;
        for (int p = 0; p < items.size(); p++) {
            if (!AudioItem.areSame(items.get(indexAt(p)), other.items.get(other.indexAt(p)))) {
                return false;
            }
        }
        return true;
    }

    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) return position;
        if (!shuffled) shuffle();
        return order[position];
    }

    private int positionOf(int index) {
        for (int p = 0; p < items.size(); p++) {
            if (indexAt(p) == index) return p;
        }
        return -1;
    }

    /**
     * Builds a Playlist: the screens seed one from a Context, the playlist managers expand one
     * from an id and name. Tracks come from four parallel arrays: files (uris), titles,
     * descriptions and track types (AudioItem.TrackType names). cancel may come from another
     * thread while tracks are added.
     */
    public static class PlaylistBuilder {

        public String id;
        public String name;
        public LoadPolicy loadPolicy;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean pending;
        private volatile boolean running;

        /** A playlist owned by this screen: the id is its class name. */
        public PlaylistBuilder(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** Adding stops at a cancel. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            pending = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            running = true;
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items), shuffleMode,
                repeatMode, loadPolicy);
            running = false;
            pending = false;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Tracks were added and the playlist is not built yet. */
        public boolean isPending() {
            return pending;
        }

        /** Tracks are being added or the playlist built right now. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files directory, and reads one back: load
     * reads the file and its saved time, getPlaylist then hands out the playlist. A missing file
     * is a FileNotFoundException. Setting cancellation stops a load that is under way.
     */
    public static class PlaylistStorage {

        public enum LoadCancellation { CANCELLED }

        /** Set from another thread to stop a load. */
        public volatile LoadCancellation cancellation;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        /** For loading. */
        public PlaylistStorage() {
        }

        /** For saving this playlist. */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            loading = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
                if (isCancelled()) return;
                try {
                    fromJson(new JSONObject(text.toString("UTF-8")));
                } catch (JSONException | IllegalArgumentException e) {
                    // A file that holds no playlist ends the load without one.
                    failed = true;
                }
            } finally {
                loading = false;
            }
        }

        /** The playlist that load read, or null. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            saving = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            return cancellation == LoadCancellation.CANCELLED;
        }

        /** The load ended without a playlist, though the file was there and not cancelled. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        private JSONObject toJson() throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("title", item.title)
                    .put("description", item.description)
                    .put("artist", item.artist)
                    .put("album", item.album)
                    .put("year", item.year)
                    .put("genre", item.genre)
                    .put("type", item.type.name()));
            }
            return new JSONObject()
                .put("savedTime", System.currentTimeMillis())
                .put("id", playlist.id)
                .put("name", playlist.name)
                .put("shuffleMode", playlist.shuffleMode.name())
                .put("repeatMode", playlist.repeatMode.name())
                .put("loadPolicy", playlist.loadPolicy != null ? playlist.loadPolicy.name() : null)
                .put("currentIndex", playlist.currentIndex)
                .put("tracks", tracks);
        }

        private void fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                    string(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                item.genre = string(track, "genre");
                items.add(item);
            }
            String loadPolicy = string(json, "loadPolicy");
            Playlist loaded = new Playlist(string(json, "id"), string(json, "name"), items,
                ShuffleMode.valueOf(json.getString("shuffleMode")),
                RepeatMode.valueOf(json.getString("repeatMode")),
                loadPolicy != null ? LoadPolicy.valueOf(loadPolicy) : null);
            loaded.currentIndex = json.getInt("currentIndex");
            if (loaded.shuffleMode == ShuffleMode.SHUFFLE) loaded.shuffle();
            timestamp = json.getLong("savedTime");
            playlist = loaded;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
