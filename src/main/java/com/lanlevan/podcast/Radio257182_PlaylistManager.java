/*
 * Runs playlist work for the app on the background thread of an IntentService: loading a saved
 * playlist, expanding the current playlist with tracks from string-array resources, and saving it
 * to a file, one queued intent at a time. Each outcome goes out as a local broadcast. Each status
 * change is also written to private shared preferences, so the static query methods can report
 * progress without a service instance. The loaded or expanded playlist is kept in a static field
 * that later EXPAND and SAVE requests read, so one of those requests needs a prior LOAD or
 * setCurrentPlaylist. CANCEL acts at once on the main thread by flagging the running loader or
 * expander.
 */
package com.lanlevan.podcast;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257182_PlaylistManager extends IntentService {
	
	// load
	
	public static final String LOAD = getActionPrefix() + "action.LOAD";
	
	// expand
	
	public static final String EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Extras of an EXPAND request: the four res IDs name string arrays that hold files, titles,
	 * descriptions and track types, and each defaults to 0 when absent.
	 */
	public static final String SAVE_AFTER_EXPANDING = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String FILES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// save
	
	public static final String SAVE = getActionPrefix() + "action.SAVE";
	
	// cancel
	
	public static final String CANCEL = getActionPrefix() + "action.CANCEL";
	
	// loaded
	
	public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries STATUS and FILENAME so receivers can tell a stale file from a missing or unreadable
	 * one.
	 */
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// ongoing errors
	
	public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// extras 
	
	public static final String FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";
	public static final String STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Long extra of a LOAD request; zero or less turns off the age check, and a missing extra
	 * means one day.
	 */
	public static final String MAX_AGE_MILLISECS = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors used
	 * by other components.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; onDestroy and the broadcasts read it instead of the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PREFS = "com.lanlevan.podcast.Radio257182.PlaylistManager";

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context,
				Radio257182_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 skips the staleness check, so a file saved long ago is still read.
		intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio257182_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like isLoading and isSaving, this reads the persisted status, which is whatever the service
	 * last set.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a readStatus call on another thread sees the new value
		// as soon as this returns.
		putStatus("STATUS", this.status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus
						.valueOf(prefs.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}

	}
	
	public Radio257182_PlaylistManager() {		
		super("Radio257182_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a CANCEL reaches the running job
		// instead of waiting behind it; the CANCEL intent is then still queued and does nothing in
		// onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// leave the loader running while a playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// Unlike the loader, a running expander is cancelled even when the status is SAVING.
		if (expander != null) {
			if (expander.isRunning() || expander.isBuilding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// With no MAX_AGE_MILLISECS extra, files older than one day are treated as stale.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over the load result, so even a playlist that was read is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null && loader.isCancelled()))
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(FILENAME, filename);
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status tells receivers why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING if the loader cancelled or failed during
							// load.
							broadcast.putExtra(STATUS, status.name());
							broadcast.putExtra(FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist; if none is set it ends in
				// ERROR_EXPANDING with no IDs in the error broadcast.
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				if (playlist != null) {
					String playlistID = playlist.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A missing filename still enables saving, because "".equals(null) is false;
					// savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] 
								files = res
										.getStringArray(filesResId),
										titles = res
												.getStringArray(titlesResId),
										descriptions = res
												.getStringArray(descriptionsResId),
										trackTypes = res
												.getStringArray(trackTypesResId);
								// The new builder starts without the old playlist's metadata, so
								// these fields are copied before the resource tracks are added.
								expander.author = playlist.author;
								expander.title = playlist.title;
								expander.subtitle = playlist.subtitle;
								expander.imageUrl = playlist.imageUrl;
								newPlaylist = expander
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out and before the
							// current playlist is replaced.
							AudioService.onPlaylistExpanded(newPlaylist);
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
							if (saveAfterExpanding) {
								// The save runs on this same worker thread and moves the status
								// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null one or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			} else if (CANCEL.equals(action)) {
				// already done in onStartCommand()
			}
		}
	}
	
	/**
	 * Only an IOException from the loader counts as a failed save; each result ends with one
	 * broadcast, either PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		boolean error = false;
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the field so CANCEL and onDestroy can reach it while it
			// saves.
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
			} catch (IOException e) {
				error = true;
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or raises an error; the status
	 * tells which, and it stays LOADING after a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so time spent loading does not count toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// a playlist older than maxAge is not read
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only fresh files are read, and AudioService hears about each playlist
						// read here.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it has to be caught first to get its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	// private methods - broadcast

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * STATUS is taken from the status field, so callers set the error status first; FILENAME and
	 * PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Static so the action constants above can call it while the class initializes.
	 */
	public static String getActionPrefix() {
		return "com.lanlevan.podcast.Radio257182.PlaylistManager.";
	}

}
