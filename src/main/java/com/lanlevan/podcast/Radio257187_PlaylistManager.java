/*
 * Loads, expands and saves playlists on the IntentService's single worker thread and reports each
 * outcome by local broadcast. onHandleIntent dispatches on the intent action to loadPlaylist, to
 * an expand step that builds a new playlist from resource string arrays, or to savePlaylist. Every
 * step records a PlaylistStatus both in the volatile field and in private SharedPreferences, so
 * the static helpers such as getStatus and isExpanding can read it from other components. The last
 * loaded or expanded playlist lives in a static field that expand and save read, so they need an
 * earlier load or expand in the same process. A cancel intent is acted on in onStartCommand on the
 * main thread, flagging the running loader and builder instead of waiting behind queued work.
 */
package com.lanlevan.podcast;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257187_PlaylistManager extends IntentService {

    /**
     * Loader for the current load or save, replaced on each call; volatile because onStartCommand
     * and onDestroy flag it from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder from the latest expand, kept so the cancel paths can reach it while addTracks or
     * build runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request in onStartCommand and not reset in this class, so once true it
     * marks every later load or expand in this service instance as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance for as long as the process lives;
     * expand and save both start from it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last stored status; broadcastError and the not-loaded broadcast read
     * it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * An IntentService must always have a constructor that calls the super constructor.
     * The string supplied to the super constructor is used to give a name to the
     * IntentService's background worker thread.
     */
    public Radio257187_PlaylistManager() {
        super("Radio257187_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as accepting the saved
     * file whatever its age; an intent without that extra gets the one-day default in
     * onHandleIntent instead.
     */
    static @NonNull
    Intent newLoadIntent(@NonNull Context context, @NonNull String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257187_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the saved playlist only when it is fresh enough: with maxAge one day (86400000) and
     * a file saved two hours ago, age is 7200000, so it is read, marked FRESH and passed to
     * AudioService; older files get STALE and null.
     */
    private @Nullable Playlist loadPlaylist(@NonNull String filename, long maxAge) {
        PlaylistStatus errorStatus = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(null != playlistFile) {
            try {
                // The time is taken before the load, so the time spent loading does not add to the
                // file's computed age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load returns null without changing the status, leaving the
                // LOADING set by the caller; onHandleIntent then checks for cancellation.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                long age = now - playlistFile.timestamp;
                // A timestamp later than now gives a negative age, which fails the range test and
                // counts as stale unless maxAge is 0 or less.
                if(maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    Playlist playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if(null != errorStatus) {
                setStatus(errorStatus);
            }
        }
        return null;
    }

    /**
     * Reads the status persisted by saveStatus, so any component can query it without binding to
     * the service; UNKNOWN when nothing has been stored yet.
     */
    @NonNull
    static PlaylistStatus getStatus(@NonNull ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Dropping the last character removes the prefix's trailing dot; the name must match the
        // one saveStatus writes to.
        SharedPreferences sharedPref = cw.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if(null != sharedPref && sharedPref.contains("STATUS")) {
            // valueOf needs an exact constant name, which holds because saveStatus stores
            // status.name().
            playlistStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Ends in a dot so it can serve as a namespace; the preference lookups rely on that last
     * character being removable.
     */
    public static @NonNull String getPrefix() {
        return "com.lanlevan.podcast.Radio257187.PlaylistManager.";
    }

    static void setCurrentPlaylist(@Nullable Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING with an error broadcast, as does a failed write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(null != playlist) {
            if(null != filename && !"".equals(filename)) {
                // SAVING is stored before the write so onDestroy leaves this loader alone and
                // isSavingOrExpanding reports true meanwhile.
                setStatus(PlaylistStatus.SAVING);
                playlistFile = new Playlist.PlaylistLoader(playlist);
                if(null == playlistFile) {
                    return;
                }
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field before persisting, so a broadcast built right after reads the same value
     * that getStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(@NonNull String key, @NonNull PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if(null != sharedPref) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if(null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so the new status is stored before
                // the caller sends its broadcast and receivers calling getStatus see it.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancel occurred;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * call this from an activity to get the last loaded/expanded playlist, if this service
     * process is still alive.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if the Radio257187_PlaylistManager is currently expanding a playlist, or false otherwise
     */
    static boolean isExpanding(@NonNull ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the Radio257187_PlaylistManager is currently loading or expanding a playlist, or false otherwise
     */
    static boolean isLoadingOrExpanding(@NonNull ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the Radio257187_PlaylistManager is currently saving or expanding a playlist, or false otherwise
     */
    static boolean isSavingOrExpanding(@NonNull ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here rather than in the constructor because the service's Context is usable only
        // from onCreate on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An active load is flagged as cancelled, but a save is skipped while status is SAVING so
        // a write under way is left to finish.
        if(status != PlaylistStatus.SAVING && null != playlistFile && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(null != expander) {
            // The builder is cancelled only while it is still running or building; a finished
            // builder is left as is.
            if(expander.isRunning() || expander.isBuilding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding is true for the whole load,
                // including the filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; newLoadIntent always sets 0, meaning no
                // limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if(null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load even if a playlist came back, so a cancel that
                    // arrived during loading wins and the result is dropped.
                    if(cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(null != playlist) {
                        if(playlist != null) {
                            // broadcast the loaded playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets this one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // broadcast playlist not loaded
                        Intent broadcast = new Intent();
                        // The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader reported failure.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Reached for a null or empty filename; the error broadcast then carries no
                    // filename when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // expand the playlist
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already loaded or expanded in this process, read from
                // the static field.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if(null != currentPlaylist) {
                    String playlistId = currentPlaylist.id;
                    Resources resources;
                    Playlist playlist = null;

                    // Missing resource ids default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // expand playlist
                    if(cancelled) {
                        // A cancel flagged before building starts ends the expand at once,
                        // reporting the current playlist's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if(null == currentPlaylist || null == (resources = getResources())) {
                        playlist = null;
                    }
                    else if(null != (expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title))) {
                        // The four arrays go to addTracks in the order files, titles,
                        // descriptions, track types.
                        String[] files = resources.getStringArray(filesResId), titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // carry the current playlist's properties over to the expanded one
                        Playlist.PlaylistBuilder builder = expander;
                        // The builder takes id and title from its constructor; these four
                        // properties are copied so the expanded playlist keeps them.
                        builder.subtitle = currentPlaylist.subtitle;
                        builder.imageUrl = currentPlaylist.imageUrl;
                        builder.author = currentPlaylist.author;
                        builder.folder = currentPlaylist.folder;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }

                    // check for overriding cancel
                    if((null != expander && expander.isCancelled())) {
                        // The builder may have been cancelled by onStartCommand while addTracks or
                        // build ran, so even a finished playlist is discarded here.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if(null != playlist) {
                        // Order matters: EXPANDED is stored, AudioService is told, the expanded
                        // playlist replaces the static one and is broadcast, then the optional
                        // save runs.
                        setStatus(PlaylistStatus.EXPANDED);
                        // tell the AudioService about it (ie. we expanded a playlist)
                        AudioService.onPlaylistExpanded(playlist);

                        if(null != playlist) {
                            // broadcast the expanded playlist back to the Activity
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // save the expanded playlist if requested
                        if(saveAfterExpanding) {
                            // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded or expanded in this process, so there is nothing
                    // to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // save the playlist
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; with none loaded this ends in ERROR_SAVING
                // and an error broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }

            // cancel the playlist load/expand
            else if(ACTION_CANCEL.equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before the intent is
     * queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Check if this is a cancel request
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while the worker may be mid-load or mid-build, so the flags
            // take effect before the cancel intent's own turn in the queue.
            cancelled = true;
            if(null != playlistFile) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(null != expander) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, leading to onDestroy; super is still called, so
            // the cancel intent is queued and reaches onHandleIntent, where it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 24 hours × 60 minutes × 60 seconds × 1000 ms = 86400000.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Defines a custom Intent action
     */
    private static final String ACTION_EXPAND = "com.lanlevan.podcast.Radio257187.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lanlevan.podcast.Radio257187.PlaylistManager.action.SAVE";
    static final String ACTION_LOAD = "com.lanlevan.podcast.Radio257187.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.lanlevan.podcast.Radio257187.PlaylistManager.action.CANCEL";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Defines a custom Intent action attribute or Bundle value keys
     */
    private static final String EXTRA_FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Put on outgoing broadcasts rather than read from incoming intents.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";
}
