/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static status queries can answer from any Context
 * without a reference to the running service. A static current playlist links the requests:
 * loading and expanding replace it, and expanding and saving read it, so an expand or save needs a
 * prior load or setCurrentPlaylist call. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the loader and builder the worker thread is polling.
 */
package com.lanlevan.podcast;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 * <p>
 */
public class Radio257219_PlaylistManager extends IntentService {

    /**
     * Broadcast actions share this prefix; together with ACTION_PREFIX it extends the common
     * prefix that getActionPrefix returns.
     */
    private static final String BROADCAST_ACTION_PREFIX = "com.lanlevan.podcast.Radio257219.PlaylistManager.broadcast.";

    private static final String ACTION_PREFIX = "com.lanlevan.podcast.Radio257219.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Package-private so that receivers in this package can register for these actions on the
     * LocalBroadcastManager.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX = "com.lanlevan.podcast.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Carries status.name() on not-loaded and error broadcasts, so a receiver can tell, for
     * example, STALE from NOT_FOUND or CANCELLED_LOADING.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Current playlist
    private static Playlist currentPlaylist;

    private static final String PLAYLISTMANAGER_TAG = "com.lanlevan.podcast.Radio257219.PlaylistManager";
    private static final String PLAYLISTMANAGER_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio257219_PlaylistManager() {
        super("Radio257219_PlaylistManager");
    }

    /**
     * Creates an intent for this service that loads the playlist in the file provided,
     * whatever the age of the file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 means loadPlaylist applies no age limit. Without this extra,
        // onHandleIntent falls back to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the file specified.
     *
     * @param fileName
     * @param maxAgeMillisecs max age of the file, in milliseconds; 0 or less for no limit
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // The time is taken before loading starts, so a slow load does not add to the measured age
        // of the file.
        long loadTimeMillisecs = System.currentTimeMillis();
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                playlistLoader.load(this, fileName);
                // A cancelled or failed load leaves the playlist null and the status unchanged
                // here, and onHandleIntent then decides which broadcast to send.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, with a file timestamp of 1000, a load time of 5000 and a max
                    // age of 3000, the age is 4000, which is over the limit, so the result is
                    // STALE and null. A timestamp later than the load time gives a negative age,
                    // which is also treated as stale whenever a limit is set.
                    long age = loadTimeMillisecs - playlistLoader.timestamp;
                    boolean hasMaxAge = maxAgeMillisecs > 0;
                    if (hasMaxAge && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the loaded broadcast goes out, because
                        // onHandleIntent sends that broadcast only after this method returns.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException so that a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
       return playlist;
    }

    /**
     * Reads the status that saveStatus persisted, returning UNKNOWN when none has been written
     * yet. The stored string is always an enum name, so valueOf maps it back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLISTMANAGER_TAG, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(PLAYLISTMANAGER_STATUS)) {
            String statusStr = preferences.getString(PLAYLISTMANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }
        return playlistStatus;
    }

    /**
     * Returns the common start of ACTION_PREFIX and BROADCAST_ACTION_PREFIX, which both continue
     * past it with "action." or "broadcast.".
     */
    public static String getActionPrefix() {
        return PLAYLISTMANAGER_TAG + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null name or an empty name all skip the save and fall through to
     * ERROR_SAVING. An IOException during the write ends the same way. Only a successful write
     * returns early with SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileToSave) {
        if (playlist != null) {
            if (fileToSave != null) {
                if (!fileToSave.equals("")) {
                    setStatus(PlaylistStatus.SAVING);
                    playlistLoader = new Playlist.PlaylistLoader(playlist);
                    if (playlistLoader == null) {
                        return;
                    }
                    try {
                        playlistLoader.save(this, fileToSave);
                        setStatus(PlaylistStatus.SAVED);
                        sendPlaylistSavedBroadcast(fileToSave);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The file name passed here may be null, and sendErrorBroadcast then leaves out the
        // filename extra.
        sendErrorBroadcast(fileToSave, null);
    }

    /**
     * Writes the status to memory and to preferences on every change, so the static queries see
     * each intermediate state such as LOADING or EXPANDING.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLISTMANAGER_STATUS, status);
    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLISTMANAGER_TAG, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the status is on disk before the worker
                // continues and before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here and not in the constructor, because it needs the service Context. Every
        // send method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel work still in progress, but not while saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state =  Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The builder is cancelled whether it is still building or already running.
        if (playlistExpander != null && (playlistExpander.isBuilding() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests, one at a time, on the worker thread.
     *
     * @param intent The Intent supplied to {@link android.content.Context#startService}, as given.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // A null or empty file name skips loading and reports ERROR_LOADING with an error
            // broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlistLoaded = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel raised by onStartCommand, or a cancelled loader or builder,
                    // outranks the load result. In that case the status becomes CANCELLED_LOADING
                    // even if a playlist was read.
                    if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlistLoaded != null) {
                            if (playlistLoaded != null) {
                                sendPlaylistLoadedBroadcast(fileName, playlistLoaded);
                            }
                            return;
                        }
                        // A null result that was not cancelled means STALE, NOT_FOUND or
                        // ERROR_LOADING, or a failed load that left the status at LOADING. The
                        // status extra tells the receiver which one.
                        sendPlaylistNotLoadedBroadcast(fileName);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist as it stands when this intent is
                // handled. Without one, the request ends in ERROR_EXPANDING with neither a file
                // nor a playlist id.
                Playlist playlistToExpand = currentPlaylist;
                Playlist playlist = null;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Each of these four extras names a string-array resource, and the arrays are
                    // read in parallel as the files, titles, descriptions and types of the tracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the file name is not empty. A
                    // missing name still passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder keeps the id and title of the current playlist, and
                                // the fields copied just below carry over its other metadata, so
                                // the expanded playlist replaces it under the same id.
                                playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionResId);
                                    String[] trackTypes = res.getStringArray(typesResId);
                                    playlistExpander.subtitle = playlistToExpand.subtitle;
                                    playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.folder = playlistToExpand.folder;

                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // check that this hasn't been cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all get the built one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            sendPlaylistExpandedBroadcast(playlist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null current playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Cancels the running work as soon as a cancel request arrives, then passes the Intent on as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check for cancel intent
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread as soon as the intent arrives, ahead of queued work, so
            // the worker sees the flag the next time it checks. No shown code resets the flag.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping also triggers onDestroy, which applies the same cancellation to the loader
            // and builder.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendPlaylistLoadedBroadcast(String fileName, Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // A successful load replaces the shared current playlist here, before receivers are told,
        // so a receiver that calls getCurrentPlaylist gets the new playlist.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendPlaylistNotLoadedBroadcast(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when present. A load error carries the file name, and an expand
        // error carries the playlist id.
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // As with a load, currentPlaylist is replaced before the broadcast goes out.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus playlistStatus = readStatus(context);
        // Counts EXPANDING as loading as well, because expansion also builds a new current
        // playlist.
        if(playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // True for SAVING and also for EXPANDING, judged from the persisted status, so it answers
        // without the service running.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
}
