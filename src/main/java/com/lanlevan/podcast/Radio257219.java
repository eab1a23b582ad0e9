/*
 * Shows one radio playlist as a track list with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService instead of playing audio itself. The playlist
 * is built from resource arrays in onCreate or requested from Radio257219_PlaylistManager, whose
 * local broadcasts reach PlaylistManagerReceiver; that receiver installs the playlist, hands it to
 * the service and rebinds the RecyclerView. onStart binds the player and cache services and
 * registers four receivers, and onStop undoes each step. The playlist, audioService and
 * audioCacheService fields are shared by receivers, service connections and UI handlers, and
 * player feedback is applied only while the service holds this playlist.
 */
package com.lanlevan.podcast;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio257219 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
// ------------------------------------------------------------------------
// Nested types
// ------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver
	{
	// ------------------------------------------------------------------------
	// AudioServiceReceiver overrides
	// ------------------------------------------------------------------------

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every player broadcast is dropped unless the service currently holds this activity's
			// playlist, so playback started from another playlist leaves these controls and the
			// title untouched.
			if (isPlaylistPlaying() == false) return;

			if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action) == true)
			{
				// The STATE extra must be the exact name of a PlayerState constant; valueOf throws
				// IllegalArgumentException for any other name and NullPointerException when the
				// extra is missing.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(intent.getStringExtra("com.lanlevan.podcast.extra.STATE"));
				intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);

				switch (playerState)
				{
					// Paused shows Play and starts the blinker, whose task flips the time text
					// between visible and invisible on each tick.
					case Paused:
				        updateControlButtons(false);
						if (blinker != null) blinker.start();
						break;

					// Playing restarts the one-second progress updater through updateNowPlaying.
					// The blinker may have stopped while the time text was hidden, so visibility
					// is forced back on.
					case Playing:
						updateNowPlaying();
						updateControlButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Preparing means a new track is about to start, so the title comes straight
					// from the service and the seek bar and time are reset to zero while Pause is
					// shown.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

                    case Stopped:
                    {
                    	// onStop clears seekBar, so it is looked up again here before it is reset.
                    	if (seekBar == null)
						{
	                        seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");

                        updateControlButtons(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                        	blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

						// The title is blanked unless it already shows the no_track text, so after
						// a stop the line holds either nothing or that placeholder, never the old
						// track name.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}
				// All rows are rebound after any state change, because the adapter's rows draw
				// from the same playlist whose state just changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action) == true)
			{
				// A missing SEEK_POSITION extra reads as 0. Without a seek bar only the time text
				// follows the position, for example 65000 is passed to TimeFormatter.format and
				// the seek bar, when present, also gets 65000 as its progress.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
			{
				String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track placeholder. When the service is
				// stopped, any other text is replaced by an empty title unless the placeholder is
				// already showing, which matches the Stopped case above.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					{
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action) == true)
			{
			}
			else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action) == true)
			{
				// A null error message leaves the current title in place; any other message
				// replaces it until the next text or state broadcast.
				String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; both
	 * actions are matched and neither changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	// ------------------------------------------------------------------------
	// SetRingtoneReceiver overrides
	// ------------------------------------------------------------------------

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action) == true)
			{
			}
			else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action) == true)
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager: LOADED and EXPANDED install the new playlist, NOT_LOADED
	 * falls back to expanding from resource arrays, and an ERROR carrying ERROR_EXPANDING stops
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	// ------------------------------------------------------------------------
	// PlaylistManagerReceiver overrides
	// ------------------------------------------------------------------------

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lanlevan.podcast.Radio257219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
			{
				// Computed before the playlist field is replaced, so it says whether the service
				// held the old playlist. It is also true when the service has no playlist yet, so
				// a first load is handed over as well.
				boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true));

	    		// Repeat is always reset to OFF for a freshly loaded list, while shuffle follows
	    		// getPlaylistMode, which prefers the saved preference.
	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		Playlist.ShuffleMode shuffleMode = getPlaylistMode();

	    		// Get the new playlist that was just loaded.
				Playlist newPlaylist = Radio257219_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the old playlist, the list and the
				// service untouched.
				if (newPlaylist != null)
				{
				    playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;

		    		// Assign this playlist to the service too.
		    		assignPlaylistToService(playlist);

			        // Refresh the view to show our new version of the list.
					refreshPlaylistView();

				    // Save this file list as a playlist file in our private data folder.
					savePlaylistFile();

			    	// Give the service our playlist if it was playing it.
					if (isCurrent == true)
					{
						// The service gets the playlist again directly, with playerType 3 as in
						// every other hand-off here, in case assignPlaylistToService returned
						// early.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update our UI.
				    updateNowPlaying();

					// A paused service on this playlist gets the blinking time text back, since
					// updateNowPlaying only sets buttons and time.
					if (audioService != null && isPlaylistPlaying() == true)
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.lanlevan.podcast.Radio257219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
			{
				// Try to expand the playlist from the folder and file list.
				expandPlaylist();
			}
			else if ("com.lanlevan.podcast.Radio257219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
			{
				// Same ordering as the LOADED branch: ownership of the service's playlist is
				// tested before the field is replaced.
				boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true));

	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		Playlist.ShuffleMode shuffleMode = getPlaylistMode();

	    		// Get the new playlist that was just expanded.
				Playlist newPlaylist = Radio257219_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
				    // Unlike LOADED, no savePlaylistFile call is made here, because the EXPAND
				    // request already carries SAVE_AFTER_EXPANDING.
				    playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;

		    		// Assign this playlist to the service too.
		    		assignPlaylistToService(playlist);

			        // Show the new playlist to the user.
					refreshPlaylistView();

			    	// Give the service our playlist if it was playing it.
					if (isCurrent == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Make sure the Refresh button isn't spinning.
				hideRefreshAction();
			}
			else if ("com.lanlevan.podcast.Radio257219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
			{
			}
			else if ("com.lanlevan.podcast.Radio257219.PlaylistManager.broadcast.ERROR".equals(action) == true)
			{
				String status = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must name a PlaylistStatus constant exactly, otherwise
					// valueOf throws; a missing extra is skipped by the null check.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							// Make sure the Refresh button isn't spinning.
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Listens for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED actions,
	 * registered in onStart and removed in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	// ------------------------------------------------------------------------
	// AudioCacheServiceReceiver overrides
	// ------------------------------------------------------------------------

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every row shows its track's cache record, so any change redraws them all.
			if (recyclerView != null && recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the player's
	 * current item off the UI thread, returning whether any record changed; onPostExecute then
	 * rebinds the rows. The activity field has to be set before execute, because doInBackground
	 * reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Object>
	{
		Radio257219 activity;

		@Override
	    protected final void onCancelled()
		{
		}

		@Override
	    protected final Object doInBackground(Void... params)
		{
			boolean changed = false;

		    // Work needs both a playlist and a bound cache service; with either missing the task
		    // returns false and nothing is redrawn.
		    if (activity.playlist != null && activity.audioCacheService != null)
			{
		    	// Wi-Fi is sampled once per run, so a network change mid-loop does not alter which
		    	// queued items are started.
		    	boolean isWifi = NetworkState.isWifi();

		    	if (activity.audioService != null)
				{
			    	// Get the currently playing item.
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			    	// When the service plays another playlist, currentItem is AudioItem.empty()
			    	// and every current-item check below also requires currentPlaylist, so no row
			    	// is treated as the playing one.
			    	AudioItem currentItem = (currentPlaylist == true ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int itemCount = activity.playlist.size();
					// The loop checks isCancelled before each item, so onStop's cancel ends the
					// scan between items rather than mid-item.
					for (int index = 0; (index < itemCount && isCancelled() == false); index++)
					{
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null)
						{
					    	String inputUri = playlistItem.uri;
					    	boolean isCurrentItem = playlistItem.isSameAs(currentItem);
							if (activity.audioCacheService.isCached(inputUri) == true)
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(inputUri);
								// A record marked saved whose file no longer exists, for example
								// after the cached file was removed from storage, is flipped back
								// to not saved and counts as a change.
								if (cacheItem.saved == true)
								{
									boolean saved = false;
									if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String cachedPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
										saved = (new File(cachedPath)).exists();
									}

									if (saved == false)
									{
										// Mark the cache as not saved.
										activity.audioCacheService.setItemSaved(inputUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean saved = false;
									if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String cachedPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
										saved = (new File(cachedPath)).exists();
									}

									if (saved == false)
									{
										activity.audioCacheService.setItemStatus(inputUri, CacheItem.CacheState.NONE);
									}
									else
									{
										// Mark the cache as saved.
										activity.audioCacheService.setItemSaved(inputUri, true);
									}
									changed = true;
								}

								// The state is read from the record fetched before the updates
								// above.
								CacheItem.CacheState itemStatus = cacheItem.state;

								// If WI-FI is enabled, make sure queued items are downloading.
								if (isWifi == true && itemStatus == CacheItem.CacheState.QUEUED)
								{
									// Only download items that are cacheable and not live streams.
									if (playlistItem.isDownloadable() == true && playlistItem.type.isLiveStream() == false)
									{
								   		activity.audioCacheService.startDownload(playlistItem.uri);
									}
								}
								// If it is marked playing or streaming but isn't the current item, mark it as stopped.
								else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) && (currentPlaylist == false || isCurrentItem == false))
								{
									activity.audioCacheService.setItemStatus(inputUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// See if this is the currently playing item.
							if (currentPlaylist == true && isCurrentItem == true)
							{
								// The playing item's record is rewritten to STREAMING or PLAYING
								// while the player plays, to PAUSED while paused.
								CacheItem.CacheState cacheState;

								if (activity.audioService.isPlaying() == true)
								{
									cacheState = (activity.audioService.isStreaming() == true ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused() == true)
								{
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// Neither playing nor paused: the current item's record is
									// left as it is and the loop moves on.
									continue;
								}

								activity.audioCacheService.setItemStatus(inputUri, cacheState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int itemCount = activity.playlist.size();
					for (int index = 0; (index < itemCount && isCancelled() == false); index++)
					{
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null)
						{
					    	String inputUri = playlistItem.uri;
							if (activity.audioCacheService.isCached(inputUri) == true)
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(inputUri);
								if (cacheItem.saved == true)
								{
									boolean saved = false;
									if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String cachedPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
										saved = (new File(cachedPath)).exists();
									}

									if (saved == false)
									{
										// Mark the cache as not saved.
										activity.audioCacheService.setItemSaved(inputUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean saved = false;
									if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String cachedPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
										saved = (new File(cachedPath)).exists();
									}

									if (saved == false)
									{
										activity.audioCacheService.setItemStatus(inputUri, CacheItem.CacheState.NONE);
									}
									else
									{
										// Mark the cache as saved.
										activity.audioCacheService.setItemSaved(inputUri, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				if (activity.audioCacheService != null)
				{
				}
			}

			// The boolean is boxed into the Object result that onPostExecute unboxes.
			return (changed);
		}

		@Override
	    protected final void onPostExecute(final Object result)
		{
			// Rows are rebound only for an uncancelled run that changed at least one record.
			Boolean changed = ((Boolean) result);
	        if (isCancelled() == false && changed == true && activity.recyclerView != null)
	        {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
	        }
		}
	}

// ------------------------------------------------------------------------
// Member variables
// ------------------------------------------------------------------------

	/**
	 * The string resource of the app's name.
	 */
	int appNameResId = -1;

    /**
     * This request code is used to process permission requests.
     */
    private int pendingRequestCode = -1;

    /**
     * The list item used to process permission requests.
     */
    private int pendingItemIndex = -1;

    /**
     * The player type from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Our toast.
	 */
	private Toast toast = null;

	/**
	 * Our toolbar swatch color. Used as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * Our toolbar color with the theme's accent applied.
	 */
	private int toolbarColorAccent = -536870913;

	/**
	 * Our toolbar text color, applied to the player controls.
	 */
	private int toolbarColorValue = -536870913;

    /**
     * This timer blinks the current time text while paused.
     */
    private BlinkTimer blinker;

    /**
     * The connection to the cache service.
     */
    private ServiceConnection cacheConnection;

    /**
     * Whether the cache service object is bound to the service.
     */
    private boolean cacheBound;

    /**
     * The cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Only written in the cache connection's onServiceDisconnected, where it is cleared.
     */
    private CacheBinding pendingLoader;

    /**
     * The connection to the player.
     */
    private ServiceConnection playerConnection;

    /**
     * Whether the service object is bound to the service.
     */
    private boolean serviceBound;

    /**
     * The service binding is pending so don't try to bind again.
     */
    private boolean serviceBinding;

    /**
     * The player service.
     */
    private AudioService audioService;

    /**
     * The receiver for the service's broadcasts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The receiver for the ringtone service's broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The receiver for the playlist manager's broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The receiver for the cache service's broadcasts.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Set in onCreate. The four receivers are registered through it in onStart and removed in
	 * onStop, so they only hear broadcasts sent inside this app.
	 */
	private LocalBroadcastManager localBroadcastManager;

    /**
     * This handler is used to post events from the async tasks to our UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * This task synchronizes the cache state for each item in the list.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The display rotation when the activity was created.
     */
    private int lastRotation = -1;

	/**
	 * The progress bar used to show the current playback position in the current track.
	 */
	private SeekBar seekBar;

	/**
	 * The playlist.
	 */
	private Playlist playlist;

	/**
	 * This text contains the current playback time.
	 */
	private TextView timeCurrentView;

	/**
	 * This text contains the current track's name.
	 */
	private TextView trackTitleView;

	/**
	 * The Play button.
	 */
	private ImageButton playButton;

	/**
	 * The Pause button.
	 */
	private ImageButton pauseButton;

	/**
	 * The Stop button.
	 */
	private ImageButton stopButton;

	/**
	 * The list of tracks.
	 */
    protected RecyclerView recyclerView;

    /**
     * The layout manager of the track list. Used to save and restore the list position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The parent activity checker for this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * If true, the track info dialog is showing.
	 */
    boolean showingTrackInfo;

	/**
	 * If true, start playing the first track when ready.
	 */
    private boolean autoPlayPending;

	/**
	 * If >= 0, the pending item we have yet to start playing.
	 */
    private int autoPlayTrack = -1;

	/**
	 * If true, the options menu shows the refresh action.
	 */
    private boolean needRefreshAction;

	/**
	 * Our refresh action menu item. May be null.
	 */
    private MenuItem refreshMenuItem;

	/**
	 * If true, start the progress wheel when the action item is ready.
	 */
    private boolean startProgressWhenReady;

	/**
	 * If true, we are retaining our configuration across a configuration change.
	 */
    private boolean retainingConfig;

    /**
     * Updates the seek bar and time display once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms on the seek bar, or on the time view when there is no
        // seek bar, for as long as the service reports playing; once playback stops the chain ends
        // after one last update.
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time reads 0:00
                    // and the seek bar gets -1 as its progress.
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying() == true)
                    {
                    	seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying() == true)
                    {
                    	// This branch only runs when seekBar is null, and timeCurrentView is used
                    	// without a null check, so it relies on setTimeText above having found the
                    	// view.
                    	timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * Whether the playlist can be dynamically expanded. If not, it is built manually from resource arrays.
	 */
	private boolean playlistExpandable;

	/**
	 * Last text given to setTrackTitle. It is saved as StatusText across recreation and compared
	 * with the no_track string to decide whether a stop blanks the title.
	 */
	private String statusText;

	/**
	 * If we're getting the track info, then this is the pending item.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The view of the track info dialog.
	 */
	private View trackInfoView;

	/**
	 * Our dialog's title text.
	 */
	String trackInfoTitle;

	/**
	 * Our dialog's artist text.
	 */
	String trackInfoArtist;

	/**
	 * Our dialog's album text.
	 */
	String trackInfoAlbum;

	/**
	 * Our dialog's year text.
	 */
	String trackInfoYear;

	/**
	 * Our dialog's Shoutcast text.
	 */
	String trackInfoShoutcast;

	/**
	 * Our dialog's description text.
	 */
	String trackInfoDescription;

	/**
	 * The current scrollview scroll Y position.
	 */
	int trackInfoScrollY;

	/**
	 * Our task used to fetch track info.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Our last bad HTML page.
	 */
	volatile String lastBadHtml;

	/**
	 * A flag that enables the share action bar item.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * A flag that enables the ContextMenu Share.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * A flag that enables the Set As Ringtone ContextMenu.
	 */
	private boolean ringtoneMenuEnabled = false;

	/**
	 * A flag that enables the Set As Notification Sound ContextMenu.
	 */
	private boolean notificationMenuEnabled = false;

	/**
	 * A flag that enables the Set As Alarm Sound ContextMenu.
	 */
	private boolean alarmMenuEnabled = false;

	/**
	 * The blink state of the current time text.
	 */
	private boolean timeVisible = false;

	private static boolean formatListData = true;

// ------------------------------------------------------------------------
// Constructors
// ------------------------------------------------------------------------

	/**
	 * Default constructor.
	 */
    public Radio257219()
    {
        super();

		// The blinker task flips timeVisible on every tick, so the time text alternates between
		// visible and invisible while paused; every caller that stops the blinker also forces the
		// text back to VISIBLE.
		blinker = new BlinkTimer(new Runnable()
		{
		    @Override
		    public final void run()
		    {
		        if (timeCurrentView != null)
		        {
			        timeCurrentView.setVisibility(timeVisible == true ? View.VISIBLE : View.INVISIBLE);
			        timeVisible = (timeVisible == false ? true : false);
		        }
		    }
		});

		playerConnection = new ServiceConnection()
		{
	        @Override
	        public final void onServiceConnected(ComponentName name, IBinder binder)
	        {
	        	// The binder is the app's ServiceBinder and its serviceRef can yield null, which
	        	// the audioService checks below allow for.
	        	audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
	        	serviceBound = true;

	        	// Update the now playing text and time display.
	        	updateNowPlaying();

		        if (audioService != null && isPlaylistPlaying() == true)
				{
					if (audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}

		        // Playlist hand-off on connect: a non-empty service playlist that is ours replaces
		        // the local object so both sides share current index and state; an empty or
		        // missing one is replaced by ours; a different non-empty one is left alone.
		        if (playlist != null && audioService != null)
		        {
		        	Playlist servicePlaylist = audioService.getPlaylist();
		        	if (servicePlaylist != null && servicePlaylist.size() != 0)
		        	{
    			   		if (playlist.isSamePlaylist(servicePlaylist) == true)
			        	{
    			   			playlist = servicePlaylist;
    						audioService.playerType = 3;
    						audioService.setAutoStart(false);

			        		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    		            if (adapter != null) adapter.setPlaylist(servicePlaylist);
			        	}
		        	}
		        	else
		        	{
    			   		// The service has no playlist so give it one.
    				    audioService.setPlaylist(playlist);
    		        	audioService.playerType = 3;
    					audioService.setAutoStart(false);
		        	}

		        	// A track index from the starting intent wins over autoPlayPending, which
		        	// plays track 0; both are cleared once used so a reconnect does not replay.
		        	if (autoPlayTrack >= 0)
		        	{
				        playTrack(autoPlayTrack);
			        	autoPlayTrack = -1;
			        	autoPlayPending = false;
		        	}
			        else if (autoPlayPending == true)
			        {
				        playTrack(0);
				        autoPlayPending = false;
			        }
		        }
	        }

	        @Override
	        public final void onServiceDisconnected(ComponentName name)
	        {
		        // Only the flag is cleared; audioService keeps pointing at the old service object
		        // until onDestroy.
		        serviceBound = false;
	        }
	    };

		cacheConnection = new ServiceConnection()
		{
	        @Override
	        public final void onServiceConnected(ComponentName name, IBinder binder)
	        {
	            // The cache service is pointed at the shared audio_cache.dat, then asked to merge
	            // and delete the per-screen Radio257219_cache.dat.
	            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
	            cacheBound = true;

	            audioCacheService.switchToCache("audio_cache.dat");
	            audioCacheService.requestMergeAndDelete("Radio257219_cache.dat");
	        }

	        @Override
	        public final void onServiceDisconnected(ComponentName name)
	        {
		        cacheBound = false;
		        // pendingLoader is tied to this binding, so it is dropped with it.
		        pendingLoader = null;
	        }
	    };
    }

// ------------------------------------------------------------------------
// Private methods
// ------------------------------------------------------------------------

	/**
	 * Describes a media item using its metadata.
	 */
	private String describeTrack(final AudioItem audioItem)
	{
		// Worked example: title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)",
		// then a space and the URI when hasShareableUri is true, all wrapped by the listening_to
		// string.
		String trackName = "";

		if (audioItem != null)
		{
			String text = audioItem.title;

			if (text != null && text.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

	            boolean isAlbum = (album != null && album.length() > 0);
	            boolean isArtist = (artist != null && artist.length() > 0);
	            boolean isYear = (year != null && year.length() > 0);
	            // Parentheses are added only when at least one of album, artist or year is
	            // non-empty, and the parts are joined with ", " in that order.
	            if (isAlbum == true || isArtist == true || isYear == true)
	            {
		            text += " (";

					if (isAlbum == true)
					{
						text += album;
						if (isArtist == true)
						{
							text = text + ", " + artist;
						}
						if (isYear == true)
						{
							text = text + ", " + year;
						}
					}
					else
					{
						if (isArtist == true)
						{
							text += artist;
							if (isYear == true)
							{
								text = text + ", " + year;
							}
						}
						else if (isYear == true)
						{
							text += year;
						}
					}

					text += ")";
	            }

				// If this item has a shareable URI, append it.
				if (audioItem.hasShareableUri() == true)
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += audioItem.uri;
				}

				trackName = text;
			}
			else
			{
				// If this item has no title then just use its URI.
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0)
				{
					trackName = audioItem.uri;
				}
			}
		}

		// Even with no title and no URI, the result is the listening_to format applied to an empty
		// name.
		return (getString(R.string.listening_to, trackName));
	}

    /**
     * requestCode 1, 2 or 3 picks ringtone, notification or alarm, and itemIndex is the playlist
     * position. Both are parked in the pending fields across the dialog and the system request,
     * and reset to -1 once the request is settled.
     */
    private void setSoundWithPermission(final int requestCode, final int itemIndex)
    {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

        // Check whether we may write to external storage.
        if (ContextCompat.checkSelfPermission(Radio257219.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
			// When the system asks for a rationale, the user first sees a confirm dialog; only its
			// OK button leads to the system request, and Cancel or dismissal discards the parked
			// values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
					    public final void onClick(DialogInterface dialog, int which)
						{
					        switch (which)
					        {
					            case DialogInterface.BUTTON_POSITIVE:
					            {
									// The parked field is used because the dialog outlives this
									// call; it still holds requestCode unless another request
									// replaced it.
									ActivityCompat.requestPermissions(Radio257219.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
					            	break;
					            }
					            // showConfirmDialog wires this same listener to the Cancel button,
					            // so the negative branch is the Cancel press.
					            case DialogInterface.BUTTON_NEGATIVE:
					            {
					            	pendingRequestCode = -1;
					            	pendingItemIndex = -1;
					            	break;
					            }
					            default:
					            {
					            	pendingRequestCode = -1;
					            	pendingItemIndex = -1;
					            	break;
					            }
					        }
					    }
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
			            	pendingRequestCode = -1;
			            	pendingItemIndex = -1;
						}
					}
				);
            }
            else
            {
				ActivityCompat.requestPermissions(Radio257219.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
    		// Permission already granted: the sound is set right away and the parked values are
    		// cleared, since no callback will clear them.
    		switch (requestCode)
    		{
    			case 1:
    				setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
    				break;
    			case 2:
    				setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
    				break;
    			case 3:
    				setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
    				break;
    			// Any other request code sets nothing but still clears the parked values below.
    			default:
    				break;
    		}

        	// Clear the saved settings.
        	pendingRequestCode = -1;
        	pendingItemIndex = -1;
        }
    }

    /**
     * Loads the contents of our playlist file.
     *
     * @param maxAge The maximum age of the playlist.
     */
    private void loadPlaylist(final long maxAge)
    {
		// The manager service loads the saved JSON playlist if it is newer than maxAge; the
		// receiver installs it on PLAYLIST_LOADED and falls back to expandPlaylist on
		// PLAYLIST_NOT_LOADED.
		Intent startIntent = new Intent("com.lanlevan.podcast.Radio257219.PlaylistManager.action.LOAD", null, this, Radio257219_PlaylistManager.class);
		startIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257219_playlist.json");
		startIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startIntent);
    }

	/**
	 * Updates the display with the specified track info.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
	{
		// Task is completed.
		trackInfoTask = null;

		// Clearing the pending item means a later showDialog(3) finds nothing to fetch and only
		// dismisses itself.
		pendingTrackItem = null;

		if (handler != null)
		{
			// The metadata callbacks can arrive off the UI thread, so dialog work is posted
			// through the handler.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog (id 3) is removed rather than dismissed, so it is built
					// afresh for the next lookup.
					removeDialog(3);

					// Record its track info so we can restore it after rotation.
					String shoutcastString = "";

					// Compared by reference with ShoutcastInfo.empty(), so only a real result adds
					// the stream statistics.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String lf = System.getProperty("line.separator");
						String infoHeading = info.getSongTitle();
						// With a song title, the dialog title becomes the item title, two line
						// separators, then the song, for example "Station", blank line, "Artist -
						// Song"; otherwise just the item title.
						trackInfoTitle = (infoHeading.length() > 0 ? audioItem.title + lf + lf + info.getSongTitle() : audioItem.title);

						// Shoutcast info.
						StringBuilder builder = new StringBuilder();
						// A status of 0 reads as offline and any other value as online, followed
						// by current and unique listeners, peak, maximum and bitrate, one per
						// line.
						builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(lf);
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						builder.append(lf);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						builder.append(lf);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						builder.append(lf);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));

						shoutcastString = builder.toString();
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					trackInfoShoutcast = shoutcastString;

					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// the description comes from the playlist item and the scroll starts at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showDialog(2) builds the dialog once via onCreateDialog and runs
					// onPrepareDialog on each show, which copies these fields into the views.
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

    /**
     * Changes the shuffle mode of the current playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
		// If the player has a playlist, then pass our setting to it too.
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    	// Both the local playlist and the service's playlist get the mode; they may be the same
    	// object after onServiceConnected adopted the service's copy.
    	if (playlist != null)
    	{
    		playlist.shuffleMode = mode;
    	}
    	if (servicePlaylist != null)
    	{
    		servicePlaylist.shuffleMode = mode;
    	}

		// Update our saved preferences.
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    	{
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	        	// Stored as the enum name so getPlaylistMode can restore it with valueOf.
	        	editor.putString("PLAYLIST_MODE", mode.name());
	        	editor.commit();
	        }
    	}

    	// Notify the user.
    	if (message != null && message.length() > 0)
    	{
        	showToast(message);
    	}
    }

    /**
     * Changes the repeat mode of the current playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
		// First, we set the service playlist's repeat mode.
    	if (audioService != null)
    	{
			// The service gets the mode through its own setter, while the local playlist field is
			// set directly.
			audioService.setRepeatMode(mode);
    	}

		// And then our playlist's repeat mode.
    	if (playlist != null)
    	{
    		playlist.repeatMode = mode;
    	}

		// Update our saved preferences.
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    	{
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	        	// Stored by name; nothing in this class reads REPEAT_MODE back, since loaded
	        	// playlists start at OFF.
	        	editor.putString("REPEAT_MODE", mode.name());
	        	editor.commit();
	        }
    	}

    	// Notify the user.
    	if (message != null && message.length() > 0)
    	{
        	showToast(message);
    	}
    }

	/**
	 * Displays the specified confirmation dialog.
	 */
	private void showConfirmDialog(String titleText, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancelListener)
	{
		// The positive listener is attached to both OK and Cancel, so callers tell them apart by
		// the which argument; the cancel listener covers back presses and outside taps.
		AlertDialog.Builder builder = new AlertDialog.Builder(Radio257219.this)
			.setMessage(titleText)
			.setPositiveButton(android.R.string.ok, positive)
			.setNegativeButton(android.R.string.cancel, positive)
			.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Shows Pause and hides Play only when playing is requested and the service holds this
     * playlist; in every other case Play is shown. Button lookups are lazy, so calls before the
     * controls exist do nothing.
     */
    private void updateControlButtons(boolean playing)
    {
        playing = (playing == true && isPlaylistPlaying() == true);

        if (playButton == null)
        {
	        playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing == true)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Returns true if the specified URI is not the last one that failed.
	 */
    private boolean isNewHtml(String uri)
    {
		// Null uri gives false; while lastBadHtml is null every non-null uri counts as new.
		Boolean result = false;

		if (uri != null)
		{
    		boolean bad = uri.equals(lastBadHtml);
    		if (bad == false)
    		{
    			result = true;
    		}
		}

		return (result);
	}

	/**
	 * Parks the request like setSoundWithPermission, then, after the user confirms, opens the
	 * system write-settings screen for this package with request code 50. onActivityResult
	 * rechecks canWriteSettings and resumes setSoundWithPermission with the parked values, so this
	 * is the first of two permission steps.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
			    public final void onClick(DialogInterface dialog, int which)
				{
			        switch (which)
			        {
			            case DialogInterface.BUTTON_POSITIVE:
			            {
					        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
							startActivityForResult(intent, 50);
			            	break;
			            }
			            case DialogInterface.BUTTON_NEGATIVE:
			            {
			            	pendingRequestCode = -1;
			            	pendingItemIndex = -1;
			            	break;
			            }
			            default:
			            {
			            	pendingRequestCode = -1;
			            	pendingItemIndex = -1;
			            }
			        }
			    }
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
	            	pendingRequestCode = -1;
	            	pendingItemIndex = -1;
				}
			}
		);
	}

    /**
     * Displays the specified message in a reused toast.
     *
     * @param message The message to display in the toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
	        // One toast is created and reused, so a new message replaces the text of one already
	        // on screen instead of queueing behind it.
	        if (toast == null)
	        {
				toast = Toast.makeText(Radio257219.this, "", Toast.LENGTH_SHORT);
	        }

	        if (toast != null)
	        {
	            toast.setText(message);
	            toast.show();
	        }
        }
    }

    /**
     * textColor of -1 takes the text color from the toolbar theme attribute; any other value is
     * used as given. If the attribute does not resolve, the previous toolbarColorValue stays. The
     * accent starts equal to the text color and is replaced by the themed accent when the
     * attribute resolves.
     */
    private void applyToolbarColors(final int textColor)
	{
		if (textColor == -1)
		{
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				toolbarColorValue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio257219.this, resId));
			}
		}
		else
		{
			toolbarColorValue = textColor;
		}

		this.toolbarColorAccent = this.toolbarColorValue;

		int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			toolbarColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio257219.this, resId), toolbarColorValue);
		}

	    // Tint the player controls with the toolbar text color.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
        {
			// SRC_IN keeps each icon's shape and replaces its pixels with the text color.
			iv.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
        {
			iv.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
	        tv.setTextColor(toolbarColorValue);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
	        tv.setTextColor(toolbarColorValue);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null)
        {
	        iv.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
	}

	/**
     * Sets the specified item in the playlist as the ringtone/notification/alarm sound.
     */
    private void setRingtoneOrSound(int id, int type)
    {
    	boolean canSet = true;

		// External storage is checked before the playlist, so with storage unmounted only that
		// message is shown.
		if (isExternalStorageMounted() == false)
		{
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    		canSet = false;
		}

    	if (canSet == true)
    	{
	        AudioItem item = null;

	    	if (playlist != null)
	        {
	    	    if (playlist.isValidIndex(id) == true)
	            {
	    	    	item = playlist.getItem(id);
	            }

	    	    if (item != null)
	            {
	    	    	// Live streams cannot become a system sound, and ringtones are refused on
	    	    	// devices without a phone radio.
	    	    	if (item.type.isLiveStream() == true)
	    	    	{
	            		Toast.makeText(Radio257219.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	            		canSet = false;
	    	    	}
	    	    	else if (type == RingtoneManager.TYPE_RINGTONE && hasTelephony() == false)
	    	    	{
	    	    		// Ringtones need a phone.
			    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    		canSet = false;
	    	    	}
	            }
	            else
	            {
	                Toast.makeText(Radio257219.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                canSet = false;
	            }
	        }
	        else
	        {
	            Toast.makeText(Radio257219.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            canSet = false;
	        }

	        if (canSet == true)
	        {
		    	// Start the ringtone service.
				Intent startIntent = new Intent(Radio257219.this, SetRingtoneService.class);
				// The service receives the item, the playlist folder and the RingtoneManager type;
				// its results come back as the RINGTONE_SET or ERROR broadcasts.
				startIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
				startIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				startIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
				startService(startIntent);
	        }
    	}
    }

    /**
     * Updates the UI with the specified track position.
     */
    private void setTimeText(String positionText)
    {
        // Lazy lookup because onStop and early broadcasts can reach here before or after the view
        // is cached.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(positionText);
        }
    }

    /**
     * Marks trackIndex as current, hands the playlist to the service and starts it with the play
     * action and that index. Nothing plays while audioService is null, which is why the auto-play
     * paths wait for the connection.
     */
    private void playTrack(int trackIndex)
    {
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read through the adapter, so a missing adapter skips playback even though
		// the playlist index was already moved.
		AudioItem currentItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
    	if (currentItem != null)
    	{
			// Tell the service to play this track.
    		if (audioService != null)
    		{
		    	audioService.setPlaylist(playlist);
            	audioService.playerType = 3;
            	audioService.setAutoStart(false);

		    	// Start the service with this track.
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio257219.this, audioService.getClass());
				serviceIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);

				// Clear the title view so the title is refreshed.
		        trackTitleView = null;

		        // Binding with the play intent makes onServiceConnected run the playlist hand-off
		        // and the first UI update.
		        if (serviceBound == false)
				{
		            serviceBinding = true;
		            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
		        else
		        {
		        	updateNowPlaying();
				}
    		}
    	}
    }

    private void setTrackTitle(String text)
    {
		// Recorded even when the view is missing, so the text survives into onSaveInstanceState
		// and the no_track comparisons.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
    }

    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types used by the context menu are accepted; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (getString(resId));
    }

	/**
	 * Returns the event name.
	 */
	private static String getEventName()
	{
		// Always yields "radio_event".
		String originalName = "Radio";
		StringBuilder sb = new StringBuilder();
		sb.append(originalName.toLowerCase());
		sb.append("_");
		sb.append("event");

		return (sb.toString());
	}

	/**
	 * Expands the playlist from its resource arrays.
	 */
	private void expandPlaylist()
	{
		Intent startIntent = new Intent("com.lanlevan.podcast.Radio257219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257219_PlaylistManager.class);
		// A playlist carrying only path, modes and owner class is set as the manager's current
		// playlist before the EXPAND request, which passes the four resource array ids and asks
		// for the result to be saved to the JSON file.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = ("Radio257219" + '/' + "radio_playlist_964184_650123_257219");
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();
		Playlist newPlaylist = playlistBuilder.build();
		Radio257219_PlaylistManager.setCurrentPlaylist(newPlaylist);
		startIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257219_track_files);
		startIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257219_track_titles);
		startIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257219_track_descriptions);
		startIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257219_track_types);
		startIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257219_playlist.json");
		startIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);

		// The spinner runs until the receiver handles PLAYLIST_EXPANDED or an ERROR with
		// ERROR_EXPANDING.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
	 * position, then settles any pending auto-play. With no playlist or no service the pending
	 * flags are kept for onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257219));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
            	adapter.setPlaylist(playlist);
            }
		}

    	// Scroll the list back to its saved position.
		restoreListPosition();

	    if (playlist != null && audioService != null)
        {
	        if (autoPlayTrack >= 0)
	        {
		        // Is the service playing our playlist?
		        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
		        // Auto-play only takes over a stopped service, or a paused one holding another
		        // playlist; a service playing or paused on this playlist is left alone.
		        if (audioService.isStopped() == true || (audioService.isPaused() == true && isCurrent == false))
		        {
			        playTrack(autoPlayTrack);
		        }
		        // The requested track is cleared whether or not it was played, so it is tried at
		        // most once here.
		        autoPlayTrack = -1;
	        }
			else if (autoPlayPending == true)
			{
		        // Is the service playing our playlist?
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() == true || (audioService.isPaused() == true && isCurrent == false))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing was pending, so autoPlayPending is left untouched.
				return;
			}

	        autoPlayPending = false;
        }
	}

	/**
	 * Gives the service the specified playlist, keeping the current track if the service plays the same playlist.
	 */
	private void assignPlaylistToService(Playlist newPlaylist)
	{
        if (audioService != null && newPlaylist != null)
        {
        	Playlist servicePlaylist = audioService.getPlaylist();
        	if (servicePlaylist != null)
        	{
        		Playlist.prepare();
    			// When the service's list does not match, it is replaced only if it is the same
    			// playlist by isSamePlaylist; a different playlist keeps playing and the method
    			// returns without assigning.
    			if (servicePlaylist.matches(playlist) == false)
    			{
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
					{
						return;
					}

			    	// If the playing item isn't the service playlist's current item, find it in the new playlist.
			    	int currentIndex = servicePlaylist.getCurrentIndex();
			    	// The service's current item is looked up in the new list when the old index
			    	// no longer points at it, first by item and then by URI. Example: if one track
			    	// was inserted at the top, the item at old index 4 is found at index 5.
			    	if (currentIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)
			    	{
				    	AudioItem serviceItem = audioService.getCurrentItem();
				    	if (serviceItem != null)
				    	{
				    		currentIndex = newPlaylist.indexOf(serviceItem);
				    		if (currentIndex == -1)
				    		{
				    			currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
				    		}
				    	}
				    	else
				    	{
				    		currentIndex = -1;
				    	}
			    	}

					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex) == true)
			    	{
						newPlaylist.setCurrentIndex(currentIndex);
			    	}
    			}

    			// Save the current player state.
				newPlaylist.playerState = audioService.getState();
        	}

    		// Assign the playlist to the service.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
        }
	}

	/**
	 * Returns the shared preferences for this activity.
	 */
	private SharedPreferences getPrefs()
	{
		// Mode preferences are stored under the AudioActivity name, not this class, so
		// PLAYLIST_MODE and REPEAT_MODE live in that one file.
		return (getSharedPreferences("com.lanlevan.podcast.AudioActivity", MODE_PRIVATE));
	}

	/**
	 * Resolves shuffle mode in order: saved preference, local playlist, service, then SEQUENTIAL.
	 * A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
    	Playlist.ShuffleMode shuffleMode = null;

    	// The saved preference comes first.
    	SharedPreferences prefs = getPrefs();
    	String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
    	if (savedMode != null)
    	{
    		shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
    	}

    	if (shuffleMode == null)
    	{
			// Try to restore the PlaylistMode.
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
		    	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
    	}

    	return (shuffleMode);
	}

	/**
	 * Restores the list's position after rotation.
	 */
	private void restoreListPosition()
	{
	    // getPreferences uses the activity's own private file, separate from getPrefs; a missing
	    // listIndex scrolls to the top.
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(position);
			}
    	}
	}

	/**
	 * Saves the list's position in preparation for rotation.
	 */
	private void saveListPosition()
	{
		if (this.layoutManager != null)
		{
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, for example an empty list, position 0 is stored.
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			// Save the list's last position so we can restore it after rotation.
		    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
			        editor.putInt("listIndex", position);
			        if (playlist != null)
			        {
			        	// Player state and current index are saved next to the list position in
			        	// the same commit.
			        	editor.putString("playerState", playlist.playerState.name());
			        	editor.putInt("currentTrack", playlist.getCurrentIndex());
			        }
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service and playlist both exist and the service holds this playlist by
	 * isSamePlaylist; it gates every player-driven UI update.
	 */
	private boolean isPlaylistPlaying()
	{
		return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Tells us whether we have permission to write settings.
	 */
	private boolean canWriteSettings()
	{
	    boolean result = true;

        // Before API 23 writing system settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return (result);
	}

	/**
	 * Tells us whether the device has a phone radio.
	 *
	 * @return true if it has one or if we can't tell.
	 */
	private boolean hasTelephony()
	{
	    boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
			result = false;
        }

        return (result);
	}

	/**
	 * Returns true if the external storage is mounted and returns false if it isn't.
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean isMounted = false;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			isMounted = true;
		}

		return (isMounted);
	}

	/**
	 * Displays the busy indicator inside the refresh action.
	 */
	private void showRefreshAction()
	{
		// Before onCreateOptionsMenu has set refreshMenuItem, the request is remembered in
		// startProgressWhenReady and replayed when the menu is built.
		boolean needAction = true;
		if (refreshMenuItem != null)
		{
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		    needAction = false;
		}
		startProgressWhenReady = needAction;
	}

	/**
	 * Removes the busy indicator from the refresh action.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag stops a later menu rebuild from restarting the spinner.
		startProgressWhenReady = false;
	}

    /**
     * Updates the time display with the current position
     */
    private void updateNowPlaying()
	{
    	// Returns without touching the UI until the service is bound and holds this playlist, so
    	// calls from onStart before binding completes do nothing.
    	if (audioService == null || isPlaylistPlaying() == false) return;

        if (audioService.hasTrack() == true)
        {
            if (trackTitleView == null)
            {
    	        setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();
            if (currentPosition != -1)
            {
            	String time = TimeFormatter.format(currentPosition);
                setTimeText(time);
            }
            else
            {
                setTimeText("0:00");
            }

            // Start updating the seek bar and time display.
            if (audioService.isPlaying() == true && timeCurrentView != null)
            {
                // Pending runs are removed from both views before one is posted, so repeated calls
                // keep a single once-a-second chain instead of stacking several.
                timeCurrentView.removeCallbacks(progressUpdater);
                if (seekBar != null)
                {
                    seekBar.removeCallbacks(progressUpdater);
                }
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            setTimeText("0:00");
        }

        // Button state follows the service even when it has no track.
        updateControlButtons(audioService.isPlaying());
    }

    private void savePlaylistFile()
    {
	    // Save this file list as a playlist file in our private data folder.
		Intent startIntent = new Intent("com.lanlevan.podcast.Radio257219.PlaylistManager.action.SAVE", null, this, Radio257219_PlaylistManager.class);
		// The manager saves whichever playlist is set as its current one, so that is set before
		// the SAVE request starts.
		startIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257219_playlist.json");
		Radio257219_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
    }

// ------------------------------------------------------------------------
// Interface implementations
// ------------------------------------------------------------------------

	@Override
    public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) return;

		// Play the selected track.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
	}

	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Only add the menu if the item exists. The playlist may be empty if it is still loading/updating.
		if (playlist == null || playlist.isValidIndex(position) == false)
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add a ringtone menu item if enabled.
		if (ringtoneMenuEnabled == true)
		{
			// Is this a phone?
			if (hasTelephony() == true)
			{
				// The ringtone entry also needs a phone radio, matching the check in
				// setRingtoneOrSound.
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}

		// Add a notification sound menu item if enabled.
		if (notificationMenuEnabled == true)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		// Add an alarm sound menu item if enabled.
		if (alarmMenuEnabled == true)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		// Add a Share menu item.
		if (shareMenuEnabled == true)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

// ------------------------------------------------------------------------
// Overrides
// ------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Radio257219_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Radio");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 returns from the write-settings screen opened by
		// requestWriteSettingsPermission; a grant resumes the parked request, anything else
		// discards it, and super always sees the result.
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings() == true)
				{
					if (pendingRequestCode != -1 && pendingItemIndex != -1)
					{
						setSoundWithPermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
	            	pendingRequestCode = -1;
	            	pendingItemIndex = -1;
				}

		        break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();
		// Play hands over the playlist and starts the service at the playlist's current index, or
		// 0 without a playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
		        audioService.setPlaylist(playlist);
            	audioService.playerType = 3;

		        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio257219.this, audioService.getClass());
		        int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
		        serviceIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", currentIndex);
		        serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
		        startService(serviceIntent);

		        getEventName();
		        getActivityTitleForAnalytics();
			}

			return;
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio257219.this, audioService.getClass());
				startService(serviceIntent);
			}

			return;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio257219.this, audioService.getClass());
				startService(serviceIntent);
			}

			return;
		}
		else if (id == R.id.prev)
		{
        	// Previous and Next go through the service while it holds this playlist; otherwise
        	// only the local cursor moves and the rows are rebound, without starting playback.
        	if (isPlaylistPlaying() == true)
        	{
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Radio257219.this, audioService.getClass());
				startService(serviceIntent);
        	}
        	else
        	{
        		if (playlist == null)
        		{
					Toast.makeText(Radio257219.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
        		else
        		{
        			playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
        		}
        	}

        	return;
		}
		else if (id == R.id.next)
		{
        	if (isPlaylistPlaying() == true)
        	{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, Radio257219.this, audioService.getClass());
				startService(serviceIntent);
        	}
        	else
        	{
        		if (playlist == null)
        		{
					Toast.makeText(Radio257219.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
        		else
        		{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
        		}
        	}

			return;
		}
		else if (id == R.id.indicator_shuffle)
		{
			// What is our current mode?
			Playlist.ShuffleMode currentMode = getPlaylistMode();

			// Toggle the shuffle mode on and off and tell the user.
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
		    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
		    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			return;
		}
		else if (id == R.id.indicator_repeat)
		{
		    // Start out with the playlist's current mode, or the default mode without one.
		    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

		    // Cycle to the next state.
		    switch (repeatMode)
		    {
		        case OFF:
		        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		        	break;

		        case ONE_TRACK:
		        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		        	break;

		        case ALL_TRACKS:
		        	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		        	break;

		        default:
		        	break;
		    }

			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// An id of -1 cannot be a playlist position, so the item belongs to some other menu.
		if (itemId == -1)
		{
			// Not our menu item.
			return (super.onContextItemSelected(item));
		}

		switch (item.getGroupId())
		{
	        // With write-settings access the storage permission step follows; without it the user
	        // is first sent to the system settings screen, and onActivityResult continues the
	        // chain.
	        case 1:
	    		if (ringtoneMenuEnabled == true)
	    		{
	    			if (canWriteSettings() == true)
	    			{
	    				setSoundWithPermission(1, itemId);
	    			}
	    			else
	    			{
	    				requestWriteSettingsPermission(1, itemId);
	    			}
	    		}
	    		break;

	        case 2:
	    		if (notificationMenuEnabled == true)
	    		{
	    			if (canWriteSettings() == true)
	    			{
	    				setSoundWithPermission(2, itemId);
	    			}
	    			else
	    			{
	    				requestWriteSettingsPermission(2, itemId);
	    			}
	    		}
	    		break;

	        case 3:
	    		if (alarmMenuEnabled == true)
	    		{
	    			if (canWriteSettings() == true)
	    			{
	    				setSoundWithPermission(3, itemId);
	    			}
	    			else
	    			{
	    				requestWriteSettingsPermission(3, itemId);
	    			}
	    		}
	    		break;

			case 4:
	    		if (shareMenuEnabled == true)
	    		{
	    	        // Share text comes from describeTrack, with the app name as fallback; an
	    	        // invalid position shows an error toast instead.
	    	        Intent intent = null;

	    	    	if (playlist != null)
	    	        {
	    		        AudioItem audioItem = playlist.getItem(itemId);
	    		        if (audioItem != null)
	    		        {
	    		        	String trackName = describeTrack(audioItem);
	    		    		if (trackName.length() == 0)
	    		    		{
	    		    			trackName = getString(R.string.listening_to, AppUtils.getAppName(Radio257219.this, appNameResId));
	    		    		}

	    					intent = new Intent(Intent.ACTION_SEND);
	    					intent.setType("text/plain");
	    					intent.putExtra(Intent.EXTRA_TEXT, trackName);
	    		        }
	    		        else
	    		        {
	    		            Toast.makeText(Radio257219.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		        }
	    	        }
	    	        else
	    	        {
	    	            Toast.makeText(Radio257219.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	        }

	    	        if (intent != null)
	    	        {
	    				startActivity(intent);
	    	        }
	    		}
	    		break;

	        // Group 11 downloads with auto-play: the play intent carries the track index, playlist
	        // id, manager prefix, optional title and a pending load intent, and two distinct
	        // RequestCodes values keep the two PendingIntents apart.
	        case 11:
	        {
	   		    // Get the item at the specified index in the playlist and then request a cache download with that URL.
	   		    if (playlist != null)
	   	        {
	   	        	AudioItem audioItem = playlist.getItem(itemId);
	   		        if (audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false)
	   		        {
	   					int requestCode = RequestCodes.next();
	   					Playlist currentPlaylist = this.playlist;

	   					// Set up the auto-play intent.
	   					String title = audioItem.title;
	   					Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
	   					playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemId);
	   					playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
	   					if (currentPlaylist != null)
	   					{
	   						playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", currentPlaylist.id);
	   					}
	   					playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257219_PlaylistManager.getActionPrefix());
	    				if (title != null && title.isEmpty() == false)
	    				{
	    					playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
	    				}
	    				Intent playlistLoadIntent = Radio257219_PlaylistManager.createLoadIntent(this, "Radio257219_playlist.json");
	    				PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
	    				playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

	    				// This intent will start our service and launch the playback.
	    				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	   					if (pendingIntent != null)
	   					{
	   						// If the audio cache service is active, then use it.
	   						if (audioCacheService != null)
	   						{
								audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
	   						}
	   						else
	   						{
	   							Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	   							downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
	   							downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
	   							downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", pendingIntent);
	   							startService(downloadIntent);
	   						}

	   						getEventName();
	   						getActivityTitleForAnalytics();
	   					}
	   					else
	   					{
		   					Toast.makeText(Radio257219.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	   					}
	   		        }
	   	        }
	    		break;
	        }

	        case 12:
	        {
		        if (playlist != null)
	   	        {
	   	        	AudioItem audioItem = playlist.getItem(itemId);
	   		        if (audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false)
	   		        {
			   			// Let the service download the item.
			   	        if (audioCacheService == null)
			   	        {
							Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
							startService(downloadIntent);
			   	        }
			   	        else
			   	        {
			   	        	audioCacheService.startDownload(audioItem.uri);
			   	        }
	   		        }
	   	        }

	   	        break;
	        }

	        case 13:
	        {
		        // Cancelling needs the bound cache service; without it the selection does nothing.
		        if (playlist != null && audioCacheService != null)
	   	        {
	   	        	AudioItem audioItem = playlist.getItem(itemId);
	   		        if (audioItem != null)
	   		        {
	   		        	audioCacheService.cancelDownload(audioItem.uri);
	   		        }
	   	        }

				break;
	        }

	        case 14:
	        case 15:
	        {
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;
	        }

	        case 16:
	        {
	    	   	// Pause and stop only act when the chosen row is the current item of the playlist
	    	   	// the service is playing.
	    	   	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrent(itemId) == true)
	            {
			    	audioService.playerType = 3;
	            	audioService.setAutoStart(false);

	   			    // Send an intent to the service to pause the current track.
	        		Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio257219.this, audioService.getClass());
			        startService(serviceIntent);
	            }

	        	break;
	        }

	        case 17:
	        {
	    	   	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrent(itemId) == true)
	            {
			    	audioService.playerType = 3;
	            	audioService.setAutoStart(false);

	   			    // Send an intent to the service to stop the current track.
	        		Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio257219.this, audioService.getClass());
			        startService(serviceIntent);
	            }

	        	break;
	        }

	        case 18:
	        {
	        	if (audioService != null && playlist != null)
	        	{
	        		boolean refreshView = false;

		    	   	// For the playing item the player position is reset too; for any other item
		    	   	// only the cache progress is zeroed, and that needs the cache service.
		    	   	if (playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrent(itemId) == true)
		            {
				    	audioService.playerType = 3;
		            	audioService.setAutoStart(false);
					    audioService.resetPosition();
					    if (audioCacheService != null)
					    {
							audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
					    }
					    refreshView = true;
		            }
		    	   	else if (audioCacheService != null)
		    	   	{
						audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
						refreshView = true;
		    	   	}

				    if (refreshView == true)
				    {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
				    }
	        	}

				break;
	        }

	        case 19:
	        {
		        if (playlist != null)
	   	        {
	   	        	AudioItem audioItem = playlist.getItem(itemId);
	   		        if (audioItem != null)
	   		        {
			   			// Let the service delete this cache from local storage.
			   	        if (audioCacheService == null)
			   	        {
							Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
			   	        }
			   	        else
			   	        {
			   	        	audioCacheService.deleteCache(audioItem.uri);
			   	        }
	   		        }
	   	        }

	        	break;
	        }

	        // Track info stores the item and shows the progress dialog; onPrepareDialog(3) starts
	        // the fetch.
	        case 6:
	    		// Track Info was selected.
	    		if (playlist != null)
	            {
		    		AudioItem audioItem = playlist.getItem(itemId);
			        if (audioItem != null)
			        {
			        	pendingTrackItem = audioItem;
			        	showDialog(3);
			        }
	            }

				break;

	        default:
	        {
	            return (super.onContextItemSelected(item));
	        }
		}

		// Every handled group reports true even when nothing was done, so the selection does not
		// reach super.
		return (true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Save a reference to our local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257219_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated root's own id from the radio_controls layout.
			stub.setInflatedId(View.NO_ID);
			View controlView = stub.inflate();
			if (controlView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

	    // Attach our player control event handlers.
        if (playButton == null)
        {
	      playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
	      playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
	      pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
	      pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
	      stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
	      stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// The app name resource is used by the share actions as fallback text.
		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean hasTrackInfo = false;

		// Restore our saved state.
		if (savedInstanceState != null)
		{
			// Track-info and refresh state is restored so a rotation reopens the dialog with its
			// contents and keeps the spinner.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				hasTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Should we play one of our own tracks when ready?
		Intent startingIntent = getIntent();
		// The auto-play track is only read on a fresh start, so recreating after rotation does not
		// play it again.
		if (startingIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Is the playlist already being loaded?
		if (Radio257219_PlaylistManager.isLoading(this) == false)
		{
			// An expandable playlist is loaded from the saved JSON. maxAge is 0 when a track info
			// dialog was showing or pending, otherwise 86400000 ms, so a saved list older than 24
			// hours is not used.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257219_track_types, R.array.Radio257219_track_files);
			if (playlistExpandable == true)
        	{
				needRefreshAction = true;

				long maxAge = (showingTrackInfo == true || hasTrackInfo == true ? 0 : 86400000);
				loadPlaylist(maxAge);
        	}
        	else
        	{
				// Create a playlist using this activity's resource IDs.
	    	    Playlist.PlaylistBuilder newList = new Playlist.PlaylistBuilder(this);
	    	    newList.path = ("Radio257219" + '/' + "radio_playlist_964184_650123_257219");

	    	    Playlist.PlaylistBuilder playlistBuilder = newList.addTracks(this, R.array.Radio257219_track_files, R.array.Radio257219_track_titles, R.array.Radio257219_track_descriptions, R.array.Radio257219_track_types);

				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
	    	    playlistBuilder.shuffleMode = getPlaylistMode();
	    	    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
	    		playlistBuilder.ownerClassName = getClass().getName();

	    		playlist = playlistBuilder.build();
	    		refreshPlaylistView();
        	}
		}
		else
		{
			// While the manager is still loading, a fresh start recomputes expandability and a
			// recreation keeps the restored flags; the spinner is shown if expanding is underway.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257219_track_types, R.array.Radio257219_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio257219_PlaylistManager.isExpanding(this) == true)
			{
				showRefreshAction();
			}
		}

		// Let the volume buttons control the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add our ad to this view.
		LinearLayout contentPanel = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentPanel);

		// Remember the display rotation.
		Display display = (((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
					    public final void onClick(DialogInterface dialog, int which)
					    {
			                showingTrackInfo = false;
					    }
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
			                showingTrackInfo = false;
						}
					});

				dialog = builder.create();

				break;
			}

			case 3:
	    	{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog so the next request
						// builds a new one; with no task running, cancel only closes the dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
					        pendingTrackItem = null;
					        removeDialog(3);
						}
					}
				});

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return (dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Has the Share action item been disabled?
		if (shareActionEnabled == true)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
	    	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
		    	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	    item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keep the refresh action only if the playlist can be refreshed.
		if (needRefreshAction == true)
		{
			// The spinner request may predate the menu, so it is replayed once the refresh item
			// exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			// Without the refresh action, refreshMenuItem is null so showRefreshAction only
			// records the request.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Add our ad to this view.
		LinearLayout contentPanel = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentPanel);
	}

	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		// Dropping the reference keeps late callbacks from using the service after the activity is
		// gone.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean result = false;

		// Handle item selection.
		switch (itemId)
	    {
	    	// The list position is saved first so refreshPlaylistView scrolls back to it when
	    	// PLAYLIST_EXPANDED arrives.
	    	case R.id.refresh:
	    	{
				// Save the list's current position.
				saveListPosition();

    			// Expand the playlist again.
				expandPlaylist();

		        getEventName();
		        getActivityTitleForAnalytics();
				result = true;
				break;
	    	}

	    	case R.id.repeat_mode_off:
	    	{
	        	if (playlist != null)
	        	{
		    		setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
	        	}

	            break;
	    	}

	    	case R.id.repeat_mode_single:
	    	{
	        	if (playlist != null)
	        	{
		    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
	        	}

	            break;
	    	}

	    	case R.id.repeat_mode_all:
	    	{
	        	if (playlist != null)
	        	{
	            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
	        	}

	            break;
	    	}

            case R.id.shuffle_mode_on:
	    	{
		    	// result stays false for both shuffle items, so super.onOptionsItemSelected also
		    	// receives them.
		    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	            break;
	    	}

            case R.id.shuffle_mode_off:
	    	{
		    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            break;
	    	}

            case R.id.goto_current_track:
            {
	        	Toast.makeText(Radio257219.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            	result = true;
            	break;
            }

            case R.id.share:
            {
	            // Share text: the service's now playing text unless it is the no_track
	            // placeholder, plus the item URI when shareable; otherwise describeTrack of the
	            // playlist's current item; with neither, listening_to with the app name.
	            String trackName = "";

	            if (audioService != null && audioService.hasTrack() == true)
	            {
    		        String title = audioService.getNowPlayingText();
    		        if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
    		        {
    		        	trackName = getString(R.string.listening_to, title);
    		        }

			        AudioItem audioItem = audioService.getCurrentItem();
			        if (audioItem != null && audioItem.hasShareableUri() == true)
			        {
			        	// Add a separator if needed.
			        	if (trackName.length() > 0)
			        	{
			        		trackName += " ";
			        	}
			        	trackName += audioItem.uri;
			        }
	            }
	            else if (playlist != null && playlist.getCurrentIndex() != -1)
	            {
	        		trackName = describeTrack(playlist.getCurrentItem());
	            }

	    		if (trackName.length() == 0)
	    		{
	    			trackName = getString(R.string.listening_to, AppUtils.getAppName(Radio257219.this, appNameResId));
	    		}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(intent);

            	result = true;
            	break;
            }

            case R.id.stop:
	    	{
	        	if (audioService != null)
	        	{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio257219.this, audioService.getClass());
					startService(serviceIntent);
	        	}

            	result = true;
                break;
	    	}
    	}

	    if (result == true)
	    {
	    	return (true);
	    }

	    // No further action needed.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Save the list's current position so the list is restored there again after rotation.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
			    // Nothing is filled while the dialog is not meant to be showing or its view was
			    // never inflated.
			    if (showingTrackInfo == false || trackInfoView == null)
			    {
			    	return;
			    }

			    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

		        View artistHeadingSeparator = trackInfoView.findViewById(R.id.artist_heading);
		        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together when its field is
				// non-empty and hidden together otherwise; showTrackInfo blanks artist, album and
				// year, so those are hidden after a fresh lookup.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
			        if (artistHeadingSeparator != null)
			        {
			            artistHeadingSeparator.setVisibility(View.VISIBLE);
			        }

			        if (artistDivider != null)
			        {
			            artistDivider.setVisibility(View.VISIBLE);
			        }

					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
			        if (artistHeadingSeparator != null)
			        {
			        	artistHeadingSeparator.setVisibility(View.GONE);
			        }

			        if (artistDivider != null)
			        {
			            artistDivider.setVisibility(View.GONE);
			        }

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

		        View albumHeadingSeparator = trackInfoView.findViewById(R.id.album_heading);
		        View albumDivider = trackInfoView.findViewById(R.id.album_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
			        if (albumHeadingSeparator != null)
			        {
			            albumHeadingSeparator.setVisibility(View.VISIBLE);
			        }

			        if (albumDivider != null)
			        {
			        	albumDivider.setVisibility(View.VISIBLE);
			        }

					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
			        if (albumHeadingSeparator != null)
			        {
			        	albumHeadingSeparator.setVisibility(View.GONE);
			        }

			        if (albumDivider != null)
			        {
			        	albumDivider.setVisibility(View.GONE);
			        }

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

		        View yearHeadingSeparator = trackInfoView.findViewById(R.id.year_heading);
		        View yearDivider = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
			        if (yearHeadingSeparator != null)
			        {
			        	yearHeadingSeparator.setVisibility(View.VISIBLE);
			        }

			        if (yearDivider != null)
			        {
			        	yearDivider.setVisibility(View.VISIBLE);
			        }

					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
			        if (yearHeadingSeparator != null)
			        {
			        	yearHeadingSeparator.setVisibility(View.GONE);
			        }

			        if (yearDivider != null)
			        {
			        	yearDivider.setVisibility(View.GONE);
			        }

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

		        View shoutcastHeadingSeparator = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
			        if (shoutcastHeadingSeparator != null)
			        {
			        	shoutcastHeadingSeparator.setVisibility(View.VISIBLE);
			        }

			        if (shoutcastDivider != null)
			        {
			        	shoutcastDivider.setVisibility(View.VISIBLE);
			        }

					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
			        if (shoutcastHeadingSeparator != null)
			        {
			        	shoutcastHeadingSeparator.setVisibility(View.GONE);
			        }

			        if (shoutcastDivider != null)
			        {
			        	shoutcastDivider.setVisibility(View.GONE);
			        }

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingSeparator = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
			        if (descriptionHeadingSeparator != null)
			        {
			        	descriptionHeadingSeparator.setVisibility(View.VISIBLE);
			        }

			        if (descriptionDivider != null)
			        {
			        	descriptionDivider.setVisibility(View.VISIBLE);
			        }

					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the current scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling earlier would be clamped to the old height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
			        if (descriptionHeadingSeparator != null)
			        {
			        	descriptionHeadingSeparator.setVisibility(View.GONE);
			        }

			        if (descriptionDivider != null)
			        {
			        	descriptionDivider.setVisibility(View.GONE);
			        }

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				break;
			}

			case 3:
			{
				if (pendingTrackItem != null)
				{
					final AudioItem audioItem = pendingTrackItem;
					if (audioItem.type.isLiveStream() == true)
					{
						// A live stream whose URI equals lastBadHtml skips the network fetch and
						// shows the info without stream statistics.
						if (isNewHtml(audioItem.uri) == true)
						{
							// Start the async task that fetches the stream metadata.
							pendingTrackItem = audioItem;
							StreamInfoTask.ResultListener callback = new Radio257219ShoutcastListener(this, audioItem);
							StreamInfoTask streamTask = new StreamInfoTask(callback);
			        		trackInfoTask = streamTask;
			        		streamTask.execute(new String[] { audioItem.uri });
					    }
					    else
					    {
					        // Show the track info without metadata.
					        showTrackInfo(audioItem, ShoutcastInfo.empty());
					    }
					}
					else
					{
						// Start the async task that fetches the metadata.
						pendingTrackItem = audioItem;
						TrackInfoCallback callback = new Radio257219TrackInfoCallback(this, audioItem);

						// Assets are opened from the playlist folder plus the file name, for
						// example folder "audio" and uri "a.mp3" give "audio/a.mp3"; without a
						// folder the uri is used as is.
						if (audioItem.isAsset() == true)
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
				        	trackInfoTask = assetTask;
			                try
			                {
				    			// The asset path is the folder plus the filename.
				    		    String filename = audioItem.uri;
				        		String path;
				        		String audioFolder = (playlist != null ? playlist.folder : null);
				        		if (audioFolder != null && audioFolder.equals("") == false)
				        		{
				            		path = audioFolder + '/' + filename;
				        		}
				        		else
				        		{
				        			path = filename;
				        		}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
			                }
							catch (IOException e)
							{
								// We can't read the asset.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;

    							// On a read failure the dialog still ends with the basic info,
    							// posted so it runs after this prepare call returns.
    							if (handler != null)
    							{
						    	    handler.post(new Runnable()
									{
						    	        @Override
						    	        public final void run()
						    	        {
									        removeDialog(3);
											showTrackInfo(audioItem, ShoutcastInfo.empty());
						    	        }
									});
    							}
			                }
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
			    	    	trackInfoTask = remoteTask;
				        	remoteTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else
				{
					// Without a pending item, such as after a cancelled lookup, the progress
					// dialog is simply removed.
					if (handler != null)
					{
			    	    handler.post(new Runnable()
						{
			    	        @Override
			    	        public final void run()
			    	        {
							    removeDialog(3);
			    	        }
						});
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
    	switch (requestCode)
    	{
    		case 1:
    		{
                // Request codes 1 to 3 come from setSoundWithPermission; the parked item index
                // supplies the track and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
    			break;
    		}
    		case 2:
    		{
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
    				setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
    			break;
    		}
    		case 3:
    		{
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
    				setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
    			break;
    		}
        	default:
        	{
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		break;
        	}
    	}

    	// Clear the saved settings.
    	pendingRequestCode = -1;
    	pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After returning to a stopped activity, an expandable playlist is refreshed from the
		// manager's recorded status: EXPANDED triggers a new expansion, SAVED reloads the JSON if
		// it is under 24 hours old, and any other status does nothing.
		if (playlistExpandable == true)
    	{
			AdManager.reset();

			// See if the playlist has changed.
    		PlaylistStatus result = Radio257219_PlaylistManager.readStatus(this);
    		if (result == PlaylistStatus.EXPANDED)
    		{
    			expandPlaylist();
    		}
    		else if (result == PlaylistStatus.SAVED)
    		{
	    		long maxAge = 86400000L;
	        	loadPlaylist(maxAge);
    		}
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set during a configuration change; onPause sets it back to false.
		retainingConfig = true;

		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// The keys here must match the ones onCreate reads, including the spelling LastBad7Html.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// Scroll position is captured from the live view only while the dialog is showing;
				// otherwise onCreate reads the default 0.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service if we're not already bound.
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, Radio257219.this, AudioService.class);
			startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register with the broadcast manager to get the events we are interested in receiving.
		if (audioServiceReceiver == null)
		{
	        IntentFilter serviceFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
	        serviceFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        serviceFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
	        serviceFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
	        serviceFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
	        serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        {
		        localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
	        }
		}

		if (setRingtoneReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        {
		        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
		}

		// Register with the broadcast manager to get the events we are interested in receiving.
		if (playlistManagerReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257219.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.lanlevan.podcast.Radio257219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.lanlevan.podcast.Radio257219.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.lanlevan.podcast.Radio257219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.lanlevan.podcast.Radio257219.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        {
		        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
		}

		// Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
		// show; the cache's broadcasts redraw the rows.
		if (cacheBound == false)
		{
			bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, Radio257219.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
	        filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Update our UI.
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable == true && Radio257219_PlaylistManager.isSaving(this) == false)
		{
			savePlaylistFile();
		}

		// Make sure the cache sync task is cancelled.
		if (cacheSyncTask != null)
		{
			// Cancelled with interruption, and doInBackground also checks isCancelled between
			// items.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound == true)
		{
			// Both flags are reset, so the next onStart binds again.
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound == true)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // The updater and the blinker are started again from onStart and onServiceConnected.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null)
        {
            blinker.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Both views are looked up again after restart, and a null trackTitleView makes
        // updateNowPlaying refresh the title.
        trackTitleView = null;

        seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textRgb)
	{
		// An rgb of -1 leaves the controls' background as it is; the text color is applied either
		// way.
		if (rgb != -1)
		{
	        this.toolbarColor = rgb;

			// Use the swatch as the background of the music controls.
		    LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null)
            {
            	panel.setBackgroundColor(this.toolbarColor);
            }
		}

		applyToolbarColors(textRgb);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
