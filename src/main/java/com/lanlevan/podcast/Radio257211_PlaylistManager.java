/*
 * Runs load, expand and save requests for playlists on the IntentService worker thread, one intent
 * at a time. Progress is kept as a PlaylistStatus in a volatile field and mirrored into a private
 * SharedPreferences file, so the static readStatus, isLoading, isSaving and isExpanding helpers
 * can query it without binding. Results go out as local broadcasts whose STATUS extra carries the
 * status name. A load keeps its result in the static lastPlaylist slot. Expand rebuilds that
 * playlist from four string-array resources and may then save it. A CANCEL intent is caught in
 * onStartCommand, which flags the active loader or builder.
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
public class Radio257211_PlaylistManager extends IntentService {

    /**
     * Written only through setStatus, so the field and the stored preference stay in step;
     * broadcastError and the not-loaded broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is active for a load or a save, so onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcaster;

    public Radio257211_PlaylistManager() {
        super("Radio257211_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the named file. A max age of 0 turns off the staleness check in
     * loadPlaylist, so any saved copy is read whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257211.PlaylistManager.action.LOAD",
                null, context,
                Radio257211_PlaylistManager.class);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                playlistFileName);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Returns null unless the file loads without cancel or failure and passes the age check; each
     * null case other than cancel or failure records its own status for the caller's not-loaded
     * broadcast.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFileName);
                if (!(playlistLoader.isCancelled()) && !(playlistLoader.hasFailed())) {

                    // Example: with maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before
                    // now, age is 90000000, which exceeds the limit, so the status becomes STALE
                    // and the file is not read. A negative age, meaning a timestamp later than
                    // now, is also treated as stale.
                    long age = now - playlistLoader.timestamp;
                    if ((maxAgeMilliSecs > 0)
                            && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The status is set to FRESH before AudioService gets the playlist, so
                        // anything it triggers already sees FRESH in storage.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    // read the status from shared storage
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistStatusPreferences = contextWrapper
                .getSharedPreferences(
                        "com.lanlevan.podcast.Radio257211.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (playlistStatusPreferences != null) {
            if (playlistStatusPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(playlistStatusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    // write the status to shared storage
    private void writeStatus(String keyName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.lanlevan.podcast.Radio257211.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of the action and broadcast names used in this class; the extra keys use a
     * shorter prefix without the Radio257211 part.
     */
    public static String getActionPrefix() {
        return "com.lanlevan.podcast.Radio257211.PlaylistManager.";
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    // the playlist most recently loaded or expanded
    private static Playlist lastPlaylist;

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading, and also as saving in isSaving, because an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && "com.lanlevan.podcast.Radio257211.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf triggers onDestroy once the queue has drained, and onDestroy cancels any
            // loader or builder still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // a playlist that is being saved is not cancelled
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null)
                && (playlistExpander.isBuilding() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.lanlevan.podcast.Radio257211.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent
                        .getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");

                // When the extra is absent, the default is 86400000 ms, which is 24 hours.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((playlistFileName == null) || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // broadcastError leaves out the FILENAME extra when it is null, so receivers
                    // should not expect it here.
                    broadcastError(playlistFileName, null);

                } else {
                    Playlist playlist = loadPlaylist(playlistFileName,
                            maxAgeMilliSecs);

                    // Cancellation can come from three places: the flag, a loader marked cancelled
                    // by onStartCommand or onDestroy, or a builder left cancelled by an earlier
                    // expand.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader
                            .isCancelled())
                            || ((playlistExpander != null) && playlistExpander
                            .isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(playlistFileName, null);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver handling
                            // PLAYLIST_LOADED can already read it through getLastPlaylist.
                            lastPlaylist = playlist;

                            broadcastIntent
                                    .putExtra(
                                            "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                                            playlistFileName);
                            broadcastIntent
                                    .putExtra(
                                            "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // STATUS is STALE, NOT_FOUND or ERROR_LOADING when loadPlaylist set one.
                        // If the loader failed without throwing, no new status was set, so this
                        // still carries LOADING.
                        broadcastIntent
                                .putExtra(
                                        "com.lanlevan.podcast.PlaylistManager.extra.STATUS",
                                        status.name());

                        broadcastIntent
                                .putExtra(
                                        "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                                        playlistFileName);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

            } else if ("com.lanlevan.podcast.Radio257211.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand works on the result of an earlier load or expand; with none stored, it
                // ends at once with ERROR_EXPANDING.
                Playlist playlist = lastPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // All four ids must be supplied, because 0 is never a valid resource id and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResoureceId = intent.getIntExtra(
                            "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                            0);

                    int titlesResourceId = intent.getIntExtra(
                            "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                            0);

                    int descriptionsResourceId = intent
                            .getIntExtra(
                                    "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);

                    int trackTypesResourceId = intent
                            .getIntExtra(
                                    "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);

                    final String playlistFileName = intent
                            .getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");

                    // "".equals(null) is false, so a missing file name still allows saving to be
                    // requested; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !("".equals(playlistFileName))
                            && intent
                            .getBooleanExtra(
                                    "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {

                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] filesArray = resources
                                        .getStringArray(filesResoureceId);
                                final String[] titlesArray = resources
                                        .getStringArray(titlesResourceId);
                                final String[] descriptionsArray = resources
                                        .getStringArray(descriptionsResourceId);
                                final String[] typesArray = resources
                                        .getStringArray(trackTypesResourceId);

                                // The new builder starts from only the id and title, so the rest
                                // of the metadata is copied from the source playlist by hand.
                                playlistExpander.subtitle = playlist.subtitle;
                                playlistExpander.author = playlist.author;
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.imageUrl = playlist.imageUrl;

                                // The four arrays are passed side by side to addTracks, one entry
                                // per track.
                                expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray)
                                        .build();
                            }
                        }
                    }

                    // This branch only happens when the cancelled flag was seen before building;
                    // its error broadcast was already sent there.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancel was already reported before expanding
                    } else if ((playlistExpander != null)
                            && (playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the source, so a later SAVE or EXPAND
                            // works on the expanded version.
                            lastPlaylist = expandedPlaylist;

                            broadcastIntent
                                    .putExtra(
                                            "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID",
                                            expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast after PLAYLIST_EXPANDED.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist,
                                    playlistFileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.lanlevan.podcast.Radio257211.PlaylistManager.action.SAVE"
                    .equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = lastPlaylist;

                final String playlistFileName = intent
                        .getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");

                // Saves whatever lastPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(playlist, playlistFileName);

            } else if (("com.lanlevan.podcast.Radio257211.PlaylistManager.action.CANCEL")
                    .equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist,
                              String playlistFileName) {
        if ((playlist == null) || (playlistFileName == null)
                || ("".equals(playlistFileName))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);

        } else  {
            // Setting SAVING again here covers calls from the expand path, where the status would
            // otherwise still be EXPANDED. onDestroy relies on this to leave the save alone.
            setStatus(PlaylistStatus.SAVING);

            // The loader is kept in the shared field, so onStartCommand can still mark it
            // cancelled during a save, even though onDestroy skips it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, playlistFileName);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(playlistFileName);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent
                .putExtra(
                        "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                        playlistFileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status as the reason, so callers must call setStatus before this. FILENAME
     * and PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.STATUS",
                status.name());
        if (playlistFileName != null) {
            broadcastIntent
                    .putExtra(
                            "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                            playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent
                    .putExtra(
                            "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
