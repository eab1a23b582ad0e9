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
 * Background service for loading, expanding and saving playlists
 */
public class Radio257192_PlaylistManager extends IntentService {
	/**
	 * Assigned only in onCreate, and every broadcast method calls it, so nothing may broadcast
	 * before onCreate has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
    // Playlist being acted on in current session
    private static Playlist currentPlaylist = null;
    
    // Helper classes used to load and build playlists
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both helpers sit in volatile fields because onStartCommand and onDestroy cancel them from
     * the main thread while onHandleIntent runs them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    
    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
    /**
     * Cancellation requested flag, set when a cancel request arrives
     */
    private volatile boolean cancelRequested;

    public Radio257192_PlaylistManager() {
        super("Radio257192_PlaylistManager");
    }

    /**
     * Create a new intent for loading a playlist from a file
	 */
	static Intent createLoadIntent(final Context context,
				final String filename) {
		// The extra keys use "PlaylistManager.extra." without "Radio257192", and must match the
		// strings onHandleIntent reads exactly.
		final Intent intent = new Intent(
				"com.lanlevan.podcast.Radio257192.PlaylistManager.action.LOAD",
				null,
				context,
				Radio257192_PlaylistManager.class);
		
		// Filename parameter
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		
		// Max age parameter
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		
		// A max age of 0 turns the freshness check off, so the 86400000 ms default in
		// onHandleIntent never applies to intents built here.
		return intent;
	}

    /**
     * Load a playlist from a file and immediately set it as the current
     * playlist on success
     *
     * @return loaded playlist, or {@code null} on failure
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null on every failure path, so callers treat null as "not loaded" whatever the
        // cause.
        Playlist playlist = null;
        
        // Kept in the field rather than a local so a CANCEL or onDestroy can mark this load
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // Load the playlist and check if it's fresh enough
                final long start = System.currentTimeMillis();
                // The start time is taken before the load. For example, with a max age of 86400000
                // and a timestamp 90000000 ms before start, the playlist is stale.
                loader.load(this, filename);
                
                // Abort if the load didn't complete
                if (loader.isCancelled() || loader.hasFailed()) {
                    // No status is set here, so a failed load that wasn't cancelled leaves
                    // LOADING, and the NOT_LOADED broadcast carries LOADING.
                    return playlist;
                }

                // If we're up to here, the load completed successfully

                // Check if it's fresher than specified maxAgeMillis
                final long elapsed = start - loader.timestamp;
                // A max age of zero or less skips the check. A timestamp later than start gives a
                // negative elapsed time, which also counts as stale.
                if (maxAgeMillis > 0L &&
                        (elapsed < 0 || elapsed > maxAgeMillis)) {
                    // The caller sees null and broadcasts NOT_LOADED with STALE as its status.
                    setStatus(PlaylistStatus.STALE);
                    
                    return playlist;
                }
                
                // The current playlist is not set here; broadcastPlaylistLoaded sets it once the
                // caller confirms there was no cancellation.
                playlist = loader.read(this);
                // Store the status for access outside this class
                setStatus(PlaylistStatus.FRESH);
                
                // Set as the current playlist for the application
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This must come before the IOException catch, since FileNotFoundException is a
                // subclass and Java rejects an unreachable catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Read status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
		// The file name and "STATUS" key must match saveStatusPref, which lets other components
		// read the status without a service instance.
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.lanlevan.podcast.Radio257192.PlaylistManager",
				Context.MODE_PRIVATE);
		
    	// valueOf throws for a stored name that isn't a current constant, so renaming a
    	// PlaylistStatus constant breaks values already saved.
    	return (prefs != null &&
    			prefs.contains("STATUS")) ?
    			PlaylistStatus.valueOf(prefs.getString("STATUS",
    					PlaylistStatus.UNKNOWN.name())) :
    					PlaylistStatus.UNKNOWN;
    }

    /**
     * Set a playlist as the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	// The field is static, so every service instance shares it. EXPAND and SAVE both act on
    	// whatever it holds.
    	currentPlaylist = playlist;
    }
    
    /**
     * Save a playlist to a file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or a null playlist, fails before SAVING is set. The error
        // broadcast may then carry no filename.
        if (filename == null || "".equals(filename) || playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            
            return;
        }
        
        // This repeats the SAVE action's status, and also moves the status from EXPANDED to SAVING
        // when saving after an expand. onDestroy leaves the loader alone while SAVING.
        setStatus(PlaylistStatus.SAVING);

        // This replaces any earlier loader in the field, so a later CANCEL marks this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        
        // Get out if the loader failed to initialise
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, filename);
            // Store the status so that anything else can check on it later
            // if needs be
            setStatus(PlaylistStatus.SAVED);
            // Notify broadcast listeners
			broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
        
	/**
	 * Every action and broadcast string in this class begins with this prefix, but the extra keys
	 * do not.
	 */
	public static String getActionPrefix() {
    	return "com.lanlevan.podcast.Radio257192.PlaylistManager.";
    }
    
    /**
     * Set the status
     */
    private void setStatus(final PlaylistStatus status) {
		// The field feeds the STATUS extra of broadcasts. The preference is what the static
		// readers see.
		this.status = status;
		saveStatusPref("STATUS", status);
    }
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Reads the saved preference, not the field, so it reflects the last status any instance
     * saved.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expand.
     */
    static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus readStatus = readStatus(context);
    	
        return readStatus == PlaylistStatus.LOADING ||
        		readStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus readStatus = readStatus(context);
    	
    	return readStatus == PlaylistStatus.SAVING ||
    			readStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
         
    @Override
    public void onDestroy() {
        // Abort any load in progress
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            // This is skipped while SAVING, so destroying the service does not mark a save in
            // progress as cancelled.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Abort any build in progress
        if (builder != null && (builder.isBuilding() || builder.isRunning())) {
        	builder.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Guards against a null intent, which a restarted IntentService can receive.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
                
        if ("com.lanlevan.podcast.Radio257192.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before validation, so a missing filename moves straight to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(
            		"com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
            // 86400000 ms is 24 hours, and applies only when the extra is missing.
            final long maxAgeMillis = intent.getLongExtra(
            		"com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
            		86400000L);
            
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
                
                return;
            }
            
            // Run the loader
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            
            // Check for cancellation requests
            if (cancelRequested || (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled())) {
                // Store the status
                setStatus(PlaylistStatus.CANCELLED_LOADING);
    	        // Broadcast on ERROR channel
    			broadcastError(filename, null);
                
                return;
            }
            
            if (playlist != null) {
            	// Set the loaded playlist to be the current playlist
                if (playlist != null) {
    				// This also makes the playlist the current one.
    				broadcastPlaylistLoaded(filename, playlist);
                }
            } else {
	            // Broadcast on NOT_LOADED channel
				broadcastPlaylistNotLoaded(filename);
            }

            // Finished
            return;
        }
        
        if ("com.lanlevan.podcast.Radio257192.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
        	// Read once, so a concurrent change to the static field does not affect this run.
        	final Playlist playlist = currentPlaylist;

        	// Get out if there's no current playlist
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
                
                return;
            }
            
            final String playlistId = playlist.id;

            // A missing ID defaults to 0, which getStringArray rejects with
            // Resources.NotFoundException. Nothing here catches it, so all four IDs must be
            // supplied.
            final int filesResId = intent.getIntExtra(
            		"com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(
            		"com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(
            		"com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(
            		"com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(
            		"com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
            		intent.getBooleanExtra(
            				"com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            
    		Playlist expanded = null;
            
    	    if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        // Broadcast on ERROR channel
    			broadcastError(null, playlist.id);
    			return;
            } else if (playlist != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    // Set up a new builder
                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                    // Proceed if it was created
                    if (builder != null) {
                        // Set up the arrays
                        final String[] filenames = resources.getStringArray(
                        		filesResId);
                        final String[] titles = resources.getStringArray(
                        		titlesResId);
                        final String[] descriptions = resources.getStringArray(
                        		descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(
                        		trackTypesResId);
                        // Copy the playlist's properties to the builder
                        builder.author = playlist.author;
                        builder.imageUrl = playlist.imageUrl;
                        builder.subtitle = playlist.subtitle;
                        builder.folder = playlist.folder;
                        // Expand the playlist
                        expanded = builder.addTracks(filenames, titles, descriptions,
                        		trackTypes).build();
                    }
    			}
    		}
            
            // A cancelled build wins over any result, so a playlist built before the cancel took
            // effect is discarded.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        // Broadcast
    			broadcastError(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Pass the expanded playlist on to the audio service
                AudioService.onPlaylistExpanded(expanded);
    			
                if (expanded != null) {
    				broadcastPlaylistExpanded(expanded);
                }

                // Save the expanded playlist to file if the user wants to
                if (saveAfterExpanding) {
                    // The status changes to SAVING and then to SAVED or ERROR_SAVING, replacing
                    // EXPANDED.
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
	            // Broadcast on ERROR channel
				broadcastError(null, playlistId);
            }
            
            return;
        }
        
        if ("com.lanlevan.podcast.Radio257192.PlaylistManager.action.SAVE".equals(action)) {
            // A null current playlist makes savePlaylist report ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            final Playlist playlist = currentPlaylist;

            // Save the current playlist
            savePlaylist(playlist,
            		intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME"));
            
            return;
        }

        // The cancel work is done in onStartCommand, so nothing is left to do by the time it
        // arrives in the queue.
        if ("com.lanlevan.podcast.Radio257192.PlaylistManager.action.CANCEL".equals(action)) {
        	return;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // Check for CANCEL request
        if (intent != null &&
                "com.lanlevan.podcast.Radio257192.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so this takes
            // effect while a job is still running on the worker thread.
            cancelRequested = true;
            
            // Abort any load in progress
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // Abort any build in progress
            if (builder != null) {
            	builder.cancel();
            }

            stopSelf();
        }
        
        // IntentService queues the intent for onHandleIntent in super, so this call must stay,
        // CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
    

	/**
	 * Broadcast a notification to registered interested listeners that a
     * playlist save was successful
     *
	 * @param filename Name of file to which playlist was saved
     */
	private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        // The action URI
        intent.setAction("com.lanlevan.podcast.Radio257192.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // Default category
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the file name
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        
        // Broadcast the message
        broadcaster.sendBroadcast(intent);
	}

    /**
	 * Save status to shared preferences
	 */
    private void saveStatusPref(final String key, final PlaylistStatus status) {
		// Get the preferences object
		final SharedPreferences prefs = getSharedPreferences(
				"com.lanlevan.podcast.Radio257192.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			// Edit the object
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				// The constant name is stored so readStatus can parse it with valueOf.
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
    }

	/**
	 * Broadcast an error notification to registered interested listeners
	 *
	 * @param filename to which playlist being saved/loaded (potentially
     * {@code null})
     * @param playlistId of playlist being expanded (potentially {@code null})
     */
	private void broadcastError(final String filename,
			final String playlistId) {
        // STATUS is read from the field, so callers must call setStatus before broadcastError, as
        // every caller does.
        final Intent intent = new Intent();
        // The action URI
        intent.setAction("com.lanlevan.podcast.Radio257192.PlaylistManager.broadcast.ERROR");
        // Default category
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the status
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
        // Optional filename to which current playlist is being saved
        if (filename != null) {
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        }
        // Optional ID of playlist being expanded
        if (playlistId != null) {
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        // Broadcast the message
        broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast a notification to registered interested listeners that a
     * playlist has been loaded
     *
	 * @param filename Name of file from which playlist was loaded
     * @param playlist {@code Playlist} loaded
     */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent intent = new Intent();
        // The action URI
        intent.setAction("com.lanlevan.podcast.Radio257192.PlaylistManager.broadcast.PLAYLIST_LOADED");
        // Default category
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Set this as the current playlist for this class
    	currentPlaylist = playlist;
        // Add the file name
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        // Add the playlist ID
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        
        // Broadcast the message
        broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast a notification to registered interested listeners that a
     * Playlist has NOT been loaded
     *
	 * @param filename Name of file that could not provide a playlist
     */
	private void broadcastPlaylistNotLoaded(final String filename) {
        // The status here may be STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failed load.
        final Intent intent = new Intent();
        // The action URI
        intent.setAction("com.lanlevan.podcast.Radio257192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // Default category
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the status
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
        // Add the file name
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        
        // Broadcast the message
        broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast a notification to registered interested listeners that a
     * playlist has been expanded
     *
     * @param playlist expanded {@code Playlist}
     */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        // The action URI
        intent.setAction("com.lanlevan.podcast.Radio257192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // Default category
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Set this as the current playlist for this class
    	currentPlaylist = playlist;
        // Add the playlist ID
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        
        // Broadcast the message
        broadcaster.sendBroadcast(intent);
	}

}
