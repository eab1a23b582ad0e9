/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. setStatus writes each status to a volatile
 * field and to private SharedPreferences under "STATUS", so the static isLoading, isExpanding,
 * isSaving and readStatus checks work from any component without an instance. The current playlist
 * is a static field set by the loaded and expanded broadcast builders and read by EXPAND and SAVE,
 * so those act on whatever was loaded or set before. CANCEL acts in onStartCommand on the main
 * thread, flagging the loader and expander that the worker checks once its step returns.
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

public class Radio257207_PlaylistManager extends IntentService
{

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes on the worker; broadcasts copy this field into their STATUS extra, so it must be set
     * before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, so a CANCEL or onDestroy marks only the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, by a CANCEL intent; the worker checks it after a load and before
     * building an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance and is shared with getPlaylist and
     * setPlaylist callers.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio257207_PlaylistManager() {
        super("Radio257207_PlaylistManager");
    }

    /**
     * Prefix for action and broadcast names; extra keys use a different prefix without the
     * Radio257207 part.
     */
    public static String getActionPrefix() {
        return "com.lanlevan.podcast.Radio257207.PlaylistManager.";
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well as loading, since an expand can finish with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A missing key gives UNKNOWN; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lanlevan.podcast.Radio257207.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
             String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
             status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone while the status is SAVING, so a save in progress
		// is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isBuilding() || expander.isRunning()))
		    expander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257207.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Missing or empty filename falls through to ERROR_LOADING below.
                final String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // Default maximum age is 86400000 ms, that is 24 × 60 × 60 × 1000, one day;
                // createLoadIntent passes 0 instead, which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                	Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading because a cancelled read still returns normally, with
                    // the result null or set.
                    final boolean cancelled = this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                    	// When loaded is null, the status sent below is whatever loadPlaylist left.
                    	// That is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                    	// loader reported an error without throwing.
                    	if (loaded != null) {
                    		// This also sets currentPlaylist to loaded.
                    		Intent broadcast = broadcastPlaylistLoaded(loaded);
                    		if (broadcast != null) {
                    		    broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                    		    broadcastManager.sendBroadcast(broadcast);
                    		}
                        }
                        else {
                            // Carries the status name so receivers can tell stale, missing and
                            // failed loads apart.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.lanlevan.podcast.Radio257207.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one's id, title and metadata plus
                // tracks from four parallel string-array resources named by the intent extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = getPlaylist();
                String basePlaylistId = null;
                if (source != null) {
                	basePlaylistId = source.id;
	                // Each resource id must be supplied; the 0 default names no resource.
	                final int filesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
	                // Saving needs SAVE_AFTER_EXPANDING set and a filename other than ""; a null
	                // filename still passes here and savePlaylist then reports ERROR_SAVING.
	                boolean save = !"".equals(filename) && intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                Playlist playlist = null;
	                // Snapshot taken before building, so a CANCEL arriving during the build is
	                // seen only through expander.isCancelled() below.
	                final boolean cancelled = this.cancelled;
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, source.id);
	                }
	                else if (source != null) {
	                    Resources res = getResources();
	                    if (res != null) {
	                        expander = new Playlist.PlaylistBuilder(source.id, source.title);
	                        if (expander != null) {
	                            String[] files = res.getStringArray(filesResId);
	                            String[] titles = res.getStringArray(titlesResId);
	                            String[] descriptions = res.getStringArray(descriptionsResId);
	                            String[] trackTypes = res.getStringArray(trackTypesResId);
	                            expander.author = source.author;
	                            expander.imageUrl = source.imageUrl;
	                            expander.subtitle = source.subtitle;
	                            expander.folder = source.folder;
	                            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
   	                                              .build();
	                        }
	                    }
	                }

	                // The !cancelled guard keeps a second error broadcast from going out when the
	                // early cancel branch already sent one.
	                if (!cancelled && expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
	                }
	                else if (playlist != null) {
	                    // Order matters: the status is EXPANDED before AudioService and receivers
	                    // are told, broadcastPlaylistExpanded makes the new playlist current, and
	                    // only then does the optional save move the status on to SAVING and SAVED.
	                    setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
	                    Intent broadcast = broadcastPlaylistExpanded(playlist);
                        if (broadcast != null) {
	                    	broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save) {
	                        savePlaylist(playlist, filename);
	                    }
	                }
	                else if (!cancelled) {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, basePlaylistId);
	                }
                }
                else {
                    // No current playlist to expand, so neither a filename nor a playlist id is
                    // sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.lanlevan.podcast.Radio257207.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // Saves the current static playlist; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(getPlaylist(), filename);
            }
            else if ("com.lanlevan.podcast.Radio257207.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
     * intent is still running on the worker; the CANCEL intent is then still passed to super and
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null && "com.lanlevan.podcast.Radio257207.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null)
            {
                   expander.cancel();
            }
            // stopSelf() with no start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the saved copy is
	 * young enough. With maxAgeMillisecs 86400000 and a timestamp two hours old, age is 7200000,
	 * so it is read and marked FRESH. A timestamp in the future gives a negative age and STALE. A
	 * maxAgeMillisecs of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	PlaylistStatus status = null;
            try {
            	// Taken before load() so the age is measured from when the request started.
            	long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	long age = now - loader.timestamp;
                	if (maxAgeMillisecs <= 0 || (age >= 0L && age <= maxAgeMillisecs)) {
	                    playlist = loader.read(this);
	                    // FRESH is set here, before AudioService is told, while failure statuses
	                    // wait for the single setStatus after the try.
	                    setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
                	}
                	else {
                		status = PlaylistStatus.STALE;
                	}
                }
            }
            catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // A null status, from a cancelled or failed load without an exception, leaves the
            // status as LOADING.
            if (status != null) setStatus(status);
        }
		return playlist;
	}

	/**
	 * Reports ERROR_SAVING for a null playlist or a null or empty filename. Otherwise a new loader
	 * wrapping the playlist replaces the loader field, so a CANCEL targets this save, and success
	 * sets SAVED before the saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

	/**
	 * The field is written first so a broadcast sent afterwards reads the new status even before
	 * the preferences commit finishes.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
	}

    /**
     * Returns null for a null playlist and otherwise makes the playlist current as a side effect;
     * the caller sends the intent.
     */
    private Intent broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = null;
        if (playlist != null) {
        	intent = new Intent();
	        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        }
        return intent;
    }

    /**
     * Same as the expanded builder, also making the playlist current; the LOAD branch adds the
     * filename before sending.
     */
    private Intent broadcastPlaylistLoaded(Playlist playlist) {
        Intent intent = null;
        if (playlist != null) {
        	intent = new Intent();
	        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        }
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either argument may be null and is then left out; the STATUS extra comes from the field, so
     * callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.lanlevan.podcast.Radio257207.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Passes a maximum age of 0, so a saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio257207_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

}
