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
 * IntentService runs each queued intent in turn on one worker thread. Cancelling is handled in
 * onStartCommand so it can reach work that is already running. Results go out as local broadcasts,
 * and the last status is persisted for the static queries below.
 */
public class Radio257201_PlaylistManager extends IntentService {
    /**
     * The action that tells the service to load a playlist given the filename
     */
    private static final String ACTION_LOAD = "com.lanlevan.podcast.Radio257201.PlaylistManager.action.LOAD";
    /**
     * The action that tells the service to expand an already loaded playlist file
     */
    private static final String ACTION_EXPAND = "com.lanlevan.podcast.Radio257201.PlaylistManager.action.EXPAND";
    /**
     * The action that tells the service to save an expanded playlist to the file specified
     */
    private static final String ACTION_SAVE = "com.lanlevan.podcast.Radio257201.PlaylistManager.action.SAVE";
    /**
     * The action that tells the service to cancel loading, expanding or saving a playlist
     */
    private static final String ACTION_CANCEL = "com.lanlevan.podcast.Radio257201.PlaylistManager.action.CANCEL";

    /**
     * The event that indicates a playlist has been loaded
     */
    public static final String EVENT_PLAYLIST_LOADED = "com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The event that indicates a playlist has not been loaded
     */
    public static final String EVENT_PLAYLIST_NOT_LOADED = "com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The event that indicates a playlist has been expanded
     */
    public static final String EVENT_PLAYLIST_EXPANDED = "com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The event that indicates a playlist has been saved to the file specified
     */
    public static final String EVENT_PLAYLIST_SAVED = "com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The event that indicates an error occurred either loading, saving, etc. a playlist
     */
    public static final String EVENT_ERROR = "com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.ERROR";

    /**
     * The name of the file to load or save the loaded, expanded playlist
     */
    private static final String EXTRA_FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age, in milliseconds, of a loaded playlist for it to be used. If zero or less the playlist is never
     * considered stale. Defaults to 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Playlist ID
     */
    private static final String EXTRA_PLAYLIST_ID = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A resource ID containing the names of the files to expand
     */
    private static final String EXTRA_FILES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";

    /**
     * A resource ID containing the titles of the files in the playlist being expanded
     */
    private static final String EXTRA_TITLES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * A resource ID containing the descriptions of the files in the playlist being expanded
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * A resource ID containing the track types of the files in the playlist being expanded
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
     * Whether to save the playlist after expanding it
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Status of the Playlist load/save
     */
    private static final String EXTRA_STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";

    /**
     * The currently loaded and expanded Playlist object
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy on the
     * main thread read it to cancel. Saving also replaces it, so a cancel reaches whichever load
     * or save started last.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Volatile for the same reason. It is assigned before the tracks are added so that a cancel
     * arriving mid-expand can reach it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Sends local broadcasts when something changes
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Whether loading, expanding or saving was cancelled
     */
    private volatile boolean cancelled;

    /**
     * The status of the playlist load/expand/save action
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFERENCES = "com.lanlevan.podcast.Radio257201.PlaylistManager";

    public Radio257201_PlaylistManager() {
        super("Radio257201_PlaylistManager");
    }

    /**
     * Returns the preferences name with a trailing dot appended.
     */
    public static String getPreferenceName() {
        return PREFERENCES + ".";
    }

    /**
     * Build an Intent to load a playlist file. The name of the file is specified by the filename parameter
     *
     * @param filename The name of the file to load
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257201_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a file loaded this way is used however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist from filename. The loaded playlist is only used if it is no older than maxPlaylistAge
     *
     * @param filename The name of the file that contains the playlist
     * @param maxPlaylistAge The maximum age in milliseconds for a playlist file to be considered up to date
     * @return The loaded playlist, or null if the playlist couldn't be loaded, or the one that was loaded was older
     * than maxPlaylistAge.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;

        // Stored in the field before loading so that onStartCommand and onDestroy can mark this
        // loader CANCELLED while load() runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The age is measured from when loading starts, not from when it finishes.
                long loadTime = System.currentTimeMillis();

                // Load the lines of the playlist file
                playlistFile.load(this, filename);

                // A cancelled or failed load returns null without setting a status here. The
                // caller then decides which broadcast to send.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with maxPlaylistAge 86400000 (24 h), a file stamped 25 h earlier
                    // gives fileAge 90000000 and is STALE. A timestamp later than loadTime makes
                    // fileAge negative, which is STALE unless the age check is off.
                    long fileAge = loadTime - playlistFile.timestamp;
                    // Only use the playlist if it is not older than maxPlaylistAge
                    if (maxPlaylistAge <= 0 || (fileAge >= 0 && fileAge <= maxPlaylistAge)) {
                        // Create a Playlist from the lines just loaded
                        playlist = playlistFile.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Builds an expanded Playlist from the loaded playlist and resource string arrays containing filenames, track
     * titles, descriptions and track types. First copies over the playlist properties from the loaded playlist, then
     * adds the track metadata from the arrays.
     *
     * @param existingPlaylist The loaded playlist to expand
     * @param resources The resources holding the string arrays
     * @param filenamesResId
     * @param titlesResId
     * @param descriptionsResId
     * @param trackTypesResId
     * @return The expanded playlist, or null if it could not be built.
     */
    private Playlist expandPlaylist(Playlist existingPlaylist, Resources resources, int filenamesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;

        // The builder copies id and title from the loaded playlist. The other playlist properties
        // are copied by field below.
        playlistExpander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);

        if (playlistExpander != null) {
            // A resource ID of 0 (the default when an extra is missing) makes getStringArray throw
            // Resources.NotFoundException.
            String[] filenames = resources.getStringArray(filenamesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);

            // First, put the playlist properties into the modified playlist.
            playlistExpander.subtitle = existingPlaylist.subtitle;
            playlistExpander.imageUrl = existingPlaylist.imageUrl;
            playlistExpander.author = existingPlaylist.author;
            playlistExpander.folder = existingPlaylist.folder;

            // Add the track info and build the expanded playlist.
            expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
        }

        return expandedPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component without the service
     * running. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // The stored string must be a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other value.
                playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    /**
     * Every status change is written to preferences as well as kept in the field, so the static
     * is* queries see it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;

        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString(key, playlistStatus.name());

                // commit() writes synchronously, so the new status is stored before the next step
                // on this thread.
                preferencesEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed. Loads are cancelled
        // in every other state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isBuilding() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * A message was received, for example from a call to startService(), in which playlist files are to be loaded,
     * expanded, saved or cancelled
     *
     * @param intent The message that was received
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole action.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 hours
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename ends the action with ERROR_LOADING. The error broadcast
                // then carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation can come from three places: the service flag, the loader's
                    // state, or the expander's state. Any one of them turns a finished load into
                    // CANCELLED_LOADING.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // Broadcast the Intent
                        if (playlist != null) {
                            // Broadcast the completed intent.
                            if (playlist != null) {
                                final Intent request = new Intent();
                                request.setAction(EVENT_PLAYLIST_LOADED);
                                request.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is set before the request is passed to
                                // broadcaster, so receivers calling getCurrentPlaylist see the new
                                // playlist.
                                currentPlaylist = playlist;
                                request.putExtra(EXTRA_FILENAME, filename);
                                request.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(request);
                            }
                        } else {
                            final Intent request = new Intent();
                            request.setAction(EVENT_PLAYLIST_NOT_LOADED);
                            request.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status tells receivers why nothing was loaded, for example STALE
                            // or NOT_FOUND.
                            request.putExtra(EXTRA_STATUS, status.name());
                            request.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(request);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist left in currentPlaylist by an earlier load or
                // expand. With none, it fails at once with ERROR_EXPANDING.
                final Playlist playlistBeforeExpanding = getCurrentPlaylist();

                if (playlistBeforeExpanding != null) {
                    String playlistIdBeforeExpanding = playlistBeforeExpanding.id;
                    Playlist expandedPlaylist = null;

                    final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistBeforeExpanding.id);
                        return;
                    } else if (playlistBeforeExpanding != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expandedPlaylist = expandPlaylist(playlistBeforeExpanding, resources, filenamesResId, titlesResId, descriptionsResId, trackTypesResId);
                        }
                    }
                    // May have been cancelled inside playlistExpander, so check again
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // This check comes before the null check on expandedPlaylist, so a
                        // cancelled expansion reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistIdBeforeExpanding);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast a message indicating the playlist is expanded
                        if (expandedPlaylist != null) {
                            // Broadcast the completed intent.
                            final Intent request = new Intent();
                            request.setAction(EVENT_PLAYLIST_EXPANDED);
                            request.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one before the request is
                            // passed on.
                            currentPlaylist = expandedPlaylist;
                            request.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(request);
                        }

                        // Saving follows the EXPANDED status and broadcast, so status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistIdBeforeExpanding);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds. If nothing has been loaded it is null and
                // the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Do nothing, the cancelled flag is set in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // The cancel intent is still passed to super below, so it is also queued and reaches
            // onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                /* Cancelling, so do nothing when post-load work is done */
                cancelled = true;

                // This runs on the main thread while the worker may be inside load() or save().
                // Setting the state is what lets the loader stop early.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // All intents, cancel included, go to super so IntentService queues them for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Save the playlist to filename and broadcast whether it was saved
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        // Needs both a playlist and a non-empty filename; otherwise it reports ERROR_SAVING with
        // whatever filename was given.
        if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later cancel or onDestroy acts on this save, not on
            // an earlier load.
            playlistFile = new Playlist.PlaylistLoader(expandedPlaylist);

            if (playlistFile != null) {
                // Write the lines of the playlist file.
                try {
                    playlistFile.save(this, filename);

                    // SAVED is set only when save() returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent message = new Intent();
        message.setAction(EVENT_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);

        message.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(message);
    }

    /**
     * The status name is always attached. The filename and playlist ID are attached only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent request = new Intent();
        request.setAction(EVENT_ERROR);
        request.addCategory(Intent.CATEGORY_DEFAULT);

        request.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            request.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            request.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(request);
    }

    /**
     * These read the persisted status, so they reflect the last status stored, not whether the
     * service is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStoredStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStoredStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so the playlist outlives the service instance and is shared by every instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
