/*
 * Shows one playlist of audio tracks with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService keeps per-track download records.
 * The playlist is built straight from resource arrays or, when those arrays call for it, requested
 * from Radio257209_PlaylistManager, whose broadcasts signal that the finished list can be read
 * through a static getter. onStart binds both services and registers four local receivers; onStop
 * saves the list, cancels background work, unbinds and unregisters, so service references and
 * receivers are live only between those calls. The screen's list and the service's list are
 * reconciled by identity (isSamePlaylist), and events and buttons act on the service only when it
 * holds this list. Row context-menu choices become service intents, cache-service calls, a share
 * intent, a metadata dialog, or a sound request gated by write-settings and storage permissions.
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
 * Serves as the click listener for the player buttons, which onCreate wires to it, and through the
 * adapter interfaces receives row clicks and row context-menu requests.
 */
public class Radio257209 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Set only by onToolbarSwatchReady when the swatch supplies a color other than -1, and used
	 * there as the background of the music_controls layout.
	 */
	private int toolbarColor;

	/**
	 * -1 means not yet looked up; onCreate resolves it once through AppUtils, and both share paths
	 * use it to name the app when no track text is available.
	 */
	int appNameResId = -1;
	/**
	 * Holds the SET_*_REQUEST_CODE of a sound request that is waiting on a settings screen, a
	 * dialog or a permission prompt, and -1 when none. It travels with pendingTrackPosition, and
	 * the two are reset together on every exit path.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the track to set. -1 when none.
	 */
	private int pendingTrackPosition = -1;
	/**
	 * Replaced in every onStart by the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean enabled = true;
	private Toast toast = null;
	/**
	 * Starting value only; applyThemeColor replaces it with the toolbar theme's text color or with
	 * a swatch color, and the player icons and texts are tinted with it.
	 */
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
	 * marks a bind call already made. onStart binds only when both are false, so a second onStart
	 * before the connection arrives does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Guards onStart's cache bind the same way; set by cacheConnection on connect and cleared in
	 * onStop and on disconnect.
	 */
	private boolean cacheServiceBound;

	// feature flags
	private boolean showRingtoneOption = false;
	/**
	 * Each flag both decides whether onCreateItemContextMenu adds the matching entry and is
	 * checked again in onContextItemSelected before the entry acts.
	 */
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	/**
	 * showShareOption controls the per-row Share entry in the context menu, while showShareMenu
	 * controls the toolbar share action in onCreateOptionsMenu.
	 */
	private boolean showShareOption = true;
	private boolean showShareMenu = true;

	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The progress dialog is a spinner whose onPrepareDialog starts the metadata fetch;
	 * DIALOG_TRACK_INFO then shows the result, filled from the trackInfo* fields.
	 */
	private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

	// request codes
	private static final int SET_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;
	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the selector
	 * setSoundWithPermission switches on, so onRequestPermissionsResult can map an answer back to
	 * a sound type. Code 50 marks the return from the write-settings screen in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// context menu groups
	private static final int MENU_PHONE_GROUP = 1;
	/**
	 * Each context-menu entry is added with its group id and with the playlist position as its
	 * item id, so onContextItemSelected recovers the row from getItemId and the action from
	 * getGroupId.
	 */
	private static final int MENU_NOTIFICATION_GROUP = 2;
	private static final int MENU_ALARM_GROUP = 3;
	private static final int MENU_SHARE_GROUP = 4;
	private static final int MENU_INFO_GROUP = 6;
	/**
	 * Groups 11 to 19 are row actions handled in onContextItemSelected; onCreateItemContextMenu in
	 * this class adds only groups 1 to 4 and 6.
	 */
	private static final int MENU_PLAYLIST_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int MENU_PLAYLIST_DOWNLOAD_GROUP = 12;
	private static final int MENU_PLAYLIST_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int MENU_PLAYLIST_PLAY_GROUP = 14;
	private static final int MENU_PLAYLIST_RESUME_GROUP = 15;
	private static final int MENU_PLAYLIST_PAUSE_GROUP = 16;
	private static final int MENU_PLAYLIST_STOP_GROUP = 17;
	private static final int MENU_PLAYLIST_RESET_GROUP = 18;
	private static final int MENU_PLAYLIST_DELETE_CACHE_GROUP = 19;

	// preferences
	private static final String PREF_NAME = "com.lanlevan.podcast.AudioActivity";
	/**
	 * Holds the shuffle and repeat modes as enum names, written by setShuffleMode and
	 * setRepeatMode and read back with valueOf in getPlaylistMode, so renaming an enum constant
	 * would make a stored name throw.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Written by saveScroll; restoreScroll reads back only PREF_LIST_INDEX, and the player state
	 * and current track are not read in this class.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	// other keys
	private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * KEY_AUTOPLAY_TRACK above names a launch-intent extra; the keys from here on are bundle keys
	 * that onSaveInstanceState writes and onCreate reads to carry the info dialog, the refresh
	 * spinner and the title across recreation.
	 */
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	// misc
	private final Handler mainHandler = new Handler();
	// main state
	private boolean autoPlayPending;
	/**
	 * Row the launch intent asked to play, or -1. It waits until both a playlist and the player
	 * service exist; refreshPlaylistView or onServiceConnected, whichever gets there first, plays
	 * it under conditions and resets it to -1 so it runs once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean activityRetained;
	// receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	// binding
	private LocalBroadcastManager broadcastManager;
	// cache
	private AudioCacheService audioCacheService;
	private CacheBinding cacheBinding;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	// UI references
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Assigned in onCreate before any receiver is registered or service bound; the receivers,
	 * playTrack and onClick read its adapter directly, so later callers rely on it being set.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * The trackInfo* fields are written by showTrackInfo, carried across recreation in the bundle,
	 * and read by onPrepareDialog to fill the info dialog; trackInfoScrollY is the description's
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched. It is set before
	 * showDialog(DIALOG_GET_TRACK_INFO_PROGRESS), which reads it in onPrepareDialog, and cleared
	 * when the info is shown, the spinner is cancelled, the asset fails to open or the activity is
	 * destroyed. It is saved in the bundle so a restored spinner can fetch again.
	 */
	AudioItem gettingTrackInfo;
	MetadataTask metadataTask;
	/**
	 * Compared with a stream's locator in isNewTrackInfo: when they are equal, the stream fetch is
	 * skipped and the info dialog opens with empty shoutcast data. volatile makes a write from any
	 * thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	// refresh action button
	private MenuItem refreshItem;
	/**
	 * refreshAnimating records a spinner request made while no refresh menu item existed, so
	 * onCreateOptionsMenu can start it later; refreshNeeded decides whether the refresh item stays
	 * in the menu at all.
	 */
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * True while the track-info dialog is up; cleared by its OK button or by cancelling it, and
	 * saved so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Copy of the title text kept by setTrackTitle so it survives recreation through the bundle;
	 * the receiver compares it with R.string.no_track to decide whether a stop blanks the title.
	 */
	private String statusText;
	// playlist and track
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * Flipped by each blinkTimer tick.
	 */
	private boolean timeVisible = false;
	private int displayRotation = -1;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Builds "title (artist, album, year)" from only the non-empty parts, each after the first
	 * preceded by ", ", then appends the locator when the track has a shareable URI. With no title
	 * the locator alone is used. For example, title "T", no artist, album "B" and year "C" give "T
	 * (B, C)", and with no metadata at all the text stays "T". The result is formatted into
	 * R.string.listening_to.
	 */
	private String getNowPlayingText(AudioItem track) {
		String nowPlaying = "";

		if (track != null) {
			String title = track.title;

			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// if it has at least one of the 3 metadata, use metadata
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					// if it has an artist
					if (hasArtist) {
						// add artist name
						title += artist;
						// if it has an album
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
						// it doesn't have an artist
					} else {
						// if it has an album
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
							// it doesn't have an album
						} else {
							// if it has a year
							if (hasYear) {
								title += year;
							}
						}
					}

					title += ")";
				}

				// for URL items, append the locator
				if (track.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}

				nowPlaying = title;

				// else use the locator for what's playing
			} else {
				String locator = track.uri;

				if (locator != null && locator.length() > 0) {
					nowPlaying = track.uri;
				}
			}
		}

		// A null track or an empty locator still goes through the format, with an empty argument.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Applies the player service's broadcasts to the controls; registered in onStart and
	 * unregistered in onStop, so it runs only between the two.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateString = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
				intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the STATE extra is missing or names no PlayerState
				// constant, so the service must always send a valid name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				switch (state) {
					// Preparing shows the pause button, stops any blinking and rewinds the seek
					// bar and the time to zero before the first position broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinkAndShowTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						stopBlinkAndShowTime();
						break;
					// Paused keeps the time text but makes it blink until a Playing, Preparing or
					// Stopped state stops it.
					case Paused:
						updatePlayButtons(false);
						startBlink();
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinkAndShowTime();
						// A stop blanks the title unless it currently reads the no-track message,
						// which is left in place. For example "Listening to X" becomes empty,
						// while the no_track text stays.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after every state broadcast, including the cases that changed
				// nothing above.
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// seekBar is looked up only by resetProgress and dropped in onStop, so it can be
				// null here; the time text is updated either way.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track message. A non-empty text arriving while the
				// service is stopped is blanked, unless the title currently reads no_track, in
				// which case the new text is shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.lanlevan.podcast.broadcast.ERROR".equals(intentAction)) {
				// A null message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the cache service's status-change, downloaded, deleted and loaded
	 * broadcasts; it does not look at which one arrived.
	 */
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
	 * Reconciles cache records with the files on storage and with the player's state, off the main
	 * thread. It reaches the activity only through its radio field, which must be set before
	 * execute. It returns a Boolean telling onPostExecute whether any record changed.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Radio257209 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set whenever a record is rewritten, so the rows are redrawn only after a run that
			// changed something.
			boolean dataChanged = false;

			if (radio.playlist != null && radio.audioCacheService != null) {
				// Read once per run; queued downloads are started below only when it is true.
				boolean onWifi = NetworkState.isWifi();
				if (radio.audioService != null) {
					// When the service holds another list, an empty placeholder stands in for the
					// current track, and the now-playing updates further down are skipped because
					// they also require serviceHasPlaylist.
					boolean serviceHasPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem nowPlayingTrack;
					if (serviceHasPlaylist) {
						nowPlayingTrack = radio.audioService.getCurrentItem();
					} else {
						nowPlayingTrack = AudioItem.empty();
					}
					int trackCount = radio.playlist.size();

					for (int i = 0; i < trackCount; i++) {
						// Checked per track so onStop's cancel ends the loop early; records
						// already rewritten in this run stay rewritten.
						if (isCancelled()) {
							break;
						}

						AudioItem track = radio.playlist.getItem(i);

						// Null entries are skipped rather than ending the loop.
						if (track == null) {
							continue;
						}

						String trackUri = track.uri;

						boolean trackIsNowPlaying = track.isSameAs(nowPlayingTrack);

						// remove any items with no actual file on SD card
						if (radio.audioCacheService.isCached(trackUri)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackUri);

							// A saved record is cleared when its file no longer exists. A finished
							// download that isn't yet marked saved becomes saved when the file is
							// present. Otherwise it drops back to NONE.
							if (cacheItem.saved) {
								if (!radio.isFileCachedPath(cacheItem.fileName)) {
									radio.audioCacheService.setItemSaved(trackUri, false);
									dataChanged = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (radio.isFileCachedPath(cacheItem.fileName)) {
										radio.audioCacheService.setItemSaved(trackUri, true);
									} else {
										radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// On Wi-Fi, queued tracks that are downloadable and
							// not streams are started here. PLAYING or STREAMING marks left on any
							// track other than the service's current one turn into STOPPED.
							if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable() && !track.type.isLiveStream()) {
									radio.audioCacheService.startDownload(track.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// Example: row 2 still marked PLAYING while the service now plays
								// row 5 of this list becomes STOPPED here, and row 5 is marked by
								// the block below.
								if (!serviceHasPlaylist || !trackIsNowPlaying) {
									radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
						}

						// The current track's record follows the player on every run: STREAMING or
						// PLAYING while playing, PAUSED while paused. A stopped player leaves the
						// record as it is, and this runs whether or not the track had a cache
						// record before.
						if (serviceHasPlaylist && trackIsNowPlaying) {
							// update cache for current track
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
								} else {
									radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
								}
								dataChanged = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				} else {
					// Without the player service only the file checks run. The continue statements
					// skip records that already agree with storage, so dataChanged is set only
					// when a saved record lost its file or a DOWNLOADED record was resolved either
					// way.
					int trackCount = radio.playlist.size();

					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem track = radio.playlist.getItem(i);

						if (track == null) {
							continue;
						}

						String trackUri = track.uri;

						// remove any items with no actual file on SD card
						if (radio.audioCacheService.isCached(trackUri)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackUri);

							if (cacheItem.saved) {
								if (radio.isFileCachedPath(cacheItem.fileName)) {
									continue;
								}
								radio.audioCacheService.setItemSaved(trackUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (radio.isFileCachedPath(cacheItem.fileName)) {
									radio.audioCacheService.setItemSaved(trackUri, true);
								} else {
									radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								}
							}
							dataChanged = true;
						}
					}
				}
			} else if (radio.playlist != null) {
				// nothing to update without the cache service
			}

			// Boxed to Boolean for onPostExecute.
			return dataChanged;
		}

		/**
		 * Nothing is redrawn for a cancelled run; AsyncTask calls this instead of onPostExecute.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boolean, so this cast holds; isCancelled is checked
			// once more before redrawing.
			Boolean dataChanged = (Boolean)result;

			if (!isCancelled() && dataChanged && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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

	/**
	 * Installs lists finished by Radio257209_PlaylistManager. The list is read from the manager's
	 * static getCurrentPlaylist, not from the intent, so the broadcast only signals that it is
	 * ready.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanlevan.podcast.Radio257209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old local list; it is also true when the service has no list yet. A true value
				// implies audioService was non-null, which the setPlaylist call below relies on.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}
				// Every loaded list restarts with repeat OFF, while shuffle follows the stored
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio257209_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// updateServicePlaylist may first set the new list's current index to the
					// service's current track and hands the list to the service.
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					// Only this branch saves; the EXPANDED branch below does not, since
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// onStop stopped the blinking, so a list that loads while the service is
					// paused on it starts blinking again here.
					updateNowPlaying();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlayerState.Paused) {
								startBlink();
							}
						}
					}
				}

			} else if ("com.lanlevan.podcast.Radio257209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt by expansion, which also
				// starts the refresh spinner.
				expandPlaylist();
			} else if ("com.lanlevan.podcast.Radio257209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio257209_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stopped whether or not a list came back.
				stopRefreshAnimation();
			} else if ("com.lanlevan.podcast.Radio257209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lanlevan.podcast.Radio257209.PlaylistManager.broadcast.ERROR".equals(action)) {
				String currentStateString = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");

				if (currentStateString != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING ends the spinner; other errors leave it running.
					PlaylistStatus currentState = PlaylistStatus.valueOf(currentStateString);

					switch (currentState) {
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

	// hands the new playlist to the service, keeping the service's current track when the lists match
	private void updateServicePlaylist(Playlist newPlaylist) {
		// With no service list, the new list is handed over unchanged. When the service list
		// matches the local list, only the player state is copied. Otherwise, if it is not the
		// same list as newPlaylist, the method returns and the service keeps its list; if it is,
		// the current index is carried over: the service's own index when its item there is still
		// the current item, else the new list is searched by item, then by URI. Example: the
		// service on index 4 whose track now sits at 2 gives index 2.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							trackIndex = newPlaylist.indexOf(nowPlaying);
							if (trackIndex == -1) {
								String locator = nowPlaying.uri;
								trackIndex = newPlaylist.indexOfUri(locator);
							}
						} else {
							trackIndex = -1;
						}
					}
					// isValidIndex rejects -1, so a track that was not found leaves the new list's
					// own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copied so the new list reports the same player state as the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row goes
	 * straight to playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * The info entry appears only when the row has a track; share, ringtone, notification and
	 * alarm follow the feature flags, and ringtone also needs a phone type other than
	 * PHONE_TYPE_NONE. Each entry's item id is the row position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem track = playlist.getItem(position);

		if (track != null) {
			contextMenu.setHeaderTitle(track.title);
			contextMenu.add(MENU_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtoneOption) {
			if (hasTelephony()) {
				contextMenu.add(MENU_PHONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (showNotificationOption) {
			contextMenu.add(MENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			contextMenu.add(MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (showShareOption) {
			contextMenu.add(MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257209_activity_title);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen opened by requestWriteSettingsPermission.
	 * If the permission is now granted and a request is still pending, it continues into
	 * setSoundWithPermission, which may still ask for storage access; otherwise the pending
	 * request is dropped. Only canWriteSettings decides, not the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Player buttons act through intents to the bound service and do nothing while it is unbound,
	 * except Previous and Next, which then move the local index.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			// The service is given this list before the play action, so Play always plays from
			// this screen's list at its current index, or 0 when there is no list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio257209.this, audioService.getClass());
				playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();

			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio257209.this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257209.this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this list it moves to the previous track itself; otherwise
			// only the local current index moves and the rows redraw, with nothing played. Next
			// below works the same way.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Radio257209.this, audioService.getClass());
				startService(intent);
			} else {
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
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Radio257209.this, audioService.getClass());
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
			// Toggles from the stored preference rather than from the list, and shows a toast
			// naming the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no list it starts from
			// OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
				default:
					break;
			}
		}
	}

	/**
	 * Dispatches on the entry's group and uses its item id as the row position. Entries with id -1
	 * or a group not handled here go to super. Most branches that cannot act still return true, so
	 * the selection is consumed without effect.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem selectedTrack = null;
		int groupId = menuItem.getGroupId();
		// Only records the track and shows the spinner; onPrepareDialog for that dialog id starts
		// the actual fetch.
		if (groupId == MENU_INFO_GROUP) {
			if (playlist != null) {
				selectedTrack = playlist.getItem(id);
				if (selectedTrack != null) {
					gettingTrackInfo = selectedTrack;
					showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
				}
			}
		} else if (groupId == MENU_PHONE_GROUP) {
			if (showRingtoneOption) {
				// Ringtone, notification and alarm sounds need the system write-settings
				// permission first; when it is missing, the settings screen is offered and
				// onActivityResult resumes the request. Storage permission is then checked in
				// setSoundWithPermission.
				if (canWriteSettings()) {
					setSoundWithPermission(SET_RINGTONE_REQUEST_CODE, id);
				} else {
					requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, id);
				}
			}
		} else if (groupId == MENU_SHARE_GROUP) {
			if (showShareOption) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem trackToShare = playlist.getItem(id);
					if (trackToShare != null) {
						String nowPlaying = getNowPlayingText(trackToShare);
						// An empty text from getNowPlayingText is replaced by the app's name in
						// the same format.
						if (nowPlaying.length() == 0) {
							String appName = AppUtils.getAppName(this, appNameResId);
							nowPlaying = getString(R.string.listening_to, appName);
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
		} else if (groupId == MENU_NOTIFICATION_GROUP) {
			if (showNotificationOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, id);
				} else {
					requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, id);
				}
			}
		} else if (groupId == MENU_ALARM_GROUP) {
			if (showAlarmOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(SET_ALARM_SOUND_REQUEST_CODE, id);
				} else {
					requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, id);
				}
			}
		} else if (groupId == MENU_PLAYLIST_DELETE_CACHE_GROUP) {
			if (playlist == null) {
				return true;
			} else {
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem == null) {
					return true;
				}
				// Without a bound cache service the same request goes to AudioCacheService as a
				// started intent carrying the track's URI; the download and download-and-play
				// branches do likewise.
				if (audioCacheService == null) {
					Intent deleteIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", selectedItem.uri);
					// start service, don't bind
					startService(deleteIntent);
				} else {
					audioCacheService.deleteCache(selectedItem.uri);
				}
			}
		} else if (groupId == MENU_PLAYLIST_PAUSE_GROUP) {
			// Pause, stop and reset act on the player only when the service holds this list and
			// the selected row is its current track; any other row is consumed without effect.
			if (audioService == null || playlist == null) {
				return true;
			} else if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio257209.this, audioService.getClass());
				startService(pauseIntent);
			} else {
				return true;
			}
		} else if (groupId == MENU_PLAYLIST_DOWNLOAD_GROUP) {
			if (playlist == null) {
				return true;
			} else {
				AudioItem selectedItem = playlist.getItem(id);
				// Tracks that are not downloadable, and live streams, are refused without a
				// message.
				if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
					return true;
				}
				if (audioCacheService == null) {
					Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
					// start service, don't bind
					startService(downloadIntent);
				} else {
					audioCacheService.startDownload(selectedItem.uri);
				}
			}
		} else if (groupId == MENU_PLAYLIST_STOP_GROUP) {
			if (audioService == null || playlist == null) {
				return true;
			} else if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257209.this, audioService.getClass());
				startService(stopIntent);
			} else {
				return true;
			}
		} else if (groupId == MENU_PLAYLIST_CANCEL_DOWNLOAD_GROUP) {
			if (playlist == null || audioCacheService == null) {
				return true;
			} else {
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				} else {
					return true;
				}
			}
		} else if (groupId == MENU_PLAYLIST_DOWNLOAD_AND_PLAY_GROUP) {
			if (playlist == null) {
				return true;
			} else {
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null && selectedItem.isDownloadable()) {
					if (!selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.
						// PendingIntents that differ only in their extras would otherwise resolve
						// to the same one.
						int requestIdFile = RequestCodes.next();
						Playlist playlistToDownload = playlist;
						String titleToDownload = selectedItem.title;
						Intent playIntentFile = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
						playIntentFile.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", id);
						playIntentFile.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
						if (playlistToDownload != null) {
							playIntentFile.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playlistToDownload.id);
						}
						playIntentFile.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257209_PlaylistManager.getPrefix());
						if (titleToDownload != null && !titleToDownload.isEmpty()) {
							playIntentFile.putExtra("com.lanlevan.podcast.extra.TITLE", titleToDownload);
						}
						// The play intent also carries a PendingIntent for a manager LOAD of the
						// same file name loadPlaylist uses, alongside the list id and the manager
						// prefix.
						Intent loadIntentFile = Radio257209_PlaylistManager.createLoadIntent(this,
								"Radio257209_playlist.json");
						playIntentFile.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
								this, RequestCodes.next(), loadIntentFile, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestIdFile,
										playIntentFile, 0);
						// When the PendingIntent cannot be created, a toast reports it and no
						// download is queued.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(selectedItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadAndPlayIntent = new Intent(
										"com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								downloadAndPlayIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
										selectedItem.uri);
								downloadAndPlayIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
								downloadAndPlayIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT",
										pendingIntent);
								// start service, don't bind
								startService(downloadAndPlayIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();

						} else {
							Toast
									.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
						}
					}
				} else {
					return true;
				}
			}
		} else if (groupId == MENU_PLAYLIST_PLAY_GROUP || groupId == MENU_PLAYLIST_RESUME_GROUP) {
			// Play and resume both go through playTrack, which starts the play action at that row.
			playTrack(id);

			getEventName();
			getActivityTitleForAnalytics();

		} else if (groupId == MENU_PLAYLIST_RESET_GROUP) {
			// Reset rewinds the service only when the row is its current track in this list; with
			// a bound cache service the track's stored progress becomes 0 in either case. Rows
			// redraw only when one of these happened.
			boolean audioCacheUpdated = false;

			if (audioService == null || playlist == null) {
				return true;
			} else if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				audioService.resetPosition();

				if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
				}
				audioCacheUpdated = true;
			} else if (audioCacheService != null) {
				audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
				audioCacheUpdated = true;
			}

			if (audioCacheUpdated) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Order matters: the layout manager is set before refreshPlaylistView creates the adapter,
	 * restored state is read before the playlist decision uses foundState, and the launch intent's
	 * autoplay row is read before any list becomes ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257209_activity_title);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			// The controls stub is replaced by radio_controls; if inflation returns nothing, the
			// stub is hidden.
			controls.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id given in its layout.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only while still null, and each gets this activity as its
		// listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Later methods read this view's adapter directly, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		// LayoutManager must be set before setting Adapter

		recyclerView.setLayoutManager(layoutManager);

		// init theme
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// foundState becomes true when the bundle shows an open info dialog or a pending fetch;
		// then the saved list is requested with max age 0 instead of 86,400,000 ms (86400 × 1000,
		// which fits in an int before widening to long).
		boolean foundState = false;
		// restore previous state if it exists
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			foundState = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			gettingTrackInfo = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (gettingTrackInfo != null) {
				foundState = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		// read launch arguments
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is sent; the receiver
		// installs the list when that broadcast arrives.
		if (!(Radio257209_PlaylistManager.isLoadingOrExpanding(this))) {
			// Playlist.isExpandable decides from the track types and files arrays whether the list
			// must come from the manager; if not, it is built right here from the same arrays.
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Radio257209_track_types,
							R.array.Radio257209_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				boolean ignoreCache = false;
				if (showingTrackInfo || foundState) {
					ignoreCache = true;
				}

				// accept a saved playlist up to one day old unless state was restored
				long maxAgeMillis = 86400 * 1000;
				if (ignoreCache) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// The same id is given in expandPlaylist, so both ways of building the list label
				// it alike.
				String playlistId = "Radio257209/radio_playlist_964184_650123_257209";
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = playlistId;
				builder = builder.addTracks(
								this,
								R.array.Radio257209_track_files,
								R.array.Radio257209_track_titles,
								R.array.Radio257209_track_descriptions,
								R.array.Radio257209_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// Only on a first creation are the flags recomputed; after recreation the restored
			// values stand, and the spinner resumes while expansion is still running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257209_track_types, R.array.Radio257209_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio257209_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the color from the toolbar theme; onToolbarSwatchReady
		// calls it again later with a swatch color.
		applyThemeColor(-1);
	}

	/**
	 * Builds the two dialogs the first time showDialog asks for them; onPrepareDialog fills them
	 * each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can find its
				// children; both the OK button and cancelling clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				return builder.create();
			case DIALOG_GET_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels a running fetch and forgets the track; with no
				// task running the listener does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share action is shown as an icon when enabled and removed otherwise. The refresh entry
	 * exists only when refreshNeeded; refreshItem is captured here so the spinner methods can
	 * reach it, and a spinner requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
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

	/**
	 * A running fetch is cancelled and the service reference dropped before super; onStop releases
	 * the bindings and receivers.
	 */
	@Override
	public void onDestroy() {
		// stop metadata task
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll row before re-expanding. The repeat entries fall to super when
	 * there is no list. The shuffle entries leave handled false, so super.onOptionsItemSelected
	 * runs for them after the mode is set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;

		switch (id) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				handled = true;
				saveScroll();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			case R.id.repeat_mode_off:
				if (playlist == null) {
					break;
				}
				handled = true;
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist == null) {
					break;
				}
				handled = true;
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist == null) {
					break;
				}
				handled = true;
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				break;
			case R.id.share:
				handled = true;

				// Prefers the service's text, skipping the no-track message, plus its track's
				// shareable URI; without a service track, the local current row's text; and if
				// still empty, the app name.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, title);
						}
					}

					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null) {
						if (nowPlayingItem.hasShareableUri()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += nowPlayingItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					String appName = AppUtils.getAppName(this, appNameResId);
					nowPlaying = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);

				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopAudioIntent);
				}
				break;
			default:
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the scroll row, player state and current index whenever the screen goes to the
	 * background, and clears the retained flag.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScroll();
		activityRetained = false;
	}

	/**
	 * For the info dialog, artist, album, year, shoutcast and description each have a heading, a
	 * divider and a text view shown only when the value is non-empty; the title falls back to
	 * track_has_no_title. For the spinner, it starts the metadata fetch for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {

					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null) {
							if (trackInfoTitle.length() > 0) {
								title = trackInfoTitle;
							}
						}
						titleTextView.setText(title);
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posted so the scroll runs after the text has been laid out; the
								// offset is 0 for a fresh dialog or the saved value after
								// recreation.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}

				}
				break;
			case DIALOG_GET_TRACK_INFO_PROGRESS:
				// Live streams are queried with StreamInfoTask unless the locator equals
				// lastBadHtml, in which case the dialog opens at once with empty shoutcast data.
				// Asset tracks are read from an asset file descriptor, other tracks by locator
				// through RemoteInfoTask. Each result listener is given this activity and the
				// track.
				final AudioItem track = gettingTrackInfo;

				if (track != null) {
					if (track.type.isLiveStream()) {
						if (isNewTrackInfo(track.uri)) {
							gettingTrackInfo = track;
							StreamInfoTask.ResultListener metadataListener = new Radio257209ResultListener(this, track);
							final StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
							metadataTask = streamInfoTask;

							streamInfoTask.execute(track.uri);
						} else {
							showTrackInfo(track, ShoutcastInfo.empty());
						}
					} else { // not stream
						gettingTrackInfo = track;

						final TrackInfoCallback metadataListener = new Radio257209TrackInfoCallback(this, track);

						if (track.isAsset()) {
							final AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
							metadataTask = assetInfoTask;
							try {
								String filename = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed to the asset name; for
								// example folder "audio" and locator "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);

								assetInfoTask.execute(assetFileDescriptor);
							} catch (IOException ex) {
								// When the asset cannot be opened, the info dialog still opens,
								// posted to the main handler, with no shoutcast data.
								ex.printStackTrace();

								metadataTask = null;
								gettingTrackInfo = null;
								if (mainHandler != null) {
									Runnable showInfoRunnable = new Runnable() {
										@Override
										public void run() {
											showTrackInfo(track, null);
										}
									};
									mainHandler.post(showInfoRunnable);
								}
							}
						} else {
							final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataListener);
							metadataTask = remoteInfoTask;
							remoteInfoTask.execute(track.uri);
						}
					}
				} else {
					// With no track to fetch, the spinner is removed on a later main-loop turn
					// instead of inside this callback.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
			// The spinner case falls through to here, which only breaks.
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code picks the sound type, and pendingTrackPosition supplies the playlist
		// position stored earlier. A denial or an empty result sets nothing.
		switch (requestCode) {
			case SET_RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including those handed to super.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Only for expandable lists: an EXPANDED status triggers a fresh expansion and a SAVED status
	 * a load from the saved file; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus currentStatus = Radio257209_PlaylistManager.getStatus(this);
			if (currentStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (currentStatus == PlaylistStatus.SAVED) {
				// accept a saved playlist up to one day old
				loadPlaylist(86400 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the dialog only while it is showing; otherwise no offset is
	 * written and onCreate restores 0. The track being fetched is written only when set, so the
	 * bundle lacks that key when no fetch is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, refreshAnimating);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Each receiver field is null after onStop, so every start registers one fresh instance of
	 * each. The player service is bound with a START intent carrying player type 3.
	 */
	@Override
	public void onStart() {
		super.onStart();

		Intent intent = null;

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
			// serviceBinding is set before bindService, so another onStart while this connection
			// is pending does not bind again.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.lanlevan.podcast.Radio257209.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.lanlevan.podcast.Radio257209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.lanlevan.podcast.Radio257209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.lanlevan.podcast.Radio257209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.lanlevan.podcast.Radio257209.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
		// show; the cache's broadcasts redraw the rows.
		if (!cacheServiceBound) {
			bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Before the first connection audioService is null and this does nothing, and
		// onServiceConnected calls it again. After a stop and restart audioService is still set,
		// so the title and time update at once.
		updateNowPlaying();
	}

	/**
	 * Runs in this order: save an expandable list unless the manager is saving or expanding,
	 * cancel cache work, unbind both services, unregister every receiver, stop progress ticks and
	 * blinking, then drop cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio257209_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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

		// The progress ticks stop here; updateNowPlaying posts them again on the next start.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// The blinking stops; onServiceConnected starts it again after a restart while paused.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Nulling trackTitleView also makes updateNowPlaying write the title again on the next
		// start, since it sets the title only while that field is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A toolbarColor of -1 means the swatch had no color and the controls background stays; the
	 * accent value is passed to applyThemeColor as its theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout llView = (LinearLayout)findViewById(R.id.music_controls);
			if (llView != null) {
				llView.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 resolves the text color from the toolbar theme; a theme that does not resolve leaves the
	 * previous color. accentColor is recomputed on each call. The play, pause and stop icons are
	 * tinted with SRC_IN, which keeps only their shape, and the title and time text get the same
	 * color.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int themeAttrsId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttrsId != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrsId));
			}
		} else {
			this.themeColor = themeColor;
		}
		accentColor = this.themeColor;
		int themeAttrsId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeAttrsId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttrsId), this.themeColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.themeColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.themeColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes a max age
	 * of 0 when state was restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.lanlevan.podcast.Radio257209.PlaylistManager.action.LOAD", null, this,
				Radio257209_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257209_playlist.json");
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Checks run in order: storage mounted, list present, valid position, not a live stream, and
	 * for ringtones a phone type. Each failure shows its own toast; success hands the track,
	 * folder and type to SetRingtoneService.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}

				if (track != null) {
					if (track.type.isLiveStream()) {
						// getRingtoneTypeName throws for any value other than the three
						// RingtoneManager types, and only those reach here from this class.
						Toast
								.makeText(
										this,
										getString(R.string.unable_to_set_live_stream,
												getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast
					.makeText(
							this,
							getString(R.string.unable_to_set_no_external_storage,
									getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the service, the local list and the preferences; commit writes
	 * synchronously. A null or empty msg, as the menu paths pass, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				String modeText = newMode.name();
				editor.putString(PREF_REPEAT_MODE, modeText);
				editor.commit();
			}
		}

		if (msg != null) {
			if (msg.length() > 0) {
				showToast(msg);
			}
		}
	}

	/**
	 * The pending fields are stored first because the rationale dialog and
	 * onRequestPermissionsResult read them later. With storage permission already granted, the
	 * sound is set at once and the fields cleared. The rationale dialog's OK requests with
	 * pendingRequestCode; any other button or a cancel clears the request.
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the SET_* code, so
								// onRequestPermissionsResult maps the answer back to a sound type.
								ActivityCompat
										.requestPermissions(
												Radio257209.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat
						.requestPermissions(this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			switch (requestCode) {
				case SET_RINGTONE_REQUEST_CODE:
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_REQUEST_CODE:
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_REQUEST_CODE:
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Stores the request, then asks through a dialog whether to open the system screen that lets
	 * this package modify system settings; the answer returns in onActivityResult with
	 * WRITE_SETTINGS_REQUEST_CODE. Cancel or dismissal clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.lanlevan.podcast"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Sets the mode on the local list and on the service's list, which may be another object or
	 * the same one adopted in onServiceConnected, then persists it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
		}

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				String modeText = newMode.name();
				editor.putString(PREF_PLAYLIST_MODE, modeText);
				editor.commit();
			}
		}

		if (msg != null) {
			if (msg.length() > 0) {
				showToast(msg);
			}
		}
	}

	/**
	 * The view is looked up on first use and kept until onStop.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is not found, so the text still survives recreation
	 * through the bundle.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Pause replaces Play only when playing is true and the service holds this list; for example
	 * playing=true for another list still shows Play.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by whichButton.
	 */
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced on each call; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Clears the fetch fields at once, then does all view work in a Runnable on mainHandler, so
	 * callers need not be on the main thread. With shoutcast data the title gets the stream's
	 * current song after two line breaks; artist, album and year are always blanked, so those
	 * sections stay hidden.
	 */
	void showTrackInfo(final AudioItem track,
							   final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		gettingTrackInfo = null;
		if (mainHandler != null) {
			Runnable showInfoRunnable = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);

					String newLine = System.getProperty("line.separator");

					String shoutcastText = "";

					// Compared by identity with ShoutcastInfo.empty(), so only that instance
					// counts as no data.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo
							.empty()) {
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + newLine + newLine
									+ shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}

						// A status of 0 reads as offline and any other value as online; the five
						// lines are joined with the system line separator.
						shoutcastText += getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners,
								shoutcastInfo.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = track.title;
					}

					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfo(track.uri);
				}
			};
			mainHandler.post(showInfoRunnable);
		}
	}

	/**
	 * Throws IllegalArgumentException for any other type value.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		String thisAction = "Radio";

		return thisAction.toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager with a track-less list carrying this screen's id and modes, then sends the
	 * resource array ids and file name so the manager expands and saves the list. The spinner runs
	 * until an EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lanlevan.podcast.Radio257209.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio257209_PlaylistManager.class);
		String playlistId = "Radio257209/radio_playlist_964184_650123_257209";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = playlistId;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio257209_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257209_track_files);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257209_track_titles);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257209_track_descriptions);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257209_track_types);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257209_playlist.json");
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call, otherwise swaps in the current list, then restores the
	 * scroll row. Once list and service both exist it consumes an autoplay request: the launch
	 * row, or row 0 when autoPlayPending, played only if the service is stopped or paused on
	 * another list. Example: autoPlayTrack 3 while the service plays another list leaves playback
	 * alone but still resets autoPlayTrack to -1.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio257209);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScroll();

		if (playlist != null && audioService != null) {
			boolean samePlaylist = false;

			if (autoPlayTrack >= 0) {
				Playlist nowPlaying = audioService.getPlaylist();
				samePlaylist = playlist.isSamePlaylist(nowPlaying);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist nowPlaying = audioService.getPlaylist();
				samePlaylist = playlist.isSamePlaylist(nowPlaying);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The local index is set before the service gets the list, so the service receives it already
	 * pointing at the row. trackTitleView is dropped so updateNowPlaying rewrites the title; when
	 * the service is not bound, the play intent doubles as the bind intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

		// The track comes from the adapter; when it has no item at that position nothing is sent
		// to the service, though the local index was already set.
		AudioItem track = (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;

		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio257209.this, audioService.getClass());
				playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);

				startService(playIntent);
				trackTitleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Before API 23 the permission needs no user grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		if (telephonyManager != null) {
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	/**
	 * A null locator counts as not new.
	 */
	private boolean isNewTrackInfo(String locator) {
		if (locator != null) {
			if (!locator.equals(lastBadHtml)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The stored name is turned into a path by the cache service; without a bound service, or with
	 * an empty name, the file counts as absent.
	 */
	private boolean isFileCachedPath(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * Playing here means the service holds a playlist with the same identity as this screen's list
	 * (isSamePlaylist), not that audio is sounding. A paused or stopped service on this list still
	 * counts. Receivers and buttons use it to ignore events about other lists.
	 */
	private boolean isPlaylistPlaying() {
		boolean isPlaying = false;

		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					isPlaying = true;
				}
			}
		}

		return isPlaying;
	}

	/**
	 * The PREF_NAME file, separate from the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only media is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The list is passed through the manager's static setCurrentPlaylist before the SAVE intent,
	 * which carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lanlevan.podcast.Radio257209.PlaylistManager.action.SAVE", null, this,
				Radio257209_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257209_playlist.json");
		Radio257209_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void saveScroll() {
		if (layoutManager != null) {
			// NO_POSITION means no row is completely visible, and row 0 is stored instead. These
			// values go to the activity's own preferences, not to the PREF_NAME file used for modes.
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == RecyclerView.NO_POSITION) {
				scrollIndex = 0;
			}

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, scrollIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * With no stored row, scrolls to row 0.
	 */
	private void restoreScroll() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int scrollIndex = pref.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	/**
	 * The stored preference wins; valueOf throws on a name that is no longer a constant and never
	 * returns null, so the fallbacks run only when nothing is stored: the local list's mode, then
	 * the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		String modeText = getPrefs().getString(PREF_PLAYLIST_MODE, null);
		if (modeText != null) {
			mode = Playlist.ShuffleMode.valueOf(modeText);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Acts only when the service holds this list. Without a track only the time resets; with one,
	 * the title is written only while trackTitleView is null, the time shows the position or 0:00
	 * when it is -1, and the buttons follow isPlaying.
	 */
	private void updateNowPlaying() {
		if (audioService != null) {
			if (isPlaylistPlaying()) {
				if (!audioService.hasTrack()) {
					setTimeText("0:00");
				} else {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					// Progress ticks start one second later, and progressUpdater reposts itself
					// while playback continues. An earlier post is removed first, so only one
					// chain runs.
					if (audioService.isPlaying()) {
						// setTimeText above has just looked up timeCurrentView, so the tick chain
						// normally starts here.
						if (timeCurrentView != null) {
							timeCurrentView.removeCallbacks(progressUpdater);
							if (seekBar != null) {
								seekBar.removeCallbacks(progressUpdater);
							}
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The only place that looks up seekBar; other code updates the bar only after this has run.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * The service is read through the binder's serviceRef; the null checks below cover a null
	 * result.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();
			if (audioService != null) {
				if (isPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
			}

			if (playlist != null && audioService != null) {
				// figure out if we need to update service playlist
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// With a non-empty service list of the same identity, the screen adopts the
				// service's list object, so later changes on either side reach both. With an empty
				// or missing service list, the local list is handed to the service. A non-empty
				// list of another identity is left alone.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// The launch row plays only if the service is stopped or paused on another list.
				// Unlike refreshPlaylistView, autoPlayPending here plays row 0 without those
				// checks.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// audioService keeps its last value, so isPlaylistPlaying still sees it until onDestroy
		// clears it.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Does nothing until setTimeText has found the time view.
	 */
	private void stopBlinkAndShowTime() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The switch to the shared cache file is made before the per-screen file name goes to
	 * requestMergeAndDelete; audioCacheService is used without a null check, so the binder must
	 * yield a service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchToCache("audio_cache.dat");

			audioCacheService.requestMergeAndDelete("Radio257209_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each tick flips the time view; starting with timeVisible false, the first tick hides it and
	 * the next shows it. stopBlinkAndShowTime and onStop force it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (timeVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					timeVisible = !timeVisible;
				}
			}
		});

	/**
	 * Updates the seek bar when it exists, otherwise only the text, and reposts itself a second
	 * later on the same view while the service plays. A position of -1 shows 0:00, and ProgressBar
	 * clamps setProgress(-1) to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * While the menu entry does not exist yet, refreshAnimating stays true so onCreateOptionsMenu
	 * starts the spinner later; once expanded, the flag is cleared.
	 */
	private void startRefreshAnimation() {
		refreshAnimating = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
	}

	/**
	 * Always clears the pending flag, with or without a menu entry.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}
}
