/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Progress is kept as
 * a PlaylistStatus, which setStatus stores both in a field and in a private preferences file, so
 * other components can poll it through the static getStatus helpers. The static currentPlaylist is
 * shared state: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so they only
 * have something to work on after a load or a setCurrentPlaylist call. A CANCEL intent is caught
 * in onStartCommand on the main thread, which flags and cancels the running loader or builder that
 * the worker thread then checks.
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

public class Radio257215_PlaylistManager extends IntentService
{
    /********************************************************************************************************************************
     *
     *                                                     PROPERTIES
     *
     ********************************************************************************************************************************/

    // A local broadcasting instance (note the 'v4' package - this is the support package version).
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; it is null until a load, an expansion or
     * setCurrentPlaylist supplies one.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. broadcastError and the PLAYLIST_NOT_LOADED broadcast report this
     * field, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader the last load or save created, so that CANCEL and onDestroy can reach
     * it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL in onStartCommand and checked by LOAD and EXPAND; once true it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * The trailing dot lets action names be appended directly. The preferences file name is this
     * string without that dot, "com.lanlevan.podcast.Radio257215.PlaylistManager".
     */
    public static String getActionPrefix()
    {
        return "com.lanlevan.podcast.Radio257215.PlaylistManager.";
    }

    /********************************************************************************************************************************
     *
     *                                                      CONSTRUCTORS
     *
     ********************************************************************************************************************************/
    public Radio257215_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Radio257215_PlaylistManager.class.getSimpleName());
    }

    /********************************************************************************************************************************
     *
     *                                                        CREATION
     *
     ********************************************************************************************************************************/
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent to this service; its action must equal the literal LOAD string that
        // onHandleIntent compares against.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio257215_PlaylistManager.class);

        // Add in the file name extra.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);

        // Add in the max playlist age extra.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        // A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without
        // this extra falls back to one day in onHandleIntent.
        return intent;
    }

    /********************************************************************************************************************************
     *
     *                                                      PROCESS INTENTS
     *
     ********************************************************************************************************************************/
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stays null on cancel, failure, a stale file or an exception; onHandleIntent turns null
        // into a PLAYLIST_NOT_LOADED broadcast or a cancel error.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // Returns without touching status, so it is still LOADING. onHandleIntent then
                // reports CANCELLED_LOADING for a cancel, or PLAYLIST_NOT_LOADED carrying LOADING
                // for a failure.
                if (loader.isCancelled() || loader.hasFailed())
                    return result;

                long loadTimeMillis = loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp two hours before now,
                // playlistAge is 7200000 and the playlist is accepted. A timestamp later than now
                // gives a negative age, which counts as STALE unless maxAgeMillis is 0 or less.
                long playlistAge = now - loadTimeMillis;

                // A non-positive maximum age accepts a playlist of any age.
                if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis)))
                {
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it as currentPlaylist.
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            catch (FileNotFoundException fne)
            {
                // Caught ahead of IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist comes from a SAVE sent while currentPlaylist is unset. The status is set
        // before broadcastError because the broadcast carries the status field.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field; onDestroy leaves it alone because the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);

            // SAVED is written before the broadcast, so a receiver that calls getStatus sees the
            // final state.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // These static helpers read the stored status, so any component can use them without a
        // reference to the running service, and they still report the last status after the
        // service has stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix minus its trailing dot; saveStatusPref
        // must build exactly the same name.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // commit writes synchronously, so once setStatus returns, a getStatus call on another
        // thread reads the new value.
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        // Create the broadcast action
        Intent broadcastIntent = new Intent();
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // see the broadcast.
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent); // Broadcast locally
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Create the broadcast action
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The error reason is whatever the status field holds at this moment, such as
        // CANCELLED_EXPANDING or ERROR_SAVING.
        broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcastIntent); // Broadcast locally
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /********************************************************************************************************************************
     *
     *                                                        PROCESSING
     *
     ********************************************************************************************************************************/
    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast method can rely on this
        // instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving under SAVING status is left running so the save completes; a
        // load in progress is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null)
        {
            if (expander.isRunning() || expander.isBuilding())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override // IntentService
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Each branch compares the action with a literal equal to getActionPrefix() plus the
            // action name, and returns when done.
            String action = intent.getAction();

            if ("com.lanlevan.podcast.Radio257215.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename is checked, so an empty name moves the
                // status straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAge = intent.getLongExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                // Checked after loadPlaylist returns because a CANCEL can arrive from the main
                // thread during the load; the cancelled flag also catches a CANCEL that came in
                // before this intent ran.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast a "success" or "failure" intent, depending on whether or not a playlist was loaded.
                if (loadedPlaylist != null)
                {
                    // Create the broadcast action
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The shared playlist is replaced only on success; a failed load leaves the
                    // previous one in place.
                    currentPlaylist = loadedPlaylist;

                    broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);

                    if (loadedPlaylist != null)
                        broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent); // Broadcast locally
                }
                else
                {
                    // Create the broadcast action
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries the reason, such as STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                    // the loader failed.
                    broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent); // Broadcast locally
                }

                return;
            }

            if ("com.lanlevan.podcast.Radio257215.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so that a setCurrentPlaylist call from elsewhere can't
                // swap the playlist partway through the expansion.
                Playlist current = currentPlaylist;

                if (current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before expanding so the error broadcasts below name the playlist that
                // was being expanded.
                String playlistID = current.id;
                Playlist expandedPlaylist = null;

                // String-array resource ids for the new tracks, each defaulting to 0 when the
                // extra is absent.
                int filesId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null one passes this test and ends in
                // ERROR_SAVING from savePlaylist.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // If not cancelled, expand the playlist.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistBuilder(current.id, current.title);

                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] types = resources.getStringArray(trackTypesId);

                            // Carry the current playlist's settings over to the expanded one
                            expander.author = current.author;
                            expander.title = current.title;
                            expander.subtitle = current.subtitle;
                            expander.imageUrl = current.imageUrl;

                            // A CANCEL that reaches the builder during addTracks or build is
                            // caught by the isCancelled check that follows.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                // If the expanded playlist was successfully created, then set the current playlist.
                if (expandedPlaylist != null)
                {
                    // EXPANDED is stored before AudioService and the broadcast receivers hear
                    // about the new playlist.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast a "success" intent.
                    if (expandedPlaylist != null)
                    {
                        // Create the broadcast action
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // From here on, EXPAND and SAVE intents work on the expanded playlist.
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent); // Broadcast locally
                    }

                    // Saving moves the status on to SAVING, then SAVED or ERROR_SAVING, so
                    // EXPANDED is not the final status when a save follows.
                    if (saveAfter)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }

                return;
            }

            if ("com.lanlevan.podcast.Radio257215.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if
                // nothing has been loaded or set.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
                return;
            }

            if ("com.lanlevan.podcast.Radio257215.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing to do - handled by onStartCommand, which processes the intent before it is added to the work queue.
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel loading or expanding before the intent is even added to the work queue.
        if ((intent != null) && "com.lanlevan.podcast.Radio257215.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Volatile, so the worker thread sees it at its next cancel check.
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // stopSelf without a start id ends the service, so onDestroy runs and repeats these
            // cancellations.
            this.stopSelf();
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent has nothing left to do
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
