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
 * An IntentService for loading a playlist from storage, expanding its tracklist
 * and saving it again. Keeps the current playlist in static memory and its
 * status in shared preferences, and reports results as local broadcasts.
 */
public class Radio257220_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix, so receivers can match them
     * by it; the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.lanlevan.podcast.Radio257220.PlaylistManager.";

    private static final String ACTION_LOAD = "com.lanlevan.podcast.Radio257220.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lanlevan.podcast.Radio257220.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lanlevan.podcast.Radio257220.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lanlevan.podcast.Radio257220.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preference key of the stored status
    private static final String STATUS = "STATUS";
    
    // Broadcaster object for sending broadcast Intents for local broadcast receivers
	private LocalBroadcastManager broadcaster;

	private static final String PREFS_NAME = "com.lanlevan.podcast.Radio257220.PlaylistManager";

	// Maximum age in milliseconds for a saved playlist to be loaded
	// or if value ms <= 0, then a stored playlist of any age can be loaded
	// Default value is one full day, ie 24 hours in milliseconds
	private static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;
    
    // The current playlist, shared with other classes
	private static Playlist loadedPlaylist;
	
	// Objects for doing the work of loading, saving, expanding
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // State of the service
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a cancel request and checked by the worker between steps.
     */
    private volatile boolean cancelled;
    
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Radio257220_PlaylistManager() {
        super("Radio257220_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored preference keeps the last value
        // written until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Create an intent for requesting this service to load a playlist of any age
     * 
     * @return the new Intent
     */
	static Intent createLoadIntent(Context from, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, from, Radio257220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off, so a saved playlist of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Specify the desired maximum age of a stored playlist and load it, if possible.
     * 
     * @param filename - The filename of the saved playlist to be loaded
     * @param maxAgeMs - a long representing the maximum age in milliseconds that a playlist is allowed to be
	 *          
	 * Note: ms zero or negative means age is not checked, and any age 
	 *       serialized file that exists with this name is accepted.
     * 
     * @return a Playlist loaded from the file if it was successful
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {

  // Stays null when the load fails, is cancelled, is stale or the file is missing; each case
  // except fail and cancel leaves its own status.
  Playlist result = null;

  playlistStore = new Playlist.PlaylistLoader();

  if (playlistStore != null) {
    try {

      // Taken before loading, so time spent reading the file does not count toward the playlist's
      // age.
      long now = System.currentTimeMillis();

      playlistStore.load(this, filename);
      // Returns without setting a status; onHandleIntent reports the cancellation, and a failure
      // is broadcast as NOT_LOADED with status still LOADING.
      if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
        return result; // null
      }

      // Get age of stored playlist and reject it if too old
      final long age = now - playlistStore.timestamp;
      // A timestamp in the future (age < 0) is rejected too. Example: maxAgeMs 86,400,000 and a
      // file saved 25 h ago gives age 90,000,000, so it is STALE.
      if (maxAgeMs > 0
          && (age < 0 || age > maxAgeMs)) {
        setStatus(PlaylistStatus.STALE);
        return result;
      }

      // Get Playlist object if it could be loaded
      result = playlistStore.read(this);

      // Update our app's status now that we know it's loaded
      setStatus(PlaylistStatus.FRESH);

		  // AudioService is notified before loadedPlaylist is replaced; onHandleIntent sets that
		  // field afterwards.
		  AudioService.onPlaylistLoaded(result);

    } catch (FileNotFoundException fnfe) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException io) {
      io.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
  }

  return result;
}

    /**
	 * Returns status of the Playlist Manager, read from saved preferences
	 * 
	 * @param context - an object implementing ContextWrapper interface (e.g. an activity) 
	 *            and needed here for storage access
	 * @return PlaylistStatus - if can't read preferences or there is no preference, then UNKNOWN
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// A missing preference file or key gives UNKNOWN.
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs
					.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    /**
     * Return the prefix used by the actions and broadcasts of PlaylistManager
     * @return the prefix used in this package
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Place the loaded playlist into static memory so it can be accessed from outside classes
     * @param playlist the loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

	private void savePlaylist(final Playlist playlist, final String fileName) {

  // Only do this if we have something to save and a file name to save with
  if (playlist == null
      || fileName == null
      || "".equals(fileName)) {
    // Status is set before broadcasting because broadcastError reads the status field.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
    return;
  }

  // playlistStore is set to a new store containing playlist and saved to storage
  setStatus(PlaylistStatus.SAVING);
  // Replacing playlistStore with the saving store lets onDestroy see it; onDestroy skips
  // cancelling while the status is SAVING.
  playlistStore = new Playlist.PlaylistLoader(playlist);

  if (playlistStore != null) {

    try {
      playlistStore.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(fileName);
    } catch (IOException io) {
      io.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
}
    
    /**
     * Update the PlaylistManager status after an event or action and save it in storage
     * @param status - the new status value
     */
	private void setStatus(PlaylistStatus status) {
  this.status = status;
  // Persisting the status lets other components read it through readStatus without a reference to
  // this service.
  saveStatusPref(STATUS, status);
}

/**
 * Broadcast a message that the playlist was just saved
 * to local storage on the device
 * @param filename - the key under which the playlist was stored on device
 */
    private void broadcastSaved(String filename) {
  Intent psi = new Intent();
  psi.setAction(ACTION_PLAYLIST_SAVED);
  psi.addCategory(Intent.CATEGORY_DEFAULT);
  psi.putExtra(EXTRA_FILENAME, filename);
  // broadcaster is assigned in onCreate, so broadcasts only work after the service is created.
  broadcaster.sendBroadcast(psi);
}

    private void saveStatusPref(String key, PlaylistStatus status) {

  SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
      Context.MODE_PRIVATE);
  if (prefs != null) {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      editor.putString(key, status.name());
      // commit writes synchronously, so readStatus sees the new value as soon as setStatus
      // returns; this runs on the worker thread.
      editor.commit();
    }
  }
}

	/**
	 * Broadcast to the application that an error occurred in the PlaylistManager
	 * 
	 * @param fileName - the filename, if any
	 * @param playlistId - the playlist id, if any
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent esi = new Intent();
		esi.setAction(ACTION_ERROR);
		esi.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus first.
		esi.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			esi.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			esi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(esi);
	}
    
	/**
	 * @return the currently available Playlist, whether or not it has all its
	 *         tracks filled in
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Return true if the Playlist Manager is expanding a playlist
	 * 
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status, so it answers correctly from any component, even when no
		// service instance exists.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if the Playlist Manager is loading OR expanding a playlist
	 * 
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus storedStatus = readStatus(context);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if the Playlist Manager is saving OR expanding a playlist
	 * 
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus storedStatus = readStatus(context);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Retrieve a broadcaster for sending broadcasts to local receivers
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Stop unfinished loading and expanding work, unless a save is in progress
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

  if (ACTION_LOAD.equals(action)) {

  setStatus(PlaylistStatus.LOADING);

  final String loadFromCorrespondingFileName = intent.getStringExtra(EXTRA_FILENAME);
  // A missing extra falls back to one day; createLoadIntent always sends 0.
  final long loadFileIfNotOlderThanMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);

  // A null or empty filename fails at once, without touching storage.
  if (loadFromCorrespondingFileName == null
      || "".equals(loadFromCorrespondingFileName)) {
    setStatus(PlaylistStatus.ERROR_LOADING);
    broadcastError(loadFromCorrespondingFileName, null);
    return;
  }

  // Load a saved playlist from storage if it's recent enough
  Playlist playlist = loadPlaylist(loadFromCorrespondingFileName
      , loadFileIfNotOlderThanMs);   // Can be null

  // Report a cancellation that happened while loading
  if (cancelled
      || (playlistStore != null && playlistStore.isCancelled())
      || (expander != null && expander.isCancelled())) {
    setStatus(PlaylistStatus.CANCELLED_LOADING);
   	broadcastError(loadFromCorrespondingFileName, null);
  	return;
  }

  // Otherwise NOT_LOADED is sent, and its status extra says why: STALE, NOT_FOUND, ERROR_LOADING,
  // or LOADING.
  if (playlist != null) {

    Intent rsi = new Intent();
    rsi.setAction(ACTION_PLAYLIST_LOADED);
    rsi.addCategory(Intent.CATEGORY_DEFAULT);
    // Set before the broadcast so receivers calling getLoadedPlaylist get the new playlist.
    loadedPlaylist = playlist;
    rsi.putExtra(EXTRA_FILENAME, loadFromCorrespondingFileName);
    rsi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

    broadcaster.sendBroadcast(rsi);

  } else {
    Intent rsi = new Intent();
    rsi.setAction(ACTION_PLAYLIST_NOT_LOADED);
    rsi.addCategory(Intent.CATEGORY_DEFAULT);
    rsi.putExtra(EXTRA_STATUS, status.name());
    rsi.putExtra(EXTRA_FILENAME, loadFromCorrespondingFileName);
    broadcaster.sendBroadcast(rsi);
  }

} else if (ACTION_EXPAND.equals(action)) {

  setStatus(PlaylistStatus.EXPANDING);

  Playlist configuredAndExpandedPlaylist = null;
  Playlist oldPlaylist = loadedPlaylist;

  // Expanding only adds tracks to a playlist that has already been loaded.
  if (oldPlaylist == null) {
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, null);
    return;
  }

  String oldPlaylistId = oldPlaylist.id;

  // A missing id defaults to 0, and Resources.getStringArray throws for id 0, so callers must pass
  // all four ids.
  final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
  final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
  final int desc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
  final int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
  final String destinationFileName = intent.getStringExtra(EXTRA_FILENAME);
  // A null filename also counts as provided here; savePlaylist then rejects it with ERROR_SAVING.
  final boolean destinationFileNameProvided = !"".equals(destinationFileName);
  final boolean resave = destinationFileNameProvided
      && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

  if (cancelled) {
    configuredAndExpandedPlaylist = null;
    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    broadcastError(null, oldPlaylist.id);
    return;
  } else {

    final Resources res = getResources();
    if (res == null) {
      configuredAndExpandedPlaylist = null;
    } else {

    // Create the builder of the new Playlist
    // and restore what was in the old playlist
    expander = new Playlist.PlaylistBuilder(
        oldPlaylist.id
        , oldPlaylist.title);

    if (expander == null) {
      configuredAndExpandedPlaylist = null;
    } else {
      String[] names = res.getStringArray(files);
      String[] titleList = res.getStringArray(titles);
      String[] descList = res.getStringArray(desc);
      String[] typeList = res.getStringArray(types);

      // Copies these fields so the expanded playlist keeps everything but the new tracks from the
      // old one.
      expander.subtitle = oldPlaylist.subtitle;
      expander.author = oldPlaylist.author;
      expander.imageUrl = oldPlaylist.imageUrl;
      expander.folder = oldPlaylist.folder;

      // Append the new tracks and build the expanded Playlist
      configuredAndExpandedPlaylist = expander.addTracks(names
          , titleList
          , descList
          , typeList).build();
    }
    }
  }

  // A cancel during addTracks or build overrides any result.
  if (expander != null && expander.isCancelled()) {
    // Expanding was cancelled
    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    broadcastError(null, oldPlaylistId);
    return;
  }

  if (configuredAndExpandedPlaylist != null) {

    // Playlist is expanded and not null
    setStatus(PlaylistStatus.EXPANDED);

  	AudioService.onPlaylistExpanded(configuredAndExpandedPlaylist);

    if (configuredAndExpandedPlaylist != null) {
      Intent rsi = new Intent();
      rsi.setAction(ACTION_PLAYLIST_EXPANDED);
      rsi.addCategory(Intent.CATEGORY_DEFAULT);
      // loadedPlaylist is replaced only on success and before the broadcast, so receivers read the
      // expanded playlist.
      loadedPlaylist = configuredAndExpandedPlaylist;
      rsi.putExtra(EXTRA_PLAYLIST_ID, configuredAndExpandedPlaylist.id);
      broadcaster.sendBroadcast(rsi);
    }
    // Saving starts only after the EXPANDED broadcast, so a save error arrives as a separate ERROR
    // broadcast.
    if (resave) {
      savePlaylist(configuredAndExpandedPlaylist,
          destinationFileName);
    }
  } else {
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, oldPlaylistId);
  }
} else if (ACTION_SAVE.equals(action)) {

  // A null loadedPlaylist or a missing filename ends in ERROR_SAVING inside savePlaylist.
  setStatus(PlaylistStatus.SAVING);

  // Save the Loaded Playlist to storage
  savePlaylist(loadedPlaylist
      , intent.getStringExtra(EXTRA_FILENAME));

} else if (ACTION_CANCEL.equals(action)) {
  // Cancelling is done in onStartCommand
}
}

    /**
     * Handles a cancel request right away, before it is queued like any other Intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


}
