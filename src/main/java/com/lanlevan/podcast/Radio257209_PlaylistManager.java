/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, chosen by the intent's action. Each step records a PlaylistStatus both in a volatile field
 * and in SharedPreferences, so the static getStatus and is… queries can read progress from any
 * context. Outcomes go out as local broadcasts carrying status, filename and playlist id extras. A
 * playlist that is loaded or expanded is kept in a static field; expand and save work on that
 * field, so a successful load or a setCurrentPlaylist call must come first, or they end in
 * ERROR_EXPANDING or ERROR_SAVING. A cancel intent is acted on in onStartCommand before it is
 * queued, which stops the loader and builder that are in flight.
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

public class Radio257209_PlaylistManager extends IntentService {
    private static final String TAG = Radio257209_PlaylistManager.class.getSimpleName();

    /**
     * Used as the SharedPreferences file name and as the root of the action and broadcast names
     * below.
     */
    private static final String PREFS_NAME = "com.lanlevan.podcast.Radio257209.PlaylistManager";
    private static final String PREFIX = PREFS_NAME + ".";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * Built on its own rather than from PREFIX, so extra keys do not contain the Radio257209
     * segment that action and broadcast names have.
     */
    private static final String EXTRA_PREFIX = "com.lanlevan.podcast.PlaylistManager.extra.";
    /**
     * Holds PlaylistStatus.name(), which getStatus turns back into an enum with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    public static final String LOAD_ACTION   = ACTION_PREFIX + "LOAD";
    public static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
    public static final String  SAVE_ACTION  = ACTION_PREFIX + "SAVE";
    public static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";

    public static final String PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String ERROR
            = BROADCAST_PREFIX + "ERROR";

    public static final String STATUS = EXTRA_PREFIX + "STATUS";
    public static final String FILENAME  = EXTRA_PREFIX + "FILENAME";
    public static final String MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID
            = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID
            = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID
            = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so the service's handlers and the static getter and setter share one value for as
     * long as the class stays loaded, even after the service is destroyed.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;

    public Radio257209_PlaylistManager() {
        super(TAG);
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist is accepted
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio257209_PlaylistManager.class);
        intent.putExtra(FILENAME, path);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the saved copy is stale, or when an
     * IOException is thrown; in the last two cases the status says why. In the cancelled or failed
     * case the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus newStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, path);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // a saved playlist older than maxAgeMillis is not used
                    long savedAge = now - loader.timestamp;
                    // Example: with the default max age of 86,400,000 ms, a playlist saved
                    // 90,000,000 ms ago is STALE and null is returned. A negative age, meaning a
                    // timestamp in the future, is also treated as stale.
                    if (maxAgeMillis > 0L
                            && (savedAge < 0L || savedAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                }
                return result;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio257209_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Anything else ends in ERROR_SAVING and
     * an ERROR broadcast, which leaves out the filename extra when the filename is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field supplies the STATUS extra in broadcasts, and the stored preference serves the
     * static status queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status can be read as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status name, so receivers can tell which step failed or
     * was cancelled.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a save in progress is allowed to finish
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isBuilding() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // When the extra is absent, the max age defaults to 86,400,000 ms, which is 24
                // hours.
                long maxAgeMillis
                        = intent.getLongExtra(MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked even when a playlist came back, and it takes
                    // priority over that result.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result with a STALE, NOT_FOUND or ERROR_LOADING status is
                        // reported here, and the STATUS extra lets receivers tell these apart.
                        if (playlist == null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(STATUS, status.name());
                            newIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(newIntent);
                        } else {
                            if (playlist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                Radio257209_PlaylistManager.currentPlaylist = playlist;
                                newIntent.putExtra(FILENAME, filename);
                                newIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        }
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist resultPlaylist = null;
                Playlist playlist = Radio257209_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistID = playlist.id;
                    // These are four parallel string-array resource ids that supply the track
                    // files, titles, descriptions and types passed to addTracks.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String savePath = intent.getStringExtra(FILENAME);
                    // Saving requires SAVE_AFTER_EXPANDING to be true and a non-empty path. A null
                    // path passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = !"".equals(savePath)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before this point skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the current playlist's id, title,
                            // subtitle, image URL and author; only its tracks come from the
                            // resources.
                            builder
                                    = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.subtitle = playlist.subtitle;
                                builder.imageUrl = playlist.imageUrl;
                                builder.author = playlist.author;
                                resultPlaylist
                                        = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Builder cancellation is checked first, then a missing result; only a result
                    // that was built and not cancelled counts as success.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (resultPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio257209_PlaylistManager.currentPlaylist = resultPlaylist;
                            newIntent.putExtra(PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first, followed by PLAYLIST_SAVED or ERROR.
                        if (save) {
                            savePlaylist(resultPlaylist, savePath);
                        }
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever playlist is stored in the static field, whether it came from a
                // load, an expand or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio257209_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(FILENAME));
            } else if (CANCEL_ACTION.equals(action)) {
                // nop
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel takes effect while an
        // earlier intent is still being handled. The flag stays set for the rest of this service
        // instance, and stopSelf leads to onDestroy.
        if (intent != null
                && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
