/*
 * Runs a radio playlist screen. It builds or loads a playlist from resource arrays, shows it in a
 * RecyclerView, and sends play, pause, stop, next and previous to a bound AudioService as start
 * intents. AudioService and AudioCacheService are bound in onStart and unbound in onStop. Four
 * local broadcast receivers, registered and unregistered at the same points, carry playback state,
 * cache changes and playlist load or expand results back into the views. Loading and expanding run
 * in Radio257197_PlaylistManager, which passes results back through a static current-playlist slot
 * followed by a broadcast.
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
 * Implements the transport-button click listener and the adapter's row-click and context-menu
 * callbacks, which is why refreshPlaylistView passes this activity to the adapter three times.
 */
public class Radio257197 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState saves it,
	 * onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets it to 0 for
	 * each new item.
	 */
	int trackInfoScrollY;
	// Last stream URI for which no Shoutcast info could be retrieved.
	volatile String lastBadHtml;
	/**
	 * The trackInfo text fields hold what dialog 2 displays. showTrackInfo fills them,
	 * onPrepareDialog copies them into views and hides every section whose value is null or empty,
	 * and they survive recreation through the saved-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The metadata task behind progress dialog 3. Cancelling that dialog or destroying the
	 * activity cancels it, and showTrackInfo clears the reference when results arrive.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Item whose info is being fetched. A non-null value is saved as a parcelable, and after
	 * recreation its presence makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog and
	 * onSaveInstanceState search it for the section views and the scroll view.
	 */
	View trackInfoView;
	/**
	 * True from when showTrackInfo shows dialog 2 until the user presses OK or cancels. Filling
	 * the dialog and saving its scroll offset both depend on it.
	 */
	boolean showingTrackInfo;

	/**
	 * On connect, takes the AudioService from the binder and reconciles playlists. A non-empty
	 * service playlist that is the same list as ours is adopted, so activity and service share one
	 * object. If the service has no playlist or an empty one, ours is handed over. Any auto-play
	 * request captured in onCreate is served afterwards.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The audioService null checks below cover serviceRef.get() returning nothing.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;

			updatePlaybackUi();

			if (audioService != null) {
				// A paused service makes the time label blink, and onStop stops that blinker, so
				// it is restarted here only when the service holds this playlist.
				if (isCurrentPlaylistPlaying()) {
					// Do we need to restart the progress bar blinker?
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				// If the service has a playlist, use it. Otherwise, pass the Activity's playlist
				// to the service.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist of size 0 is treated as absent, so the else branch hands over
				// the activity's own playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Switch to the service's copy.
						playlist = servicePlaylist;
						// playerType 3 and auto-start off match what playTrack sets, so the
						// service waits for an explicit play intent.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// The adapter is pointed at the adopted object as well, so the rows read
						// the same playlist the service advances.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit AutoPlayTrack index takes precedence over pendingAutoPlay, which
				// plays from index 0. Each is reset after use, so a later reconnect does not start
				// playback again.
				if (autoPlayTrack >= 0) {
					// Auto-start play here
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else {
					if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			audioServiceBound = false;
		}
	};

	/**
	 * Binding the cache service points it at the shared audio_cache.dat and passes this screen's
	 * own cache file name to requestMergeAndDelete.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The switch comes before the merge request, so the merge targets the shared file.
			cacheService.switchToCache("audio_cache.dat");

			cacheService.requestMergeAndDelete("Radio257197_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheService itself keeps its reference after a disconnect. Only the flag and
			// cacheBinding are dropped.
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Copies the service position into the seek bar, if one has been found, and into the time
	 * label. A position of -1 shows 0:00. The runnable reposts itself every 1000 ms while the
	 * service reports playing, so the ticking ends on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Positions are passed to TimeFormatter.format in the same units the seek bar
					// uses.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Repost self to continue updating the progress
						seekBar.postDelayed(this, 1000);
					}
				} else {
					// Without a seek bar, the callback is posted on the time label instead. onStop
					// and updatePlaybackUi therefore remove it from both views so no stray copy
					// keeps running.
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Repost self to continue updating the progress
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one item. When it has a title, the artist, album and year that are
	 * present follow in parentheses, joined by commas, and then the URI if the item can be shared.
	 * For example, title T, artist A, no album and year Y give "T (A, Y)". A null item gives an
	 * empty name. The result is always formatted through R.string.listening_to.
	 */
	private String describeNowPlaying(AudioItem item) {
		String name = "";

		if (item != null) {
			name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Each present field is placed so a comma appears only between two present values.
				// Album alone gives "T (B)", and album plus year gives "T (B, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) name += ", " + album;
						if (hasYear) name += ", " + year;
					} else {
						if (hasAlbum) {
							name += album;
							if (hasYear) name += ", " + year;
						} else {
							if (hasYear) name += year;
						}
					}
					name += ")";
				}

				if (item.hasShareableUri()) {
					if (name.length() > 0) name = name + " ";
					name = name + item.uri;
				}
			} else {
				// Without a title, the URI names the item. A null URI becomes an empty string, so
				// the format call never receives null.
				name = item.uri;
				if (name == null || name.length() <= 0) {
					name = "";
				}
			}
		}

		return getString(R.string.listening_to, name);
	}

	/**
	 * Request code (1 ringtone, 2 notification sound, 3 alarm) and track index of the sound
	 * assignment waiting for a permission answer, with -1 meaning none. Both are cleared on
	 * denial, on cancel, after completion and after onRequestPermissionsResult.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Second step of assigning a sound. If WRITE_EXTERNAL_STORAGE is already granted, it maps the
	 * request code to a sound type and calls setTrackAsSound at once. Otherwise it requests the
	 * permission, first through a rationale dialog when the system says one should be shown, and
	 * onRequestPermissionsResult finishes the job with the stored track index.
	 */
	private void requestSoundPermission(int requestCode, int trackIndex) {
		// Stored before any dialog appears, because the dialog callbacks and
		// onRequestPermissionsResult run later and read the track from these fields.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale path only asks for the permission after the user agrees. Declining or
			// cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show a dialog explaining the reasons for the request
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is passed on, so the switch in
								// onRequestPermissionsResult picks the matching sound type.
								ActivityCompat.requestPermissions(Radio257197.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Radio257197.this.pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio257197.this.pendingPermissionRequest = -1;
								Radio257197.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio257197.this.pendingPermissionRequest = -1;
						Radio257197.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Already has permission.
			switch (requestCode) {
				// Request codes run 1 to 3 while sound types are 1, 2 and 4, so code 3 (alarm)
				// becomes type 4. getSoundTypeName throws on anything else.
				case 1:
					setTrackAsSound(trackIndex, 1);
					break;
				case 2:
					setTrackAsSound(trackIndex, 2);
					break;
				case 3:
					setTrackAsSound(trackIndex, 4);
					break;
			}

			// The request is complete at this point, so nothing stays pending.
			pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private static boolean ready = true;
	/**
	 * Shared by every instance. isParentReachable queries it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The activity's playlist. It can be replaced by the service's object on connect, by the
	 * manager's result after a load or expand, or built directly from resource arrays in onCreate.
	 * It is null until one of these happens, which is why most methods check it.
	 */
	private Playlist playlist;

	private boolean pendingAutoPlay;
	/**
	 * Index from the start intent's AutoPlayTrack extra, -1 for none. It is consumed by whichever
	 * of onServiceConnected or refreshPlaylistView first runs with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. In that case the
	 * playlist is loaded or expanded asynchronously, saved in onStop and reloaded in onRestart. It
	 * is saved across recreation.
	 */
	private boolean playlistIsExpandable;
	/**
	 * -1 until onCreate looks up the app name resource. The share text uses it as a fallback.
	 */
	int appNameResId = -1;
	private int lastRotation = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private CacheBinding cacheBinding;
	private String statusText;
	/**
	 * One Toast reused by showToast, so quick repeated toggles replace the message rather than
	 * stacking new toasts.
	 */
	private Toast toast = null;
	private int swatchColor;

	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation is requested before the menu item exists. onCreateOptionsMenu
	 * starts the animation once refreshMenuItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null when the menu has not been built or the refresh item was removed. The animation methods
	 * check it.
	 */
	private MenuItem refreshMenuItem;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * audioServiceBound is true only between onServiceConnected and the unbind in onStop.
	 */
	private boolean audioServiceBound = false;
	private boolean cacheServiceBound;
	/**
	 * Set as soon as a bind is requested, so onStart does not bind again while the first
	 * connection is pending. onStop clears it after unbinding.
	 */
	private boolean bindRequested = false;

	/**
	 * These flags gate both the matching context-menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private boolean blinkVisible = false;
	/**
	 * Built while the activity is constructed on the main thread, so the runnables it runs can
	 * touch views and show toasts.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the time label between visible and invisible. The blinker is started while
	 * paused, and stopped on preparing, playing, stopped and onStop, where the label is forced
	 * back to visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The label is looked up lazily because it comes from the controls layout inflated from a
	 * ViewStub. If the view is missing, the call does nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Starts one index. It records the index as current, then, only when the adapter has an item
	 * there and a service is bound, hands over the playlist and sends the play action with the
	 * TRACK_INDEX extra through startService. If not yet bound, it binds; otherwise the controls
	 * refresh at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			// Make sure the service knows which playlist to use
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);

			// Auto-start playing track
			startService(intent);

			// Clearing the cached view makes updatePlaybackUi, which writes the title only while
			// this is null, refresh it from the service's now-playing text.
			trackTitleView = null;

			// Bind to service to get further status updates and measure current position
			if (!audioServiceBound) {
				// startService keeps the service running on its own, while the binding gives this
				// activity the instance it queries for position and state.
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText stays in step with the label, so the text is saved in onSaveInstanceState and can
	 * be compared with the no_track placeholder when playback stops.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Return text for the ringtone (1), notification (2) or alarm (4) sound type
	private String getSoundTypeName(int type) {
		final int resId;

		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			// Callers must therefore pass sound types 1, 2 or 4, not the request codes 1 to 3.
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

		}

		return getString(resId);
	}

	/**
	 * Yields "radio_event": "Radio" lower-cased, then "_", then "event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_" + "event";
	}

	/**
	 * Asks the playlist manager service to expand the playlist from the four track resource arrays
	 * and save it to Radio257197_playlist.json. The builder's playlist, carrying the path, the
	 * saved shuffle mode, repeat OFF and this class name as owner, goes into the manager's static
	 * slot before the intent is sent. The PLAYLIST_EXPANDED broadcast returns the result through
	 * that slot and ends the refresh animation.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.lanlevan.podcast.Radio257197.PlaylistManager.action.EXPAND", null,
										 getApplicationContext(), Radio257197_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio257197/radio_playlist_964184_650123_257197";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// Shuffle comes from the saved preference, while repeat is forced to OFF, as
		// PlaylistManagerReceiver also does after a load.
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio257197_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257197_track_files);
		expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257197_track_titles);
		expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio257197_track_descriptions);
		expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio257197_track_types);
		expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257197_playlist.json");
		expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
	 * the saved row. With a service bound, it also serves a pending auto-play, but only if the
	 * service is stopped, or paused on a different playlist. For example, with autoPlayTrack 2 and
	 * the service paused on this same playlist, nothing plays, yet autoPlayTrack still resets to
	 * -1.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257197));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Without a service, any auto-play request stays pending for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Auto-start play here
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

				// A paused session of this same playlist is left alone, so reopening the screen
				// does not restart it from another track.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the method returns before clearing pendingAutoPlay, which
				// is already false.
				return;
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences, which is keyed to this activity's class and holds the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.lanlevan.podcast.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode in order: the saved PLAYLIST_MODE preference, then the playlist's
	 * mode, then the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the listIndex that saveListPosition stored, or to 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row together with the playlist's player state and current
	 * index. commit writes synchronously, so the values are on disk before onPause or a refresh
	 * continues.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex;

			// The layout manager reports -1 when no row is fully visible, and that case stores 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible != -1) {
				listIndex = firstVisible;
			} else {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// Runs only when a layout manager exists, so nothing is saved before onCreate
					// has built the list.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets a shuffle mode on the activity's playlist and on the service's copy. It persists the
	 * mode as PLAYLIST_MODE, which getPlaylistMode and later loads read, and shows the
	 * confirmation only when one is given.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode newPlaybackOrder, String confirmMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newPlaybackOrder;
		}

		// The service's copy can be a different object from the activity's playlist, so both
		// are updated.
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newPlaybackOrder;
		}

		SharedPreferences preferences = getAppPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newPlaybackOrder.name());
				editor.commit();
			}
		}

		if (confirmMessage != null && confirmMessage.length() > 0) {
			showToast(confirmMessage);
		}
	}

	/**
	 * Same pattern for repeat mode, except that the service is told through setRepeatMode. The
	 * value is persisted as REPEAT_MODE, while PlaylistManagerReceiver resets each newly loaded or
	 * expanded playlist to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String confirmMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		SharedPreferences preferences = getAppPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (confirmMessage != null && confirmMessage.length() > 0) {
			showToast(confirmMessage);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument. Back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String confirmMessage,
								   DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(confirmMessage)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * True whenever the service holds a playlist that is the same list as ours, whatever the
	 * player state. A paused or stopped service still yields true.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only while playback is running and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Only show the Pause button while this playlist is playing.
		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * First step when write-settings access is missing. After the user agrees, it opens the system
	 * write-settings screen for this package with request code 50. onActivityResult then re-checks
	 * access and continues with requestSoundPermission, using the two stored pending fields.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Declining or cancelling the explanation dialog clears the pending
						// request instead.
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.lanlevan.podcast"));
						Radio257197.this.startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio257197.this.pendingPermissionRequest = -1;
						Radio257197.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio257197.this.pendingPermissionRequest = -1;
				Radio257197.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone entry and blocks ringtone assignment.
	 */
	private boolean hasTelephony() {
		boolean result;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null) {
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			result = true;
		}

		return result;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Last step of assigning a sound. It checks, in order, for mounted external storage, a
	 * playlist, a valid item, a non-stream item and, for ringtones only, telephony. Each failure
	 * shows a long toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
	 * sound type, and its broadcasts go to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Only type 1, the ringtone, needs telephony. Notification and alarm
						// sounds skip this check.
						if (!hasTelephony() && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The folder travels with the item because the item's URI on its own
							// is relative to the playlist folder, as in the asset path built in
							// onPrepareDialog.
							Intent setRingtone = new Intent(this, SetRingtoneService.class);
							setRingtone.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
							setRingtone.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							setRingtone.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtone);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Puts the activity's playlist into the manager's static slot and asks it to save to
	 * Radio257197_playlist.json.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.lanlevan.podcast.Radio257197.PlaylistManager.action.SAVE", null, this,
			Radio257197_PlaylistManager.class);

		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257197_playlist.json");

		// The slot must be filled before startService, because the intent carries only the file
		// name.
		Radio257197_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			// Apply the swatch color to the controls panel
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColors(primaryColor);
	}

	/**
	 * Sets primaryColor, either the given value or, when -1, the toolbar theme's text color. It
	 * derives secondaryColor as the theme's accent for it, then tints play, pause and stop and
	 * colors the title and time text with the primary color. If -1 is passed and no theme
	 * attribute resolves, the field keeps its previous value.
	 */
	private void applyToolbarColors(int primaryColor) {
		// -1 means: take the primary color from the toolbar theme
		if (primaryColor == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
					themeResId));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// Generate a secondary color based on the primary color
		this.secondaryColor = this.primaryColor;

		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
		}

		// Apply the colors to relevant controls
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView otherButton = (ImageView) findViewById(R.id.pause);
		if (otherButton != null) {
			otherButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Null or empty messages are ignored, so callers can pass an optional confirmation straight
	 * through.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names are read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257197_activity_title);
	}

	/**
	 * Expands the refresh item's action view as a progress indicator. If the menu is not built
	 * yet, it only sets startProgressWhenReady, which onCreateOptionsMenu acts on.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view and clears the flag, so a later rebuild of the menu does not start
	 * the animation again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Transport buttons. Play, pause and stop send the service's action intents and do nothing
	 * until a service is bound. Previous and next go to the service only when it holds this
	 * playlist; otherwise they move the activity playlist's cursor and redraw the rows, so the
	 * next play starts there. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				// If we have an AudioService instance, tell it to play our playlist.
				if (audioService != null) {
					// Make sure the service knows which playlist to use
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					// Plays the playlist's current index, or 0 without a playlist. PLAYER_TYPE 3
					// matches the value set on the service just above.
					intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the service moves to the previous track
				// itself and reports back through broadcasts.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(intent);
				} else {
					// Without a live session, only the local cursor moves, and the redraw shows
					// the new current row.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle the playback mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// The current mode comes from getPlaylistMode, so the preference decides the
					// direction of the toggle, not the playlist field.
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
									 getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
									 getString(R.string.audio_shuffle_is_off));
				}
			} else
				if (id == R.id.indicator_repeat) {
				// Toggle the repeat mode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Without a playlist, the cycle starts from OFF, so the first press selects
				// ONE_TRACK.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
										getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// The info entry is added only when an item exists. Without one, the header falls
				// back to the generic menu title.
				contextMenu.add(6, position, Menu.NONE,
					R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, matching the check in setTrackAsSound.
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1,
					position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				contextMenu.add(2,
					position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				contextMenu.add(3,
					position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(4,
					position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257197_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated layout keeps its own root id instead of taking over the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View loaded = stub.inflate();
			if (loaded == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not looked up yet, so the app's name id is used.
		if (Radio257197.this.appNameResId == -1) {
			Radio257197.this.appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean getTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// An item saved as in flight means an info request was interrupted by recreation, so
			// the playlist must be loaded fresh.
			getTrackInfo = (trackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) setTrackTitleText(this.statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the auto play track number from the Intent, if it exists.
		Intent startIntent = getIntent();
		// The extra is read only on a fresh start, so rotating the screen does not start auto-play
		// again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play from index 0 is off at creation. Only an explicit AutoPlayTrack index starts
		// playback.
		pendingAutoPlay = false;

		// While the manager is still busy, its broadcast will deliver the playlist, so no new load
		// or build starts here.
		if (!Radio257197_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257197_track_types,
				R.array.Radio257197_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;

				// Restore the playlist asynchronously.
				long maxAge;

				// A max age of 0 applies when the info dialog or an info request is being
				// restored. Otherwise 24*60*60*1000 = 86,400,000 ms is passed, the same value
				// onRestart uses.
				if (showingTrackInfo || getTrackInfo) {
					maxAge = 0;
				} else {
					// One day
					maxAge = 24 * 60 * 60 * 1000;
				}

				loadPlaylist(maxAge);
			} else {
				// A fixed playlist is built synchronously from the four resource arrays, with the
				// saved shuffle mode and repeat OFF, and displayed at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio257197/radio_playlist_964184_650123_257197";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
					R.array.Radio257197_track_files,
					R.array.Radio257197_track_titles,
					R.array.Radio257197_track_descriptions,
					R.array.Radio257197_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// On a fresh start during a running load, the refresh item must still be shown if the
			// playlist is expandable. After recreation, the saved flags already cover this.
			if (savedInstanceState == null) {
				// This is a fresh start, so we need to set the Refresh menu action.
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257197_track_types,
					R.array.Radio257197_track_files);
				this.needRefreshAction = playlistIsExpandable;
			}

			// An expansion already in progress resumes its animation, so the user sees that the
			// refresh is still running.
			if (Radio257197_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Tell Android that we'll be using STREAM_MUSIC to play audio.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// lastRotation stays -1 when no display is available.
			this.lastRotation = display.getRotation();
		}

		// Apply the toolbar theme's colors.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its sections later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// removeDialog discards the cached instance, so the next info request
							// creates a fresh progress dialog.
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is also shown with a fixed icon, so it looks the same whatever the menu
		// resource declares.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The item reference is kept for start and stop of the refresh animation, and set to null
		// when the item is removed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		boolean menuItemRecognized = false;

		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				menuItemRecognized = true;
				break;

			case R.id.refresh:
				// Save the list position before expanding.
				saveListPosition();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				menuItemRecognized = true;
				break;

			// No confirmation text is passed, so no toast appears for menu-driven changes, unlike
			// the shuffle button.
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					menuItemRecognized = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					menuItemRecognized = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					menuItemRecognized = true;
				}
				break;

			// Share text uses the service's now-playing text when it has a track, ignoring the
			// no_track placeholder, plus the current item's shareable URI. Otherwise it describes
			// the playlist's current item. If the text is still empty, it shares listening_to with
			// the app name.
			case R.id.share: {
				String name = "";

				// The service is asked first even if it holds another playlist, so sharing
				// reflects whatever is actually playing.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						name = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (name.length() > 0) name = name + " ";
						name = name + currentItem.uri;
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							name = describeNowPlaying(currentItem);
						}
					}
				}

				// Empty only when the service path found neither a usable title nor a shareable
				// URI, or when no current item existed.
				if (name.length() == 0) {
					name = getString(R.string.listening_to, AppUtils.getAppName(
						  this, Radio257197.this.appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, name);

				// Start the activity
				startActivity(shareIntent);

				menuItemRecognized = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				menuItemRecognized = true;
				break;
		}

		// Unrecognised items, and shuffle items, fall through to the base class.
		return menuItemRecognized || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id != -1) {
			int group = item.getGroupId();

			if (group == 4) {
				// Share the item at the position
				Intent shareIntent = null;

				// With sharing disabled, the item is still consumed but nothing is started.
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null) {
							String name = describeNowPlaying(audioItem);

							if (name.length() == 0) {
								name = getString(R.string.listening_to, AppUtils.getAppName(
									this, Radio257197.this.appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, name);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				// Start the activity
				if (shareIntent != null) startActivity(shareIntent);
			} else if (group == 1) {
				// If write access is already granted, the flow goes straight to the storage
				// permission step. Otherwise the settings screen comes first and onActivityResult
				// resumes the flow.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(1, id);
					} else {
						requestWriteSettingsThenSet(1, id);
					}
				}
			} else if (group == 2) {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(2, id);
					} else {
						requestWriteSettingsThenSet(2, id);
					}
				}
			} else if (group == 3) {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(3, id);
					} else {
						requestWriteSettingsThenSet(3, id);
					}
				}
			} else if (group == 6) {
				// Show the track info of the item at the position
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						// The item is stored and then progress dialog 3 is shown, because
						// onPrepareDialog reads trackInfoItem to choose and start the metadata
						// task.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
			} else if (group == 12) {
				// Download to cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Only downloadable, non-stream items are cached. Without a bound cache
					// service, a DOWNLOAD intent with AUTOPLAY false does the same job through
					// startService.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent download = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
							startService(download);
						} else {
							cacheService.startDownload(audioItem.uri);
						}
					}
				}
			} else if (group == 14 || group == 15) {
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} else if (group == 11) {
				// Download to cache, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Builds the intent that will start AudioService playing this index once
						// the download completes. It carries the playlist id, the manager's name
						// prefix, the title when one exists, and a PendingIntent for reloading the
						// playlist file.
						int autoplayID = RequestCodes.next();
						Playlist tempPlaylist = Radio257197.this.playlist;
						String name = audioItem.title;
						Intent intent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this,
												   AudioService.class);
						intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", id);
						intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
						if (tempPlaylist != null) {
							intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", tempPlaylist.id);
						}
						intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
										Radio257197_PlaylistManager.getNamePrefix());
						if (name != null && !name.isEmpty()) {
							intent.putExtra("com.lanlevan.podcast.extra.TITLE", name);
						}
						// Lets the service reload the playlist from its file.
						Intent playlistManagerIntent = Radio257197_PlaylistManager.createLoadIntent(this,
								"Radio257197_playlist.json");
						// Each PendingIntent gets its own RequestCodes.next() value, so the two
						// service intents are not merged into one by the system.
						PendingIntent pendingPlaylistIntent = PendingIntent.getService(this,
																		RequestCodes.next(),
																		playlistManagerIntent, 0);
						intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
										pendingPlaylistIntent);

						// The play intent is wrapped so the cache service can fire it later, after
						// this activity may have stopped.
						PendingIntent autoplay = PendingIntent.getService(this, autoplayID,
																  intent, 0);

						if (autoplay != null) {
							if (cacheService != null) {
								// With the cache service bound, enqueueDownload receives the
								// autoplay intent directly. Otherwise the same data goes in a
								// DOWNLOAD intent with AUTOPLAY true.
								cacheService.enqueueDownload(audioItem.uri, false, true, autoplay);
							} else {
								Intent download = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
															getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
								download.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoplay);

								startService(download);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if (group == 13) {
				// Cancelling needs a bound cache service. Without one the selection does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
				}
			} else if (group == 19) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
			} else if (group == 16) {
				// Pause acts only when the service holds this playlist and the chosen row is its
				// current track, so a menu on another row cannot pause unrelated playback.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (group == 17) {
				// Stop follows the same rule as pause.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (group == 18) {
				if (audioService != null && playlist != null) {
					// With a bound service, the stored progress of a row that is not playing is
					// reset only when the cache service is bound. Otherwise nothing changes and no
					// redraw happens.
					boolean progressReset = false;

					// A track that is playing from this playlist goes back to its start first, then
					// its kept position in the cache is reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemKey(id), 0);
						}
						progressReset = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemKey(id), 0);
						progressReset = true;
					}

					// Rows are redrawn only when a position or cache record was actually reset.
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else {
				return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}


	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 1);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 2);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 4);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the screen for granting the write settings permission
		if (requestCode == 50) {
			// With access granted and a request still pending, the flow continues with the storage
			// permission step. Denial clears the pending request.
			if (canWriteSettings()) {
				// Start the operation that we were trying to perform
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// A missing title shows track_has_no_title instead of an empty line.
				if (showingTrackInfo && trackInfoView != null) {
					// Set the title
					TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (t != null) {
						t.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								  trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Set or hide the artist
					View h = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					t = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoArtist);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}

					// Set or hide the album
					h = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					t = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoAlbum);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}

					// Set or hide the year
					h = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					t = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoYear);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}

					// Set or hide the Shoutcast info
					h = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoShoutcast);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}

					// Set or hide the description
					h = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					t = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoDescription);
							t.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the ScrollView has laid out the
								// new description text.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
				}
				break;

			case 3: {
				// The item is copied to a final local, because the error runnable below needs it
				// after trackInfoItem has been cleared.
				final AudioItem infoItem = trackInfoItem;
				if (infoItem != null) {
					if (infoItem.type.isLiveStream()) {
						String uri = infoItem.uri;
						// A stream whose URI equals lastBadHtml skips the network request and
						// shows the info with empty Shoutcast data.
						if (isNewBadHtml(uri)) {
							trackInfoItem = infoItem;
							StreamInfoTask task = new StreamInfoTask(new ShoutcastResultListener(this, infoItem));
							trackInfoTask = task;
							task.execute(new String[]{uri});
						} else {
							showTrackInfo(infoItem, ShoutcastInfo.empty());
						}
					} else {
						trackInfoItem = infoItem;

						TrackInfoCallback listener = new TrackInfoLoadedCallback(this, infoItem);

						// Bundled assets are opened through an AssetFileDescriptor, while other
						// URIs are passed to the remote task as strings.
						if (infoItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							try {
								String path = infoItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder plus the URI. For example,
								// folder "tracks" and URI "a.mp3" give "tracks/a.mp3". A null or
								// empty folder leaves the URI unchanged.
								String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
							} catch (IOException e) {
								// If the asset cannot be opened, the request state is cleared and
								// an error toast naming the URI is posted to the handler.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											if (infoItem.uri != null) {
												Toast.makeText(Radio257197.this, String.format(getString(R.string.error_reading_asset), infoItem.uri),
													Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{infoItem.uri});
						}
					}
				} else {
					// Without an item no task starts, and only an error toast is posted.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								Toast.makeText(Radio257197.this, R.string.error_getting_selected_item_info,
									Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * True for a non-null URI that differs from the last URI whose Shoutcast lookup failed. A null
	 * URI never counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Remember which item we were waiting to get more info for
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
		// the field is not refreshed before saving.
		if (showingTrackInfo && trackInfoView != null) {
			// Remember track info scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistIsExpandable) {
			AdManager.reset();

			// Other statuses do nothing here. The manager's broadcasts or the next explicit
			// refresh take over.
			PlaylistStatus status = Radio257197_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // one day
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Asks the manager to load Radio257197_playlist.json if it is no older than maxAge
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
	 * an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.lanlevan.podcast.Radio257197.PlaylistManager.action.LOAD", null,
									   this, Radio257197_PlaylistManager.class);
		loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257197_playlist.json");
		loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Receives fetched metadata. It clears the in-flight task and item, then, on the main thread,
	 * replaces progress dialog 3 with info dialog 2. Album, artist and year are cleared, and the
	 * description comes from the item itself.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			Radio257197.this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Remove the progress dialog before showing the info dialog.
					Radio257197.this.removeDialog(3);

					String lineSeparator = System.getProperty("line.separator");

					// Compared by identity with the shared empty instance, so only that object or
					// null takes this branch.
					if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;

						trackInfoShoutcast = "";
					} else {
						trackInfoTitle = item.title;
						// The current song, when present, follows the station title after two line
						// separators, as in "Station" + blank line + "Song".
						if (shoutcast.getSongTitle().length() > 0) {
							trackInfoTitle = trackInfoTitle + lineSeparator + lineSeparator + shoutcast.getSongTitle();
						}

						// Any non-zero status counts as online. The following lines list current
						// and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(shoutcast.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, shoutcast.bitrate);
					}

					// Album, artist and year are blanked, so their dialog sections are hidden for
					// this item.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0; //reset scroll position

					showingTrackInfo = true;

					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist differs from ours but is the same list as the new one, the
		// service's current track is found in the new playlist, by item first and then by URI, so
		// the playing track stays current after a reload. A service playlist unrelated to the new
		// one is left untouched. When the service has no playlist, the new one is handed over
		// directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist already matches ours, the index search is skipped and
				// only the player state is copied before the hand-over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// reports as current. For example, index 3 holding a different item triggers
					// the search, and -1 means the track was not found.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state, so it matches what is
				// actually playing once it is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked, so a bind still connecting from playTrack is not duplicated.
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");

			filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257197.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.lanlevan.podcast.Radio257197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanlevan.podcast.Radio257197.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanlevan.podcast.Radio257197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanlevan.podcast.Radio257197.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
					filter);
			}
		}

		// Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
		// show; the cache's broadcasts redraw the rows.
		if (!cacheServiceBound) {
			// Bound on every start until connected. The cacheServiceConnection callback then
			// switches the service to the shared cache file.
			bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Brings the controls in line with the service, but only when it holds this playlist. The
	 * title is rewritten only while trackTitleView is null, which is the case at first use and
	 * after playTrack or onStop.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// Existing title text, for example an error message, is kept while the view is
				// cached.
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitleText(title);
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				// Any pending progressUpdater is removed from both views before one copy is
				// posted, so at most one keeps ticking.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					if (seekBar != null) {
						seekBar.removeCallbacks(progressUpdater);
					}
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save covers the playlist's current state, so onRestart can reload it with status
		// SAVED.
		if (this.playlistIsExpandable && !Radio257197_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// bindRequested is cleared together with the bound flag, so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// onStart and onServiceConnected post the progress updater again, and onServiceConnected
		// restarts the blinker when the service is paused.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// The label is forced visible, because the blinker may have stopped while the label was
		// hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The cached title and seek bar are dropped, so they are looked up again and refreshed on
		// the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Background pass over the playlist that brings cache records in line with the files on disk
	 * and with what the service is playing. It returns whether anything changed, so onPostExecute
	 * redraws the rows only then. The enclosing screen's fields are read through activity.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio257197 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Queued downloads are started only while the network is connected.
				boolean allowDownload = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean isCurrentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, each row is compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// For each item in the playlist...
					int count = activity.playlist.size();
					// The loop also stops at cancellation, which onStop requests.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean currentItemIsCurrentTrack = (audioItem.isSameAs(currentItem));

							// If it's in the cache...
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// An entry marked available loses that mark when its file is
								// missing. A DOWNLOADED entry becomes
								// available if its file exists, and is reset to NONE if not.
								if (cacheItem.saved) {
									boolean local = (activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (!local) {
										activity.cacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean local = (activity.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());
										if (local) {
											activity.cacheService.setItemSaved(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Otherwise, a PLAYING or STREAMING mark on a row that is not the
								// service's current track in this playlist is reset to STOPPED.
								if (allowDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Both conditions come from the service snapshot taken before
									// the loop.
									if (!isCurrentPlaylistPlaying || !currentItemIsCurrentTrack) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record follows the live state: STREAMING or
							// PLAYING while playing, PAUSED while paused. Other states leave the
							// record unchanged.
							if (isCurrentPlaylistPlaying && currentItemIsCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the saved-file checks run and no playback state is
					// written.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isInCache = activity.cacheService.isCached(uri);

							// If it's in the cache...
							if (isInCache) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.saved) {
									boolean local = (activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (!local) {
										activity.cacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean local = (activity.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());
										if (local) {
											activity.cacheService.setItemSaved(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn only when the task finished uncancelled and reported a change.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies service broadcasts to the controls and ignores every one of them unless the service
	 * holds this playlist. STATE_CHANGED updates buttons, title, seek bar and blinker, then
	 * redraws the rows. POSITION_CHANGED moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED
	 * sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Checked before any action, so another screen's playback never changes this screen's
			// controls.
			if (!isCurrentPlaylistPlaying()) return;

			if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
				intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws on an unknown name, and throws NullPointerException if the
				// STATE extra is missing.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState) {
					// Preparing shows the pause button, stops the blinker and resets the time to
					// 0:00 until positions arrive.
					case Preparing:
						if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();

								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped also looks up the seek bar if it is not cached yet, then resets both
					// progress displays.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) Radio257197.this.findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// The title is blanked unless it already shows the no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();

								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Paused keeps the time label blinking until another state stops the blinker.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkController != null) {
							blinkController.start();
						}
						break;

					default:
						break;
				}

				// The rows are redrawn after each state change, so a playing or paused mark moves
				// with the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes from the SEEK_POSITION extra, defaulting to 0 when the extra
				// is absent.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Real text while the service is stopped is blanked
				// instead, unless the label already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Clear the text when playback is stopped
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitleText(text);
			} else
				if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else
				if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every row shows its track's cache record, so any change redraws them all.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED both adopt the playlist from the
	 * manager's static slot, force repeat OFF with the saved shuffle mode, reconcile it with the
	 * service and redraw. LOADED also saves the playlist back and restarts the blinker for a
	 * paused session, while EXPANDED stops the refresh animation. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanlevan.podcast.Radio257197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrentPlaylistPlaying = false;

				if (Radio257197.this.audioService != null) {
					// Computed before the playlist is replaced. A service with no playlist, or
					// with the same list as the old playlist, gets the new one.
					isCurrentPlaylistPlaying = (Radio257197.this.audioService.getPlaylist() == null ||
							Radio257197.this.audioService.getPlaylist().isSamePlaylist(Radio257197.this.playlist));
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Get the playlist from the manager
				Playlist tempPlaylist = Radio257197_PlaylistManager.getCurrentPlaylist();

				// A null result from the slot leaves the current playlist and views untouched.
				if (tempPlaylist != null) {
					Radio257197.this.playlist = tempPlaylist;

					// Override the saved playlist's saved repeat and shuffle mode
					Radio257197.this.playlist.repeatMode = repeatMode;
					Radio257197.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio257197.this.playlist);

					refreshPlaylistView();

					savePlaylistToFile();

					// Runs after syncServicePlaylist, which can return without handing over the
					// playlist.
					if (isCurrentPlaylistPlaying) {
						Radio257197.this.audioService.setPlaylist(Radio257197.this.playlist);
						Radio257197.this.audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (Radio257197.this.audioService != null &&
						isCurrentPlaylistPlaying() &&
						Radio257197.this.audioService.getState() == AudioService.PlayerState.Paused) {
						if (Radio257197.this.blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.lanlevan.podcast.Radio257197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a fresh expansion, which shows the refresh animation
				// until PLAYLIST_EXPANDED or an error arrives.
				Radio257197.this.expandPlaylist();

			} else if ("com.lanlevan.podcast.Radio257197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylistPlaying = false;

				if (Radio257197.this.audioService != null) {
					isCurrentPlaylistPlaying = (Radio257197.this.audioService.getPlaylist() == null ||
							Radio257197.this.audioService.getPlaylist().isSamePlaylist(Radio257197.this.playlist));
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist tempPlaylist = Radio257197_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					Radio257197.this.playlist = tempPlaylist;

					// Override the saved playlist's saved repeat and shuffle mode
					Radio257197.this.playlist.repeatMode = repeatMode;
					Radio257197.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio257197.this.playlist);

					refreshPlaylistView();

					if (isCurrentPlaylistPlaying) {
						Radio257197.this.audioService.setPlaylist(Radio257197.this.playlist);
						Radio257197.this.audioService.playerType = 3;
					}
				}

				// Stopped even when no playlist came back, so the animation does not run forever.
				stopRefreshAnimation();
			} else if ("com.lanlevan.podcast.Radio257197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved
			} else if ("com.lanlevan.podcast.Radio257197.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the STATUS string is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect here, which is stopping the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
