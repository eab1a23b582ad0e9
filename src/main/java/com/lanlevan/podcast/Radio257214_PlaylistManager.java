/*
 * Runs playlist work as an Android IntentService, so a load, expand or save request is handled on
 * one worker thread, one intent at a time. A load reads a stored playlist file and rejects it when
 * it is older than an allowed age. An expand rebuilds the shared current playlist with tracks
 * taken from string-array resources and can save the result. A save writes the current playlist to
 * a file. Each step records its status both in a field and in SharedPreferences, so the static
 * status helpers can read it from other components, and reports its outcome as a local broadcast.
 * A cancel intent is caught in onStartCommand on the main thread, where it flags the loader and
 * builder that the worker thread is using.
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

public class Radio257214_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file and key where setStatus persists the status name; getStatus reads the
     * same pair.
     */
    private static final String PREFS_NAME = "com.lanlevan.podcast.Radio257214.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Request actions accepted by onHandleIntent and onStartCommand.
     */
    private static final String LOAD_PLAYLIST_INTENT_ACTION = "com.lanlevan.podcast.Radio257214.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST_INTENT_ACTION = "com.lanlevan.podcast.Radio257214.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_INTENT_ACTION = "com.lanlevan.podcast.Radio257214.PlaylistManager.action.SAVE";
    private static final String CANCEL_PLAYLIST_INTENT_ACTION = "com.lanlevan.podcast.Radio257214.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager; all of them start with the string
     * returned by getActionPrefix.
     */
    private static final String PLAYLIST_LOADED_INTENT_ACTION = "com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_INTENT_ACTION = "com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_INTENT_ACTION = "com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_INTENT_ACTION = "com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_INTENT_ACTION = "com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_FILENAME_EXTRA = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_STATUS_EXTRA = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_FILES_RESOURCE_ID_EXTRA = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RESOURCE_ID_EXTRA = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESC_RESOURCE_ID_EXTRA = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPE_RESOURCE_ID_EXTRA = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A maximum age of zero or less turns off the age check in loadPlaylist. The default is
     * 86,400,000 ms (24 hours), used only when a load intent has no age extra.
     */
    private static final long PLAYLIST_ALWAYS_LOAD = 0L;
    private static final long PLAYLIST_DEFAULT_AGE_MILLISECS = 86400000L;

    /**
     * Static so it outlives a single service instance. It is set by a successful load or expand,
     * or by setCurrentPlaylist, and it is read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and write these fields
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Radio257214_PlaylistManager() {
        super("Radio257214_PlaylistManager");
    }
    
    /**
     * Builds a load request with age PLAYLIST_ALWAYS_LOAD, so a file loaded through this intent is
     * never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST_INTENT_ACTION, null, context, Radio257214_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, PLAYLIST_ALWAYS_LOAD);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. In the
     * cancel and failure cases status is left unchanged at LOADING. Only a successful read sets
     * FRESH and hands the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the age includes the time spent reading the file.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Example: a timestamp of 1,000 and a time of 90,001,000 give a difference of
                // 90,000,000, which is above the 86,400,000 default, so the file is STALE. A
                // timestamp later than now gives a negative difference and is also treated as
                // stale.
                long diffMillis = timeNow - loader.timestamp;
                if ((maxAgeMillis > 0) && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }    
        }
        return playlist;
    }
    
    /**
     * Returns the status of the playlist manager.
     * @param context context used to read the stored status
     * @return PlaylistStatus enum value
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a constant
                // name. setStatus always stores name(), so the values it writes round-trip.
                status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return "com.lanlevan.podcast.Radio257214.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because every broadcast method uses it
        // without a null check.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader just before the service is destroyed,
        // unless we're in the process of saving otherwise the file may be corrupted
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A builder that is running or building is always cancelled, even during a save, so an
        // expand that is in progress is cut off.
        if (expander != null && (expander.isRunning() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService queues intents and calls this on its worker thread, so the branches below
        // never overlap each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_INTENT_ACTION.equals(action)) {
                // Set before the filename is checked, so an empty or missing name still passes
                // through LOADING before ending at ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                final long maxAgeMillis = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, PLAYLIST_DEFAULT_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel signal wins over the load result. That includes the flag, a
                    // cancelled loader, or a builder left cancelled by an earlier expand, and the
                    // status becomes CANCELLED_LOADING even when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // A null playlist here covers STALE, NOT_FOUND and ERROR_LOADING, as
                            // well as a loader failure, which leaves status at LOADING. The
                            // broadcast carries whichever status it is.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST_INTENT_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String idOfPlaylistToExpand = null;
                boolean save = false;
                // Work on a snapshot of the shared playlist
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    idOfPlaylistToExpand = playlistToExpand.id;
                    // Each id must name a string-array resource. 0 is only the fallback used when
                    // an extra is absent.
                    final int filesResId = intent.getIntExtra(PLAYLIST_FILES_RESOURCE_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RESOURCE_ID_EXTRA, 0);                    
                    final int descResId = intent.getIntExtra(PLAYLIST_DESC_RESOURCE_ID_EXTRA, 0);
                    final int trackTypeResId = intent.getIntExtra(PLAYLIST_TRACK_TYPE_RESOURCE_ID_EXTRA, 0);
                    final String savePlaylistFilename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // A null filename passes this test, so save becomes true. savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(savePlaylistFilename) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false)) {
                        save = true;
                    }
                    // Checked before any resources are read, so a cancel that arrives before
                    // building skips the expensive work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the old id, title, folder, author, subtitle
                            // and image URL. Only the tracks come from the four parallel resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypeStrings = res.getStringArray(trackTypeResId);
                                expander.folder = playlistToExpand.folder;
                                expander.author = playlistToExpand.author;
                                expander.subtitle = playlistToExpand.subtitle;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    // A cancelled builder is reported as cancelled even if build() returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idOfPlaylistToExpand);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Gets the built playlist; broadcastPlaylistExpanded
                        // below then makes it current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (save) {
                            // Runs only after the expanded playlist is broadcast and made current.
                            // savePlaylist moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idOfPlaylistToExpand);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_INTENT_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment. If nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (CANCEL_PLAYLIST_INTENT_ACTION.equals(action)) {
                // Nothing to do in here since cancel is handled in onStartCommand.
            }
        }
    }
    
    /**
     * The field is what broadcasts and onDestroy read. The stored copy is what the static helpers
     * such as isExpanding read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        savePrefStatus(PREF_STATUS, newStatus);
    }
    
    /**
     * Replacing loader lets a cancel or onDestroy reach the saving loader. The SAVING status makes
     * onDestroy leave it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Creates a new loader, because a cancel or onDestroy acts only on the loader held in
            // this field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // We only get here in the case of an error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = makeEmptyIntent(PLAYLIST_SAVED_INTENT_ACTION);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void savePrefStatus(String prefName, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit() writes synchronously and returns only when done, which is acceptable on
                // the worker thread and means the status is stored before the broadcast that
                // follows.
                editor.commit();
            }
        }
    }
    
    /**
     * The current status name tells receivers which step failed or was cancelled. Filename and id
     * are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = makeEmptyIntent(ERROR_INTENT_ACTION);
        intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = makeEmptyIntent(PLAYLIST_LOADED_INTENT_ACTION);
            // Made current before sending, so a receiver that calls getCurrentPlaylist sees the
            // playlist named by the broadcast id.
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = makeEmptyIntent(PLAYLIST_NOT_LOADED_INTENT_ACTION);
        intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = makeEmptyIntent(PLAYLIST_EXPANDED_INTENT_ACTION);
            // Same ordering as a load, so a receiver sees the expanded playlist as current.
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    
    private Intent makeEmptyIntent(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Intent filter matching requires every category in the intent, so receivers must list
        // CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    
    /**
     * Runs on the main thread as soon as the intent arrives, rather than waiting behind queued
     * work. That lets a cancel reach a load or expand already running in onHandleIntent. The
     * cancel intent is still passed on and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_PLAYLIST_INTENT_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Checks the persisted status, so it can be called without a reference to the service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Checks the persisted status from other components, in the same way as isExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }
}
