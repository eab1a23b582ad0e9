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
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it takes effect while earlier work is still
 * running. Each status is also written to shared preferences so the static is* checks can read it
 * from other components.
 */
public class Radio257206_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes these and onDestroy and onStartCommand read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Only CANCEL sets this and nothing clears it, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so the playlist outlives the service instance; EXPAND and SAVE work on it, and the
	 * this.loadedPlaylist assignments below also write this field.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio257206_PlaylistManager()
	{
		super("Radio257206_PlaylistManager");
	}
	
    /**
     * Creates an intent for loading a playlist, from the context and fileName, with no maximum age
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257206.PlaylistManager.action.LOAD", null, context,
        		Radio257206_PlaylistManager.class);
        
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", fileName);
        
        // A max age of 0 turns off the staleness check. Without the extra, onHandleIntent uses
        // 86400000 ms (24 h) instead.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }
	
	/**
	 * Initialize the playlist loader for the given file and, if a maximum age is given, check that
	 * the stored playlist is not older than that age.
	 * @param maxAgeMillis
	 * 		The maximum age of the playlist in milliseconds.
	 * @return The loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
			return playlist;
		
		try
		{
			// Taken before loading, so time spent in load() is not counted in the playlist's age.
			final long now = System.currentTimeMillis();
			
			loader.load(this, fileName);
			 
			if ( !loader.isCancelled() && !loader.hasFailed() )
			{
				// Example: with a max age of 86400000 and a timestamp 25 h old, the age is
				// 90000000, which is too old, so the playlist is STALE and null is returned. A
				// negative age means the timestamp is in the future, and that is treated as stale
				// too. If the loader was cancelled or failed without throwing, no status is set
				// here and it stays LOADING.
				long playlistAge = now - loader.timestamp;
				
				// A playlist older than the maximum age is marked stale and not used.
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.read(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before the PLAYLIST_LOADED broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * @return PlaylistStatus last stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Must use the same preferences name as writeStatus.
		SharedPreferences prefs = context.getSharedPreferences
		(
				"com.lanlevan.podcast.Radio257206.PlaylistManager",
				Context.MODE_PRIVATE
		);
		
		if (prefs != null)
		{
			// A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored
			// text is not a PlaylistStatus name.
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf
				(
						prefs.getString
						(
								"STATUS", PlaylistStatus.UNKNOWN.name()
						)
				);
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.lanlevan.podcast.Radio257206.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to a file using the specified filename.
	 * @param playlist
	 * 		The playlist to be saved.
	 * @param fileName
	 * 		The name of the file.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, a null file name or an empty file name skips straight to ERROR_SAVING
		// and the error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(fileName);
					
					// Returning here keeps a successful save from reaching the error path below.
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it. Callers must call setStatus
		// before broadcastError.
		this.status = status;
		
		writeStatus("STATUS", status);
	}
	
	/**
	 * Notifies the playlist has been saved with a broadcast intent.
	 * @param fileName
	 * 		The name of the file.
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
        Intent intent = new Intent();
        
        intent.setAction("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_SAVED");
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", fileName);
        
        this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Stores the status of the playlist in the shared preferences.
	 * @param key
	 *      The preference key to store the status under
	 * @param status
	 *      The status to store
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences
		(
				"com.lanlevan.podcast.Radio257206.PlaylistManager",
				Context.MODE_PRIVATE
		);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				
				// commit() is synchronous, so the stored status is current before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error intent carrying the current status.
	 * @param fileName
	 *      The name of the file for the playlist
	 * @param playlistId
	 *      The id of the playlist
	 */
	private void broadcastError(String fileName, String playlistId)
	{
        Intent intent = new Intent();
        
        intent.setAction("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.ERROR");
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
        
        if (fileName != null)
        	intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", fileName);
        
        if (playlistId != null)
        	intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        this.broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Indicates whether the PlaylistManager is currently expanding.
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether the PlaylistManager is currently loading or expanding.
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether the PlaylistManager is currently saving or expanding.
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy()
	{
		// Cancel a running loader unless a save is in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()) )
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Cancel a running expansion
		if (expander != null && (expander.isRunning() || expander.isBuilding()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.lanlevan.podcast.Radio257206.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before the file name is checked, so an empty name goes
				// LOADING, then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
				
				final long maxAgeMillis = intent.getLongExtra
				(
						"com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
				);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(fileName, null);
				}
				else
				{
					// Blocking call until the playlist has been loaded
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					
					// Checked only after loading returns. An expander left cancelled by an earlier
					// EXPAND in this instance also makes this load report CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							
					        broadcast.setAction("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        // Writes the static field, which later EXPAND and SAVE intents and
					        // getLoadedPlaylist read.
					        this.loadedPlaylist = loadedPlaylist;
					        
					        broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", fileName);

					        broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					        
					        this.broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Reached for STALE, NOT_FOUND and ERROR_LOADING, and with LOADING when
						// the loader failed without an exception. The STATUS extra tells them
						// apart.
						final Intent broadcast = new Intent();
						
						broadcast.setAction("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
				        
				        broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", fileName);
				        
				        this.broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.lanlevan.podcast.Radio257206.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist current = Radio257206_PlaylistManager.this.loadedPlaylist;
				
				// EXPAND needs a playlist set earlier by LOAD or setLoadedPlaylist.
				if (current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
				}
				
				final String playlistId = current.id;
				
				final Resources resources = getResources();
				
				// All four ids must be supplied. The default 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				final String fileName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
				
				// A null file name still passes this check, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra
				(
						"com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false
				);
				
				Playlist expandedPlaylist = null;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, current.id);
					
					return;
				}
				else if (current != null && resources != null)
				{
					this.expander = new Playlist.PlaylistBuilder(current.id, current.title);
					
					if (expander != null)
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// The builder only takes id and title, so the remaining metadata is copied
						// over by hand.
						expander.subtitle = current.subtitle;
						expander.folder = current.folder;
						expander.author = current.author;
						expander.imageUrl = current.imageUrl;
						
						// Blocking call until the playlist has been expanded
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the expanded playlist. loadedPlaylist is replaced only below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						final Intent broadcast = new Intent();
						
						broadcast.setAction("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        this.loadedPlaylist = expandedPlaylist;
				        
				        broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				        
				        this.broadcaster.sendBroadcast(broadcast);
					}
					
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, fileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			}
			else if ("com.lanlevan.podcast.Radio257206.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = Radio257206_PlaylistManager.this.loadedPlaylist;
				
				String fileName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, fileName);
			}
			else if ("com.lanlevan.podcast.Radio257206.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent may be null here.
		final String action = intent != null ? intent.getAction() : null;
		
		// Handled here so cancellation does not wait behind queued intents. stopSelf ends the
		// service, onDestroy then runs, and intents still in the queue are not handled.
		if ("com.lanlevan.podcast.Radio257206.PlaylistManager.action.CANCEL".equals(action))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
