/*
 * Runs playlist file work on the IntentService worker thread, one queued request at a time: it
 * loads a playlist from a file, expands the current playlist with tracks taken from resource
 * string arrays, and saves the current playlist to a file. Each outcome is reported through local
 * broadcasts. The status is kept both in a volatile field and in a private SharedPreferences file,
 * so the static query helpers can read it from another component. The last loaded or expanded
 * playlist is held in a static field, and the expand and save requests act on it, so a load must
 * succeed before they have anything to work with. Cancel requests are handled on the main thread
 * in onStartCommand, where they can reach a loader or builder that is still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class Radio257185_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, and used by every broadcast this service sends.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance and is shared with other classes in the
     * package through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile; a save also replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirrors the value persisted by setStatus; broadcastError and the NOT_LOADED broadcast send
     * its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request; nothing in this class clears it, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;

    public Radio257185_PlaylistManager() {
        super("Radio257185_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
        * Signal any ongoing load or expansion to stop. */
        if (status != PlaylistStatus.SAVING) {
            // While a save is running the loader is left untouched, so the save is not marked
            // cancelled; the expander below is cancelled regardless of status.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isBuilding() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
        * Handle a request to cancel. */
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while onHandleIntent is still busy with an earlier request.
            final String action = intent.getAction();

            if (Radio257185_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // After stopSelf, onDestroy also tries to cancel the loader and the expander.
                stopSelf();
            }
        }

        // The cancel intent is still queued here; when onHandleIntent gets to it, it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load playlist from a file.
     *
     * @param filename Path to file.
     * @param maxAgeMillis Maximum age of the file (in milliseconds). A value of <= 0
     *                     means no maximum.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Expand the currently loaded playlist.
     *
     * @param filesResId Resource id to get the files in the playlist.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Save the currently loaded playlist.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Cancel any ongoing I/O task.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * A playlist has been successfully loaded from a file, is fresh (current), and has been parsed.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * A playlist is no longer present in given file, is stale (too old), or could not be parsed.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The current playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * A playlist has successfully been saved to the given file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The playlist could not be loaded, expanded, or saved due to an error.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Creates an intent that makes this service perform action LOAD for the given file,
     * without a maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257185_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means no age limit, unlike the one-day default that onHandleIntent uses
        // when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load playlist from a file.
     *
     * @param filename Path to file.
     * @param maxAgeMillis Maximum age of the file (in milliseconds).
     *                     Less than or equal to 0 means no limit.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The new loader is published to the field before loading, so a cancel from the main
        // thread can set its state while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
          try {
            // The time is taken before loading, so the file's age is measured from the moment the
            // load started.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled or failed load throws no exception and sets no status here, so the
            // status stays LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;

                // Example: with maxAgeMillis 86400000 and a timestamp 2 hours before now, age is
                // 7200000, within the limit, so the playlist is read. A timestamp later than now
                // gives a negative age and the result STALE, unless maxAgeMillis is 0 or less.
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
          }
          catch (FileNotFoundException e) {
              // FileNotFoundException is a subclass of IOException, so this handler has to stay
              // ahead of the general one to report NOT_FOUND.
              setStatus(PlaylistStatus.NOT_FOUND);
          }
          catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }

        return playlist;
    }

    /**
     * Reads the preferences file and key that writeStatus uses; with no stored value it returns
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.lanlevan.podcast.Radio257185.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            final String statusValue = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Enum valueOf throws IllegalArgumentException if the stored string names no constant.
            status = PlaylistStatus.valueOf(statusValue);
        }

        return status;
    }

    /**
     * Every action and broadcast string is built from this prefix; the extra keys use their own
     * literal prefix.
     */
    public static String getActionPrefix() {
        return "com.lanlevan.podcast." + "Radio257185" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Each failure path sets the status before broadcasting, because broadcastError sends the
        // current status name.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is persisted before the write starts, and it also stops onDestroy from cancelling
        // this loader.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            // Success returns early; any IOException falls through to the ERROR_SAVING report
            // below.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the persisted copy together, so readStatus and the instance
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.lanlevan.podcast.Radio257185.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, which is why every caller sets it first.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each call re-reads the status from SharedPreferences instead of the instance field, so these
     * helpers work without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any file access, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                final Playlist playlist;

                // A null or empty filename is rejected before a loader is created.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The cancel check comes after loading finishes, so a cancellation overrides
                // whatever status loadPlaylist set and no playlist is published.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }            

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a freshly loaded playlist replaces the current one; a stale, missing or
                    // failed load leaves the previous one in place.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND, ERROR_LOADING or LOADING, so receivers can tell
                    // why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always starts from the current static playlist, so a LOAD has to have
                // succeeded first.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding;
                String filename;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                Playlist playListExpanded = null;

                Playlist current = getCurrentPlaylist();
                String playlistId = null;

                if (current != null) {
                    playlistId = current.id;
                }

                // Without a current playlist there is no id, so the error broadcast carries
                // neither a filename nor a playlist id.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes the empty-string test; savePlaylist then rejects it with
                // ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                /*
                 * First of all we check if the operation has been cancelled */
                if (cancelled) {
                    // Reported with the current id. A cancel that lands during building is caught
                    // by the expander check further down.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    /*
                    * Compute the expanded playlist. */
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expanded playlist keeps the current playlist's id and title; the
                        // metadata is copied below.
                        expander = new Playlist.PlaylistBuilder(current.id, current.title);
                        if (expander != null){
                            // The four arrays come from the resource ids in the intent; when an
                            // extra is absent, its id defaults to 0.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = current.title;
                            expander.author = current.author;
                            expander.subtitle = current.subtitle;
                            expander.imageUrl = current.imageUrl;
                            // The new playlist copies the current one's id, title, author,
                            // subtitle and image URL, with the resource tracks added by the
                            // builder.
                            playListExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result is used, so a build that was cancelled midway never
                // replaces the current playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playListExpanded != null) {
                    // If a save follows, the status moves on from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before it is made current below.
                    AudioService.onPlaylistExpanded(playListExpanded);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast is sent,
                    // so receivers that call getCurrentPlaylist already see it.
                    setCurrentPlaylist(playListExpanded);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playListExpanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Saves the expanded playlist object directly, the same one just made current.
                    if (saveAfterExpanding) {
                        savePlaylist(playListExpanded, filename);
                    }
                } else {
                    // A null result means the Resources lookup returned null or the builder
                    // produced nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand() above
            }
        }
    }

}
