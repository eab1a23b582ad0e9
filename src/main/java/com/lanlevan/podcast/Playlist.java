/*
 * Models a page's track list as a fixed snapshot with a mutable position and modes, and holds two
 * nested helpers. PlaylistBuilder gathers tracks from parallel arrays, fetching and parsing remote
 * M3U files inline, then hands its fields to the private constructor; a failure or cancel makes
 * build return null. PlaylistLoader writes those fields as JSON through a temporary file and reads
 * them back into a fresh builder. A loaded playlist keeps the saved modes but starts with no
 * current track and a Stopped player state. advance and previous move currentIndex according to
 * shuffleMode and repeatMode.
 */
package com.lanlevan.podcast;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A page's list of tracks with the position of the current one, and the modes that decide which
 * track comes next. The track list is fixed once built; a page that wants other tracks builds a
 * new Playlist with PlaylistBuilder. PlaylistLoader saves a playlist to a file and reads it back.
 */
public class Playlist {

    /** Which track follows the current one when the playlist advances. */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * OFF stops after the last track, ONE_TRACK replays a track that completed, and ALL_TRACKS
     * wraps from last to first in advance and from first to last in previous.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Where the tracks came from: the pages build theirs from their resource arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on. A track that COMPLETED is repeated under ONE_TRACK; a MANUAL
     * skip always moves.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * One generator shared by every playlist; only advance draws from it, and only in SHUFFLE
     * mode.
     */
    private static final Random random = new Random();

    /** Two playlist objects with the same id hold the same page's list. */
    public final String id;
    public final String title;
    public final String author;
    public final String subtitle;
    public final String imageUrl;
    /** The assets folder that ASSET tracks are named relative to; null or "" for the top. */
    public final String folder;
    public final PlaylistSource source;
    /** The page class the playlist belongs to, so a notification can open it again. */
    public final String ownerClassName;
    /**
     * Public and mutable, unlike the track list, so a page can change modes on a playlist that is
     * already playing; advance and previous read them on every call.
     */
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** What the player does with this playlist; the pages copy it from AudioService. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * An unmodifiable wrapper around a copy of the builder's list, so neither later additions to
     * the builder nor callers can change the tracks.
     */
    private final List<AudioItem> items;
    /**
     * Kept either -1 or a valid index: setCurrentIndex checks the range, and advance and previous
     * only store values between 0 and size - 1.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        // A builder made from a page's Context carries no id, so the page's path is used; the
        // expanding builder and fromJson always supply one.
        id = builder.id != null ? builder.id : builder.path;
        title = builder.title;
        author = builder.author;
        subtitle = builder.subtitle;
        imageUrl = builder.imageUrl;
        folder = builder.folder;
        source = builder.source;
        ownerClassName = builder.ownerClassName;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.items));
    }

    /**
     * True when one of the page's tracks is a remote playlist file, which must be fetched and
     * expanded into its tracks off the main thread by the page's PlaylistManager.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        // Only indexes present in both arrays are checked, so a types array longer than the files
        // array cannot report a type whose file does not exist.
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            // Returns at the first PLAYLIST entry; empty arrays return false.
            if (AudioItem.TrackType.fromResourceName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pages call this before they compare their playlist with the service's. Playlists need
     * no preparation, so it does nothing.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 until a track is chosen. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no track chosen. */
    public void setCurrentIndex(int index) {
        // Example: on a three-track list, both 5 and -2 set -1, which getCurrentItem then turns
        // into null.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check stops an index of -1, such as RecyclerView's no-position value, from
        // matching when no track is chosen.
        return currentIndex != -1 && index == currentIndex;
    }

    /** The key the audio cache files the track under: its address. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // Null for an index outside the list, so callers may pass an unchecked index.
        return item != null ? item.uri : null;
    }

    /** The first track that is the same as item, or -1. */
    public int indexOf(AudioItem item) {
        // Linear scan that compares with AudioItem.areSame; with duplicates only the first index
        // is returned.
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first track
            // whose uri is also null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same page's list, though perhaps another object with other tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only; two playlists whose ids are both null also count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same object, so its index and state need no carrying over. */
    public boolean matches(Playlist other) {
        // Identity only: two objects from separate builds never match, even with equal ids.
        return this == other;
    }

    /**
     * Moves to the track that follows the current one and returns false when there is none: past
     * the last track with repeat off, or on an empty list. With no current track the first (or,
     * shuffled, a random) track becomes current.
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Repeat-one only holds a track that finished by itself and only when one is current; a
        // MANUAL skip falls through and moves on as the other modes would.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Shuffle never ends the playlist: on any non-empty list it returns true, whatever
        // repeatMode says.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int next = random.nextInt(count);
            // Another track than the current one, whenever there is another.
            if (count > 1 && next == currentIndex) {
                // Example with count 4 and current 2: if the first draw is 2, next becomes (2 + 1
                // + r) % 4 for r in 0..2, giving 3, 0 or 1 with equal chance and never 2.
                next = (next + 1 + random.nextInt(count - 1)) % count;
            }
            currentIndex = next;
            return true;
        }
        // From -1 this picks index 0. Example with three tracks: current 2 gives 3, which ends
        // play under OFF or ONE_TRACK and wraps to 0 under ALL_TRACKS.
        int next = currentIndex + 1;
        if (next >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // currentIndex is left unchanged on false, so the last track stays current.
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the track before the current one. Before the first, it wraps to the last with
     * repeat all and stays on the first otherwise.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // previous ignores shuffleMode. With no current track, -1 - 1 = -2 is also below zero, so
        // it lands on the last track under ALL_TRACKS and on the first otherwise.
        int prev = currentIndex - 1;
        if (prev < 0) {
            prev = repeatMode == RepeatMode.ALL_TRACKS ? count - 1 : 0;
        }
        currentIndex = prev;
        // True on any non-empty list even when the index did not move, as on the first track with
        // repeat off.
        return true;
    }

    /**
     * Collects a playlist's tracks and properties, then builds it. A page builds its list from its
     * resource arrays; a PlaylistManager builds an expanded one, in which each remote playlist file
     * is replaced by the tracks it lists. Expanding fetches those files, so it runs off the main
     * thread, and cancel() may be called from another thread meanwhile.
     */
    public static class PlaylistBuilder {
        /**
         * Set both as the connect and the read timeout, so a stalled server makes the fetch fail
         * after 15 seconds instead of blocking the worker thread.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public String author;
        public String subtitle;
        public String imageUrl;
        public String folder;
        /** The page's name for its list; it becomes the id when no id is given. */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by addTracks, and directly by PlaylistLoader.fromJson, which as a nested class of
         * Playlist can reach it; the Playlist constructor copies it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * running, built and cancelled are volatile because cancel and the status queries may come
         * from a thread other than the one adding tracks.
         */
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;
        private boolean failed;
        /**
         * Holds the fetch in progress so that cancel on another thread can disconnect it; null
         * between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            // The page's class name becomes ownerClassName; this constructor sets no id, so the
            // Playlist falls back to path.
            ownerClassName = context.getClass().getName();
        }

        /** Starts the expanded copy of the playlist with this id and title. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks named by a page's four resource arrays. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                         int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track for each entry of the arrays, which run in parallel. A remote playlist file
         * is fetched and its tracks are added in its place, each with the entry's description. If
         * a file cannot be fetched, the build fails and build() returns null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The finally clears running even when a runtime exception escapes the loop.
            running = true;
            try {
                // titles, descriptions and trackTypes must be at least as long as files. The loop
                // checks cancelled and failed before each entry, so after a failed fetch the rest
                // are skipped.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromResourceName(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        try {
                            addPlaylistFile(files[i], descriptions[i]);
                        } catch (IOException e) {
                            // A cancel disconnects the fetch, which then fails; that is no error.
                            if (!cancelled) {
                                e.printStackTrace();
                                failed = true;
                            }
                        }
                    } else {
                        // A non-playlist entry becomes exactly one track with no artist, album or
                        // year.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Reads an M3U playlist: one address a line, relative ones taken from the file's own
         * address; "#EXTINF:seconds,title" gives the next track's title, and a length of -1 marks
         * a live stream. Other lines starting with # are comments.
         */
        private void addPlaylistFile(String address, String description) throws IOException {
            // The parsed URL also serves as the base that relative lines are resolved against.
            URL base = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            // Published before the request is made, so that cancel can disconnect a connect or
            // read that is blocking.
            connection = conn;
            try {
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 fails the fetch and, through the caller, the whole
                    // build.
                    throw new IOException("HTTP " + code + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                try {
                    String line;
                    String trackTitle = null;
                    boolean live = false;
                    // The cancelled check between lines stops reading early; tracks already added
                    // stay in items, but build then returns null.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // Index 8 is the length of "#EXTINF:". Example: "#EXTINF:-1,Morning
                            // Show" gives length "-1", so live is true, and the title "Morning
                            // Show"; "#EXTINF:245" gives length "245" and no title.
                            String length = comma == -1 ? line.substring(8) : line.substring(8, comma);
                            live = length.trim().startsWith("-");
                            trackTitle = comma == -1 ? null : line.substring(comma + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Resolved against the playlist's address: a line "b.mp3" in a file
                            // whose address ends in "/dir/list.m3u" gives that address with
                            // "b.mp3" in place of "list.m3u", while absolute lines stay as they
                            // are.
                            String uri = new URL(base, line).toString();
                            if (trackTitle == null || trackTitle.length() == 0) {
                                // With no title, the last path segment of the resolved address is
                                // used, such as "b.mp3"; an address ending in a slash gives an
                                // empty title.
                                trackTitle = uri.substring(uri.lastIndexOf('/') + 1);
                            }
                            items.add(new AudioItem(uri, trackTitle, description, null, null, null,
                                    live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE_FILE));
                            // A title and live flag apply to one track only, so both reset after
                            // each address line.
                            trackTitle = null;
                            live = false;
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Cleared before disconnecting so that a later cancel does not act on a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        /** Null when the build was cancelled or a playlist file could not be fetched. */
        public Playlist build() {
            // built is set even when null is returned, so isBuilding turns false after a failed
            // build too.
            Playlist playlist = cancelled || failed ? null : new Playlist(this);
            built = true;
            return playlist;
        }

        /** Stops an expansion in progress: the fetch is cut off and build() returns null. */
        public void cancel() {
            // The flag is set before disconnecting, so the IOException the disconnect causes in
            // the worker is taken as a cancel and not recorded as a failure.
            cancelled = true;
            // Read once into a local, because the worker may clear the field between the null
            // check and the call.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True while tracks are being added, which may mean fetching playlist files. */
        public boolean isRunning() {
            // Covers only addTracks, so it is false both before adding starts and after build.
            return running;
        }

        /** True until build() has been called: the builder may still start adding tracks. */
        public boolean isBuilding() {
            // Also false once cancelled, even if build has not been called.
            return !built && !cancelled;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's private files and loads it back, with the time
     * it was saved so that callers can tell a stale copy. A load can be cancelled from another
     * thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        /**
         * load goes from LOADING to LOADED, FAILED or CANCELLED, and save from SAVING to SAVED or
         * FAILED; CANCELLED is only ever set by callers, never by this class.
         */
        public enum LoadState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED written on another thread is seen by the load loop, which
         * checks it after every buffer read.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the loaded playlist was saved, in milliseconds since 1970. */
        public long timestamp;

        /**
         * The playlist to save, or the one load produced; null until one of them sets it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** For saving this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, and an unreadable or damaged
         * one IOException; both leave the state FAILED. A cancel returns early in state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            StringBuilder text = new StringBuilder();
            try {
                // openFileInput throws FileNotFoundException, itself an IOException, when the file
                // is absent, so the catch below marks the load FAILED.
                InputStream in = context.openFileInput(filename);
                try {
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        if (state == LoadState.CANCELLED) {
                            // A cancel returns before parsing and leaves state CANCELLED and any
                            // playlist held before in place; the finally still closes the stream.
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Parsing happens after the stream is closed; fromJson sets timestamp even when a
                // cancel then discards the result.
                Playlist loaded = fromJson(new JSONObject(text.toString()));
                // A cancel that arrives during parsing discards the result instead of letting
                // LOADED overwrite CANCELLED.
                if (state != LoadState.CANCELLED) {
                    playlist = loaded;
                    state = LoadState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: a mode or track type that names no constant.
                state = LoadState.FAILED;
                // Wrapped so that callers handle every load failure through IOException alone.
                throw new IOException("Damaged playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** The playlist that load read, or null if it has not read one. */
        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist, through a temporary file that replaces the old one only once
         * complete, so a failed save never leaves a damaged file behind.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                File file = context.getFileStreamPath(filename);
                // Both paths resolve inside the app's private files directory, so the rename stays
                // within one directory.
                File temp = context.getFileStreamPath(filename + ".tmp");
                Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try {
                    // The save time is taken here, so a later load's timestamp reports when this
                    // write happened, not when the playlist was built.
                    writer.write(toJson(playlist, System.currentTimeMillis()).toString());
                } finally {
                    writer.close();
                }
                // On a failed rename the old file is left as it was.
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Only toJson throws JSONException here; it is passed on as an IOException like
                // the file errors.
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /**
         * JSONObject.put removes the key for a null value, so null strings are simply absent from
         * the file; enums are stored by name.
         */
        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONObject json = new JSONObject();
            // fromJson requires this key, so a file without it fails to load.
            json.put("saved", savedAt);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("subtitle", playlist.subtitle);
            json.put("imageUrl", playlist.imageUrl);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source.name());
            json.put("ownerClassName", playlist.ownerClassName);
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
                // Written by name and read back with valueOf, so renaming a TrackType constant
                // makes older files fail to load as damaged.
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /** Absent properties, which toJson leaves out for null values, read back as null. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            // id, saved, source, both modes, tracks and each track's uri and type are required: a
            // missing one throws JSONException, which load reports as a damaged file.
            PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title", null));
            timestamp = json.getLong("saved");
            builder.author = json.optString("author", null);
            builder.subtitle = json.optString("subtitle", null);
            builder.imageUrl = json.optString("imageUrl", null);
            builder.folder = json.optString("folder", null);
            builder.source = PlaylistSource.valueOf(json.getString("source"));
            builder.ownerClassName = json.optString("ownerClassName", null);
            builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                builder.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), track.optString("artist", null),
                        track.optString("album", null), track.optString("year", null),
                        AudioItem.TrackType.valueOf(track.getString("type"))));
            }
            // A fresh builder is never cancelled or failed, so this always returns a playlist.
            return builder.build();
        }
    }
}
