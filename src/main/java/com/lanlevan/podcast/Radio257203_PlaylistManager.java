/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. LOAD reads a file through a PlaylistLoader
 * and puts the result in the static currentPlaylist. EXPAND builds a new playlist from four
 * string-array resources, and SAVE writes currentPlaylist to a file. CANCEL is caught in
 * onStartCommand on the main thread, where it sets flags and cancels the active loader or builder,
 * and the worker checks those afterwards. Every status change goes both to a volatile field and to
 * shared preferences, which the static helpers read from other components.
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

public class Radio257203_PlaylistManager extends IntentService
{
	/**
	 * Set for every load or save; volatile because onStartCommand and onDestroy use it from the
	 * main thread while the worker runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives any one service instance; EXPAND and SAVE read it, and a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Its name goes into the STATUS extra of error and not-loaded broadcasts, so it must be set
	 * before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Radio257203_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio257203_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress, the loader is left alone so the file write is not marked
		// cancelled; the builder is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isBuilding()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.lanlevan.podcast.Radio257203.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours. createLoadIntent passes 0, and 0
				// turns off the age check in loadPlaylist.
				long maxAgeMilliseconds = intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// A loader still reporting loading after load returned counts as cancelled,
					// and so does a builder cancelled during an earlier EXPAND.
					if (cancelled || (loader != null && loader.isLoading()) || this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						// It stays LOADING when the loader reported failure without an exception.
						if (playlist == null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", fileName);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", fileName);
								broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if ("com.lanlevan.podcast.Radio257203.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the last loaded or expanded playlist; if there is none, the
				// error broadcast carries neither a file name nor an id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = playlistToExpand.id;
					// Each id defaults to 0, so callers must supply all four for getStringArray to
					// find a resource.
					int filesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFileName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
					// A null file name passes this test because "".equals(null) is false, but
					// savePlaylist then rejects it with ERROR_SAVING after EXPANDED has already
					// been broadcast.
					boolean saveExpandedPlaylist = !"".equals(saveFileName) && intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							// Kept in a field so a CANCEL arriving mid-build can reach it through
							// onStartCommand.
							this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (this.expander != null)
							{
								String[] entries = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.title = playlistToExpand.title;
								this.expander.subtitle = playlistToExpand.subtitle;
								this.expander.imageUrl = playlistToExpand.imageUrl;
								this.expander.author = playlistToExpand.author;
								// Header fields are copied from the source playlist before the
								// tracks are added; a null result from build leads to
								// ERROR_EXPANDING below.
								expandedPlaylist = this.expander.addTracks(entries, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist finished while a
					// cancel arrived is thrown away.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced and before the broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast "playlist expanded"...
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so status then moves to
						// SAVING and on to SAVED or ERROR_SAVING, and each outcome is broadcast
						// separately.
						if (saveExpandedPlaylist)
						{
							savePlaylist(expandedPlaylist, saveFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.lanlevan.podcast.Radio257203.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing or empty file name ends in ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String saveFileName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, saveFileName);
			}
			else if ("com.lanlevan.podcast.Radio257203.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Only a save that succeeds returns early; a bad argument or an IOException falls through to
	 * ERROR_SAVING and an error broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String saveFileName)
	{
		if (playlist != null && saveFileName != null && !"".equals(saveFileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a CANCEL during the save marks this loader cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, saveFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(saveFileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFileName, null);
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The CANCEL intent is still passed on and later reaches the empty branch in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ("com.lanlevan.podcast.Radio257203.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Example: maxAgeMilliSeconds is 86400000 and the file timestamp is 30 hours old, so the age
	 * is 108000000, which is greater than the maximum, and the result is STALE and null. A
	 * timestamp in the future gives a negative age and is also STALE. A max age of 0 or less skips
	 * the check, and read is called only once the age passes.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSeconds)
	{
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null)
		{
			return null;
		}
		try
		{
			long requestedAt = System.currentTimeMillis();
			loader.load(this, playlistFileName);
			if (loader.isLoading() || loader.hasFailed())
			{
				return null;
			}
			// The request time is taken before load, so time spent loading does not add to the
			// age.
			final long ageMilliSeconds = requestedAt - loader.timestamp;
			if (maxAgeMilliSeconds > 0 && (ageMilliSeconds < 0 || ageMilliSeconds > maxAgeMilliSeconds))
			{
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist loadedPlaylist = loader.read(this);
			this.setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
			return loadedPlaylist;
		}
		catch (FileNotFoundException e)
		{
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * The volatile field serves this instance; the persisted copy serves readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		this.writeStatus("STATUS", newStatus);
	}

	private void writeStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences("com.lanlevan.podcast.Radio257203.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(statusKey, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.lanlevan.podcast.Radio257203.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Matches the action and broadcast names; extra keys use the shorter
	 * "com.lanlevan.podcast.PlaylistManager." prefix instead.
	 */
	public static String actionPrefix()
	{
		return "com.lanlevan.podcast.Radio257203.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent loadIntent = new Intent("com.lanlevan.podcast.Radio257203.PlaylistManager.action.LOAD", null, context, Radio257203_PlaylistManager.class);
		loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", playlistFileName);
		// A max age of 0 means the file is accepted however old it is.
		loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included; the file name and playlist id are added only when
		// they are non-null.
		broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String saveFileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", saveFileName);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These read the persisted status, so they work without a service instance, but they return
	 * the last stored value, which may come from a run that has already ended.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
