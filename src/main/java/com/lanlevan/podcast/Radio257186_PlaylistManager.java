/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every stage goes through setStatus, which keeps the status in
 * memory and also commits it to private shared preferences, so the static readStatus helpers can
 * answer without an instance. A loaded or expanded playlist becomes the static current playlist,
 * and EXPAND and SAVE read it, so they need an earlier load or a call to setCurrentPlaylist.
 * CANCEL is handled in onStartCommand on the main thread: it sets the cancelled flag and marks the
 * active loader and builder cancelled while the worker may still be busy.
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

public class Radio257186_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; a successful load or expansion replaces
	 * it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Holds the last value passed to setStatus; broadcastError and PLAYLIST_NOT_LOADED send its
	 * name, so setStatus must run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because the worker thread replaces it on each load or save while onStartCommand and
	 * onDestroy read it and set its state from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Kept after building so a later CANCEL or onDestroy can reach the builder and cancel it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set in onCreate; every broadcast goes through it, so none can be sent before onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/** 
	 * Set to true when a CANCEL action arrives.
	 */
	private volatile boolean cancelled;
	
	public Radio257186_PlaylistManager() {
		super("Radio257186_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", 
				null, context, Radio257186_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, and also when the loader was
	 * cancelled or failed without throwing; in that last case the status stays LOADING. Example:
	 * saved at 1000, now 5000, so age 4000; with a max age of 3000 the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The clock is read before load() runs, so the time spent loading does not count
				// toward the age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = currentTimeMillis 
							- playlistLoader.timestamp;
					
					/* 
					 * With a positive maxAgeMillis, a playlist saved in the
					 * future or longer ago than that is stale.
					 */
					if (maxAgeMillis > 0L && 
							(ageMillis < 0L || 
							ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before handleLoadPlaylist sets it as
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Uses the same preferences file and key as writeStatus and falls back to UNKNOWN when the key
	 * is absent; Enum.valueOf throws IllegalArgumentException if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.lanlevan.podcast.Radio257186.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Every action and broadcast name is this prefix plus a suffix, for example the prefix
	 * followed by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.lanlevan.podcast.Radio257186.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and goes straight to
	 * ERROR_SAVING plus an error broadcast. On success the early return skips that path; an
	 * IOException falls through to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is assigned first, so a broadcast sent right after this call reports the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);	
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + 
				"broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				"com.lanlevan.podcast.Radio257186.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (settings == null) {
			return;
		}
		
		SharedPreferences.Editor editor = settings.edit();
		
		if (editor == null) {
			return;
		}
		
		// Stored as the enum name so readStatus can turn it back with valueOf.
		editor.putString(key, status.name());

		/*
		 * commit() writes synchronously, so the status is current at once.
		 */
		editor.commit();
	}
	
	/**
	 * The filename and id extras are added only when non-null; the STATUS extra is the current
	 * in-memory status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + 
				"broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so any component with a context can check progress
	 * without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING the loader is left untouched so a save in progress keeps its state; a
		// loader still loading or saving otherwise has its state set to CANCELLED directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isLoading() ||
					playlistLoader.isSaving()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isBuilding() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The constant is on the left, so a null action just fails every comparison.
			if ((getActionPrefix() + 
					"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
				// The 86400000 ms (24 hours) default applies only when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra(
						"com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// The error broadcast carries the filename only if it is non-null, so an empty
				// name is still included.
				if (filename != null && !"".equals(filename)) {
					handleLoadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + 
					"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = getCurrentPlaylist();
				
				final String playlistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;
				final boolean saveAfterExpanding;
				
				// Expansion starts from the current playlist; without one the intent ends with
				// ERROR_EXPANDING.
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Any resource-id extra that is missing comes back as 0.
					filesResId = intent.getIntExtra(
							"com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra(
							"com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra(
							"com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra(
							"com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(
							"com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					} else
						saveAfterExpanding = intent.getBooleanExtra(
								"com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist playlist = null;
				
				// The flag is checked only once, before building; a CANCEL that arrives during
				// building reaches the builder through cancel() and is caught by the check after
				// building.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, 
									sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] extendedFiles = resources.getStringArray(filesResId);
								String[] extendedTitles = resources.getStringArray(titlesResId);
								String[] extendedDescriptions = resources.getStringArray(descriptionsResId);
								String[] extendedTrackTypes = resources.getStringArray(trackTypesResId);
								// The builder is constructed with only id and title, so the
								// remaining metadata is copied from the source playlist.
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.subtitle = sourcePlaylist.subtitle;
								playlistExpander.source = sourcePlaylist.source;
								
								playlist = playlistExpander.addTracks(extendedFiles, 
										extendedTitles, extendedDescriptions, 
										extendedTrackTypes).build();
								
							}
						}
					}
				}
				
				// Cancellation is checked before the result, so even a fully built playlist is
				// dropped if the builder was cancelled.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// Order: status EXPANDED, AudioService notified, current playlist replaced,
					// PLAYLIST_EXPANDED broadcast, then the optional save of the new playlist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + 
								"broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(
								"com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + 
					"action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again itself, then moves the status to SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), 
						intent.getStringExtra(
						"com.lanlevan.podcast.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + 
					"action.CANCEL").equals(action)) {
				// does nothing
			}
		}
	}

	/**
	 * Any of the three cancellation signals turns the result into CANCELLED_LOADING, even when a
	 * playlist was read.
	 */
	private void handleLoadPlaylist(final String filename, final long maxAgeMillis) {
		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	
		// Report the result only if nothing was cancelled meanwhile.
		if (!cancelled && 
				(playlistLoader == null || !playlistLoader.isCancelled()) && 
				(playlistExpander == null || !playlistExpander.isCancelled())) {
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + 
							"broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(
							"com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra(
							"com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// A null playlist yields PLAYLIST_NOT_LOADED carrying the status loadPlaylist left
				// behind: STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + 
						"broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra(
						"com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		} else {
			// This replaces whatever status loadPlaylist set.
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// the worker is still handling earlier intents; stopSelf then asks the service to stop,
		// and onDestroy runs its own cancellation checks.
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").
					equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued like any other intent.
		return super.onStartCommand(intent, flags, startId);
	}
}
