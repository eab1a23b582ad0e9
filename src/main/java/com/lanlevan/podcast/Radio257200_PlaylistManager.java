/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change goes through setStatus. That
 * keeps the status in memory for broadcast extras and also commits it to shared preferences, so
 * the static isLoading, isSaving and isExpanding checks can read it from any component. The last
 * loaded or expanded playlist is held in a static field that the expand and save actions read, so
 * an expand needs an earlier load or a setCurrentPlaylist call. Cancel intents are caught in
 * onStartCommand, before they are queued, and flag the running loader or expander.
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

public class Radio257200_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all start with this prefix. With its trailing dot removed, it
     * also names the shared preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.lanlevan.podcast.Radio257200.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.lanlevan.podcast.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). This is the age limit used when a load intent
     * carries no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so it outlives a single service instance, since an IntentService stops itself once
     * its queue is empty. Later expand and save intents, and getCurrentPlaylist, still need the
     * loaded playlist.
     */
    private static Playlist mCurrentPlaylist;

    private LocalBroadcastManager mBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * creates and uses these objects on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder mExpander;
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset. Once it is set, any later load or expand
     * request handled by the same instance ends as cancelled.
     */
    private volatile boolean mCancelled;

    public Radio257200_PlaylistManager() {
        super("Radio257200_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so this load accepts the saved file
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257200_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null. Null comes back when the file is missing, unreadable
     * or stale, which sets NOT_FOUND, ERROR_LOADING or STALE. It also comes back when the loader
     * reports cancellation or failure, which leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // The clock is read before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                mLoader.load(this, filename);
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    // With the default one-day limit, a file stamped two hours earlier gives an
                    // age of 7,200,000 ms and is read. One stamped 25 hours earlier gives
                    // 90,000,000 ms and is marked STALE.
                    long age = now - mLoader.timestamp;
                    // A positive maxAge rejects saved playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = mLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // as current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and key that saveStatus writes. valueOf throws
        // IllegalArgumentException if the stored text names no PlaylistStatus constant.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets another component seed the playlist that a following expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * Saving needs a non-null playlist and a non-empty filename. On success it broadcasts
     * PLAYLIST_SAVED and returns early, so the ERROR_SAVING status and error broadcast at the end
     * run only for bad arguments or an IOException.
     */
    private void savePlaylist(Playlist source, String filename) {
        if (source != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            mLoader = new Playlist.PlaylistLoader(source);
            if (mLoader == null) {
                return;
            }
            try {
                mLoader.save(this, filename);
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
     * Every status change passes through here, so the in-memory value used in broadcast extras and
     * the persisted value read by getStatus stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        mStatus = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs;
        
        prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;
            
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The filename and id extras are added only when non-null. The status extra comes from
     * mStatus, so callers set the failing status before calling this.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) 
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        mBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, alongside LOADING. isSaving below likewise counts
     * EXPANDING as saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || 
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override 
    public void onDestroy() {
        // On teardown the loader is flagged cancelled only when the status is not SAVING, so a
        // save still in progress is not told to stop. A running expander is cancelled whatever the
        // status.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isLoading() || mLoader.isSaving()))
            mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (mExpander != null && (mExpander.isBuilding() || mExpander.isRunning()))
            mExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the IntentService worker thread, one intent at a time in arrival order. A
        // queued save therefore sees whatever playlist an earlier load or expand left in
        // mCurrentPlaylist.
        if (intent != null) {
            final String action;

            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day; createLoadIntent always sends 0,
                // which disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded;

                    loaded = loadPlaylist(filename, maxAge);
                    // The result is dropped, and CANCELLED_LOADING reported instead, if a cancel
                    // intent arrived or if the loader or a leftover expander from an earlier
                    // intent reports cancellation.
                    if (!mCancelled && (mLoader == null || !mLoader.isCancelled()) && (mExpander == null || !mExpander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent intentReply = new Intent();
                                intentReply.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                                intentReply.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored as the current playlist so later expand and save intents
                                // operate on it.
                                mCurrentPlaylist = loaded;
                                intentReply.putExtra(EXTRA_FILENAME, filename);
                                intentReply.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                mBroadcastManager.sendBroadcast(intentReply);
                            }
                        } else {
                            Intent intentReply = new Intent();
                            intentReply.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                            intentReply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing loaded, using whatever
                            // loadPlaylist left, such as STALE or NOT_FOUND.
                            intentReply.putExtra(EXTRA_STATUS, mStatus.name());
                            intentReply.putExtra(EXTRA_FILENAME, filename);
                            mBroadcastManager.sendBroadcast(intentReply);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source, expanded = null;
                source = getCurrentPlaylist();
                if (source != null) {
                    // The id is kept so that cancellation and error broadcasts can name the
                    // playlist even when no expanded result exists.
                    String id = source.id;

                    int filesResId = 0, titlesResId = 0, descsResId = 0, tracktypesResId;
                    // Each extra is the resource id of a string array, and the four arrays are
                    // passed together to addTracks.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand happens only when the intent asks for it and the
                    // filename is not the empty string. savePlaylist separately rejects a null
                    // filename.
                    boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point stops the expand before any resource
                    // arrays are read.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            mExpander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (mExpander != null) {
                                String[] files, titles, descs, tracktypes;

                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descs = resources.getStringArray(descsResId);
                                tracktypes = resources.getStringArray(tracktypesResId);
                                // Metadata is copied from the source so the rebuilt playlist keeps
                                // it, while its tracks come from the resource arrays.
                                mExpander.subtitle = source.subtitle;
                                mExpander.imageUrl = source.imageUrl;
                                mExpander.author = source.author;
                                mExpander.folder = source.folder;
                                expanded = mExpander.addTracks(files, titles, descs, tracktypes).build();
                            }
                        }
                    }
                    // Cancellation wins over any built result, so a playlist built while a cancel
                    // arrived is not published.
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expanded != null) {
                            // Order matters here. AudioService gets the expanded playlist first,
                            // then it becomes current and is broadcast, and only then is it saved.
                            // When a save was requested, the status therefore ends at SAVED or
                            // ERROR_SAVING rather than EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent intentReply = new Intent();
                                intentReply.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                                intentReply.addCategory(Intent.CATEGORY_DEFAULT);
                                mCurrentPlaylist = expanded;
                                intentReply.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                mBroadcastManager.sendBroadcast(intentReply);
                            }
                            if (save)
                                savePlaylist(expanded, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and with no current playlist or no
                // filename it ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is intercepted here on the main thread, because onHandleIntent would reach it
        // only after the running request finished. The flags make the worker's later checks fail,
        // and stopSelf asks the service to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
            if (mLoader != null)
                mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (mExpander != null)
                mExpander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
