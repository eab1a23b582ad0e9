/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age. EXPAND builds a fuller playlist from string-array resources on top of the one
 * already loaded, and SAVE writes the loaded playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static readStatus helpers, and each step reports its outcome through local
 * broadcasts. The static loadedPlaylist links the actions: LOAD or setLoadedPlaylist fills it and
 * EXPAND and SAVE read it, so EXPAND needs a prior load. CANCEL is caught in onStartCommand on the
 * main thread, ahead of any queued work.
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
 * Intents are handled one at a time in arrival order, so a SAVE queued behind a LOAD sees whatever
 * playlist that LOAD left in loadedPlaylist.
 */
public class Radio257224_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance between intents. It is replaced only by a
     * successful load or expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
     * builder or loader the worker thread last stored here; after savePlaylist, playlistLoader
     * holds the saver, not a reader.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the last value written under the preference key "STATUS" and starts as UNKNOWN for
     * each new instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled; SAVE does not check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257224.PlaylistManager.action.LOAD", null, context, Radio257224_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", playlistFileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
        // file of any age; without the extra, the handler would fall back to one day.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lanlevan.podcast.Radio257224.PlaylistManager", Context.MODE_PRIVATE);
        // Returns UNKNOWN until something has been stored; otherwise the stored text maps back to
        // the enum, because setStatus stores only name() values.
        return (prefs == null || !prefs.contains("STATUS")) ? status : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Covers the action and broadcast strings only; the extras use the shorter
     * "com.lanlevan.podcast.PlaylistManager.extra." prefix.
     */
    public static String getActionPrefix() {
        return "com.lanlevan.podcast.Radio257224.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Radio257224_PlaylistManager() {
        super("Radio257224_PlaylistManager");
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while it is loading or saving and the last status is
        // not SAVING, so a load is stopped but a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isLoading() && !this.playlistLoader.isSaving()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The builder is cancelled only while it is still running or building, so a finished
        // expansion is left alone.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isBuilding())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcastIntent;
            String filename;
            if ("com.lanlevan.podcast.Radio257224.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the maximum age defaults to 24*60*60*1000 = 86,400,000
                // ms; createLoadIntent passes 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A null or empty name ends as ERROR_LOADING, and the ERROR broadcast then carries
                // a FILENAME extra only in the empty case.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over the result: a CANCEL, or a loader or builder marked
                // cancelled, turns even a successfully read playlist into CANCELLED_LOADING; a
                // builder left cancelled by an earlier EXPAND also counts here.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast goes out, so receivers that
                    // call getLoadedPlaylist see the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.lanlevan.podcast.Radio257224.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // All four array resource IDs must be supplied, because the default 0 names no
                // resource and each ID is read with getStringArray.
                int filesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean savePlaylistAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    } else {
                        // The builder is stored in the field before the tracks are added, so a
                        // CANCEL or onDestroy arriving during the build can cancel it.
                        this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descResId);
                            String[] types = res.getStringArray(typesResId);
                            Playlist.PlaylistBuilder builder = this.playlistExpander;
                            builder.title = sourcePlaylist.title;
                            builder.subtitle = sourcePlaylist.subtitle;
                            builder.author = sourcePlaylist.author;
                            builder.imageUrl = sourcePlaylist.imageUrl;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                } else {
                    expandedPlaylist = null;
                }
                // This is checked after build, so a cancelled build ends as CANCELLED_EXPANDING
                // even when a playlist came back.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the new playlist before the broadcast is sent and
                    // before loadedPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving here replaces the EXPANDED status with SAVING and then SAVED or
                    // ERROR_SAVING, and sends its own broadcast.
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.lanlevan.podcast.Radio257224.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever loadedPlaylist holds at this point; if nothing was loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME"));
            } else {
                "com.lanlevan.podcast.Radio257224.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches the loader
        // and builder in use right away instead of waiting behind queued intents.
        if (!(intent == null || !"com.lanlevan.podcast.Radio257224.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping the service also leads to onDestroy, which checks the same loader and
            // builder again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader for each load replaces any earlier saver, so later cancellation targets
        // this load.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        Playlist result = null;
        try {
            // The time is taken before loading, so age is measured from the start of the load. For
            // example, a timestamp 25 hours back gives 90,000,000 > 86,400,000 and so STALE, and a
            // timestamp later than now gives a negative age, which is also STALE.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A loader that is cancelled, or that fails without throwing, returns null and leaves
            // the status at LOADING.
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                long age = now - this.playlistLoader.timestamp;
                // A non-positive maximum age disables the staleness check
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The file is read into a Playlist only after the age check, so a stale file is
                // never turned into a Playlist.
                result = this.playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            return result;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return result;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty name ends as ERROR_SAVING before any loader is
        // created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy sees isSaving; together with the SAVING status, this
        // keeps onDestroy from cancelling the write.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together. commit() writes synchronously on the
     * worker thread, so a readStatus from another component right after this sees the new value.
     */
    private void setStatus(PlaylistStatus statusCode) {
        this.status = statusCode;
        saveStatus("STATUS", statusCode);
    }

    private void saveStatus(String key, PlaylistStatus statusCode) {
        SharedPreferences prefs = getSharedPreferences("com.lanlevan.podcast.Radio257224.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusCode.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which step failed and how; the filename and
        // playlist id are added only when they are non-null.
        errorIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Null until a load succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
}
