/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static currentPlaylist that other code can read and replace. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * readStatus and the isLoading, isExpanding and isSaving helpers can query progress from any
 * Context. Outcomes go out as local broadcasts whose EXTRA_STATUS carries that status. A cancel
 * intent is handled in onStartCommand on the main thread: it sets a flag and cancels the active
 * loader or builder, and the worker checks for this after its step returns.
 */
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
import com.lanlevan.podcast.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio257197_PlaylistManager extends IntentService 
{
	/**
	 * Key under which setStatus stores the status name in the PREFS_NAME preferences.
	 */
	private	static final	String	STATUS_PREF = "STATUS";
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile	PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent, after which it stays true for the rest of this service
	 * instance's life; load and expand both check it.
	 */
	private	volatile	boolean			cancelled;

	/**
	 * Static, so it outlives a single service instance; expand reads it, so an expand needs a
	 * prior successful load or a setCurrentPlaylist call.
	 */
	private	static	Playlist	currentPlaylist;
	
	private	LocalBroadcastManager broadcastManager;
	
	/**
	 * Points at the loader of the latest load or save, so cancel and onDestroy act on whichever
	 * one is running.
	 */
	private	volatile	PlaylistLoader	loader;
	/**
	 * Builder of the current expand, kept in a field so cancel and onDestroy can stop it
	 * mid-build.
	 */
	private	volatile	PlaylistBuilder	expander;
	
	public Radio257197_PlaylistManager()
	{
		super("Radio257197_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, since every outcome is reported through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone so the save can finish; otherwise an
		// active load or save is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isLoading() || loader.isSaving())
			{
				loader.state = LoadState.CANCELLED;
			}
		}
		
		if ((expander != null))
		{
			if (expander.isBuilding() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
		{
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra a saved playlist may be at most one day old; createLoadIntent
			// passes 0, which accepts any age.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
			
			// An empty or missing name fails at once with ERROR_LOADING; when the name was null,
			// the error broadcast carries no filename extra.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// A cancel from any of three sources (the flag, the loader or the builder) overrides
			// the result, so a playlist read just before a cancel is dropped and CANCELLED_LOADING
			// is broadcast instead, even though loadPlaylist has already passed it to
			// AudioService.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
			{
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent	loaded = new Intent();
						loaded.setAction(ACTION_BROADCAST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only here, after cancellation has been
						// ruled out.
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loaded);
					}
				}
				else
				{
					// A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or
					// left LOADING after a failed load; that status goes out in EXTRA_STATUS.
					Intent	notLoaded = new Intent();
					notLoaded.setAction(ACTION_BROADCAST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expand works on the playlist kept from the last load; with none, it reports
			// ERROR_EXPANDING with no extras.
			Playlist playlist = currentPlaylist;
			Playlist	expanded = null;
			
			if (playlist != null)
			{
				final String 	playlistId = playlist.id;
				// These four extras are IDs of string-array resources; getStringArray throws
				// Resources.NotFoundException for an ID that names no such array, including the
				// default 0.
				int				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int				descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int				typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String			saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty save name turns saving off, but a null name with the flag set still
				// reaches savePlaylist. For example, FILENAME absent and SAVE_AFTER_EXPANDING true
				// give saveAfter true, so ERROR_SAVING is broadcast after EXPANDED.
				boolean			saveAfter = "".equals(saveAsFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				// A cancel that arrived before the build starts ends the request here, before any
				// builder is created.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expanded = null;
					return;
				}
				else
				{
					if (playlist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							// The new builder takes its id and title from the current playlist,
							// and its other header fields are copied below, so only the track list
							// changes.
							expander = new PlaylistBuilder(playlist.id, playlist.title);
							
							if (expander != null)
							{
								String[]	files = res.getStringArray(filesResId);
								String[]	titles = res.getStringArray(titlesResId);
								String[]	desc = res.getStringArray(descResId);
								String[]	types = res.getStringArray(typesResId);
								
								expander.subtitle = playlist.subtitle;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.folder = playlist.folder;
								
								expanded = expander
									.addTracks(files,  titles, desc, types)
									.build();
							}
							
						}
					}
				}
				
				// Checked before the result, so a cancelled build reports CANCELLED_EXPANDING
				// whatever build returned.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist, before playlist is replaced
					// on the next step.
					AudioService.onPlaylistExpanded(expanded);
					
					playlist = expanded;
					
					if (playlist != null)
					{						
						Intent	done = new Intent();
						done.setAction(ACTION_BROADCAST_EXPANDED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(done);
					}
					
					// Saving comes after the EXPANDED broadcast, so receivers hear of the expanded
					// playlist before SAVED or a save error.
					if (saveAfter)
					{
						savePlaylist(playlist, saveAsFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);		
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whichever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}		
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier request.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = LoadState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stops the service; onDestroy then repeats the cancellation checks on the loader
				// and builder.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it when it reaches it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Preferences file written by setStatus in the service and read by the static helpers from any
	 * Context.
	 */
	private static final String PREFS_NAME = "com.lanlevan.podcast.Radio257197.PlaylistManager";
	
	private static final String	ACTION_PREFIX = "com.lanlevan.podcast.Radio257197.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	
	private static final String ACTION_BROADCAST_PREFIX = "com.lanlevan.podcast.Radio257197.PlaylistManager.broadcast.";
	private static final String ACTION_BROADCAST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.lanlevan.podcast.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Builds an explicit LOAD intent with max age 0, so a saved copy is accepted whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257197_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the leading part shared by ACTION_PREFIX and ACTION_BROADCAST_PREFIX, but not by
	 * EXTRA_PREFIX.
	 */
	public static String getNamePrefix()
	{
		return "com.lanlevan.podcast.Radio257197.PlaylistManager.";
	}
	
	/**
	 * Rejects a null playlist or an empty or null name with ERROR_SAVING. Otherwise it wraps the
	 * playlist in a fresh loader held in the loader field, so it can be cancelled, and writes it,
	 * reporting SAVED or ERROR_SAVING by broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new PlaylistLoader(playlist);
		
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * The status is persisted before callers broadcast, so a receiver that calls readStatus sees
	 * the same value as EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		writeStatusPref(STATUS_PREF, status);
	}	
	
	private void writeStatusPref(String keyName, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);	
		
		if (settings == null)
		{
			return;
		}
		
		SharedPreferences.Editor editor = settings.edit();
		
		if (editor == null)
		{
			return;
		}
		
		editor.putString(keyName, value.name());
		
		// commit writes synchronously on the calling thread, which for every setStatus call here
		// is the worker thread.
		editor.commit();
	}	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before the service has
	 * handled any request.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null)
		{
			if (settings.contains(STATUS_PREF))
			{
				status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Reads status at call time, so callers set the failure status first; a null filename or id
	 * leaves that extra out.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent error = new Intent();
		error.setAction(ACTION_BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			error.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (id != null)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		broadcastManager.sendBroadcast(error);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent saved = new Intent();
		saved.setAction(ACTION_BROADCAST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}	
	
	/**
	 * These static accessors let other components read or replace the playlist that expand and
	 * save work on.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}	
	
	/**
	 * True for LOADING and also for EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		// True for SAVING and also for EXPANDING, even when no save follows the expand.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the stored playlist and applies the age rule, returning null on a cancel, failure,
	 * stale copy or missing file; only a fresh playlist sets FRESH and is handed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();
		
		if (loader == null)
		{
			return null;
		}
		
		try
		{
			// The time is taken before load, so time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			// A cancelled or failed load returns null without changing the status, which stays
			// LOADING.
			if (loader.isCancelled() || loader.hasFailed())
			{
				return playlist;
			}			
			
			// For example, with maxAge of one day (86,400,000 ms) and a file saved two days
			// earlier, age is 172,800,000 ms, so the status becomes STALE and nothing is read.
			long age = now - loader.timestamp;
			
			// A max age of zero accepts a saved playlist of any age
			if (maxAge > 0L)
			{
				// A negative age, from a timestamp later than now, also counts as stale.
				if (age < 0 || age > maxAge)
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}

			playlist = loader.read(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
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
}
