/*
 * Runs playlist jobs on a background worker: loading a saved playlist file, expanding the current
 * playlist with tracks drawn from string-array resources, and saving it back. The Intent's action
 * picks the job, and results go out as local broadcasts that carry the filename, the playlist id
 * or the status name. Each status change is kept in a field and also written to private
 * SharedPreferences, so the static helpers can report progress from other components without a
 * reference to the service. Load, expand and save share the static current playlist, so expand and
 * save only have input after a load or setLoadedPlaylist. Cancel requests are caught in
 * onStartCommand and flag whichever loader or builder is in use.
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

public class Radio257194_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty,
	 * and can be read through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or flag them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel request, this stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields only so that cancellation and onDestroy can reach the loader or builder that
	 * the worker is using.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;


	/**
	 * Built from getActionPrefix, which returns a literal, so the call is safe during static field
	 * initialisation.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_FILES_RES_ID =
		"com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_PLAYLIST_ID =
		"com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_TITLES_RES_ID =
		"com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Holds a PlaylistStatus constant's name(), which readers can turn back into the enum with
	 * valueOf.
	 */
	static final String EXTRA_STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";

	static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";

	private static final String STATUS = "STATUS";

	private static final String PREFS_NAME = "com.lanlevan.podcast.Radio257194.PlaylistManager";


	public Radio257194_PlaylistManager() {

		// The name given to super is used for the worker thread.
		super(Radio257194_PlaylistManager.class.getSimpleName());

		return;
	}


	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist. If that extra were
	 * missing, onHandleIntent would fall back to 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(
		final Context context, final String filename) {

		final Intent intent =
			new Intent(ACTION_LOAD, null, context, Radio257194_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns null on cancellation, failure, stale data, a missing file or an I/O error. Only the
	 * last three set a status, so the caller inspects storage to detect cancellation.
	 */
	private Playlist loadPlaylist(
		final String filename, final long maxAgeMillis) {

		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return null;
		}

		try {
			// The time is read before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			final long now = System.currentTimeMillis();

			storage.load(this, filename);

			if (storage.isCancelled() ||
				storage.hasFailed()) {

				return null;
			}

			// Example: with maxAgeMillis 86400000, a file stamped 90000000 ms ago is marked STALE.
			// A timestamp in the future gives a negative age and is also marked STALE. A max age
			// of 0 or less accepts any age.
			final long age = now - storage.timestamp;

			if ((maxAgeMillis > 0L) &&
				((age < 0L) || (age > maxAgeMillis))) {

				setStatus(PlaylistStatus.STALE);
				return null;
			}

			final Playlist playlist = storage.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}


	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			final String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}


	public static String getActionPrefix() {
		return "com.lanlevan.podcast.Radio257194.PlaylistManager.";
	}


	/**
	 * Lets a caller supply the playlist that expand and save will work on without loading it from
	 * a file.
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Radio257194_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}


	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * That broadcast includes the filename only if it is not null.
	 */
	private void savePlaylist(
		final Playlist playlist, final String filename) {

		if ((playlist == null) ||
			(filename == null) ||
			"".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}

		try {
			storage.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (final IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		return;
	}


	private void setStatus(final PlaylistStatus status) {

		this.status = status;
		// The prefs write uses commit(), which is synchronous, so readStatus sees the new value as
		// soon as this returns.
		saveStatus(STATUS, status);

		return;
	}


	private void broadcastPlaylistSaved(final String filename) {

		final Intent intent = new Intent();
		// This action string equals BROADCAST_PLAYLIST_SAVED.
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

		return;
	}


	private void saveStatus(final String key, final PlaylistStatus status) {

		final SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}

		return;
	}


	/**
	 * The broadcast carries the current status name, so callers must call setStatus before calling
	 * this method.
	 */
	private void broadcastError(final String filename, final String playlistID) {

		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(intent);

		return;
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	/**
	 * These helpers read the stored status rather than the field, so they work from any
	 * ContextWrapper, even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}


	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		return;
	}


	@Override
	public void onDestroy() {

		// A loader is not flagged while status is SAVING, so a write in progress is allowed to
		// finish.
		if ((status != PlaylistStatus.SAVING) &&
			((storage != null) && (storage.isLoading() || storage.isSaving()))) {

			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((expander != null) &&
			(expander.isBuilding() || expander.isRunning())) {

			expander.cancel();
		}

		super.onDestroy();

		return;
	}


	/**
	 * IntentService calls this on its worker thread, one intent at a time, in the order received.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Load a playlist.

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) ||
				"".equals(filename)) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// This check runs after the load, so a cancellation that arrives mid-load is reported
			// as CANCELLED_LOADING, even if a playlist was read.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			if (cancelled ||
				((storage != null) && storage.isCancelled()) ||
				((expander != null) && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {

				if (playlist != null) {

					final Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The playlist is stored before the broadcast, so receivers that call
					// getLoadedPlaylist already see it.
					loadedPlaylist = playlist;
					bcIntent.putExtra(EXTRA_FILENAME, filename);
					bcIntent.putExtra(
						EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcIntent);
				}

				return;
			}

			// The status sent here is the one set by loadPlaylist (STALE, NOT_FOUND or
			// ERROR_LOADING). It is still LOADING if the loader reported failure without throwing.
			final Intent bcIntent = new Intent();
			bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcIntent.putExtra(EXTRA_STATUS, status.name());
			bcIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bcIntent);

			return;
		}
		else if (ACTION_EXPAND.equals(action)) {
			// Expand the loaded playlist from resource arrays into a fully formed Playlist.

			setStatus(PlaylistStatus.EXPANDING);

			// Expanding needs a current playlist. Without one, the error broadcast carries neither
			// a filename nor an id.
			Playlist basePlaylist = loadedPlaylist;
			if (basePlaylist != null) {

				final String playlistID = basePlaylist.id;

				// Get our input parameters.
				final int filesResID =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResID =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResID =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check. If the save flag is true, savePlaylist
				// then reports ERROR_SAVING.
				final boolean save = (!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Do our work. Expand it.
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else {
					if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander =
								new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

							if (expander != null) {
								final String[] tracks =
									resources.getStringArray(filesResID);
								final String[] titles =
									resources.getStringArray(titlesResID);
								final String[] descriptions =
									resources.getStringArray(descsResID);
								final String[] trackTypes =
									resources.getStringArray(typesResID);

								// These fields are copied by hand because the builder constructor
								// only takes the id and the title.
								expander.author = basePlaylist.author;
								expander.subtitle = basePlaylist.subtitle;
								expander.folder = basePlaylist.folder;
								expander.imageUrl = basePlaylist.imageUrl;
								playlist =
									expander
										.addTracks(tracks, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}

				// The expansion may have been cancelled meanwhile.
				if ((expander != null) &&
					expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				if (playlist != null) {

					final Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded playlist replaces the base one, so a later ACTION_SAVE writes
					// the expanded version.
					loadedPlaylist = playlist;
					bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcIntent);
				}

				// Saving comes after the expanded broadcast, so receivers hear of the expansion
				// before the save result.
				if (save) {
					savePlaylist(playlist, filename);
					return;
				}

				return;
			}

			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		else if (ACTION_SAVE.equals(action)) {
			// Save a Playlist.

			setStatus(PlaylistStatus.SAVING);

			savePlaylist(
				loadedPlaylist,
				intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().

		}

		return;
	}


	/**
	 * This runs on the main thread before the intent is queued, so it can flag a job that
	 * onHandleIntent is running. super still queues the cancel intent, and onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(
		final Intent intent, final int flags, final int startId) {

		if ((intent != null) &&
			ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, where IntentService quits its worker looper, so
			// requests not yet started are dropped.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
