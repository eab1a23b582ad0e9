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
 * A service (that runs in a separate thread) to manage playlists.
 * Can load a playlist file, expand it and save an expanded playlist.
 */
public class Radio257190_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance and can be read through
	 * getCurrentPlaylist without a reference to the service. It is replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager bm;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Requested actions.
	public static final String ACTION_LOAD = "com.lanlevan.podcast.Radio257190.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.lanlevan.podcast.Radio257190.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.lanlevan.podcast.Radio257190.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.lanlevan.podcast.Radio257190.PlaylistManager.action.CANCEL";

    public static final String ACTION_PREFIX = "com.lanlevan.podcast.Radio257190.PlaylistManager.";
    
    // Broadcasts.
    public static final String ACTION_PLAYLIST_LOADED = "com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    // Results.
    public static final String ACTION_ERROR = "com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.ERROR";
    
    // Extras.
    public static final String EXTRA_FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Preferences.
    public static final String PREF_STATUS = "STATUS";
    public static final String PREFS_PLAYLIST_MGR = "com.lanlevan.podcast.Radio257190.PlaylistManager";

    public Radio257190_PlaylistManager() {
		super("Radio257190_PlaylistManager");
	}

    /**
     * Create an Intent to load a playlist file.
     * 
     * @param filename - Name of file holding playlist file.
     * @return Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Radio257190_PlaylistManager.class);
    	intent.putExtra(Radio257190_PlaylistManager.EXTRA_FILENAME, filename);
    	// A value of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
    	// falls back to 86400000 ms (24 hours).
    	intent.putExtra(Radio257190_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // Never stale.
        return intent;
    }
    
    /**
     * Load a playlist from a file.
     * 
     * @param filename - Name of file to load playlist from.
     * @param maxAgeMillisecs - If this is positive and the playlist file is older than
     * this time (in milliseconds), no file will be returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    	Playlist fileResult = null;
		PlaylistStatus err = PlaylistStatus.UNKNOWN;
    	loader = new PlaylistLoader();
    	if (loader != null) {
	    	try {
				final long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Don't read the playlist if loading was cancelled or failed.
				if (loader.isCancelled() || loader.hasFailed()) {
					// This returns null without setting a status, so the status stays at LOADING,
					// as set by the caller.
					return fileResult;
				}
				
				// A negative elapsed time means the file's timestamp lies in the future, and it
				// counts as stale too. For example, with a max age of 86400000, a file written 25
				// hours ago gives 90000000 > 86400000, so the status is STALE.
				final long elapsed = currentTime - loader.timestamp;
				if (maxAgeMillisecs > 0L && (elapsed < 0L || elapsed > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return fileResult;
				}
	    		
				fileResult = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Register the loaded playlist with the audio service.
				AudioService.onPlaylistLoaded(fileResult);
				return fileResult;
	    	} catch (FileNotFoundException e) {
	    		err = PlaylistStatus.NOT_FOUND;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		err = PlaylistStatus.ERROR_LOADING;
			}
			// This is reached only after an exception, and the method returns null.
			setStatus(err);
    	}
    	return fileResult;
    }

    /**
     * Get the playlist-manager status recorded in shared preferences.
     * @return PlaylistStatus.
     */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MGR, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	
	/**
     * Called when the Radio257190_PlaylistManager is created.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	bm = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Called when the Radio257190_PlaylistManager is destroyed.
     */
    @Override
    public void onDestroy() {
    	// Don't cancel the loader while it is saving a playlist.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isLoading() || loader.isSaving())) {
    			loader.state = PlaylistLoader.LoadState.CANCELLED;
    		}
    	}

    	// The builder is cancelled whatever the status is, unlike the loader above.
    	if (builder != null && (builder.isBuilding() || builder.isRunning())) {
    		builder.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Called when the Radio257190_PlaylistManager gets something to do (via a startService
     * call).
     */
    @Override
    protected void onHandleIntent(Intent intent) {    	
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) {
	    		// Load a playlist from a file.
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// If the extra is missing, files older than 24 hours are treated as stale.
	    		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	    		
	    		Playlist playlist = null;
	    		// A null or empty filename is reported as ERROR_LOADING without touching the
	    		// loader.
	    		if (filename != null && !"".equals(filename)) {
	    			playlist = loadPlaylist(filename, maxAgeMillisecs);
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    		
	    		// This check runs after loading, so a playlist read before the cancel arrived is
	    		// still reported as cancelled, although it was already registered with
	    		// AudioService. Nothing shown resets cancelled, so it holds for the rest of this
	    		// instance.
	    		if (cancelled || (loader != null && loader.isCancelled()) ||
	    				(builder != null && builder.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null); // Notify caller.
	    		} else {
	    			if (playlist != null) {
	    				// Notify caller of successful playlist load.
	    				if (playlist != null) {
	    					Intent broadcast = new Intent();
	    					broadcast.setAction(ACTION_PLAYLIST_LOADED);
	    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The current playlist is set before broadcasting, so receivers that
	    					// call getCurrentPlaylist see the new one.
	    					setCurrentPlaylist(playlist);
	    					broadcast.putExtra(EXTRA_FILENAME, filename);
				    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					bm.sendBroadcast(broadcast);
	    				}	    				
	    			} else { // Unable to load the playlist file.
	    				Intent broadcast = new Intent();
	    				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The status tells the receiver why loading failed: STALE, NOT_FOUND
	    				// or ERROR_LOADING.
	    				broadcast.putExtra(EXTRA_STATUS, status.name());
	    				broadcast.putExtra(EXTRA_FILENAME, filename); // Tell caller what file we couldn't load.
	    				bm.sendBroadcast(broadcast);
	    			}
	    		}
	    	} else if (ACTION_EXPAND.equals(action)) {
	    		// Expand the current playlist.
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist expandedPlaylist = null;
	    		// The static field is read once, so a later setCurrentPlaylist cannot change the
	    		// playlist partway through the expansion.
	    		final Playlist currPlaylist = currentPlaylist;
	    		String playlistId = null;
	    		if (currPlaylist != null) {
	    			playlistId = currPlaylist.id;
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}	    		
	    		// Resource Id of array of file names.
	    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		
	    		// Resource Id of array of track titles.
	    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		
	    		// Resource Id of array of track descriptions.
	    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

	    		// Resource Id of array of track types.
	    		final int trackExtnsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		
	    		// An empty filename turns off saving. A null filename passes this test, and
	    		// savePlaylist then reports ERROR_SAVING.
	    		final boolean saveAfterExpanding = !"".equals(filename) &&
	    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	    		if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, currPlaylist != null? currPlaylist.id: null);
		    		return;
	    		} else if (currPlaylist != null) {
	    			final Resources res = getResources();
	    			if (res != null) {
	    				// All four resource-id extras must name string arrays. A missing extra
	    				// defaults to 0, and getStringArray throws Resources.NotFoundException for
	    				// it.
	    				builder = new PlaylistBuilder(currPlaylist.id, currPlaylist.title);
	    				if (builder != null) {
	    					// Obtain from arrays the file names, track titles, track
	    					// descriptions and track types.
	    					String[] filenames = res.getStringArray(filesResId);
	    					String[] trackTitles = res.getStringArray(titlesResId);
	    					String[] trkDescs = res.getStringArray(descriptionsResId);
	    					String[] trkExtns = res.getStringArray(trackExtnsResId);	
	    					// The builder takes only id and title, so the playlist's other
	    					// fields are copied into it.
	    					builder.author = currPlaylist.author;
	    					builder.subtitle = currPlaylist.subtitle;
	    					builder.folder = currPlaylist.folder;
	    					builder.imageUrl = currPlaylist.imageUrl;
	    					expandedPlaylist = builder.addTracks(filenames, trackTitles, trkDescs, trkExtns).build();
	    				}
	    			}
	    		}

				// builder.cancel() may arrive from onStartCommand while expand is running.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Notify caller.
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Tell the audio service about the newly expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						// Notify caller of successful playlist expansion.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						bm.sendBroadcast(broadcast);
					}
					
					// Save the newly-expanded playlist?
					if (saveAfterExpanding) {
						// Saving runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
	    	} else if (ACTION_SAVE.equals(action)) {
	    		// Save the current playlist in a file.
	    		setStatus(PlaylistStatus.SAVING);
	    		
	    		// A null current playlist ends up as ERROR_SAVING in savePlaylist.
	    		final Playlist playlist = getCurrentPlaylist();
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(playlist, filename);
	    	} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: onStartCommand has already flagged the
				// loader and builder as cancelled.
	    	}
    	}
    }
    
    /**
     * Save a playlist in a file.
     * @param playlist
     * @param filename
     */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Set up the loader that writes the playlist file.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			// Save playlist values in file.
			try {
				// While the status is SAVING, onDestroy leaves this loader running.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify caller of successful playlist save.
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Notify caller of unsuccessful playlist save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Record the current status of the playlist manager, both in shared preferences
	 * and in a field.
	 * @param status - PlaylistStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast read it, so
		// every caller must set the status before broadcasting.
		this.status = status;
		putStatusPreference(PREF_STATUS, status);
	}
	
	/**
	 * Broadcast that a playlist has been saved to a file.
	 * @param filename - For identification purposes.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		bm.sendBroadcast(broadcast);
	}

	private void putStatusPreference(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MGR, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(name, value.name());
				// commit() writes synchronously, so getStoredStatus in other components sees the
				// new value at once. It runs on the worker thread, so the blocking write does not
				// stall the UI.
				prefsEd.commit();
			}
		}
	}
	
    /**
     * Broadcast a processing error.
     * @param filename - If one is associated with the error.
     * @param playlistId - Id of the playlist, if one is associated with the error.
     */
    private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver gets whatever status the caller set just before this call.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		bm.sendBroadcast(broadcast);
    }

    /**
     * Get the current playlist (expanded or unexpanded) for playing.
     * @return Playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * Indicate if playlist manager is busy expanding a playlist.
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the stored status, so it works from any context without a service instance.
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicate if playlist manager is busy loading or expanding a playlist.
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicate if playlist manager is busy saving or expanding a playlist.
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Called each time the playlist manager is sent an Intent
	 * (via Context.startService()).
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	// onStartCommand runs on the main thread before the intent is queued, so a cancel
	    	// reaches a loader or builder that is already running instead of waiting behind it.
	    	if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (loader != null) {
		    		loader.state = PlaylistLoader.LoadState.CANCELLED;
		    	}
		    	if (builder != null) {
		    		builder.cancel();
		    	}
		    	// Once the service is destroyed, intents still queued behind the running one are
		    	// not handled.
		    	stopSelf();
			}
    	}
    	// The super call is still needed so that IntentService queues the intent and stops when
    	// its work is done.
    	return super.onStartCommand(intent, flags, startId);
    }    
}
