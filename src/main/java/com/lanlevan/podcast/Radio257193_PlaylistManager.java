/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL intents whose actions all start with getActionPrefix(). Each step
 * records a PlaylistStatus both in the status field and in shared preferences, so the static
 * helpers can check progress from another component without an instance. Results go out as local
 * broadcasts carrying filename, playlist id or status extras. The loaded or expanded playlist
 * lives in a static field that EXPAND needs and SAVE writes. CANCEL is caught in onStartCommand on
 * the main thread and sets flags that the worker checks after loading or building.
 */
package com.lanlevan.podcast;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257193_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every result and error broadcast is sent through it, so only receivers
     * inside this app process get them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives any one service instance; a successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy and the broadcast helpers read it alongside the worker that
     * writes it; it mirrors the last value persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save; volatile so a CANCEL handled on the main
     * thread reaches the instance the worker created.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, in onStartCommand, so once a CANCEL arrives it holds for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    public Radio257193_PlaylistManager() {
        super("Radio257193_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, so a saved file of any age
     * loads; without this extra onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio257193_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }

    /**
     * Returns null when the loader was cancelled or failed, the file was stale, missing or
     * unreadable; only the success path sets FRESH and tells AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore == null) {
            return playlist;
        }
        try {            
            // Taken before loading, so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            
            fileStore.load(this, filename);
            
            // A cancelled or failed loader sets no status here, so it stays LOADING and the caller
            // decides what to report.
            if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                // A positive maximum age rejects saved playlists that are too old or dated in the future.
                long age = now - fileStore.timestamp;
                // With a one-day maximum of 86,400,000 ms, a file stamped 90,000,000 ms ago gives
                // age 90,000,000 and is STALE; a stamp 1,000 ms ahead gives age -1,000 and is
                // STALE too.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                
                playlist = fileStore.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it as
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    /**
     * A missing key gives UNKNOWN; a stored string that names no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix minus its trailing dot, the same name
        // saveStatus writes to.
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - ".".length()), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }

    /**
     * Ends with a dot so suffixes append directly, giving for example
     * com.lanlevan.podcast.Radio257193.PlaylistManager.action.LOAD.
     */
    public static String getActionPrefix() {
        return "com.lanlevan.podcast." + "Radio257193" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; readers in other components see
     * only the persisted one.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - ".".length()), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
     * and an error broadcast; an IOException is only printed and ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {                
                fileStore.save(this, filename);
                success = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * context, even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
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
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save in progress is left to
        // finish writing.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isLoading() || fileStore.isSaving()))
            fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isBuilding() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
     * overlap in one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                
                // Falls back to one day when the extra is absent; intents from createLoadIntent
                // always set 0.
                long maxAgeMillisecs = intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Checked after loading because CANCEL can arrive while load runs; a cancelled
                    // builder left over from an earlier EXPAND on this instance also counts.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    // A null or empty filename fails without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {                 
                    // The status extra tells why, such as STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the loader failed without throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {               
                // EXPAND builds a new playlist from the current one's metadata plus tracks read
                // from four string-array resources whose ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);                
                Playlist previous = currentPlaylist;                
                Playlist expanded = null;
                if (previous != null) {
                    String previousId = previous.id;                    
                    // Each id extra must name a string-array resource; the 0 default names none,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a non-empty filename; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // Checked before building so a CANCEL that arrived earlier skips the resource
                    // reads and the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previous.id);
                        return;
                    }
                    else if (previous != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The built playlist keeps the previous id and title. Subtitle,
                            // image, author and source are copied over below.
                            expander = new Playlist.PlaylistBuilder(previous.id, previous.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);                                
                                expander.subtitle = previous.subtitle;
                                expander.imageUrl = previous.imageUrl;
                                expander.author = previous.author;
                                expander.source = previous.source;                                
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder can be cancelled from the main thread while it runs, so this
                    // check comes after the build returns.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousId);
                        return;
                    }                    
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Runs before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        
                        // Runs after the EXPANDED broadcast, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousId);
                        return;
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Writes whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;                
                String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts while the worker is
     * busy; the intent is still passed to super and queued, where onHandleIntent does nothing with
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                
                if (fileStore != null)
                    fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                
                // Asks the service to stop, which leads to onDestroy cancelling any loader or
                // builder still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
