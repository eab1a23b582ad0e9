/*
 * Runs playlist work off the main thread as an IntentService: each LOAD, EXPAND or SAVE intent is
 * handled in turn on the worker thread, and its outcome is announced through local broadcasts
 * carrying the filename, the playlist id or the status name. Progress is kept as a PlaylistStatus
 * both in a field and in a private SharedPreferences entry, so the static getStatus and is...
 * helpers can answer from any component without a handle on the service. The loaded or expanded
 * playlist lives in a static field that EXPAND and SAVE read, so both report an error until a LOAD
 * or setCurrentPlaylist has supplied one. CANCEL is acted on in onStartCommand on the main thread,
 * which flags the running loader or builder.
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

public class Radio257191_PlaylistManager extends IntentService
{
	/**
	 * Shared by the action names and, through BROADCAST_PREFIX, by the broadcast names;
	 * getActionPrefix hands it out to callers.
	 */
	private static final String ACTIONS_PREFIX = "com.lanlevan.podcast.Radio257191." +
			"PlaylistManager.";

    private static final String EXTRAS_PREFIX = "com.lanlevan.podcast.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTIONS_PREFIX + "broadcast.";

    public static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public final static String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = 
            EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = 
            EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS =
            EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file holding the persisted status under the key STATUS_PK.
     */
    private final static String STATUS_PIS = "com.lanlevan.podcast.Radio257191.PlaylistManager";
    private final static String STATUS_PK = "STATUS";

    /**
     * 24 * 3,600,000 = 86,400,000 ms; used only when a LOAD intent carries no max-age extra.
     */
    private final static long DEF_MAX_AGE_MILLISECS = 24 * 3600000;	// 24 hours

    /**
     * Static, so it outlives a single intent and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; it is replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    // long-running task can set this to query their status
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared in this class; LOAD and EXPAND both check it.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast goes through it, so results stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio257191_PlaylistManager()
    {
        super("Radio257191_PlaylistManager");
    }

    /*
     * Creates an Intent for ACTION_LOAD with extras
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent =
            new Intent(ACTION_LOAD, null, context, Radio257191_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist accept the file whatever its age, so intents built
    	// here never end as STALE.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /*
     * Load the playlist.
     * It will not be loaded if it it older than maxAge.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader was cancelled or failed, no status is set here and null is
                // returned.
                if (!loader.isCancelled()
                  && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000 and
                    // the file is read; at 25 hours old it becomes STALE and null is returned. A
                    // timestamp later than now gives a negative age and is also treated as stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
					    // AudioService hears of the playlist before onHandleIntent stores it in
					    // currentPlaylist and broadcasts it.
					    AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(STATUS_PIS,
          Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_PK)) {
            String statusStr =
                pref.getString(STATUS_PK, PlaylistStatus.UNKNOWN.name());
            // Reverses the name() written by writeStatusPref.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTIONS_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onDestroy and onStartCommand see this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
            	loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning skips the error tail below; an IOException falls through to it.
				return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // commit writes synchronously, so the static helpers see the new status as soon as
        // setStatus returns.
        writeStatusPref(STATUS_PK, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences pref =
            getSharedPreferences(STATUS_PIS, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id)
    {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed, for example ERROR_SAVING against
		// CANCELLED_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
		broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader is left running while the status is SAVING, so a save in progress is not marked
    	// cancelled; an active load, or a save under any other status, is.
    	if (status != PlaylistStatus.SAVING
      	  && loader != null && (loader.isSaving() || loader.isLoading())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
    	if (expander != null && (expander.isRunning() || expander.isBuilding())) {
        	expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding answers true for the whole load.
                setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
            	} else {
            		Playlist playlist = loadPlaylist(filename, maxAge);
        	        // Three cancellation sources are checked: the CANCEL flag, the loader and a
        	        // builder left from an earlier EXPAND.
        	        if (!cancelled && (loader == null || !loader.isCancelled())
		              && (expander == null || !expander.isCancelled())) {
		                if (playlist != null) {
		            	    if (playlist != null) {
			                    Intent broadcast = new Intent();
			                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                    // Stored before the broadcast, so a receiver calling
			                    // getCurrentPlaylist gets the new playlist.
			                    currentPlaylist = playlist;
				    		    broadcast.putExtra(EXTRA_FILENAME, filename);
				    		    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				                broadcastManager.sendBroadcast(broadcast);
		            	    }
		                } else {
			                Intent broadcast = new Intent();
			                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                // Status here is STALE, NOT_FOUND or ERROR_LOADING.
			                broadcast.putExtra(EXTRA_STATUS, status.name());
    		    		    broadcast.putExtra(EXTRA_FILENAME, filename);
			                broadcastManager.sendBroadcast(broadcast);
		                }
			        } else {
			    	    // Reached after a cancel even if the load itself produced a playlist,
			    	    // which is then dropped.
			    	    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(filename, null);
			        }
		        }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	// Works on the static playlist as it was when this intent started.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
		            String id = playlist.id;
		            Playlist newPlaylist = null;
                    Resources resources;

		            // filenames is required
		            int filenamesId =
		              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesId = 
		              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsId = 
		              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesId = 
		              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty filename disables saving whatever the extra says; a null filename
		            // with the flag set still reaches savePlaylist, which reports ERROR_SAVING.
		            boolean saveAfterExpanding = !"".equals(filename) &&
		              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            // A CANCEL that arrived before this point ends the expand without building
		            // anything.
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
		            } else if (playlist != null
		              && (resources = getResources()) != null
		              && (expander =
		                new Playlist.PlaylistBuilder(playlist.id, playlist.title)) != null) {

		                String[] filenamesArray = resources.getStringArray(filenamesId);
		                String[] titlesArray = resources.getStringArray(titlesId);
		                String[] descriptionsArray = resources.getStringArray(descriptionsId);
		                String[] trackTypesArray = resources.getStringArray(trackTypesId);

		                // The builder copies the source playlist's folder and details before the
		                // tracks are added.
		                expander.folder = playlist.folder;
		                expander.subtitle = playlist.subtitle;
		                expander.author = playlist.author;
		                expander.imageUrl = playlist.imageUrl;
			                newPlaylist =
		                  expander.addTracks(filenamesArray, titlesArray,
		                    descriptionsArray, trackTypesArray).build();
		            }
		            // A cancelled builder wins over any result it produced, so a cancelled expand
		            // never replaces currentPlaylist.
		            if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
		            } else if (newPlaylist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(newPlaylist);
	                    
			            if (newPlaylist != null) {
			                Intent broadcast = new Intent();
			                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                // Replaced before the broadcast so receivers read the expanded
			                // playlist.
			                currentPlaylist = newPlaylist;
				    		broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				            broadcastManager.sendBroadcast(broadcast);
			            }
		                // Runs after the EXPANDED broadcast; the status then moves on to SAVING
		                // and on to SAVED or ERROR_SAVING.
		                if (saveAfterExpanding) {
			            	savePlaylist(newPlaylist, filename);
		                }
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
		            }
            	} else {
	            	// No playlist to expand, so the error carries neither filename nor id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	// savePlaylist checks the playlist and filename itself and sets the final status.
            	savePlaylist(currentPlaylist,  intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each request arrives, before it is queued, so it can reach
        // work the worker thread is already doing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
       			expander.cancel();
            }
            stopSelf();
        }
    
        
    	// The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
    	// with it.
    	return super.onStartCommand(intent, flags, startId);
	}

}
