/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the shared skeleton playlist from string-array resources, and saving
 * the shared playlist to a file. Each outcome is reported by local broadcast, and every status
 * change is written both to a field and to shared preferences, so other components can query
 * progress through the static readStatus helpers without a service instance. The static
 * sharedPlaylist links the steps: a successful load or expansion stores its result there, and
 * later EXPAND and SAVE intents read it. Cancellation is flagged in onStartCommand on the main
 * thread, while the worker may still be busy with an earlier intent.
 */
package com.lanlevan.podcast;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257227_PlaylistManager extends IntentService {

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set, nothing shown resets it for this instance.
     */
    private volatile boolean cancelled;

    // Load and save broadcasts.
    public static final String ACTION_PLAYLIST_LOADED = "com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Expand broadcasts.
    public static final String ACTION_PLAYLIST_EXPANDED = "com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for any failure or cancellation, with EXTRA_STATUS and, when known, the filename or
     * playlist id.
     */
    public static final String ACTION_ERROR = "com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.ERROR";

    /**
     * Inbound actions handled by onHandleIntent; CANCEL is also intercepted in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.lanlevan.podcast.Radio257227.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.lanlevan.podcast.Radio257227.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.lanlevan.podcast.Radio257227.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.lanlevan.podcast.Radio257227.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";
    /**
     * A long extra; a LOAD intent without it uses DEFAULT_MAX_AGE_MILLISECS, while zero or less
     * skips the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when EXTRA_FILENAME is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of four parallel string arrays read by EXPAND; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds a PlaylistStatus name, so receivers can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference key under which updateStatus stores the status name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast helper
     * can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Static, so it outlives each service instance and is shared by the whole process.
     */
    private static Playlist sharedPlaylist;


    public Radio257227_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Radio257227_PlaylistManager");
    }


    /**
     * Convenience method for creating a load intent from the context and
     * filename.
     *
     * @param context  context of the application.
     * @param filename name of the file to read from.
     * @return the intent to pass to Context.startService()
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Loads and saves the playlist from and to a file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander which expands a skeleton playlist into a full playlist.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Helper method for loading the playlist.
     *
     * @param filename     the name of the file.
     * @param maxAgeMillis the maximum age in milliseconds, or zero/negative to accept any age of the file
     * @return the playlist or null on failure
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null for a stale, missing, unreadable, failed or cancelled load; only the stale,
        // missing and IOException cases set a status here, so a failed or cancelled load leaves
        // the LOADING status set by the caller.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from the start of this request.
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 100,000,000 and timestamp 10,000,000 give an age of
                    // 90,000,000, which exceeds the 86,400,000 default, so the result is STALE. A
                    // negative age, meaning the timestamp lies after the start time, is treated as
                    // stale too.
                    long elapsedMillis = startTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // The playlist is read only after the age check passes, so a stale file is
                        // never parsed.
                        playlist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores sharedPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and Java rejects a catch that can never be reached.
                playlist = null;
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Read the playlist status from the preferences.
     *
     * @param context context of the application.
     * @return the status, or UNKNOWN if not known.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name and mode must match saveStatus, or this reads UNKNOWN.
        SharedPreferences sp = context.getSharedPreferences("com.lanlevan.podcast.Radio257227.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Get action prefix.
     *
     * @return action prefix.
     */
    public static String getActionPrefix() {
        // Matches the common start of every ACTION_ constant in this class.
        return "com.lanlevan.podcast.Radio257227.PlaylistManager.";
    }

    /*
        Shared playlist accessor methods.
    */

    /**
     * Set the shared playlist. The playlist will remain as long as the app
     * remains in memory.
     */
    static void setSharedPlaylist(Playlist playlist) {
        // Plain static write with no synchronisation; the worker thread also writes this field.
        sharedPlaylist = playlist;
    }

    /**
     * Save the playlist into a file.
     *
     * @param playlist the playlist to save.
     * @param filename the name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once; broadcastError leaves out a
        // null filename.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING before the write keeps onDestroy from cancelling the loader while the
        // save is running.
        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Update the current status, and save the current status.
     *
     * @param status the new status.
     */
    private void updateStatus(PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy, and the preference feeds readStatus in
        // other components, so both must change together.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Save the status under the given key using commit.
     *
     * @param key     the preference name
     * @param status  the status to write as a string to the preferences.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.lanlevan.podcast.Radio257227.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before it returns, so a readStatus call made
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast an error together with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it is at this moment, so callers update the status before calling
        // this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Get the shared playlist.
     *
     * @return the current shared playlist.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any work that is still in progress, unless saving.
        if ((status != PlaylistStatus.SAVING) && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isBuilding() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent can be handed a null intent; it is ignored.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Load the playlist and broadcast a message when done.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename != null) && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers can fetch it through
                        // getSharedPlaylist.
                        sharedPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the loader failed without throwing.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                // A null or empty filename fails without touching any file.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the shared skeleton playlist from the resource arrays and
            // broadcast the expanded playlist, optionally saving it afterwards.
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // The skeleton is whatever an earlier load or expansion left in sharedPlaylist.
            Playlist skeletonPlaylist = sharedPlaylist;
            if (skeletonPlaylist != null) {
                String skeletonPlaylistId = skeletonPlaylist.id;
                // All four ids must name string arrays; getStringArray throws
                // Resources.NotFoundException for an id with no such resource, such as the default
                // 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename gives true here when the flag is set, because "".equals(null) is
                // false; savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before building, so a cancel that arrived before this intent skips the
                // resource reads.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, skeletonPlaylist.id);
                    return;
                } else if (skeletonPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(skeletonPlaylist.id, skeletonPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Builder gets the skeleton's id and title in its constructor; the
                            // remaining metadata is copied here before tracks are added.
                            expander.subtitle = skeletonPlaylist.subtitle;
                            expander.imageUrl = skeletonPlaylist.imageUrl;
                            expander.author = skeletonPlaylist.author;
                            expander.folder = skeletonPlaylist.folder;
                            // The four arrays are passed in parallel, so entry i of each describes
                            // the same track.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked again after building, because onStartCommand can cancel the expander
                // while build runs.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, skeletonPlaylistId);
                } else if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which replaces
                    // sharedPlaylist just after.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers reading getSharedPlaylist see
                        // the expanded playlist.
                        sharedPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, so the status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, skeletonPlaylistId);
                }
            } else {
                // Without a skeleton nothing can be expanded, and the error carries neither
                // filename nor id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever is in sharedPlaylist; a null playlist or filename ends in
            // ERROR_SAVING.
            savePlaylist(sharedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; cancelling is handled in onStartCommand.
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, before it is queued, so
        // a cancel reaches work that the worker thread is still doing for an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // super queues every intent, CANCEL included, and onHandleIntent then does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
