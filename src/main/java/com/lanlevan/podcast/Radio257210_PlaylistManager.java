/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The intent's action picks the job. Load reads a
 * playlist file and may reject it as stale, expand rebuilds the current playlist with tracks taken
 * from four parallel string-array resources, and save writes the current playlist to a file. The
 * playlist kept in a static field is what expand and save read, so one of them needs a playlist
 * set first by a successful load or expand, or by setCurrentPlaylist. Each status change goes to a
 * volatile field and to SharedPreferences, which lets the static query methods report progress to
 * any component. A cancel intent is caught in onStartCommand on the calling thread, ahead of the
 * queue, and flags the running loader and builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257210_PlaylistManager extends IntentService {
    // Status constants for use in SharedPreferences.
    private static final String SHARED_PREF_STATUS = "STATUS";
    /**
     * SharedPreferences file holding the single STATUS entry; readStatus opens the same name, so
     * changing it hides the status from callers of the static queries.
     */
    private static final String SHARED_PREFS_NAME = "com.lanlevan.podcast.Radio257210.PlaylistManager";

    /**
     * In-memory copy of the last status; it fills the STATUS extra of error and not-loaded
     * broadcasts, and onDestroy checks it so a save in progress is not cancelled.
     */
    private  volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // ids for reading parameters from start intent.
    private static final String ACTION_PARAM_PREFIX =
        "com.lanlevan.podcast.Radio257210.PlaylistManager";

    /**
     * Extras use a different prefix from actions and broadcasts, so EXTRA_FILENAME is
     * com.lanlevan.podcast.PlaylistManager.extra.FILENAME; senders and receivers must build the
     * same full names.
     */
    private static final String EXTRA_PARAM_PREFIX =
        "com.lanlevan.podcast.PlaylistManager";

    // intent actions for requests.
    private static final String ACTION_LOAD =
        ACTION_PARAM_PREFIX + ".action.LOAD";

    private static final String ACTION_EXPAND =
        ACTION_PARAM_PREFIX + ".action.EXPAND";

    private static final String ACTION_SAVE =
        ACTION_PARAM_PREFIX + ".action.SAVE";

    private static final String ACTION_CANCEL =
        ACTION_PARAM_PREFIX + ".action.CANCEL";

    // Extra parameter names
    private static final String EXTRA_FILENAME =
        EXTRA_PARAM_PREFIX + ".extra.FILENAME";

    /**
     * Age limit in milliseconds; a value of 0 or less turns the staleness check off, and a missing
     * extra means 86400000, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISEC =  // for load only.
            EXTRA_PARAM_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /**
     * Ids of string-array resources whose entries the builder matches by index; a missing extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = // for expand only.
        EXTRA_PARAM_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = // for expand only.
            EXTRA_PARAM_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = // for expand only.
            EXTRA_PARAM_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = // for expand only.
            EXTRA_PARAM_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expand also needs a filename extra that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPAND = // for expand only.
        EXTRA_PARAM_PREFIX + ".extra.SAVE_AFTER_EXPANDING";


    // Broadcast action strings.
    private static final String BROADCAST_PARAM_PREFIX =
        "com.lanlevan.podcast.Radio257210.PlaylistManager";

    private static final String BROADCAST_BASE = "broadcast";

    /**
     * The full action is the broadcast prefix, a dot and this value, giving
     * com.lanlevan.podcast.Radio257210.PlaylistManager.broadcast.PLAYLIST_LOADED.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_BASE + ".PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_BASE + ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_BASE + ".PLAYLIST_SAVED";

    /**
     * Sent when a load ends without a playlist and was not cancelled; its STATUS extra tells why,
     * such as STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_ERROR =
       BROADCAST_BASE + ".ERROR";

    // extras included in completion broadcasts.
    private static final String BROADCAST_EXTRA_PARAM_PREFIX =
        EXTRA_PARAM_PREFIX;


    private static final String BROADCAST_EXTRA_PLAYLIST_ID =
        BROADCAST_EXTRA_PARAM_PREFIX + ".extra.PLAYLIST_ID";

    private static final String BROADCAST_EXTRA_FILENAME =
         BROADCAST_EXTRA_PARAM_PREFIX + ".extra.FILENAME";

    private static final String BROADCAST_EXTRA_STATUS =
            BROADCAST_EXTRA_PARAM_PREFIX + ".extra.STATUS";


    /**
     * The current job's builder and loader are kept in fields so onStartCommand and onDestroy, on
     * the main thread, can cancel them; volatile lets the worker thread see the change.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Set by a cancel intent; onHandleIntent checks it after a load and before an expand builds.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance; the loaded and expanded broadcasts
     * replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Radio257210_PlaylistManager() {
        super("Radio257210_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist in a
     * separate thread. See {@link IntentService}.
     *
     * @param filename the file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio257210_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Always sending 0 here means loads started through this intent skip the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, since every broadcast goes through this local manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader that is loading or saving is
        // marked cancelled, while a running build is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if((fileLoader != null)  && (fileLoader.isLoading() || fileLoader.isSaving())) {
              fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;    }
        }

        if((expander != null) && (expander.isBuilding() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the calling thread because queued intents wait for the current job; left
        // to onHandleIntent, the cancel would come only after the running load or expand ended.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(fileLoader != null)
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent returns at once for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
             if(ACTION_LOAD.equals(action)) {
               // LOADING is stored first so isLoadingOrExpanding reports true through validation
               // and the file read.
               setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC,
                        86400000L);

                // A null or empty filename fails at once with ERROR_LOADING and no file access.
                if((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist pl = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over the result: even a loaded playlist is dropped and no
                // LOADED broadcast goes out, so currentPlaylist keeps its old value.
                if( cancelled || (fileLoader != null && fileLoader.isCancelled())
                 || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if(pl != null) {
                    sendSuccessfulLoadBroadcast(filename, pl);
                } else {
                    // pl is null after STALE, NOT_FOUND, ERROR_LOADING or a loader that failed or
                    // was cancelled, and the broadcast carries whichever status was last set.
                    sendLoadFailedBroadcast(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                 // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                 // playlist partway through the build.
                 final Playlist currentPl = currentPlaylist;
                 if(currentPl == null) {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     sendErrorBroadcast(null, null);
                     return;
                 }

                final String id = currentPl.id;

                final int filesId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a filename that is not empty and the save flag; a null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean shouldSave =
                    !"".equals(filename);
                shouldSave = shouldSave &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                final Playlist result;
                // A cancel that arrived before the build starts ends here with CANCELLED_EXPANDING
                // and the playlist id.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPl.id);
                    return;
                } else if(currentPl != null) {
                    final Resources res = getResources();
                    if(res != null) {
                        expander = new Playlist.PlaylistBuilder(
                                currentPl.id, currentPl.title);
                        if(expander != null) {
                            // The four arrays go to addTracks together, so the entry at index i of
                            // each describes the same track.
                            String[] files = res
                                    .getStringArray(filesId);
                            String[] titles = res
                                    .getStringArray(titlesId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsId);
                            String[] trackTypes = res
                                    .getStringArray(trackTypesId);

                            // Only id, title and these four fields carry over from the current
                            // playlist; tracks come solely from the resources.
                            expander.subtitle = currentPl.subtitle;
                            expander.author = currentPl.author;
                            expander.imageUrl = currentPl.imageUrl;
                            expander.folder = currentPl.folder;
                            result = expander.addTracks(
                                    files, titles, descriptions, trackTypes)
                                    .build();

                        } else
                            result = null;
                    } else
                        result = null;
                } else  result = null;

                // A build cancelled from the main thread is reported as cancelled even if it
                // returned a playlist.
                if((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, id);
                    return;
                }
                if(result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist before the broadcast, and the broadcast
                    // makes it currentPlaylist before any save.
                    AudioService.onPlaylistExpanded(result);
                    sendSuccessfulExpandBroadcast(id, result);
                    if(shouldSave){
                        savePlaylist(result, filename);}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none yet, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
                return;
            }
        }
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A missing playlist or a null or empty filename fails before any file work.
        if((pl == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so a cancel intent can reach the save; onDestroy leaves it alone while
        // status is SAVING.
        fileLoader = new Playlist.PlaylistLoader(pl);
        if(fileLoader == null) {
            return;
        }

        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSuccessfulSaveBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        fileLoader = new Playlist.PlaylistLoader();
        if(fileLoader == null) {
            return pl;
        }

        try {
            // Read before the load so time spent loading does not count toward the age.
            final long now = System.currentTimeMillis();
            fileLoader.load(this, filename );
            // A cancelled or failed load leaves pl null and the status unchanged.
            if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                // Example: maxAgeMillis 86400000 and a file written 25 hours earlier gives age
                // 90000000, which is over the limit, so STALE. A timestamp in the future (age < 0)
                // is also stale.
                final long age = now - fileLoader.timestamp;
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }

                // FRESH is set only after read returns; AudioService gets the playlist even if
                // onHandleIntent later drops it as cancelled.
                pl = fileLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return pl;
    }

    /**
     * Each change is persisted at once; commit writes synchronously on the worker thread, so the
     * static queries see it when this returns.
     */
    private void setStatus(PlaylistStatus newStatus ) {
        status = newStatus;
        persistStatus(SHARED_PREF_STATUS, newStatus);
    }

    private void sendSuccessfulLoadBroadcast(String filename, Playlist pl) {
        if(pl != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PARAM_PREFIX + "." + BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
            currentPlaylist = pl;
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, pl.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendSuccessfulExpandBroadcast(String id, Playlist pl) {
        if(pl != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PARAM_PREFIX + "." + BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = pl;
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, pl.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendSuccessfulSaveBroadcast(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PARAM_PREFIX + "." + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }


    private void sendLoadFailedBroadcast(String filename) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PARAM_PREFIX + "." + BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status as its enum name, e.g. STALE, for receivers to compare as a
            // string.
            intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        }

    /**
     * Filename and playlist id extras are added only when given, so receivers must allow either to
     * be absent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PARAM_PREFIX + "." + BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String prefKey, PlaylistStatus newStatus) {
        final SharedPreferences sharedPrefs =
            getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            final SharedPreferences.Editor ed = sharedPrefs.edit();
            if(ed != null) {
                ed.putString(prefKey, newStatus.name());
                ed.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper app) {
        return readStatus(app) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper app) {
        final PlaylistStatus def = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs =
                app.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            if(sharedPrefs.contains(SHARED_PREF_STATUS)) {
                return PlaylistStatus.valueOf(
                        sharedPrefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return def;
    }

    /**
     * These queries read the persisted status, so they work from any component without reaching
     * the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper app) {
        final PlaylistStatus status = readStatus(app);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper app) {
        final PlaylistStatus status = readStatus(app);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Each action begins with this, e.g. ACTION_LOAD is this prefix followed by action.LOAD.
     */
    public static String getActionPrefix() {
        return ACTION_PARAM_PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
}
