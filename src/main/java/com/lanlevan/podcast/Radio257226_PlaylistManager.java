/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static isLoading, isSaving and isExpanding checks work
 * without a service instance. A static currentPlaylist carries data between requests: LOAD sets
 * it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is acted on in onStartCommand,
 * before it is queued, by raising flags that the worker checks after each long step.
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

public class Radio257226_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.lanlevan.podcast.Radio257226.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lanlevan.podcast.Radio257226.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lanlevan.podcast.Radio257226.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lanlevan.podcast.Radio257226.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these objects
	 * while onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Kept in step with the copy stored under "STATUS" by setStatus; sendErrorBroadcast and the
	 * not-loaded broadcast read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty;
	 * EXPAND and SAVE requests act on whatever LOAD or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio257226_PlaylistManager() {
		super("Radio257226_PlaylistManager");
	}
	
	/**
	 * All ACTION_ and BROADCAST_ strings start with this prefix; the EXTRA_ keys use a different
	 * prefix and do not match it.
	 */
	public static String getActionPrefix() {
		return "com.lanlevan.podcast.Radio257226.PlaylistManager.";
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
	 * while an expansion runs.
	 */
	static boolean isLoading(ContextWrapper cw) 
	{
		PlaylistStatus status = readStatus(cw);
		boolean rv = (
				status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING
			);
		return rv;
	}

	static boolean isSaving(ContextWrapper cw) 
	{
		PlaylistStatus status = readStatus(cw);
		boolean rv = (
				status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING
			);
		return rv;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so this intent loads the
	 * file whatever its age; DEFAULT_MAX_AGE_MILLISECS applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257226_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails (status stays LOADING), when the file is
	 * stale (STALE), not found (NOT_FOUND) or unreadable (ERROR_LOADING); only a fresh read
	 * returns a playlist.
	 */
	private Playlist loadPlaylist(String fullFilename, long maxAgeMilliseconds) 
	{
		Playlist rv = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			PlaylistStatus errorStatus = null;
			try 
			{
				// Taken before load so that time spent loading is not counted as file age.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, fullFilename);
				if (
						this.playlistFile.isCancelled()
						|| this.playlistFile.hasFailed()
					) 
				{
					//then don't return anything 
				}
				else
				{
					// Example: with the default max age of 86,400,000 and a timestamp 25 hours
					// old, age is 90,000,000, so the file is STALE and nothing is read; a
					// timestamp in the future gives a negative age and is also STALE.
					long millisecondsAge = now - this.playlistFile.timestamp;
					if (
							maxAgeMilliseconds > 0 
							&&
							(
									millisecondsAge < 0 
									|| millisecondsAge > maxAgeMilliseconds
							)
						)
					{
						setStatus(PlaylistStatus.STALE);
					} 
					else 
					{
						rv = this.playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(rv);
					}
				}
			}
			catch (FileNotFoundException fe) 
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null)
			{
				setStatus(errorStatus);
			}
		}
		return rv;
	}
	
	/**
	 * The broadcast carries the current status name, so receivers tell the cause apart; filename
	 * and id are added only when known.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) 
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) 
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any loader
	 * is made.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (
				playlist == null
				|| filename == null
				|| "".equals(filename)
			)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile != null) 
			{
				try {
					this.playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
	
	
	@Override
	public void onDestroy() 
	{
		// Skipped while status is SAVING so a save already under way is allowed to finish writing.
		if (
				this.status != PlaylistStatus.SAVING
				&&
				this.playlistFile != null 
				&&
				(	
						this.playlistFile.isLoading() 
						|| this.playlistFile.isSaving()
				) 
				/* if we are in the middle of saving a file, don't cancel it... */
			)
		{
			this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (
				this.playlistExpander != null
				&& 
				(
						this.playlistExpander.isRunning()
						|| this.playlistExpander.isBuilding()
				)
			)
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fullFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default one-day limit is used only if the sender omitted the extra.
				final long maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS
				);

				if (
						fullFilename == null
						|| "".equals(fullFilename)
					)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fullFilename, null);
				}
				else 
				{
					Playlist loadedPlaylist = this.loadPlaylist(fullFilename, maxAgeMilliseconds);
					
					// Checked after loading because a CANCEL can arrive through onStartCommand
					// while loadPlaylist is running.
					if (
							this.cancelled
							||
							(
									this.playlistFile != null
									&&
									this.playlistFile.isCancelled()
							)
							|| 
							(
								this.playlistExpander != null
								&& 
								this.playlistExpander.isCancelled()
							)
						)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fullFilename, null);
					}
					else 
					{
						// A null result at this point means stale, not found, error or a failed
						// load; the status name in the broadcast says which.
						if (loadedPlaylist == null) 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fullFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else 
						{
							if (loadedPlaylist != null) 
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fullFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
				
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (loadedPlaylist == null) 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null,null);
				}
				else 
				{
					final String playlistId = loadedPlaylist.id;
					
					final int filesArrayId
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename
						= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist later reports ERROR_SAVING for it.
					final boolean saveAfterExpanding
						= (
							!"".equals(filename) 
							&& 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						);
					
					/* we do this up here so when we check later against playlistExpander
					 *    it won't be a false negative: null == null, when in fact
					 *    we cancelled and it wasn't quite set up yet
					 */
					if (this.cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylist.id);
						return;
					}
					else 
					{					
						if (loadedPlaylist != null) 
						{
							Resources resources = getResources();
							if (resources != null) 
							{
								// The expanded playlist keeps the loaded id, title and the
								// metadata copied below, but its tracks come only from the four
								// string-array resources named by the intent.
								this.playlistExpander = new Playlist.PlaylistBuilder(
									loadedPlaylist.id, loadedPlaylist.title
								);
								
								if (this.playlistExpander != null) 
								{
									String[] expandedFiles
										= resources.getStringArray(filesArrayId);
									String[] expandedTitles
										= resources.getStringArray(titlesArrayId);
									String[] expandedDescriptions 
										= resources.getStringArray(descriptionsArrayId);
									String[] expandedTrackTypes 
										= resources.getStringArray(trackTypesArrayId);
	
									this.playlistExpander.subtitle = loadedPlaylist.subtitle;
									this.playlistExpander.folder = loadedPlaylist.folder;
									this.playlistExpander.author = loadedPlaylist.author;
									this.playlistExpander.imageUrl = loadedPlaylist.imageUrl;
									
									expandedPlaylist 
										= this.playlistExpander.addTracks(
											expandedFiles, expandedTitles,
											expandedDescriptions, expandedTrackTypes
										)
										.build();
								}
							}
						}
					}
					
					// Checked after build because onStartCommand may cancel the builder while
					// tracks are being added.
					if (
							this.playlistExpander != null 
							&& 
							this.playlistExpander.isCancelled()
						)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else 
					{
						if (expandedPlaylist != null) 
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) 
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the loaded playlist before broadcasting, so later SAVE
								// requests write the expanded one.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							if (saveAfterExpanding) 
							{								
								// Runs in the same worker pass, so status moves from EXPANDED to
								// SAVING and then SAVED or ERROR_SAVING.
								this.savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				}
			} 
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
				this.savePlaylist(playlist, filename);
			} 
			else if (ACTION_CANCEL.equals(action))
			{
				/* handled in onStartCommand() */
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect at once
	 * instead of waiting behind queued requests; the CANCEL intent itself is still queued and
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Only this assignment sets the flag, so it stays true for the rest of this
				// instance's life.
				this.cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int arithmetic before widening.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Only names written by saveStatus are expected, because any other
	 * stored string makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) 
	{
		SharedPreferences prefs
			= cw.getSharedPreferences("com.lanlevan.podcast.Radio257226.PlaylistManager", Context.MODE_PRIVATE);
		
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		// When nothing has been stored yet, the result is UNKNOWN rather than an exception.
		if (
				prefs != null 
				&&
				prefs.contains("STATUS")
			)
		{
			String statusString = prefs.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()
			);	
			rv = PlaylistStatus.valueOf(statusString);
		}
		return rv;
	}
	
	private void saveStatus(String key, PlaylistStatus status) 
	{
		SharedPreferences prefs
			= 
			getSharedPreferences("com.lanlevan.podcast.Radio257226.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) 
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus calls from
				// other components see the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Every status change goes through here so the field and the stored copy never drift apart.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}
	
	private void sendSavedBroadcast(String filename) 
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Created here because every broadcast method uses it and onHandleIntent only runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
}
