/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is written to private shared preferences, and each result is reported through
 * local broadcasts. A load reads a named file through a PlaylistLoader and, if it is fresh enough,
 * makes it the current playlist. An expand builds a new playlist from the current one plus four
 * string-array resources and may then save it; a save writes the current playlist to a named file.
 * Cancel requests are handled in onStartCommand so they can flag the loader and builder that the
 * worker thread is still using.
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

public class Radio257196_PlaylistManager extends IntentService
{
   /**
    * Prefix shared by the action strings and by the shared preferences file name; getActionPrefix
    * appends "PlaylistManager." to it.
    */
   private static final String ACTION_PREFIX = "com.lanlevan.podcast.Radio257196.";
   private static final String EXTRA_STATUS = "com.lanlevan.podcast.PlaylistManager.extra.STATUS";
   private static final String EXTRA_FILES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_FILENAME = "com.lanlevan.podcast.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID";
   private static final String BROADCAST_PREFIX = "com.lanlevan.podcast.Radio257196.";
   /**
    * Static current playlist, also reachable through getCurrentPlaylist and setCurrentPlaylist. It
    * is replaced on each successful load or expand and is the input for expand and save.
    */
   private static Playlist lastPlaylist = null;
   private LocalBroadcastManager broadcastManager;
   /**
    * Written on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
    * so it is volatile.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
    * its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Held in fields, not locals, so onStartCommand and onDestroy can cancel the active loader or
    * builder from another thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;

   /**
    * Builds a LOAD request for the file with a max age of 0, which makes loadPlaylist skip its
    * staleness check.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "PlaylistManager.action.LOAD";
      Intent loadPlaylistIntent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Radio257196_PlaylistManager.class);
      loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
      loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return loadPlaylistIntent;
   }

   public Radio257196_PlaylistManager()
   {
      super("Radio257196_PlaylistManager");
   }

   /**
    * Returns the read playlist, or null when the file is missing, stale, unreadable, or the loader
    * reports cancel or failure. In those last two cases no status is set here, so the caller's
    * LOADING remains.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // Taken before the load so the age compares the file's timestamp with the time of the
            // request.
            long loadStart = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               // Example: with the one-day default of 86400000 ms, a timestamp 25 hours before
               // loadStart gives age 90000000, which exceeds the limit, so the status is STALE. A
               // negative age (a timestamp after loadStart) is also stale, and a max age of 0 or
               // less accepts any age.
               long age = loadStart - loader.timestamp;
               if ( (maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)) )
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                  // broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   /**
    * Reads the value setStatus persists, from the same preferences file; returns UNKNOWN when
    * nothing has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper prefsContext)
   {
      // Default to being unknown
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = prefsContext.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", android.content.Context.MODE_PRIVATE);
      if ( (prefs != null) && (prefs.contains("STATUS")) )
      {
         // valueOf relies on the stored string being an enum constant name, which saveStatusValue
         // writes with name().
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   
   public static String getActionPrefix()
   {
      return ACTION_PREFIX + "PlaylistManager.";
   }

   static Playlist getCurrentPlaylist() { return lastPlaylist; }
   static void setCurrentPlaylist(Playlist playlist) { lastPlaylist = playlist; }

   static boolean isExpanding(ContextWrapper prefsContext)
   {
      // Like the two helpers below, this reads the persisted status, so it still answers after the
      // service has stopped.
      return (readStatus(prefsContext) == PlaylistStatus.EXPANDING);
   }
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      // EXPANDING counts as both loading and saving here and in isSaving, so either check reports
      // an expansion in progress.
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }
   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PREFIX + "PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sends the current status so receivers can tell which failure happened; filename and
      // playlist id are added only when non-null.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Sets the field and the persisted copy together. commit writes synchronously, so the new
    * status is stored before any broadcast that follows.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatusValue("STATUS", status);
   }
   
   private void saveStatusValue(String key, PlaylistStatus value)
   {
      SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX + "PlaylistManager", android.content.Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Must be set before onHandleIntent runs, because every broadcast goes through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // Leaves the loader alone while the status is SAVING; otherwise a loader still loading or
      // saving is marked CANCELLED, and an active builder is cancelled.
      if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()) )
      {
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if ( (expander != null) && (expander.isBuilding() || expander.isRunning()) )
      {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   /**
    * Runs on the worker thread for each queued intent in turn and dispatches on the action string.
    * A null intent is ignored.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "PlaylistManager.action.LOAD";
         final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
         final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "PlaylistManager.action.SAVE";
         final String CANCEL_REQUEST_ACTION = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

         final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
         final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
         final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

         if (LOAD_PLAYLIST_ACTION.equals(action))
         {
            // LOADING is persisted first so pollers see the load while it runs.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long DAY_MILLISECS = 86400000L;
            // Falls back to one day only when the extra is absent; createLoadIntent always sends
            // 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
            // A null or empty filename skips loading and is reported as ERROR_LOADING.
            if ( (filename != null) && (!"".equals(filename)) )
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               
               // Any of the three cancel signals turns the result into CANCELLED_LOADING, even if
               // a playlist was read.
               if (cancelled || ( (loader != null) && loader.isCancelled()) || ( (expander != null) && (expander.isCancelled() )) )
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist changes only when a load succeeds.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                  }
                  else
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                     // ERROR_LOADING, or LOADING after a loader cancel or failure without an
                     // exception.
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (EXPAND_PLAYLIST_ACTION.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Resources resources = null;
            
            // Expansion starts from the current playlist, set by the last load or expand or by
            // setCurrentPlaylist.
            Playlist unexpandedPlaylist = lastPlaylist;
            if (unexpandedPlaylist != null)
            {
               String playlistId = unexpandedPlaylist.id;
               
               // An absent extra yields 0, which is not a valid resource id, so callers need to
               // supply all four array ids for getStringArray to succeed.
               final int DEFAULT_RES_ID = 0;

               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_RES_ID);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_RES_ID);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_RES_ID);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULT_RES_ID);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               final boolean emptyFilename = "".equals(filename);
               // A null filename passes this test. If the flag is set, savePlaylist then rejects
               // the name and reports ERROR_SAVING.
               final boolean saveAfterExpand = !emptyFilename && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               
               // A cancel that arrived before building returns at once, without building.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, unexpandedPlaylist.id);
                  return;
               }
               else if (unexpandedPlaylist != null)
               {
                  resources = getResources();
                  if (resources != null)
                  {
                     // The new builder keeps the original id and title, and the copied metadata
                     // carries author, subtitle, image and folder into the expanded playlist.
                     expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                     if (expander != null)
                     {
                        String [] files = resources.getStringArray(filesResId);
                        String [] titles = resources.getStringArray(titlesResId);
                        String [] descriptions = resources.getStringArray(descriptionsResId);
                        String [] trackTypes = resources.getStringArray(trackTypesResId);
                     
                        expander.author = unexpandedPlaylist.author;
                        expander.subtitle = unexpandedPlaylist.subtitle;
                        expander.imageUrl = unexpandedPlaylist.imageUrl;
                        expander.folder = unexpandedPlaylist.folder;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               
               // A builder cancelled during build reports CANCELLED_EXPANDING even when a playlist
               // was produced.
               if ( (expander != null) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else
               {
                  if (playlist != null)
                  {
                     // The expanded playlist becomes current, and AudioService is told before the
                     // broadcast. Any save runs after the broadcast, so receivers hear EXPANDED
                     // before the status moves to SAVING.
                     setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(playlist);
                     if (playlist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }

                     if (saveAfterExpand)
                     {
                        savePlaylist(playlist, filename);
                     }
                  }
                  else
                  {
                     // Reached when resources were unavailable or build returned null.
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            }
            else
            {
               // Nothing has been loaded, so there is nothing to expand and no id to report.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (SAVE_PLAYLIST_ACTION.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves the current playlist; savePlaylist reports ERROR_SAVING when there is none or
            // the filename is null or empty.
            Playlist playlist = lastPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else if (CANCEL_REQUEST_ACTION.equals(action))
         {
            // no action - onStartCommand has already set the cancel flags to affect loading or expanding
         }
      }
   }
   
   /**
    * Writes through a new loader that wraps the playlist, stored in the field so a cancel can
    * reach it. It ends with SAVED and a PLAYLIST_SAVED broadcast, or ERROR_SAVING and an error
    * broadcast; only IOException is caught.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean successful = false;
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               successful = true;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      setStatus(successful ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING);
      if (successful) broadcastPlaylistSaved(filename);
      else broadcastError(filename, null);
   }
   
   /**
    * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes effect
    * during the request in progress. Every intent, cancels included, is still handed to the
    * superclass for queuing.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         final String CANCEL_REQUEST_ACTION = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
         if (CANCEL_REQUEST_ACTION.equals(action))
         {
            cancelled = true;
            if (loader != null)
            {
               // Marking the loader CANCELLED makes loadPlaylist and the LOAD branch report the
               // load as cancelled.
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
