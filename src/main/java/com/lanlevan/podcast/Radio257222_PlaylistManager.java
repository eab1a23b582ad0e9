/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file,
 * checks its age and publishes it in the static loadedPlaylist. EXPAND builds a new playlist from
 * the loaded one plus four string-array resources, and SAVE writes the loaded playlist to a file.
 * Each step records a PlaylistStatus in the status field and in private SharedPreferences, so the
 * static is* helpers can report progress to other components, and each outcome goes out as a local
 * broadcast. A CANCEL intent is caught in onStartCommand before queuing and flags the running
 * task, which the handler checks after loading or expanding.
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
public class Radio257222_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance. It is set by a successful LOAD or EXPAND and
	 * by setLoadedPlaylist, and EXPAND and SAVE read it as their source.
	 */
	private static  Playlist 				  loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private	volatile	Playlist.PlaylistBuilder 	  expandTask = null;

	private static final String ACTION_PREFIX			= "com.lanlevan.podcast.Radio257222.PlaylistManager";
	private static final String EXTRA_PREFIX			= "com.lanlevan.podcast.PlaylistManager";

	private static final String LOAD_ACTION				= ACTION_PREFIX + ".action.LOAD";
	private static final String EXPAND_ACTION			= ACTION_PREFIX + ".action.EXPAND";
	private static final String SAVE_ACTION				= ACTION_PREFIX + ".action.SAVE";
	private static final String CANCEL_ACTION			= ACTION_PREFIX + ".action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST		= ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";										
	private static final String PLAYLIST_NOT_LOADED_BROADCAST	= ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";									
	private static final String PLAYLIST_EXPANDED_BROADCAST		= ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";									
	private static final String PLAYLIST_SAVED_BROADCAST		= ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_BROADCAST		= ACTION_PREFIX + ".broadcast.ERROR";

	private static final String FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Reusing the action prefix as the preferences file name lets the static readStatus open the
	 * same file that saveStatusPreference writes.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX;
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Last status written by setStatus; the error and not-loaded broadcasts copy its name into the
	 * STATUS extra.
	 */
	private volatile 		PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	private volatile 		Playlist.PlaylistLoader		loadTask = null;

	/**
	 * Set only by a CANCEL intent, and nothing here resets it, so it stays true for the rest of
	 * this service instance.
	 */
	private	volatile 		boolean				cancelled = false;

	private LocalBroadcastManager broadcastManager;


	

	public Radio257222_PlaylistManager() {
		super("Radio257222_PlaylistManager");
	}


	/**
	* Creates an intent that loads the given playlist file regardless of its age.
	*/
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio257222_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// An explicit 0 replaces the one-day default that onHandleIntent uses when this extra is
		// absent, and a zero limit skips the age check in loadPlaylist.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	

	/**
	 * Returns the read playlist, or null when the loader was cancelled or failed, the file is too
	 * old, missing or unreadable. Each null case except cancel or failure records its own status;
	 * success records FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null) {
			try {
				// Taken before load, so the age is measured against the moment loading began.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);

				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					playlist = null;
				} else {
					// Age of the stored timestamp: with now at 10,000,000 and a timestamp of
					// 9,000,000, mSecs is 1,000,000.
					long mSecs = now - loadTask.timestamp;

					// A positive limit rejects both older files and future timestamps; with a
					// limit of 86,400,000, an mSecs of 90,000,000 or -5 gives STALE. A zero or
					// negative limit accepts any age.
					if (maxAgeMilliSecs > 0 && (mSecs < 0 || mSecs > maxAgeMilliSecs)) {
						playlist = null;				

						setStatus(PlaylistStatus.STALE);

						return playlist;
					} else {
						playlist = loadTask.read(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}

		}
	
		return(playlist);
	}

	/**
	 * The trailing dot matches the start of every action and broadcast string built from
	 * ACTION_PREFIX.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * Works from any context, without the running service. Returns UNKNOWN when nothing is stored;
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				String statusStr = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
			
		return(status);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Requires a non-null playlist and a non-empty filename; otherwise it records ERROR_SAVING and
	 * broadcasts an error without writing. An IOException from save gives the same result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(filename, null);			
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);		

		// Stored in loadTask so that onDestroy can see the save and a CANCEL can flag it.
		this.loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) {
			return;
		}

		try {
			loadTask.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);							
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(filename, null);				
		}
	}		

	/**
	 * Each change is written with commit, which blocks until stored, so a readStatus call that
	 * runs after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatusPreference(STATUS_PREF, status);		
	}


	

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(FILENAME, filename);

    	broadcastManager.sendBroadcast(intent);
	}


	private void saveStatusPreference(String preference, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(preference, status.name());
				editor.commit();
			}
		}
	}															


	/**
	 * The current status name tells receivers which step failed; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(STATUS, status.name());

		if (filename != null) {
	    	intent.putExtra(FILENAME, filename);
		}

	
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}

    	broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getLoadedPlaylist() {
		return(loadedPlaylist);
	}

	/**
	 * These helpers read the persisted status rather than the field, so any component holding a
	 * context can use them.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean expanding = false;

		expanding = readStatus(wrapper) == PlaylistStatus.EXPANDING;
		return(expanding);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(wrapper);

		loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return(loadingOrExpanding);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(wrapper);

		savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return(savingOrExpanding);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any intent is handled, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise an active load or save is flagged
		// through its state field, and a building or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null) {		
				if (loadTask.isLoading() || loadTask.isSaving()) {
					loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expandTask != null) {
			if (expandTask.isBuilding() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}


		super.onDestroy();			
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			Intent bIntent = null;
			
	
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);								
		
				final String filename = intent.getStringExtra(FILENAME);
				// Without the extra the age limit is one day, 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);	// default to 1 day
			
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(filename, null);
					return;
				}				
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// A CANCEL can arrive from onStartCommand while loadPlaylist runs. Checking
				// afterwards discards a loaded playlist instead of publishing it.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) { 
					setStatus(PlaylistStatus.CANCELLED_LOADING);				
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
	
					if (playlist != null) {
		
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Published before the broadcast, so receivers calling getLoadedPlaylist
						// see the new playlist.
						Radio257222_PlaylistManager.loadedPlaylist = playlist;
							
						loadedIntent.putExtra(FILENAME, filename);
						loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
	
						broadcastManager.sendBroadcast(loadedIntent);
					}
	
				
					return;				
				} else {
					// Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING),
					// or LOADING when the loader failed without throwing.
					bIntent = new Intent();
			
					bIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);	
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);						
					bIntent.putExtra(Radio257222_PlaylistManager.STATUS, this.status.name());			
					bIntent.putExtra(Radio257222_PlaylistManager.FILENAME, filename);	
		
					broadcastManager.sendBroadcast(bIntent);
					return;											
				}
				
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);					
	
				Playlist playlist = null;
				// Expansion needs a playlist already published by LOAD or setLoadedPlaylist;
				// without one it falls to the final ERROR_EXPANDING branch.
				Playlist sourcePlaylist = loadedPlaylist;
	
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// All four ids must be supplied: the default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// Only an empty filename turns saving off. A null filename still reads the
					// flag, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
			
								
						Resources resources = getResources();
			
						if (resources != null) {
							expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
	
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
			
			
							if (expandTask != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
			
								expandTask.subtitle = sourcePlaylist.subtitle;
								expandTask.imageUrl = sourcePlaylist.imageUrl;
								expandTask.author = sourcePlaylist.author;
								expandTask.folder = sourcePlaylist.folder;
								
								Playlist.PlaylistBuilder builder = expandTask.addTracks(files, titles, descriptions, trackTypes);
	
								playlist = builder.build();			
							}
						}
					
					}
					
					// Checked before the result is used, so a cancelled expansion neither replaces
					// loadedPlaylist nor saves.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, playlistId);
						return;	
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);								
		
						// AudioService is notified before loadedPlaylist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);			
						
						if (playlist != null) {
							
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Radio257222_PlaylistManager.loadedPlaylist = playlist;
								
							expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
		
							broadcastManager.sendBroadcast(expandedIntent);
						}
	
						// Runs in the same handler call, so the persisted status moves from
						// EXPANDED on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);				
						}
		
						return;
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);								
						broadcastError(null, playlistId);
						return;						
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);
					return;
				}
	
					
			} else if (SAVE_ACTION.equals(action)) {
				// Writes whatever loadedPlaylist holds at this moment; if nothing was loaded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);					
		
				Playlist playlist = Radio257222_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(FILENAME);		
				
				savePlaylist(playlist, filename);
				return;				
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (Radio257222_PlaylistManager.CANCEL_ACTION.equals(action)) {
				this.cancelled = true;

				if (this.loadTask != null) {
					this.loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);				
	}

}
