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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is the adapter's row-click and context-menu listener as well as the click listener
 * for the play, pause and stop buttons, so taps on rows and on the controls all arrive at methods
 * of this class.
 */
public class Radio257210 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	// Dialog ID values
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * DIALOG_TRACK_INFO_REMOTE is the progress dialog shown while metadata is fetched; its
	 * onPrepareDialog starts the fetch, and the result removes it and shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO_REMOTE = 3;

	// Analytics tracking program category value
	private static final String TRACKER_TYPE_AUDIO = "Radio";

	private static boolean enabled = true;

	/**
	 * Registered in onStart for the cache service's status, download, delete and load broadcasts,
	 * and unregistered in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			// Every row shows its track's cache record, so any change redraws them all.
			if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}

	}
	// end AudioCacheServiceReceiver

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			// Broadcasts about another playlist playing in the shared service are dropped, so this
			// screen's controls and rows follow only its own playlist.
			if (!isCurrentPlaylistActive())
				return;
			if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
				// state changed
				// -------------
				String stateString
						= data.getStringExtra("com.lanlevan.podcast.extra.STATE");
				data.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to hold the exact name of a PlayerState; an
				// unknown name throws IllegalArgumentException and a missing extra throws
				// NullPointerException.
				switch (AudioService.PlayerState.valueOf(stateString)) {
				case Stopped:
					{
						// The seek bar is looked up again because onStop clears the field; the
						// lookup can still give null when the layout has no seek bar, and the null
						// checks below allow for that.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						// The blink timer is stopped and the time view forced visible, so that a
						// stop arriving in the middle of a blink does not leave the time hidden.
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no-track placeholder,
						// which is left on screen.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;
				case Preparing:
					{
						// While the track loads, the service's now-playing text is shown at once
						// and the pause button replaces play, since playback is about to begin.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
					}
					break;
				case Playing:
					{
						// updatePlaybackUi restarts the one-second progressUpdater chain, which is
						// what moves the time text and seek bar during playback.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					{
						// Paused starts the blink timer; each tick flips blinkVisible and toggles
						// the time view, until a later state stops the timer and forces the view
						// visible again.
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
					}
					break;
				default:
					break;
				}
				// update state in PlaylistAdapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Each row shows per-track state drawn from the playlist and player, so every
				// state change redraws all rows.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
				// position changed
				if (seekBar != null) {
					// The position is used directly as the seek bar progress and formatted for the
					// time text; a broadcast without the extra reads as position 0.
					int position = data.getIntExtra(
							"com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					// Without a seek bar only the time text moves.
					int position = data.getIntExtra(
							"com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = data.getStringExtra(
						"com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track placeholder; otherwise, while the
				// player is stopped and some title other than the placeholder is showing, the text
				// is blanked to agree with the Stopped handling above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlayerState
							.Stopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
				return;
			} else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title; any other error text replaces it in the
				// title view.
				String errorMessage =
						data.getStringExtra(
								"com.lanlevan.podcast.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
		// onReceive
		
	}
	// end AudioServiceReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Reconciles a freshly loaded or expanded playlist with the one the service already holds,
		 * then gives it to the service. With no playlist in the service the new one is simply
		 * handed over; when the service holds a different playlist nothing is changed; when it
		 * holds this playlist, the current index and player state are carried over. It returns
		 * early without a bound service or a playlist.
		 */
		private void setupFromManager(Playlist playlist) {
			Radio257210 activity = Radio257210.this;
			if (activity.audioService == null || playlist == null)
				return;
			Playlist existing = activity.audioService.getPlaylist();
			if (existing != null) {
				Playlist.prepare();
				// Both callers assign activity.playlist to this same playlist before calling, so
				// this compares the service's playlist with the new one.
				if (!existing.matches(activity.playlist)) {
					boolean samePlaylist = existing.isSamePlaylist(playlist);
					// A different playlist in the service is left alone and this returns before
					// setPlaylist, so loading here does not take over playback started elsewhere.
					if (!samePlaylist)
						return;
					// The service's own index is trusted only if it still points at the item
					// actually being played; otherwise that item is searched in the new list,
					// first as an item and then by uri, leaving -1 when it is absent.
					int currentIndex = existing.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(
							existing.getItem(currentIndex),
							activity.audioService.getCurrentItem())) {
						currentIndex = -1;
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(
										currentItem.uri);
							}
						}
					}
					// An index of -1 or outside the list is not applied, so the new playlist keeps
					// the current index it came with.
					if (playlist.isValidIndex(currentIndex))
						playlist.setCurrentIndex(currentIndex);
				}
				// The player state is copied so rows of the new playlist show what the service is
				// doing now.
				playlist.playerState = activity.audioService.getState();
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.playerType = 3;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanlevan.podcast.Radio257210.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				Radio257210 activity = Radio257210.this;
				// samePlaylist is computed before activity.playlist is replaced, so it compares
				// the service's playlist with the old one; a service without a playlist counts as
				// the same, and without a bound service it stays false.
				boolean samePlaylist = false;
				if (activity.audioService != null)
					samePlaylist = activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist()
									.isSamePlaylist(activity.playlist);
				// Repeat is set to OFF on every load, while the shuffle mode comes from
				// getPlaylistMode, that is the saved preference first.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = activity.getPlaylistMode();
				Playlist playlist =
						Radio257210_PlaylistManager.getCurrentPlaylist();
				// When the manager has no current playlist the broadcast is ignored and the UI is
				// not refreshed.
				if (playlist == null)
					return;
				activity.playlist = playlist;
				activity.playlist.repeatMode = repeatMode;
				activity.playlist.shuffleMode = shuffleMode;
				setupFromManager(activity.playlist);
				activity.setupPlaylistView();
				// The reconciled playlist is written back through the manager right after loading.
				activity.savePlaylist();
				// samePlaylist can only be true with a bound service, so the service gets the new
				// playlist object here even when setupFromManager returned before handing it over.
				if (samePlaylist) {
					activity.audioService.setPlaylist(
							activity.playlist);
					activity.audioService.playerType = 3;
				}
				activity.updatePlaybackUi();
				if (activity.audioService != null
							&& activity.isCurrentPlaylistActive()) {
					AudioService.PlayerState playerState =
							activity.audioService.getState();
					// The view rebuild above does not restart the blink, so a player paused on
					// this playlist starts it again here.
					switch (playerState) {
					case Paused:
						if (activity.blinkTimer == null)
							break;
						activity.blinkTimer.start();
						break;
					default:
						break;
					}
				}
			} else if ("com.lanlevan.podcast.Radio257210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// start task to expand the playlist
				Radio257210.this.expandPlaylist();

			} else if ("com.lanlevan.podcast.Radio257210.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as a load, except that no save is started here, because
				// expandPlaylist already asks the manager to save after expanding.
				Radio257210 activity = Radio257210.this;
				boolean samePlaylist = false;
				if (activity.audioService != null)
					samePlaylist = activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist()
									.isSamePlaylist(activity.playlist);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = activity.getPlaylistMode();
				Playlist playlist =
						Radio257210_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.repeatMode = repeatMode;
					activity.playlist.shuffleMode = shuffleMode;
					setupFromManager(activity.playlist);
					activity.setupPlaylistView();
					if (samePlaylist) {
						activity.audioService.setPlaylist(
								activity.playlist);
						activity.audioService.playerType = 3;
					}
				}
				// Runs whether or not a playlist arrived, so every expansion result ends the
				// refresh spinner started by expandPlaylist.
				activity.stopRefreshAnimation();
			} else if ("com.lanlevan.podcast.Radio257210.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.lanlevan.podcast.Radio257210.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String stringStatus = intent.getStringExtra(
						"com.lanlevan.podcast.PlaylistManager.extra.STATUS");
				// valueOf throws when the STATUS extra names no PlaylistStatus constant.
				if (stringStatus != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(
								stringStatus);
					switch (status) {
					// Only an expansion failure needs handling here: it ends the refresh spinner,
					// which otherwise would keep running because no PLAYLIST_EXPANDED follows.
					case ERROR_EXPANDING:
						Radio257210.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}

	}
	// end PlaylistManagerReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}
	// end SetRingtoneReceiver

	/**
	 * Brings the cache states of the playlist items in line with the
	 * cached files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground and onPostExecute read the activity's
		 * playlist, services and list through it without a null check.
		 */
		Radio257210 activity;

		/**
		 * Walks each playlist item and rewrites its cache record to match the files and the
		 * player: saved entries whose file is gone lose the saved flag, downloaded entries become
		 * saved or drop back to NONE, queued entries start downloading when connected, and PLAYING
		 * or STREAMING marks move to the item the service is actually on. The return value tells
		 * onPostExecute whether any record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null
					&& activity.cacheService != null) {
				// Queued downloads are started only while NetworkState reports a connection;
				// otherwise they stay queued for a later pass.
				boolean autoDownload = NetworkState
						.isConnected();
				if (activity.audioService != null) {
					boolean samePlaylist =
							activity.playlist.isSamePlaylist(
								activity.audioService
								.getPlaylist());
					// When the service is on another playlist, the empty item is taken as current,
					// so no item of this playlist counts as current.
					AudioItem currentItem =
							samePlaylist
								? activity.audioService
									.getCurrentItem()
								: AudioItem
									.empty();
					int i, n = activity.playlist
							.size();
					// isCancelled is checked on every pass, so cancelling the task in onStop ends
					// the walk early.
					for (i = 0; i < n
							&& !isCancelled();
							i += 1) {
						AudioItem item =
								activity.playlist
								.getItem(i);
						if (item == null)
							continue;
						String itemKey = item.uri;
						boolean isCurrent =
								item
								.isSameAs(currentItem);
						if (activity.cacheService
								.isCached(itemKey)) {
							CacheItem cacheItem =
									activity
									.cacheService
									.getCacheItem(
										itemKey);
							// A saved entry whose file is no longer found loses its saved flag.
							if (cacheItem.saved) {
								// item is saved to the
								// external cache
								boolean cacheFound =
										false;
								if (activity.cacheService != null) {
									if (cacheItem.fileName != null
											&& cacheItem.fileName
											.length() > 0) {
										// A record without a file name has no path to check and
										// counts as missing.
										String filePath = activity.cacheService
										    .getCachedFilePath(
												cacheItem.fileName);
										cacheFound = new File(
												filePath).exists();
									}
								}
								if (!cacheFound) {
									activity.cacheService
											.setItemSaved(itemKey,
													false);
									changed = true;
								}
								// end save item found
							} else {
								// item is cached
								// only
								if (cacheItem.state == CacheItem.CacheState
										.DOWNLOADED) {
									boolean cacheFound =
											false;
									if (activity.cacheService != null) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName
												        .length() > 0) {
											String filePath = activity.cacheService
											        .getCachedFilePath(cacheItem.fileName);
											cacheFound = new File(filePath)
													.exists();
										}
									}
									// A finished download whose file exists is marked saved, and
									// one whose file is gone goes back to NONE; either way the
									// record changed.
									if (cacheFound)
										activity.cacheService
											.setItemSaved(itemKey,
													true);
									else
										activity.cacheService
												.setItemStatus(
                                                    itemKey,
                                                    CacheItem.CacheState.NONE);
									changed = true;
								}
							}
							CacheItem.CacheState cacheState =
									cacheItem.state;
							// A queued item starts downloading only if it is downloadable and not
							// a live stream, since a live stream has no end to download.
							if (autoDownload &&
									cacheState
									== CacheItem.CacheState
									.QUEUED) {
								if (item.isDownloadable()
										&& !item.type.isLiveStream())
									activity.cacheService
											.startDownload(
												item.uri);
							} else {
								// not downloading
								if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState ==
										CacheItem.CacheState
										.STREAMING) {
									// A PLAYING or STREAMING mark on anything but the service's
									// current item of this playlist is left over from earlier
									// playback and becomes STOPPED.
									if (!samePlaylist ||
											!isCurrent) {
										activity
												.cacheService
												.setItemStatus(
													itemKey,
													CacheItem.CacheState
														.STOPPED);
										changed =
												true;
									}
								}
							}
							// end cached
						}
						// The service's current item is marked STREAMING or PLAYING while playing
						// and PAUSED while paused; in any other player state its record is left as
						// it is.
						if (samePlaylist && isCurrent) {
							// current item
							if (activity.audioService
									.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService
											.setItemStatus(
												itemKey,
												CacheItem.CacheState
													.STREAMING);
									changed =
											true;
								} else {
									activity.cacheService
											.setItemStatus(
												itemKey,
												CacheItem.CacheState
													.PLAYING);
									changed =
											true;
								}
							} else if (activity
									.audioService
							            .isPaused()) {
								activity.cacheService
										.setItemStatus(
												itemKey,
												CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player only the file checks run, and playback marks are not
					// touched.
					int i, n = activity.playlist
							.size();
					for (i = 0; i < n
							&& !isCancelled();
							i += 1) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String itemKey = item.uri;
						if (activity.cacheService
								.isCached(itemKey)) {
							CacheItem cacheItem =
									activity
									.cacheService
									.getCacheItem(
										itemKey);
							if (cacheItem.saved) {
								// item is saved to the
								// external cache
								boolean cacheFound =
										false;
								if (activity.cacheService != null) {
									if (cacheItem.fileName != null
											&& cacheItem.fileName
											.length() > 0) {
										String filePath = activity.cacheService
										    .getCachedFilePath(
												cacheItem.fileName);
										cacheFound = new File(
												filePath).exists();
									}
								}
								if (!cacheFound) {
									activity.cacheService
											.setItemSaved(
												itemKey,
												false);
									changed = true;
								}
							} else {
								// item is cached
								// only
								if (cacheItem.state != CacheItem.CacheState
										.DOWNLOADED)
									continue;
								// Only records in DOWNLOADED reach this point; the others skip to
								// the next item.
								boolean cacheFound =
										false;
								if (activity.cacheService != null) {
									if (cacheItem.fileName != null
											&& cacheItem.fileName
											.length() > 0) {
										String filePath = activity.cacheService
										    .getCachedFilePath(
									            cacheItem.fileName);
										cacheFound = new File(
												filePath).exists();
									}
								}
								if (cacheFound)
									activity.cacheService
											.setItemSaved(
												itemKey,
												true);
								else
									activity.cacheService
											.setItemStatus(
												itemKey, CacheItem.CacheState
													.NONE);
								changed = true;
								// end save item found
							}
							// end cached
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.cacheService == null)
					return changed;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean updateDisplay = (Boolean) result;
			if (isCancelled())
				return;
			// Rows are redrawn only when some record changed and the list view still exists.
			if (updateDisplay) {
				if (activity.recyclerView == null)
					return;
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * -1 means not looked up yet; onCreate fills it once, and the share texts use it to name the
	 * app when there is nothing else to say.
	 */
	int appNameResId = -1;
	/**
	 * Taken from the primary toolbar swatch and used as the background of the music controls.
	 */
	private int toolbarAccentColor;
	/**
	 * The playlist shown on this screen; when the service connects holding the same playlist, this
	 * field is switched to the service's object, so index and mode changes made here reach
	 * playback directly.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;

	/**
	 * Builds the share text for one item and wraps it in the listening_to string. A titled item
	 * gives the title, then artist, album and year in parentheses joined by commas, then the uri
	 * if it is shareable; an untitled item gives its uri alone, and a null item an empty text.
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title == null || item.title.length() == 0) {
				if (item.uri != null
						&& item.uri.length() > 0)
					text = item.uri;
			} else {
				text = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				boolean hasAlbum = false;
				if (album != null && album.length() > 0)
					hasAlbum = true;
				boolean hasYear = false;
				if (year != null && year.length() > 0)
					hasYear = true;
				// The parentheses are added only when at least one of the three parts is present,
				// so a bare title gets no empty "()".
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum)
							text = text + ", " + album;
						if (hasYear)
							text = text + ", " + year;
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear)
							text = text + ", " + year;
					} else if (hasYear)
						text = text + year;
					text = text + ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	// end buildNowPlayingText(AudioItem)
	
	private void expandPlaylist() {
		// Asks the playlist manager service to rebuild the playlist from the track resource arrays
		// and save it afterwards; the outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent(
				"com.lanlevan.podcast.Radio257210.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio257210_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio257210/radio_playlist_964184_650123_257210";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// A playlist carrying only the id, source, modes and owner class is handed to the manager
		// before the service starts, giving the expansion its target settings.
		Radio257210_PlaylistManager
			.setCurrentPlaylist(
				builder.build());
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257210_track_files);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257210_track_titles);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257210_track_descriptions);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257210_track_types);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
				"Radio257210_playlist.json");
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The spinner keeps running until the expanded or error broadcast calls
		// stopRefreshAnimation.
		startRefreshAnimation();
	}
	// end expandPlaylist()
	
	private SharedPreferences getAudioPreferences() {
		// Shuffle and repeat modes live in this named preferences file, apart from the activity's
		// own preferences that hold the list position.
		return getSharedPreferences("com.lanlevan.podcast.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Asks the manager to load the saved JSON playlist with a maximum age in milliseconds; callers
	 * pass 86400000 (one day) or 0. The answer returns as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.lanlevan.podcast.Radio257210.PlaylistManager.action.LOAD", null,
				this,
				Radio257210_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
				"Radio257210_playlist.json");
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * The view is found on first use; when the layout has no such view the call does nothing.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}
	
	/**
	 * statusText is stored even when no title view exists, so the latest title is saved with the
	 * instance state and restored in onCreate.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(titleText);
	}

	/**
	 * Play and pause are shown one at a time; pause appears only when playing and this screen's
	 * playlist is the service's, so playback of another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	// end updatePlayPauseButtons(boolean)

	private void updatePlaybackUi() {
		// Refreshes title, time and buttons from the service, but only while this screen's
		// playlist is active in it.
		if (audioService != null && isCurrentPlaylistActive()) {
			if (audioService.hasTrack()) {
				// The title is written here only when the view field is empty, which happens after
				// onStop or playTrack clear it; otherwise the broadcasts keep it current.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				// getPosition gives -1 when there is no position, which is shown as 0:00.
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// progressUpdater reposts itself every 1000 ms while playing; this starts that
				// chain, after removing an earlier post so only one chain runs.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					if (seekBar != null)
						seekBar.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	// end updatePlaybackUi()

	private void showToast(String message) {
		// One Toast object is created lazily and reused for every later message, with only its
		// text changed.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	// end showToast(String)

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// The mode goes to this screen's playlist, the service's playlist and the PLAYLIST_MODE
		// preference, so getPlaylistMode and the next playlist load see the same value.
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference synchronously before the toast is shown.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	// end setPlaylistMode(ShuffleMode, String)

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Unlike the shuffle mode, repeat reaches the service through setRepeatMode rather than by
		// editing the service's playlist object.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	// end setRepeatMode(RepeatMode, String)

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart through its which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	// end showConfirmDialog(String, OnClickListener, OnCancelListener)
	
	private void applyToolbarColors(int textColor) {
		// -1 means no color was given: the icon color is then the text color of the toolbar theme,
		// and keeps its previous value when no toolbar theme is set.
		if (textColor == -1) {
			int toolbarTheme = 
					ThemeUtils.resolveAttribute(this,
						R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this,
							toolbarTheme));
			}
		} else {
			toolbarIconColor = textColor;
		}
		// The swatch starts as the icon color and becomes the theme's accent color when a toolbar
		// theme exists.
		toolbarSwatch = toolbarIconColor;
		int toolbarTheme = 
				ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarSwatch = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, toolbarTheme),
					toolbarIconColor);
					
		}
		// Play, pause, stop and the two text views all take the icon color; SRC_IN tints each
		// icon's shape with it.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(toolbarIconColor,
					PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(toolbarIconColor,
					PorterDuff.Mode.SRC_IN);
		TextView textView =
				(TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarIconColor);
		textView =
				(TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarIconColor);
		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(toolbarIconColor,
					PorterDuff.Mode.SRC_IN);
	}
	// end applyToolbarColors()
	
	private Playlist.ShuffleMode getPlaylistMode() {
		// Sources in order: the saved PLAYLIST_MODE preference, then this screen's playlist, then
		// the service, then SEQUENTIAL; a saved name that is not a ShuffleMode constant makes
		// valueOf throw.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null)
			mode = Playlist.ShuffleMode.valueOf(modeName);
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else {
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	// end getPlaylistMode()

	private boolean isCurrentPlaylistActive() {
		// True only with a bound service whose playlist isSamePlaylist matches this screen's; most
		// UI updates here are gated on it.
		if (audioService == null)
			return false;
		if (playlist == null)
			return false;
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isNewHtml(String html) {
		// True for any non-null value other than the one TrackInfoResultListener.onError stored in
		// lastBadHtml, letting onPrepareDialog skip a repeat stream fetch for that value.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Called by TrackInfoResultListener when the stream info arrives and by onPrepareDialog with
	 * empty info. It clears the pending fetch, then on the UI thread through handler removes the
	 * progress dialog and opens the info dialog with the item's title and description plus, when
	 * present, the stream's song title and status lines. Without a handler nothing is shown.
	 */
	void getTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler == null)
			return;
		handler.post(new Runnable() {
			public void run() {
				removeDialog(DIALOG_TRACK_INFO_REMOTE);
				String shoutcastText;
				// Empty info leaves only the item's title; otherwise the stream's song title
				// follows after a blank line, and the status text lists online state, listeners,
				// peak, maximum and bitrate on separate lines.
				if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
					trackInfoTitle = item.title;
					shoutcastText = "";
				} else {
					String separator =
						System.getProperty(
							"line.separator");
					trackInfoTitle = item.title;
					if (shoutcastInfo.getSongTitle().length() > 0) {
						trackInfoTitle +=
							separator + separator + shoutcastInfo.getSongTitle();
					}
					// A status of 0 reads as offline and any other value as online.
					String currentStatus = getString(
							shoutcastInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline);
					String currentListeners = getString(
							R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners,
							shoutcastInfo.uniqueListeners);
					String peakListeners = getString(
							R.string.metadata_peak_listeners,
							shoutcastInfo.peakListeners);
					String maxListeners = getString(
							R.string.metadata_max_listeners,
							shoutcastInfo.maxListeners);
					String bitrate = getString(
							R.string.metadata_bitrate,
							shoutcastInfo.bitrate);
					shoutcastText = currentStatus + separator + currentListeners
							+ separator + peakListeners
							+ separator + maxListeners
							+ separator + bitrate;
				}
				trackInfoShoutcast = shoutcastText;
				// Artist, album and year are blanked so that values from an earlier track do not
				// show in the dialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.uri);
			}
		});
	}
	// end getTrackInfo(AudioItem, ShoutcastInfo)

	private Runnable progressUpdater = new Runnable() {
		
		// Each run reads the position, updates the seek bar and time text, and while still playing
		// posts itself again after 1000 ms, so the chain stops on its own once playback ends.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					// Without a seek bar the next run is posted through currentTimeView, which
					// updatePlaybackUi checked before starting the chain.
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
					
				}
			}
		}
	};
	// end progressUpdater

	private void playTrack(int position) {
		// Moves the playlist to the row, hands the playlist to the service and starts it with the
		// play action and TRACK_INDEX. When the service is not bound it binds again and
		// onServiceConnected refreshes the UI; when bound, the UI is refreshed at once.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// Nothing plays when the adapter has no item for this position.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent playIntent =
						new Intent(audioService
						.getPlayAction(),
						null, this,
						audioService.getClass());
				playIntent.putExtra(
					"com.lanlevan.podcast.extra.TRACK_INDEX",
					position);
				startService(playIntent);
				// Clearing the title view field makes updatePlaybackUi look it up again and write
				// the new track's title.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent,
							playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	// end playTrack(int)
	
	private void setRingtoneOrSound(int position, int type) {
		// Checks run in order: external storage mounted, playlist present, valid item, not a live
		// stream, and for ringtones a phone radio; the first failure shows a toast and returns. If
		// all pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
		// type.
		if (!isExternalStorageMounted()) {
			// no external storage
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
					Toast.LENGTH_LONG)
				.show();
			return;
		}
		if (playlist == null) {
			// no playlist
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG)
				.show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position)
				? playlist.getItem(position)
				: null;
		if (item == null) {
			// no item
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG)
				.show();
			return;
		}
		if (item.type.isLiveStream()) {
			// live streams can't be downloaded
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG)
				.show();
			return;
		}
		// Only the ringtone type needs a phone; notification and alarm sounds still go through on
		// devices without one.
		if (!hasCellularPhone() && type == RingtoneManager
				.TYPE_RINGTONE) {
			// WiFi-only device
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG)
				.show();
			return;
		}
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra(
				"com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM",
				item);
		serviceIntent.putExtra(
				"com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		serviceIntent.putExtra(
				"com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE",
				type);
		startService(serviceIntent);
	}
	// end setRingtoneOrSound(int, int)
	
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.lanlevan.podcast.Radio257210.PlaylistManager.action.SAVE", null,
				this,
				Radio257210_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
				"Radio257210_playlist.json");
		// The manager reads the playlist from its static current slot, so the slot is set before
		// the SAVE service start, whose intent names only the file.
		Radio257210_PlaylistManager
			.setCurrentPlaylist(playlist);
		startService(intent);
	}
	// end savePlaylist()

	private void restoreListPosition() {
		// Scrolls to the first fully visible row stored by saveListPosition, or to the top when
		// none was stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		int listIndex = prefs.getInt(PREFS_KEY_LISTINDEX, 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(listIndex);
	}
	// end restoreListPosition()
	
	private void saveListPosition() {
		if (layoutManager == null)
			return;
		// NO_POSITION means no row is fully visible, for example with an empty list, and is stored
		// as 0.
		int index = layoutManager
				.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putInt(PREFS_KEY_LISTINDEX, index);
		// The player state and current track index are stored alongside the scroll position.
		if (playlist != null) {
			editor.putString(PREFS_KEY_PLAYERSTATE,
				playlist.playerState
					.name());
			editor.putInt(PREFS_KEY_CURRENTTRACK,
				playlist.getCurrentIndex());
		}
		editor.commit();
	}
	// end saveListPosition()
	
	private void setupPlaylistView() {
		// Creates the adapter on first call and later swaps its playlist, restores the scroll
		// position, and may start playback: a requested autoPlayTrack, or track 0 when
		// refreshPending is set. Playback starts only when the service is stopped or paused on
		// another playlist, so audio that is playing is not cut off.
		if (recyclerView == null)
			return;
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist,
					R.layout.audio_list_row_radio257210));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			restoreListPosition();
			// Without a service the autoplay request stays pending; onServiceConnected acts on it
			// once the service binds.
			if (playlist == null || audioService == null)
				return;
			if (autoPlayTrack >= 0) {
				boolean samePlaylist =
						playlist.isSamePlaylist(
						audioService.getPlaylist());
				boolean playerInactive = audioService
					.isStopped();
				boolean otherPlaylistPaused =
						audioService.isPaused() &&
						!samePlaylist;
				if (playerInactive || otherPlaylistPaused)
					playTrack(autoPlayTrack);
				// The request is used up even when playback was skipped, so onServiceConnected
				// does not retry it later.
				autoPlayTrack = -1;
				refreshPending = false;
			} else if (refreshPending) {
				boolean samePlaylist =
						playlist.isSamePlaylist(
							audioService.getPlaylist());
				boolean playerInactive = audioService
						.isStopped();
				boolean otherPlaylistPaused =
						audioService.isPaused() &&
						!samePlaylist;
				if (playerInactive || otherPlaylistPaused)
					// play first track
					playTrack(0);
				refreshPending = false;
			}
	}
	// end setupPlaylistView()

    // implementation of View.OnClickListener
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		// Play re-sends this playlist to the service and starts its current index, or index 0 when
		// there is no playlist.
		if (id == R.id.play) {
			// Play
			// ====
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent =
						new Intent(audioService
						.getPlayAction(),
						null, this,
						audioService.getClass());
				int index = 0;
				if (playlist != null)
					index = playlist.getCurrentIndex();
				playIntent.putExtra(
					"com.lanlevan.podcast.extra.TRACK_INDEX",
					index);
				playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE",
					3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause
			// =====
			if (audioService != null) {
				Intent pauseIntent =
						new Intent(audioService
						.getPauseAction(),
						null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			// Stop
			// ====
			if (audioService != null) {
				Intent stopIntent =
						new Intent(audioService
						.getStopAction(),
						null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Prev
			// ====
			if (isCurrentPlaylistActive()) {
				Intent prevIntent =
						new Intent(audioService
						.getPreviousAction(),
						null, this,
						audioService.getClass());
				startService(prevIntent);
			} else {
				// When another playlist is active in the service, previous and next only move this
				// playlist's current index and redraw the rows, leaving playback untouched.
				if (playlist != null) {
					playlist.previous();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
						.show();
					return;
				}
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.next) {
			// Next
			// ====
			if (isCurrentPlaylistActive()) {
				Intent nextIntent =
						new Intent(audioService
						.getNextAction(), null, this,
						audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
						.show();
					return;
				}
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode
					.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = playlist != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
			// cycle starts from OFF.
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
	// end onClick(View)

	private void startRefreshAnimation() {
		// Before the menu exists there is no refresh item, so refreshAnimating records the request
		// and onCreateOptionsMenu starts the animation once the item is found.
		boolean needsRefresh = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			needsRefresh = false;
		}
		refreshAnimating = needsRefresh;
	}
	// end startRefreshAnimation()

	private void stopRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshAnimating = false;
	}
	// end stopRefreshAnimation()

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257210_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return TRACKER_TYPE_AUDIO;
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
		return themeHelper.isReachable(this, "material");
	}

    @Override
	protected boolean isToolbarEnabled() {
        return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchPrimary, int swatchBackground) {
		// A primary swatch of -1 leaves the controls background unchanged; the background swatch
		// is passed on as the text color, where -1 again falls back to the toolbar theme.
		if (swatchPrimary != -1) {
			toolbarAccentColor = swatchPrimary;
			LinearLayout layout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarAccentColor);
		}
		applyToolbarColors(swatchBackground);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with the grant, the stored ringtone request
		// continues to the storage permission step; without it, the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Both values must still be set; the dialog's decline and cancel paths reset them
				// to -1.
				if (pendingType != -1 && pendingPosition != -1) {
					setRingtoneWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	// end onActivityResult(int, int, Intent)
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	// end onBackPressed()

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257210_activity_title);
		// The controls placeholder is replaced by the radio controls layout; NO_ID leaves the
		// inflated root's own id in place, and a failed inflate hides the placeholder.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// The layout manager is kept in a field because the scroll position is saved and restored
		// through it.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1)
			appNameResId = AppUtils.getAppNameResId(this);
		boolean trackInfoPending;
		// A recreated activity restores the track-info dialog fields, title, refresh flags and
		// expandable flag saved by onSaveInstanceState; a saved pending remote item also counts as
		// track info in progress.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// Autoplay from the launching intent is read only on a fresh start, so recreating the
		// activity does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// When the manager is not already loading or expanding, an expandable playlist is loaded
		// from its saved file, with a maximum age of 0 while track info is showing or pending and
		// 86400000 ms otherwise, and a fixed playlist is built directly from the resource arrays
		// and shown at once.
		if (!Radio257210_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257210_track_types,
					R.array.Radio257210_track_files);
			if (playlistExpandable) {
				// needRefresh keeps the refresh menu item, which only expandable playlists offer.
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio257210/radio_playlist_964184_650123_257210";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Radio257210_track_files,
						R.array.Radio257210_track_titles,
						R.array.Radio257210_track_descriptions,
						R.array.Radio257210_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				setupPlaylistView();
			}
		} else {
			// While the manager is busy, the flags are recomputed on a fresh start and the spinner
			// resumes if an expansion is running; the result is expected through
			// PlaylistManagerReceiver once onStart registers it.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257210_track_types,
						R.array.Radio257210_track_files);
			}
			if (Radio257210_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 makes applyToolbarColors take its colors from the toolbar theme until a swatch
		// arrives through onToolbarSwatchReady.
		applyToolbarColors(-1);
	}
	// end onCreate(Bundle)

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	// end onDelayedAdLoad()
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a managed dialog is shown. For the info dialog it fills each section from
		// the trackInfo fields, hiding the heading, underline and text of empty sections; for the
		// remote dialog it starts the fetch whose result replaces it.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// trackInfoView comes from onCreateDialog, and the dialog is filled only while
			// showingTrackInfo is set.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
					textView.setText(getString(R.string.track_has_no_title));
				} else {
					textView.setText(trackInfoTitle);
				}
			}
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				View underline = trackInfoView.findViewById(
						R.id.shoutcast_line);
				if (underline != null)
					underline.setVisibility(View.GONE);
				View heading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				View underline = trackInfoView.findViewById(
						R.id.shoutcast_line);
				if (underline != null)
					underline.setVisibility(View.VISIBLE);
				View heading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				View underline = trackInfoView.findViewById(
						R.id.artist_line);
				if (underline != null)
					underline.setVisibility(View.GONE);
				View heading = trackInfoView.findViewById(
						R.id.artist_heading);
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				View underline = trackInfoView.findViewById(
						R.id.artist_line);
				if (underline != null)
					underline.setVisibility(View.VISIBLE);
				View heading = trackInfoView.findViewById(
						R.id.artist_heading);
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				View underline = trackInfoView.findViewById(
						R.id.album_line);
				if (underline != null)
					underline.setVisibility(View.GONE);
				View heading = trackInfoView.findViewById(
						R.id.album_heading);
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				View underline = trackInfoView.findViewById(
						R.id.album_line);
				if (underline != null)
					underline.setVisibility(View.VISIBLE);
				View heading = trackInfoView.findViewById(
						R.id.album_heading);
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				View underline = trackInfoView.findViewById(
						R.id.year_line);
				if (underline != null)
					underline.setVisibility(View.GONE);
				View heading = trackInfoView.findViewById(
						R.id.year_heading);
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				View underline = trackInfoView.findViewById(
						R.id.year_line);
				if (underline != null)
					underline.setVisibility(View.VISIBLE);
				View heading = trackInfoView.findViewById(
						R.id.year_heading);
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				View underline = trackInfoView.findViewById(
						R.id.description_line);
				if (underline != null)
					underline.setVisibility(View.GONE);
				View heading = trackInfoView.findViewById(
						R.id.description_heading);
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			} else {
				View underline = trackInfoView.findViewById(
						R.id.description_line);
				if (underline != null)
					underline.setVisibility(View.VISIBLE);
				View heading = trackInfoView.findViewById(
						R.id.description_heading);
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new description text has been
						// laid out, restoring the position saved across recreation.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_REMOTE:
			// get track info from remote source
			final AudioItem item = pendingItem;
			// Without a pending item there is nothing to fetch, and the dialog is removed through
			// the handler rather than inside its own prepare call.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_REMOTE);
						}
					});
				}
				break;
			}
			// Live streams fetch stream info through StreamInfoTask unless their uri equals
			// lastBadHtml, in which case the info dialog opens with empty stream info.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					pendingItem = item;
					// TrackInfoResultListener holds this activity and item; the task is kept in
					// infoTask so dialog cancel and onDestroy can cancel it.
					StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoResultListener(this, item));
					infoTask = streamTask;
					streamTask.execute(new String[]{item.uri});
				} else {
					getTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {
				pendingItem = item;
				// Files use TrackInfoCallback: tags found fill title, album, artist and year,
				// while a null result falls back to the item's title with empty album, artist and
				// description.
				TrackInfoCallback infoCallback = new TrackInfoCallback() {

					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						pendingItem = null;
						infoTask = null;
						removeDialog(DIALOG_TRACK_INFO_REMOTE);
						if (trackInfo != null) {
							trackInfoTitle = trackInfo.title;
							trackInfoAlbum = trackInfo.album;
							trackInfoArtist = trackInfo.artist;
							trackInfoYear = trackInfo.year;
							trackInfoDescription = item.description;
						} else {
							trackInfoTitle = item.title;
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoDescription = "";
						}
						trackInfoShoutcast = "";
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}

				};
				// Asset paths are built as "folder/uri" when the playlist has a folder, for
				// example "music/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					infoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							fileName = folder + "/" + fileName;
						AssetFileDescriptor afd = getAssets()
								.openFd(fileName);
						assetTask.execute(new AssetFileDescriptor[]{afd});
					} catch (IOException e) {
						// If the asset cannot be opened, the info dialog still opens with the
						// item's title and description.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_REMOTE);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
								
							});
						}
					}
				} else {
					// Any item that is neither a live stream nor an asset is read from its uri by
					// RemoteInfoTask.
					RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
					infoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
				}
			}
			break;
		}
	}
	// end onPrepareDialog(int, Dialog)
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the toolbar with its icon when enabled, and removed from
		// the menu otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(
					R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
						R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept only when the refresh action applies; a refresh requested before the
		// menu existed starts animating here.
		if (needRefresh) {
			refreshItem = menu.findItem(
					R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	// end onCreateOptionsMenu(Menu)
	
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			// infoTask can't reference current activity
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		// audioService is dropped here rather than in onStop, so after a stop and restart the
		// field still holds the service and onStart's updatePlaybackUi can use it before the new
		// bind completes.
		audioService = null;
		super.onDestroy();
	}
	// end onDestroy()
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result = false;
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		// The shuffle items do not set result, so super.onOptionsItemSelected also receives them.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			result = true;
			if (audioService != null) {
				Intent stopIntent =
						new Intent(audioService
						.getStopAction(),
						null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.share:
			// With a track loaded in the service, the text uses its now-playing text unless that
			// is the no-track placeholder, plus the current item's uri when shareable; otherwise
			// it describes this playlist's current item. An empty result falls back to a line
			// naming the app.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(
							R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.hasShareableUri()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + track.uri;
				}
			} else {
				// only show current item
				if (playlist != null && playlist.getCurrentIndex() != -1)
					text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppUtils.getAppName(this,
							appNameResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					text);
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first because the expanded playlist is shown through
			// setupPlaylistView, which restores the saved position.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}
	// end onOptionsItemSelected(MenuItem)
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	// end onPrepareOptionsMenu(Menu)
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo, so the saved state records
						// the dialog as closed and onPrepareDialog stops refilling it.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
					
				});
			dialog = builder.create();
			break;
		case DIALOG_TRACK_INFO_REMOTE:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running fetch and drops the pending item;
			// with no task running, the dialog simply closes.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_REMOTE);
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
	// end onCreateDialog(int)
	
	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, and configRetained is cleared;
		// onRetainCustomNonConfigurationInstance sets it during a configuration change.
		saveListPosition();
		configRetained = false;
	}
	// end onPause()
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code given by setRingtoneWithPermission names the sound type; a grant
		// resumes the stored position, and the stored request is cleared whatever the outcome.
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_RINGTONE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_RINGTONE_PERMISSION_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingPosition = -1;
	}
	// end onRequestPermissionsResult(int, String[], int[])
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to an expandable playlist refreshes it according to the manager's last
		// status: EXPANDED expands again and SAVED reloads with a one-day maximum age; any other
		// status leaves it.
		if (Radio257210.this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio257210_PlaylistManager
					.readStatus(Radio257210.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	// end onRestart()
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	// end onRestoreInstanceState(Bundle)
	
	@Override
	public void onResume() {
		super.onResume();
	}
	// end onResume()
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pending remote item, the track-info dialog contents and the refresh and
		// expandable flags that onCreate reads back.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while it shows; otherwise no
		// scroll value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", Radio257210.this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	// end onSaveInstanceState(Bundle)

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding prevents a second bind while one is already in progress;
		// onServiceConnected then sets serviceBound.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent =
					new Intent("com.lanlevan.podcast.audio.action.START",
					null, this,
					AudioService.class);
			bindIntent.putExtra(
					"com.lanlevan.podcast.extra.PLAYER_TYPE",
					3);
			bindService(bindIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created only while its field is null, and onStop nulls the fields, so
		// every start registers exactly one fresh set.
		if (audioServiceReceiver == null) {
			String[] actions = new String[]{
					"com.lanlevan.podcast.broadcast.STATE_CHANGED",
					"com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"com.lanlevan.podcast.broadcast.POSITION_CHANGED",
					"com.lanlevan.podcast.broadcast.TRACK_CHANGED",
					"com.lanlevan.podcast.broadcast.ERROR"
			};
			IntentFilter filter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; i += 1) {
				filter.addAction(actions[i]);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			String[] actions = new String[] {
					"com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET",
					"com.lanlevan.podcast.SetRingtoneService.ERROR"
			};
			IntentFilter filter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; i += 1) {
				filter.addAction(actions[i]);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			String[] actions = new String[] {
					"com.lanlevan.podcast.Radio257210.PlaylistManager.broadcast.PLAYLIST_LOADED",
					"com.lanlevan.podcast.Radio257210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"com.lanlevan.podcast.Radio257210.PlaylistManager.broadcast.PLAYLIST_SAVED",
					"com.lanlevan.podcast.Radio257210.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"com.lanlevan.podcast.Radio257210.PlaylistManager.broadcast.ERROR"
			};
			IntentFilter filter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; i += 1) {
				filter.addAction(actions[i]);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
		// show; the cache's broadcasts redraw the rows.
		if (!cacheBound) {
			bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Refreshing here updates the UI at once when audioService is still set from an earlier
		// start; a first bind refreshes in onServiceConnected instead.
		updatePlaybackUi();
	}
	// end onStart()
	
	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, since an expansion saves afterwards anyway.
		if (playlistExpandable && !Radio257210_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The bindings and receivers set up in onStart are released here, each followed by
		// resetting its flag or field so the next start sets it up again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress updates stop here; updatePlaybackUi posts them again on the next start.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// The blinking stops; onServiceConnected starts it again after a restart while paused.
		if (blinkTimer != null)
			blinkTimer.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
		// Cleared view fields make the next start look the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	// end onStop()

	private int toolbarIconColor = -536870913;
	private int toolbarSwatch = -536870913;

	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True from a bindService call until onStop resets it after unbinding.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean configRetained;
	private boolean needRefresh;
	private boolean refreshAnimating;
	/**
	 * The ringtone, notification and alarm entries are added to the row menu only when these flags
	 * are true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Request code of a ringtone, notification or alarm request waiting on a permission step; -1
	 * when none is waiting.
	 */
	private int pendingType = -1;
	/**
	 * Playlist row of that waiting request; -1 when none.
	 */
	private int pendingPosition = -1;
	/**
	 * True while the info dialog is open; saved across recreation so the dialog is refilled from
	 * the trackInfo fields.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Row to play from the launching intent; -1 when none, and set back to -1 once acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text given to setTrackTitle, compared against the no-track placeholder and saved across
	 * recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private boolean serviceBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshItem;
	private Toast toast = null;
	/**
	 * Item whose metadata the remote dialog fetches; set before showDialog and cleared when the
	 * fetch reports back or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch, kept so dialog cancel and onDestroy can cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * Value stored by TrackInfoResultListener.onError for error codes -1 and -3; isNewHtml
	 * compares item uris against it, and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	private CacheSyncTask cacheTask;
	private CacheBinding cacheBinding;
	/**
	 * Vertical scroll of the info dialog, saved on recreation and reapplied after its text is set.
	 */
	int trackInfoScrollY;
	protected RecyclerView recyclerView;
	private AudioCacheService cacheService;
	/**
	 * When set, the next setupPlaylistView or service connection plays track 0.
	 */
	private boolean refreshPending;
	private static ParentChecker themeHelper =
			new ParentChecker();

	private ServiceConnection playerConnection = new ServiceConnection() {

		// implementation of ServiceConnection
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service, which may yield null; the checks
			// below allow for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isCurrentPlaylistActive()) {
					AudioService.PlayerState state = audioService.getState();
					switch (state) {
					case Paused:
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist =
						audioService.getPlaylist();
				// Three cases: a service without tracks takes this playlist; a service holding the
				// same playlist replaces this screen's copy so both share one object and the
				// adapter shows it; a service on another playlist keeps playing it and this screen
				// keeps its own.
				if (servicePlaylist == null ||
						servicePlaylist.size() == 0) {
					// service playlist not set
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// take over the service's copy of this playlist
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter =
												(PlaylistAdapter)
												recyclerView
												.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Here a pending autoplay or refresh plays without checking the player state,
				// unlike setupPlaylistView, which first requires a stopped player or another
				// playlist paused.
				if (autoPlayTrack >= 0) {
					// start playing requested track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					// play first track
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing serviceBound makes onStop skip unbinding and lets playTrack bind again;
			// audioService keeps its last value.
			serviceBound = false;
		}
	};
	/**
	 * Flipped on each blink tick: the time view is shown when it was true and hidden when it was
	 * false.
	 */
	private boolean blinkVisible = false;
	/**
	 * The handler belongs to the thread that creates the activity, so runnables posted from task
	 * callbacks run on that thread.
	 */
	private final Handler handler = new Handler();
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private int displayRotation = -1;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache service is switched to the shared cache file, then given this screen's own
			// cache file through requestMergeAndDelete.
			cacheService.switchToCache("audio_cache.dat");
			cacheService.requestMergeAndDelete(
					"Radio257210_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};
	// end AudioCacheService connection

	@Override
	public void onItemClick(int position) {
		// RecyclerView.NO_POSITION is -1, so clicks on rows without a position are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	// end onPlaylistItemClick(int)

	@Override
	public void onCreateItemContextMenu(ContextMenu menu,
			int position) {
		// Each entry carries the row position as its item id, which onContextItemSelected reads
		// back, while the group id picks the action.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, matching the check in setRingtoneOrSound.
		if (ringtoneEnabled && hasCellularPhone())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	// end onPlaylistItemContextMenu(ContextMenu, int)

	// onActivityResult request code of the write settings screen
	private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// context menu group of the track info item
	private final static int GROUP_ID_TRACK_INFO = 6;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// -1 is not a row position, so such an item goes to the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		// Each sound entry goes straight to the storage permission step when settings can be
		// written, and otherwise first asks for the write-settings grant, remembering the request
		// in pendingType and pendingPosition.
		case 1:
			// Ringtone
			// ========
			if (!ringtoneEnabled)
				break;
			if (canWriteSettings())
				setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION_RINGTONE, position);
			else
				requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION_RINGTONE, position);
			break;
		case 2:
			// Notification
			// ============
			if (!notificationEnabled)
				break;
			if (canWriteSettings())
				setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION_NOTIFICATION, position);
			else
				requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION_NOTIFICATION, position);
			break;
		case 3:
			// Alarm
			// =====
			if (!alarmEnabled)
				break;
			if (canWriteSettings())
				setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION_ALARM, position);
			else
				requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION_ALARM, position);
			break;
		case 4:
			// Share
			// =====
			if (!shareEnabled)
				break;
			// The share text for the chosen row comes from buildNowPlayingText, falling back to a
			// line naming the app when it is empty.
			Intent shareIntent = null;
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				String msg;
				if (track != null) {
					msg = buildNowPlayingText(track);
					if (msg.length() == 0) {
						msg = getString(R.string.listening_to,
								AppUtils.getAppName(this,
									appNameResId));
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null)
				startActivity(shareIntent);
			break;
		// Builds a PendingIntent that plays this row of this playlist through AudioService,
		// carrying a manager load intent so the playlist can be reloaded, and passes it with the
		// download request as the autoplay intent; without a bound cache service the same request
		// is sent by intent.
		case 11:
			// Enqueue
			// =======
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
					// Each PendingIntent takes its own request code from RequestCodes.next, so
					// getService returns one carrying these extras rather than an earlier matching
					// one with flags 0.
					int requestCode = RequestCodes.next();
					String listId = playlist.id;
					Intent playIntent =
							new Intent("com.lanlevan.podcast.audio.action.PLAY",
										null, Radio257210.this,
							AudioService.class);
					playIntent.putExtra(
											"com.lanlevan.podcast.extra.TRACK_INDEX",
											position);
					playIntent.putExtra(
										"com.lanlevan.podcast.extra.PLAYER_TYPE",
										3);
					playIntent.putExtra(
										"com.lanlevan.podcast.extra.PLAYLIST_ID",
										listId);
					playIntent.putExtra(
											"com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
											Radio257210_PlaylistManager.getActionPrefix());
					String title = audioItem.title;
					// An empty title is treated like a missing one and the TITLE extra is left
					// out.
					if (title == null || title.isEmpty())
						title = null;
					if (title != null) {
						playIntent.putExtra(
								"com.lanlevan.podcast.extra.TITLE",
								title);
					}
					Intent loadServiceIntent =
						Radio257210_PlaylistManager.createLoadIntent(Radio257210.this,
							"Radio257210_playlist.json");
					PendingIntent loadIntent =
						PendingIntent.getService(
							Radio257210.this,
							RequestCodes.next(),
							loadServiceIntent,
							0);
					playIntent.putExtra(
					    "com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
					    loadIntent);
					PendingIntent cachePlayIntent =
							PendingIntent.getService(
								Radio257210.this,
								requestCode,
								playIntent, 0);
					if (cachePlayIntent != null) {
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri, false, true,
									cachePlayIntent);
						} else {
							Intent enqueueIntent =
								new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							enqueueIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
								audioItem.uri);
							enqueueIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
							enqueueIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT",
								cachePlayIntent);
							startService(enqueueIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			break;
		case 12:
			// Download
			// ========
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
					// Without a bound cache service the download is requested by intent with
					// autoplay off; with one, it starts directly.
					if (cacheService == null) {
						Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
								audioItem.uri);
						cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
						startService(cacheIntent);
					} else {
						cacheService.startDownload(audioItem.uri);
						return true;
					}
				}
			}
			break;
		case 13:
			// Cancel Download
			// ===============
			if (playlist != null) {
				if (cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			// Play
			// ====
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the row is the current track of the playlist the service
		// holds.
		case 16:
			// Pause
			// =====
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrent(position)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent pauseIntent =
						new Intent(audioService
											.getPauseAction(),
											null, this,
											audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			// Stop
			// ====
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrent(position)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent stopIntent =
						new Intent(audioService
											.getStopAction(),
											null, this,
											audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Rewind resets the service position when the row is the one playing, and in both branches
		// sets the row's stored progress to 0 when a cache service is bound; rows are redrawn only
		// if something was reset.
		case 18:
			// Rewind
			// ======
			boolean cacheStart = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					if (cacheService != null) {
						cacheService.setItemProgress(
								playlist.getItemKey(position),
								0);
					}
					cacheStart = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(
							playlist.getItemKey(position),
							0);
					cacheStart = true;
				}
				if (cacheStart) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// Delete Cache
			// ============
			if (playlist != null) {
				// With a bound cache service the cached file is deleted directly; otherwise a
				// DELETE intent carries the item's uri to the service.
				if (cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.deleteCache(audioItem.uri);
					}
				} else {
					Intent cacheIntent =
							new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
								audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		// The item is handed to the remote dialog, whose onPrepareDialog starts the fetch and
		// later opens the info dialog.
		case GROUP_ID_TRACK_INFO:
			// Track Info
			// ==========
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(position);
				if (infoItem != null) {
					pendingItem = infoItem;
					showDialog(DIALOG_TRACK_INFO_REMOTE);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	// end onContextItemSelected(MenuItem)
	
	private static String getEventName() {
		String activityType = "Radio";
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * Keys in the activity's own preferences, written by saveListPosition; the list index is also
	 * read by restoreListPosition.
	 */
	private static final String PREFS_KEY_PLAYERSTATE = "playerState";
	private static final String PREFS_KEY_CURRENTTRACK
			= "currentTrack";
	private static final String PREFS_KEY_LISTINDEX = "listIndex";

	// permission request codes, also used to pick the sound type
	private static final int REQUEST_RINGTONE_PERMISSION_ALARM = 3;
	private static final int REQUEST_RINGTONE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_RINGTONE_PERMISSION_RINGTONE = 1;

	private boolean hasCellularPhone() {
		// Reports a phone only when the telephony service gives a phone type other than NONE; with
		// no telephony service it assumes one exists.
		TelephonyManager telManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			int phoneType = telManager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			// unknown phone type
			return true;
		}
	}
	// end hasCellularPhone()

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23, where the separate write-settings grant was
		// introduced.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			// in older versions, always returns true
			return true;
		}
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only or removed media fail the check.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	// end isExternalStorageMounted()
	
	private String getRingtoneTypeName(int type) {
		int resId;
		// Any type other than the three RingtoneManager types throws IllegalArgumentException, so
		// callers pass only those.
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	// end getRingtoneTypeName(int)
	
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		// The request is stored first so onActivityResult can continue it after the system
		// settings screen returns.
		pendingType = requestCode;
		pendingPosition = position;

		// request write settings permission
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the write-settings page for this app, whose result
					// arrives under REQUEST_WRITE_SETTINGS_PERMISSION.
					intent.setData(Uri.parse("package:com.lanlevan.podcast"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;
				default:
					// Declining clears the stored request.
					pendingType = -1;
					pendingPosition = -1;
					return;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}
	// end requestWriteSettingsPermission(int, int)
	
	private void setRingtoneWithPermission(int requestCode, int position) {
		// do ringtone setting:
		// check permissions
		pendingType = requestCode;
		pendingPosition = position;
		// Without the storage grant, a rationale dialog is shown first when the platform asks for
		// one, otherwise the system prompt opens directly; in both cases the request code is the
		// one onRequestPermissionsResult maps back to a sound type. With the grant, the sound is
		// set at once and the stored request cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingType still holds the request code stored above unless the
							// dialog was declined.
							ActivityCompat.requestPermissions(Radio257210.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;
						default:
							pendingType = -1;
							pendingPosition = -1;
							return;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION_RINGTONE:
			setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_RINGTONE_PERMISSION_NOTIFICATION:
			setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_RINGTONE_PERMISSION_ALARM:
			setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}
	// end setRingtoneWithPermission(int, int)

	static final class TrackInfoResultListener
			implements StreamInfoTask.ResultListener {
		/**
		 * As a static class it reaches the activity only through this field, which it keeps until
		 * the task ends or is cancelled.
		 */
		final Radio257210 radio;
		final AudioItem audioItem;

	    TrackInfoResultListener(Radio257210 radio, AudioItem audioItem) {
	        this.radio = radio;
	        this.audioItem = audioItem;
	    }

	    @Override
	    public final void onResult(ShoutcastInfo info) {
	        // Success goes to getTrackInfo, which posts the dialog change through the activity's
	        // handler.
	        radio.getTrackInfo(audioItem, info);
	    }

	    @Override
	    public final void onError(String html, int errorCode) {
	        // Only error codes -1 and -3 record the value, so other failures leave lastBadHtml
	        // unchanged and the next request fetches again.
	        if (errorCode == -3 || errorCode == -1) {
	            radio.lastBadHtml = html;
	        }
	    }
	}
}
