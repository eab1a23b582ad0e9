/*
 * Loads, expands and saves a Playlist off the main thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * intents that IntentService hands to onHandleIntent one at a time on its worker thread. Each step
 * records a PlaylistStatus through setStatus into private SharedPreferences, so other components
 * can poll progress through readStatus and the is... helpers. Outcomes are also sent as
 * LocalBroadcastManager broadcasts. The playlist lives in a static field shared across instances:
 * LOAD and EXPAND replace it, while EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must
 * come first. CANCEL is seen in onStartCommand on the main thread, where it flags the running
 * loader and builder and stops the service.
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

public class Radio257183_PlaylistManager
extends IntentService
{
    /**
     * Static, so it outlives any one service instance while the process lives; EXPAND takes its
     * base playlist from here and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing here sets it back to false.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the loader in use so CANCEL and onDestroy, running on another thread, can mark it
     * cancelled mid-load or mid-save.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Mirrors the last value given to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled; the broadcast methods rely on
     * it being set.
     */
    private LocalBroadcastManager broadcaster = null;
    
    public Radio257183_PlaylistManager() {
        super("Radio257183_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillis > 0, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent("com.lanlevan.podcast.Radio257183.PlaylistManager.action.LOAD", null, context, Radio257183_PlaylistManager.class);
        loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
    
    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IO error. In
     * the first two cases no status is set here, so it stays LOADING until the caller reacts.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load starts so a concurrent CANCEL can reach it.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long start = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: start 10,000 and timestamp 9,000 give age 1,000; with maxAgeMillis
                    // 500 the file is STALE and not read. A timestamp later than start gives a
                    // negative age, which is also STALE.
                    final long age = start - this.loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Static so any ContextWrapper, not just this service, can read the persisted status. It
     * returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences("com.lanlevan.podcast.Radio257183.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }
    
    /**
     * Every action and broadcast name used here begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.lanlevan.podcast.Radio257183.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Radio257183_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * and an error broadcast; an IOException during save ends the same way.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        final boolean valid = playlist != null && filename != null && !"".equals(filename);
        // Leaving the block early skips the error reporting after a successful save
        saving: {
            if (valid) {
                this.setStatus(PlaylistStatus.SAVING);
                try {
                    // A new loader wrapping the playlist replaces the field, so CANCEL can reach a
                    // save in progress. onDestroy leaves it alone while status is SAVING.
                    this.loader = new Playlist.PlaylistLoader(playlist);
                    if (this.loader == null) {
                        return;
                    }
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    break saving;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * Keeps the in-memory field and the stored "STATUS" value in step; readStatus reads the same
     * preferences file and key.
     */
    private void setStatus(final PlaylistStatus status) {
        this.storeStatus("STATUS", this.status = status);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
        playlistSavedIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(playlistSavedIntent);
    }
    
    /**
     * commit writes synchronously on the calling thread, so the new status is persisted before any
     * broadcast that follows it.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences("com.lanlevan.podcast.Radio257183.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status name tells receivers which failure happened. Filename and id are added only when
     * non-null; expansion errors pass a null filename and the playlist id.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            errorIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.broadcaster.sendBroadcast(errorIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Radio257183_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the persisted value, so it reflects the last recorded step even with no service
     * running. If the service is destroyed mid-load nothing rewrites the status, and LOADING stays
     * stored.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly unless a save is under way; the
        // builder is cancelled only while building or running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isBuilding() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257183.PlaylistManager.action.LOAD".equals(action)) {
                // Status goes to LOADING before the filename is checked, so pollers see activity
                // even when the request then fails.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86,400,000 ms, which is 24 hours;
                // createLoadIntent always sends 0 instead.
                final long maxAgeMillis = intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist newplaylist = this.loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals reports CANCELLED_LOADING and sends no loaded
                // broadcast, even when a playlist was read.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (newplaylist != null) {
                    if (newplaylist != null) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared field is replaced before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        Radio257183_PlaylistManager.currentPlaylist = newplaylist;
                        playlistLoadedIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                        playlistLoadedIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", newplaylist.id);
                        this.broadcaster.sendBroadcast(playlistLoadedIntent);
                    }
                }
                else {
                    // Status here may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the loader failed without throwing.
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    playlistNotLoadedIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", this.status.name());
                    playlistNotLoadedIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
            }
            else if ("com.lanlevan.podcast.Radio257183.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist that keeps the base id, title, subtitle, author and
                // image, plus tracks from four string-array resources named by the extras.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist newplaylist = null;
                final Playlist basePlaylist = Radio257183_PlaylistManager.currentPlaylist;
                if (basePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts after the build still carry the base playlist id.
                final String oldId = basePlaylist.id;
                // A missing extra gives 0, and getStringArray then throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // Needs the extra set to true and a filename that is not empty. A null filename
                // passes this check, because "".equals(null) is false, and savePlaylist then
                // reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Checked before any resource work so a CANCEL that arrived first skips the build.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, basePlaylist.id);
                    return;
                }
                else if (basePlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (this.expander != null) {
                            final String[] urls = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder expander = this.expander;
                            expander.subtitle = basePlaylist.subtitle;
                            expander.author = basePlaylist.author;
                            expander.title = basePlaylist.title;
                            expander.imageUrl = basePlaylist.imageUrl;
                            newplaylist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a CANCEL that arrived while tracks were being added or built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldId);
                    return;
                }
                if (newplaylist != null) {
                    // Status then AudioService, then the field and the broadcast. A requested save
                    // follows, moving status on to SAVING and then SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newplaylist);
                    if (newplaylist != null) {
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
                        Radio257183_PlaylistManager.currentPlaylist = newplaylist;
                        playlistExpandedIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", newplaylist.id);
                        this.broadcaster.sendBroadcast(playlistExpandedIntent);
                    }
                    if (saveAfter) {
                        this.savePlaylist(newplaylist, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, oldId);
                }
            }
            else if ("com.lanlevan.podcast.Radio257183.PlaylistManager.action.SAVE".equals(action)) {
                // For a valid playlist and filename savePlaylist sets SAVING again; otherwise
                // status goes from SAVING straight to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Radio257183_PlaylistManager.currentPlaylist, intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.lanlevan.podcast.Radio257183.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so it can
        // flag work the worker thread is doing now. The intent still goes to super, so CANCEL is
        // queued and reaches onHandleIntent, where it does nothing.
        if (intent != null && "com.lanlevan.podcast.Radio257183.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy cancelling whatever is
            // still running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
