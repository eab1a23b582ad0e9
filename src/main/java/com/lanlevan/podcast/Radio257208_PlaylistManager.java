/*
 * Runs as a background service that loads, expands and saves one shared playlist when it receives
 * action intents, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the action. LOAD goes through loadPlaylist, EXPAND builds a new playlist from four resource
 * string arrays on top of the current one, and SAVE writes the current playlist through
 * savePlaylist. Every status change passes through setStatus, which also stores it in
 * SharedPreferences, so the static helpers can answer from any component. CANCEL is acted on in
 * onStartCommand on the calling thread, so it can mark the in-flight loader and builder cancelled
 * while the worker is still busy.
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

/**
 * IntentService handles queued intents one at a time on a single worker thread, so a LOAD sent
 * behind an EXPAND waits until the expansion finishes.
 */
public class Radio257208_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.lanlevan.podcast";
	/**
	 * The preferences name doubles as the action prefix, so ACTION_LOAD expands to PREFS_NAME +
	 * ".action.LOAD".
	 */
	private static final String PREFS_NAME = PACKAGE + ".Radio257208.PlaylistManager";
	private static final String ACTION_PREFIX = PREFS_NAME + ".";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, without the class-specific
	 * segment.
	 */
	public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These four are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the current playlist outlives any one service instance; LOAD and EXPAND replace
	 * it and SAVE writes it.
	 */
	private static Playlist playlist;

	public Radio257208_PlaylistManager() {
		super("Radio257208_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, whereas a LOAD intent
	 * without this extra gets ONE_DAY.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Radio257208_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled load. For example, with maxAgeMillis
	 * 86,400,000 and a file timestamp two days old, age is 172,800,000, which exceeds the limit,
	 * so the status becomes STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);

				// On cancel or failure no status is set here, and it stays LOADING; onHandleIntent
				// then sorts out the cancel case.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before onHandleIntent stores it in the
						// static field and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Needs a non-null playlist and a non-empty filename, or it reports ERROR_SAVING. It replaces
	 * the loader field, so a later CANCEL or onDestroy acts on this save's loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * 86,400,000 ms, the default max age for LOAD intents that omit the max-age extra.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

	/**
	 * The field feeds the broadcasts, and the stored copy feeds readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name goes with the error, so receivers can tell which stage failed;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes before returning, so a readStatus call made right after setStatus sees the new
	 * value.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	// Reads the last status stored by the service
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Without a stored value the result is UNKNOWN; a stored name must match a PlaylistStatus
		// constant for valueOf to accept it.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setCurrentPlaylist(Playlist current) {
		playlist = current;
	}

	/**
	 * These checks read the stored status, so callers need no reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// *** Service methods ***

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING; any builder still building
		// or running is cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isBuilding() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// Status is set to LOADING before the filename is checked, so observers see the attempt
		// even if it fails at once.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					Radio257208_PlaylistManager.ONE_DAY);
			
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);

				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// The cancel check follows the load, so a cancelled run broadcasts ERROR with
			// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED, even when a playlist was returned.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);

				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before sending, so receivers calling getPlaylist see
					// the new playlist.
					Radio257208_PlaylistManager.playlist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// The status passed along here is STALE, NOT_FOUND or ERROR_LOADING, or still
				// LOADING when the loader failed without throwing.
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = Radio257208_PlaylistManager.playlist;
			if (playlist != null) {
				String id = playlist.id;
				Playlist expandedList = null;

				// Each id must name a string array resource; a missing extra yields 0, which is
				// not a valid resource id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descStringsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean saveAfterExpanding = false;
				// Only an empty filename skips this flag. A null filename still reads it, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder takes id, title, author, subtitle, folder and imageUrl from
						// the current playlist, while its tracks come from the four arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String [] files = resources.getStringArray(filesResId);
							String [] titles = resources.getStringArray(titlesResId);
							String [] descs = resources.getStringArray(descStringsResId);
							String [] types = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							builder.author = playlist.author;
							builder.subtitle = playlist.subtitle;
							builder.folder = playlist.folder;
							builder.imageUrl = playlist.imageUrl;
							expandedList = builder
									.addTracks(files, titles, descs, types)
									.build();
						}
					}
				}
				// Covers a cancel from onStartCommand that arrives while build is running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);

					return;
				}

				if (expandedList != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedList);

					if (expandedList != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the shared playlist means a later SAVE intent writes the
						// expanded list.
						Radio257208_PlaylistManager.playlist = expandedList;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs inside this same intent, so its SAVED or ERROR broadcast
					// follows PLAYLIST_EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedList, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);

					return;
				}
			} else {
				// With no current playlist there is no id to report, so the error carries neither
				// id nor filename.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the last LOAD or EXPAND produced, or what setCurrentPlaylist set;
			// savePlaylist sets SAVING again.
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while
	 * onHandleIntent is busy. The cancelled flag stays set for the rest of this instance's life.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		// The CANCEL intent is still queued here, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
