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
 * Requests are handled one at a time on a single worker thread. CANCEL is the exception:
 * onStartCommand() acts on it on the main thread, so it can flag work that is already running.
 */
public class Radio257212_PlaylistManager extends IntentService {
	
	// The broadcastManager handles the broadcast notifications announcing to
	// the rest of the application that the loading, expanding, or saving of a
	// playlist is taking place or has taken place.
	private LocalBroadcastManager broadcastManager;
	
	// The PlaylistLoader is used to load and save the playlist file in the
	// worker thread, not the main UI thread.
	private volatile Playlist.PlaylistLoader loader;
	
	// The PlaylistBuilder is used to fully expand each item in the playlist
	// with title, description, track type, and filename. It executes in the
	// worker thread, not the main UI thread.
	private volatile Playlist.PlaylistBuilder expander;
	
	// Set once a cancel request has been received.
	private volatile boolean cancelled;
	
	// The current / last playlist that was loaded, expanded or set. The expand
	// and save actions work on this playlist.
	private static Playlist currentPlaylist;
	
	// Keeps track of the current status of any long-running operation,
	// such as loading, expanding or saving a playlist. setStatus() also
	// persists it to the shared preferences, from where readStatus() reads it.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* Public interface for placing requests on this IntentService thread */
	
	static Intent createLoadIntent(Context context, String filename) {
		// The action string must equal getActionPrefix() + "action.LOAD". The extra keys use a
		// different prefix, so receivers must use these exact strings.
		Intent intent = new Intent("com.lanlevan.podcast.Radio257212.PlaylistManager.action.LOAD", null, context,
				Radio257212_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		// A value of 0 disables the age check, because loadPlaylist() tests it only when it is
		// greater than 0. If the extra is missing, onHandleIntent() uses one day instead.
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no age limit
		return intent;
	}
	
	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied is used to name the worker thread,
	 * which is important only for debugging.
	 */
	public Radio257212_PlaylistManager() {
		super("Radio257212_PlaylistManager");
	}
	
	/**
	 * Load the playlist from the filename supplied. If a max age in milliseconds
	 * is supplied, the file must be younger than this age, or null will be returned
	 * from this method. The playlist returned is not fully expanded.
	 * @param filename The filename to load.
	 * @param maxAgeMillis The maximum age that the file can be, in milliseconds.
	 * @return The partially loaded playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the file's age is measured from when the
				// request started.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// On a cancelled or failed load, null is returned without changing the status.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeMillis = nowMillis - loader.timestamp;
					// A negative age, meaning a modification time in the future, also counts as
					// stale. With a limit of 86400000 and a file modified 90000000 ms ago, the
					// result is STALE and null is returned.
					if ((maxAgeMillis > 0) && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist); // Tell AudioService that a playlist has been loaded.
					}
				}
			} catch (FileNotFoundException ex) {
				// This catch must come before the IOException one. FileNotFoundException is a
				// subclass, and the compiler rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Return the last known status of the playlist manager.
	 * @param ctx The application context.
	 * @return The PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		// The name must match the one in saveStatus().
		SharedPreferences prefsObject = ctx.getSharedPreferences("com.lanlevan.podcast.Radio257212.PlaylistManager", Context.MODE_PRIVATE);
		if (prefsObject != null && prefsObject.contains("STATUS")) {
			String statusName = prefsObject.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException if the stored name matches no constant,
			// for example after an enum constant is renamed.
			retVal = PlaylistStatus.valueOf(statusName);
		}
		return retVal;
	}
	
	/**
	 * Help to form unique action keys for this class's actions.
	 */
	public static String getActionPrefix() {
		// Actions and broadcasts use this prefix. The extra keys do not.
		return "com.lanlevan.podcast.Radio257212.PlaylistManager.";
	}
	
	/**
	 * The field is static, so it outlives a service instance. EXPAND and SAVE both read it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to the filename supplied.
	 * @param playlist The Playlist to save.
	 * @param filename The filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, writes nothing. It ends in ERROR_SAVING
		// and an error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Record the status member field, and write the status to the shared
	 * preferences store.
	 * @param newStatus The status being set.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is persisted so the static isXxx() queries can read it without a service
		// instance.
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Write a PlaylistStatus value to the shared preferences store.
	 * @param key The preferences key.
	 * @param status The status to write.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.lanlevan.podcast.Radio257212.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus() sees the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determine whether the playlist manager is currently in expand mode.
	 * As long as the status value has been persisted, this method will
	 * properly return the state.
	 * @return True if it's expanding, false if not.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determine whether the playlist manager is currently in load or
	 * expand mode. As long as the status value has been persisted, this
	 * method will properly return the state.
	 * @return True if it's loading or expanding, false if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determine whether the playlist manager is currently in save or
	 * expand mode. As long as the status value has been persisted, this
	 * method will properly return the state.
	 * @return True if it's saving or expanding, false if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * This one casts the broadcast that the playlist has been saved, and provides the
	 * filename it was saved as.
	 * @param filename The filename the playlist was saved as.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * This one casts the broadcast regarding an error status, and
	 * provides a filename and/or playlist-id if necessary.
	 * @param filename The filename, or null.
	 * @param playlistId The playlist id, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field as it is now, so callers must call setStatus() before
		// broadcasting an error.
		broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Called immediately after the service process's context has
	 * been initiated.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast goes through this manager, so broadcasts are only possible after
		// onCreate().
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called immediately before the service process is destroyed.
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not cancelled, so a save in progress runs on
		// during destroy.
		if (!(status == PlaylistStatus.SAVING)) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isBuilding() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lanlevan.podcast.Radio257212.PlaylistManager.action.LOAD".equals(action)) { // We are commanded to load a playlist.
				// LOADING is set before the filename is checked, so isLoadingOrExpanding() reports
				// true as soon as a load begins.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The cancel flags are checked after the load because onStartCommand() can set
				// them on the main thread while loading runs. Nothing shown ever clears cancelled,
				// so every later LOAD on this instance ends here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist() get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why no playlist came back: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed or was cancelled.
					broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.lanlevan.podcast.Radio257212.PlaylistManager.action.EXPAND".equals(action)) { // We are commanded to expand the current playlist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				boolean playlistNeedsSaving = false;
				String filename = "";
				int titlesResId = 0;
				String[] titles = null;
				int filesResId = 0;
				String[] files = null;
				int descriptionsResId = 0;
				String[] descriptions = null;
				int trackTypesResId = 0;
				String[] trackTypes = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing resource-id extra yields 0. getStringArray(0) then throws
					// Resources.NotFoundException, which is not caught here.
					filesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
					// Only an empty filename forces no save. A null filename still reads the flag,
					// and savePlaylist() then rejects it with ERROR_SAVING.
					playlistNeedsSaving = (("".equals(filename)) ? false :
						intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.subtitle = playlist.subtitle;
								expander.imageUrl = playlist.imageUrl;
								// The four arrays are passed in the order files, titles,
								// descriptions, track types.
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled mid-build from onStartCommand() or
					// onDestroy(), so this check comes before the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist); // Tell AudioService that a playlist has been expanded.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast.
							// A later SAVE or EXPAND works on this version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (playlistNeedsSaving) {
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lanlevan.podcast.Radio257212.PlaylistManager.action.SAVE".equals(action)) { // We are commanded to save the current playlist.
				// savePlaylist() sets SAVING again, or ERROR_SAVING if there is no current
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.lanlevan.podcast.Radio257212.PlaylistManager.action.CANCEL".equals(action)) { // We are commanded to cancel the service.
				// Don't do anything here. onStartCommand() already set the
				// cancelled member and stopped the service.
			}
		}
	}
	
	/**
	 * This method is called for every start command passed to this service.
	 */
	@SuppressWarnings("javadoc")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.lanlevan.podcast.Radio257212.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// This runs on the main thread. The volatile fields let the worker thread see the
				// flags.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() is called without a start id, so requests still queued are not
				// guaranteed to be handled.
				this.stopSelf();
			}
		}
		
		// The super call still queues this intent for onHandleIntent(), where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
