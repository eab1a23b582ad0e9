/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, reporting
 * each outcome through local broadcasts and a status string persisted in private
 * SharedPreferences, so other components can poll it through the static helpers. The static
 * lastPlaylist links the actions: LOAD sets it, EXPAND reads it and replaces it with the expanded
 * playlist, and SAVE writes it to a file, so EXPAND and SAVE need a prior LOAD or a
 * setLastPlaylist call. CANCEL is handled in onStartCommand on the main thread, which can reach
 * the loader and builder while the worker is still inside onHandleIntent. AudioService is told of
 * each loaded or expanded playlist before the matching broadcast goes out.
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

public class Radio257204_PlaylistManager extends IntentService {


    /**
     * These four fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read or change them on the main thread. Each new load or save
     * replaces playlistLoader, so a cancel always targets the latest operation.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives a single service instance and is shared by the LOAD, EXPAND
     * and SAVE actions and by the static accessors.
     */
    private static Playlist lastPlaylist;

    public Radio257204_PlaylistManager() {
        super("Radio257204_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Create a playlist load intent.
     */
    static Intent createLoadIntent (Context context, String filename) {
        // The max-age extra is 0, which turns off the staleness check in loadPlaylist because that
        // check only runs when the limit is above 0. A LOAD intent that lacks this extra instead
        // gets 86400000 ms, which is one day.
        Intent intent =
                new Intent("com.lanlevan.podcast.Radio257204.PlaylistManager.action.LOAD", null, context, Radio257204_PlaylistManager.class);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    private Playlist loadPlaylist (String filename, long maxStaleTimeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        try {
            if (playlistLoader != null) {
                // The time is taken before load runs, so the time spent loading is not counted
                // against the playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // On cancel or failure the method returns null without changing the status. After
                // a failure the status stays LOADING, and onHandleIntent reports that value in its
                // not-loaded broadcast.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                } else {
                    // Age is measured against the loader's timestamp. For example, with a limit of
                    // 86400000 and a timestamp 90000000 ms before now, the age exceeds the limit
                    // and the result is STALE. A timestamp in the future gives a negative age,
                    // which also counts as stale.
                    long localAge = now - playlistLoader.timestamp;

                    if (maxStaleTimeMillis > 0L && (localAge < 0L || localAge > maxStaleTimeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value must be an exact
     * PlaylistStatus name, as writeStatus writes it, or valueOf throws.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.lanlevan.podcast.Radio257204.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            return status;
        }
    }

    /**
     * Prefix for the broadcast actions built here, so receivers can register filters for actions
     * such as broadcast.PLAYLIST_LOADED.
     */
    public static String getActionPrefix () {
        return "com.lanlevan.podcast.Radio257204.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * with an error broadcast. A successful save returns early after SAVED and the PLAYLIST_SAVED
     * broadcast. An IOException also ends in ERROR_SAVING.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistLoader lets a CANCEL or onDestroy mark this save as cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status, which is used for broadcast extras, in step with the persisted
     * one that the static helpers read.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction((getActionPrefix() + "broadcast.PLAYLIST_SAVED"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus (String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.lanlevan.podcast.Radio257204.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus from another
                // component already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so callers set the specific error or cancel
     * status before calling in order to tell receivers the cause.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction((getActionPrefix() + "broadcast.ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist () {
        return Radio257204_PlaylistManager.lastPlaylist;
    }

    static boolean isExpanding (ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy for both loading and saving, because an expand can end in a save.
     */
    static boolean isBusyLoading (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusySaving (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must be set here before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING the loader is left as it is, so a save in progress is not
        // marked cancelled while the service is destroyed. Otherwise a loader that is still
        // loading or saving is flagged CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (this.playlistExpander != null) {
            if (this.playlistExpander.isBuilding() || this.playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257204.PlaylistManager.action.LOAD".equals(action)) {
                // The status is persisted as LOADING before the filename is checked, so pollers
                // see the service as busy for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis =
                        intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result. Even if loadPlaylist returned a playlist,
                    // a cancel raised meanwhile reports CANCELLED_LOADING and drops it.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // we've got a playlist

                    // notify whoever asked us to load it, that it's been loaded

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction((getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is set before the broadcast, so receivers can fetch the
                        // playlist with getLastPlaylist when they get PLAYLIST_LOADED.
                        Radio257204_PlaylistManager.lastPlaylist = playlist;
                        broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // failed to load the playlist, it might not exist

                    // notify whoever asked us to load it

                    Intent broadcast = new Intent();
                    broadcast.setAction((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure: NOT_FOUND, STALE or ERROR_LOADING, or
                    // LOADING when the loader reported failure.
                    broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.lanlevan.podcast.Radio257204.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last LOAD or EXPAND left here. Without one it
                // fails at once with ERROR_EXPANDING.
                Playlist originalPlaylist = Radio257204_PlaylistManager.lastPlaylist;
                Playlist newPlaylist = null;

                String originalPlaylistId = null;

                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    originalPlaylistId = originalPlaylist.id;
                }

                // All four array resource ids default to 0, which is never a valid Android
                // resource id, so callers must supply each one for getStringArray to succeed.
                final int fileArrayResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titleArrayResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int detailsArrayResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typeArrayResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving. A missing (null) filename still reads the
                // flag, and if it is true, savePlaylist later reports ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) ?
                        intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                Resources resources = null;

                // A CANCEL that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    resources = getResources();

                    if (resources != null) {
                        playlistExpander =
                                new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                        if (playlistExpander != null) {
                            String[] audioItemFiles = resources.getStringArray(fileArrayResId);
                            String[] audioItemTitles = resources.getStringArray(titleArrayResId);
                            String[] audioItemDetails = resources.getStringArray(detailsArrayResId);
                            String[] audioItemTypes = resources.getStringArray(typeArrayResId);

                            // The builder is given only the id and title, so the rest of the
                            // original metadata is copied over to carry it into the expanded
                            // playlist.
                            playlistExpander.subtitle = originalPlaylist.subtitle;
                            playlistExpander.imageUrl = originalPlaylist.imageUrl;
                            playlistExpander.author = originalPlaylist.author;
                            playlistExpander.folder = originalPlaylist.folder;

                            // The four arrays are passed together in the order files, titles,
                            // details and types.
                            newPlaylist = playlistExpander.addTracks(audioItemFiles, audioItemTitles, audioItemDetails, audioItemTypes).build();
                        }
                    }
                }

                // A cancel during build takes priority over a built playlist, just as a cancel
                // does after loading.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    // expanded it
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                } else {
                    // failed to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    // notify whoever asked us to expand it, that it's been expanded

                    Intent broadcast = new Intent();
                    broadcast.setAction((getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"));
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces lastPlaylist, so a later SAVE or EXPAND acts
                    // on it rather than on the original.
                    Radio257204_PlaylistManager.lastPlaylist = newPlaylist;
                    broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);

                    // The save runs only after the EXPANDED broadcast, so the status then moves on
                    // from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        // save newPlaylist lets the status get set to saving
                        savePlaylist(newPlaylist, filename);
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257204.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds. If nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Radio257204_PlaylistManager.lastPlaylist, intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME"));
            } else if ("com.lanlevan.podcast.Radio257204.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handling CANCEL here lets it act at once on the main thread. In onHandleIntent it
            // would wait in the queue behind the very work it is meant to stop.
            if ("com.lanlevan.podcast.Radio257204.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is never reset, so every later LOAD or EXPAND handled by this instance
                // ends as cancelled.
                cancelled = true;

                if (this.playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        // The super call still queues the intent, CANCEL included, for the worker thread, where
        // onHandleIntent does nothing with a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
