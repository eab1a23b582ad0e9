/*
 * Shows one playlist of radio streams and audio tracks in a RecyclerView and drives playback
 * through a bound AudioService, while a bound AudioCacheService keeps download and cache state.
 * The playlist is either built at once from resource arrays or, when Playlist.isExpandable says
 * so, loaded or expanded by Radio257189_PlaylistManager. That manager answers with local
 * broadcasts whose playlist syncPlaylist reconciles with whatever the player already holds.
 * onStart binds both services and registers four local receivers and onStop undoes all of it, so
 * player broadcasts reach the screen only between those two calls. Context-menu groups cover
 * download, play, pause, stop, restart, delete, share, a track info dialog filled by background
 * metadata tasks, and setting a track as a system sound behind a write-settings step and a
 * storage-permission step.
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
 * Serves as its own click listener for the player buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so every row action reaches this class as a track index.
 */
public class Radio257189 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Dialog ids
	private static final int DIALOG_MEDIA_INFO = 2;
	private static final int DIALOG_GETTING_MEDIA_INFO = 3;

	private static boolean sEnabled = true;

	/**
	 * Set by cacheConnection when the cache service connects and cleared in onStop and on
	 * disconnect. onStart binds the cache service only while this is false.
	 */
	private boolean cacheBound;
	/**
	 * Null until the cache connection completes. Download and delete actions then fall back to
	 * starting AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * The playlist this screen lists. The PlaylistManager broadcasts replace it, and so does the
	 * service's own object when isSamePlaylist matches on connect, so it and the player then share
	 * one instance.
	 */
	private Playlist playlist;
	private CacheBinding cacheHelper;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;

	/**
	 * Last text given to setTrackTitle. It is saved across recreation, and the stop handling
	 * compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Stays -1 until onCreate resolves it. It is used to name the app in share text when no track
	 * text exists.
	 */
	int appNameResId = -1;

	/**
	 * Holds the sound type (1 ringtone, 2 notification, 3 alarm) while the write-settings screen
	 * or a permission dialog is open. The pair with pendingTrackIndex is reset to -1 whenever the
	 * flow ends or is declined.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Callbacks and receivers //////////////////////////////////////////////////

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every row shows its track's cache record, so any change redraws them all.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

	} // AudioCacheServiceReceiver

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return; // Only update the UI for this activity's playlist
			// The STATE extra must be a PlayerState constant name, because Enum.valueOf throws for
			// null or an unknown name.
			if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
				intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlayerState.valueOf(state)) {
				// A new track is starting, so the service's now-playing text replaces the title
				// and the shown position goes back to 0:00.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinker();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				// While paused, the blinker toggles the time view's visibility until playback
				// resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinker();
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinker();
					break;
				// The title is blanked only when it shows something other than no_track. A
				// no_track message that is already shown therefore stays on screen.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinker();

					// Set track title
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				} // switch

				// Force refresh
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}

			else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else  {
					int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}

			else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}

		} // onReceive

	} // AudioServiceReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
			}

		} // onReceive

	} // SetRingtoneReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// setPlaylist is decided before the playlist field is replaced, so it compares the
			// service's playlist with the old one. The service receives the loaded playlist only
			// if it had none or was playing this same playlist.
			if ("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean setPlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist))
				);

				// Repeat is forced OFF for a freshly loaded playlist, while shuffle comes from the
				// persisted mode that getPlaylistMode reads.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist pl = Radio257189_PlaylistManager.getLastPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateAdapter();
					// Writes the loaded playlist back through the manager, which also makes it the
					// manager's last playlist.
					savePlaylist();
					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused player that is already on this playlist resumes blinking, because
					// the receiver may run after the state broadcast was missed.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							startBlinker();
						}
					}
				}
			}
			else if ("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED except for saving, which expandPlaylist already
				// requested through SAVE_AFTER_EXPANDING. The refresh animation stops whether or
				// not a playlist came back.
				boolean setPlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist))
				);

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist pl = Radio257189_PlaylistManager.getLastPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateAdapter();
					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING has an effect
				// here, which is to stop the refresh animation. Other statuses are ignored.
				String status = intent.
					getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}

		} // onReceive

	} // PlaylistManagerReceiver

	// ContextMenuListener //////////////////////////////////////////////////////

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id) {
		// id is the row's track index and becomes each menu item's id, so onContextItemSelected
		// gets the index back through getItemId while the group id picks the action. An invalid
		// index adds nothing.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Group 6: track info
				menu.add(6, id, 0,
					R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, and the other sound and share entries
			// appear only when their flag is set.
			if (ringtoneAllowed) {
				if (hasTelephony()) {
					menu.add(1, id, 0,
						R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(2, id, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, id, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, id, 0,
					R.string.audio_context_menu_share);
			}
		}
	} // onCreateItemContextMenu

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();

		// An item id of -1 does not come from a row, so the base class handles it.
		if (id == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		// Only downloadable, non-live items are queued. Before the cache service is bound, the
		// same request goes out as a DOWNLOAD intent with AUTOPLAY false.
		case 12: // Enqueue download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		// Queues the download with a PendingIntent that plays this track when the download
		// finishes. The play intent carries the track index, the player type, the playlist id and
		// the manager prefix, plus a nested PendingIntent that loads the saved playlist JSON.
		case 11: // Download, then play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code. Android matches PendingIntents
					// by request code and by intent while ignoring extras, so with flags 0 a
					// shared code would reuse an earlier row's extras.
					int requestCode = RequestCodes.next();

					final Playlist pl = playlist;
					final String title = audioItem.title;

					// The PendingIntent that starts when cache download completes
					Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, Radio257189.this, AudioService.class);
					playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
					if (pl != null) {
						playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", pl.id);
					}
					playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257189_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
					}

					// PendingIntent to load the playlist
					Intent loadIntent = Radio257189_PlaylistManager.createLoadIntent(
						Radio257189.this, "Radio257189_playlist.json");
					playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(Radio257189.this, RequestCodes.next(),
							loadIntent, 0));

					PendingIntent pi = PendingIntent.getService(Radio257189.this,
						requestCode, playIntent, 0);
					if (pi != null) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri, false, true, pi);
						}
						else {
							Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
							intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", pi);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(Radio257189.this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Cancelling needs the bound cache service, so it does nothing before the connection
		// exists.
		case 13: // Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:
		case 15: // Play
			playTrack(id);

			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the row is the current track of the playlist the service
		// holds. For any other row the selection is ignored.
		case 16: // Pause the current track
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17: // Stop the current track
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 18: // Restart the track
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// When the row is the track being played, the player goes back to its start before
				// its kept position is reset. The list is redrawn only if something was reset.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;

		// Removes the cached copy, through the bound service or through a DELETE intent when it is
		// not yet bound.
		case 19: // Delete download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				} // audioItem != null
			} // playlist != null
			break;

		// Stores the item in pendingTrack and shows the progress dialog. onPrepareDialog then
		// starts the metadata task for pendingTrack.
		case 6: // Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					pendingTrack = audioItem;
					showDialog(DIALOG_GETTING_MEDIA_INFO);
				}
			}
			break;

		// Sound setting takes two steps. Without WRITE_SETTINGS (API 23+), the user is sent to the
		// settings screen and onActivityResult resumes with request code 50. After that,
		// saveTrackWithPermission handles storage permission.
		case 2: // Notification sound
			if (notificationAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(2, id);
				}
				else {
					saveTrackWithPermission(2, id);
				}
			}
			break;

		case 3: // Alarm sound
			if (alarmAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(3, id);
				}
				else {
					saveTrackWithPermission(3, id);
				}
			}
			break;

		case 1: // Ringtone
			if (ringtoneAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(1, id);
				}
				else {
					saveTrackWithPermission(1, id);
				}
			}
			break;

		// Shares buildNowPlayingText for the row as plain text through the system chooser. Toasts
		// report a missing item or playlist.
		case 4: // Share
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String playContext = buildNowPlayingText(audioItem);
						if (playContext.length() == 0) {
							playContext = getString(R.string.listening_to,
								AppUtils.getAppName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, playContext);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) startActivity(intent);
			}
			break;

		default:
			return super.onContextItemSelected(item);
		} // switch

		// Every group handled above counts as consumed, even when its guards made it do nothing.
		return true;
	} // onContextItemSelected

	// Activity /////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = -1;
		if (v == null) return;

		id = v.getId();

		// The service receives this playlist before the play intent, so TRACK_INDEX refers to it.
		// Without a playlist, index 0 is sent.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.prev) {
			// While the service plays this playlist it moves to the previous track. Otherwise only
			// the local selection moves and the rows are redrawn to show it.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.next) {
			// Same split as prev: the service advances when it plays this playlist, otherwise the
			// local playlist advances with reason MANUAL.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		// Non-standard controls
		else if (id == R.id.indicator_shuffle) {
			// The toggle reads the persisted mode rather than the playlist's field, so it follows
			// the last value setShuffleMode stored.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Clicks cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
			// counts as OFF, so the first click selects ONE_TRACK and persists it.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			} // switch
		}
	} // onClick

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257189_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onItemClick(int id) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (id < 0) return;

		playTrack(id);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
		// result code is not used; the permission is checked directly, and if granted the stored
		// sound type and index continue to the storage-permission step.
		if (requestCode == 50) { // Write settings request
			if (!canWriteSettings()) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			} else {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					saveTrackWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored before any receiver registration in onStart, which uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257189_activity_title);

		// Set controller options
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; the next lines dereference it without a check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) appNameResId = AppUtils.getAppNameResId(this);

		// Becomes true when the track info dialog was showing or its fetch was pending at
		// recreation. The playlist load then uses a max age of 0 instead of 86,400,000 ms (24
		// hours).
		boolean trackInfoAtStartup = false;

		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoAtStartup = showingTrackInfo;

			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) trackInfoAtStartup = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} // if savedInstanceState != null

		Intent startIntent = getIntent();
		// The auto-play index is read only on a fresh start, so recreation after rotation does not
		// start the track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is not already loading, expandable playlists are loaded from the saved
		// JSON, and others are built here from the four resource arrays.
		if (!Radio257189_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257189_track_types, R.array.Radio257189_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist((showingTrackInfo || trackInfoAtStartup) ? 0L : 86400000L);
			}
			else {
				// The playlist is not expandable, build it now
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio257189/radio_playlist_964184_650123_257189";
				Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Radio257189_track_files,
					R.array.Radio257189_track_titles, R.array.Radio257189_track_descriptions,
					R.array.Radio257189_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				updateAdapter();
			}
		}
		// Playlist is loading
		else {
			// While the manager is busy, a fresh start still works out whether the refresh action
			// is needed. On recreation the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio257189_track_types, R.array.Radio257189_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio257189_PlaylistManager.isExpanding(this)) {
				// If the menu does not exist yet, this only sets progressWhenReady, and
				// onCreateOptionsMenu starts the animation later.
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add Ads
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}

		applyThemeColors(-1);
	} // onCreate

	/**
	 * -1 means no swatch text color: the toolbar theme's text color is used, and accentColor keeps
	 * its previous value when the theme attribute does not resolve. The accent then tints the
	 * play, pause and stop images and colors the title and time text.
	 */
	private void applyThemeColors(int swatchColorPrimary) {
		if (swatchColorPrimary == -1) {
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				swatchColorPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				accentColor = swatchColorPrimary;
			}
		} else {
			accentColor = swatchColorPrimary;
		}

		derivedColor = accentColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			derivedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
		// -1 means the swatch has no primary color, so the player background is left alone. The
		// text color goes to applyThemeColors either way.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			// Set player background
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryTextColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_MEDIA_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).
				setCancelable(true).setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
						// after recreation.
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).
				create();

		case DIALOG_GETTING_MEDIA_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling stops a running fetch and removes the dialog so the next showDialog
			// builds a fresh one. Without a running task, cancelling only dismisses it.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_MEDIA_INFO);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Each section's heading, rule and text show only when the field has text; otherwise all
		// three are GONE. A missing title shows track_has_no_title instead.
		case DIALOG_MEDIA_INFO:
			if (showingTrackInfo) {
				if (trackInfoView == null) {
					return;
				}

				TextView textView;
				View view;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it applies after layout; scrolling before
							// the view is measured would have no effect. The return that follows
							// is harmless because description is the last section.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_GETTING_MEDIA_INFO:
			final AudioItem item = pendingTrack;
			// With nothing pending, as after cancel or recreation, the dialog is removed on a
			// later loop turn instead of inside this prepare call.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_MEDIA_INFO);
						}
					});
				}
				break;
			}

			if (item.type.isLiveStream()) {
				// Show stream info, or track info with no metadata
				if (isNewFailedUrl(item.uri)) {
					pendingTrack = item;
					StreamInfoTask task = new StreamInfoTask(new Radio257189ResultListener(this, item));
					metadataTask = task;
					task.execute(new String[] {item.uri});
				} else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {
				// Show track info from file
				pendingTrack = item;
				TrackInfoCallback listener = new Radio257189TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					metadataTask = assetTask;
					try {
						String fromUri = item.uri;
						String folder = playlist != null ? playlist.folder : null;

						// Asset paths are relative to the playlist folder. For example, folder
						// "music" and uri "a.mp3" open "music/a.mp3".
						if (folder != null && !"".equals(folder)) {
							fromUri = folder + "/" + fromUri;
						}

						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fromUri)});
					}
					catch (IOException x) {
						x.printStackTrace();
						metadataTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_MEDIA_INFO);
									buildTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_MEDIA_INFO);
								}
							});
						}
					}
				} else {
					// Non-asset files are read from their URI by RemoteInfoTask, and its result
					// goes to the same callback.
					RemoteInfoTask task = new RemoteInfoTask(listener);
					metadataTask = task;
					task.execute(new String[] {item.uri});
				}
			}
			break;

		} // switch
	} // onPrepareDialog

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed. An animation that was
		// requested before the menu existed starts here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelling stops the fetch before the activity goes away, and the pending and service
		// references are cleared with it.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		// The shuffle items below leave handled false, so the base class also receives them.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.refresh:
			// The list position and player state are saved before the playlist is rebuilt from
			// resources.
			savePlayerState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.share:
			// Built from the service's now-playing text plus the current item's shareable URI.
			// Without a track it uses the local current item. If the text is still empty, it falls
			// back to listening_to with the app name.
			String playContext = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
					playContext = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (playContext.length() > 0) {
						playContext += " ";
					}
					playContext += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					playContext = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (playContext.length() == 0) {
				playContext = getString(R.string.listening_to,
					AppUtils.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, playContext);
			startActivity(intent);
			handled = true;
			break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the list position, player state and current index in this activity's preferences,
		// for restoreScrollPosition and later runs.
		savePlayerState();

		retainingConfig = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types that saveTrackWithPermission passes to
		// requestPermissions, so the code chooses the RingtoneManager type. The stored index is
		// cleared afterwards in every case.
		switch (requestCode) {
		case 1: // Ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // Notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // Alarm sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. Status EXPANDED expands again, SAVED
		// reloads with a 24-hour max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio257189_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	} // onRestoreInstanceState

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change. onPause resets it to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is up, so it can be restored when
		// the dialog reappears.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reads the player type preference on each start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind service only if service not bound and not currently binding
		if (!serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService, so a second start before the connection
			// arrives does not bind twice.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create receivers
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanlevan.podcast.Radio257189.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
		// show; the cache's broadcasts redraw the rows.
		if (!cacheBound) {
			bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Refreshes the controls from whatever the service already reports, in case it is still
		// bound from earlier.
		updatePlaybackUi();
	} // onStart

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Radio257189_PlaylistManager.isSaving(this))  {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both binding flags are cleared together, so onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The progress updater is removed; onStart and the service reconnect post it again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// The blinking stops; it starts again on the service reconnect when still paused.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Nulling these views makes the next setTrackTitle or resetProgress look them up again.
		// updatePlaybackUi also sets the title only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Methods //////////////////////////////////////////////////////////////////

	private String buildNowPlayingText(AudioItem audioItem) {
		String stationText = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			String artist = audioItem.artist, album = audioItem.album,
				year = audioItem.year;
			if (title != null && title.length() > 0) {
				boolean showArtist =  (artist != null && artist.length() > 0),
					showAlbum = (album != null && album.length() > 0),
					showYear = (year != null && year.length() > 0);
				if (showArtist || showAlbum || showYear) {
					stationText = title + " (";
					if (showArtist) {
						stationText += artist;
						if (showAlbum) {
							stationText += ", " + album;
						}
						if (showYear) {
							stationText += ", " + year;
						}
					}
					else if (showAlbum) {
						stationText += album;
						if (showYear) {
							stationText += ", " + year;
						}
					}
					else if (showYear) {
						stationText += year;
					}
					stationText += ")";
				}
				else {
					stationText = title;
				}

				if (audioItem.hasShareableUri()) {
					if (stationText.length() > 0) {
						stationText += " ";
					}
					stationText += audioItem.uri;
				}

			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					stationText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, stationText);
	} // buildNowPlayingText

	private boolean canWriteSettings() {
		// Before API 23 the permission is granted at install, so this returns true there.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private static String getEventName() {
		final String activityType = "Radio";
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Reports telephony when the phone type is anything but NONE, and also when no
		// TelephonyManager is returned.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound, a local playlist exists, and isSamePlaylist matches
		// it with the service's playlist.
		if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
			return false;
		}
		return true;
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.lanlevan.podcast.Radio257189.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio257189_PlaylistManager.class);

		// Default playlist until the expanded one is ready
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio257189/radio_playlist_964184_650123_257189";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio257189_PlaylistManager.setLastPlaylist(builder.build());

		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio257189_track_files);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio257189_track_titles);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio257189_track_descriptions);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio257189_track_types);

		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257189_playlist.json");
		// Asks the manager to save the expanded playlist itself, so the PLAYLIST_EXPANDED handler
		// does not save it.
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	} // expandPlaylist

	/**
	 * maxAge is in milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
	 * broadcasts that answer this action.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.lanlevan.podcast.Radio257189.PlaylistManager.action.LOAD", null,
			this, Radio257189_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257189_playlist.json");
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	} // loadPlaylist

	private void playTrack(int trackIndex) {
		// The local selection moves even when nothing plays because the adapter item or the
		// service is missing.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces updatePlaybackUi to fetch the title again, because it sets the title only
			// while this view reference is null.
			trackTitleView = null;

			// Bind service, or update UI state and start progress
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	} // playTrack

	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void stopBlinker() {
		// Visibility is restored because the blinker may have stopped with the time text hidden.
		if (blinker == null || currentTimeView == null) return;

		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	} // stopBlinker

	private void savePlayerState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row (NO_POSITION, -1), position 0 is stored.
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			// restoreScrollPosition() reads listIndex back.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						editor.putString("playerState",
							playlist.playerState.name());
						editor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be killed.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.lanlevan.podcast.Radio257189.PlaylistManager.action.SAVE", null,
			this, Radio257189_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257189_playlist.json");
		// The playlist is stored as the manager's last playlist before the service starts, so it
		// is in place when the SAVE action runs.
		Radio257189_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void saveTrackWithPermission(int requestCode, int trackIndex) {
		// The request code doubles as the sound type (1, 2 or 3). The pair stays stored until
		// onRequestPermissionsResult or a dialog answer resets it.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored request code is sent with the permission request, so
							// onRequestPermissionsResult knows which sound type to set.
							ActivityCompat.requestPermissions(Radio257189.this,
								new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
								permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// With storage already granted, the sound is set at once and the stored pair is
			// cleared.
			switch (requestCode) {
			case 1: // Ringtone
				setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // Notification sound
				setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // Alarm sound
				setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	} // saveTrackWithPermission

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// OK opens the system write-settings screen for this package with request code 50. Cancel,
		// negative or dismissal clears the stored pair.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.lanlevan.podcast"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	} // requestWriteSettingsPermission

	private void setAudioAsSound(int trackIndex, int ringtoneType) {
		// The checks run in this order, and the first one that fails shows its toast and stops:
		// storage mounted, playlist present, valid index, not a live stream, telephony for
		// ringtones.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item, the playlist folder for asset paths, and the type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	} // setAudioAsSound

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Applied to the service and the local playlist, then persisted as REPEAT_MODE in the
		// shared audio preferences. A null or empty toastText shows nothing.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	} // setRepeatMode

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// The local playlist and the service's playlist may be different objects, so both are
		// updated. PLAYLIST_MODE is what getPlaylistMode reads first.
		if (playlist != null) playlist.shuffleMode = mode;

		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	} // setShuffleMode

	private void setTrackTitle(final String text) {
		// statusText is updated even when the title view cannot be found, so save and stop
		// handling still see the latest text.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickCallback,
		DialogInterface.OnCancelListener cancelCallback) {

		// One listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, clickCallback).
			setNegativeButton(android.R.string.cancel, clickCallback).
			setOnCancelListener(cancelCallback).
			create().
			show();
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick mode toggles replace the visible text instead of
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void startRefreshAnimation() {
		// Before the menu exists there is no item to animate, so progressWhenReady defers the
		// start to onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void startBlinker() {
		if (blinker != null) blinker.start();
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Hands newPlaylist to the service, keeping its current track selected. When the service
	 * already holds a different playlist that isSamePlaylist() rejects, this returns early and the
	 * service keeps its own.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) return;

		final Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.prepare();
			// The comparison is with the activity's current playlist field, not newPlaylist. When
			// the service already holds that one, selecting the index again is skipped and only
			// the player state is copied.
			if (!currentPlaylist.matches(playlist)) {
				if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				// Keep the current track selected in the new playlist
				int index = currentPlaylist.getCurrentIndex();
				// The stored index is trusted only if it still points at the item the service is
				// playing. Otherwise it is searched for in newPlaylist, first as the same item and
				// then by URI. With no current item the index is -1.
				if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = newPlaylist.indexOf(item);
						// Fall back to matching by URI
						if (index == -1) {
							index = newPlaylist.indexOfUri(item.uri);
						}
					}
					else {
						index = -1;
					}
				}

				// An index not found (-1) or out of range leaves newPlaylist's own current index
				// untouched.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}

			// Update playlist state
			newPlaylist.playerState = audioService.getState();
		} // currentPlaylist != null

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	} // syncPlaylist

	private void updateAdapter() {
		if (recyclerView == null) return;

		RecyclerView.Adapter adapter;
		// The adapter is created once. Later calls swap its playlist, which keeps the same adapter
		// object the receivers redraw.
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257189);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) ((PlaylistAdapter)adapter).setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist == null || audioService == null) return;

		// An auto-play index from the start intent plays when the service is stopped, or paused on
		// a different playlist. It is consumed either way.
		if (autoPlayTrack >= 0) {
			final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (
				audioService.isPaused() && !isSamePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayPending) {
			final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (
				audioService.isPaused() && !isSamePlaylist)) {
				playTrack(0);
			}
		}
		else {
			return;
		}
		// Reached only after an auto-play or refresh attempt; the final else returns before this,
		// leaving autoPlayPending set.
		autoPlayPending = false;
	} // updateAdapter

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only show the pause button while this playlist is playing
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	} // updatePlayPauseButtons

	private void updatePlaybackUi() {
		// Nothing is updated unless the service plays this playlist, so another screen's playback
		// never drives these controls.
		if (audioService == null || !isPlayingThisPlaylist()) return;

		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			// A position of -1 shows as 0:00.
			int seekPosition = audioService.getPosition();
			String elapsed = seekPosition != -1 ?
				TimeFormatter.format(seekPosition) : "0:00";
			setCurrentTime(elapsed);

			// An updater already posted is removed first, so only one runs.
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.removeCallbacks(progressUpdater);
				if (seekBar != null) {
					seekBar.removeCallbacks(progressUpdater);
				}
				// The first update runs one second later; progressUpdater reposts itself while
				// playing.
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setCurrentTime("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	} // updatePlaybackUi

	// Members //////////////////////////////////////////////////////////////////

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_MEDIA_INFO);
					buildTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_MEDIA_INFO);
				}
			});
		}
	} // showTrackInfo

	private void buildTrackInfo(AudioItem item,
		ShoutcastInfo shoutcastInfo) {
		String shoutcastDetails = "";
		// The empty-info check compares identity with the ShoutcastInfo.empty() instance. Only
		// real stream info adds the song title after a blank line and the status, listener, peak,
		// max and bitrate lines.
		if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
			// No on-line metadata
			trackInfoTitle = item.title;
		} else {
			String newLine = System.getProperty("line.separator");

			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine +
				shoutcastInfo.getSongTitle() : item.title;

			shoutcastDetails = getString(shoutcastInfo.status != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastDetails += newLine + getString(R.string.metadata_current_listeners,
				shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
				newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
				newLine + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
				newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		trackInfoShoutcast = shoutcastDetails;

		// Artist, album and year are always emptied, so those dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	} // buildTrackInfo

	private SharedPreferences getAudioPreferences() {
		// A preferences file shared under one name for shuffle and repeat, separate from the
		// per-activity getPreferences file used for scroll state.
		return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// A persisted name wins. Without one, the mode comes from the local playlist, then the
		// service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	} // getPlaylistMode

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private boolean isCachedFile(String path) {
		// Returns false without the cache service or for a null or empty path. Otherwise it maps
		// the path through the service and checks that the file exists.
		if (audioCacheService == null) {
			return false;
		}
		if (path == null || path.length() == 0) {
			return false;
		}
		String cachePath = audioCacheService.getCachedFilePath(path);
		File cacheFile = new File(cachePath);
		return cacheFile.exists();
	} // isCachedFile

	private boolean isNewFailedUrl(String path) {
		// A null path counts as not new, so no stream fetch starts for it.
		return (path != null && !path.equals(lastFailedUrl));
	}

	/**
	 * Reads the position on each run and reposts itself every 1000 ms only while playing, so it
	 * stops by itself on pause or stop. It is posted on the seek bar when one is known, otherwise
	 * on the time view.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	}; // progressUpdater

	/**
	 * The result Boolean tells onPostExecute whether any record changed, and the rows are redrawn
	 * only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		// Syncs the cache states of the playlist items with the cache service

		Radio257189 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist pl = activity.playlist;
			boolean update = false;
			if (pl != null && activity.audioCacheService != null) {
				// Queued downloads are started only while the network is connected.
				boolean useDownload = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, no row is treated as current and
					// only cache file states are checked.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = activity.playlist.size(); i < n &&
						!isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String id = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (activity.audioCacheService.isCached(id)) {
							CacheItem entry = activity.audioCacheService.getCacheItem(id);
							if (entry.saved) {
								// A stored entry whose file is gone loses its stored flag. A downloaded entry not yet marked
								// stored gains the flag if its file exists, or otherwise falls
								// back to NONE.
								if (!activity.isCachedFile(entry.fileName)) {
									activity.audioCacheService.setItemSaved(id, false);
									update = true;
								}
							} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.isCachedFile(entry.fileName)) {
									activity.audioCacheService.setItemSaved(id, true);
								} else {
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
								}
								update = true;
							}
							CacheItem.CacheState state = entry.state;
							if (useDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.startDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isSamePlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
								update = true;
							}
						}
						// The current row's state follows the player: STREAMING or PLAYING while
						// playing, PAUSED when paused.
						if (isSamePlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
								}
							} else {
								// A current row whose player is neither playing nor paused is left
								// unchanged and does not count as an update.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
							}
							update = true;
						}
					}
				} // audioService != null
				else {
					// Without the player only file presence is reconciled, and playing states are
					// left alone.
					for (int i = 0, n = activity.playlist.size(); i < n &&
						!isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String id = item.uri;
						if (activity.audioCacheService.isCached(id)) {
							CacheItem entry = activity.audioCacheService.getCacheItem(id);
							if (entry.saved) {
								if (activity.isCachedFile(entry.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemSaved(id, false);
							} else {
								if (entry.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.isCachedFile(entry.fileName)) {
									activity.audioCacheService.setItemSaved(id, true);
								} else {
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
								}
							}
							update = true;
						}
					}
				}
			}

			return update ? Boolean.TRUE : Boolean.FALSE;

		} // doInBackground

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean update = (Boolean)result;
			// Nothing is redrawn after cancellation, when nothing changed, or when the list is
			// gone.
			if (isCancelled() || !update || activity.recyclerView == null) return;

			// Force refresh
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}

	} // CacheSyncTask

	// Service connections //////////////////////////////////////////////////////

	// ServiceConnection for AudioService
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			// Get service and update status if necessary
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinker();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes ours. A service holding the
				// same playlist hands us its object, so both sides share selection and state.
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(pl)) {
					playlist = pl;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) ((PlaylistAdapter) adapter).setPlaylist(pl);
				}
				// The explicit auto-play index wins over autoPlayPending, and both are cleared
				// once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		} // onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}

	}; // playerConnection

	// ServiceConnection for cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Get service and set its cache files
			ServiceBinder binder = (ServiceBinder) service;
			// Switches the service to the shared audio_cache.dat, then passes this activity's own
			// cache file name to requestMergeAndDelete.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio257189_cache.dat");
		} // onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	}; // cacheConnection

	// State and stashed data //////////////////////////////////////////////////////

	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once the adapter or service is ready. It stays set until one of
	 * those runs.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;

	/**
	 * Saved across recreation, so the info dialog reopens with its stored fields and scroll
	 * offset.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	int trackInfoScrollY;

	/**
	 * Filled by buildTrackInfo, read by onPrepareDialog, and saved in instance state under
	 * matching keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. When it is non-null at save time, onCreate restores it and
	 * the progress dialog resumes.
	 */
	AudioItem pendingTrack;
	MetadataTask metadataTask;
	/**
	 * The stream URL that last failed. volatile makes a write from another thread visible to
	 * isNewFailedUrl.
	 */
	volatile String lastFailedUrl;

	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private Toast toast = null;

	/**
	 * The refresh menu item while it exists. Null means animation requests wait in
	 * progressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Accent color used until applyThemeColors takes one from the theme or the toolbar swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int derivedColor = 0xDFFFFFFF;

	private PlayerType playerMode = PlayerType.STREAM;

	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set when a refresh animation is requested before the menu exists, and saved across
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept. It is true for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * These flags gate the context-menu entries and the matching actions in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean shareMenuShown = true;

	private boolean blinkVisible = false;

	/**
	 * Created during activity construction, so posted runnables run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	// Blinks the current time view
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ?
					View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private AudioService audioService;

	private int displayRotationValue = -1;
	/**
	 * Track to auto-play from the start intent's AutoPlayTrack extra. -1 means none, and it is
	 * reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

} // Radio257189
