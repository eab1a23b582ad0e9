/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result through local broadcasts. Each step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences under "STATUS", which lets the static
 * isLoading, isSaving and isExpanding helpers read it from any context. A successful load or
 * expand is kept in the static lastPlaylist, and later EXPAND and SAVE requests use it as their
 * source, so they need an earlier LOAD or setLastPlaylist call. CANCEL is handled in
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * expanding.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio257189_PlaylistManager extends IntentService {
    
    /**
     * Replaced on every load and save; onStartCommand and onDestroy read it from the main thread
     * to mark it cancelled, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus call; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once CANCEL arrives, later LOAD and EXPAND requests on this
     * service instance also end as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it is shared by every instance of the service and outlives a stopped service for
     * as long as the process lives.
     */
    private static Playlist lastPlaylist;

    public Radio257189_PlaylistManager() {
        super("Radio257189_PlaylistManager");
    }

    /**
     * Creates an intent that can be used to load the specified 
     * playlist file
     * @param context the context
     * @param filename the name of the playlist file
     * @return the intent
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.lanlevan.podcast.Radio257189.PlaylistManager.action.LOAD", null, context,
				Radio257189_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist; an intent without this extra
		// falls back to one day (86400000 ms) in onHandleIntent.
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	/**
	 * Loads the specified playlist from disk
	 * @param filename the playlist file
	 * @param maxAgeMillisecs the maximum age in milliseconds of the playlist. If the loaded
	 * playlist is older than this, it will not be returned.
	 * @return the playlist, or null if it could not be loaded
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	
    	loader = new Playlist.PlaylistLoader();
        
        Playlist playlist = null;
        
        if(loader != null) {

	        try {
		        // Taken before loading, so the age is measured from the start of the load: with
		        // timestamp 1000 and now 5000 the age is 4000, which is STALE for a max age of
		        // 3000.
		        long now = System.currentTimeMillis();
		        loader.load(this, filename);
		        // A cancelled or failed load sets no status here and returns null, leaving the
		        // LOADING status the caller set.
		        if(!loader.isCancelled() && !loader.hasFailed()) {
		        	long loadedAge = now - loader.timestamp;
		        	// A negative age, meaning a timestamp later than now, counts as too old unless
		        	// the max age is 0 or less.
		        	if(maxAgeMillisecs <= 0 || (loadedAge >= 0 && loadedAge <= maxAgeMillisecs)) {
		        		playlist = loader.read(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		
		        		// AudioService gets the playlist before onHandleIntent sends
		        		// PLAYLIST_LOADED.
		        		AudioService.onPlaylistLoaded(playlist);
		        		
		        	}
		        	else {
		        		setStatus(PlaylistStatus.STALE);
		        	}
		        }

	        }
	        catch(FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException, so this catch must stay
	        	// first to report NOT_FOUND rather than ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch(IOException e) {
	        	
	        	e.printStackTrace();
	        	
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	        
        }
        
        return playlist;
    } 
    
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.lanlevan.podcast.Radio257189.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
        	// valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
        	// constant.
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
	}
	
	/**
	 * Matches the prefix of every action and broadcast name this class uses.
	 */
	public static String getActionPrefix() {
		return "com.lanlevan.podcast.Radio257189.PlaylistManager.";
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Saves the specified playlist to an external file
	 * @param playlist the playlist
	 * @param filename the playlist filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
	        
	        setStatus(PlaylistStatus.SAVING);
	        
		    loader = new Playlist.PlaylistLoader(playlist);
		    if(loader != null) {
		    
				try {
					loader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
			        broadcastPlaylistSaved(filename);
			        // Returning here skips the error status and broadcast below.
			        return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		        
		    }
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
        
	}

	/**
	 * The field serves this instance, and the stored preference serves readStatus callers in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
        saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
    	broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.lanlevan.podcast.Radio257189.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if(editor != null) {
		        editor.putString(key, status.name());
		        // commit writes synchronously, so a readStatus call after setStatus returns sees
		        // the new value.
		        editor.commit();
	        }
        }
	}


	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends the status set just before the call, so receivers can tell which step failed.
    	intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
    	if(filename != null) {
    		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
    	}
    	if(playlistId != null) {
    		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, since an expand request may save its result afterwards.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast methods rely on this, so they work only after onCreate has run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lanlevan.podcast.Radio257189.PlaylistManager.action.LOAD".equals(action)) {
				// Recorded before the filename is checked, so an empty filename moves from LOADING
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if(filename == null || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
			        // Cancellation wins even when a playlist was read, so lastPlaylist is left
			        // unchanged.
			        if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			        }
			        else if(playlist != null) {
			            // Broadcast an intent.
			        	if(playlist != null) {
			            	Intent broadcastIntent = new Intent();
			            	broadcastIntent.setAction("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// lastPlaylist changes only after a load that was not cancelled.
		            		lastPlaylist = playlist;
			            	broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
			            	broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			            	broadcastManager.sendBroadcast(broadcastIntent);
			            }
			        }
			        else {
			            // Broadcast an intent.
		            	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Here status is whatever loadPlaylist left: STALE, NOT_FOUND,
		            	// ERROR_LOADING, or LOADING after a failed or cancelled loader.
		            	broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
		            	broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		            	broadcastManager.sendBroadcast(broadcastIntent);
			        }
				}
			} else if ("com.lanlevan.podcast.Radio257189.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once so later steps use one source even if another call changes
				// it.
				Playlist sourcePlaylist = lastPlaylist;
				if(sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Resource ids default to 0 when the extras are absent.
					int filesId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist playlist = null;

			        // A CANCEL received before this point ends the request with no expansion
			        // attempted.
			        if(cancelled) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
			        }
					else if(sourcePlaylist != null) {
				    	
				    	// Get the tracks from the last loaded playlist file.
		        		Resources resources = getResources();
		        		if(resources != null) {
			        		
			        		expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
			        		
			        		if(expander != null) {
				        		// getStringArray throws Resources.NotFoundException for an id that
				        		// names no string array, including the default 0.
				        		String[] tracks = resources.getStringArray(filesId);
				        		String[] titles = resources.getStringArray(titlesId);
				        		String[] descriptions = resources.getStringArray(descriptionsId);
				        		String[] types = resources.getStringArray(typesId);
				        		// Copies the shuffle and repeat modes, so the expanded playlist
				        		// plays on as the source did.
				        		expander.shuffleMode = sourcePlaylist.shuffleMode;
				        		expander.repeatMode = sourcePlaylist.repeatMode;
					        	playlist = expander.addTracks(tracks, titles, descriptions, types).build();
			        		}
				    		
		        		}
						
					}


			        // Catches a cancel that arrived while the builder was running, even if build
			        // returned a playlist.
			        if(expander != null && expander.isCancelled()) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
			        }
			        else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist replaces lastPlaylist below, so a later SAVE
						// writes the expanded form.
						AudioService.onPlaylistExpanded(playlist);
			        	if(playlist != null) {
			            	Intent broadcastIntent = new Intent();
			            	broadcastIntent.setAction("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		lastPlaylist = playlist;
			            	broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			            	broadcastManager.sendBroadcast(broadcastIntent);
			            }
			        	// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the stored
			        	// status no longer reads EXPANDED after this.
			        	if(saveAfterExpanding) {
			        		savePlaylist(playlist, filename);
			        	}
					}
			        else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
			        }
				}
				else {
					// Without a loaded source playlist there is nothing to expand, so no playlist
					// id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.lanlevan.podcast.Radio257189.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds now, the result of the latest load or expand.
				savePlaylist(lastPlaylist, intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME"));
			}
		}
	}

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach a
     * load or expand already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lanlevan.podcast.Radio257189.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel the loading or expanding.
				cancelled = true;
		        
			    if(loader != null) {
					// Setting the state directly is what makes isCancelled true when
					// onHandleIntent checks the loader.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			    }
			    if(expander != null) {
		        	expander.cancel();
			    }
				
				// Stop the service.
				stopSelf();
			}
			
		}
		
		// CANCEL is still passed on and queued; onHandleIntent matches no branch for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
	public void onDestroy () {
		
	    // While SAVING, the loader is left alone so a save in progress is not marked cancelled.
	    if(status != PlaylistStatus.SAVING) {
		    if(loader != null) {
		    	if(loader.isLoading() || loader.isSaving()) {
		    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
		    }
	    }
	    if(expander != null) {
	    	if(expander.isRunning() || expander.isBuilding()) {
			    expander.cancel();
	    	}
	    }

		// Called last so the worker's flags are set before the base class shuts down its thread.
		super.onDestroy();
	}
}
