/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences. That lets other components ask whether work is in
 * progress through getStatus, isLoading, isBusy and isExpanding without a service instance. A
 * loaded or expanded playlist is kept in the static lastPlaylist, which EXPAND builds on and SAVE
 * writes out. So EXPAND and SAVE depend on an earlier successful LOAD or a call to
 * setLastPlaylist. CANCEL is acted on in onStartCommand on the main thread, while the worker
 * checks the shared flags after each step.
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

public class Radio257205_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError reads it to fill the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Held in fields so that a CANCEL handled on the main thread, or onDestroy, can stop the
	 * loader or builder the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it, so it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by every instance in the process: LOAD and EXPAND replace it on success, and
	 * receivers of their broadcasts read it through getLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the age check in loadPlaylist, so
	 * a file of any age loads.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
	   Intent intent = new Intent(
	      "com.lanlevan.podcast.Radio257205.PlaylistManager.action.LOAD",
	      null,
	      context,
	      Radio257205_PlaylistManager.class);

	   intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
	   intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	   return intent;
	}

	/**
	 * Matches the prefix of the action and broadcast names only; the extra keys use a shorter
	 * prefix without the Radio257205 part.
	 */
	public static String getActionPrefix()
	{
	   return "com.lanlevan.podcast.Radio257205.PlaylistManager.";
	}

	public Radio257205_PlaylistManager()
	{
	   super("Radio257205_PlaylistManager");
	}

	/**
	 * Reads the last status any instance stored, falling back to UNKNOWN when none was saved; a
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
	   PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   String name = status.name();
	   SharedPreferences sp = contextWrapper.getSharedPreferences(
	      "com.lanlevan.podcast.Radio257205.PlaylistManager",
	      Context.MODE_PRIVATE);

	   if (sp != null)
	   {
	      if (sp.contains("STATUS"))
	      {
	         name = sp.getString(
	            "STATUS",
	            status.name());

	         status = PlaylistStatus.valueOf(name);
	      }
	   }

	   return status;
	}

	@Override
	public void onCreate()
	{
	   super.onCreate();
	   // Every broadcast helper uses this, so it must exist before the first onHandleIntent call.
	   broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	   // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	   // effect while an earlier request is still running on the worker.
	   if (intent != null)
	   {
	      String action = intent.getAction();

	      if ("com.lanlevan.podcast.Radio257205.PlaylistManager.action.CANCEL".equals(action))
	      {
	         cancelled = true;

	         if (loader != null)
	         {
	            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	         }

	         if (expander != null)
	         {
	            expander.cancel();
	         }

	         // The CANCEL intent is still passed to super below and queued, so it later reaches
	         // onHandleIntent, where it does nothing.
	         stopSelf();
	      }
	   }

	   return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename)
	{
	   Intent intent = new Intent();
	   intent.setAction(
	      "com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_SAVED");

	   intent.addCategory(Intent.CATEGORY_DEFAULT);
	   intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
	   broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
	   Intent intent = new Intent();
	   intent.setAction("com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.ERROR");
	   intent.addCategory(Intent.CATEGORY_DEFAULT);
	   // Reads the status field, so callers set the status before calling this.
	   intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS", status.name());

	   if (filename != null)
	   {
	      intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
	   }

	   if (playlistId != null)
	   {
	      intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	   }

	   broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when load reports a cancel or
	 * error. In those last two cases no status is set here, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
	   Playlist playlist = null;
	   // Stored in the field before loading so that a cancel from another thread can mark this
	   // loader.
	   loader = new Playlist.PlaylistLoader();

	   if (loader != null)
	   {
	      try
	      {
	         // Taken before load, so the age is measured from when the request began rather than
	         // when reading ended.
	         long now = System.currentTimeMillis();
	         loader.load(this, filename);

	         if ((!loader.isCancelled()) && (!loader.hasFailed()))
	         {
	            // Example with the one-day default: a file stamped 25 h before now gives ageMillis
	            // 90000000, which is more than 86400000, so the file is STALE.
	            long ageMillis = now - loader.timestamp;

	            // A positive max age rejects playlists that are too old or dated in the future
	            if ((maxAgeMillis > 0) &&
	                (ageMillis < 0 || ageMillis > maxAgeMillis))
	            {
	               setStatus(PlaylistStatus.STALE);
	            }
	            else
	            {
	               playlist = loader.read(this);
	               setStatus(PlaylistStatus.FRESH);
	               AudioService.onPlaylistLoaded(playlist);
	            }
	         }
	      }
	      catch (FileNotFoundException e)
	      {
	         // This catch must come before the IOException one because FileNotFoundException is a
	         // subclass; in the other order Java rejects it as unreachable.
	         setStatus(PlaylistStatus.NOT_FOUND);
	      }
	      catch (IOException e)
	      {
	         e.printStackTrace();
	         setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	   }

	   return playlist;
	}

	private void setStatus(PlaylistStatus status)
	{
	   this.status = status;
	   // Every change is persisted at once so that the static status helpers see it.
	   saveStatus("STATUS", status);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
	   // Any of these three cases reports ERROR_SAVING without touching disk.
	   if ((playlist == null) ||
	       (filename == null) ||
	       ("".equals(filename)))
	   {
	      setStatus(PlaylistStatus.ERROR_SAVING);
	      broadcastError(filename, null);
	   }
	   else
	   {
	      setStatus(PlaylistStatus.SAVING);
	      // Replaces the field, so onDestroy sees this saving loader rather than an earlier
	      // loading one.
	      loader = new Playlist.PlaylistLoader(playlist);

	      if (loader != null)
	      {
	         try
	         {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	         }
	         catch (IOException e)
	         {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	         }
	      }
	   }
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
	   SharedPreferences sp = getSharedPreferences(
	      "com.lanlevan.podcast.Radio257205.PlaylistManager",
	      Context.MODE_PRIVATE);

	   if (sp != null)
	   {
	      SharedPreferences.Editor editor = sp.edit();

	      if (editor != null)
	      {
	         editor.putString(key, status.name());
	         // commit writes synchronously on the worker thread, so getStatus sees the new value
	         // as soon as setStatus returns.
	         editor.commit();
	      }
	   }
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	   if (intent != null)
	   {
	      final String action = intent.getAction();

	      if ("com.lanlevan.podcast.Radio257205.PlaylistManager.action.LOAD".equals(action))
	      {
	         // Set first so that isLoading reports true while the file is read.
	         setStatus(PlaylistStatus.LOADING);
	         final String filename = intent.getStringExtra(
	            "com.lanlevan.podcast.PlaylistManager.extra.FILENAME");

	         // With no extra the limit is one day; newLoadIntent passes 0 to skip the check.
	         final long maxAgeMillis = intent.getLongExtra(
	            "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
	            86400000L);

	         if ((filename == null) ||
	             "".equals(filename))
	         {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, null);
	         }
	         else
	         {
	            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

	            // A cancel wins over a result: even if loadPlaylist set FRESH and notified
	            // AudioService, the status becomes CANCELLED_LOADING and no loaded broadcast goes
	            // out. The expander test also catches a builder cancelled during an earlier
	            // EXPAND.
	            if ((cancelled) ||
	                ((loader != null) && loader.isCancelled()) ||
	                ((expander != null) && expander.isCancelled()))
	            {
	               setStatus(PlaylistStatus.CANCELLED_LOADING);
	               broadcastError(filename, null);

	               return;
	            }
	            else if (playlist != null)
	            {
	               if (playlist != null)
	               {
	                  Intent broadcastIntent = new Intent();

	                  broadcastIntent.setAction(
	                     "com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_LOADED");

	                  broadcastIntent.addCategory(
	                     Intent.CATEGORY_DEFAULT);

	                  // Set before sending so that a receiver can fetch the playlist through
	                  // getLastPlaylist; the broadcast itself carries only the filename and id.
	                  lastPlaylist = playlist;

	                  broadcastIntent.putExtra(
	                     "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
	                     filename);

	                  broadcastIntent.putExtra(
	                     "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID",
	                     playlist.id);

	                  broadcaster.sendBroadcast(broadcastIntent);
	               }

	               return;
	            }
	            else
	            {
	               Intent broadcastIntent = new Intent();

	               broadcastIntent.setAction(
	                  "com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

	               broadcastIntent.addCategory(
	                  Intent.CATEGORY_DEFAULT);

	               // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
	               // load reported an error.
	               broadcastIntent.putExtra(
	                  "com.lanlevan.podcast.PlaylistManager.extra.STATUS",
	                  status.name());

	               broadcastIntent.putExtra(
	                  "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
	                  filename);

	               broadcaster.sendBroadcast(broadcastIntent);
	               return;
	            }
	         }
	      }
	      else if ("com.lanlevan.podcast.Radio257205.PlaylistManager.action.EXPAND".equals(action))
	      {
	         setStatus(PlaylistStatus.EXPANDING);
	         // Expansion starts from the static last playlist; without one the request ends with
	         // ERROR_EXPANDING and no id.
	         Playlist current = lastPlaylist;

	         if (current != null)
	         {
	            Playlist playlist = null;
	            String id = current.id;

	            // Each absent id defaults to 0, which Resources cannot resolve, so getStringArray
	            // below would throw NotFoundException.
	            final int filesResId = intent.getIntExtra(
	               "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", 0);

	            final int titlesResId = intent.getIntExtra(
	               "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", 0);

	            final int descriptionsResId =
	               intent.getIntExtra(
	                  "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

	            final int trackTypesResId =
	               intent.getIntExtra(
	                  "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

	            final String filename = intent.getStringExtra(
	               "com.lanlevan.podcast.PlaylistManager.extra.FILENAME");

	            // Only an empty string turns saving off here; a null filename with the flag set
	            // still reaches savePlaylist, which then reports ERROR_SAVING.
	            final boolean saveAfterExpanding =
	               ((!"".equals(filename)) &&
	               intent.getBooleanExtra(
	                  "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	                  false));

	            // A cancelled request reports CANCELLED_EXPANDING once and ends here
	            if (cancelled)
	            {
	               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	               broadcastError(null, current.id);
	               return;
	            }
	            else if (current == null)
	            {
	               playlist = null;
	            }
	            else
	            {
	               Resources res = getResources();

	               if (res != null)
	               {
	                  // The builder starts from the current id and title. Subtitle, image, author
	                  // and assets folder are copied below.
	                  expander = new Playlist.PlaylistBuilder(
	                     current.id,
	                     current.title);

	                  if (expander != null)
	                  {
	                     String[] files = res.getStringArray(filesResId);
	                     String[] titles = res.getStringArray(titlesResId);

	                     String[] descriptions = res.getStringArray(
	                        descriptionsResId);

	                     String[] trackTypes = res.getStringArray(
	                        trackTypesResId);

	                     expander.subtitle = current.subtitle;
	                     expander.imageUrl = current.imageUrl;
	                     expander.author = current.author;
	                     expander.folder = current.folder;

	                     // A cancel during addTracks or build is detected after this through
	                     // expander.isCancelled.
	                     playlist = expander.addTracks(
	                        files,
	                        titles,
	                        descriptions,
	                        trackTypes).build();
	                  }
	               }
	            }

	            // The cancelled or failed report carries the id of the playlist that was being
	            // expanded, taken before the builder ran.
	            if ((expander != null) && expander.isCancelled())
	            {
	               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	               broadcastError(null, id);
	            }
	            else if (playlist != null)
	            {
	               setStatus(PlaylistStatus.EXPANDED);
	               AudioService.onPlaylistExpanded(playlist);

	               if (playlist != null)
	               {
	                  Intent broadcastIntent = new Intent();

	                  broadcastIntent.setAction(
	                     "com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

	                  broadcastIntent.addCategory(
	                     Intent.CATEGORY_DEFAULT);

	                  lastPlaylist = playlist;

	                  broadcastIntent.putExtra(
	                     "com.lanlevan.podcast.PlaylistManager.extra.PLAYLIST_ID",
	                     playlist.id);

	                  broadcaster.sendBroadcast(broadcastIntent);
	               }

	               // Saving sets SAVING and then SAVED or ERROR_SAVING, so after a save the stored
	               // status is no longer EXPANDED.
	               if (saveAfterExpanding)
	               {
	                  savePlaylist(playlist, filename);
	               }
	            }
	            else
	            {
	               setStatus(PlaylistStatus.ERROR_EXPANDING);
	               broadcastError(null, id);
	            }
	         }
	         else
	         {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
	         }
	      }
	      else if ("com.lanlevan.podcast.Radio257205.PlaylistManager.action.SAVE".equals(action))
	      {
	         setStatus(PlaylistStatus.SAVING);

	         // Writes whatever playlist LOAD or EXPAND kept last; with none, savePlaylist reports
	         // ERROR_SAVING.
	         Playlist current = lastPlaylist;
	         String filename = intent.getStringExtra(
	            "com.lanlevan.podcast.PlaylistManager.extra.FILENAME");

	         savePlaylist(current, filename);
	      }
	      else if ("com.lanlevan.podcast.Radio257205.PlaylistManager.action.CANCEL".equals(action))
	      {
	         // Nothing left to do: onStartCommand already acted on the cancel when the intent
	         // arrived.
	         ;
	      }
	   }
	}

	static Playlist getLastPlaylist()
	{
	   return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist)
	{
	   lastPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last value stored, including one left by an
	 * earlier service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
	   return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
	   PlaylistStatus status = getStatus(contextWrapper);

	   return ((status == PlaylistStatus.LOADING) ||
	           (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Only SAVING and EXPANDING count as busy; LOADING does not.
	 */
	static boolean isBusy(ContextWrapper contextWrapper)
	{
	   PlaylistStatus status = getStatus(contextWrapper);

	   return ((status == PlaylistStatus.SAVING) ||
	           (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onDestroy()
	{
	   // The loader is marked cancelled only while it is loading, or while it is saving under a
	   // status other than SAVING; a save running with status SAVING is left to finish.
	   if ((status != PlaylistStatus.SAVING) && (loader != null) &&
	       (loader.isLoading() || loader.isSaving()))
	   {
	      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	   }

	   // The builder is cancelled if it is still running or building, so the worker sees
	   // isCancelled and reports CANCELLED_EXPANDING.
	   if ((expander != null) && (expander.isRunning() || expander.isBuilding()))
	   {
	      expander.cancel();
	   }

	   super.onDestroy();
	}
}
