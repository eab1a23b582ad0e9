package com.lanlevan.podcast;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanlevan.podcast.Playlist.PlaylistBuilder;
import com.lanlevan.podcast.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for managing a playlist in a background thread.
 */
public class Radio257184_PlaylistManager extends IntentService {
	/** Creates a new PlaylistManager service. */
	public Radio257184_PlaylistManager() {
		super("Radio257184_PlaylistManager");
	}

	
	/** Builds and returns an Intent containing the specified loader parameters. */
	static Intent createLoadIntent(Context context , String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads started from here
		// never end as STALE. The ONE_DAY default in onHandleIntent applies only when this extra
		// is absent.
		return new Intent (Radio257184_PlaylistManager.getActionPrefix()
				+ Actions.LOAD , null , context , Radio257184_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME , filename)
				.putExtra(EXTRA_MAX_AGE_MILLISECS , (long) 0);
	}
	
	
	/** Attempts to load a playlist.
	 *
	 * @param	filename		Filename of playlist to load
	 * @param	maxAgeMillis	Maximum age of playlist to load (0 or less disables the check).  If a saved playlist is older than
	 * 							this, the status is set to {@link PlaylistStatus#STALE}
	 *
	 * @return  The loaded playlist, or null if it wasn't found, is stale, was cancelled or couldn't be loaded.  The status is set to
	 *          {@link PlaylistStatus#FRESH} on success and to the appropriate {@link PlaylistStatus} otherwise.
	 */
	private Playlist loadPlaylist(String filename , long maxAgeMillis) {
		// The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
		// while load() runs on the worker thread.
		loader = new PlaylistLoader();		// replace any existing playlist loader with a new one
		Playlist playlist = null;
		if(loader == null)
			return null;
		try {
			// Taken before load() so the time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this , filename);
			// If the loader reports cancelled or failed without throwing, no status is set here
			// and null is returned, so the caller's LOADING status stays.
			if(!loader.isCancelled() && !loader.hasFailed()) {		// if loading wasn't cancelled and didn't fail
				// check if loaded playlist is stale
				long delta = now - loader.timestamp;
				// A timestamp in the future (negative delta) counts as stale. With maxAgeMillis of
				// ONE_DAY (86,400,000), a playlist saved 25 hours earlier has a delta of
				// 90,000,000 and is STALE.
				if(maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(Radio257184_PlaylistManager.this);
					// if stale check is disabled or timestamp is in date range
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent makes it
					// the current playlist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch(FileNotFoundException fnfe) {
			// This catch must stay ahead of the IOException one because FileNotFoundException is a
			// subclass of it; the reverse order does not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	
	/**
	 * Returns a {@link PlaylistStatus} object indicating current status of service.
	 *
	 * @param	context		Context object to use to retrieve the current status
	 *         
	 * @return  PlaylistStatus indicating current result or UNKNOWN if no result found
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		// Status is read from preferences rather than the field, so static callers without a
		// service instance still get it, even after the service has stopped.
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME , MODE_PRIVATE);
		if(sp != null)
			if(sp.contains(KEY_STATUS))
				ps = PlaylistStatus.valueOf(sp.getString(KEY_STATUS , PlaylistStatus.UNKNOWN.name()));
		return ps;
	}


	/** Returns the PlaylistManager Intent action prefix currently in use by this class. */
	public static String getActionPrefix() {
		// Every action and broadcast is this prefix plus a suffix, e.g.
		// "com.lanlevan.podcast.Radio257184.PlaylistManager.action.LOAD", and receivers match the
		// full string.
		return "com.lanlevan.podcast.Radio257184.PlaylistManager.";
	}


	/** Makes the specified Playlist object accessible to methods in this class and all future calls to {@link #getCurrentPlaylist()} */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Static, so the playlist outlives this service instance. EXPAND and SAVE work on whatever
		// an earlier LOAD or EXPAND stored here.
		Radio257184_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	/** Attempts to save the specified playlist to the specified file. */
	private void savePlaylist(Playlist playlist , String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(Radio257184_PlaylistManager.this , filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to the error
				// broadcast.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Status is set before broadcasting because broadcastError puts the status field into the
		// intent. The filename may be null here and is then left out.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename , null);
	}


	/** Sets status and stores it in this service's shared preferences. */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so the stored status is already updated when a following
		// broadcast arrives and its receiver calls getStatus.
		putStatus(KEY_STATUS , newStatus);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + Broadcasts.PLAYLIST_SAVED);
		// Once the intent has a category, a receiver's IntentFilter matches only if it also lists
		// CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME , filename);
		this.broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sets a key/value pair in local shared preferences.  Used to keep track of the current status of this service, which can be
	 * useful if the service stopped before user had a chance to fully process a result.
	 *
	 * @param  prefKey  Name of preference to add/update
	 * @param  status   Status to store under that key
	 */
	private void putStatus(String prefKey , PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME , MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sp.edit();
			if(sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(prefKey , status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}


	private void broadcastError(String filename , String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + Broadcasts.ERROR_NOTIFICATION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus first or the broadcast carries the
		// previous status.
		intent.putExtra(EXTRA_STATUS , status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME , filename);
		if(playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID , playlistID);	// needed only when expansion fails
		this.broadcastManager.sendBroadcast(intent);
	}


	/** Returns the current playlist, or null if there is none. */
	static Playlist getCurrentPlaylist() { return  currentPlaylist; }


	/**
	 * Returns true if a playlist is currently being expanded.
	 *
	 * @param	context		Context object that can be used to retrieve the service's current status (where this method should be
	 *                      tested from is something that extends {@link android.content.ContextWrapper}
	 *
	 * @return  Returns true if the status is {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns true if a playlist is currently being loaded or expanded.
	 *
	 * @param	context		Context object that can be used to retrieve the service's current status (where this method should be
	 *                      tested from is something that extends {@link android.content.ContextWrapper}
	 *
	 * @return  Returns true if status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns true if a playlist is currently being saved or expanded.
	 *
	 * @param	context		Context object that can be used to retrieve the service's current status (where this method should be
	 *                      tested from is something that extends {@link android.content.ContextWrapper}
	 *
	 * @return  Returns true if status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast methods use this manager, and they run only after onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// set loader state to cancelled if playlist is being loaded, but not saved, then abort expanding if expansion is in progress
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isLoading() || loader.isSaving())
				loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null) {
			if(expander.isBuilding() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Does the following (depending on action):
	 * <ul>
	 *  <li>ACTION_LOAD: Attempts to load a playlist from a file.  The playlist is only used if it was found and is not older than
	 *        the max age specified in the intent's MAX_AGE_MILLISECS extra (0 or less disables the check).
	 *  <li>ACTION_EXPAND: Expands the current playlist with the string array resources passed in the FILES_RES_ID, TITLES_RES_ID,
	 *        DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID extras, optionally saving it afterwards
	 *  <li>ACTION_SAVE: Saves the current playlist
	 *  </li>
	 * </ul>
	 *
	 * @param	intent   		Intent with the action to perform and its extras
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + Actions.LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to ONE_DAY only when the extra is missing. An explicit 0 or less
				// disables the check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS , ONE_DAY);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename , null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename , maxAgeMillis);
				// The expander may remain from an earlier EXPAND on this instance, and its
				// cancelled state also counts here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename , null);
				} else if(loadedPlaylist != null) {
					if(loadedPlaylist != null) {
						// playlist loaded - send a broadcast with its ID
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + Broadcasts.PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME , filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID , loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + Broadcasts.PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist set (NOT_FOUND, STALE or ERROR_LOADING) so
					// receivers can tell why nothing loaded.
					broadcastIntent.putExtra(EXTRA_STATUS , status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME , filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if((getActionPrefix() + Actions.EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null , null);
					return;
				}
				Playlist expandedPlaylist = null;		// a reference if playlist expansion succeeded, null otherwise
				// Captured before expanding, so error broadcasts carry the original id even after
				// the current playlist is replaced.
				String playlistID = currentPlaylist.id;
				// All four resource IDs are needed. A missing extra gives 0, and getStringArray
				// throws Resources.NotFoundException for an ID that does not exist.
				int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID , 0),
					titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID , 0),
					descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID , 0),
					trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID , 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING , false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					// load the string array resources and use them to expand the current playlist
					Resources resources = getResources();
					if (currentPlaylist != null && resources != null) {
						expander = new PlaylistBuilder(currentPlaylist.id , currentPlaylist.title);
						if(expander != null) {
							String[] files = resources.getStringArray(filesArrayID),
								titles = resources.getStringArray(titlesArrayID),
								descriptions = resources.getStringArray(descriptionsArrayID),
								trackTypes = resources.getStringArray(trackTypesArrayID);
							// copy the remaining playlist fields to the builder
							expander.title = currentPlaylist.title;
								expander.author = currentPlaylist.author;
								expander.subtitle = currentPlaylist.subtitle;
								expander.imageUrl = currentPlaylist.imageUrl;
							expandedPlaylist = expander.addTracks(files , titles , descriptions , trackTypes).build();
						}
					}
				}
				// abort if expanding was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null , playlistID);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist. It becomes current only below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// expansion succeeded - send a broadcast with ID of expanded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + Broadcasts.PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID , expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast. savePlaylist then moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist , filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if((getActionPrefix() + Actions.SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, this ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist() , intent.getStringExtra(EXTRA_FILENAME));
			} else if((getActionPrefix() + Actions.CANCEL).equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent , int flags , int startId) {
		// onStartCommand runs on the main thread while onHandleIntent works through queued intents
		// one at a time. A CANCEL handled here therefore takes effect without waiting behind the
		// current job, which is why the shared fields are volatile.
		if(intent != null && (getActionPrefix() + Actions.CANCEL).equals(intent.getAction())) {
			// Never cleared on this instance, so any later LOAD or EXPAND it handles reports
			// cancelled.
			cancelled = true;
			if(loader != null)
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still handed to super; if onHandleIntent receives it, that branch
		// does nothing.
		return super.onStartCommand(intent , flags , startId);
	}


// ---------- private enumeration ---------- //
	private class Actions {
		private static final String LOAD = "action.LOAD";
		private static final String EXPAND = "action.EXPAND";
		private static final String SAVE = "action.SAVE";
		/** Action sent to the service to stop loading or expanding a playlist */
		private static final String CANCEL = "action.CANCEL";
	}

	private class Broadcasts {
		private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
		private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
		private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
		private static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
		/**
		 * The value differs from the constant's name; receivers match on the prefix plus
		 * "broadcast.ERROR".
		 */
		private static final String ERROR_NOTIFICATION = "broadcast.ERROR";
	}
	

// ---------- private constants ---------- //
	/** Default maximum age of a saved playlist */
	private final static long ONE_DAY = 1000L * 60 * 60 * 24;

	/** Name of the shared preferences file holding this service's status */
	private static final String PREFS_NAME = "com.lanlevan.podcast.Radio257184.PlaylistManager";

	// intent extras
	private static final String EXTRA_FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";
	/**
	 * Extra keys use a different prefix from the actions, so callers must use these constants
	 * rather than build keys from getActionPrefix().
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";
	/** Key used to store the current playlist status in this service's shared preferences file */
	private static final String KEY_STATUS = "STATUS";

// ---------- private member variables ---------- //
	/** Holds status of the service - see {@link PlaylistStatus} */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Used to send broadcasts to other classes */
	private LocalBroadcastManager broadcastManager;
	/** Set to true when a cancel intent is received */
	private volatile boolean cancelled = false;
	/** PlaylistBuilder currently being used to expand the playlist - kept so expanding can be cancelled */
	private volatile PlaylistBuilder expander;
	/** PlaylistLoader used for loading/saving playlists */
	private volatile PlaylistLoader loader;

// ---------- private static member variables ---------- //
	/** Contains the Playlist object built by this class during background processing */
	private static Playlist currentPlaylist;
}
