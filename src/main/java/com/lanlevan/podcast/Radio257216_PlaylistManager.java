/*
 * Runs as an IntentService that loads, expands and saves one shared Playlist on its worker thread,
 * one intent at a time. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers such as isLoading can read progress from any Context
 * without reaching the service instance. Results go out as local broadcasts whose extras carry the
 * filename, the playlist id or the status name. A CANCEL intent is caught in onStartCommand on the
 * main thread, where it flags the instance and cancels the active loader or builder; the volatile
 * fields carry those changes over to the worker thread.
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

public class Radio257216_PlaylistManager extends IntentService
{
	// The status of the Playlist manager. Written on each change to save it
	// persistently.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The currently loaded playlist instance
	private static Playlist currentPlaylist;

	// The loader object - when loading is in progress
	private volatile Playlist.PlaylistLoader loader;

	// The builder object - when expanding is in progress
	private volatile Playlist.PlaylistBuilder expander;

	// Whether this manager instance has been cancelled in any way
	private volatile boolean cancelled;

	// The LocalBroadcastManager object
	private LocalBroadcastManager broadcaster;

	// Intent for loading the current playlist instance from a file
	static Intent createLoadIntent(Context context, String filename)
	{
		// The max-age extra is 0, which turns off the staleness check in loadPlaylist; only an
		// intent without this extra gets the one-day default.
		Intent loadPlaylistIntent =
			new Intent("com.lanlevan.podcast.Radio257216.PlaylistManager.action.LOAD", null, context,
			           Radio257216_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		loadPlaylistIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadPlaylistIntent;
	}

	public Radio257216_PlaylistManager()
	{
		super("Radio257216_PlaylistManager");
	}

	// Load a new playlist from the given file
	private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs)
	{
		// Stored in the field before loading so a CANCEL arriving on the main thread can mark it
		// cancelled mid-load.
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		if(null != loader)
		{
			// This local shadows the field and only carries an exception's outcome to setStatus
			// below.
			PlaylistStatus status = PlaylistStatus.UNKNOWN;

			try
			{
				// Time is taken before loading, so age is measured from the start of the request.
				// Example: a timestamp two hours old with a one-day limit gives 7,200,000 ms,
				// under 86,400,000, so the file is read; a timestamp ahead of now gives a negative
				// age and counts as stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed load returns null without a status change, so the status
				// stays LOADING and onHandleIntent reports CANCELLED_LOADING or
				// PLAYLIST_NOT_LOADED.
				if(loader.isCancelled() || loader.hasFailed())
					return playlist;

				// if max age is specified, check if the file is not stale.
				// if found stale, just return null & go on
				if(maxFileAgeMillisecs > 0)
				{
					long age = now - loader.timestamp;
					if(age < 0 || age > maxFileAgeMillisecs)
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				playlist = loader.read(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent assigns currentPlaylist, so at that
				// moment getCurrentPlaylist still returns the previous playlist.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch(FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences("com.lanlevan.podcast.Radio257216.PlaylistManager", Context.MODE_PRIVATE);
		if(null != prefs)
		{
			if(prefs.contains("STATUS"))
			{
				String statusName =
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Matches the action and broadcast names, but not the extra keys, which use
	 * "com.lanlevan.podcast.PlaylistManager.".
	 */
	public static String getPrefix()
	{
		return "com.lanlevan.podcast.Radio257216.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Used by the SAVE action and by EXPAND's auto-save; success ends in SAVED with a
	 * PLAYLIST_SAVED broadcast, while empty input or an IOException ends in ERROR_SAVING with an
	 * ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Raise the error and return if the parameters passed are null/empty
		if(null == playlist
			   || null == filename
			   || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if(null == loader)
			return;

		try
		{
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call from elsewhere right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// persist
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs =
			this.getSharedPreferences("com.lanlevan.podcast.Radio257216.PlaylistManager", Context.MODE_PRIVATE);
		if(null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(null != editor)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field rather than a parameter, so callers set the status first;
	 * filename and playlistId extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
		if(null != filename)
			broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		if(null != playlistId)
			broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so a caller checking either one sees an expand
	 * in progress.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			   || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			   || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onHandleIntent, which sends every broadcast, only runs after
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// A loader still loading or saving is marked CANCELLED, except while the status is SAVING,
		// when it is left untouched.
		if(status != PlaylistStatus.SAVING
			   && null != loader
			   && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if(null != expander && (expander.isBuilding() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, so intents are handled one after another and a long
	 * load delays a later SAVE or EXPAND.
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		if(null == intent)
			return;

		String action = intent.getAction();
		if("com.lanlevan.podcast.Radio257216.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
			// The 86,400,000 ms (one day) default applies only when the intent has no max-age
			// extra.
			final long DAY_MILLI_SECS = 24 * 60 * 60 * 1000L;
			long maxFileAgeMillisecs =
				intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", DAY_MILLI_SECS);
			// The status was already set to LOADING, so an empty filename is recorded as
			// ERROR_LOADING before the error broadcast.
			if(null == filename || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);

			// Checked after loadPlaylist returns, so a cancel that lands after a successful read
			// still keeps the result out of currentPlaylist and reports CANCELLED_LOADING.
			if(cancelled || (null != loader && loader.isCancelled())
					|| (null != expander && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if(null != playlist)
			{
				// Use local broadcasts.
				if(null != playlist)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sending, so a receiver calling getCurrentPlaylist gets the
					// new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			}

			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcast);
			}
		}
		else if("com.lanlevan.podcast.Radio257216.PlaylistManager.action.EXPAND".equals(action))
		{
			// Expanding needs a currentPlaylist; without one, playlist stays null and the branch
			// ends in ERROR_EXPANDING with no playlist id.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String filename = null;
			boolean autoSave = false;

			Playlist oldPlaylist = currentPlaylist;

			if(null != oldPlaylist)
			{
				// Each resource id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for 0, so all four extras are needed.
				int filesArrayId =
					intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayId =
					intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsArrayId =
					intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesArrayId =
					intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");

				// A missing filename is null, which passes this test, so autoSave can still be
				// set; savePlaylist then rejects the null name with ERROR_SAVING.
				if(!"".equals(filename))
					autoSave =
						intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if(null != oldPlaylist)
				{
					Resources resources = getResources();
					if(null != resources)
					{
						// The new playlist takes the old id and title, copies author, folder,
						// subtitle and imageUrl, and gets its tracks from the four resource
						// arrays.
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
						if(null != expander)
						{
							String[] filesArray = resources.getStringArray(filesArrayId);
							String[] titlesArray = resources.getStringArray(titlesArrayId);
							String[] descriptionsArray =
								resources.getStringArray(descriptionsArrayId);
							String[] trackTypesArray =
								resources.getStringArray(trackTypesArrayId);

							expander.author = oldPlaylist.author;
							expander.folder = oldPlaylist.folder;
							expander.subtitle = oldPlaylist.subtitle;
							expander.imageUrl = oldPlaylist.imageUrl;

							playlist =
								expander
									.addTracks(filesArray, titlesArray,
									   descriptionsArray, trackTypesArray)
									.build();
						}
					}
				}
			}

			// Checked after build, so a CANCEL during building discards the result and reports
			// CANCELLED_EXPANDING with the old id.
			if(null != oldPlaylist && null != expander && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}

			if(null != playlist)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);

				// Use local broadcasts.
				if(null != playlist)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}

				// Auto-save moves the status on from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING.
				if(autoSave)
					savePlaylist(playlist, filename);
			}

			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null != oldPlaylist
											 ? oldPlaylist.id : null);
			}
		}
		else if("com.lanlevan.podcast.Radio257216.PlaylistManager.action.SAVE".equals(action))
		{
			// A null currentPlaylist or a missing filename is turned into ERROR_SAVING inside
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;

			String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);
		}
		else if("com.lanlevan.podcast.Radio257216.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy; super.onStartCommand is still called for every intent, CANCEL
	 * included.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(null != intent)
		{
			String action = intent.getAction();
			if("com.lanlevan.podcast.Radio257216.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if(null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(null != expander)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
