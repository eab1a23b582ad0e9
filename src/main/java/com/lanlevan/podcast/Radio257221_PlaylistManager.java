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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread and reports results
 * with local broadcasts. CANCEL is acted on in onStartCommand, on the main thread, so it can reach
 * a job already running. The status is also stored in shared preferences so other components can
 * read it with readStatus.
 */
public class Radio257221_PlaylistManager extends IntentService {

	private static final String PM = "com.lanlevan.podcast.Radio257221.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.lanlevan.podcast.Radio257221.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lanlevan.podcast.Radio257221.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lanlevan.podcast.Radio257221.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lanlevan.podcast.Radio257221.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistBuilder builder;
		
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	//the current playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * Create a new service.
	 */
	public Radio257221_PlaylistManager() {
		super("Radio257221_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Create a new Intent to load a playlist from cached data.
	 * 
	 * @param context the application context
	 * @param filename the filename of the local copy of the playlist
	 * @return the intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio257221_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so a load from this intent never reports STALE.
		// An intent without this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	/**
	 * Load the playlist from a file on disk.
	 * 
	 * @param filename the filename of the file on disk
	 * @param maxAgeMilliseconds the maximum age of the file.  If it is greater than 0 and the file
	 *        is older than this age then the file will not be loaded.
	 *        
	 * @return the playlist that was loaded (if it was loaded)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) { 

		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while this thread
		// is inside load.
		playlistFile = new PlaylistLoader();
		if(playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the loader was cancelled or failed, nothing is read and the status is left as
				// it was.
				if(playlistFile.isCancelled() == false && playlistFile.hasFailed() == false) {
					final long timestamp = playlistFile.timestamp;
					// Example: now 10,000 and timestamp 4,000 give an age of 6,000; with a max age
					// of 5,000 the playlist is STALE.
					final long age = now - timestamp;
					
					boolean tooOld = false;
					// Only a positive max age enables the check; zero or negative loads the file
					// regardless of age.
					if(maxAgeMilliseconds > 0) {
						//tooOld is true if age is less than 0 (clock problem) or if age > max age
						tooOld = (age < 0) || (age > maxAgeMilliseconds);
					}
					
					if(tooOld == false) {
						// If reading throws, the status becomes NOT_FOUND or ERROR_LOADING and
						// FRESH is never set.
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// make playlist available to AudioService
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}
	
	/**
	 * @return the current status of the playlist service
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PM, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS)) {
				// The stored text must be a PlaylistStatus name; valueOf throws
				// IllegalArgumentException for anything else, so renaming a constant breaks
				// statuses saved earlier.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return PM + '.';
	}
	
	/**
	 * Set the current playlist to play.
	 * 
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Static, so the value outlives a single service instance; loading and expanding also
		// replace it.
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a given playlist into a file.
	 * 
	 * @param playlist a playlist
	 * @param filename the filename of the local copy of the playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// any file.
		if(playlist != null && filename != null && "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistFile as well, which onDestroy leaves alone while the status is
			// SAVING.
			playlistFile = new PlaylistLoader(playlist);
			
			if(playlistFile != null) {
				try {
					playlistFile.save(this, filename);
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
	
	private void setStatus(final PlaylistStatus status) {
		// The field feeds the error and NOT_LOADED broadcasts; the stored copy feeds readStatus in
		// other components.
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		
		//Broadcast an Intent that tells the UI that the playlist was saved
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PM, MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is visible to readStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		
		//Broadcast an Intent that tells the UI what went wrong
		final Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_ERROR);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	// Takes the current status, so callers set the error status before calling this.
    	i.putExtra(EXTRA_STATUS, this.status.name());
    	if(filename != null) {
    		i.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null) {
    		i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Expand the entries in the current playlist from the given string array resources.
	 * If saveAfterExpanding is set, write the expanded playlist to the given file.
	 * 
	 * @param filesResId the string array resource with the files
	 * @param titlesResId the string array resource with the titles
	 * @param descriptionsResId the string array resource with the descriptions
	 * @param trackTypesResId the string array resource with the track types
	 * @param filename the file to write the expanded playlist to
	 * @param saveAfterExpanding whether to save the expanded playlist
	 */
	private void expand(final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId, final String filename,
			final boolean saveAfterExpanding) {

		Playlist playlist = null;		
		if(this.currentPlaylist != null) {

			final String currentPlaylistId = this.currentPlaylist.id;
			
			// A cancel that arrived before this point stops the expansion before any resources are
			// read.
			if(cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, this.currentPlaylist.id);
				return;
				
			} else {			
				if(this.currentPlaylist != null) {
					final Resources res = getResources();
					if(res != null) {					
						// Kept in a field so a CANCEL or onDestroy can cancel the build in
						// progress.
						this.builder = new PlaylistBuilder(this.currentPlaylist.id,
								this.currentPlaylist.title);
						if(this.builder != null) {
							
							//read the entries from the string array resources
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							
						
							// Only the entries come from the resources; the other details are
							// copied from the current playlist.
							this.builder.title = this.currentPlaylist.title;
							this.builder.subtitle = this.currentPlaylist.subtitle;
							this.builder.imageUrl = this.currentPlaylist.imageUrl;
							this.builder.folder = this.currentPlaylist.folder;
							
							playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
							
						}
					}
				}
			}
			
			// A build cancelled while running ends here with CANCELLED_EXPANDING and no EXPANDED
			// status.
			if(this.builder != null && this.builder.isCancelled() == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			
			if(playlist != null) {
										
				setStatus(PlaylistStatus.EXPANDED);
				// make playlist available to AudioService
				AudioService.onPlaylistExpanded(playlist);
				
				if(playlist != null) {
					//Broadcast an Intent that tells the UI that the embedded playlist was expanded
					final Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_EXPANDED);
			    	i.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Replaced before the broadcast so a receiver calling getCurrentPlaylist gets
			    	// the expanded playlist.
			    	currentPlaylist = playlist;
			    	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	broadcastManager.sendBroadcast(i);
				}
				
				// savePlaylist reports a missing or empty filename as ERROR_SAVING.
				if(saveAfterExpanding == true) {
					savePlaylist(playlist, filename);
				}
			} else {					
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
			
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * These checks read the stored status rather than the field, so any component with a context
	 * can call them.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		boolean result = false;
		final PlaylistStatus status = readStatus(context);
		result = status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		final PlaylistStatus status = readStatus(context);
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		final PlaylistStatus status = readStatus(context);
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every handler broadcasts through this; onCreate runs before any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled; a running or pending builder is
		// cancelled in any status.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.playlistFile != null) {
				if(this.playlistFile.isLoading() || this.playlistFile.isSaving()) {
					this.playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(this.builder != null) {
			if(this.builder.isRunning() || this.builder.isBuilding()) {
				this.builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles an intent in a background thread to ensure that the UI is not blocked.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if(intent != null) {

			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//1000 milliseconds per second, 60 seconds per minute, 60 minutes per hour, 24 hours per day
				final long millisPerDay = 86400000L;
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, millisPerDay);
								
				if(filename != null && "".equals(filename) == false) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
			    	
			    	//if the load was cancelled, set the status to cancelled, broadcast the error and return
					if(this.cancelled == true || (this.playlistFile != null && this.playlistFile.isCancelled() == true)
							|| (this.builder != null && this.builder.isCancelled() == true)) {
			    		// Any of the three flags means a cancel arrived; even a loaded playlist is
			    		// then discarded and reported as an error.
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
			    	} else {			    	
			    	
			    		if(playlist != null) {

			    			//a playlist was loaded
			    			
			    			//Broadcast an Intent for the client to handle
			    			if(playlist != null) {
			    				final Intent i = new Intent();
			    				i.setAction(ACTION_PLAYLIST_LOADED);
			    				i.addCategory(Intent.CATEGORY_DEFAULT);
			    				// Set before sending so a receiver can fetch the playlist with
			    				// getCurrentPlaylist.
			    				Radio257221_PlaylistManager.currentPlaylist = playlist;
			    				i.putExtra(EXTRA_FILENAME, filename);
			    				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    				broadcastManager.sendBroadcast(i);
			    			}
			    		} else {
			    			//no playlist was loaded - tell the client
			    			final Intent i = new Intent();
		    				i.setAction(ACTION_PLAYLIST_NOT_LOADED);
		    				i.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The status says why nothing was loaded, such as STALE, NOT_FOUND or
		    				// ERROR_LOADING.
		    				i.putExtra(EXTRA_STATUS, this.status.name());
		    				i.putExtra(EXTRA_FILENAME, filename);
		    				broadcastManager.sendBroadcast(i);
			    		}
			    	}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				}
			
			} else if(ACTION_EXPAND.equals(action)) {
				
				// Set first so isExpanding reports true for the whole expansion, including the
				// early error paths.
				setStatus(PlaylistStatus.EXPANDING);
				
				if(this.currentPlaylist != null) {
					final String currentPlaylistId = this.currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// "".equals(null) is false, so a null filename still lets saveAfterExpanding
					// be true; savePlaylist then reports ERROR_SAVING.
					if("".equals(filename) == false) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					this.expand(filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if(ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist the last load or expand left; if there is none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Radio257221_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			}
			//cancelling is handled in onStartCommand
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread for every start request, before the intent is
			// queued, so a cancel takes effect while a job is still running.
			if(ACTION_CANCEL.equals(action)) {
				// Volatile so the worker thread sees it; nothing resets it, so it stays set for
				// the rest of this service instance.
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if(this.builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a running loader or
				// builder.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent has no branch for it, so it does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	

	
}
