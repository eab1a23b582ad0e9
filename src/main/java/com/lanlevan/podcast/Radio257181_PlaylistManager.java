/*
 * Runs playlist requests on a background thread: it loads a playlist file, expands it with tracks
 * from string-array resources, saves it, or cancels work already in progress, and reports each
 * outcome as a local broadcast. LOAD reads a file through a Playlist.PlaylistLoader, checks how
 * old it is, and puts the result in the static sharedPlaylist. EXPAND builds a new playlist from
 * that shared one and can then save it, and SAVE writes the shared playlist to a file. Every phase
 * change goes through setStatus, which also writes the status to private SharedPreferences, so
 * other components can read it through getStoredStatus. CANCEL is handled in onStartCommand, so it
 * takes effect while earlier work is still running.
 */
package com.lanlevan.podcast;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257181_PlaylistManager extends IntentService
{
	/**
	 * Holds the most recently loaded or expanded playlist. EXPAND and SAVE read it, so they depend
	 * on an earlier LOAD or setSharedPlaylist call in the same process.
	 */
	private static Playlist sharedPlaylist;

	private static final String COM_LANLEVAN_PODCAST_EXTRA_PREFIX = "com.lanlevan.podcast.PlaylistManager.extra.";

	private static final String
		ACTION_LOAD = getActionPrefix() + "action.LOAD",
		ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
		ACTION_SAVE = getActionPrefix() + "action.SAVE",
		ACTION_CANCEL= getActionPrefix() + "action.CANCEL",

		BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR",

		EXTRA_FILENAME = COM_LANLEVAN_PODCAST_EXTRA_PREFIX + "FILENAME",
		EXTRA_MAX_AGE = COM_LANLEVAN_PODCAST_EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_STATUS = COM_LANLEVAN_PODCAST_EXTRA_PREFIX + "STATUS",
		EXTRA_PLAYLIST_ID = COM_LANLEVAN_PODCAST_EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_FILES_RES_ID = COM_LANLEVAN_PODCAST_EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = COM_LANLEVAN_PODCAST_EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = COM_LANLEVAN_PODCAST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = COM_LANLEVAN_PODCAST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = COM_LANLEVAN_PODCAST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",

		PLAYLIST_MANAGER = "com.lanlevan.podcast.Radio257181.PlaylistManager";

	/**
	 * Action and broadcast names are built from this prefix, so a receiver filtering on them must
	 * use the same string.
	 */
	public static String getActionPrefix() {
		return "com.lanlevan.podcast.Radio257181.PlaylistManager.";
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader store;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only in onStartCommand and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio257181_PlaylistManager()
	{
		super("Radio257181_PlaylistManager");
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast( broadcast );
	}

	/**
	 * Carries the current status name, so receivers can tell which phase failed and why.
	 */
	private void broadcastError(String filename, String playlistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name() );
		if( filename != null ) broadcast.putExtra(EXTRA_FILENAME, filename);
		if( playlistId != null ) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast( broadcast );
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string is always written from
	 * an enum name() in storeStatus, so valueOf can turn it back into the constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if( settings != null && settings.contains( "STATUS" ) )
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name() ));
		return status;
	}

	/**
	 * A max age of 0 means loadPlaylist never treats the file as stale. An intent that leaves the
	 * extra out gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257181_PlaylistManager.class );
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, (long)0 );
		return intent;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Radio257181_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or hits an IO error,
	 * and sets the matching status. After a cancel or a hasFailed result the status stays LOADING,
	 * as the caller set it. Example: maxAge is 86,400,000 (one day) and the file is 25 hours old,
	 * so age is 90,000,000, which is more than maxAge; the result is STALE and null. A timestamp
	 * in the future gives a negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The loader is kept in a field, so onStartCommand and onDestroy can mark it cancelled
		// while load runs.
		store = new Playlist.PlaylistLoader();
		if( store != null ) {
			try {
				// The current time is read before loading, so the time spent reading the file is
				// not added to the age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if( !store.isCancelled() && !store.hasFailed() ) {
					final long lastModified = store.timestamp;
					final long age = now - lastModified;
					//If 0, never consider the playlist stale.
					if (maxAge > 0L && (age < 0 || age > maxAge)) {
						setStatus( PlaylistStatus.STALE );
					}
					else {
						playlist = store.read(this);
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, null filename or empty filename skips straight to ERROR_SAVING. On success
	 * the method returns early after the SAVED broadcast. An IOException falls through to the same
	 * error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if( store != null ) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-flight loader is cancelled unless the status says a save is running, so a save is
		// left to finish while the service is torn down.
		if( status != PlaylistStatus.SAVING && this.store != null && (this.store.isLoading() || this.store.isSaving()) ) {
			this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isBuilding() ) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String
					action = intent.getAction();

			if ( ACTION_LOAD.equals(action) ) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the default is one day, unlike createLoadIntent, which
				// passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS );
				Playlist playlist = null;
				if( filename != null && !"".equals(filename) ) {
					playlist = loadPlaylist( filename, maxAge );
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation takes priority even when a playlist was loaded. The expander is
				// checked too, because an earlier EXPAND in this instance may have left a
				// cancelled builder behind.
				if( cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if( playlist != null ) {
					if( playlist != null ) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so a receiver that
						// calls getSharedPlaylist sees the new one.
						sharedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( broadcast );
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader reported failure without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name() );
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast( broadcast );
				}
			}
			else if( ACTION_EXPAND.equals( action ) ) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist
						source = sharedPlaylist;
				if( source != null ) {
					final String
							playlistId = source.id;
					Playlist
						expandedPlaylist = null;
					// A missing extra reads as 0, and the later getStringArray calls are made with
					// these values as given.
					final int
						filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ),
						titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 ),
						descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 ),
						trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String
						filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. savePlaylist then rejects it
					// and broadcasts ERROR_SAVING.
					final boolean
						saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							;

					// Checking here stops a cancelled request before the resource arrays are read
					// and the build starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id );
						return;
					}
					else if( source != null ) {
						final Resources resources = this.getResources();
						if( resources != null ) {
							expander = new Playlist.PlaylistBuilder(source.id, source.title );
							if (expander != null ) {
								String
										files[] = resources.getStringArray(filesResId),
										titles[] = resources.getStringArray(titlesResId),
										descriptions[] = resources.getStringArray(descriptionsResId),
										trackTypes[] = resources.getStringArray(trackTypesResId);
								expander.title = source.title;
								expander.author = source.author;
								expander.subtitle = source.subtitle;
								expander.imageUrl = source.imageUrl;

								expandedPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// A cancelled builder wins over any result it returned, and the playlist ID
					// captured earlier is reported.
					if (expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if( expandedPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded( expandedPlaylist );
						if( expandedPlaylist != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one, so a later SAVE
							// writes the expanded version.
							sharedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							broadcastManager.sendBroadcast( broadcast );
						}
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if( ACTION_SAVE.equals( action ) ) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				final Playlist source = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(source, filename);
			}
			else if( ACTION_CANCEL.equals( action ) ) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			final String
					action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so these flags
			// reach work already running on the worker thread. super is still called, so the
			// cancel intent is queued as well, and onHandleIntent ignores it.
			if( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if (this.store != null ) {
					this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null ) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field serves this instance, while the stored copy is what the static is... checks read,
	 * so both are always updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status );
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is on disk before the next
				// step or broadcast that follows setStatus.
				editor.commit();
			}
		}
	}

}
