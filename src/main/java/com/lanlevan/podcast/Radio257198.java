/*
 * Shows one station's track list with playback controls, building the Playlist from resource
 * arrays or having Radio257198_PlaylistManager load or expand it, and passes taps, buttons and row
 * menus to AudioService and AudioCacheService. onStart binds both services and registers local
 * broadcast receivers; onStop saves, unbinds and unregisters, so service calls sit behind null
 * checks. Audio broadcasts drive the title, elapsed time, play/pause buttons and blinking while
 * paused; manager broadcasts swap in a new Playlist merged with the service's playback position.
 * Track details load in background tasks behind a progress dialog, then show in a managed dialog
 * that is restored after recreation.
 */
package com.lanlevan.podcast;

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

/**
 * Acts as the click listener for the control buttons and as the row tap listener and row
 * context-menu builder for PlaylistAdapter, so button, row tap and row menu actions enter through
 * onClick, onItemClick and onContextItemSelected.
 */
public class Radio257198 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/* package */ static final int RINGTONE_PERMISSION_CODE = 1;
	/* package */ static final int NOTIFICATION_PERMISSION_CODE = 2;
	/* package */ static final int ALARM_RINGTONE_PERMISSION_CODE = 3;
	/* package */ static final int Radio257198_CUSTOM_DIALOG_TRACK_INFO = 2;
	/* package */ static final int Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO = 3;

	/* package */ static final int Radio257198_WRITE_SETTINGS_PERMISSION_CODE = 50;

	private static boolean Radio257198_initialized = true;
	/* package */ int Radio257198_appNameResId = -1;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker Radio257198_parentChecker = new AndromoActivity.ParentChecker();
	/* package */ boolean Radio257198_showingTrackInfo;
	private int Radio257198_toolbarColor;
	
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so
	 * onSaveInstanceState can store it and the receivers can compare it with the no_track string.
	 */
	private String Radio257198_statusText;

	/**
	 * Service instance taken from the binder in onServiceConnected and dropped in onDestroy; null
	 * before the first connection, so callers check it before use.
	 */
	private AudioService Radio257198_audioService;
	/**
	 * Registered in onStart, then unregistered and nulled in onStop; the null test in onStart
	 * keeps it from being registered twice.
	 */
	private AudioServiceReceiver Radio257198_audioReceiver;
	private boolean Radio257198_cacheBound;

	/**
	 * Null until the cache service connects. Download and delete actions then fall back to start
	 * intents, while cancel and progress reset need the bound instance.
	 */
	private AudioCacheService Radio257198_cacheService;
	private LocalBroadcastManager Radio257198_broadcastManager;
	/**
	 * When set, onStop cancels it so a cache check running in the background stops with the
	 * screen.
	 */
	private CacheSyncTask Radio257198_cacheTask;
	/**
	 * Root of the track-info dialog, inflated in onCreateDialog and reused by onPrepareDialog to
	 * fill its texts and by onSaveInstanceState to read its scroll offset.
	 */
	private View Radio257198_trackInfoView;
	/* package */ int Radio257198_trackInfoScrollY;
	/* package */ String Radio257198_trackInfoTitle;
	/* package */ String Radio257198_trackInfoAlbum;
	/* package */ String Radio257198_trackInfoArtist;
	/* package */ String Radio257198_trackInfoYear;
	/* package */ String Radio257198_trackInfoShoutcast;
	/* package */ String Radio257198_trackInfoDescription;
	/* package */ AudioItem Radio257198_pendingItem;
	/* package */ MetadataTask Radio257198_trackTask;
	/* package */ volatile String Radio257198_lastBadHtml;
	/**
	 * True when the track resources describe an expandable playlist. Chooses between a
	 * PlaylistManager load and a locally built playlist in onCreate, and enables saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean Radio257198_playlistExpandable;

	/**
	 * Shows Radio257198_playlist in the list, creating the adapter on first use and otherwise
	 * handing it the new playlist, then restores the saved scroll row. Once the service is bound
	 * it also carries out a pending auto-play: an index from the launching intent wins over the
	 * plain flag that plays row 0.
	 */
	private void refreshPlaylistAdapter()
	{
		// Called from onCreate after the list view is found and from playlist-manager broadcasts;
		// without the view there is nothing to fill.
		if (Radio257198_recyclerView == null)
			return;

		if (Radio257198_recyclerView.getAdapter() == null)
		{
			// The activity is passed as context, row tap listener and context-menu listener.
			PlaylistAdapter Radio257198_adapter = new PlaylistAdapter(this, this, this, Radio257198_playlist, R.layout.audio_list_row_radio257198);
			Radio257198_recyclerView.setAdapter(Radio257198_adapter);
		}
		else
		{
			PlaylistAdapter Radio257198_adapter = (PlaylistAdapter) Radio257198_recyclerView.getAdapter();
			if (Radio257198_adapter != null)
				Radio257198_adapter.setPlaylist(Radio257198_playlist);
		}

		// Scrolls to the row that saveState stored under listIndex, defaulting to row 0.
		restoreScrollPosition();

		// Without a bound service the auto-play request is left in place; onServiceConnected
		// checks the same fields and plays then.
		if (Radio257198_playlist != null && Radio257198_audioService != null)
		{
			if (Radio257198_autoPlayIndex >= 0)
			{
				boolean Radio257198_isPlayingSamePlaylist = Radio257198_playlist.isSamePlaylist(Radio257198_audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist. Example: a service paused on this same
				// playlist is not restarted, so the paused track keeps its position.
				if (Radio257198_audioService.isStopped() || 
					Radio257198_audioService.isPaused() && ! Radio257198_isPlayingSamePlaylist)
				{
					playTrack(Radio257198_autoPlayIndex);
				}
				// The index is consumed even when nothing was started, so a later refresh does not
				// replay the launch request.
				Radio257198_autoPlayIndex = -1;
			}
			else if (! Radio257198_pendingAutoPlay)
				return;
			else
			{
				// Same test as above, starting from row 0 when no explicit index was given.
				boolean Radio257198_isPlayingSamePlaylist = Radio257198_playlist.isSamePlaylist(Radio257198_audioService.getPlaylist());
				if (Radio257198_audioService.isStopped() || 
					Radio257198_audioService.isPaused() && ! Radio257198_isPlayingSamePlaylist)
				{
					playTrack(0);
				}
			}
			Radio257198_pendingAutoPlay = false;
		}
	}
	
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; decides
	 * between binding and a direct updateNowPlaying in playTrack.
	 */
	private boolean Radio257198_audioServiceBound = false;
	
	/**
	 * Set when bindService is called so onStart does not bind again while a connection is still
	 * pending; onStop clears it together with the bound flag.
	 */
	private boolean Radio257198_audioServiceBinding = false;
	/**
	 * Feature switches checked both when building the row menu and when handling its choices. As
	 * set here the ringtone, notification and alarm entries are not offered, while track sharing
	 * and screen sharing are.
	 */
	private boolean Radio257198_canSetRingtone = false;
	private boolean Radio257198_canSetNotification = false;
	private boolean Radio257198_canSetAlarm = false;
	private boolean Radio257198_canShareTrack = true;
	private boolean Radio257198_canShare = true;
	private CacheBinding Radio257198_pendingLoader;
	
	protected RecyclerView Radio257198_recyclerView;
	protected LinearLayoutManager Radio257198_layoutManager;
	/**
	 * Refresh entry of the options menu, whose action view shows progress; null until
	 * onCreateOptionsMenu runs or when the refresh entry is removed.
	 */
	private MenuItem Radio257198_refreshItem;
	/**
	 * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu replays it.
	 * Saved across recreation so an expansion in progress keeps its spinner.
	 */
	private boolean Radio257198_progressPending;
	/**
	 * Whether the refresh entry stays in the options menu; true for expandable playlists and saved
	 * across recreation.
	 */
	private boolean Radio257198_needRefreshAction;
	/**
	 * Pending sound request, one of the three permission codes, and its row, carried across the
	 * write-settings screen, the rationale dialog and the permission callback; both are -1 when
	 * nothing is pending.
	 */
	private int Radio257198_permissionCode = -1;
	private int Radio257198_permissionItem = -1;
	private Playlist Radio257198_playlist;
	/**
	 * Row to play once the service is bound, read from the launching intent's AutoPlayTrack extra;
	 * -1 means none.
	 */
	private int Radio257198_autoPlayIndex = -1;
	/**
	 * Requests playback from row 0 once the service is bound; onCreate starts it false.
	 */
	private boolean Radio257198_pendingAutoPlay;
	
	/**
	 * Set when the framework asks for the retained instance during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean Radio257198_configChanging;

	/**
	 * Player type read from PodcastPreferences in onStart.
	 */
	private PlayerType Radio257198_playerType = PlayerType.STREAM;

	/**
	 * Control views found lazily by the helpers that use them; onStop nulls the seek bar and title
	 * view so they are looked up again after a restart.
	 */
	private SeekBar Radio257198_seekBar;
	private TextView Radio257198_timeView;
	private TextView Radio257198_trackTitleView;
	private ImageButton Radio257198_playButton;
	private ImageButton Radio257198_pauseButton;
	private ImageButton Radio257198_stopButton;

	/**
	 * A single Toast reused by showToast, so a new message replaces the shown text instead of
	 * queuing another toast.
	 */
	private Toast Radio257198_toast = null;

	/**
	 * Starting tints, replaced by applyToolbarTheme from onCreate and again by
	 * onToolbarSwatchReady.
	 */
	private int Radio257198_controlColor = -536870913;
	private int Radio257198_controlSecondaryColor = -536870913;
	// current phase of the blinking time display while paused
	private boolean Radio257198_blinkOn = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables the info
	 * callbacks post here touch views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int Radio257198_lastRotation = -1;

	/**
	 * Each tick shows the time when the flag is set and hides it otherwise, then flips the flag,
	 * so ticks alternate hidden and visible. startBlinking runs it while paused; stopBlinking
	 * stops it and forces the time visible.
	 */
	private BlinkTimer Radio257198_blinkHandler = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (Radio257198_timeView != null)
			{
				if (Radio257198_blinkOn)
					Radio257198_timeView.setVisibility(View.VISIBLE);
				else
					Radio257198_timeView.setVisibility(View.INVISIBLE);
				Radio257198_blinkOn = ! Radio257198_blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time from the service, then schedules itself one second
	 * later for as long as the service reports playing, so the chain ends by itself after a pause
	 * or stop. It reposts on the seek bar when there is one, otherwise on the time view.
	 */
	private Runnable Radio257198_progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (Radio257198_audioService == null)
				return;

			if (Radio257198_seekBar != null)
			{
				int Radio257198_position = Radio257198_audioService.getPosition();
				// A position of -1 means none is known; the time then shows 0:00.
				if (Radio257198_position != -1)
				{
					Radio257198_seekBar.setProgress(Radio257198_position);
					setTimeText(TimeFormatter.format(Radio257198_position));
				}
				else
				{
					Radio257198_seekBar.setProgress(Radio257198_position);
					setTimeText("0:00");
				}
				if (Radio257198_audioService.isPlaying())
					Radio257198_seekBar.postDelayed(Radio257198.this.Radio257198_progressUpdater, 1000L);
				// Returning here keeps the time-view branch below from scheduling a second chain.
				return;
			}

			int Radio257198_position = Radio257198_audioService.getPosition();
			if (Radio257198_position != -1)
				setTimeText(TimeFormatter.format(Radio257198_position));
			else
				setTimeText("0:00");
			if (Radio257198_audioService.isPlaying())
				Radio257198_timeView.postDelayed(Radio257198.this.Radio257198_progressUpdater, 1000L);
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The menu item's id carries the row position, as onCreateItemContextMenu adds entries that
	 * way, and its group id names the action. Groups this switch does not list, and an item id of
	 * -1, go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean Radio257198_handled = false;
		int Radio257198_position = menuItem.getItemId();
		
		if (Radio257198_position != -1)
		{
			int Radio257198_menuGroup = menuItem.getGroupId();
			switch (Radio257198_menuGroup)
			{
				case 12:	// download track
				{
					Radio257198_handled = true;
					if (Radio257198_playlist != null)
					{
						AudioItem Radio257198_item = Radio257198_playlist.getItem(Radio257198_position);
						// Downloadable, non-live items only. Without a bound cache service the
						// download goes out as a start intent with autoplay off, so it works
						// before binding has finished.
						if (Radio257198_item != null && 
							Radio257198_item.isDownloadable() &&
							! Radio257198_item.type.isLiveStream())
						{
							if (Radio257198_cacheService == null)
							{
								Intent Radio257198_downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								Radio257198_downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", Radio257198_item.uri);
								Radio257198_downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
								startService(Radio257198_downloadIntent);
							}
							else
								Radio257198_cacheService.startDownload(Radio257198_item.uri);
						}
					}
					break;
				}
				case 13:
				{
					Radio257198_handled = true;
					// Cancelling needs the bound cache service; with none the request is dropped
					// but still reported as handled.
					if (Radio257198_playlist != null && Radio257198_cacheService != null)
					{
						AudioItem Radio257198_item = Radio257198_playlist.getItem(Radio257198_position);
						if (Radio257198_item != null)
							Radio257198_cacheService.cancelDownload(Radio257198_item.uri);
					}
					break;
				}
				case 15:	// play (cache miss)
				case 14:	// play
				{
					// Both groups start playback from the chosen row through playTrack.
					Radio257198_handled = true;
					playTrack(Radio257198_position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();

					break;
				}
				case 11:	// download and play track
				{
					Radio257198_handled = true;
					if (Radio257198_playlist != null)
					{
						AudioItem Radio257198_item = Radio257198_playlist.getItem(Radio257198_position);
						if (Radio257198_item != null && 
							Radio257198_item.isDownloadable() &&
							! Radio257198_item.type.isLiveStream())
						{
							// Builds a PendingIntent that the cache service fires after the
							// download, carrying the row index, playlist id, manager prefix, title
							// and a nested PendingIntent that reloads the saved playlist file.
							// Fresh request codes from RequestCodes keep these from matching older
							// pending intents that differ only in their extras.
							int Radio257198_requestId = RequestCodes.next();
							Playlist Radio257198_currentPlaylist = Radio257198_playlist;
							String Radio257198_trackTitle = Radio257198_item.title;
							Intent Radio257198_playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
							Radio257198_playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", Radio257198_position);
							Radio257198_playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
							if (Radio257198_currentPlaylist != null)
								Radio257198_playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", Radio257198_currentPlaylist.id);
							Radio257198_playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257198_PlaylistManager.prefix());
							if (Radio257198_trackTitle != null && ! Radio257198_trackTitle.isEmpty())
								Radio257198_playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", Radio257198_trackTitle);

							Intent Radio257198_loadIntent = Radio257198_PlaylistManager.createLoadIntent(this, "Radio257198_playlist.json");
							PendingIntent Radio257198_loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), Radio257198_loadIntent, 0);
							Radio257198_playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", Radio257198_loadPendingIntent);

							PendingIntent Radio257198_playPendingIntent = PendingIntent.getService(this, Radio257198_requestId, Radio257198_playIntent, 0);
							// With no PendingIntent to hand over, the download is not queued and
							// the user sees an error toast.
							if (Radio257198_playPendingIntent != null)
							{
								if (Radio257198_cacheService != null)
								{
									Radio257198_cacheService.enqueueDownload(Radio257198_item.uri, false, true, Radio257198_playPendingIntent);
								}
								else
								{
									Intent Radio257198_downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									Radio257198_downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", Radio257198_item.uri);
									Radio257198_downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
									Radio257198_downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", Radio257198_playPendingIntent);
									startService(Radio257198_downloadIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case 16:	// pause track
				{
					Radio257198_handled = true;
					if (Radio257198_audioService != null && Radio257198_playlist != null)
					{
						// Pause applies only when the service is on this playlist and the chosen
						// row is its current track; otherwise the choice does nothing.
						boolean Radio257198_playingSelectedTrack = false;
						boolean Radio257198_playingSamePlaylist = Radio257198_playlist.isSamePlaylist(Radio257198_audioService.getPlaylist());
						if (Radio257198_playingSamePlaylist)
							Radio257198_playingSelectedTrack = Radio257198_playlist.isCurrent(Radio257198_position);
						if (Radio257198_playingSelectedTrack)
						{
							// Sets the service's player type and turns off auto start before
							// sending the pause action intent.
							Radio257198_audioService.playerType = 3;
							Radio257198_audioService.setAutoStart(false);
							Intent Radio257198_pauseIntent = new Intent(Radio257198_audioService.getPauseAction(), null, Radio257198.this, Radio257198_audioService.getClass());
							startService(Radio257198_pauseIntent);
						}
					}
					break;
				}
				case 17:	// stop track
				{
					Radio257198_handled = true;
					if (Radio257198_audioService != null && Radio257198_playlist != null)
					{
						boolean Radio257198_playingSelectedTrack = false;
						boolean Radio257198_playingSamePlaylist = Radio257198_playlist.isSamePlaylist(Radio257198_audioService.getPlaylist());
						if (Radio257198_playingSamePlaylist)
							Radio257198_playingSelectedTrack = Radio257198_playlist.isCurrent(Radio257198_position);
						if (Radio257198_playingSelectedTrack)
						{
							Radio257198_audioService.playerType = 3;
							Radio257198_audioService.setAutoStart(false);
							Intent Radio257198_stopIntent = new Intent(Radio257198_audioService.getStopAction(), null, Radio257198.this, Radio257198_audioService.getClass());
							startService(Radio257198_stopIntent);
						}
					}
					break;
				}
				case 18:
				{
					Radio257198_handled = true;
					// Resets the row's saved position to 0, rewinding playback first if this row is
					// playing. Without the cache service, a row that is not playing is left as it
					// is. The list refreshes only when something changed.
					if (Radio257198_audioService != null && Radio257198_playlist != null)
					{
						boolean Radio257198_playingSelectedTrack = false;
						boolean Radio257198_playingSamePlaylist = Radio257198_playlist.isSamePlaylist(Radio257198_audioService.getPlaylist());
						if (Radio257198_playingSamePlaylist)
							Radio257198_playingSelectedTrack = Radio257198_playlist.isCurrent(Radio257198_position);
						boolean Radio257198_dataChanged = false;
						if (Radio257198_playingSelectedTrack)
						{
							Radio257198_audioService.playerType = 3;
							Radio257198_audioService.setAutoStart(false);
							Radio257198_audioService.resetPosition();

							if (Radio257198_cacheService != null)
								Radio257198_cacheService.setItemProgress(Radio257198_playlist.getItemKey(Radio257198_position), 0);
							Radio257198_dataChanged = true;
						}
						else if (Radio257198_cacheService != null)
						{
							Radio257198_cacheService.setItemProgress(Radio257198_playlist.getItemKey(Radio257198_position), 0);
							Radio257198_dataChanged = true;
						}
						if (Radio257198_dataChanged)
						{
							RecyclerView.Adapter<?> Radio257198_adapter = Radio257198_recyclerView.getAdapter();
							if (Radio257198_adapter != null)
								Radio257198_adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19:	// delete cached track
				{
					Radio257198_handled = true;
					if (Radio257198_playlist != null)
					{
						AudioItem Radio257198_item = Radio257198_playlist.getItem(Radio257198_position);
						if (Radio257198_item != null)
						{
							// As with downloads, deletion falls back to a start intent when the
							// cache service is not yet bound.
							if (Radio257198_cacheService == null)
							{
								Intent Radio257198_deleteIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								Radio257198_deleteIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", Radio257198_item.uri);
								startService(Radio257198_deleteIntent);
							}
							else
								Radio257198_cacheService.deleteCache(Radio257198_item.uri);
						}
					}
					break;
				}
				case 1:		// set as ringtone
				{
					Radio257198_handled = true;
					if (Radio257198_canSetRingtone)
					{
						// canWriteSettings is true before API 23. Otherwise a dialog sends the
						// user to the system settings screen, and onActivityResult resumes with
						// the stored code and row.
						if (canWriteSettings())
							setSoundWithPermission(RINGTONE_PERMISSION_CODE, Radio257198_position);
						else
							requestWriteSettingsPermission(RINGTONE_PERMISSION_CODE, Radio257198_position);
					}
					break;
				}
				case 2:		// set notification sound
				{
					Radio257198_handled = true;
					if (Radio257198_canSetNotification)
					{
						if (canWriteSettings())
							setSoundWithPermission(NOTIFICATION_PERMISSION_CODE, Radio257198_position);
						else
							requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CODE, Radio257198_position);
					}
					break;
				}
				case 3:		// set alarm sound
				{
					Radio257198_handled = true;
					if (Radio257198_canSetAlarm)
					{
						if (canWriteSettings())
							setSoundWithPermission(ALARM_RINGTONE_PERMISSION_CODE, Radio257198_position);
						else
							requestWriteSettingsPermission(ALARM_RINGTONE_PERMISSION_CODE, Radio257198_position);
					}
					break;
				}
				case 4:		// share
				{
					Radio257198_handled = true;
					if (Radio257198_canShareTrack)
					{
						String Radio257198_shareText;
						Intent Radio257198_shareIntent = null;
						if (Radio257198_playlist != null)
						{
							AudioItem Radio257198_item = Radio257198_playlist.getItem(Radio257198_position);
							if (Radio257198_item != null)
							{
								// Text comes from describeItem; an empty result is replaced by a
								// line naming the app.
								Radio257198_shareText = describeItem(Radio257198_item);
								if (Radio257198_shareText.length() == 0)
									Radio257198_shareText = getString(R.string.listening_to, AppUtils.getAppName(this, Radio257198_appNameResId));
								Radio257198_shareIntent = new Intent(Intent.ACTION_SEND);
								Radio257198_shareIntent.setType("text/plain");
								Radio257198_shareIntent.putExtra(Intent.EXTRA_TEXT, Radio257198_shareText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (Radio257198_shareIntent != null)
							startActivity(Radio257198_shareIntent);
					}
					break;
				}
				case 6: // get track info
				{
					Radio257198_handled = true;
					if (Radio257198_playlist != null)
					{
						AudioItem Radio257198_item = Radio257198_playlist.getItem(Radio257198_position);
						if (Radio257198_item != null)
						{
							// Storing the item and showing the progress dialog is what starts the
							// fetch, because onPrepareDialog reads this field.
							Radio257198_pendingItem = Radio257198_item;
							showDialog(Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO);
						}
					}
					break;
				}
			}
		}
		if (! Radio257198_handled)
			Radio257198_handled = super.onContextItemSelected(menuItem);
		return Radio257198_handled;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Sets up the controls and list, restores saved dialog and status state, reads the launch
	 * auto-play request, then either starts a PlaylistManager load or builds the playlist directly
	 * from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Radio257198_broadcastManager = LocalBroadcastManager.getInstance(this);

		boolean Radio257198_haveTrackInfo = false;
		setToolbarTitle(R.string.Radio257198_activity_title);

		// The control bar is a ViewStub filled with radio_controls; the play, pause and stop ids
		// looked up next come from that layout.
		ViewStub Radio257198_stub = (ViewStub) findViewById(R.id.music_controls);
		if (Radio257198_stub != null)
		{
			Radio257198_stub.setLayoutResource(R.layout.radio_controls);

			// With NO_ID, the inflated root keeps the id from its own layout.
			Radio257198_stub.setInflatedId(View.NO_ID);

			View Radio257198_inflated = Radio257198_stub.inflate();
			// A null inflate result hides the stub.
			if (Radio257198_inflated == null)
				Radio257198_stub.setVisibility(View.GONE);

		}

		if (Radio257198_playButton == null)
			Radio257198_playButton = (ImageButton) findViewById(R.id.play);
		if (Radio257198_playButton != null)
		{
			Radio257198_playButton.setOnClickListener(this);
		}
		if (Radio257198_pauseButton == null)
			Radio257198_pauseButton = (ImageButton) findViewById(R.id.pause);
		if (Radio257198_pauseButton != null)
		{
			Radio257198_pauseButton.setOnClickListener(this);
		}
		if (Radio257198_stopButton == null)
			Radio257198_stopButton = (ImageButton) findViewById(R.id.stop);
		if (Radio257198_stopButton != null)
		{
			Radio257198_stopButton.setOnClickListener(this);
		}

		Radio257198_recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Adapter changes do not change the list's own size, so RecyclerView can skip relayout of
		// itself.
		Radio257198_recyclerView.setHasFixedSize(true);
		Radio257198_layoutManager = new LinearLayoutManager(this);
		Radio257198_recyclerView.setLayoutManager(Radio257198_layoutManager);

		if (Radio257198_appNameResId == -1)
		{
			Radio257198_appNameResId = AppUtils.getAppNameResId(this);
		}

		if (savedInstanceState != null)
		{
			// A restored pending item also counts as track info, which makes the load below pass a
			// maximum age of 0.
			Radio257198_haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			Radio257198_showingTrackInfo = Radio257198_haveTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			Radio257198_lastBadHtml = savedInstanceState.getString("LastBad7Html");
			Radio257198_pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (Radio257198_pendingItem != null)
				Radio257198_haveTrackInfo = true;

			Radio257198_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			Radio257198_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			Radio257198_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			Radio257198_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			Radio257198_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			Radio257198_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			Radio257198_trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			Radio257198_statusText = savedInstanceState.getString("StatusText");
			if (Radio257198_statusText != null)
			{
				// The restored title is shown at once, before any service broadcast arrives.
				setTrackTitle(Radio257198_statusText);
			}
			Radio257198_progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			Radio257198_needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			Radio257198_playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent Radio257198_intent = getIntent();
		// Intent extras are read only on a fresh start, so recreation does not repeat the launch
		// auto-play.
		if (Radio257198_intent != null && savedInstanceState == null)
		{
			Radio257198_autoPlayIndex = Radio257198_intent.getIntExtra("AutoPlayTrack", -1);
			Radio257198_intent.getBooleanExtra("fromNotification", false);
		}
		
		Radio257198_pendingAutoPlay = false;

		// When a load is already running the manager broadcasts its result later; otherwise start
		// one for an expandable playlist, or build the list here.
		if (! Radio257198_PlaylistManager.isLoading(this))
		{
			Radio257198_playlistExpandable = Playlist.isExpandable(this, R.array.Radio257198_track_types, R.array.Radio257198_track_files);
			if (Radio257198_playlistExpandable)
			{
				Radio257198_needRefreshAction = true;
				// 0 while track info is shown or pending, otherwise 24 × 60 × 60 × 1000 =
				// 86,400,000 ms, one day.
				long Radio257198_maxAge = ((Radio257198_showingTrackInfo || Radio257198_haveTrackInfo) ? 0 : 24 * 60 * 60 * 1000L);

				loadPlaylist(Radio257198_maxAge);
			}
			else
			{
				// Non-expandable playlist: built straight from the four resource arrays with
				// repeat off and the shuffle mode stored in preferences, then shown at once.
				Playlist.PlaylistBuilder Radio257198_playlistBuilder = new Playlist.PlaylistBuilder(this);
				Radio257198_playlistBuilder.path = "Radio257198/radio_playlist_964184_650123_257198";
				Radio257198_playlistBuilder = Radio257198_playlistBuilder.addTracks(this, R.array.Radio257198_track_files, 
					R.array.Radio257198_track_titles, R.array.Radio257198_track_descriptions, R.array.Radio257198_track_types);
				Radio257198_playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				Radio257198_playlistBuilder.shuffleMode = getShuffleMode();
				Radio257198_playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				Radio257198_playlistBuilder.ownerClassName = getClass().getName();
				Radio257198_playlist = Radio257198_playlistBuilder.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// A load is running. On a fresh start expandability is worked out again; on recreation
			// the restored values stand.
			if (savedInstanceState == null)
			{
				Radio257198_playlistExpandable = Playlist.isExpandable(this, R.array.Radio257198_track_types, R.array.Radio257198_track_files);
				Radio257198_needRefreshAction = Radio257198_playlistExpandable;
			}
			// Shows the spinner while the manager is expanding; if the menu is not built yet
			// showRefreshAction defers it.
			if (Radio257198_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		
		LinearLayout Radio257198_content = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, Radio257198_content);

		Display Radio257198_display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (Radio257198_display != null)
			Radio257198_lastRotation = Radio257198_display.getRotation();
		// -1 makes applyToolbarTheme take the control colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Stores the request so the permission callbacks can finish it. Missing storage permission
	 * leads to a rationale dialog or a direct request, whose answer arrives in
	 * onRequestPermissionsResult with this request code; a granted permission maps the code to a
	 * RingtoneManager type, calls setSound and clears the pending request.
	 */
	private void setSoundWithPermission(int Radio257198_requestCode, int Radio257198_position)
	{
		Radio257198_permissionCode = Radio257198_requestCode;
		Radio257198_permissionItem = Radio257198_position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				String Radio257198_message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener Radio257198_dialogListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface Radio257198_dialog, int Radio257198_which) 
					{
						switch (Radio257198_which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored field, which still holds this method's request
								// code unless another request replaced it.
								ActivityCompat.requestPermissions(Radio257198.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio257198_permissionCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Cancel or any other button drops the pending request.
								Radio257198_permissionCode = -1;
								Radio257198_permissionItem = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener Radio257198_cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface Radio257198_dialog) 
					{
						Radio257198_permissionCode = -1;
						Radio257198_permissionItem = -1;
					}
				};
				showPermissionDialog(Radio257198_message, Radio257198_dialogListener, Radio257198_cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, 
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio257198_requestCode);
			}
		}
		else
		{
			switch (Radio257198_requestCode)
			{
			case RINGTONE_PERMISSION_CODE:
				setSound(Radio257198_position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_CODE:
				setSound(Radio257198_position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_RINGTONE_PERMISSION_CODE:
				setSound(Radio257198_position, RingtoneManager.TYPE_ALARM);
				break;
			}			
			Radio257198_permissionCode = -1;
			Radio257198_permissionItem = -1;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the two screen dialogs. The track-info view is kept in a field so onPrepareDialog can
	 * fill it; OK and cancel clear the showing flag so a recreated screen does not reopen it.
	 * Cancelling the progress dialog aborts the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int Radio257198_id)
	{
		Dialog Radio257198_dialog;
		
		switch (Radio257198_id)
		{
			case Radio257198_CUSTOM_DIALOG_TRACK_INFO:		// track info
			{
				LayoutInflater Radio257198_inflater = LayoutInflater.from(this);
				Radio257198_trackInfoView = Radio257198_inflater.inflate(R.layout.audio_track_info, null);				
				Radio257198_dialog = new AlertDialog.Builder(this).setCancelable(true).setView(Radio257198_trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							Radio257198_showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							Radio257198_showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO:			// loading remote track info
			{
				ProgressDialog Radio257198_progressDialog = new ProgressDialog(this);
				Radio257198_dialog = Radio257198_progressDialog;
				Radio257198_progressDialog.setMessage(getString(R.string.getting_track_info));
				Radio257198_progressDialog.setIndeterminate(true);
				Radio257198_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (Radio257198_trackTask != null)
						{
							Radio257198_trackTask.cancel(true);
							Radio257198_trackTask = null;
							Radio257198_pendingItem = null;
							// removeDialog discards the managed dialog, so the next showDialog
							// builds a fresh one.
							removeDialog(Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO);
						}
					}
				});
				break;
			}
			default:
			{
				Radio257198_dialog = super.onCreateDialog(Radio257198_id);
				break;
			}
		}

		return Radio257198_dialog;
	}

	/**
	 * Keeps the share entry as an action button or removes it, and keeps the refresh entry only
	 * when the playlist can be refreshed, storing it so a deferred spinner can be shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (Radio257198_canShare)
		{
			MenuItem Radio257198_shareItem = menu.findItem(R.id.share);
			if (Radio257198_shareItem != null)
			{
				Radio257198_shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (Radio257198_shareItem != null)
				{
					Radio257198_shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					Radio257198_shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (Radio257198_needRefreshAction)
		{
			Radio257198_refreshItem = menu.findItem(R.id.refresh);
			
			if (Radio257198_progressPending)
				showRefreshAction();
		}
		else
		{
			Radio257198_refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout Radio257198_linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, Radio257198_linearLayout);
	}

	@Override
	public void onDestroy()
	{
		// Cancels the info fetch and drops the pending item and service reference, so later null
		// checks skip service calls.
		if (Radio257198_trackTask != null)
		{
			Radio257198_trackTask.cancel(true);
			Radio257198_trackTask = null;
		}
		Radio257198_pendingItem = null;

		Radio257198_audioService = null;

		super.onDestroy();
	}

	/**
	 * Returns true for entries handled here; the shuffle entries leave the flag false, so the base
	 * class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean Radio257198_changed = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This screen has no current-track jump; the entry only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				Radio257198_changed = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (Radio257198_playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					Radio257198_changed = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (Radio257198_playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					Radio257198_changed = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (Radio257198_playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					Radio257198_changed = true;
				}
				break;
			}
			case R.id.share:
			{
				// Share text: the service's now-playing line wrapped in listening_to plus the
				// current item's shareable uri, else the playlist's current item through
				// describeItem, else the app name. Example: now playing 'News' with a shareable
				// uri gives the listening_to text for 'News', a space, then the uri.
				Intent Radio257198_shareIntent;
				String Radio257198_shareText = "";
				
				if (Radio257198_audioService != null && Radio257198_audioService.hasTrack())
				{
					String Radio257198_trackName = Radio257198_audioService.getNowPlayingText();
					// The no_track placeholder is not shared.
					if (Radio257198_trackName != null && Radio257198_trackName.length() > 0 && ! Radio257198_trackName.equals(getString(R.string.no_track)))
						Radio257198_shareText = getString(R.string.listening_to, Radio257198_trackName);
					AudioItem Radio257198_item = Radio257198_audioService.getCurrentItem();
					if (Radio257198_item != null && Radio257198_item.hasShareableUri())
					{
						if (Radio257198_shareText.length() > 0)
							Radio257198_shareText += " ";
						Radio257198_shareText += Radio257198_item.uri;
					}
				}
				else
				{
					if (Radio257198_playlist != null && Radio257198_playlist.getCurrentIndex() != -1)
						Radio257198_shareText = describeItem(Radio257198_playlist.getCurrentItem());
				}
				if (Radio257198_shareText.length() == 0)
					Radio257198_shareText = getString(R.string.listening_to, AppUtils.getAppName(this, Radio257198_appNameResId));
				Radio257198_shareIntent = new Intent(Intent.ACTION_SEND);
				Radio257198_shareIntent.setType("text/plain");
				Radio257198_shareIntent.putExtra(Intent.EXTRA_TEXT, Radio257198_shareText);
				startActivity(Radio257198_shareIntent);
				Radio257198_changed = true;
				break;
			}
			case R.id.refresh:
			{
				// Saves the scroll row and track first, because the expansion replaces the
				// playlist and refreshPlaylistAdapter scrolls back to the saved row.
				saveState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				Radio257198_changed = true;
				break;
			}
			case R.id.stop:
			{
				if (Radio257198_audioService != null)
				{
					Intent Radio257198_stopIntent = new Intent(Radio257198_audioService.getStopAction(), null, Radio257198.this, Radio257198_audioService.getClass());
					startService(Radio257198_stopIntent);
				}
				Radio257198_changed = true;
				break;
			}
		}
		return Radio257198_changed || super.onOptionsItemSelected(item);
	}

	/**
	 * Marks the row current, hands the playlist to the service and sends the play action with the
	 * index. The row is looked up through the adapter, so the index refers to the list on screen;
	 * without an item or service nothing is sent.
	 */
	private void playTrack(int Radio257198_index)
	{
		if (Radio257198_playlist != null)
			Radio257198_playlist.setCurrentIndex(Radio257198_index);
		PlaylistAdapter Radio257198_adapter = (PlaylistAdapter) Radio257198_recyclerView.getAdapter();
		AudioItem Radio257198_item = null;
		if (Radio257198_adapter != null)
			Radio257198_item = Radio257198_adapter.getItem(Radio257198_index);
		if (Radio257198_item != null && Radio257198_audioService != null)
		{
			Radio257198_audioService.setPlaylist(Radio257198_playlist);
			Radio257198_audioService.playerType = 3;
			Radio257198_audioService.setAutoStart(false);
			Intent Radio257198_updateIntent = new Intent(Radio257198_audioService.getPlayAction(), null, Radio257198.this, Radio257198_audioService.getClass());
			Radio257198_updateIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", Radio257198_index);
			startService(Radio257198_updateIntent);
			// Nulling the cached title view makes updateNowPlaying read the title from the service
			// again.
			Radio257198_trackTitleView = null;
			// The same play intent is used to bind when the connection is missing;
			// onServiceConnected then refreshes the display.
			if (! Radio257198_audioServiceBound)
			{
				Radio257198_audioServiceBinding = true;
				bindService(Radio257198_updateIntent, Radio257198_audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();

		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll row and player state each time the screen leaves the foreground.
		saveState();
		Radio257198_configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		Radio257198_configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Fills the dialog each time it is shown. For track info, each optional section shows its
	 * heading, divider and text only when its text is non-empty. For the progress dialog this is
	 * where the fetch for the pending item starts.
	 */
	@Override
	protected void onPrepareDialog(int Radio257198_id, Dialog Radio257198_dialog)
	{
		super.onPrepareDialog(Radio257198_id, Radio257198_dialog);
		TextView Radio257198_textView;
		
		if (Radio257198_id == Radio257198_CUSTOM_DIALOG_TRACK_INFO)
		{
			if (Radio257198_showingTrackInfo && Radio257198_trackInfoView != null)
			{
				Radio257198_textView = (TextView) Radio257198_trackInfoView.findViewById(R.id.title_text);
				if (Radio257198_textView != null)
				{
					String Radio257198_title;
					// An empty title falls back to the track_has_no_title string.
					if (Radio257198_trackInfoTitle != null && Radio257198_trackInfoTitle.length() > 0)
						Radio257198_title = Radio257198_trackInfoTitle;
					else
						Radio257198_title = getString(R.string.track_has_no_title);
					Radio257198_textView.setText(Radio257198_title);
				}

				View Radio257198_artistHeadingView = Radio257198_trackInfoView.findViewById(R.id.artist_heading);
				View Radio257198_artistLineView = Radio257198_trackInfoView.findViewById(R.id.artist_line);
				Radio257198_textView = (TextView) Radio257198_trackInfoView.findViewById(R.id.artist_text);
				if (Radio257198_trackInfoArtist != null && Radio257198_trackInfoArtist.length() > 0)
				{
					if (Radio257198_artistHeadingView != null)
						Radio257198_artistHeadingView.setVisibility(View.VISIBLE);
					if (Radio257198_artistLineView != null)
						Radio257198_artistLineView.setVisibility(View.VISIBLE);
					if (Radio257198_textView != null)
					{
						Radio257198_textView.setText(Radio257198_trackInfoArtist);
						Radio257198_textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (Radio257198_artistHeadingView != null)
						Radio257198_artistHeadingView.setVisibility(View.GONE);
					if (Radio257198_artistLineView != null)
						Radio257198_artistLineView.setVisibility(View.GONE);
					if (Radio257198_textView != null)
						Radio257198_textView.setVisibility(View.GONE);
				}

				View Radio257198_albumHeadingView = Radio257198_trackInfoView.findViewById(R.id.album_heading);
				View Radio257198_albumLineView = Radio257198_trackInfoView.findViewById(R.id.album_line);
				Radio257198_textView = (TextView) Radio257198_trackInfoView.findViewById(R.id.album_text);
				if (Radio257198_trackInfoAlbum != null && Radio257198_trackInfoAlbum.length() > 0)
				{
					if (Radio257198_albumHeadingView != null)
						Radio257198_albumHeadingView.setVisibility(View.VISIBLE);
					if (Radio257198_albumLineView != null)
						Radio257198_albumLineView.setVisibility(View.VISIBLE);
					if (Radio257198_textView != null)
					{
						Radio257198_textView.setText(Radio257198_trackInfoAlbum);
						Radio257198_textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (Radio257198_albumHeadingView != null)
						Radio257198_albumHeadingView.setVisibility(View.GONE);
					if (Radio257198_albumLineView != null)
						Radio257198_albumLineView.setVisibility(View.GONE);
					if (Radio257198_textView != null)
						Radio257198_textView.setVisibility(View.GONE);
				}

				View Radio257198_yearHeadingView = Radio257198_trackInfoView.findViewById(R.id.year_heading);
				View Radio257198_yearLineView = Radio257198_trackInfoView.findViewById(R.id.year_line);
				Radio257198_textView = (TextView) Radio257198_trackInfoView.findViewById(R.id.year_text);
				if (Radio257198_trackInfoYear != null && Radio257198_trackInfoYear.length() > 0)
				{
					if (Radio257198_yearHeadingView != null)
						Radio257198_yearHeadingView.setVisibility(View.VISIBLE);
					if (Radio257198_yearLineView != null)
						Radio257198_yearLineView.setVisibility(View.VISIBLE);
					if (Radio257198_textView != null)
					{
						Radio257198_textView.setText(Radio257198_trackInfoYear);
						Radio257198_textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (Radio257198_yearHeadingView != null)
						Radio257198_yearHeadingView.setVisibility(View.GONE);
					if (Radio257198_yearLineView != null)
						Radio257198_yearLineView.setVisibility(View.GONE);
					if (Radio257198_textView != null)
						Radio257198_textView.setVisibility(View.GONE);
				}

				View Radio257198_shoutcastHeadingView = Radio257198_trackInfoView.findViewById(R.id.shoutcast_heading);
				View Radio257198_shoutcastLineView = Radio257198_trackInfoView.findViewById(R.id.shoutcast_line);
				Radio257198_textView = (TextView) Radio257198_trackInfoView.findViewById(R.id.shoutcast_text);
				if (Radio257198_trackInfoShoutcast != null && Radio257198_trackInfoShoutcast.length() > 0)
				{
					if (Radio257198_shoutcastHeadingView != null)
						Radio257198_shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (Radio257198_shoutcastLineView != null)
						Radio257198_shoutcastLineView.setVisibility(View.VISIBLE);
					if (Radio257198_textView != null)
					{
						Radio257198_textView.setText(Radio257198_trackInfoShoutcast);
						Radio257198_textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (Radio257198_shoutcastHeadingView != null)
						Radio257198_shoutcastHeadingView.setVisibility(View.GONE);
					if (Radio257198_shoutcastLineView != null)
						Radio257198_shoutcastLineView.setVisibility(View.GONE);
					if (Radio257198_textView != null)
						Radio257198_textView.setVisibility(View.GONE);
				}

				View Radio257198_descriptionHeadingView = Radio257198_trackInfoView.findViewById(R.id.description_heading);
				View Radio257198_descriptionLineView = Radio257198_trackInfoView.findViewById(R.id.description_line);
				Radio257198_textView = (TextView) Radio257198_trackInfoView.findViewById(R.id.description_text);
				if (Radio257198_trackInfoDescription != null && Radio257198_trackInfoDescription.length() > 0)
				{
					if (Radio257198_descriptionHeadingView != null)
						Radio257198_descriptionHeadingView.setVisibility(View.VISIBLE);
					if (Radio257198_descriptionLineView != null)
						Radio257198_descriptionLineView.setVisibility(View.VISIBLE);
					if (Radio257198_textView != null)
					{
						Radio257198_textView.setText(Radio257198_trackInfoDescription);
						Radio257198_textView.setVisibility(View.VISIBLE);

						final ScrollView s = (ScrollView) Radio257198_trackInfoView.findViewById(R.id.scrollview);
						if (s != null)
						{
							// Posted so the scroll happens after layout, when the text's height is
							// known.
							s.post(new Runnable() 
							{ 
								@Override
								public void run() 
								{ 
									s.scrollTo(0, Radio257198_trackInfoScrollY);
								} 
							});
						}
					}
				}
				else
				{
					if (Radio257198_descriptionHeadingView != null)
						Radio257198_descriptionHeadingView.setVisibility(View.GONE);
					if (Radio257198_descriptionLineView != null)
						Radio257198_descriptionLineView.setVisibility(View.GONE);
					if (Radio257198_textView != null)
						Radio257198_textView.setVisibility(View.GONE);
				}
			}
		}
		else if (Radio257198_id == Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO)
		{
			// Live streams query the stream's status page unless its uri is the remembered failing
			// one, which shows empty stream info at once; files are read as local assets or
			// fetched remotely.
			final AudioItem Radio257198_item = Radio257198_pendingItem;
			if (Radio257198_item != null)
			{
				if (Radio257198_item.type.isLiveStream())
				{
					// stream
					if (isNewBadHtml(Radio257198_item.uri))
					{
						Radio257198_pendingItem = Radio257198_item;
						StreamInfoTask.ResultListener Radio257198_listener = new StreamInfoTask.ResultListener()
						{
							@Override
							public void onResult(ShoutcastInfo Radio257198_info)
							{
								// A null result is shown as empty info, which setStreamTrackInfo
								// treats as no stream data.
								if (Radio257198_info != null)
									showTrackInfo(Radio257198_item, Radio257198_info);
								else
									showTrackInfo(Radio257198_item, ShoutcastInfo.empty());
							}

							@Override
							public void onError(String Radio257198_url, int Radio257198_code)
							{
								// Codes -3 and -1 mean the server has no status page: the url is
								// kept so it is not asked again. Other errors are ignored.
								if (Radio257198_code == -3 || Radio257198_code == -1)
									Radio257198_lastBadHtml = Radio257198_url;
							}
						};
						StreamInfoTask Radio257198_streamTask = new StreamInfoTask(Radio257198_listener);
						Radio257198_trackTask = Radio257198_streamTask;
						Radio257198_streamTask.execute(new String[] { Radio257198_item.uri });
					}
					else
						showTrackInfo(Radio257198_item, ShoutcastInfo.empty());
				}
				else
				{
					// file
					Radio257198_pendingItem = Radio257198_item;
					
					// Callbacks clear the task and pending item at once, then post the view work
					// to the handler. Fields TrackInfo leaves null fall back to the item title or
					// to empty strings, and the stream section stays empty.
					TrackInfoCallback Radio257198_listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo Radio257198_trackInfo)
						{
							Radio257198_trackTask = null;
							Radio257198_pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										String Radio257198_title = Radio257198_item.title;
										String Radio257198_album = "";
										String Radio257198_artist = "";
										String Radio257198_year = "";
										Radio257198_trackInfoScrollY = 0;

										removeDialog(Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO);

										if (Radio257198_trackInfo.title != null)
											Radio257198_title = Radio257198_trackInfo.title;
										if (Radio257198_trackInfo.artist != null)
											Radio257198_artist = Radio257198_trackInfo.artist;
										if (Radio257198_trackInfo.album != null)
											Radio257198_album = Radio257198_trackInfo.album;
										if (Radio257198_trackInfo.year != null)
											Radio257198_year = Radio257198_trackInfo.year;

										Radio257198_trackInfoTitle = Radio257198_title;
										Radio257198_trackInfoAlbum = Radio257198_album;
										Radio257198_trackInfoArtist = Radio257198_artist;
										Radio257198_trackInfoYear = Radio257198_year;
										Radio257198_trackInfoShoutcast = "";
										Radio257198_trackInfoDescription = Radio257198_item.description;

										Radio257198_showingTrackInfo = true;
										showDialog(Radio257198_CUSTOM_DIALOG_TRACK_INFO);
									}
								});
							}
						}

						public void onInfoFailed()
						{
							Radio257198_trackTask = null;
							Radio257198_pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO);

										Toast.makeText(Radio257198.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					// Asset paths are joined with the playlist folder when it is set. Example:
					// folder 'radio' and uri 'a.mp3' open the asset 'radio/a.mp3'.
					if (Radio257198_item.isAsset())
					{
						// local file
						AssetInfoTask Radio257198_assetTask = new AssetInfoTask(Radio257198_listener);
						Radio257198_trackTask = Radio257198_assetTask;
						try
						{
							String localPath = Radio257198_item.uri;
							String folder = Radio257198_playlist != null ? Radio257198_playlist.folder : null;
							if (folder != null && ! "".equals(folder))
								localPath = folder + "/" + localPath;
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor; that case is handled below like a failed lookup.
							Radio257198_assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(localPath) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							Radio257198_trackTask = null;
							Radio257198_pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO);
				
										Toast.makeText(Radio257198.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						// remote file
						RemoteInfoTask Radio257198_remoteTask = new RemoteInfoTask(Radio257198_listener);
						Radio257198_trackTask = Radio257198_remoteTask;
						Radio257198_remoteTask.execute(new String[] { Radio257198_item.uri });
					}
				}
			}
			else
			{
				// No pending item, for example after a restore without one: the dialog is removed
				// from a posted runnable and a toast reports no info.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO);
			
							Toast.makeText(Radio257198.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Expands the refresh item's action view to show progress; when the menu is not built yet the
	 * request is remembered and onCreateOptionsMenu repeats it.
	 */
	private void showRefreshAction()
	{
		if (Radio257198_refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(Radio257198_refreshItem);
			Radio257198_progressPending = false;
		}
		else
			Radio257198_progressPending = true;
	}

	private void hideRefreshAction()
	{
		if (Radio257198_refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(Radio257198_refreshItem);
		// Cleared even without a menu item, so no deferred spinner reappears.
		Radio257198_progressPending = false;
	}

	private void setTimeText(String Radio257198_text)
	{
		// Found lazily, since the view comes from the inflated control layout.
		if (Radio257198_timeView == null)
			Radio257198_timeView = (TextView) findViewById(R.id.time_current);
		if (Radio257198_timeView != null)
			Radio257198_timeView.setText(Radio257198_text);
	}

	/**
	 * Listens to AudioService broadcasts and updates the controls; broadcasts are ignored unless
	 * the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context Radio257198_context, Intent Radio257198_intent)
		{
			String Radio257198_action = Radio257198_intent.getAction();

			if (! isPlayingThisPlaylist())
				return;

			if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(Radio257198_action))
			{
				String Radio257198_stateValue = Radio257198_intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
				Radio257198_intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState Radio257198_state = AudioService.PlayerState.valueOf(Radio257198_stateValue);
				// Preparing and Playing show the pause button and stop the blink; Stopped resets
				// progress and blanks the title unless it is unset or reads no_track; Paused shows
				// play and starts blinking.
				switch (Radio257198_state)
				{
					case Preparing:
						{
							if (Radio257198_audioService != null)
								setTrackTitle(Radio257198_audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (Radio257198_seekBar != null)
								Radio257198_seekBar.setProgress(0);
							setTimeText("0:00");
						}
						break;
					case Stopped:
						{
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (Radio257198_statusText != null && ! Radio257198_statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
					case Playing:
						{
							updateNowPlaying();
							updatePlayPauseButtons(true);
							stopBlinking();
						}
						break;
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				// Rows redraw after a state change so the playing marker follows the service.
				RecyclerView.Adapter<?> adapter = Radio257198_recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(Radio257198_action))
			{
				// Moves the seek bar, when there is one, and the elapsed time to the broadcast
				// position.
				if (Radio257198_seekBar != null)
				{
					int Radio257198_seekPosition = Radio257198_intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					Radio257198_seekBar.setProgress(Radio257198_seekPosition);
					setTimeText(TimeFormatter.format(Radio257198_seekPosition));
				}
				else
				{
					int Radio257198_seekPosition = Radio257198_intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(Radio257198_seekPosition));
				}
				
			}
			else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(Radio257198_action))
			{
				// An empty text becomes no_track. While stopped, a real text blanks the title
				// instead, unless the title is unset or already reads no_track, in which case the
				// new text is shown.
				String Radio257198_trackName = Radio257198_intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
				if (Radio257198_trackName == null || Radio257198_trackName.length() == 0)
					Radio257198_trackName = getString(R.string.no_track);
				else
				{
					if (Radio257198_audioService != null && Radio257198_audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if (Radio257198_statusText != null && ! Radio257198_statusText.equals(getString(R.string.no_track)))
							Radio257198_trackName = "";
					}
				}
				setTrackTitle(Radio257198_trackName);
			}
			else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(Radio257198_action))
			{
			}
			else if ("com.lanlevan.podcast.broadcast.ERROR".equals(Radio257198_action))
			{
				// Error messages replace the title line.
				String Radio257198_message = Radio257198_intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
				if (Radio257198_message != null)
					setTrackTitle(Radio257198_message);
			}
		}
		
	}

	/**
	 * Registered in onStart for the cache service's status, download, delete and load broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context Radio257198_context, Intent Radio257198_intent)
		{
			// Every row shows its track's cache record, so any change redraws them all.
			if (Radio257198_recyclerView != null && Radio257198_recyclerView.getAdapter() != null)
				Radio257198_recyclerView.getAdapter().notifyDataSetChanged();
		}
	}
	private AudioCacheServiceReceiver Radio257198_cacheReceiver;

	/**
	 * Connection for AudioService; on connection the two sides settle on one Playlist instance.
	 */
	private ServiceConnection Radio257198_audioServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName Radio257198_className, IBinder Radio257198_service)
		{
			// Marks the service bound, refreshes the display and resumes blinking when paused on
			// this playlist, then shares a playlist with the service and runs any pending
			// auto-play.
			Radio257198_audioService = (AudioService) ((ServiceBinder) Radio257198_service).serviceRef.get();
			Radio257198_audioServiceBound = true;
			updateNowPlaying();

			if (Radio257198_audioService != null && isPlayingThisPlaylist() &&
				Radio257198_audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			if (Radio257198_playlist != null && Radio257198_audioService != null)
			{
				Playlist Radio257198_servicePlaylist = Radio257198_audioService.getPlaylist();
				// A non-empty service playlist that is the same list replaces the local instance,
				// so current row and player state are shared; a missing or empty one receives this
				// playlist. A different non-empty playlist is left playing.
				if (Radio257198_servicePlaylist != null && Radio257198_servicePlaylist.size() != 0)
				{
					if (Radio257198_playlist.isSamePlaylist(Radio257198_servicePlaylist))
					{
						Radio257198_playlist = Radio257198_servicePlaylist;
						Radio257198_audioService.playerType = 3;
						Radio257198_audioService.setAutoStart(false);
						
						PlaylistAdapter Radio257198_adapter = (PlaylistAdapter) Radio257198_recyclerView.getAdapter();
						if (Radio257198_adapter != null)
							Radio257198_adapter.setPlaylist(Radio257198_servicePlaylist);
					}
				}
				else
				{
					Radio257198_audioService.setPlaylist(Radio257198_playlist);
					Radio257198_audioService.playerType = 3;
					Radio257198_audioService.setAutoStart(false);
				}
				
				// Auto-play requested before binding runs now; the explicit index wins over
				// playing row 0.
				if (Radio257198_autoPlayIndex >= 0)
				{
					playTrack(Radio257198_autoPlayIndex);
					Radio257198_autoPlayIndex = -1;
					Radio257198_pendingAutoPlay = false;
				}
				else if (Radio257198_pendingAutoPlay)
				{
					playTrack(0);
					Radio257198_pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName Radio257198_className)
		{
			// Only the flag changes; the service reference stays until onDestroy.
			Radio257198_audioServiceBound = false;
		}
		
	};

	private ServiceConnection Radio257198_cacheServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName Radio257198_className, IBinder Radio257198_service)
		{
			// Points the service at the shared cache file and passes it this screen's own cache
			// file name through requestMergeAndDelete.
			Radio257198_cacheService = (AudioCacheService) ((ServiceBinder) Radio257198_service).serviceRef.get();
			Radio257198_cacheBound = true;
			Radio257198_cacheService.switchToCache("audio_cache.dat");
			Radio257198_cacheService.requestMergeAndDelete("Radio257198_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName Radio257198_className)
		{
			Radio257198_cacheBound = false;
			Radio257198_pendingLoader = null;
		}
		
	};

	/**
	 * Registered for the ringtone service's success and error actions; both branches leave the
	 * screen as it is.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context Radio257198_context, Intent Radio257198_intent)
		{
			String Radio257198_action = Radio257198_intent.getAction();
			
			if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(Radio257198_action))
			{
			}
			else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(Radio257198_action))
			{
			}
		}
		
	}
	private SetRingtoneReceiver Radio257198_ringtoneReceiver;

	/**
	 * Handles PlaylistManager results: a loaded or expanded playlist replaces the shown one, a
	 * missing saved file starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context Radio257198_context, Intent Radio257198_intent)
		{
			String Radio257198_action = Radio257198_intent.getAction();
			
			if ("com.lanlevan.podcast.Radio257198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(Radio257198_action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or plays the one shown until now; false without a service.
				boolean Radio257198_wasPlaying = false;
				if (Radio257198_audioService != null)
				{
					Radio257198_wasPlaying = true;
					
					if (Radio257198_audioService.getPlaylist() != null)
						Radio257198_wasPlaying = Radio257198_audioService.getPlaylist().isSamePlaylist(Radio257198_playlist);
				}

				// The new playlist gets repeat off and the stored shuffle mode before it is merged
				// with the service's position.
				Playlist.RepeatMode Radio257198_repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode Radio257198_shuffleMode = getShuffleMode();
				Playlist Radio257198_newPlaylist = Radio257198_PlaylistManager.getCurrentPlaylist();
				if (Radio257198_newPlaylist != null)
				{
					Radio257198_playlist = Radio257198_newPlaylist;
					Radio257198_playlist.repeatMode = Radio257198_repeatMode;
					Radio257198_playlist.shuffleMode = Radio257198_shuffleMode;
					mergePlaylistState(Radio257198_playlist);
					refreshPlaylistAdapter();

					// Saved right away through the manager, then handed to the service if it was
					// playing the old list.
					savePlaylist();
					if (Radio257198_wasPlaying)
					{
						Radio257198_audioService.setPlaylist(Radio257198_playlist);
						Radio257198_audioService.playerType = 3;
					}
					updateNowPlaying();

					if (Radio257198_audioService != null && isPlayingThisPlaylist() &&
						Radio257198_audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.lanlevan.podcast.Radio257198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(Radio257198_action))
			{
				// No usable saved playlist: rebuild it from the resource arrays.
				expandPlaylist();
			}
			else if ("com.lanlevan.podcast.Radio257198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(Radio257198_action))
			{
				// Same steps as a load, except that saving was requested with the expand intent,
				// and the spinner is hidden afterwards.
				boolean Radio257198_wasPlaying = false;
				if (Radio257198_audioService != null)
				{
					Radio257198_wasPlaying = true;
					
					if (Radio257198_audioService.getPlaylist() != null)
						Radio257198_wasPlaying = Radio257198_audioService.getPlaylist().isSamePlaylist(Radio257198_playlist);
				}

				Playlist.RepeatMode Radio257198_repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode Radio257198_shuffleMode = getShuffleMode();
				Playlist Radio257198_newPlaylist = Radio257198_PlaylistManager.getCurrentPlaylist();
				if (Radio257198_newPlaylist != null)
				{
					Radio257198_playlist = Radio257198_newPlaylist;
					Radio257198_playlist.repeatMode = Radio257198_repeatMode;
					Radio257198_playlist.shuffleMode = Radio257198_shuffleMode;
					mergePlaylistState(Radio257198_playlist);
					refreshPlaylistAdapter();
					if (Radio257198_wasPlaying)
					{
						Radio257198_audioService.setPlaylist(Radio257198_playlist);
						Radio257198_audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.lanlevan.podcast.Radio257198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(Radio257198_action))
			{
			}
			else if ("com.lanlevan.podcast.Radio257198.PlaylistManager.broadcast.ERROR".equals(Radio257198_action))
			{
				// Only an expansion error changes the screen, by hiding the spinner; other
				// statuses are ignored.
				String Radio257198_statusValue = Radio257198_intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
				if (Radio257198_statusValue != null)
				{
					PlaylistStatus Radio257198_playlistStatus = PlaylistStatus.valueOf(Radio257198_statusValue);
					switch (Radio257198_playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	private PlaylistManagerReceiver Radio257198_playlistReceiver;

	/**
	 * Reads the player type, binds AudioService unless bound or binding, registers the receivers
	 * once and binds the cache service, then refreshes the display from what the service already
	 * reports.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		Radio257198_playerType = PodcastPreferences.getPlayerType(this);

		if (! Radio257198_audioServiceBound)
		{
			if (! Radio257198_audioServiceBinding)
			{
				Radio257198_audioServiceBinding = true;
				Intent Radio257198_startIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
				Radio257198_startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);

				bindService(Radio257198_startIntent, Radio257198_audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (Radio257198_audioReceiver == null)
		{
			IntentFilter Radio257198_filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
			Radio257198_filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
			Radio257198_filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
			Radio257198_filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
			Radio257198_filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
			Radio257198_filter.addCategory(Intent.CATEGORY_DEFAULT);
			Radio257198_audioReceiver = new AudioServiceReceiver();
			if (Radio257198_audioReceiver != null)
				Radio257198_broadcastManager.registerReceiver(Radio257198_audioReceiver, Radio257198_filter);
		}

		if (Radio257198_ringtoneReceiver == null)
		{
			IntentFilter Radio257198_filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
			Radio257198_filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
			Radio257198_filter.addCategory(Intent.CATEGORY_DEFAULT);
			Radio257198_ringtoneReceiver = new SetRingtoneReceiver();
			if (Radio257198_ringtoneReceiver != null)
				Radio257198_broadcastManager.registerReceiver(Radio257198_ringtoneReceiver, Radio257198_filter);
		}
		
		if (Radio257198_playlistReceiver == null)
		{
			IntentFilter Radio257198_filter = new IntentFilter("com.lanlevan.podcast.Radio257198.PlaylistManager.broadcast.PLAYLIST_LOADED");
			Radio257198_filter.addAction("com.lanlevan.podcast.Radio257198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			Radio257198_filter.addAction("com.lanlevan.podcast.Radio257198.PlaylistManager.broadcast.PLAYLIST_SAVED");
			Radio257198_filter.addAction("com.lanlevan.podcast.Radio257198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			Radio257198_filter.addAction("com.lanlevan.podcast.Radio257198.PlaylistManager.broadcast.ERROR");
			Radio257198_filter.addCategory(Intent.CATEGORY_DEFAULT);
			Radio257198_playlistReceiver = new PlaylistManagerReceiver();
			if (Radio257198_playlistReceiver != null)
				Radio257198_broadcastManager.registerReceiver(Radio257198_playlistReceiver, Radio257198_filter);
		}

		// Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
		// show; the cache's broadcasts redraw the rows.
		if (! Radio257198_cacheBound)
			bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
				Radio257198_cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// The cache receiver is created and registered together; onStop unregisters and nulls it.
		if (Radio257198_cacheReceiver == null)
		{
			IntentFilter Radio257198_filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
			Radio257198_filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
			Radio257198_filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
			Radio257198_filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
			Radio257198_filter.addCategory(Intent.CATEGORY_DEFAULT);
			Radio257198_cacheReceiver = new AudioCacheServiceReceiver();
			Radio257198_broadcastManager.registerReceiver(Radio257198_cacheReceiver, Radio257198_filter);
		}

		updateNowPlaying();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is running, unbinds both services
	 * and unregisters receivers so the next onStart sets them up again, then stops the progress
	 * chain and blinking and hides the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (Radio257198_playlistExpandable && ! Radio257198_PlaylistManager.isSaving(this))
			savePlaylist();
		if (Radio257198_cacheTask != null)
		{
			Radio257198_cacheTask.cancel(true);
			Radio257198_cacheTask = null;
		}

		if (Radio257198_audioServiceBound)
		{
			unbindService(Radio257198_audioServiceConnection);
			Radio257198_audioServiceBound = false;
			Radio257198_audioServiceBinding = false;
		}

		if (Radio257198_cacheBound)
		{
			unbindService(Radio257198_cacheServiceConnection);
			Radio257198_cacheBound = false;
		}
		if (Radio257198_cacheReceiver != null)
		{
			Radio257198_broadcastManager.unregisterReceiver(Radio257198_cacheReceiver);
			Radio257198_cacheReceiver = null;
		}

		if (Radio257198_audioReceiver != null)
		{
			Radio257198_broadcastManager.unregisterReceiver(Radio257198_audioReceiver);
			Radio257198_audioReceiver = null;
		}
		if (Radio257198_ringtoneReceiver != null)
		{
			Radio257198_broadcastManager.unregisterReceiver(Radio257198_ringtoneReceiver);
			Radio257198_ringtoneReceiver = null;
		}
		if (Radio257198_playlistReceiver != null)
		{
			Radio257198_broadcastManager.unregisterReceiver(Radio257198_playlistReceiver);
			Radio257198_playlistReceiver = null;
		}
		// onStart and onServiceConnected post the progress chain again, and onServiceConnected
		// starts blinking again when the service is paused.
		if (Radio257198_timeView != null)
			Radio257198_timeView.removeCallbacks(Radio257198_progressUpdater);
		if (Radio257198_seekBar != null)
			Radio257198_seekBar.removeCallbacks(Radio257198_progressUpdater);
		stopBlinking();
		// Dropping the views makes the next updateNowPlaying and resetProgress look them up and
		// refresh the title.
		Radio257198_trackTitleView = null;
		Radio257198_seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream, and the device has telephony when a ringtone is asked; each
	 * failure shows its own toast. Otherwise SetRingtoneService gets the item, the playlist folder
	 * and the sound type.
	 */
	private void setSound(int Radio257198_position, int Radio257198_ringtoneType)
	{
		if (hasExternalStorage())
		{
			if (Radio257198_playlist != null)
			{
				AudioItem Radio257198_item = null;
				if (Radio257198_playlist.isValidIndex(Radio257198_position))
					Radio257198_item = Radio257198_playlist.getItem(Radio257198_position);
				if (Radio257198_item != null)
				{
					if (Radio257198_item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(Radio257198_ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (! hasTelephony() && Radio257198_ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent Radio257198_ringtoneIntent = new Intent(this, SetRingtoneService.class);
						Radio257198_ringtoneIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", Radio257198_item);
						Radio257198_ringtoneIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", Radio257198_playlist.folder);
						Radio257198_ringtoneIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", Radio257198_ringtoneType);
						startService(Radio257198_ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(Radio257198_ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the text before showing it, so it is kept even when the title view cannot be found.
	 */
	private void setTrackTitle(String Radio257198_text)
	{
		Radio257198_statusText = Radio257198_text;
		if (Radio257198_trackTitleView == null)
			Radio257198_trackTitleView = (TextView) findViewById(R.id.track_title);
		if (Radio257198_trackTitleView != null)
			Radio257198_trackTitleView.setText(Radio257198_text);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return ((Object) getString(R.string.Radio257198_activity_title)).toString();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Yields 'radio' + '_event' = 'radio_event'.
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker, with the 'material' key, whether the parent screen can be
		// reached.
		return Radio257198_parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();

	}

	/**
	 * Assumes telephony when the manager cannot be obtained; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Maps a RingtoneManager type to its display name; other values throw
	 * IllegalArgumentException. The callers here pass only the three types.
	 */
	private String getSoundTypeName(int Radio257198_type)
	{
		int Radio257198_resourceId;
		switch (Radio257198_type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				Radio257198_resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				Radio257198_resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				Radio257198_resourceId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(Radio257198_type));
			}
		}
		return getString(Radio257198_resourceId);
	}

	/**
	 * Called from the stream info listener. Clears the task and pending item at once, then posts
	 * the view work: remove the progress dialog, fill the fields from the stream info, reset the
	 * scroll and show the track-info dialog.
	 */
	void showTrackInfo(final AudioItem Radio257198_item, final ShoutcastInfo Radio257198_info)
	{
		Radio257198_trackTask = null;
		Radio257198_pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO);
					setStreamTrackInfo(Radio257198_item, Radio257198_info);

					Radio257198_trackInfoScrollY = 0;

					Radio257198_showingTrackInfo = true;
					showDialog(Radio257198_CUSTOM_DIALOG_TRACK_INFO);

					isNewBadHtml(Radio257198_item.uri);
				}
			});
		}
	}

	/**
	 * With real info the title becomes the item title, a blank line and the current song, and the
	 * stream section lists status, listeners, peak, maximum and bitrate on separate lines.
	 * Example: item 'Station' and song 'Song' give 'Station', an empty line, 'Song'. Without info
	 * only the item title is used and the section stays empty.
	 */
	private void setStreamTrackInfo(AudioItem Radio257198_item, ShoutcastInfo Radio257198_info)
	{
		String Radio257198_shoutData;
		// The comparison with ShoutcastInfo.empty() is by reference.
		if (Radio257198_info != null && Radio257198_info != ShoutcastInfo.empty())
		{
			String Radio257198_newline = System.getProperty("line.separator");
			if (Radio257198_info.getSongTitle().length() > 0)
				Radio257198_trackInfoTitle = Radio257198_item.title + Radio257198_newline + Radio257198_newline + Radio257198_info.getSongTitle();
			else
				Radio257198_trackInfoTitle = Radio257198_item.title;
			// A non-zero status reads as online, zero as offline; lines are joined with the system
			// line separator.
			Radio257198_shoutData = 
				getString(Radio257198_info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
						Radio257198_newline + 
						getString(R.string.metadata_current_listeners, Integer.valueOf(Radio257198_info.currentListeners), Integer.valueOf(Radio257198_info.uniqueListeners)) + Radio257198_newline + 
						getString(R.string.metadata_peak_listeners, Integer.valueOf(Radio257198_info.peakListeners)) + 
						Radio257198_newline + 
						getString(R.string.metadata_max_listeners, Integer.valueOf(Radio257198_info.maxListeners)) + 
						Radio257198_newline +
						getString(R.string.metadata_bitrate, Integer.valueOf(Radio257198_info.bitrate));
		}
		else
		{
			Radio257198_trackInfoTitle = Radio257198_item.title;
			Radio257198_shoutData = "";
		}
		Radio257198_trackInfoShoutcast = Radio257198_shoutData;
		Radio257198_trackInfoArtist = "";
		Radio257198_trackInfoAlbum = "";
		Radio257198_trackInfoYear = "";
		Radio257198_trackInfoDescription = Radio257198_item.description;
	}

	/**
	 * Builds the listening_to text for an item: the title with any artist, album and year in
	 * parentheses, then the uri when it is shareable; with no title, the uri alone. Examples:
	 * title 'T', artist 'A', year '2000' gives 'T (A, 2000)'; album 'B' alone gives 'T (B)'.
	 */
	private String describeItem(AudioItem Radio257198_item)
	{
		String Radio257198_text = "";
		if (Radio257198_item != null)
		{
			String Radio257198_title = Radio257198_item.title;
			if (Radio257198_title != null && Radio257198_title.length() > 0)
			{
				String Radio257198_artist = Radio257198_item.artist;
				String Radio257198_album = Radio257198_item.album;
				String Radio257198_year = Radio257198_item.year;
				boolean Radio257198_hasArtist = Radio257198_artist != null && Radio257198_artist.length() > 0;
				boolean Radio257198_hasAlbum = Radio257198_album != null && Radio257198_album.length() > 0;
				boolean Radio257198_hasYear = Radio257198_year != null && Radio257198_year.length() > 0;
				// Without artist, album or year the title stays bare, with no empty parentheses.
				if (Radio257198_hasArtist || Radio257198_hasAlbum || Radio257198_hasYear)
				{
					String Radio257198_details = Radio257198_title + " (";
					if (Radio257198_hasArtist)
					{
						Radio257198_details += Radio257198_artist;
						if (Radio257198_hasAlbum)
							Radio257198_details += ", " + Radio257198_album;
						if (Radio257198_hasYear)
							Radio257198_details += ", " + Radio257198_year;
					}
					else if (! Radio257198_hasAlbum)
					{
						if (Radio257198_hasYear)
							Radio257198_details += Radio257198_year;
					}
					else
					{
						Radio257198_details += Radio257198_album;
						if (Radio257198_hasYear)
							Radio257198_details += ", " + Radio257198_year;
					}
					Radio257198_title = Radio257198_details + ")";
				}
				if (Radio257198_item.hasShareableUri())
					Radio257198_text = (Radio257198_title.length() > 0 ? Radio257198_title + " " : Radio257198_title) + Radio257198_item.uri;
				else
					Radio257198_text = Radio257198_title;
			}
			else
			{
				// No title: the uri is used; with no uri either, listening_to gets an empty
				// string.
				String Radio257198_uri = Radio257198_item.uri;
				if (Radio257198_uri != null && Radio257198_uri.length() > 0)
					Radio257198_text = Radio257198_item.uri;
			}
		}
		return getString(R.string.listening_to, Radio257198_text);
	}

	/**
	 * Asks PlaylistManager to load the saved playlist file, passing how old it may be; the answer
	 * comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long Radio257198_maxAge)
	{
		Intent Radio257198_loadIntent = new Intent("com.lanlevan.podcast.Radio257198.PlaylistManager.action.LOAD", null, this, Radio257198_PlaylistManager.class);
		Radio257198_loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257198_playlist.json");
		Radio257198_loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", Radio257198_maxAge);
		startService(Radio257198_loadIntent);
	}

	/**
	 * Applies the mode to the shown playlist and the service's playlist, stores its name under
	 * PLAYLIST_MODE for getShuffleMode, and toasts the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode Radio257198_mode, String Radio257198_message)
	{
		if (Radio257198_playlist != null)
			Radio257198_playlist.shuffleMode = Radio257198_mode;
		Playlist Radio257198_servicePlaylist;
		if (Radio257198_audioService != null)
			Radio257198_servicePlaylist = Radio257198_audioService.getPlaylist();
		else
			Radio257198_servicePlaylist = null;
		if (Radio257198_servicePlaylist != null)
			Radio257198_servicePlaylist.shuffleMode = Radio257198_mode;
		SharedPreferences Radio257198_prefs = getPlaylistPreferences();
		if (Radio257198_prefs != null)
		{
			SharedPreferences.Editor Radio257198_editor = Radio257198_prefs.edit();
			if (Radio257198_editor != null)
			{
				Radio257198_editor.putString("PLAYLIST_MODE", Radio257198_mode.name());
				Radio257198_editor.commit();
			}
		}
		if (Radio257198_message != null && Radio257198_message.length() > 0)
			showToast(Radio257198_message);
	}

	/**
	 * Sends the mode to the service, sets it on the shown playlist, stores its name under
	 * REPEAT_MODE and toasts the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode Radio257198_mode, String Radio257198_message)
	{
		if (Radio257198_audioService != null)
			Radio257198_audioService.setRepeatMode(Radio257198_mode);
		if (Radio257198_playlist != null)
			Radio257198_playlist.repeatMode = Radio257198_mode;
		SharedPreferences Radio257198_prefs = getPlaylistPreferences();
		if (Radio257198_prefs != null)
		{
			SharedPreferences.Editor Radio257198_editor = Radio257198_prefs.edit();
			if (Radio257198_editor != null)
			{
				Radio257198_editor.putString("REPEAT_MODE", Radio257198_mode.name());
				Radio257198_editor.commit();
			}
		}
		if (Radio257198_message != null && Radio257198_message.length() > 0)
			showToast(Radio257198_message);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * without a button calls the cancel listener.
	 */
	private void showPermissionDialog(String Radio257198_message, DialogInterface.OnClickListener Radio257198_clickListener, DialogInterface.OnCancelListener Radio257198_cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(Radio257198_message).setPositiveButton(android.R.string.ok, Radio257198_clickListener).setNegativeButton(android.R.string.cancel, Radio257198_clickListener).setOnCancelListener(Radio257198_cancelListener).create().show();
	}

	/**
	 * Pause shows only when playing and the service is on this playlist; play is shown otherwise,
	 * so one of the two is visible when both buttons exist.
	 */
	private void updatePlayPauseButtons(boolean Radio257198_playing)
	{
		boolean Radio257198_showPause = Radio257198_playing && isPlayingThisPlaylist();
		if (Radio257198_playButton == null)
			Radio257198_playButton = (ImageButton) findViewById(R.id.play);
		if (Radio257198_playButton != null)
		{
			if (Radio257198_showPause)
				Radio257198_playButton.setVisibility(View.GONE);
			else
				Radio257198_playButton.setVisibility(View.VISIBLE);
		}
		if (Radio257198_pauseButton == null)
			Radio257198_pauseButton = (ImageButton) findViewById(R.id.pause);
		if (Radio257198_pauseButton != null)
		{
			if (Radio257198_showPause)
				Radio257198_pauseButton.setVisibility(View.VISIBLE);
			else
				Radio257198_pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file at the path the service
	 * gives for it.
	 */
	private boolean isCachedFileExisting(String Radio257198_filename)
	{
		return Radio257198_cacheService != null && Radio257198_filename != null && Radio257198_filename.length() > 0 &&
			new File(Radio257198_cacheService.getCachedFilePath(Radio257198_filename)).exists();
	}

	/**
	 * True for a non-null uri other than the remembered failing one. Example: after 'u1' failed,
	 * 'u1' gives false and 'u2' gives true.
	 */
	private boolean isNewBadHtml(String Radio257198_uri)
	{
		return Radio257198_uri != null && ! Radio257198_uri.equals(Radio257198_lastBadHtml);
	}

	/**
	 * Stores the pending request, then explains why write-settings access is needed; OK opens the
	 * system screen for this package and onActivityResult resumes, while cancel clears the
	 * request.
	 */
	private void requestWriteSettingsPermission(int Radio257198_requestCode, int Radio257198_position)
	{
		Radio257198_permissionCode = Radio257198_requestCode;
		Radio257198_permissionItem = Radio257198_position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface Radio257198_dialog, int Radio257198_which)
				{
					switch (Radio257198_which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent Radio257198_settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Radio257198_settingsIntent.setData(Uri.parse("package:com.lanlevan.podcast"));
							startActivityForResult(Radio257198_settingsIntent, Radio257198_WRITE_SETTINGS_PERMISSION_CODE);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							Radio257198_permissionCode = -1;
							Radio257198_permissionItem = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface Radio257198_dialog)
				{
					Radio257198_permissionCode = -1;
					Radio257198_permissionItem = -1;
				}
			});
	}

	// carries the position and state of the playing track over to a freshly loaded playlist
	private void mergePlaylistState(Playlist Radio257198_newPlaylist)
	{
		// If the service's playlist differs from the old one but is the same list as the new one,
		// the new list's current row follows the service: its index, or a search by item then by
		// uri when that index does not point at its current item. Unless the lists are unrelated,
		// the new list takes the player state and becomes the service's playlist.
		if (Radio257198_audioService != null && Radio257198_newPlaylist != null)
		{
			Playlist Radio257198_servicePlaylist = Radio257198_audioService.getPlaylist();
			if (Radio257198_servicePlaylist != null)
			{
				Playlist.prepare();
				if (! Radio257198_servicePlaylist.matches(Radio257198_playlist))
				{
					if (! Radio257198_servicePlaylist.isSamePlaylist(Radio257198_newPlaylist))
						return;
					int Radio257198_index = Radio257198_servicePlaylist.getCurrentIndex();
					if (Radio257198_index == -1 || ! AudioItem.areSame(Radio257198_servicePlaylist.getItem(Radio257198_index), Radio257198_audioService.getCurrentItem()))
					{
						AudioItem Radio257198_item = Radio257198_audioService.getCurrentItem();
						if (Radio257198_item != null)
						{
							Radio257198_index = Radio257198_newPlaylist.indexOf(Radio257198_item);
							if (Radio257198_index == -1)
								Radio257198_index = Radio257198_newPlaylist.indexOfUri(Radio257198_item.uri);
						}
						else
							Radio257198_index = -1;
					}
					if (Radio257198_newPlaylist.isValidIndex(Radio257198_index))
						Radio257198_newPlaylist.setCurrentIndex(Radio257198_index);
				}
				// Copied whenever the service has a playlist, even when the row was left alone.
				Radio257198_newPlaylist.playerState = Radio257198_audioService.getState();
			}
			Radio257198_audioService.setPlaylist(Radio257198_newPlaylist);
			Radio257198_audioService.playerType = 3;
		}
	}

	private void showToast(String Radio257198_message)
	{
		if (Radio257198_message != null && Radio257198_message.length() > 0)
		{
			if (Radio257198_toast == null)
				Radio257198_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (Radio257198_toast != null)
			{
				Radio257198_toast.setText(Radio257198_message);
				Radio257198_toast.show();
			}
		}
	}

	/**
	 * -1 resolves the control colour from the toolbar theme's text colour; without that theme the
	 * current colour is kept. The secondary colour is the theme's accent, falling back to the
	 * control colour. SRC_IN keeps each icon's shape and replaces its colour; the title and time
	 * texts take the same colour.
	 */
	private void applyToolbarTheme(int Radio257198_color)
	{
		if (Radio257198_color == -1)
		{
			int Radio257198_themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (Radio257198_themeId != 0)
			{
				Radio257198_color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, Radio257198_themeId));
				Radio257198_controlColor = Radio257198_color;
			}
		}
		else
			Radio257198_controlColor = Radio257198_color;
		Radio257198_controlSecondaryColor = Radio257198_controlColor;
		int Radio257198_themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (Radio257198_themeId != 0)
			Radio257198_controlSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, Radio257198_themeId), Radio257198_controlColor);

		ImageView Radio257198_playView = (ImageView) findViewById(R.id.play);
		if (Radio257198_playView != null)
			Radio257198_playView.setColorFilter(Radio257198_controlColor, PorterDuff.Mode.SRC_IN);
		ImageView Radio257198_pauseView = (ImageView) findViewById(R.id.pause);
		if (Radio257198_pauseView != null)
			Radio257198_pauseView.setColorFilter(Radio257198_controlColor, PorterDuff.Mode.SRC_IN);
		TextView Radio257198_titleView = (TextView) findViewById(R.id.track_title);
		if (Radio257198_titleView != null)
			Radio257198_titleView.setTextColor(Radio257198_controlColor);
		TextView Radio257198_currentTimeView = (TextView) findViewById(R.id.time_current);
		if (Radio257198_currentTimeView != null)
			Radio257198_currentTimeView.setTextColor(Radio257198_controlColor);
		ImageView Radio257198_stopView = (ImageView) findViewById(R.id.stop);
		if (Radio257198_stopView != null)
			Radio257198_stopView.setColorFilter(Radio257198_controlColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Gives the manager a fresh playlist carrying path, source, modes and owner, sends the
	 * resource array ids, file name and a save-after request with the expand action, and shows the
	 * spinner. The result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent Radio257198_expandIntent = new Intent("com.lanlevan.podcast.Radio257198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257198_PlaylistManager.class);
		Playlist.PlaylistBuilder Radio257198_playlistBuilder = new Playlist.PlaylistBuilder(this);
		Radio257198_playlistBuilder.path = "Radio257198/radio_playlist_964184_650123_257198";
		Radio257198_playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		Radio257198_playlistBuilder.shuffleMode = getShuffleMode();
		Radio257198_playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		Radio257198_playlistBuilder.ownerClassName = getClass().getName();
		// The manager takes the playlist from this static slot, so it is set before the service is
		// started.
		Radio257198_PlaylistManager.setCurrentPlaylist(Radio257198_playlistBuilder.build());
		Radio257198_expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257198_track_files);
		Radio257198_expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257198_track_titles);
		Radio257198_expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257198_track_descriptions);
		Radio257198_expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257198_track_types);
		Radio257198_expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257198_playlist.json");
		Radio257198_expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(Radio257198_expandIntent);
		showRefreshAction();
	}

	private SharedPreferences getPlaylistPreferences()
	{
		// A fixed file name, so screens using the same name share shuffle and repeat choices.
		return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode name wins; otherwise the shown playlist's mode, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode Radio257198_mode = null;
		SharedPreferences Radio257198_prefs = getPlaylistPreferences();
		String Radio257198_modeName = Radio257198_prefs != null ? Radio257198_prefs.getString("PLAYLIST_MODE", null) : null;
		if (Radio257198_modeName != null)
			Radio257198_mode = Playlist.ShuffleMode.valueOf(Radio257198_modeName);
		if (Radio257198_mode == null)
		{
			if (Radio257198_playlist != null)
				Radio257198_mode = Radio257198_playlist.shuffleMode;
			else if (Radio257198_audioService != null)
				Radio257198_mode = Radio257198_audioService.getShuffleMode();
			else
				Radio257198_mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return Radio257198_mode;
	}

	private void restoreScrollPosition()
	{
		// getPreferences uses a file private to this activity class.
		SharedPreferences Radio257198_prefs = getPreferences(Context.MODE_PRIVATE);
		if (Radio257198_prefs != null)
		{
			int Radio257198_index = Radio257198_prefs.getInt("listIndex", 0);
			if (Radio257198_layoutManager != null)
				Radio257198_layoutManager.scrollToPosition(Radio257198_index);
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the playlist's player state and
	 * current index.
	 */
	private void saveState()
	{
		if (Radio257198_layoutManager != null)
		{
			int Radio257198_firstVisible = Radio257198_layoutManager.findFirstCompletelyVisibleItemPosition();
			if (Radio257198_firstVisible == -1)
				Radio257198_firstVisible = 0;
			SharedPreferences Radio257198_prefs = getPreferences(Context.MODE_PRIVATE);
			if (Radio257198_prefs != null)
			{
				SharedPreferences.Editor Radio257198_editor = Radio257198_prefs.edit();
				if (Radio257198_editor != null)
				{
					Radio257198_editor.putInt("listIndex", Radio257198_firstVisible);
					if (Radio257198_playlist != null)
					{
						Radio257198_editor.putString("playerState", Radio257198_playlist.playerState.name());
						Radio257198_editor.putInt("currentTrack", Radio257198_playlist.getCurrentIndex());
					}
					Radio257198_editor.commit();
				}
			}
		}
	}

	/**
	 * Leaves the time visible, so a blink cut off while hidden does not leave it blank; needs the
	 * time view to exist.
	 */
	private void stopBlinking()
	{
		if (Radio257198_blinkHandler != null && Radio257198_timeView != null)
		{
			Radio257198_blinkHandler.stop();
			Radio257198_timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the service is bound and its playlist is the same list as the shown one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return Radio257198_audioService != null && Radio257198_playlist != null &&
			Radio257198_playlist.isSamePlaylist(Radio257198_audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress()
	{
		if (Radio257198_seekBar == null)
			Radio257198_seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (Radio257198_seekBar != null)
			Radio257198_seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private static boolean hasExternalStorage()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startBlinking()
	{
		if (Radio257198_blinkHandler != null)
			Radio257198_blinkHandler.start();
	}

	/**
	 * Refreshes the controls only when the service is on this playlist, and reloads the title only
	 * when the cached title view is null. A playing service restarts the progress chain: callbacks
	 * are removed from both views before one is posted on the time view, so at most one chain
	 * runs.
	 */
	private void updateNowPlaying()
	{
		if (Radio257198_audioService != null && isPlayingThisPlaylist())
		{
			if (Radio257198_audioService.hasTrack())
			{
				if (Radio257198_trackTitleView == null)
					setTrackTitle(Radio257198_audioService.getNowPlayingText());
				int Radio257198_position = Radio257198_audioService.getPosition();
				setTimeText(Radio257198_position != -1 ? TimeFormatter.format(Radio257198_position) : "0:00");
				if (Radio257198_audioService.isPlaying() && Radio257198_timeView != null)
				{
					Radio257198_timeView.removeCallbacks(Radio257198_progressUpdater);
					if (Radio257198_seekBar != null)
						Radio257198_seekBar.removeCallbacks(Radio257198_progressUpdater);
					Radio257198_timeView.postDelayed(Radio257198_progressUpdater, 1000L);
				}
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(Radio257198_audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so it is set before the save action is
	 * sent.
	 */
	private void savePlaylist()
	{
		Intent Radio257198_saveIntent = new Intent("com.lanlevan.podcast.Radio257198.PlaylistManager.action.SAVE", null, this, Radio257198_PlaylistManager.class);
		Radio257198_saveIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257198_playlist.json");
		Radio257198_PlaylistManager.setCurrentPlaylist(Radio257198_playlist);
		startService(Radio257198_saveIntent);
	}

	/**
	 * Item ids carry the row position and group ids the action handled in onContextItemSelected.
	 * Track info is offered when the row has an item; sound and share entries follow the feature
	 * flags, and ringtone also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (Radio257198_playlist != null && Radio257198_playlist.isValidIndex(position))
		{
			AudioItem Radio257198_item = Radio257198_playlist.getItem(position);
			if (Radio257198_item != null)
			{
				menu.setHeaderTitle(Radio257198_item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (Radio257198_canSetRingtone && hasTelephony())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (Radio257198_canSetNotification)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (Radio257198_canSetAlarm)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (Radio257198_canShareTrack)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen: resume the stored sound request if access is
		// now granted, otherwise drop it.
		if (requestCode == Radio257198_WRITE_SETTINGS_PERMISSION_CODE)
		{
			if (canWriteSettings())
			{
				if (Radio257198_permissionCode != -1 && Radio257198_permissionItem != -1)
					setSoundWithPermission(Radio257198_permissionCode, Radio257198_permissionItem);
			}
			else
			{
				Radio257198_permissionCode = -1;
				Radio257198_permissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its current row, or row 0 without a
	 * playlist. Previous and next go to the service when it plays this list; otherwise they only
	 * move the shown list's current row and redraw.
	 */
	@Override
	public void onClick(View Radio257198_view)
	{
		if (Radio257198_view == null)
			return;

		int Radio257198_id = Radio257198_view.getId();
		if (Radio257198_id == R.id.play)
		{
			if (Radio257198_audioService != null)
			{
				Radio257198_audioService.setPlaylist(Radio257198_playlist);
				Radio257198_audioService.playerType = 3;
				Intent Radio257198_playIntent = new Intent(Radio257198_audioService.getPlayAction(), null, this, Radio257198_audioService.getClass());
				Radio257198_playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", Radio257198_playlist != null ? Radio257198_playlist.getCurrentIndex() : 0);
				Radio257198_playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
				startService(Radio257198_playIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (Radio257198_id == R.id.pause)
		{
			if (Radio257198_audioService != null)
				startService(new Intent(Radio257198_audioService.getPauseAction(), null, this, Radio257198_audioService.getClass()));
		}
		else if (Radio257198_id == R.id.stop)
		{
			if (Radio257198_audioService != null)
				startService(new Intent(Radio257198_audioService.getStopAction(), null, this, Radio257198_audioService.getClass()));
		}
		else if (Radio257198_id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
				startService(new Intent(Radio257198_audioService.getPreviousAction(), null, this, Radio257198_audioService.getClass()));
			else if (Radio257198_playlist != null)
			{
				Radio257198_playlist.previous();
				RecyclerView.Adapter<?> Radio257198_adapter = Radio257198_recyclerView.getAdapter();
				if (Radio257198_adapter != null)
					Radio257198_adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (Radio257198_id == R.id.next)
		{
			if (isPlayingThisPlaylist())
				startService(new Intent(Radio257198_audioService.getNextAction(), null, this, Radio257198_audioService.getClass()));
			else if (Radio257198_playlist != null)
			{
				Radio257198_playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter<?> Radio257198_adapter = Radio257198_recyclerView.getAdapter();
				if (Radio257198_adapter != null)
					Radio257198_adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (Radio257198_id == R.id.indicator_shuffle)
		{
			// Toggles between sequential and shuffle, with a toast naming the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (Radio257198_id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a playlist without a mode
			// counts as OFF.
			Playlist.RepeatMode Radio257198_repeatMode = Playlist.RepeatMode.OFF;
			if (Radio257198_playlist != null && Radio257198_playlist.repeatMode != null)
				Radio257198_repeatMode = Radio257198_playlist.repeatMode;
			switch (Radio257198_repeatMode)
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
		}
	}

	/**
	 * Finishes the stored sound request when the storage permission was granted. An empty result
	 * array, which the framework gives for an interrupted request, counts as refused; the pending
	 * request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSound(Radio257198_permissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSound(Radio257198_permissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_RINGTONE_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSound(Radio257198_permissionItem, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		Radio257198_permissionCode = -1;
		Radio257198_permissionItem = -1;
	}

	/**
	 * For expandable playlists, resets ads and picks up the manager's last status: EXPANDED
	 * triggers a new expansion, SAVED a load with a one-day maximum age; other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (Radio257198_playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus Radio257198_status = Radio257198_PlaylistManager.readStatus(this);
			if (Radio257198_status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (Radio257198_status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000L);
		}
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset comes from the live dialog view, so
	 * it is stored only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (Radio257198_pendingItem != null)
			outState.putParcelable("GettingTrackInfo", Radio257198_pendingItem);
		outState.putString("LastBad7Html", Radio257198_lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", Radio257198_showingTrackInfo);
		if (Radio257198_showingTrackInfo && Radio257198_trackInfoView != null)
		{
			View Radio257198_scrollView = Radio257198_trackInfoView.findViewById(R.id.scrollview);
			if (Radio257198_scrollView != null)
			{
				Radio257198_trackInfoScrollY = Radio257198_scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", Radio257198_trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", Radio257198_trackInfoTitle);
		outState.putString("TrackInfoAlbum", Radio257198_trackInfoAlbum);
		outState.putString("TrackInfoArtist", Radio257198_trackInfoArtist);
		outState.putString("TrackInfoYear", Radio257198_trackInfoYear);
		outState.putString("TrackInfoShoutcast", Radio257198_trackInfoShoutcast);
		outState.putString("TrackInfoDescription", Radio257198_trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", Radio257198_progressPending);
		outState.putBoolean("NeedRefreshAction", Radio257198_needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", Radio257198_playlistExpandable);
		outState.putString("StatusText", Radio257198_statusText);
	}

	/**
	 * A background of -1 leaves the control bar unchanged; the foreground is passed on, where -1
	 * again means take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int Radio257198_backgroundColor, int Radio257198_foregroundColor)
	{
		if (Radio257198_backgroundColor != -1)
		{
			Radio257198_toolbarColor = Radio257198_backgroundColor;
			LinearLayout Radio257198_controls = (LinearLayout) findViewById(R.id.music_controls);
			if (Radio257198_controls != null)
				Radio257198_controls.setBackgroundColor(Radio257198_toolbarColor);
		}
		applyToolbarTheme(Radio257198_foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// checks cached files and updates the cache state of each playlist track
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * With a bound service, each row's cache record is checked against its file, queued items
		 * start downloading when the network is up, stale PLAYING or STREAMING marks become
		 * STOPPED, and the current row gets STREAMING, PLAYING or PAUSED. Without a service only
		 * the file checks run. The loop stops early when cancelled.
		 */
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean Radio257198_changed = false;
			if (Radio257198_playlist != null && Radio257198_cacheService != null)
			{
				boolean Radio257198_downloadAllowed = NetworkState.isConnected();
				if (Radio257198_audioService != null)
				{
					boolean Radio257198_samePlaylist = Radio257198_playlist.isSamePlaylist(Radio257198_audioService.getPlaylist());
					// With another playlist playing, AudioItem.empty() is compared instead, so no
					// row counts as current.
					AudioItem Radio257198_currentItem = Radio257198_samePlaylist ? Radio257198_audioService.getCurrentItem() : AudioItem.empty();
					int Radio257198_count = Radio257198_playlist.size();
					for (int Radio257198_index = 0; Radio257198_index < Radio257198_count && ! isCancelled(); Radio257198_index++)
					{
						AudioItem Radio257198_item = Radio257198_playlist.getItem(Radio257198_index);
						if (Radio257198_item == null)
							continue;
						String Radio257198_uri = Radio257198_item.uri;
						boolean Radio257198_isCurrent = Radio257198_item.isSameAs(Radio257198_currentItem);
						if (Radio257198_cacheService.isCached(Radio257198_uri))
						{
							CacheItem Radio257198_cacheItem = Radio257198_cacheService.getCacheItem(Radio257198_uri);
							if (Radio257198_cacheItem.saved)
							{
								// The downloaded flag is cleared when the file is gone.
								if (! isCachedFileExisting(Radio257198_cacheItem.fileName))
								{
									Radio257198_cacheService.setItemSaved(Radio257198_uri, false);
									Radio257198_changed = true;
								}
							}
							else if (Radio257198_cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download becomes saved when its file exists and
								// returns to NONE when it does not.
								if (isCachedFileExisting(Radio257198_cacheItem.fileName))
									Radio257198_cacheService.setItemSaved(Radio257198_uri, true);
								else
									Radio257198_cacheService.setItemStatus(Radio257198_uri, CacheItem.CacheState.NONE);
								Radio257198_changed = true;
							}
							CacheItem.CacheState Radio257198_status = Radio257198_cacheItem.state;
							if (Radio257198_downloadAllowed && Radio257198_status == CacheItem.CacheState.QUEUED)
							{
								if (Radio257198_item.isDownloadable() && ! Radio257198_item.type.isLiveStream())
									Radio257198_cacheService.startDownload(Radio257198_item.uri);
							}
							else if ((Radio257198_status == CacheItem.CacheState.PLAYING || Radio257198_status == CacheItem.CacheState.STREAMING) &&
								(! Radio257198_samePlaylist || ! Radio257198_isCurrent))
							{
								Radio257198_cacheService.setItemStatus(Radio257198_uri, CacheItem.CacheState.STOPPED);
								Radio257198_changed = true;
							}
						}
						if (Radio257198_samePlaylist && Radio257198_isCurrent)
						{
							if (Radio257198_audioService.isPlaying())
							{
								if (Radio257198_audioService.isStreaming())
									Radio257198_cacheService.setItemStatus(Radio257198_uri, CacheItem.CacheState.STREAMING);
								else
									Radio257198_cacheService.setItemStatus(Radio257198_uri, CacheItem.CacheState.PLAYING);
								Radio257198_changed = true;
							}
							else if (Radio257198_audioService.isPaused())
							{
								Radio257198_cacheService.setItemStatus(Radio257198_uri, CacheItem.CacheState.PAUSED);
								Radio257198_changed = true;
							}
						}
					}
				}
				else
				{
					int Radio257198_count = Radio257198_playlist.size();
					for (int Radio257198_index = 0; Radio257198_index < Radio257198_count && ! isCancelled(); Radio257198_index++)
					{
						AudioItem Radio257198_item = Radio257198_playlist.getItem(Radio257198_index);
						if (Radio257198_item == null)
							continue;
						String Radio257198_uri = Radio257198_item.uri;
						if (! Radio257198_cacheService.isCached(Radio257198_uri))
							continue;
						CacheItem Radio257198_cacheItem = Radio257198_cacheService.getCacheItem(Radio257198_uri);
						if (Radio257198_cacheItem.saved)
						{
							if (isCachedFileExisting(Radio257198_cacheItem.fileName))
								continue;
							Radio257198_cacheService.setItemSaved(Radio257198_uri, false);
						}
						else
						{
							if (Radio257198_cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if (isCachedFileExisting(Radio257198_cacheItem.fileName))
								Radio257198_cacheService.setItemSaved(Radio257198_uri, true);
							else
								Radio257198_cacheService.setItemStatus(Radio257198_uri, CacheItem.CacheState.NONE);
						}
						Radio257198_changed = true;
					}
				}
			}
			return Radio257198_changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean Radio257198_changed)
		{
			// Redraws the rows only when the scan changed something and was not cancelled.
			if (! isCancelled() && Radio257198_changed && Radio257198_recyclerView != null)
			{
				RecyclerView.Adapter<?> Radio257198_adapter = Radio257198_recyclerView.getAdapter();
				if (Radio257198_adapter != null)
					Radio257198_adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runnable that shows a track's own title and description with no fetched details, working
	 * through an explicit activity reference.
	 */
	static final class ShowTrackInfoRunnable
	    implements Runnable
	{

	    final Radio257198 activity;
	    final AudioItem item;

	    ShowTrackInfoRunnable(Radio257198 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void run()
	    {
	        activity.removeDialog(Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO);
	        activity.Radio257198_trackTask = null;
	        // Unlike TrackInfoListener, the pending item is cleared here before the fields are filled.
	        activity.Radio257198_pendingItem = null;
	        activity.Radio257198_trackInfoTitle = item.title;
	        activity.Radio257198_trackInfoArtist = "";
	        activity.Radio257198_trackInfoAlbum = "";
	        activity.Radio257198_trackInfoYear = "";
	        activity.Radio257198_trackInfoShoutcast = "";
	        activity.Radio257198_trackInfoDescription = item.description;
	        activity.Radio257198_trackInfoScrollY = 0;
	        activity.Radio257198_showingTrackInfo = true;
	        activity.showDialog(Radio257198_CUSTOM_DIALOG_TRACK_INFO);
	    }
	}

	/**
	 * Runnable that closes the progress dialog and reports that no track info could be fetched.
	 */
	static final class TrackInfoErrorRunnable
	    implements Runnable
	{

	    final Radio257198 activity;

	    TrackInfoErrorRunnable(Radio257198 activity)
	    {
	        this.activity = activity;
	    }

	    @Override
	    public final void run()
	    {
	        activity.removeDialog(Radio257198_PROGRESS_DIALOG_LOADING_REMOTE_INFO);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
