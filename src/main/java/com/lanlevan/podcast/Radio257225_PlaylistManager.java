/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a saved playlist
 * file, expanding the current playlist with tracks taken from string-array resources, and saving a
 * playlist to a file. Each job stores its progress as a PlaylistStatus in SharedPreferences, where
 * the static helpers can read it from any context, and reports the outcome through a local
 * broadcast. The last loaded or expanded playlist is kept in a static field that the broadcast
 * helpers set before sending, and it is also handed to AudioService. A cancel arrives through
 * onStartCommand on the main thread and reaches the running job through the volatile loader,
 * expander and cancelled fields.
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

/** Reads/writes/expands playlist and broadcasts events. */
public class Radio257225_PlaylistManager extends IntentService {

    /**
     * Names the SharedPreferences file that holds the status, and forms the stem of every ACTION_
     * and BROADCAST_ name below.
     */
    private static final String PREFS_NAME       = "com.lanlevan.podcast.Radio257225.PlaylistManager";
    private static final String PREF_STATUS      = "STATUS";

    public static final String ACTION_EXPAND     = "com.lanlevan.podcast.Radio257225.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD       = "com.lanlevan.podcast.Radio257225.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE       = "com.lanlevan.podcast.Radio257225.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL     = "com.lanlevan.podcast.Radio257225.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ERROR   = "com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED    = "com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED   = "com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a different stem from the actions, so they do not start with
     * getActionPrefix().
     */
    public static final  String EXTRA_FILES_RES_ID           = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";
    public static final  String EXTRA_TITLES_RES_ID           = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";
    public static final  String EXTRA_DESCRIPTIONS_RES_ID     = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final  String EXTRA_TRACK_TYPES_RES_ID      = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final  String EXTRA_FILENAME                = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age for ACTION_LOAD. Zero or a negative value turns off the age check, and a
     * missing extra defaults to 86400000 ms (24 × 60 × 60 × 1000, one day).
     */
    public static final  String EXTRA_MAX_AGE_MILLISECS       = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final  String EXTRA_SAVE_AFTER_EXPANDING    = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final  String EXTRA_STATUS                  = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";
    public static final  String EXTRA_PLAYLIST_ID             = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";

    /** Current playlist. */
    private static Playlist                     currentPlaylist;

    /**
     * Set in onCreate before any intent is handled, because every broadcast helper uses it.
     */
    private LocalBroadcastManager               broadcaster;
    /**
     * Mirrors the last value setStatus wrote. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus             status   = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save. onStartCommand and onDestroy mark it CANCELLED from the
     * main thread so that a running load can see the cancel.
     */
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.PlaylistBuilder   expander;
    /**
     * Set only by onStartCommand and never cleared. Once a cancel arrives, every later load or
     * expand handled by this service instance reports as cancelled.
     */
    private volatile boolean                    cancelled;


    public Radio257225_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio257225_PlaylistManager");
    }

    /** Returns the prefix of this service's action names. */
    public static String getActionPrefix() {
        // Equals the stem shared by the ACTION_ and BROADCAST_ constants. For example, ACTION_LOAD
        // is this prefix followed by "action.LOAD".
        return PREFS_NAME + ".";
    }

    /** Creates Intent for loading playlist. */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio257225_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Reads current status. */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the status that setStatus persisted, so callers outside the service can query it.
        // With no stored value the result is UNKNOWN.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /** Returns current playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Returns true if current status is <code>EXPANDING</code>. */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    /** Set current playlist. */
    static void setCurrentPlaylist(Playlist pl) {
        // Static and unsynchronized. broadcastLoaded and broadcastExpanded also overwrite it from
        // the worker thread.
        currentPlaylist = pl;
    }
    /** Returns true if current status is <code>LOADING</code> or
     *  <code>EXPANDING</code>.  */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /** Returns true if current status is <code>SAVING</code> or
     *  <code>EXPANDING</code>. */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled when the service is destroyed. The loader is left alone
        // while status is SAVING, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sends no broadcast.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Status is persisted before any check, so isLoadingOrExpanding reports true for the
            // whole job.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename ends the job with ERROR_LOADING. When the name is null,
            // the error broadcast carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading because a cancel can arrive mid-load. Any cancel wins over a
            // successful load, so broadcastLoaded is skipped and currentPlaylist is not replaced.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (pl != null) {
                broadcastLoaded(pl, filename);
            } else {
                // A null result still gets a reply. The status extra tells receivers why, for
                // example STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                final Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                doneIntent.putExtra(EXTRA_STATUS, status.name());
                doneIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(doneIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = currentPlaylist; // Atomic.
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String sourcePlaylistName = pl.id; // for broadcast error.
            Playlist expanded = null;
            // All four resource IDs default to 0 when absent. getStringArray rejects 0 with
            // Resources.NotFoundException, so callers must supply every one.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, and savePlaylist then fails it with ERROR_SAVING.
            // Saving happens only when the extra is true and the filename is not empty.
            boolean shouldSave = !"".equals(expandedFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            } else if (pl != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The builder is published in the volatile field before tracks are added, so a
                    // cancel from onStartCommand can reach it during the build.
                    expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
                    if (expander != null) {
                        final String[] mp3Files = res.getStringArray(filesResId);
                        final String[] mp3Titles = res.getStringArray(titlesResId);
                        final String[] mp3Descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder pb = expander;
                        // Only id and title go through the constructor. These four header fields
                        // are copied from the source playlist so the expanded playlist keeps them.
                        pb.subtitle = pl.subtitle;
                        pb.imageUrl = pl.imageUrl;
                        pb.author = pl.author;
                        pb.folder = pl.folder;
                        expanded = pb.addTracks(mp3Files, mp3Titles, mp3Descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before the result. A build that was cancelled but still
            // produced a playlist is reported as CANCELLED_EXPANDING with the source id.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistName);
            } else if (expanded != null) {
                // First the status becomes EXPANDED, then AudioService receives the playlist, then
                // broadcastExpanded makes it current. Only after that does an optional save move
                // the status to SAVING and then to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    broadcastExpanded(expanded);
                }
                if (shouldSave) {
                    savePlaylist(expanded, expandedFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when this intent is handled. A null playlist or a
            // missing filename yields ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only when loading succeeds, is not cancelled and the file is fresh
     * enough. Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status, or
     * leaves status at LOADING when the loader reports a cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        PlaylistStatus stat;
        try {
            // Taken before the load so that the file age is measured from when loading began.
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: with a max age of 86400000 and a timestamp 90000000 ms before start,
                // fileAge is 90000000, which exceeds the limit, so the status becomes STALE and
                // null is returned. A timestamp later than start gives a negative fileAge and is
                // also treated as stale.
                long fileAge = start - loader.timestamp;
                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent runs its cancel check and before
                // anything is broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND.
            stat = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            stat = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(stat);
        return playlist;
    }


    /** Saves playlist to file. */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the new loader in the field lets onStartCommand reach it. onDestroy leaves it
        // alone because status is SAVING.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }
        boolean saved = false;
        try {
            loader.save(this, filename);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
    }

    /** Stores playlist status in SharedPreferences. */
    private void setStatus(PlaylistStatus stat) {
        // The field and the preference are updated together so checks inside the service and
        // readStatus agree.
        status = stat;
        writePref(PREF_STATUS, status);
    }

    /** Stores playlist status in SharedPreferences. */
    private void writePref(String name, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(name, val.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                ed.commit();
            }
        }
    }

    /** Broadcasts save result. */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /** Broadcasts an error. */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from the status name, so setStatus must run before this call,
        // as every caller here does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /** Broadcasts load result. */
    private void broadcastLoaded(Playlist pl, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so that receivers calling getCurrentPlaylist get the playlist whose
        // id is in the extra.
        currentPlaylist = pl;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcaster.sendBroadcast(intent);
    }

    /** Broadcasts expand result. */
    private void broadcastExpanded(Playlist pl) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = pl;
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcaster.sendBroadcast(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while jobs run on the worker thread. After the
        // flags are set, super still queues the CANCEL intent, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel is handled here so that it reaches the job that is running.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop, which leads to onDestroy and its own cancel of the
            // loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
