/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so other components can poll it through readStatus and the isXxx helpers. LOAD reads a file
 * through a PlaylistLoader and checks its age. EXPAND builds a new playlist from four string-array
 * resources plus the metadata of the statically held loaded playlist, and can save the result.
 * SAVE writes the held playlist. Results go out as local broadcasts, and the static loadedPlaylist
 * is replaced each time a load or expand succeeds. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the running loader or builder.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257213_PlaylistManager extends IntentService
{
    /**
     * Preferences file shared by readStatus and saveStatusPref; the status is stored under the key
     * "STATUS" as an enum name.
     */
    private static final String PREFS_NAME = "com.lanlevan.podcast.Radio257213.PlaylistManager";

    /**
     * Static, so it outlives a single service instance and is visible to callers through
     * getLoadedPlaylist; EXPAND and SAVE read it, and the two success broadcasts replace it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcasts copy its name into the STATUS extra, and
     * onDestroy uses it to spare an active save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save; onDestroy and onStartCommand set its state to CANCELLED
     * directly from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The max age of 0 overrides the one-day default in onHandleIntent, and loadPlaylist treats
     * any value <= 0 as no age limit, so a file loaded through this intent is never reported
     * STALE.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257213.PlaylistManager.action.LOAD", null, packageContext, Radio257213_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Reads the persisted status, so it works from outside the service; a missing key gives
     * UNKNOWN, and a stored string that is not an enum name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String strStatus;
            if (prefs.contains("STATUS"))
                strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            else
                strStatus = PlaylistStatus.UNKNOWN.name();

            ret = PlaylistStatus.valueOf(strStatus);
        }

        return ret;
    }

    public static String getActionPrefix() {
        return "com.lanlevan.podcast.Radio257213.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status != null && status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other two helpers, this tests the persisted value, not the instance field, so it
     * reflects the last status written by any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status != null &&
                (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status != null &&
                (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Radio257213_PlaylistManager() {
        super("Radio257213_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none may run before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loading, but don't cancel the save.
        if (status != PlaylistStatus.SAVING)
        {
            // The loader is flagged through its state field rather than a method, the same way
            // onStartCommand does it.
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The builder is cancelled whatever the status, even while a save is in progress.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isBuilding()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long playlistMaxAgeMilliseconds = 86400000L;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String filename;
        String playlistId;

        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.lanlevan.podcast.Radio257213.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            filename            = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
            playlistMaxAgeMilliseconds = intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    playlistMaxAgeMilliseconds); // default to 1 day

            // A null filename yields an ERROR broadcast with no FILENAME extra, because
            // broadcastError skips null; an empty string is still sent.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename, playlistMaxAgeMilliseconds);

                // Checked after the load returns, so a CANCEL that arrives mid-load wins even when
                // a playlist was read: it ends as CANCELLED_LOADING and is never made the loaded
                // playlist.
                if (cancelled                              ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    Intent broadcast = new Intent();
                    {
                        broadcast.setAction("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
        }
        else if ("com.lanlevan.podcast.Radio257213.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Work on the playlist that was current when expanding started.
            final Playlist sourcePlaylist = loadedPlaylist;
            // Without a loaded playlist there is nothing to copy metadata from, so the error
            // broadcast carries neither filename nor playlist id.
            if (sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            playlistId                 = sourcePlaylist.id;
            filesResId        = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId       = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId   = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename                   = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
            // Only an empty string blocks saving here; a null filename passes this test, but
            // savePlaylist then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Catches a CANCEL that arrived before building starts.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else
            {
                final Resources res = this.getResources();
                if (res != null)
                {
                    // Only id and title go through the constructor; author, subtitle, image URL
                    // and folder are copied onto the builder before the four resource arrays are
                    // added as tracks.
                    playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                    if (playlistExpander != null)
                    {
                        String[] files        = res.getStringArray(filesResId);
                        String[] titles       = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types        = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder expander = playlistExpander;
                        expander.author = sourcePlaylist.author;
                        expander.subtitle = sourcePlaylist.subtitle;
                        expander.imageUrl = sourcePlaylist.imageUrl;
                        expander.folder = sourcePlaylist.folder;
                        playlist = expander
                                .addTracks(files, titles, descriptions, types)
                                .build();
                    }
                }
            }

            // A cancel during the build outranks any playlist the builder returned.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null)
            {
                // Order on success: EXPANDED is recorded, AudioService gets the playlist, the
                // broadcast makes it the loaded playlist, and then the optional save runs, leaving
                // the final status as SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                    broadcastPlaylistExpanded(playlist);

                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.lanlevan.podcast.Radio257213.PlaylistManager.action.SAVE".equals(action))
        {
            // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
            savePlaylist(loadedPlaylist, filename);
        }
        else if ("com.lanlevan.podcast.Radio257213.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Returns the playlist only when it loads without cancel or failure and is young enough; every
     * other path returns null, with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist ret = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename); // load from file
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // Success; return the loaded playlist unless it is too old.
                    long ageMilliseconds = now - playlistFile.timestamp;
                    // Example: maxAge 86400000 and a file stamped two days earlier gives age
                    // 172800000 > maxAge, so STALE and null; a timestamp in the future gives a
                    // negative age and is also STALE, unless maxAge <= 0.
                    if (maxAgeMilliseconds <= 0L || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds))
                    {
                        // AudioService is told of the playlist here, before onHandleIntent checks
                        // for cancellation and before any broadcast.
                        ret = playlistFile.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(ret);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException ex) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                ex.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Success returns early; a null playlist, a null or empty filename, or an IOException all fall
     * through to the single ERROR_SAVING exit, whose broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !filename.equals(""))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so the broadcasts that follow see the new value; the preference write
     * lets readStatus callers elsewhere see it too.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatusPref("STATUS", value);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent broadcast = new Intent();
        {
            broadcast.setAction("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The static playlist is replaced before sending, so a receiver calling
            // getLoadedPlaylist gets the new one.
            setLoadedPlaylist(playlist);

            broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        {
            broadcast.setAction("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent broadcast = new Intent();
        {
            broadcast.setAction       ("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory     (Intent.CATEGORY_DEFAULT);

            setLoadedPlaylist(playlist);

            broadcast.putExtra  ("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void saveStatusPref(String statusKey, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, value.name());
                // commit writes synchronously on the worker thread, so the status is on disk once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers must call setStatus first, as each
     * call site here does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        {
            broadcast.setAction("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
            if (filename != null)
                broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);

            if (playlistId != null)
                broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, which lets CANCEL reach
     * a loader or builder while the worker thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257213.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stopping the service triggers onDestroy, which repeats the cancellation checks;
                // the CANCEL intent still goes to super and reaches onHandleIntent, where it does
                // nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
