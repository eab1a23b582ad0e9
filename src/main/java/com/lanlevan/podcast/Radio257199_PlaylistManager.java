/*
 * Loads, expands and saves podcast playlists on a background worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome through local broadcasts. LOAD reads a stored
 * playlist and keeps it in the static lastPlaylist. EXPAND builds a new playlist from
 * lastPlaylist's properties plus tracks taken from resource string arrays, and can save it right
 * after. SAVE writes lastPlaylist to a file. Every status change is written to private shared
 * preferences, so other components can query progress through the static readers without holding a
 * reference to the service. CANCEL is handled on the main thread so it can interrupt work already
 * running.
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

public class Radio257199_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by onStartCommand and read on the worker thread; volatile makes the
     * write visible across threads. Nothing here resets it once it is set.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader from the latest load or save, so a cancel or onDestroy can mark it
     * CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * In-memory copy of the last status, used to fill the STATUS extra of error and not-loaded
     * broadcasts; setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one service instance and lets a later SAVE or EXPAND intent act on
     * what a LOAD produced.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio257199_PlaylistManager() {
        super("Radio257199_PlaylistManager");
    }

    /**
     * The maximum age of 0 makes loadPlaylist accept the stored file however old it is, which
     * replaces the 24-hour default that onHandleIntent would otherwise use.
     */
    static Intent createLoadIntent(Context activity, String playlistFilename) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257199.PlaylistManager.action.LOAD", null,
                activity, Radio257199_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeded and the stored timestamp is fresh enough;
     * otherwise returns null after setting a status that explains why. If the loader ends
     * cancelled or failed without throwing, no status is set here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not make the file look
                // older.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long ageMillis = now - loader.timestamp;
                    // A non-positive maximum age accepts the stored playlist regardless of its age
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        Playlist playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            } catch (FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when the key has never been written. This
     * lets activities check progress without binding to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.lanlevan.podcast.Radio257199.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String key = "STATUS";
            if (sharedPref.contains(key)) {
                String name = sharedPref.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.lanlevan.podcast.Radio257199.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and falls through to
     * ERROR_SAVING with an error broadcast. A successful save returns early, so the error path
     * runs only on rejection or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) &&
                (filename != null) && (!"".equals(filename))) {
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
     * Every status change goes through here, so the in-memory field and the preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPref = getSharedPreferences("com.lanlevan.podcast.Radio257199.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into the broadcast, so receivers can tell which failure
     * occurred, for example ERROR_SAVING versus CANCELLED_EXPANDING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * The static status helpers share the persisted status through readStatus, so each returns
     * false when no status has been stored yet (UNKNOWN).
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so destroying the service does not
        // cancel a save. Loads and any running build are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder != null &&
                (builder.isBuilding() ||
                        builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread and handles intents one at a time, so a LOAD,
     * EXPAND and SAVE queued in that order run in that order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257199.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms (24 hours) applies only when the intent has no
                // MAX_AGE_MILLISECS extra.
                long defaultMaxAgeMillis = 1000L * 60 * 60 * 24;
                long maxAgeMillis = intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMillis);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked before the result, so a cancel that arrives during
                // loading reports CANCELLED_LOADING even if a playlist was read. A builder left
                // from an earlier EXPAND is checked as well.
                if (cancelled ||
                        (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentBroadcast.addCategory("android.intent.category.DEFAULT");
                        // lastPlaylist is set before the broadcast, so receivers that call
                        // getLastPlaylist get the new playlist.
                        lastPlaylist = playlist;
                        intentBroadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                        intentBroadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                } else {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentBroadcast.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    intentBroadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
                    intentBroadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentBroadcast);
                }
            } else if ("com.lanlevan.podcast.Radio257199.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist srcPlaylist = lastPlaylist;

                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = srcPlaylist.id;
                Playlist expandedPlaylist = null;
                // Missing resource-id extras default to 0, and getStringArray is then called with
                // that id.
                int filesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                boolean saveRequested = intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A null filename counts as non-empty here, so a requested save still runs and
                // ends in savePlaylist's ERROR_SAVING path.
                boolean saveAfterExpanding = (!"".equals(filename)) && (saveRequested);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                } else if (srcPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the source's id and title, so receivers
                        // match it to the playlist they loaded.
                        builder = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder takes the source playlist's properties; its tracks
                            // come from the resource arrays.
                            builder.author = srcPlaylist.author;
                            builder.subtitle = srcPlaylist.subtitle;
                            builder.imageUrl = srcPlaylist.imageUrl;
                            builder.folder = srcPlaylist.folder;
                            expandedPlaylist = builder.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // A builder cancelled from onStartCommand during build takes priority over any
                // result it returned.
                if ((builder != null) && (builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (srcPlaylist != null && expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, and lastPlaylist is replaced before
                    // PLAYLIST_EXPANDED goes out, so a later SAVE intent writes the expanded
                    // version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intentBroadcast.addCategory("android.intent.category.DEFAULT");
                        lastPlaylist = expandedPlaylist;
                        intentBroadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.lanlevan.podcast.Radio257199.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is also set inside savePlaylist; it is set here first so the status
                // changes before the filename is checked.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                savePlaylist(lastPlaylist, filename);
            } else if ("com.lanlevan.podcast.Radio257199.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257199.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
