/*
 * Drives playback for the station pages. Play requests pass through handlePlay and findTrack to
 * play, which either resumes the track already in the player or hands the index to startTrack.
 * startTrack builds a fresh MediaPlayer for each track and prepares it asynchronously, and
 * onPrepared, onCompletion and onError carry playback on from there. State lives in state,
 * currentItem and player, and setState copies the state into the playlist. A request for a list
 * not yet loaded waits in the pending fields until onPlaylistLoaded posts it back to the main
 * thread.
 */
package com.lanlevan.podcast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a page's playlist with one MediaPlayer, one track at a time. The pages bind it to hand
 * over their playlist and read its state, and send it the play, pause, stop, next and previous
 * actions as started-service intents. Every change is announced by local broadcast (state,
 * position, now-playing text, track, error), which the pages' AudioServiceReceiver follows.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state. The constants' names travel as text in STATE_CHANGED broadcasts, and the
     * pages read them back with valueOf, so they must not be renamed.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Pages get these strings through the action getters below and send them to onStartCommand.
     */
    private static final String ACTION_PLAY = "com.lanlevan.podcast.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lanlevan.podcast.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lanlevan.podcast.audio.action.STOP";
    private static final String ACTION_NEXT = "com.lanlevan.podcast.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.lanlevan.podcast.audio.action.PREVIOUS";

    /**
     * Each broadcast goes through broadcast(), which adds CATEGORY_DEFAULT, so a receiver's filter
     * must list that category to match.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.lanlevan.podcast.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.lanlevan.podcast.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.lanlevan.podcast.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.lanlevan.podcast.broadcast.ERROR";

    /**
     * EXTRA_STATE holds a PlayerState name and EXTRA_SEEK_POSITION a position in milliseconds.
     * EXTRA_TRACK_INDEX, EXTRA_PLAYLIST_ID, EXTRA_PLAYLIST_LOAD_INTENT and EXTRA_TITLE are read
     * only from play requests.
     */
    private static final String EXTRA_STATE = "com.lanlevan.podcast.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.lanlevan.podcast.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.lanlevan.podcast.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.lanlevan.podcast.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.lanlevan.podcast.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.lanlevan.podcast.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.lanlevan.podcast.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.lanlevan.podcast.extra.TITLE";

    /** The cache file the pages point AudioCacheService at; downloaded tracks play from it. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The playlists the PlaylistManagers have loaded, by id, so a play request for a page's list
     * that this service does not hold (one sent after a download, say) can start without loading
     * the list again. Written on the managers' worker threads.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();

    /** The service while it runs, so the managers' calls can start a play that waits for a list. */
    private static AudioService instance;

    /** Set by the pages (3 for the station pages) and sent back with each state broadcast. */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    /**
     * Created in onCreate on the main thread, so runnables posted by onPlaylistLoaded run where
     * the rest of the service's state is changed.
     */
    private Handler handler;
    /**
     * Null when nothing is loaded. releasePlayer is the only place that clears it, and it clears
     * currentItem along with it.
     */
    private MediaPlayer player;
    /**
     * The list that next, previous and completion go by. While it is null, play does nothing.
     */
    private Playlist playlist;
    /**
     * Changed only through setState, which also broadcasts the change.
     */
    private PlayerState state = PlayerState.Stopped;
    /** The track in the player, which may no longer be the playlist's current one; null if none. */
    private AudioItem currentItem;
    /**
     * Set by startTrack: false for an asset or a cached copy, true when the address itself is
     * given to the player.
     */
    private boolean streaming;

    /**
     * Set while a play request waits for its playlist to be loaded, and cleared by a page that
     * takes over, so that a late load does not start playback under the user's hands.
     */
    private boolean autoStart;
    /**
     * What the waiting request asked for. findTrack checks pendingIndex and pendingTitle against
     * the list once it arrives.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;

    /**
     * Called by a PlaylistManager, on its worker thread, with each playlist it has loaded. If a
     * play request waits for this list, it starts now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // A null list or id cannot be matched to any request, so it is neither kept nor used.
        if (loaded == null || loaded.id == null) {
            return;
        }
        // Stored before the service is checked, so a later play request finds the list even when
        // no service is running now.
        loadedPlaylists.put(loaded.id, loaded);
        // Read once into a local, so the posted runnable works on the service that was running
        // when the list arrived.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread, where handlePlay sets these fields, so a page
                    // that called setAutoStart(false) or a request for another list turns this
                    // into a no-op. Example: a request for index 4 of list "news" waits; when
                    // "news" loads, it becomes the playlist and track 4 plays, or the track that
                    // now carries the requested title.
                    if (service.autoStart && loaded.id.equals(service.pendingPlaylistId)) {
                        service.autoStart = false;
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.findTrack(service.pendingIndex, service.pendingTitle));
                    }
                }
            });
        }
    }

    /**
     * Called by a PlaylistManager with the list it has just expanded. The list held under its id
     * is out of date, so it is no longer offered for play requests; the expanded list comes back
     * through onPlaylistLoaded once saved and loaded again.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        if (expanded != null && expanded.id != null) {
            loadedPlaylists.remove(expanded.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder built around this service, and pages use it to reach
        // the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // A play request may carry the page's player type; without one, the last value
                // stays.
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                next();
            } else if (ACTION_PREVIOUS.equals(action)) {
                previous();
            }
        }
        // Playback is started again by the user, never by the system recreating the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Pending runnables from onPlaylistLoaded are dropped, so none of them runs on a destroyed
        // service.
        handler.removeCallbacksAndMessages(null);
        // Cleared only while it still points at this service, so a newer instance stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the page's playlist. A track already in the player plays on; next, previous and the
     * end of the track then go by the new list.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            // The new list takes the service's current state at once instead of waiting for the
            // next setState.
            playlist.playerState = state;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list the service reports sequential play.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored while there is no list. The mode lives on the list, so each new list brings its
        // own.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public PlayerState getState() {
        return state;
    }

    /** Preparing counts as playing: the track has been asked for and starts by itself. */
    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the track plays from the network, not from the app's assets or the cache. */
    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so currentItem is checked as well.
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The track's title, or its address when it has none; the no_track text without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
    }

    /** Milliseconds into the track, or -1 while none is prepared. */
    public int getPosition() {
        // Preparing and Stopped give -1, because the player then has no position to report or does
        // not exist.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** Back to the start of the track in the player, playing or paused as it was. */
    public void resetPosition() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(0);
            // The page is told position 0 at once rather than waiting for a later position report.
            broadcastPosition(0);
        }
    }

    /**
     * A play request names a track by its index in the list. One that names another page's list
     * (sent once a download is done, perhaps with no page open) plays that list if a manager has
     * loaded it, and otherwise sends the list's load intent and waits for onPlaylistLoaded.
     */
    private void handlePlay(Intent intent) {
        // -1 when the request names no track; play then starts where the list would advance to.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request with no list id, or for the list already held, plays from the current list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylists.get(playlistId);
            // With neither a loaded copy nor a load intent, the request is dropped, because there
            // is no list to play from.
            if (loaded == null) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    pendingTitle = title;
                    autoStart = true;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // With the load intent cancelled, no load will come, so autoStart is
                        // cleared and the stored pending fields are never acted on.
                        autoStart = false;
                    }
                }
                // Playback starts later, in onPlaylistLoaded, not here.
                return;
            }
            setPlaylist(loaded);
        }
        // Reached for the current list, or for a list just taken from loadedPlaylists.
        play(findTrack(index, title));
    }

    /**
     * The index, unless a title comes with it that the track there does not have; the list may
     * have changed since the request was made, and the track is then looked up by its title.
     */
    private int findTrack(int index, String title) {
        // With no list or no title to check against, the index is used as given.
        if (playlist == null || title == null) {
            return index;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && title.equals(item.title)) {
            return index;
        }
        // The first track with exactly that title wins. Example: a request for index 2 titled
        // "Episode 5", when Episode 5 now sits at 3, plays track 3. With no match the original
        // index is kept, and play deals with it if it is out of range.
        for (int i = 0; i < playlist.size(); i++) {
            if (title.equals(playlist.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Plays the track at index. The track already in the player resumes if paused and plays on if
     * playing. An index outside the list (the play button before any track was chosen) plays the
     * track the list would advance to: the first, or a random one when shuffled.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index -1 on a sequential list sets the current index to -1 so that advance
        // lands on 0. If advance reports false, nothing plays.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            if (!playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // The same AudioItem object in a live player is not reloaded: a paused track resumes where
        // it stopped, and a playing or preparing one goes on untouched.
        if (player != null && item == currentItem && state != PlayerState.Stopped) {
            // The list's current index still moves to it, so next and previous count from this
            // track.
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                // start resumes from the paused position, and the state broadcast follows.
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /** Loads the playlist's track at index into a new player, which starts once prepared. */
    private void startTrack(int index) {
        // The old player is released first, which also clears currentItem, so currentItem never
        // names a track from a released player.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The track and its text are announced before preparing, so pages show the new title while
        // it buffers.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // This service listens for prepared, completion and error, so those events arrive in the
        // methods below.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets sit under the playlist's folder when it has one.
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri
                        : playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    // Offset and length pick the asset out of the packed app file. The descriptor
                    // is needed only during setDataSource and is closed right after it.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                streaming = false;
            } else {
                // A downloaded copy is preferred, and the track streams from its address only when
                // there is none.
                String cachedPath = getCachedPath(currentItem.uri);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? currentItem.uri : cachedPath);
            }
            setState(PlayerState.Preparing);
            // prepareAsync returns at once; onPrepared then starts playback, or onError reports
            // the failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /** The downloaded copy of a track, if AudioCacheService holds one whose file is still there. */
    private static String getCachedPath(String uri) {
        // Null when no map is registered under CACHE_FILENAME, and then every remote track
        // streams.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.hasCachedFile(uri)) {
            String path = cache.getFilePath(uri);
            // A record may say saved while its file has gone from the podcasts folder, so the
            // file's existence is checked too.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Only a playing track is paused; a preparing one is left to start.
        if (player != null && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // Bound pages keep the service, and with it the playlist, until they unbind.
        stopSelf();
    }

    /**
     * Moves to the next track and plays it. While stopped only the list's current track moves, so
     * a later play starts there. At the end of the list with repeat off nothing changes.
     */
    private void next() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            changeTrack();
        }
    }

    private void previous() {
        if (playlist == null) {
            return;
        }
        // previous, like advance, reports whether the list's index moved, and only then does the
        // track change.
        if (playlist.previous()) {
            changeTrack();
        }
    }

    private void changeTrack() {
        // When stopped there is no player to reload. The broadcast lets pages show the list's new
        // current track.
        if (state == PlayerState.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            // While playing, paused or preparing, the new current track is loaded and starts once
            // prepared.
            startTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * The list decides what follows by its repeat and shuffle modes: the same track again, the
     * next one, the first after the last, or none, and then playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The list is told the track COMPLETED rather than MANUAL, so its repeat and shuffle rules
        // decide. false ends playback through stop, which also stops the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled: no completion follows, so the list does not move on past the broken track.
        return true;
    }

    /**
     * A track that cannot be played stops playback. The error comes after the Stopped state, which
     * blanks the title, so that the message stays on the page.
     */
    private void fail() {
        // The title is read before releasePlayer clears currentItem; read afterwards, it would
        // always be empty.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // currentItem goes with the player, so hasTrack and getNowPlayingText report no track
        // after any stop or failure.
        currentItem = null;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The list's playerState mirrors the service's, so whatever holds the list sees the same
        // state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The player type travels with the state, so a receiver can tell which kind of player sent
        // it.
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
