/*
 * Runs playlist work on the background thread of an IntentService: a LOAD intent reads a saved
 * playlist file, an EXPAND intent builds a full playlist from the current one plus string-array
 * resources, and a SAVE intent writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static readStatus helpers can
 * report progress from outside the service. Results go out as local broadcasts, and the static
 * currentPlaylist is replaced before a loaded or expanded playlist is announced. EXPAND and SAVE
 * work on that shared playlist, so a LOAD, an EXPAND or setCurrentPlaylist must run first. A
 * CANCEL intent is handled on the main thread through volatile flags that the worker checks.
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

public class Radio257223_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by static callers; EXPAND and SAVE read it, and the loaded and
     * expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by a CANCEL in onStartCommand and never cleared, so it also stops LOAD and EXPAND work
     * that this instance handles later.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy cancel them from
     * the main thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status;

    public Radio257223_PlaylistManager() {
        super("Radio257223_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the age check, so a saved
     * playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257223.PlaylistManager.action.LOAD", null, packageContext, Radio257223_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the stored playlist, or null. It sets FRESH on success, or STALE, NOT_FOUND or
     * ERROR_LOADING through the setLoadStatus label. If the loader reports it was cancelled or
     * failed, it returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        done:
        {
            PlaylistStatus status;
            setLoadStatus:
            {
                if (this.loader != null) {
                    try {
                        // The time is read before loading, so the age is measured from when the
                        // load began.
                        long now = System.currentTimeMillis();
                        this.loader.load(this, filename);
                        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                            // Example: now = 1,000,000 and timestamp = 900,000 give an age of
                            // 100,000, which passes the default one-day limit. A timestamp later
                            // than now gives a negative age, and the playlist is treated as STALE.
                            long age = now - this.loader.timestamp;
                            // A positive maximum age rejects saved playlists that are too old (or dated in the future)
                            if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
                                playlist = this.loader.read(this);
                                setStatus(PlaylistStatus.FRESH);
                                AudioService.onPlaylistLoaded(playlist);
                                break done;
                            }
                            status = PlaylistStatus.STALE;
                            break setLoadStatus;
                        }
                    } catch (FileNotFoundException e) {
                        status = PlaylistStatus.NOT_FOUND;
                        break setLoadStatus;
                    } catch (IOException e) {
                        e.printStackTrace();
                        status = PlaylistStatus.ERROR_LOADING;
                        break setLoadStatus;
                    }

                    return playlist;
                }
                return playlist;
            }

            this.setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the status from storage rather than from a service field, so it works without a
     * running instance. valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lanlevan.podcast.Radio257223.PlaylistManager", Context.MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", defaultValue.name())) : defaultValue;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.lanlevan.podcast.Radio257223.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty playlist or filename, or an IOException while saving, ends in ERROR_SAVING
     * and an error broadcast. Only a successful save returns early, at the end of the trySave
     * block.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }

            trySave:
            {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    break trySave;
                }

                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step. The broadcast methods read the field, so it
     * must be set before they are called.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.lanlevan.podcast.Radio257223.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the caller sends its
                // broadcast.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Includes the current status name, which tells receivers which error happened (loading,
     * expanding, saving or cancelled).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save that is under way can finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isBuilding() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257223.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoading is true while the file is being read.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the limit defaults to 86,400,000 ms (24 hours).
                // createLoadIntent always passes 0.
                long maxAgeMilliseconds = intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                    // A CANCEL seen by this service, by the loader or by the expander turns the
                    // result into CANCELLED_LOADING, even if a playlist was read.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            this.broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The not-loaded broadcast carries the STALE, NOT_FOUND or
                            // ERROR_LOADING status that loadPlaylist stored.
                            this.broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.lanlevan.podcast.Radio257223.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist source = getCurrentPlaylist();
                if (source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // The id is kept so error broadcasts can name the source playlist even after the
                // builder fails.
                String playlistId = source.id;
                // Each resource id defaults to 0 when its extra is absent. The four string arrays
                // are read in the same way and passed together to addTracks.
                int filesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String path = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // A null path passes this check, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(path) && intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The built playlist keeps the source's id, title, author, folder,
                            // subtitle and image, and gets its tracks from the resource arrays.
                            Playlist.PlaylistBuilder builder = this.expander;
                            builder.author = source.author;
                            builder.folder = source.folder;
                            builder.subtitle = source.subtitle;
                            builder.imageUrl = source.imageUrl;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is stored before the broadcast, and a following save then
                    // overwrites it with SAVING and SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // This broadcast also replaces currentPlaylist, so a later SAVE writes the
                    // expanded playlist.
                    this.broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, path);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if ("com.lanlevan.podcast.Radio257223.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again once the inputs are valid. A null current
                // playlist or filename ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257223.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, but onHandleIntent matches no branch
        // for it and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist
            // see the new playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }

    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the shared playlist is replaced before the broadcast goes out.
            currentPlaylist = playlist;
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }

    }
}
