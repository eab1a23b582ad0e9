/*
 * Runs a playlist screen for one set of audio tracks. The screen has a RecyclerView of rows and
 * play, pause and stop controls. Playback goes to a bound AudioService and downloads go to a bound
 * AudioCacheService. At creation the playlist is either built directly from four resource arrays
 * or, when its tracks can be expanded, requested from Radio257216_PlaylistManager, whose LOADED,
 * NOT_LOADED and EXPANDED broadcasts install the result, sync it into the service and attach it to
 * the adapter. The playlist field is the shared state: the service may hand back its own instance
 * in its place, and autoplay requests wait in fields until both a playlist and a bound service
 * exist. Track info is fetched while dialog 3 shows progress, then shown in dialog 2.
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

/**
 * Acts as the click listener for its own player buttons and as the adapter's row-click and
 * context-menu listener, so control presses and row actions arrive through onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
@SuppressWarnings("WeakerAccess")
public class Radio257216 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Set when startRefreshAnimation runs before onCreateOptionsMenu has found the refresh item;
	 * onCreateOptionsMenu then starts the animation. It is also kept in the saved instance state
	 * so a pending start survives a restart.
	 */
	private boolean startProgressPending; // for starting action bar progress animation when it's available

	/**
	 * Intent extra naming a track index to play once the service and playlist are ready; onCreate
	 * reads it only on a fresh launch, not when restoring from a saved bundle.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * File name the playlist manager uses for LOAD, SAVE and EXPAND requests, so every request
	 * from this screen reads and writes the same saved playlist.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Radio257216_playlist.json";

	// resources for the initial static playlist
	private static final int FILES_RES_ID = R.array.Radio257216_track_files;
	private static final int TITLES_RES_ID = R.array.Radio257216_track_titles;
	private static final int DESCRIPTIONS_RES_ID = R.array.Radio257216_track_descriptions;
	/**
	 * Together with FILES_RES_ID, this array is what Playlist.isExpandable checks to decide
	 * whether the manager has to expand the tracks or the playlist can be built in place.
	 */
	private static final int TRACK_TYPES_RES_ID = R.array.Radio257216_track_types;

	private static boolean enabledByDefault = true;
	/**
	 * -1 means the app name resource has not been resolved yet; onCreate resolves it once, and the
	 * share actions use it for their fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager localBroadcastManager;

	private Playlist playlist;

	/**
	 * Assigned in onServiceConnected and cleared in onDestroy; most callers check it for null,
	 * because clicks and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService; // bound service
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * serviceBound is true only while connected. serviceBindRequested also covers the gap between
	 * bindService and the callback, so onStart does not bind twice; onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;

	/**
	 * -1 means no pending autoplay. A value of 0 or more is consumed by whichever runs first with
	 * both a playlist and a service: onServiceConnected or setupPlaylistAdapter.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayFirst;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	protected RecyclerView recyclerView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Mirror of the text last put in the title view. It is saved across restarts and compared with
	 * the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	private int toolbarColor;

	private int lastRotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks that
	 * the activity is being torn down for a configuration change.
	 */
	private boolean configChanging;

	/**
	 * True while the track info dialog (id 2) is meant to be visible; its OK and cancel handlers
	 * clear it. When it is restored as true, onCreate loads the saved playlist with a maximum age
	 * of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track info dialog; it is captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	// track info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// since track info is retrieved asynchronously, we need to keep a
	// reference to the item we are getting info for between calls to
	// onCreateDialog/onPrepareDialog when the dialog is recreated on rotation
	AudioItem pendingTrackInfoItem;

	/**
	 * Held so that cancelling the progress dialog or destroying the activity can cancel the
	 * running info lookup; showTrackInfo clears it once a result arrives.
	 */
	MetadataTask trackInfoTask;

	// caches the stream url we couldn't get info for, so we don't retry the same one again
	volatile String lastBadHtml;

	/**
	 * Whether the playlist comes from the manager rather than being built in place; it decides
	 * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls whether the refresh item stays in the options menu. onCreateOptionsMenu removes the
	 * item when this is false.
	 */
	private boolean needRefreshAction;

	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	// theme
	private int accentColor = 0xdfffffff;
	/**
	 * Recomputed on each applyToolbarColor call from the accent color and the toolbar theme.
	 */
	@SuppressWarnings("unused")
	private int toolbarTint = 0xdfffffff;

	/**
	 * With these three false, onCreateItemContextMenu adds no set-as-sound entries, and
	 * onContextItemSelected ignores groups 1 to 3 even if they are chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;

	/**
	 * Hold a set-as-sound request across the write-settings and storage-permission round trips; -1
	 * in either field means no request is pending, and each exit path resets both.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	private CacheBinding cacheRequest;

	private AudioCacheService audioCacheService;

	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Cancelled and dropped in onStop, so a sync cannot outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean cacheBound;

	/**
	 * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
	 * and the asset-error path use it to run dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * One toast is reused, so a quick series of mode changes replaces the message on screen
	 * instead of stacking toasts.
	 */
	private Toast toast = null;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be the app's ServiceBinder; the null checks below guard against
			// serviceRef yielding no service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			isTimeDisplayEnabled();
			updateNowPlayingUi();

			// show blinking when paused
			if (null != audioService && isPlaylistActive()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (null != playlist && null != audioService) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (null != servicePlaylist && servicePlaylist.size() != 0) {
					// the service already plays this playlist - share its instance
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isCacheEnabled());
						isCacheEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCacheEnabled());
				}

				isCacheEnabled();

				// A specific track request wins over autoPlayFirst; the return skips the
				// play-first branch, so only one track is started.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
					return;
				}

				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Moves the cache service onto the shared cache file, then asks it to fold this
			// screen's own cache file into that shared file.
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio257216_cache.dat");

			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A disconnect drops any cache binding request, so a later one starts fresh.
			cacheRequest = null;

			isCacheEnabled();
		}
	};

	// toggles the elapsed time display while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			// Each tick flips the time view: starting from blinkVisible false, the first tick
			// hides it, the second shows it, and so on, which makes a paused time display blink.
			if (null != currentTimeView) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the elapsed time once and reposts itself every 1000 ms only while the service
	 * reports playing, so the loop ends by itself on pause or stop. It may be posted on the seek
	 * bar or on the time view, which is why callers remove it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (null != audioService) {
				// show progress if service is bound
				if (null != seekBar) {
					int position = audioService.getPosition();
					// -1 from getPosition means no position is known, so the display falls back to
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));

					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					isTimeDisplayEnabled();

					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));

					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Fixed feature switches for this screen: seek bar off, elapsed time on, now playing text on,
	 * caching off.
	 */
	private static boolean isSeekBarEnabled()
	{
		return false;
	}

	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	/**
	 * Repeat mode given to every playlist the manager loads or expands.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Builds the share text for one item. It uses the title, followed by any non-empty album,
	 * artist and year in parentheses. For example, title "Song", no album, artist "Band" and year
	 * "1999" give "Song (Band, 1999)". A shareable URI is appended after a space. Without a title,
	 * the URI alone is used. The result is wrapped in the listening_to format string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasYear = null != year && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";

					if (hasAlbum) {
						nowPlayingText += album;

						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";

				} else {
					nowPlayingText = title;
				}

				if (item.hasShareableUri()) {
					// The space is added only when some text already exists, so a URI alone
					// carries no leading blank.
					nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : "") + item.uri;
				}

			} else {
				// no title - just show the url
				String url = item.uri;
				if (null != url && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * soundType is 1, 2 or 3 (ringtone, notification, alarm). The same number is used as the
	 * permission request code, so onRequestPermissionsResult can map the grant back to the right
	 * sound type.
	 */
	private void requestSoundPermissionThenSet(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		// we need permission to write external storage before setting the sound
		int externalStoragePermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Without storage permission, the pending fields are kept and the work resumes in
		// onRequestPermissionsResult; with it, the sound is set at once and the fields are reset
		// at the end.
		if (externalStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton)
					{
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses pendingSoundType rather than soundType as the request code;
								// both hold the same value here because the fields were set on
								// entry.
								ActivityCompat.requestPermissions(Radio257216.this,
										new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingSoundType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}

							default: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				};

				showPermissionDialog(message, onClickListener, cancelListener);
				return;
			}

			// no explanation needed; request the permission
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			// Returns with the pending fields still set, because the permission callback reads
			// pendingTrackIndex.
			return;
		}

		// Converts the 1 to 3 codes to RingtoneManager types; any other code does nothing apart
		// from resetting the pending fields.
		switch (soundType) {
			case 1: {
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2: {
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3: {
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default: {
				break;
			}
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMilliseconds.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * leads to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.lanlevan.podcast.Radio257216.PlaylistManager.action.LOAD",
				null, this, Radio257216_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Receives the result of a track info lookup. The references are cleared at once, and the
	 * dialog work is posted to the handler, so the progress dialog is removed and dialog 2 is
	 * filled on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Clear references so they aren't kept around.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// release this dialog's strong reference to the activity
					removeDialog(3);

					String shoutcastInfoText;

					// Compares by identity with the empty sentinel, so only a real result fills
					// the Shoutcast section.
					if (null != info && info != ShoutcastInfo.empty()) {
						String lineSep = System.getProperty("line.separator");

						// With a song title the dialog title becomes the item title, a blank line,
						// then the song title, each separated by the platform line separator.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						String onlineStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						shoutcastInfoText = onlineStatus + lineSep;
						shoutcastInfoText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
						shoutcastInfoText += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
						shoutcastInfoText += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
						shoutcastInfoText += getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						trackInfoTitle = item.title;
						shoutcastInfoText = "";
					}

					// Artist, album and year are cleared, so for these results onPrepareDialog
					// hides those sections and shows only title, Shoutcast data and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastInfoText;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showDialog(2) makes onPrepareDialog copy the trackInfo fields set above into
					// the dialog views.
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to both the screen's playlist and the service's playlist, which may
	 * be the same object, then stores the mode name under PLAYLIST_MODE, which getPlaylistMode
	 * reads before anything else.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (null != prefsEditor) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getPlaylistMode call right after sees the new
				// value.
				prefsEditor.commit();
			}
		}

		if (null != toastMessage && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat: the service, the local playlist and the
	 * REPEAT_MODE preference are updated, and a toast shows only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (null != prefsEditor) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (null != toastMessage && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * A URL counts as new when it is non-null and differs from lastBadHtml; with lastBadHtml null,
	 * every non-null URL is new.
	 */
	private boolean isNewHtml(String url)
	{
		return null != url && !url.equals(lastBadHtml);
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons, so callers switch on the button value to
		// tell OK from cancel.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// visibility of play/pause controls
	private void updatePlayPauseButtons(boolean playing)
	{
		// show pause button and hide play button if the playlist in the list view
		// is the currently playing playlist on the player
		boolean isPlaying = playing && isPlaylistActive();

		// get play button if we don't have it already
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// set pause and play visibility
		if (null != playButton) {
			// isPlaying also needs isPlaylistActive, so while the service plays another playlist
			// this screen still shows the play button.
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (null != pauseButton) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package. The screen is started with request code 50, which onActivityResult uses to continue
	 * with the storage permission step.
	 */
	private void requestWriteSettingsThenSet(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton)
			{
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						// start settings screen
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

						intent.setData(Uri.parse("package:com.lanlevan.podcast"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE: {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					}

					default: {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		};

		showPermissionDialog(message, onClickListener, cancelListener);
	}

	/**
	 * Empty or null messages are dropped; the toast is created once with empty text and then only
	 * retargeted.
	 */
	private void showToast(String message)
	{
		if (null != message && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no color was supplied, so the accent is read from the toolbar theme's text color.
	 * If the theme attribute does not resolve, accentColor keeps its previous value, 0xdfffffff at
	 * first. The accent is then applied to the play, pause and stop icons and to the title and
	 * time text.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (0 != resId) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				accentColor = color;
			}

		} else {
			accentColor = color;
		}

		toolbarTint = accentColor;

		int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

		if (0 != toolbarThemeResId) {
			// calculate the color to use for toolbar icon tinting
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
		}

		ImageView imageView;

		// set play pause button color
		imageView = (ImageView) findViewById(R.id.play);

		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		// track title
		textView = (TextView) findViewById(R.id.track_title);

		if (null != textView) {
			textView.setTextColor(accentColor);
		}

		// elapsed time
		textView = (TextView) findViewById(R.id.time_current);

		if (null != textView) {
			textView.setTextColor(accentColor);
		}

		// stop color
		imageView = (ImageView) findViewById(R.id.stop);

		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Takes a RingtoneManager type, unlike the 1 to 3 codes used elsewhere. It checks for mounted
	 * storage, a valid item, a non-live item and phone capability for ringtones, then hands the
	 * item, the playlist folder and the type to SetRingtoneService. getSoundTypeName throws for
	 * any other type.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if (!isExternalStorageMounted()) {
			// external storage must be available in order
			// to assign the selected item to a sound of the selected type
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();

			return;
		}

		if (null != playlist) {
			// An out-of-range index gives a null item, which reaches the could-not-get-item toast
			// instead of an exception.
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if (null != audioItem) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}

				// don't try to set ringtone unless on phone
				if (!isPhoneCapable() && RingtoneManager.TYPE_RINGTONE == soundType) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(Radio257216.this, SetRingtoneService.class);

				// pass the item...
				intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);

				// ...the folder it is in...
				intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

				// ...and what to set the ringtone as (ringtone, notification sound, alarm sound)
				intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", soundType);

				startService(intent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up lazily, so calls made before the layout exists are skipped
	 * safely.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (null != currentTimeView) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the local playlist to the track, then sends the play intent with TRACK_INDEX to the
	 * service. Nothing is sent when the service is not bound yet or the adapter has no item at
	 * that index. If the connection flag is down, it binds with the same intent; otherwise it
	 * refreshes the now playing UI right away.
	 */
	private void playTrack(int playlistIndex)
	{
		if (null != playlist) {
			playlist.setCurrentIndex(playlistIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if (null != adapter) {
			item = adapter.getItem(playlistIndex);
		}

		if (null != item) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", playlistIndex);

				startService(intent);

				// Clearing the cached view makes updateNowPlayingUi look it up again and rewrite
				// the title, since updateNowPlayingUi only sets the title while this field is
				// null.
				trackTitleView = null;

				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Records the text in statusText before the view exists, so the value survives even when the
	 * view is missing.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;

		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (null != trackTitleView) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
	 * any other value, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(resId);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	// ask the playlist manager to expand the playlist and save it afterwards
	private void expandPlaylist()
	{
		// Asks the manager to build the tracks from the resource arrays and save them afterwards.
		// The result comes back as a PLAYLIST_EXPANDED broadcast, or as ERROR with
		// ERROR_EXPANDING, and each path stops the refresh animation.
		Intent intent = new Intent("com.lanlevan.podcast.Radio257216.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio257216_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		playlistBuilder.path = "Radio257216/radio_playlist_964184_650123_257216";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the id that isSamePlaylist compares; it must match the id set in onCreate
		// so the service recognises this playlist either way it was built.
		playlistBuilder.id = getClass().getName();

		// The manager reads its input playlist from this static slot; savePlaylist writes the same
		// slot, so the latest caller decides what the manager sees.
		Radio257216_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257216_track_files);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257216_track_titles);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257216_track_descriptions);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257216_track_types);

		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the scroll position. A pending autoplay starts only when the service is stopped or is paused
	 * on another playlist, so a playing or paused-current player is never interrupted. The index
	 * request is cleared either way.
	 */
	private void setupPlaylistAdapter()
	{
		if (null == recyclerView) {
			return;
		}

		if (null == recyclerView.getAdapter()) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio257216);

			recyclerView.setAdapter(adapter);

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restored after every adapter update, so a reload or re-expansion returns the list to the
		// saved position.
		restoreScrollPosition();

		if (null != playlist && null != audioService) {
			// play the requested track if the service is stopped, or paused on another playlist
			if (autoPlayTrackIndex >= 0) {
				Playlist serviceSourcePlaylist = audioService.getPlaylist();

				boolean serviceIsCurrent = playlist.isSamePlaylist(serviceSourcePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;

			} else if (autoPlayFirst) {
				Playlist serviceSourcePlaylist = audioService.getPlaylist();
				boolean serviceIsCurrent = playlist.isSamePlaylist(serviceSourcePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * A shared preferences file with a fixed name, unlike the per-activity preferences used for
	 * scroll and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode in this order: the saved preference, then the current playlist,
	 * then the service, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getPrefs();
		String savedMode = null != prefs ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (null != savedMode) {
			playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (null == playlistMode) {
			if (null != playlist) {
				playlistMode = playlist.shuffleMode;

			} else {
				if (null != audioService) {
					playlistMode = audioService.getShuffleMode();
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return playlistMode;
	}

	/**
	 * Reads listIndex from this activity's own preferences; with no saved value it scrolls to row
	 * 0.
	 */
	private void restoreScrollPosition()
	{
		int listIndex = 0;

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

		if (null != prefs) {
			listIndex = prefs.getInt("listIndex", 0);

			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Writes the first fully visible row, plus the player state and current index when a playlist
	 * exists. NO_POSITION (no row fully visible) is stored as 0. Nothing is saved while the layout
	 * manager is missing.
	 */
	private void savePlaybackState()
	{
		// save the list scroll position
		if (null != layoutManager) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

			if (null != prefs) {
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (null != prefsEditor) {
					prefsEditor.putInt("listIndex", listIndex);

					if (null != playlist) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Decided by Playlist.isSamePlaylist, which the id comments in onCreate and expandPlaylist tie
	 * to the activity class name.
	 */
	private boolean isPlaylistActive()
	{
		// true if the service is playing this playlist
		return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as not a
	 * phone.
	 */
	private boolean isPhoneCapable()
	{
		boolean isPhone = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (null != telephonyManager) {
			int phoneType = telephonyManager.getPhoneType();
			isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return isPhone;
	}

	private static boolean isExternalStorageMounted()
	{
		boolean mounted = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}

		return mounted;
	}

	/**
	 * The refresh item shows the animation through its expanded action view; when the menu has not
	 * been created yet, the request is parked in startProgressPending.
	 */
	private void startRefreshAnimation()
	{
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;

		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Also drops any parked start, so a menu created later does not start a finished refresh.
	 */
	private void stopRefreshAnimation()
	{
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressPending = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. It writes the time, and the title when
	 * the title view was cleared, then restarts the progress loop when playing. Removing callbacks
	 * from both views first keeps one loop running even after repeated calls.
	 */
	private void updateNowPlayingUi()
	{
		if (null != audioService && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (null == trackTitleView) {
					setTrackTitleText(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));

				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (null != currentTimeView) {
						// an earlier post is removed first, so only one loop runs
						currentTimeView.removeCallbacks(progressUpdater);
						if (null != seekBar) {
							seekBar.removeCallbacks(progressUpdater);
						}
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}

			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks it to write the
	 * saved file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.lanlevan.podcast.Radio257216.PlaylistManager.action.SAVE",
				null, this, Radio257216_PlaylistManager.class);

		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);

		Radio257216_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * cache service reports.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return null != audioCacheService && null != fileName && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	// keeps the service's playlist position and state in sync with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers assign the new playlist to the playlist field first, so the matches check
		// below compares the service's playlist with the new one. If they differ and the service
		// holds a playlist with another id, the method returns and the service is left alone.
		// Otherwise the service's current item is looked up in the new list, first by item and
		// then by url, so a reloaded or re-expanded list keeps pointing at the track that is
		// really playing.
		if (null != audioService && null != newPlaylist) {
			// Both callers assign the new playlist to the playlist field first, so the matches
			// check below compares the service's playlist with the new one. When they differ and
			// the service's playlist has a different id, the method returns and the service is
			// left alone.
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (null != audioServicePlaylist) {
				Playlist.prepare();

				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is trusted only when it points at the item the service
					// is actually playing. Otherwise the item is looked up in the new list, first
					// by item and then by URL, so a reloaded or re-expanded list keeps pointing at
					// the track that is really playing.
					int servicePlaylistIndex = audioServicePlaylist.getCurrentIndex();

					// if the index does not match the service item, find the service item in the new playlist
					if (servicePlaylistIndex == -1
							|| !AudioItem.areSame(audioServicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();

						if (null != serviceItem) {
							servicePlaylistIndex = newPlaylist.indexOf(serviceItem);

							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}

						} else {
							servicePlaylistIndex = -1;
						}
					}

					// When the item is not found the index stays -1, and the new playlist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}

				// The new playlist takes the player state from the service, so the rows show the
				// same playing or paused state.
				newPlaylist.playerState = audioService.getState();
			}

			// The service receives the new playlist even when it held none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Forces the time view visible after stopping, since the blinker may have left it hidden
	 * mid-cycle.
	 */
	private void stopBlinking()
	{
		if (null != blinker && null != currentTimeView) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (null != blinker) {
			blinker.start();
		}
	}

	/**
	 * Looks up the seek bar lazily because onStop drops the reference; the time text is reset even
	 * without a seek bar.
	 */
	private void resetProgress()
	{
		if (null == seekBar) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (null != seekBar) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Parent activity class names come from a resource array, not from code.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Shares the static themeChecker with every instance of this activity.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Request code 50 comes from requestWriteSettingsThenSet. If writing settings is now allowed,
	 * the parked request goes on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// if settings are writable, continue setting sound type
					if (-1 != pendingSoundType && -1 != pendingTrackIndex) {
						// this will check for storage permission and set sound type if available
						// or request it if not
						requestSoundPermissionThenSet(pendingSoundType, pendingTrackIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}

			default: {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// click listener for player controls
	@Override
	public void onClick(View view)
	{
		if (null != view) {
			int id = view.getId();

			// Play hands this screen's playlist to the service and starts its current track.
			// Without a playlist, index 0 is sent; for example, a playlist whose current index is
			// 4 sends TRACK_INDEX 4 with player type 3.
			if (R.id.play == id) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (R.id.pause == id) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (R.id.stop == id) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (R.id.prev == id) {
				// While the service plays this playlist, previous and next are the service's job;
				// otherwise only the local cursor moves and the rows are redrawn, without starting
				// playback.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);

				} else {
					if (null != playlist) {
						playlist.previous();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						return;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if (R.id.next == id) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);

				} else {
					if (null != playlist) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						return;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if (R.id.indicator_shuffle == id) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, which
				// checks the saved preference first.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					String toastMessage = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);

				} else {
					String toastMessage = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
				}

			} else if (R.id.indicator_repeat == id) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF.
				switch (null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						String toastMessage = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
						break;
					}

					case ONE_TRACK: {
						String toastMessage = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
						break;
					}

					case ALL_TRACKS: {
						String toastMessage = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Adds the actions available for the long-pressed playlist item to its context menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the row position as its item id and the action as its group: 6 is track
		// info, 1 to 3 the sound types and 4 share. onContextItemSelected switches on the group
		// and reads the position back from the id.
		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Callback invoked by context menu (long press) in playlist.
	 * Performs the operation selected for the playlist item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position set in onCreateItemContextMenu; -1 marks an
		// item not made by this menu.
		int id = item.getItemId();

		if (-1 == id) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (item.getGroupId()) {
			case 1: {
				// set as ringtone
				if (this.ringtoneAllowed) {
					if (canWriteSettings()) {
						// this will check for storage permission and set sound type if available
						// or request it if not
						requestSoundPermissionThenSet(1, id);

					} else {
						requestWriteSettingsThenSet(1, id);
					}
				}

				break;
			}

			case 2: {
				// set as notification sound
				if (this.notificationSoundAllowed) {
					if (canWriteSettings()) {
						requestSoundPermissionThenSet(2, id);

					} else {
						requestWriteSettingsThenSet(2, id);
					}
				}

				break;
			}

			case 3: {
				// set as alarm sound
				if (this.alarmSoundAllowed) {
					if (canWriteSettings()) {
						requestSoundPermissionThenSet(3, id);

					} else {
						requestWriteSettingsThenSet(3, id);
					}
				}

				break;
			}

			case 4: {
				// share track
				if (shareAllowed) {
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(id);

						if (null != audioItem) {
							// if there is no now playing text, use a default value
							String nowPlayingText = getNowPlayingText(audioItem);

							// Falls back to a listening-to line with the app name when the item
							// yields no text.
							if (0 == nowPlayingText.length()) {
								nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (null != intent) {
						startActivity(intent);
					}
				}

				break;
			}

			case 6: {
				// track info
				if (null != playlist) {
					AudioItem infoItem = playlist.getItem(id);

					if (null != infoItem) {
						// onPrepareDialog for dialog 3 reads the item from this field to start the
						// lookup, so it must be set before showDialog.
						pendingTrackInfoItem = infoItem;
						showDialog(3);
					}
				}

				break;
			}

			case 11: {
				// download the track and play it when it's ready
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(id);
					if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate request codes keep the play and load PendingIntents distinct,
						// so neither replaces the other.
						int requestCode = RequestCodes.next();
						String trackTitle = audioItem.title;

						Intent playServiceIntentForCache = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);

						playServiceIntentForCache.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", id);
						playServiceIntentForCache.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);

						if (null != playlist) {
							playServiceIntentForCache.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playlist.id);
						}

						playServiceIntentForCache.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257216_PlaylistManager.getPrefix());

						if (null != trackTitle && !trackTitle.isEmpty()) {
							playServiceIntentForCache.putExtra("com.lanlevan.podcast.extra.TITLE", trackTitle);
						}

						// The load intent goes inside the play intent, so the service can reload
						// this saved playlist before playing the downloaded track.
						Intent loadIntent = Radio257216_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);

						PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

						playServiceIntentForCache.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent playIntent = PendingIntent.getService(this, requestCode, playServiceIntentForCache, 0);

						if (null != playIntent) {
							// A bound cache service is called directly; otherwise the download and
							// its autoplay intent are sent in a start intent.
							if (null != audioCacheService) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);

							} else {
								Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", playIntent);

								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();

						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case 12: {
				// download the track without playing it
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(id);
					if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (null == audioCacheService) {
							Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);

							startService(cacheIntent);

						} else {
							// Without a bound cache service the request is sent as an intent with
							// AUTOPLAY false, so the file is only fetched.
							audioCacheService.startDownload(audioItem.uri);
						}
					}
				}

				break;
			}

			case 13: {
				// cancel download
				if (null != playlist && null != audioCacheService) {
					AudioItem audioItem = playlist.getItem(id);

					if (null != audioItem) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14:
			case 15: {
				playTrack(id);

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			// Pauses only when this row is the current track of the playlist the service holds;
			// any other row is ignored.
			case 16: {
				// pause the track if it is the current one
				if (null != audioService && null != playlist
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}

				break;
			}

			case 17: {
				// stop the track if it is the current one
				if (null != audioService && null != playlist
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			}

			case 18: {
				// reset the track's position to the start
				if (null != audioService && null != playlist) {
					// For the current track the player position is reset and the stored resume
					// point set to 0. For any other row only the stored resume point is cleared,
					// which needs a bound cache service. Rows are redrawn only when something
					// changed.
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						audioService.resetPosition();

						// update cache with 0 as resume position
						if (null != audioCacheService) {
							audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
						}

						changed = true;

					} else if (null != audioCacheService) {
						audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19: {
				// delete downloaded file
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(id);
					if (null != audioItem) {
						// A bound cache service deletes at once; otherwise the deletion goes by
						// intent.
						if (null != audioCacheService) {
							audioCacheService.deleteCache(audioItem.uri);

						} else {
							Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);

							startService(cacheIntent);
						}
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Groups handled above report the item as consumed, even when their conditions did
		// nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257216_activity_title);

		// The player controls come from a stub so this screen can supply its own radio_controls
		// layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			// change the layout
			stub.setLayoutResource(R.layout.radio_controls);

			// try to replace the viewstub with inflated layout
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();

			// if viewstub was not replaced, hide it
			if (null == inflatedView) {
				stub.setVisibility(View.GONE);
			}
		}

		// set click listeners
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		if (null == stopButton) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		// setup recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's size, which lets the RecyclerView skip relayout on item
		// changes.
		recyclerView.setHasFixedSize(true);

		// use linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// preserve state of dialog box, if any
		boolean isGettingTrackInfo = false;

		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key strings must match those written in onSaveInstanceState; a missing key
			// restores null or false.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending item means an info lookup was in flight, which also makes the saved
			// playlist load with a maximum age of 0.
			isGettingTrackInfo = null != pendingTrackInfoItem;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast  = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (null != statusText) {
				setTrackTitleText(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// read intent for state to restore, if any
		Intent intent = this.getIntent();

		// Autoplay is read only on a fresh launch, so a rotation does not start the track again.
		if (null != intent && null == savedInstanceState) {
			// this extra indicates to play the selected track when we return to UI
			autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// start playlist manager load/expand, if necessary
		if (Radio257216_PlaylistManager.isLoading(this)) {
			// wait for notification from completion of load
			if (null == savedInstanceState) {
				// On a restore these flags come from the bundle, so they are recomputed only on a
				// fresh launch.
				playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
				needRefreshAction = playlistExpandable;
			}

			if (Radio257216_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}

		} else {
			playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);

			if (playlistExpandable) {
				// load the saved playlist, which the playlist manager expands if needed
				needRefreshAction = true;
				// one day
				long maxAgeMilliseconds = 86400000L;

				if (showingTrackInfo || isGettingTrackInfo) {
					// we were showing track info, or are currently getting it
					maxAgeMilliseconds = 0;
				}

				loadPlaylistFile(maxAgeMilliseconds);

			} else {
				// if there are no tracks to expand, build the playlist
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

				playlistBuilder.path = "Radio257216/radio_playlist_964184_650123_257216";
				// addTracks returns the builder, and the reassignment keeps the chain on that
				// returned instance.
				playlistBuilder = playlistBuilder.addTracks(this, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// Same id as expandPlaylist sets, so isSamePlaylist matches both ways of building
				// the playlist.
				playlistBuilder.id = getClass().getName();

				playlist = playlistBuilder.build();

				// A built-in-place playlist is ready now, so the adapter and any autoplay are set
				// up here instead of in a broadcast handler.
				setupPlaylistAdapter();
			}
		}

		// Routes the volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// configure ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (null != display) {
			lastRotation = display.getRotation();
		}

		// -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real
		// ones.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows the track info and dialog 3 the lookup progress; any other id goes to the
		// superclass.
		Dialog dialog = null;

		switch (id) {
			case 2: {
				// track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both closing paths clear the flag, so a later restore does not
								// reopen the dialog.
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			case 3: {
				// progress while getting track info
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running lookup and drops the pending item. The
						// progress dialog is removed only when a task existed.
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							// clear reference to playlist item that was pending
							pendingTrackInfoItem = null;

							removeDialog(3);
						}
					}

				};

				progress.setOnCancelListener(cancelListener);

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	// main menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();

		// The share and refresh items come from this menu and are then kept or removed according
		// to showShareAction and needRefreshAction.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			// menu item - share
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (null != shareMenuItem) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		// This is where a parked refresh animation starts, since the item is now available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressPending) {
				startRefreshAnimation();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload gets the inflater and menu, with false as its last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so it does not call back into a destroyed activity.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}

				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items return false after changing the mode, so the superclass also
				// sees the selection.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.refresh: {
				// Saving first records the scroll position that setupPlaylistAdapter restores
				// after the expanded playlist arrives.
				this.savePlaybackState();
				this.expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			case R.id.stop: {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			case R.id.share: {
				String nowPlayingText = "";
				// The service's now playing text is used unless it is empty or equal to no_track;
				// the current item's shareable URI is appended either way.
				if (null != audioService && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if (null != trackTitle && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (null != currentItem && currentItem.hasShareableUri()) {
						nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + currentItem.uri;
					}

				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(currentItem);
				}

				// if there is no now playing text, use a default value
				if (0 == nowPlayingText.length()) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this,
							appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(intent);

				handled = true;
				break;
			}

			default: {
				handled = false;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Scroll position and player state are saved on every pause, so they survive the process
		// being killed.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Each section (artist, album, year, Shoutcast, description) shows its heading,
				// divider line and text only when its field is non-empty; otherwise all three are
				// hidden.
				if (showingTrackInfo) {
					if (null != trackInfoView) {
						// title is the first item
						TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (null != titleTextView) {
							// An empty or null title shows the track_has_no_title string.
							titleTextView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0
									? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						// artist
						View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
							if (null != artistHeader) {
								artistHeader.setVisibility(View.VISIBLE);
							}

							if (null != artistLine) {
								artistLine.setVisibility(View.VISIBLE);
							}

							if (null != artistTextView) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}

						} else {
							if (null != artistHeader) {
								artistHeader.setVisibility(View.GONE);
							}

							if (null != artistLine) {
								artistLine.setVisibility(View.GONE);
							}

							if (null != artistTextView) {
								artistTextView.setVisibility(View.GONE);
							}
						}

						// album
						View albumHeader = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
							if (null != albumHeader) {
								albumHeader.setVisibility(View.VISIBLE);
							}

							if (null != albumLine) {
								albumLine.setVisibility(View.VISIBLE);
							}

							if (null != albumTextView) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}

						} else {
							if (null != albumHeader) {
								albumHeader.setVisibility(View.GONE);
							}

							if (null != albumLine) {
								albumLine.setVisibility(View.GONE);
							}

							if (null != albumTextView) {
								albumTextView.setVisibility(View.GONE);
							}
						}

						// year
						View yearHeader = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (null != trackInfoYear && trackInfoYear.length() > 0) {
							if (null != yearHeader) {
								yearHeader.setVisibility(View.VISIBLE);
							}

							if (null != yearLine) {
								yearLine.setVisibility(View.VISIBLE);
							}

							if (null != yearTextView) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}

						} else {
							if (null != yearHeader) {
								yearHeader.setVisibility(View.GONE);
							}

							if (null != yearLine) {
								yearLine.setVisibility(View.GONE);
							}

							if (null != yearTextView) {
								yearTextView.setVisibility(View.GONE);
							}
						}

						// shoutcast
						View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
							if (null != shoutcastHeader) {
								shoutcastHeader.setVisibility(View.VISIBLE);
							}

							if (null != shoutcastLine) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}

							if (null != shoutcastTextView) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}

						} else {
							if (null != shoutcastHeader) {
								shoutcastHeader.setVisibility(View.GONE);
							}

							if (null != shoutcastLine) {
								shoutcastLine.setVisibility(View.GONE);
							}

							if (null != shoutcastTextView) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}

						// description
						View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
							if (null != descriptionHeader) {
								descriptionHeader.setVisibility(View.VISIBLE);
							}

							if (null != descriptionLine) {
								descriptionLine.setVisibility(View.VISIBLE);
							}

							if (null != descriptionTextView) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								// scroll to previous position
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (null != scrollView) {
									// Posted so the scroll runs after the dialog has laid out its
									// text; scrolling earlier would be limited by the empty
									// layout.
									scrollView.post(new Runnable() {
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}

						} else {
							if (null != descriptionHeader) {
								descriptionHeader.setVisibility(View.GONE);
							}

							if (null != descriptionLine) {
								descriptionLine.setVisibility(View.GONE);
							}

							if (null != descriptionTextView) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}

				break;
			}

			case 3: {
				// Starts the lookup for the pending item: a live stream uses StreamInfoTask unless
				// its URL equals lastBadHtml, an asset uses AssetInfoTask and anything else
				// RemoteInfoTask. Every task is stored in trackInfoTask so it can be cancelled.
				if (null != pendingTrackInfoItem) {

					AudioItem retrievalItem = pendingTrackInfoItem;

					if (retrievalItem.type.isLiveStream()) {
						if (isNewHtml(retrievalItem.uri)) {
							// remember which stream info is being retrieved
							pendingTrackInfoItem = retrievalItem;

							StreamInfoTask.ResultListener infoRetrievalListener = new Radio257216ResultListener(this, retrievalItem);

							StreamInfoTask streamInfoTask = new StreamInfoTask(infoRetrievalListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(retrievalItem.uri);

						} else {
							// A stream whose URL failed before goes straight to the info dialog
							// with empty Shoutcast data.
							showTrackInfo(retrievalItem, ShoutcastInfo.empty());
						}

					} else {
						pendingTrackInfoItem = retrievalItem;

						TrackInfoCallback infoRetrievalListener = new Radio257216TrackInfoCallback(this, retrievalItem);

						if (retrievalItem.isAsset()) {
							AssetInfoTask retrievalTask = new AssetInfoTask(infoRetrievalListener);

							trackInfoTask = retrievalTask;

							try {
								// assets are stored in the playlist's audio folder, if it has one
								String assetPath = retrievalItem.uri;
								String audioAssetPath = null != playlist ? playlist.folder : null;

								if (null != audioAssetPath && !"".equals(audioAssetPath)) {
									// Prefixes the playlist folder; for example, folder "audio"
									// and URI "a.mp3" open "audio/a.mp3", while a null or empty
									// folder leaves the URI unchanged.
									assetPath = audioAssetPath + "/" + assetPath;
								}

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);

								retrievalTask.execute(assetFileDescriptor);

							} catch (IOException e) {
								// On a failed open the lookup is abandoned, and the dialog still
								// opens with the item's own title and description.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (null != handler) {
									final AudioItem thisItem = retrievalItem;

									handler.post(new Runnable() {
										@Override
										public void run()
										{
											showTrackInfo(thisItem, null);
										}
									});
								}
							}

						} else {
							RemoteInfoTask retrievalTask = new RemoteInfoTask(infoRetrievalListener);

							// put task in member variable so it can be cancelled
							trackInfoTask = retrievalTask;

							retrievalTask.execute(retrievalItem.uri);
						}
					}

				} else {
					// No item is pending, for example after a restore without one, so the stale
					// progress dialog is removed.
					final Runnable displayUpdater = new Runnable() {
						@Override
						public void run()
						{
							// release this dialog's strong reference to the activity
							removeDialog(3);
						}
					};

					if (null != handler) {
						handler.post(displayUpdater);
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
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types from requestSoundPermissionThenSet; a grant
		// sets the parked track as that sound.
		switch (requestCode) {
			case 1: {
				// write external storage permission for ringtone
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				// write external storage permission for notification
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				// write external storage permission for alarm
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset after every result, granted or not, so a denied request is not retried.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the screen: an expanded playlist is expanded again, and a saved one is
		// reloaded if it is at most a day old (86400000 ms = 24 × 60 × 60 × 1000).
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio257216_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// set a flag
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while a lookup is pending; onCreate treats its presence as an unfinished
		// info request.
		if (null != pendingTrackInfoItem) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is shown, otherwise the
		// last value is kept.
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (null != scrollView) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player mode is refreshed on each start, so a preference changed elsewhere applies on
		// return.
		playerMode = PodcastPreferences.getPlayerType(this);

		// bind to the service, so we can display and change the current playlist if there is one
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent startIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so the two stay paired.
		if (null == audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");

			filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// setup broadcast receiver for ringtone set event/error
		if (null == setRingtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (null != setRingtoneReceiver) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// setup playlist manager broadcast receiver
		if (null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
		// show; the cache's broadcasts redraw the rows.
		if (!cacheBound) {
			bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioCacheServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Refreshes the controls right away for a service that stayed bound.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// update saved playlist if it isn't being saved already
		if (playlistExpandable && !Radio257216_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the active player
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (null != audioCacheServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// stop the progress loop; updateNowPlayingUi posts it again on the next start
		if (null != currentTimeView) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (null != seekBar) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// stop blinking; onServiceConnected starts it again after a restart while paused
		if (null != blinker) {
			blinker.stop();
		}
		if (null != currentTimeView) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// release references to dynamic elements so they can be looked up again
		trackTitleView = null;
		seekBar = null;

		// Stops the refresh animation and clears any parked start.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarActionBarColor)
	{
		// -1 means the swatch has no background color, so the controls keep their current
		// background; the action-bar color still goes to applyToolbarColor.
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;

			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (null != controlLayout) {
				// set the music controls background
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(toolbarActionBarColor);
	}

	/** Called when a playlist item is selected for playing */
	@Override
	public void onItemClick(int selectedItemIndex)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (selectedItemIndex < 0) {
			return;
		}
		playTrack(selectedItemIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257216_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Every instance uses the shared audio_main layout, whose controls stub onCreate then
		// fills.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the set-ringtone success and error broadcasts; neither action changes the screen
	 * here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	// process callbacks from playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver()
		{}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: the service counts as current
				// when it has no playlist or holds this same playlist.
				boolean serviceIsCurrent = null != audioService
						&& (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio257216_PlaylistManager.getCurrentPlaylist();

				if (null != loadedPlaylist) {
					// use the order and metadata from the saved playlist with the current modes
					playlist = loadedPlaylist;
					// The loaded order and metadata are kept, but repeat is reset to the default
					// and shuffle follows the resolved preference.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before the adapter is set up, so
					// setupPlaylistAdapter's autoplay checks see the service's updated playlist.
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();

					// Saving right after the load writes the new modes back to the file.
					savePlaylist();

					if (serviceIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSeekBarEnabled();
					isTimeDisplayEnabled();
					updateNowPlayingUi();

					// show blinking when paused
					if (null != audioService && isPlaylistActive()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}

					isCacheEnabled();
				}

			} else if ("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file exists (missing or older than the requested age), so the
				// tracks are built from scratch.
				expandPlaylist();

			} else if ("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean servicePlaying = null != audioService
						&& (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio257216_PlaylistManager.getCurrentPlaylist();

				if (null != expandedPlaylist) {
					// use the order and metadata from the saved playlist with the current modes
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistAdapter();

					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheEnabled();
				}

				stopRefreshAnimation();

			} else if ("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.lanlevan.podcast.Radio257216.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");

				if (null != status) {
					// valueOf throws for a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();

			// Every row shows its track's cache record, so any change redraws them all.
			if (null != recyclerView && null != recyclerView.getAdapter()) {
				// Each row shows its track's cache record, so any cache broadcast redraws all
				// rows.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	// callbacks from the audio service for state, position, now playing text and errors
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// only handle events for the playlist the service is playing
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
				intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlayerState name; a missing or unknown name makes
				// valueOf throw.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);

				switch (playerState) {

					case Preparing: {
						// get the new title
						if (null != audioService) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (null != seekBar) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}

					case Stopped: {
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlinking();

						// don't blank error message if there is one
						if (null != statusText
								&& !statusText.equals(getString(R.string.no_track))) {
							// set to empty
							setTrackTitleText("");
						}

						break;
					}

					case Playing: {
						isSeekBarEnabled();
						isTimeDisplayEnabled();
						updateNowPlayingUi();
						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);

						startBlinking();
						break;
					}

					default:
						break;
				}

				// Each state change redraws the rows, so the playing marker follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));

				} else {
					isTimeDisplayEnabled();

					int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();

				String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");

				// An empty title becomes no_track. While stopped, other text is blanked unless the
				// title already shows no_track.
				if (null == text || text.length() == 0) {
					text = getString(R.string.no_track);

				} else {
					// don't show now playing text while stopped, unless the status shows "no track"
					if (null != audioService && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (null != statusText
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitleText(text);

			} else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
				String errorDescription = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");

				if (null != errorDescription) {
					setTrackTitleText(errorDescription);
				}
			}
		}

	}

	// brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

		/**
		 * doInBackground dereferences this field, so it must be assigned before the task is
		 * executed.
		 */
		Radio257216 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean modified = false;

			// Needs both a playlist and a bound cache service; otherwise it reports no change.
			if (null == activity.playlist || null == activity.audioCacheService) {
				return modified;
			}

			// The network flag is read once per run, so a change during the loop is only seen on
			// the next run.
			boolean connected = NetworkState.isConnected();

			// update cache status
			if (null != activity.audioService) {
				// When the service plays another playlist, the empty item is compared instead, so
				// no row counts as the current track.
				boolean playlistSet = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem serviceItem = playlistSet ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int itemCount = activity.playlist.size();

				for (int playlistIndex = 0; playlistIndex < itemCount; playlistIndex++) {
					if (isCancelled()) {
						break;
					}

					AudioItem audioItem = activity.playlist.getItem(playlistIndex);

					if (null != audioItem) {
						String cacheUri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(serviceItem);

						if (activity.audioCacheService.isCached(cacheUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);

							// check status of saved tracks vs existence of files
							if (cacheItem.saved) {
								boolean cacheItemFileExists = activity.isCachedFilePresent(cacheItem.fileName);

								if (!cacheItemFileExists) {
									activity.audioCacheService.setItemSaved(cacheUri, false);
									modified = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded item becomes saved when its file is present
								// and falls back to NONE otherwise; either way its row has
								// changed.
								boolean cacheItemFileExists = activity.isCachedFilePresent(cacheItem.fileName);

								if (cacheItemFileExists) {
									activity.audioCacheService.setItemSaved(cacheUri, true);

								} else {
									activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
								}

								modified = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// start queued downloads
							if (connected && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.startDownload(audioItem.uri);
								}

							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// items marked as playing or streaming that the service isn't playing are stopped
								if (!playlistSet || !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}

						boolean servicePlaying = playlistSet && isCurrentTrack;

						// For the service's current track the state is copied from the player:
						// STREAMING or PLAYING while playing, PAUSED when paused.
						if (servicePlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);

								} else {
									// mark playing
									activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
								}

								modified = true;

							} else if (activity.audioService.isPaused()) {
								// mark paused
								activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}

			} else {
				// no service bound
				int itemCount = activity.playlist.size();

				for (int playlistIndex = 0; playlistIndex < itemCount; playlistIndex++) {
					if (isCancelled()) {
						break;
					}

					AudioItem audioItem = activity.playlist.getItem(playlistIndex);

					if (null != audioItem) {
						String cacheUri = audioItem.uri;

						if (activity.audioCacheService.isCached(cacheUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);

							// check status of saved tracks vs existence of files
							if (cacheItem.saved) {
								boolean cacheItemFileExists = activity.isCachedFilePresent(cacheItem.fileName);

								if (!cacheItemFileExists) {
									activity.audioCacheService.setItemSaved(cacheUri, false);
									modified = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheItemFileExists = activity.isCachedFilePresent(cacheItem.fileName);

								if (cacheItemFileExists) {
									activity.audioCacheService.setItemSaved(cacheUri, true);

								} else {
									activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
								}

								modified = true;
							}
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; the rows are redrawn only when some record changed and the task
		 * was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			// called on UI thread after background processing has completed
			boolean modified = (Boolean) result;

			if (!isCancelled() && modified) {
				if (null != activity.recyclerView) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
