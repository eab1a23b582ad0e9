/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, drives playback through the
 * bound AudioService and tracks downloads through the bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks Radio257192_PlaylistManager to load or
 * expand it, and the manager answers with local broadcasts. onStart binds both services and
 * registers the broadcast receivers, and onStop undoes all of this. Commands go to the service as
 * intents built from its action strings. State changes come back as broadcasts that update the
 * seek bar, time text, title and play/pause buttons. The playlist field is the shared state: it is
 * handed to the service with setPlaylist, and when both sides hold the same playlist the activity
 * adopts the service's instance.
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

public class Radio257192 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shuffle and repeat modes go into the shared "com.lanlevan.podcast.AudioActivity" preferences
	 * through getPrefs. The list index, player state and current track go into this activity's own
	 * getPreferences file, written by saveListPosition.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String SAVE_LIST_INDEX = "listIndex";

	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Prefix for the AudioService action strings this class builds itself, such as ".action.START"
	 * in onStart and ".action.PLAY" in the download-and-play pending intent.
	 */
	private static final String ACTION_BASE = "com.lanlevan.podcast.audio";
	private static final String BASE_FILENAME = "Radio257192";
	/**
	 * Prefix for both the action intents sent to Radio257192_PlaylistManager and the broadcasts
	 * received back from it, so it must match the strings that service uses.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.lanlevan.podcast.Radio257192.PlaylistManager";

	/**
	 * The playlist file name is passed to the manager for save, load and expand, and to
	 * createLoadIntent for download-and-play. The cache file name is what onServiceConnected asks
	 * the cache service to merge and delete.
	 */
	private static final String PLAYLIST_FILENAME = BASE_FILENAME + "_playlist.json";
	private static final String CACHE_FILENAME = BASE_FILENAME + "_cache.dat";

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism. The progress dialog
	 * starts the metadata fetch, and the result is shown in the track-info dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Bundle keys, written in onSaveInstanceState and read back in onCreate, so the track-info
	 * dialog and the menu state survive recreation.
	 */
	private static final String GET_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * serviceBound is set by onServiceConnected. serviceBindRequested stops onStart from binding a
	 * second time while a bind is still pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private boolean retainingInstance;
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" extra, with -1 meaning none. The first of
	 * onServiceConnected or refreshPlaylistView to run with a connected service consumes it and
	 * resets it to -1, so it plays once.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
	 * then expands the item once it is inflated.
	 */
	private boolean startProgressWhenReady;
	/**
	 * playlistExpandable means the playlist comes through the manager, which makes onStop save it
	 * and onRestart reload or re-expand it. needRefreshAction keeps the refresh item in the
	 * options menu.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean enabled = true;
	/**
	 * Posts work to the main thread. Track-info dialog changes are deferred through it so they run
	 * after onPrepareDialog or a task callback returns.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;
	private TextView trackTitleView;
	protected RecyclerView listView;
	protected LinearLayoutManager listLayoutManager;
	private Playlist playlist;
	private CacheBinding cacheListener;

	private TextView timeCurrentView;
	/**
	 * Kept only when applyToolbarColor(-1) cannot resolve the toolbar theme attribute; otherwise
	 * onCreate replaces it.
	 */
	private int toolbarColor = -536870913;
	private int accentColor = -536870913;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private int toolbarSwatchColor;
	private int displayRotation = -1;

	// pending permission request, kept until the request completes
	private int permissionRequestCode = -1;
	private int permissionRequestIndex = -1;

	/**
	 * Resolved to the app name resource in onCreate when still -1; used as the share text fallback
	 * when no track text is available.
	 */
	int stationNameRes = -1;
	private int autoPlayTrack = -1;

	/**
	 * These flags gate both the entries onCreateItemContextMenu adds and the actions
	 * onContextItemSelected carries out. With the values set here, the ringtone, notification and
	 * alarm entries are not offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * The track-info strings are filled by showTrackInfo and drawn by onPrepareDialog. They are
	 * saved in the bundle so the dialog can redraw with the same text after recreation.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingTrackInfoItem is set before showDialog(GET_TRACK_INFO_DIALOG) and read by
	 * onPrepareDialog to start the fetch. trackInfoTask is the running fetch, cancelled by the
	 * progress dialog's cancel listener or by onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml: when a live stream's uri equals it, the stream info fetch is
	 * skipped and only the basic info is shown. It is persisted in the bundle.
	 */
	volatile String lastBadHtml;

	// state info for saving to Bundle
	private String statusText;

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time text between visible and invisible, making it blink while the
	 * service is paused. Every place that stops the timer also sets the text back to VISIBLE so it
	 * never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	/**
	 * Reads the service position, shows it, and reposts itself after 1000 ms only while the
	 * service reports playing, so the loop ends on its own when playback stops. It posts to the
	 * seek bar when one exists and to the time view otherwise, which is why updatePlaybackUi and
	 * onStop remove it from both views.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 means there is none; the time then reads "0:00". Passing -1
					// to setProgress is clamped to 0 by ProgressBar.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Once connected, the service's playlist is reconciled with this activity's. If the service
	 * has none, or an empty one, it gets ours. If it holds the same playlist, the activity adopts
	 * the service's instance so the index and state shown are the service's own. A different
	 * playlist is left running untouched.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder's reference can come back null, which is why every later step here tests
			// audioService first.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null)
			{
				// A paused service playing this playlist resumes the blinking time text after
				// reconnecting, because onStop stopped the timer.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					if (playlist.isSamePlaylist(newPlaylist))
					{
						// Sharing one Playlist object means index changes made by either side are
						// seen by the other and by the adapter.
						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newPlaylist);
					}
				}

				// An explicit track index wins over the plain auto-play flag. Both are cleared so
				// a reconnect after onStop and onStart does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else
				{
					if (pendingAutoPlay)
					{
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is switched to the shared "audio_cache.dat" first, and then asked to
			// merge this activity's own cache file into it and delete that file.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts and their commas, and falls
	 * back to the uri when there is no title. A shareable uri is appended after a space, and the
	 * result is wrapped in the listening_to string. Example: title "Song", no album, artist "A",
	 * year "1999" gives "Song (A, 1999)". A title T with no extra fields and a shareable uri U
	 * gives "T U".
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String status = "";
		if (item != null)
		{
			String title = item.title;
			if (title == null || title.length() <= 0)
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					status = item.uri;
			}
			else
			{
				String albumTitle = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showedAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean showedArtist = artist != null && artist.length() > 0;
				boolean showedYear = year != null && year.length() > 0;
				if (showedAlbum || showedArtist || showedYear)
				{
					status = title + " (";
					if (showedAlbum)
					{
						status += albumTitle;
						if (showedArtist)
							status += ", " + artist;
						if (showedYear)
							status += ", " + year;
					}
					else if (showedArtist)
					{
						status += artist;
						if (showedYear)
							status += ", " + year;
					}
					else if (showedYear)
						status += year;
					status += ")";
				}
				else
					status = title;
				if (item.hasShareableUri())
				{
					if (status.length() > 0)
						status += " ";
					status += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, status);
	}

	@Override
	public final void onItemClick(int index)
	{
		// A negative index, such as a position the adapter could not resolve, is ignored rather
		// than passed to playTrack.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the playlist index. onContextItemSelected decodes both, so the
		// two methods must agree on these numbers.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// A ringtone entry is also offered only on devices with telephony, matching the check
			// repeated in setAsSound.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The service is shared with other screens, so broadcasts are ignored unless its
			// current playlist is this activity's.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
				intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state extra is missing or names no constant, so the
				// service must always send a valid PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState)
				{
					// Preparing resets the time to "0:00", stops any blinking and shows the pause
					// button before audio starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is cleared on stop unless it already shows the no_track text,
						// which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Every state change redraws the list so each row's play indicator follows the
				// service.
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null)
				{
					// keep the status text cleared while stopped
					if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action))
			{
				String dialogMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
				if (dialogMessage != null)
					setTrackTitle(dialogMessage);
			}
		}
	}

	/**
	 * Refreshes the controls from the service, but only when the service is playing this playlist.
	 * The title is re-read only when trackTitleView is null, which happens after onStop or
	 * playTrack has dropped it. Pending progress posts are removed from both views before one new
	 * loop is posted, so only a single loop runs.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				if (pos != -1)
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					if (seekBar != null)
						seekBar.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");

			updatePlayButtons(audioService.isPlaying());
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every row shows its track's cache record, so any change redraws them all.
			if (listView != null && listView.getAdapter() != null)
				listView.getAdapter().notifyDataSetChanged();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles the manager's replies. Loaded and expanded playlists get repeat OFF and the saved
	 * shuffle mode, and are then synced into the service and shown. A loaded playlist is also
	 * saved back to file. A NOT_LOADED reply falls through to expanding the playlist from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean alreadyPlaying = false;
			// Computed before the playlist field is replaced, so it compares the service against
			// the previous playlist. A service with no playlist also counts.
			if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				alreadyPlaying = true;

			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED").equals(action))
			{
				Playlist loadedPlaylist = Radio257192_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistToFile();
					if (alreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED").equals(action))
				expandPlaylist();
			else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				// set values on new list
				Playlist expandedPlaylist = Radio257192_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (alreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when no expanded playlist is available, so the refresh indicator is
				// always collapsed after an expand reply.
				hideRefreshAction();
			}
			else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED").equals(action))
			{
			}
			else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR").equals(action))
			{
				String errorStatus = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					// The status name must match a PlaylistStatus constant, or valueOf throws;
					// only ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status)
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

	// Moves the current track of the service's playlist over to the new playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds a different playlist that is not the same playlist as newPlaylist
		// either, the method returns without touching the service. When the service's playlist
		// matches the current field, the index step is skipped but the player state is still
		// copied. With no service playlist, newPlaylist is handed over as it is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's index is kept only if it still points at the service's current
					// item. Otherwise the item is looked up in the new list, first by item and
					// then by uri. Example: the service index is 4, but the playing item sits at
					// position 2 of the new list, so indexOf gives 2.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the control bar, wires the buttons, sets up the list, restores the saved fields,
		// and then chooses the playlist source.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257192_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			// A stub that produced no view is hidden, so the screen keeps its layout without
			// controls.
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		listView = (RecyclerView)findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(listLayoutManager);
		if (stationNameRes == -1)
			stationNameRes = AppUtils.getAppNameResId(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GET_TRACK_INFO);
			// A pending item in the saved state means a fetch was interrupted, so this counts as
			// restoring track info and changes the max age used to load the playlist.
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
			restoringTrackInfo = false;

		Intent intent = getIntent();
		// Extras are read only on first creation, so a rotation does not replay the auto-play
		// request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// If the manager is already loading, this activity waits for its broadcast instead of
		// starting a second load.
		if (!Radio257192_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257192_track_types, R.array.Radio257192_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours, passed as the max age of the saved playlist file; 0 is
				// passed instead when track info is shown or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is used by expandPlaylist, so both ways of building this
				// playlist give it the same id.
				builder.id = "Radio257192/radio_playlist_964184_650123_257192";
				Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Radio257192_track_files,
						R.array.Radio257192_track_titles, R.array.Radio257192_track_descriptions,
						R.array.Radio257192_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257192_track_types, R.array.Radio257192_track_files);
			if (Radio257192_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Binds AudioService with the START action unless it is already bound or a bind is
		// pending. Each receiver is registered only while its field is null, because onStop
		// unregisters it and nulls the field. The final updatePlaybackUi covers a service that is
		// still connected.
		playerType = PodcastPreferences.getPlayerType(this);

		//
		// bind to AudioService
		//
		if (!serviceBound && (!serviceBindRequested))
		{
			serviceBindRequested = true;
			Intent intent = new Intent(ACTION_BASE + ".action.START", null, this, AudioService.class);
			intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// create receivers
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
		// show; the cache's broadcasts redraw the rows.
		if (!cacheBound)
			bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
					audioCacheServiceConnection, BIND_AUTO_CREATE);
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		updatePlaybackUi();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int bodyTextColor)
	{
		// set toolbar controls color
		if (vibrantColor != -1)
		{
			toolbarSwatchColor = vibrantColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
		}

		// set toolbar title color
		applyToolbarColor(bodyTextColor);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int groupId = item.getGroupId();
		int itemId = item.getItemId();

		// An item id of -1 carries no playlist index, so such items go to the base class.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		boolean needUpdate = false;

		switch (groupId)
		{
			case 6: // track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 1: // ringtone
				if (ringtoneAllowed)
				{
					// Setting a sound needs two grants in order: system write-settings first (API
					// 23 and up) and then external storage. requestWriteSettings returns to
					// requestSoundPermission through onActivityResult.
					boolean permitted = canWriteSettings();
					if (permitted)
						requestSoundPermission(1, itemId);
					else
						requestWriteSettings(1, itemId);
				}
				break;
			case 2: // notification sound
				if (notificationAllowed)
				{
					boolean permitted = canWriteSettings();
					if (permitted)
						requestSoundPermission(2, itemId);
					else
						requestWriteSettings(2, itemId);
				}
				break;
			case 3: // alarm sound
				if (alarmAllowed)
				{
					boolean permitted = canWriteSettings();
					if (permitted)
						requestSoundPermission(3, itemId);
					else
						requestWriteSettings(3, itemId);
				}
				break;
			case 4: // share
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String status = getNowPlayingText(audioItem);
							if (status.length() == 0)
								status = getString(R.string.listening_to, AppUtils.getAppName(this, stationNameRes));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, status);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Builds a PendingIntent that will start PLAY on AudioService with the index, playlist
			// id, manager prefix and title, plus a nested PendingIntent that reloads the playlist
			// file. The cache service fires it when the download ends. Each PendingIntent gets a
			// fresh request code from RequestCodes.next(), because with flags 0 an identical
			// earlier one would be reused together with its old extras.
			case 11: // download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist itemPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent(ACTION_BASE + ".action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
						if (itemPlaylist != null)
							playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", itemPlaylist.id);
						playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257192_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);

						Intent loadIntent = Radio257192_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// Without a bound cache service, the download is started through a
							// DOWNLOAD intent that carries the same play intent as an extra.
							if (audioCacheService != null)
								audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
							else
							{
								Intent serviceIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12: // download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.startDownload(audioItem.uri);
						else
						{
							Intent serviceIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15: // play
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only when the chosen row is the current item of the playlist
				// the service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // restart
				if (audioService != null && playlist != null)
				{
					// For the current item the service position is also reset. In both cases the
					// stored progress under the item's key is set to 0 and the list is redrawn to
					// show it.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
						needUpdate = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
							needUpdate = true;
						}
					}
					if (needUpdate)
					{
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // delete
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Deletion goes through the bound service when possible, and otherwise
						// through a DELETE intent naming the uri.
						if (audioCacheService != null)
							audioCacheService.deleteCache(audioItem.uri);
						else
						{
							Intent serviceIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);

		}
		return true;
	}

	/**
	 * Records the request so the asynchronous paths can finish it. With storage already granted it
	 * calls setAsSound straight away. Otherwise the grant result arrives in
	 * onRequestPermissionsResult under the same code 1, 2 or 3. Declining or cancelling the
	 * rationale dialog resets both fields to -1.
	 */
	private void requestSoundPermission(int permissionRequestCode, int permissionRequestIndex)
	{
		this.permissionRequestCode = permissionRequestCode;
		this.permissionRequestIndex = permissionRequestIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio257192.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio257192.this.permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio257192.this.permissionRequestCode = -1;
								Radio257192.this.permissionRequestIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Radio257192.this.permissionRequestCode = -1;
						Radio257192.this.permissionRequestIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		}
		else
		{
			switch (permissionRequestCode)
			{
				case 1:
					setAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.permissionRequestCode = -1;
			this.permissionRequestIndex = -1;
		}
	}

	private boolean canWriteSettings()
	{
		boolean permitted = true;
		// Below API 23 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			permitted = Settings.System.canWrite(this);
		}
		return permitted;
	}

	private boolean hasTelephony()
	{
		boolean hasPhone = true;
		// With no TelephonyManager available the device is treated as having a phone.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
			hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}

	/**
	 * Sends the user to the system write-settings screen for this package with request code 50.
	 * onActivityResult then rechecks canWriteSettings instead of reading the result code.
	 */
	private void requestWriteSettings(int permissionRequestCode, int permissionRequestIndex)
	{
		this.permissionRequestCode = permissionRequestCode;
		this.permissionRequestIndex = permissionRequestIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.lanlevan.podcast"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Radio257192.this.permissionRequestCode = -1;
							Radio257192.this.permissionRequestIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Radio257192.this.permissionRequestCode = -1;
					Radio257192.this.permissionRequestIndex = -1;
				}
			});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which value.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				boolean permissionGranted = canWriteSettings();
				if (permissionGranted)
				{
					// A granted write permission continues the stored request by moving on to the
					// storage permission step.
					if (permissionRequestCode != -1 && permissionRequestIndex != -1)
						requestSoundPermission(permissionRequestCode, permissionRequestIndex);
				}
				else
				{
					permissionRequestCode = -1;
					permissionRequestIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes passed to the base
		// class.
		permissionRequestCode = -1;
		permissionRequestIndex = -1;
	}

	private static boolean isStorageMounted()
	{
		boolean storageMounted = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			storageMounted = true;
		return storageMounted;
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and an item that is not a live
	 * stream. A ringtone also needs telephony. The item, sound type and playlist folder are passed
	 * to SetRingtoneService.
	 */
	private void setAsSound(int itemId, int type)
	{
		boolean storageMounted = isStorageMounted();
		if (storageMounted)
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemId))
					audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
					else
					{
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
							serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							startService(serviceIntent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onStop()
	{
		// Saves an expandable playlist unless a save is already running, then cancels the cache
		// task, unbinds both services and unregisters every receiver.
		super.onStop();
		// save the playlist if it is expandable and not already being saved
		boolean isSaving = false;
		if (playlistExpandable)
		{
			isSaving = Radio257192_PlaylistManager.isSaving(this);
			if (!isSaving)
				savePlaylistToFile();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(audioCacheServiceConnection);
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
		// onStart and onServiceConnected post the progress loop again, and onServiceConnected
		// resumes blinking when the service is paused.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// The title and seek bar views are dropped so they are looked up again later, which also
		// makes updatePlaybackUi re-read the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and current track are stored on every pause, so restoreListScroll
		// can return to them.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable(GET_TRACK_INFO, pendingTrackInfoItem);
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257192_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private CacheSyncTask cacheTask;

	/**
	 * Reconciles each track's cache record with the files on disk and, when the service is bound,
	 * with the service's playback state. The activity field must be set before execute, because
	 * doInBackground reads it without a check. The Boolean result tells onPostExecute whether the
	 * list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio257192 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updateView = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean connected = NetworkState.isConnected();

				// with a bound service, also sync the playing state of the current item
				if (activity.audioService != null)
				{
					boolean onServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, each track is compared with
					// AudioItem.empty(); the service-state sync below is gated on onServicePlaylist
					// anyway.
					AudioItem currentAudioItem = onServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++)
					{
						if (isCancelled())
							break;
						AudioItem track = activity.playlist.getItem(index);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrentItem = track.isSameAs(currentAudioItem);
							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A saved record whose file is gone loses its saved flag. A
								// DOWNLOADED record becomes saved when its file exists, and is
								// reset to NONE when it does not.
								if (cacheItem.saved)
								{
									boolean found = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
									if (!found)
									{
										activity.audioCacheService.setItemSaved(uri, false);
										updateView = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean found = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
									if (found)
										activity.audioCacheService.setItemSaved(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									updateView = true;
								}

								{
									CacheItem.CacheState status = cacheItem.state;
									// Queued downloads restart only while connected,
									// and never for live streams or items that cannot be
									// downloaded.
									if (connected && status == CacheItem.CacheState.QUEUED)
									{
										if (!track.isDownloadable() || track.type.isLiveStream())
											;
										else
										{
											// restart queued downloads
											activity.audioCacheService.startDownload(uri);
										}
									}
									else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									{
										if (!onServicePlaylist || !isCurrentItem)
										{
											// only the current item of the service playlist can be playing
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											updateView = true;
										}
									}
								}
							}

							// take the playing, streaming or paused state of the current item from the service
							if (onServicePlaylist)
							{
								if (isCurrentItem)
								{
									if (activity.audioService.isPlaying())
									{
										activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
										updateView = true;
									}
									else if (activity.audioService.isPaused())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										updateView = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run, and no playing
					// states are corrected.
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++)
					{
						if (isCancelled())
							break;
						AudioItem track = activity.playlist.getItem(index);
						if (track != null)
						{
							String uri = track.uri;
							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved)
								{
									boolean found = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
									if (!found)
									{
										activity.audioCacheService.setItemSaved(uri, false);
										updateView = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean found = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
									if (found)
										activity.audioCacheService.setItemSaved(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									updateView = true;
								}
							}
						}
					}
				}
			}
			return updateView;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			Boolean updateView = (Boolean)result;
			// A cancelled task leaves the list alone even when records changed.
			if (!isCancelled() && updateView && activity.listView != null)
			{
				RecyclerView.Adapter adapter = activity.listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Looks the view up on first use, so it works both before the controls exist and after they
	 * are inflated.
	 */
	private void setTimeText(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its children. OK and cancel both clear showingTrackInfo so the dialog is
				// not restored.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			}
			case GET_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// If task is still active, cancel it, clear up related data, and dismiss dialog.
							//
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						}
					});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// Each section (artist, album, year, stream status, description) is shown only
				// when its text is non-empty and hidden otherwise. The title falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (view != null)
						view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								// The scroll restore is posted so it runs after layout, when the
								// ScrollView knows its content height.
								scroll.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											scroll.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case GET_TRACK_INFO_DIALOG:
			{
				// The fetch starts here, each time the progress dialog is prepared. Live streams
				// use StreamInfoTask unless their uri is the last bad one, local assets use
				// AssetInfoTask, and other tracks use RemoteInfoTask.
				AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						if (isNewBadHtml(audioItem.uri))
						{
							pendingTrackInfoItem = audioItem;
							StreamInfoTask.ResultListener listener = new Radio257192ResultListener(this, audioItem);
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { audioItem.uri });
						}
						else
						{
							// stream page was already found to be unusable, show the basic info only
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = audioItem;
						TrackInfoCallback listener = new Radio257192TrackInfoCallback(this, audioItem);
						if (audioItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try
							{
								String filename = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
								// null or empty folder leaves the uri as it is.
								String filepath = (folder != null && !"".equals(folder)) ? (folder + "/" + filename) : filename;
								AssetFileDescriptor afd = this.getAssets().openFd(filepath);
								assetInfoTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								// Failing to open the asset still shows the basic info, posted so
								// it runs after onPrepareDialog returns.
								if (handler != null)
								{
									handler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												showTrackInfo(audioItem, ShoutcastInfo.empty());
											}
										}
									);
								}
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else if (handler != null)
				{
					// Nothing is pending, for example after a restore following a cancel, so the
					// progress dialog is removed in a later message instead of inside
					// onPrepareDialog.
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						}
					);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Called by the result listeners. It clears the fetch state at once and posts the dialog
	 * change to the main thread. The info is compared with ShoutcastInfo.empty() by reference.
	 * Artist, album and year are blanked, so only the title, stream status and description
	 * sections can appear.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GET_TRACK_INFO_DIALOG);
						if (info != null && info != ShoutcastInfo.empty())
						{
							String line = System.getProperty("line.separator");
							// A non-empty song title is placed under the track title after two
							// line separators; without one, only the track title is shown.
							trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line + line + info.getSongTitle() : item.title;
							trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
							trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line;
							trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + line;
							trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + line;
							trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						isNewBadHtml(item.uri);
					}
				}
			);
		}
	}

	private boolean isNewBadHtml(String uri)
	{
		// A null uri returns false, so a live stream without a uri shows only the basic info.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.lanlevan.podcast.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved preference wins, then the current playlist, then the service, then SEQUENTIAL. A
	 * stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
		if (savedMode != null)
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist, which may be the same
	 * object, and then persists it. commit writes synchronously on the main thread.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		// update prefs
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Repeat goes through the service's setter rather than straight onto its playlist, and is also
	 * stored in this activity's playlist and in the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding so the refreshed list can scroll
				// back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			case R.id.share:
				String status = "";
				// Share text comes from the service's now-playing text and shareable uri when it
				// has a track. Otherwise it comes from this playlist's current item, and it falls
				// back to listening_to with the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						status = getString(R.string.listening_to, trackTitle);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (status.length() > 0)
							status += " ";
						status += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
						status = getNowPlayingText(playlist.getCurrentItem());
				}
				if (status.length() == 0)
					status = getString(R.string.listening_to, AppUtils.getAppName(this, stationNameRes));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, status);
				if (shareIntent != null)
					startActivity(shareIntent);
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(SAVE_LIST_INDEX, 0);
			if (listLayoutManager != null)
				listLayoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		int firstVisibleItem;
		if (listLayoutManager != null)
		{
			// -1 means no row is fully visible, which is stored as 0. The playlist's player state
			// and current index are stored alongside.
			firstVisibleItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(SAVE_LIST_INDEX, firstVisibleItem);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String toastMessage)
	{
		if (toastMessage != null && toastMessage.length() > 0)
		{
			// One Toast is reused, so a quick series of messages replaces the text instead of
			// queuing several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the toolbar when shown and removed otherwise. The refresh
		// item is kept only while needRefreshAction is set.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// add refresh action
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh requested before the menu existed is shown now that the item is available.
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	private MenuItem refreshMenuItem;
	private void showRefreshAction()
	{
		// Expands the refresh item's action view as a progress indicator. When the item does not
		// exist yet, the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		startProgressWhenReady = refreshMenuItem == null;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText is saved in the bundle and restored through this method in onCreate.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void applyToolbarColor(int newColor)
	{
		// -1 means take the text color of the toolbar theme. Either way the play, pause and stop
		// icons are tinted and the title and time text are recolored to that value.
		if (newColor == -1)
		{
			int attrResid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attrResid != 0)
			{
				Context attrRef = ThemeUtils.getThemedContext(this, attrResid);
				newColor = ThemeUtils.getTextColor(attrRef);
				toolbarColor = newColor;
			}
		}
		else
			toolbarColor = newColor;
		accentColor = toolbarColor;

		int attrResid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (attrResid != 0)
		{
			Context attrRef = ThemeUtils.getThemedContext(this, attrResid);
			accentColor = ThemeUtils.getAccentColor(attrRef, toolbarColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onDestroy()
	{
		// A running metadata fetch is cancelled so its listener does not act on this finished
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		// When the screen comes back, an expandable playlist follows the manager's stored status:
		// EXPANDED expands again, and SAVED reloads the file with the 24-hour max age.
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio257192_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	private void savePlaylistToFile()
	{
		// save current playlist to file
		Intent serviceIntent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.SAVE", null, this, Radio257192_PlaylistManager.class);
		serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio257192_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void loadPlaylist(long maxAge)
	{
		// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; NOT_LOADED
		// leads to expandPlaylist.
		Intent serviceIntent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.LOAD", null, this, Radio257192_PlaylistManager.class);
		serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	private void refreshPlaylistView()
	{
		if (listView == null)
			return;

		// The adapter is created once and later only given the new playlist, which keeps the
		// list's scroll state.
		if (listView.getAdapter() == null)
			listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257192));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListScroll();

		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean sameAsPlaying = playlist.isSamePlaylist(servicePlaylist);
			// Auto-play starts only when the service is stopped or paused on another playlist, so
			// it never interrupts playback already running. The request is cleared either way.
			if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying))
				playTrack(autoPlayTrack);
			autoPlayTrack = -1;
			pendingAutoPlay = false;
		}
		else
		{
			if (!pendingAutoPlay)
				return;

			Playlist servicePlaylist = audioService.getPlaylist();
			boolean sameAsPlaying = playlist.isSamePlaylist(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying))
				playTrack(0);
			pendingAutoPlay = false;
		}
	}

	private void expandPlaylist()
	{
		// Seeds the manager with an empty playlist carrying the id and modes, and passes the
		// resource array ids to fill it. The manager saves after expanding and replies with
		// PLAYLIST_EXPANDED, and the refresh indicator runs until then.
		Intent serviceIntent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.EXPAND", null, getApplicationContext(), Radio257192_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio257192/radio_playlist_964184_650123_257192";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio257192_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257192_track_files);
		serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257192_track_titles);
		serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257192_track_descriptions);
		serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257192_track_types);
		serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshAction();
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private void playTrack(int trackNumber)
	{
		// The current index is set before the service is told, so the shared playlist already
		// points at the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(trackNumber);

		PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(trackNumber);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackNumber);
			startService(serviceIntent);
			// Dropping the view makes updatePlaybackUi look it up again and refresh the title.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				// Without a connection, the play intent is also used to bind, and
				// onServiceConnected then updates the controls.
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is bound, this activity has a playlist, and the service's
		// playlist is the same one.
		boolean isPlaying = false;
		if (audioService != null)
		{
			if (playlist != null)
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}

	private void updatePlayButtons(boolean isPlaying)
	{
		// A playing service shows the pause button only when it plays this playlist; the play and
		// pause buttons are never shown together.
		if (isPlaying)
			isPlaying = isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			Intent serviceIntent = null;
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes from the playlist's current index, or from 0 when there is no
					// playlist.
					serviceIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// While this playlist is playing, previous and next go to the service. Otherwise
				// only the playlist's current index moves and the list is redrawn.
				boolean playing = isPlayingThisPlaylist();
				if (playing)
				{
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				boolean playing = isPlayingThisPlaylist();
				if (playing)
				{
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
		}
	}

	private String getRingtoneLabel(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:			resId = R.string.ringtone;							break;
			case RingtoneManager.TYPE_NOTIFICATION:	resId = R.string.notification_sound;		break;
			case RingtoneManager.TYPE_ALARM:			resId = R.string.alarm_sound;						break;
			default:
				// Only the three RingtoneManager types used by setAsSound have labels; any other
				// type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
}
