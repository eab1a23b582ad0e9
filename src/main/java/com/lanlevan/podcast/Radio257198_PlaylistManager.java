/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and announces each result through local broadcasts. Each step sets a status that is kept
 * both in a field and in SharedPreferences, so the static isLoading/isExpanding/isSaving checks
 * work from any context without a service instance. The playlist in use is held in a static field;
 * the LOAD and EXPAND paths replace it just before they broadcast, and EXPAND and SAVE read it.
 * CANCEL is handled in onStartCommand, which sets flags on the loader or expander that the running
 * intent checks once its long step returns.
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

public class Radio257198_PlaylistManager extends IntentService {
	
	/**
	 * Shared by the action and broadcast names; the extra keys below are built from the package
	 * name instead, so they lack the "Radio257198" segment.
	 */
	public static String prefix() {
		return "com.lanlevan.podcast.Radio257198.PlaylistManager.";
	}

	public static final String ACTION_LOAD = prefix() + "action.LOAD";
	public static final String ACTION_EXPAND = prefix() + "action.EXPAND";
	public static final String ACTION_SAVE = prefix() + "action.SAVE";
	public static final String ACTION_CANCEL = prefix() + "action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = prefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = prefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = prefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = prefix() + "broadcast.ERROR";
    
    /**
     * Keys are built once, from the package name and the class, when the class is first loaded.
     */
    public static final String EXTRA_FILENAME = Radio257198_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = Radio257198_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = Radio257198_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = Radio257198_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID = Radio257198_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = Radio257198_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = Radio257198_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = Radio257198_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = Radio257198_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * This preferences file holds only the persisted status, under PREFS_STATUS.
     */
    public static final String PREFS_FILE_NAME = "com.lanlevan.podcast.Radio257198.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";
    
    private static final long MILLISEC_PER_DAY = 86400000L;
    
    /**
     * Static, so it outlives each service instance; it is replaced by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    
    /**
     * Returns UNKNOWN when the preferences or the key are absent; a stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains(PREFS_STATUS)) {
        		status =  PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
	}
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so one status answers both
     * checks.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
        		|| (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
        		|| (status == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257198_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The age limit is MILLISEC_PER_DAY * 0 = 0, and loadPlaylist applies an age check only
		// when the limit is above 0, so these loads never come back STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MILLISEC_PER_DAY * 0);
		return intent;
	}

	public Radio257198_PlaylistManager() { super("Radio257198_PlaylistManager"); }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader is left alone, so a save in progress is not marked
    	// cancelled.
    	if ((status != PlaylistStatus.SAVING)
    			&& (loader != null)
    			&& (loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if ((expander != null)
    			&& (expander.isBuilding() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// With no extra the limit is one day; a positive limit enables the stale check in
    			// loadPlaylist.
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISEC_PER_DAY);
    			Playlist newPlaylist = null;
    			if ((filename != null) && !"".equals(filename)) {
    				newPlaylist = loadPlaylist(filename, maxAgeMillis);
    				// Cancellation is checked only after loadPlaylist returns, whether it came
    				// through the flag, the loader or an expander left over from an earlier
    				// intent.
    				if (cancelled
    				|| ((loader != null) && loader.isCancelled())
    				|| ((expander != null) && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    				return;
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			// A null playlist without cancellation sends the not-loaded broadcast with the
    			// status that says why, e.g. STALE or NOT_FOUND; a failed load leaves the status
    			// at LOADING.
    			if (newPlaylist != null) {
					broadcastPlaylistLoaded(filename, newPlaylist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			final Playlist oldPlaylist = getCurrentPlaylist();
    			Playlist newPlaylist = null;
    			if (oldPlaylist != null) {
    				final String playlistId = oldPlaylist.id;
	    			// Each resource id defaults to 0 when the extra is missing and is passed
	    			// straight to getStringArray.
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename passes the empty-string test, so the save can be attempted,
	    			// and savePlaylist then ends in ERROR_SAVING.
	    			final boolean saveAfterExpanding = !"".equals(filename)
	    					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, oldPlaylist.id);
	    				return;
	    			} else if (oldPlaylist != null) {
	    				final Resources resources = getResources();
	    				if (resources != null) {
	    					// The builder takes the old id, title and metadata, then appends
	    					// tracks from the four parallel string arrays.
	    					expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
	    					if (expander != null) {
	    						String[] files = resources.getStringArray(filesResId);
	    						String[] titles = resources.getStringArray(titlesResId);
	    						String[] descriptions = resources.getStringArray(descriptionsResId);
	    						String[] trackTypes = resources.getStringArray(trackTypesResId);
	    						expander.subtitle = oldPlaylist.subtitle;
	    						expander.folder = oldPlaylist.folder;
	    						expander.author = oldPlaylist.author;
	    						expander.imageUrl = oldPlaylist.imageUrl;
	    						newPlaylist = expander
	    								.addTracks(files, titles, descriptions, trackTypes)
	    								.build();
	    					}
	    				}
	    			}
	    			// A cancel from onStartCommand can arrive while build() runs; its result is
	    			// then dropped.
	    			if ((expander != null) && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    				return;
	    			}
	    			if (newPlaylist != null) {
	    				// Status turns EXPANDED before anyone is told; a later save overwrites it
	    				// with SAVING and then SAVED or ERROR_SAVING.
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// broadcastPlaylistExpanded below is what replaces currentPlaylist.
	    				AudioService.onPlaylistExpanded(newPlaylist);
	    				broadcastPlaylistExpanded(newPlaylist);
	    				if (saveAfterExpanding) {
	    					savePlaylist(newPlaylist, filename);
	    				}
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			// Saves whatever getCurrentPlaylist holds; a null playlist or filename ends in
    			// ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			final Playlist oldPlaylist = getCurrentPlaylist();
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(oldPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// handled in onStartCommand
    		}
    	}
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread for every start, so a cancel reaches a load or expand that
    	// is still running. The cancelled flag stays set for the rest of this instance, and the
    	// intent still goes to super, where it is queued and then ignored.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is kept in the field so that a cancel or onDestroy can reach it. Every path but
	 * success ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
    	if ((playlist != null)
    	&& ((filename != null)
    			&& !"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
				loader.save(Radio257198_PlaylistManager.this, filename);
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
     * The clock is read before the file is loaded, and the age is now minus the stored timestamp.
     * With a one-day limit, a playlist saved 25 hours ago gives 90000000 > 86400000, so it is
     * STALE and null is returned. A negative age, meaning a timestamp in the future, also counts
     * as stale. FileNotFoundException is caught before IOException because it is the subclass.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	    	try {
				final long nowMillis = System.currentTimeMillis();
				loader.load(Radio257198_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long loadedMillis = loader.timestamp;
					final long elapsedMillis = nowMillis - loadedMillis;
					if ((maxAgeMillis > 0)
					&& ((elapsedMillis < 0) || (elapsedMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.read(Radio257198_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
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
	 * Keeps the field and the preferences in step; commit writes synchronously on this thread.
	 */
	private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	putStatus(PREFS_STATUS, status);
    }
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			currentPlaylist = newPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = newPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when known, so receivers must allow for either
		// to be missing.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
			    editor.putString(key, value.name());
			    editor.commit();
			}
		}
	}
}
