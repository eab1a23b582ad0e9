/*
 * Runs a radio-style playlist screen: a RecyclerView of tracks plus play, pause and stop controls
 * that drive a bound AudioService through start intents. The playlist is either built at once from
 * resource arrays or, when it can be expanded, requested from Radio257201_PlaylistManager, which
 * loads a JSON file or expands the arrays and answers by local broadcast; the result is handed
 * over through the manager's static current playlist. onStart binds the player and cache services
 * and registers four local receivers, and onStop undoes all of it, so every service field may be
 * null between those calls. Row context menus lead to track info dialogs, cache downloads and a
 * write-settings, then storage, permission chain that ends in SetRingtoneService.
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
 * Implements the adapter's click and context-menu callbacks itself, so the adapter built in
 * refreshPlaylistView reports row taps and long presses back to this class.
 */
public class Radio257201 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * These three values serve both as context-menu group ids and as permission request codes, so
   * onContextItemSelected and onRequestPermissionsResult match the same constants.
   */
  static final int RINGTONE_PERMISSION_REQUEST = 1;
  static final int NOTIFICATION_PERMISSION_REQUEST = 2;
  static final int ALARM_PERMISSION_REQUEST = 3;

  /**
   * Context-menu group ids; onContextItemSelected switches on the group id and reads the row
   * position from the item id.
   */
  static final int SHARE_LIST = 4;
  static final int GET_TRACK_INFO = 6;
  static final int CACHE_ADD = 11;
  static final int CACHE_DOWNLOAD = 12;
  static final int CACHE_CANCEL_DOWNLOAD = 13;
  static final int CACHE_GROUP = 14;
  static final int CACHE_PLAY = 15;
  static final int PAUSE_TRACK = 16;
  static final int STOP_TRACK = 17;
  static final int CACHE_SAVE_IN_LIBRARY = 18;
  static final int CACHE_REMOVE_FROM_LIBRARY = 19;

  /**
   * Managed dialog ids for showDialog; they live apart from the menu group ids, so the shared
   * value 2 does not clash with NOTIFICATION_PERMISSION_REQUEST.
   */
  protected static final int GET_INFO_DIALOG = 2;
  protected static final int PROGRESS_DIALOG = 3;
  /**
   * Request code for the system write-settings screen, checked in onActivityResult; it is kept
   * apart from the permission request codes 1 to 3.
   */
  static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Keys written by saveListPosition into the activity's own preferences, next to "listIndex".
   */
  private static final String CURRENT_TRACK = "currentTrack";
  private static final String PLAYER_STATE = "playerState";
  /**
   * Resource id of the app name, used in share fallback text; -1 until onCreate resolves it.
   */
  int appNameResId = -1;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Pending permission chain: which menu action (1 to 3) and which row started it, or -1 for none.
   * The write-settings and storage steps run asynchronously, so these fields carry the request
   * across dialogs, onActivityResult and onRequestPermissionsResult.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;

  /**
   * Taken from the service binder in playerConnection; null until connected and cleared only in
   * onDestroy, so it can still point at the service after onStop unbinds.
   */
  private AudioService audioService;
  /**
   * Taken from the binder in cacheConnection; null means the cache actions fall back to
   * startService intents.
   */
  private AudioCacheService audioCacheService;
  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Starting tint values, replaced in applyToolbarTheme once the toolbar theme is resolved.
   */
  private int textColor = -536870913;
  private int secondaryTextColor = -536870913;

  /**
   * serviceBound is set only by onServiceConnected, while bindRequested is set as soon as
   * bindService is called. onStart checks both so that a bind still pending is not issued twice;
   * onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean cacheBound;
  /**
   * Gate the ringtone, notification-sound, alarm and share entries both when the context menu is
   * built and when a choice is handled.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
   */
  private boolean shareMenuVisible = true;
  private CacheSyncTask cacheSyncTask;
  private CacheBinding cacheLoader;
  private View trackInfoView;

  /**
   * Contents of the track info dialog. They are filled by showTrackInfo or
   * TrackInfoLoadedCallback, read in onPrepareDialog and written to the saved state bundle, so an
   * open dialog shows the same text after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * URL compared in isNewHtml; when a live stream's URL equals it, onPrepareDialog skips the
   * stream fetch and shows the item with empty shoutcast info. It is restored from the saved state
   * bundle.
   */
  volatile String lastBadHtml;
  /**
   * Phase of the paused-time blink; each tick shows or hides the time view and then flips this
   * flag.
   */
  private boolean blinkVisible = false;

  /**
   * Item whose info is being fetched and the task fetching it; the progress dialog's cancel
   * listener and onDestroy cancel the task and clear both fields.
   */
  AudioItem pendingItem;
  MetadataTask pendingTask;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private String statusText;

  /**
   * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
   * failure paths of onPrepareDialog rely on this.
   */
  private final Handler uiHandler = new Handler();
  private int initialRotation = -1;

  /**
   * The list on screen. onServiceConnected may replace it with the service's own instance when
   * both are the same playlist, so index changes made here and in the service then act on one
   * object.
   */
  private Playlist playlist;
  private boolean playlistExpandable;
  private static boolean enabledByDefault = true;
  private boolean configRetained;
  /**
   * Shared helper consulted by isParentReachable.
   */
  private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

  /**
   * While the player is paused this makes the elapsed time blink; it is started on Paused and
   * stopped on every other state and in onStop, and each stop forces the view visible again.
   */
  private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and time text from the service position, with -1 shown as "0:00". It
   * reposts itself one second later only while the service is playing, so the loop ends by itself
   * on pause or stop. It posts on the seek bar when there is one and otherwise on the time view,
   * which is why onStop removes it from both.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getPosition();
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
          final int position = audioService.getPosition();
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
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action item, present only when needRefreshAction kept it in the menu;
   * showRefreshIndicator expands it into a progress view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh-indicator request made before the options menu existed; onCreateOptionsMenu
   * honours it once the item is found. It is saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh action stays in the options menu; true for playlists that can be expanded.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * Row to play once the service and playlist are both ready, taken from the launch intent's
   * "AutoPlayTrack" extra; -1 means none, and it is reset once used.
   */
  private int autoPlayTrack = -1;
  /**
   * Asks for row 0 to be played once the service and playlist are ready; onCreate clears it and
   * nothing in this class sets it to true.
   */
  private boolean playFirstOnConnect;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio257201_activity_title);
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
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Row tap handler; a negative position such as RecyclerView.NO_POSITION is ignored, otherwise
   * the row is played through playTrack.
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

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(RINGTONE_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(NOTIFICATION_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(ALARM_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(SHARE_LIST, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Builds share text as the title followed by the non-empty parts among album, artist and year in
   * brackets, then a space and the URI when it can be shared. For example title "Song", empty
   * album, artist "A" and year "1999" give "Song (A, 1999)". With no title only the URI is used,
   * and the result is always wrapped in the listening_to string.
   */
  private String describeNowPlaying(AudioItem audioItem) {
    String shareText = "";

    if (audioItem != null) {
      String title = audioItem.title;

      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean showAlbum = album != null && album.length() > 0;
        boolean showArtist = artist != null && artist.length() > 0;
        boolean showYear = year != null && year.length() > 0;

        if (showAlbum || showArtist || showYear) {
          title += " (";

          if (showAlbum) {
            title += album;

            if (showArtist) {
              title += ", " + artist;
            }

            if (showYear) {
              title += ", " + year;
            }
          } else if (showArtist) {
            title += artist;

            if (showYear) {
              title += ", " + year;
            }
          } else if (showYear) {
            title += year;
          }

          title += ")";
        }

        shareText = title;

        if (audioItem.hasShareableUri()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }

          shareText += audioItem.uri;
        }
      } else {
        String url = audioItem.uri;

        if (url != null && url.length() > 0) {
          shareText = audioItem.uri;
        }

      }
    }

    return getString(R.string.listening_to, shareText);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the system write-settings screen: if writing is now allowed, the stored chain
    // goes on to the storage permission step; otherwise the chain is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
          ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();

      // Play hands this playlist to the service and starts the current index, or 0 without a
      // playlist, through a play intent.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service is playing this playlist the service moves to the previous track;
        // otherwise only the local current index moves and the rows are redrawn to show it.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        // Same split as previous: the service advances when playing this playlist, else the local
        // index advances as a manual step.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between sequential and shuffle; any mode other than SEQUENTIAL counts as
        // shuffled and is turned off.
        Playlist.ShuffleMode mode = getPlaylistMode();

        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist or with
        // a null mode the cycle starts from OFF.
        Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        switch (mode) {
          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(mode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(mode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            setRepeatMode(mode, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position set in onCreateItemContextMenu; -1 marks an item that did
    // not come from a row menu and goes to the superclass.
    int position = item.getItemId();

    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      // Ringtone, notification and alarm choices share one chain: write-settings permission first
      // (asked through the system screen if missing), then the storage permission, then
      // setRingtoneFromTrack.
      case RINGTONE_PERMISSION_REQUEST:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(RINGTONE_PERMISSION_REQUEST, position);
          } else {
            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
          }
        }
        break;
      case NOTIFICATION_PERMISSION_REQUEST:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(NOTIFICATION_PERMISSION_REQUEST, position);
          } else {
            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
          }
        }
        break;
      case ALARM_PERMISSION_REQUEST:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(ALARM_PERMISSION_REQUEST, position);
          } else {
            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
          }
        }
        break;
      case SHARE_LIST:
        if (shareEnabled) {
          // Sends the row's description as plain text through the system chooser; when the item or
          // playlist is missing a toast is shown and nothing is sent.
          Intent intent = null;

          if (playlist != null) {
            AudioItem itemToShare = playlist.getItem(position);

            if (itemToShare != null) {
              String nowPlaying = describeNowPlaying(itemToShare);

              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
        break;
      case GET_TRACK_INFO:
        // Only stores the item and shows the progress dialog; onPrepareDialog for PROGRESS_DIALOG
        // starts the actual fetch.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(PROGRESS_DIALOG);
          }
        }
        break;
      case CACHE_ADD:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(position);

          // Live streams and items that are not downloadable are skipped.
          if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
            // Builds a PendingIntent that later plays this row through AudioService and gives it
            // to the cache so the finished download can start playback. Each PendingIntent takes a
            // fresh code from RequestCodes.next(), since PendingIntents with equal code and intent
            // filter data are matched to an existing one whose extras would be reused.
            final int requestCode = RequestCodes.next();
            final Playlist plList = playlist;
            final String nowPlaying = audioItem.title;
            final Intent svcIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this,
              AudioService.class);
            svcIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
            svcIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);

            if (plList != null) {
              svcIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", plList.id);
            }

            svcIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
              Radio257201_PlaylistManager.getPreferenceName());

            if (nowPlaying != null && !nowPlaying.isEmpty()) {
              svcIntent.putExtra("com.lanlevan.podcast.extra.TITLE", nowPlaying);
            }

            // Intent to reload the saved playlist file, wrapped so the service can rebuild the
            // playlist with this id and manager prefix if needed.
            final Intent loadIntent =
              Radio257201_PlaylistManager.createLoadIntent(this, "Radio257201_playlist.json");

            svcIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, svcIntent, 0);

            if (pendingIntent != null) {
              // With the cache service bound the download is queued directly; otherwise a DOWNLOAD
              // intent with AUTOPLAY true and the play PendingIntent starts the service.
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
              } else {
                Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                  this.getApplicationContext(), AudioCacheService.class);

                cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", pendingIntent);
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
      case CACHE_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
            // Plain download without autoplay: direct call when bound, else a DOWNLOAD intent with
            // AUTOPLAY false.
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                this.getApplicationContext(), AudioCacheService.class);

              cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        break;
      case CACHE_CANCEL_DOWNLOAD:
        // Cancelling needs the bound cache service; without it the choice does nothing.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case CACHE_PLAY:
      case CACHE_GROUP:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case PAUSE_TRACK:
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing, and they turn off auto start first.
        if (audioService != null && playlist != null) {
          boolean isPlayingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrent(position);

          if (isPlayingCurrentTrack) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());

            startService(pauseIntent);
          }
        }
        break;
      case STOP_TRACK:
        if (audioService != null && playlist != null) {
          boolean isPlayingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrent(position);

          if (isPlayingCurrentTrack) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());

            startService(stopIntent);
          }
        }
        break;
      case CACHE_SAVE_IN_LIBRARY:
        // Resets the stored playback progress of the row to 0. When the row is the track the
        // service is playing, the service position is reset too; the rows are redrawn only if
        // something changed.
        if (audioService != null && playlist != null) {
          boolean changed = false;

          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.resetPosition();

            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
            }

            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case CACHE_REMOVE_FROM_LIBRARY:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(position);

          // Deletes the cached copy directly when bound, else through a DELETE intent to the cache
          // service.
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null,
                this.getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    // Every handled group consumes the selection, even when its guard skipped the action.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio257201_activity_title);

    // Inflates the control bar into the stub; setInflatedId(View.NO_ID) lets the inflated layout
    // keep its own id, which is what onToolbarSwatchReady looks up as R.id.music_controls.
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);

      if (stub.inflate() == null) {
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppUtils.getAppNameResId(this);
    }

    boolean restoredShowInfo = false;
    boolean pendingInfo = false;

    // Restores the info dialog state, the last title and the refresh flags; a restored pendingItem
    // marks a fetch that was in progress, and restoredShowInfo and pendingInfo later change the
    // load age.
    if (savedInstanceState != null) {
      showingTrackInfo = restoredShowInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingItem != null) {
        pendingInfo = true;
      }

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
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    // Launch extras are read only on a fresh start, so recreation after rotation does not play the
    // track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstOnConnect = false;

    // If the manager is already loading or expanding, no new request is started and the result
    // arrives through PlaylistManagerReceiver. The expandable flag is computed here only on a
    // fresh start because otherwise it came from the bundle.
    if (Radio257201_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio257201_track_types,
          R.array.Radio257201_track_files);

        needRefreshAction = playlistExpandable;
      }

      if (Radio257201_PlaylistManager.isExpanding(this)) {
        showRefreshIndicator();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio257201_track_types,
        R.array.Radio257201_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age passed to the manager is one day, 60*60*24*1000 = 86,400,000 ms, or 0
        // when the info dialog was open or pending at recreation.
        loadPlaylist((restoredShowInfo || pendingInfo) ? 0 : 60 * 60 * 24 * 1000);
      } else {
        // Playlists that cannot be expanded are built at once from the resource arrays, with
        // shuffle taken from getPlaylistMode and repeat off.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257201/radio_playlist_964184_650123_257201";
        builder = builder.addTracks(this, R.array.Radio257201_track_files, R.array.Radio257201_track_titles,
          R.array.Radio257201_track_descriptions, R.array.Radio257201_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Screen rotation at creation is stored in initialRotation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      initialRotation = display.getRotation();
    }

    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs are created once and reused, with their contents filled in onPrepareDialog
    // on every showDialog.
    Dialog dialog = null;

    switch (id) {
      // OK and cancel both clear showingTrackInfo, so a closed dialog is not reopened from the
      // saved state.
      case GET_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this).
          inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).
          setCancelable(true).
          setView(trackInfoView).
          setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              showingTrackInfo = false;
            }
          }).
          setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          }).
          create();
        break;
      case PROGRESS_DIALOG:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
        // showDialog builds a fresh one.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(PROGRESS_DIALOG);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem item;

    // The share item is pinned to the toolbar with its icon when shareMenuVisible, otherwise
    // removed.
    if (shareMenuVisible) {
      item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Keeps the refresh item only for expandable playlists and, if a refresh began before the menu
    // existed, expands its indicator now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressWhenReady) {
        showRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancels any metadata fetch so its callback does not reach this activity after it is
    // destroyed.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // Repeat choices need a playlist to count as handled; shuffle choices do not set handled, so
    // they are also passed to the superclass.
    switch (item.getItemId()) {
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
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before the playlist is rebuilt, so the restore after
        // PLAYLIST_EXPANDED returns to the same row.
        saveListPosition();
        loadPlaylistFromResources();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      // Share text prefers the service's now-playing text unless it is the no_track placeholder,
      // adds the playing item's shareable URI, falls back to the local current item, and finally
      // to the app name.
      case R.id.share: {
        String nowPlaying = "";

        if (audioService != null && audioService.hasTrack()) {
          final String nowPlayingText = audioService.getNowPlayingText();

          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(
            getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, nowPlayingText);
          }

          final AudioItem playItem = audioService.getCurrentItem();

          if (playItem != null && playItem.hasShareableUri()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }

            nowPlaying += playItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = describeNowPlaying(playlist.getCurrentItem());
        }

        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to,
            AppUtils.getAppName(this, appNameResId));
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        handled = true;
        break;
      }
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onPause() {
    // Saves the scroll position and player state on every pause; configRetained goes false here
    // and true in onRetainCustomNonConfigurationInstance.
    super.onPause();
    saveListPosition();
    configRetained = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Fills the info dialog: the title falls back to track_has_no_title, and each of artist,
    // album, year, shoutcast and description shows its heading, divider and text only when the
    // field is non-empty.
    if (id == Radio257201.GET_INFO_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (titleView != null) {
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
            getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (infoView != null) {
            infoView.setText(trackInfoArtist);
            infoView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (infoView != null) {
            infoView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (infoView != null) {
            infoView.setText(trackInfoAlbum);
            infoView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (infoView != null) {
            infoView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (infoView != null) {
            infoView.setText(trackInfoYear);
            infoView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (infoView != null) {
            infoView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (infoView != null) {
            infoView.setText(trackInfoShoutcast);
            infoView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (infoView != null) {
            infoView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (infoView != null) {
            infoView.setText(trackInfoDescription);
            infoView.setVisibility(View.VISIBLE);

            // The scroll is restored in a posted runnable because the view has not been laid out
            // yet while the dialog is being prepared.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (infoView != null) {
            infoView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == Radio257201.PROGRESS_DIALOG) {
      // Chooses the fetch for pendingItem: a live stream uses StreamInfoTask unless its URL equals
      // lastBadHtml, an asset uses AssetInfoTask and anything else uses RemoteInfoTask.
      final AudioItem itemToLoad = pendingItem;

      if (itemToLoad != null) {
        if (itemToLoad.type.isLiveStream()) {
          if (isNewHtml(itemToLoad.uri)) {
            pendingItem = itemToLoad;
            final StreamInfoTask.ResultListener callback = new TrackInfoDownloadListener(this, itemToLoad);

            StreamInfoTask task = new StreamInfoTask(callback);
            pendingTask = task;
            task.execute(new String[]{itemToLoad.uri});
          } else {
            showTrackInfo(itemToLoad, ShoutcastInfo.empty());
          }
        } else {
          pendingItem = itemToLoad;
          final TrackInfoCallback callback = new TrackInfoLoadedCallback(this, itemToLoad);

          if (itemToLoad.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            pendingTask = task;

            try {
              String fileUrl = itemToLoad.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Asset path is the playlist folder plus the URI, for example folder "radio" and URI
              // "a.mp3" give "radio/a.mp3"; an empty or missing folder leaves the URI alone.
              String path = folder != null && !"".equals(folder) ? (folder + "/" + fileUrl) : fileUrl;

              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;

              // When the asset cannot be opened the progress dialog is removed by a posted
              // runnable, which runs after showDialog has finished rather than inside
              // onPrepareDialog.
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(Radio257201.PROGRESS_DIALOG);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            pendingTask = task;
            task.execute(new String[]{itemToLoad.uri});
          }
        }
      } else {
        // With no pending item, as after recreation without a saved one, the progress dialog is
        // dismissed the same deferred way.
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(Radio257201.PROGRESS_DIALOG);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Maps the request code to the ringtone type and applies it only if the first permission was
    // granted; the pending chain is cleared afterwards either way.
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Expandable playlists are refreshed after a restart from the manager's stored status:
    // EXPANDED re-expands from resources, SAVED reloads the file with a one-day maximum age, and
    // any other status does nothing.
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Radio257201_PlaylistManager.getStoredStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        loadPlaylistFromResources();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(60 * 60 * 24 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress; onPause resets the flag.
    configRetained = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // pendingItem is saved so a fetch interrupted by recreation can be restarted when onCreate
    // reads "GettingTrackInfo".
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is taken from the live dialog view only when it is showing; otherwise the
    // value read in onCreate is saved again.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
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
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Player preference is refreshed on every start.
    playerMode = PodcastPreferences.getPlayerType(this);

    // Binding with BIND_AUTO_CREATE creates the player service if needed; playerConnection then
    // fills audioService.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered on the in-process LocalBroadcastManager. Each is created only when
    // its field is null, and onStop unregisters it and nulls the field, so registration happens
    // once per start.
    if (audioServiceReceiver == null) {
      final IntentFilter audioFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter ringtoneFilter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter playlistFilter = new IntentFilter(
        "com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
    // show; the cache's broadcasts redraw the rows.
    if (!cacheBound) {
      bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
        cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (cacheReceiver == null) {
      final IntentFilter cacheFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
    }

    // Refreshes the controls from audioService, which after a restart may still hold the reference
    // from before the stop until playerConnection fires again.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if (playlistExpandable && !Radio257201_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancels any cache sync still running, since the cache service it reads is about to be
    // unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding clears bindRequested as well, so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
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

    // The progress loop is posted again by updatePlaybackUi after a restart.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }

    // The blinker is started again from onServiceConnected after a restart.
    if (blinkRunner != null) {
      blinkRunner.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }

    // View references are dropped so they are looked up again, and a null trackTitleView makes
    // updatePlaybackUi reload the title.
    trackTitleView = null;
    seekBar = null;
    hideRefreshIndicator();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
    // -1 means no toolbar colour; in that case only the text tint is reapplied.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

      if (controlLayout != null) {
        controlLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyToolbarTheme(primaryTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // -1 means: take the colour from the toolbar theme
  private void applyToolbarTheme(int primaryTextColor) {
    // Text colour comes from the toolbar theme's context when the caller passes -1, otherwise from
    // the swatch. The secondary colour starts as the text colour and becomes the theme's accent
    // when the theme resolves. Play, pause and stop are tinted with SRC_IN so only their shapes
    // take the colour.
    if (primaryTextColor == -1) {
      int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

      if (themeId != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      textColor = primaryTextColor;
    }

    secondaryTextColor = textColor;

    int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

    if (themeId != 0) {
      secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);

    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);

    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);

    if (textView != null) {
      textView.setTextColor(textColor);
    }

    textView = (TextView) findViewById(R.id.time_current);

    if (textView != null) {
      textView.setTextColor(textColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);

    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Private preferences holding PLAYLIST_MODE and REPEAT_MODE; they are separate from
   * getPreferences, which holds the list position.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
  }

  private boolean canWriteSettings() {
    // Before API 23 the write-settings permission needs no runtime grant, so writing is always
    // treated as allowed there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private static String getEventName() {
    // Always "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Shuffle mode precedence: saved preference, then the local playlist, then the service, then
   * SEQUENTIAL. Enum valueOf throws IllegalArgumentException on an unknown stored name.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

    if (savedMode != null) {
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return mode;
  }

  /**
   * Maps the ringtone type to its display string for error toasts; any type other than alarm,
   * ringtone or notification throws.
   */
  private String getRingtoneTypeName(int type) {
    int name;

    if (type != RingtoneManager.TYPE_ALARM) {
      switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          name = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          name = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    } else {
      name = R.string.alarm_sound;
    }

    return getString(name);
  }

  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    // First call installs the adapter with this activity as click and menu listener; later calls
    // swap the playlist into the existing adapter.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this
        , this, playlist, R.layout.audio_list_row_radio257201));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    // With the service connected, a pending autoplay row (used once) or playFirstOnConnect starts
    // playback, but only if the service is stopped or paused on another playlist, so this never
    // interrupts what is playing. Without a connection, onServiceConnected does the same later.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped()
          || (audioService.isPaused() && !isCurrentList)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (playFirstOnConnect) {
        final boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped()
          || (audioService.isPaused() && !isCurrentList)) {
          playTrack(0);
        }
      } else {
        return;
      }

      playFirstOnConnect = false;
    }
  }

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      // Default 0 scrolls to the top when no position has been saved.
      final int pos = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // NO_POSITION (-1) is returned when no row is fully visible, and it is stored as 0. commit
      // writes synchronously, so the value is on disk before the activity pauses further.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (pos == RecyclerView.NO_POSITION) {
        pos = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", pos);

          if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * A device without a TelephonyManager is treated as a phone; otherwise PHONE_TYPE_NONE means no
   * telephony.
   */
  private boolean hasTelephony() {
    final TelephonyManager telMan = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    boolean isPhone = true;

    if (telMan != null) {
      isPhone = telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return isPhone;
  }

  /**
   * True only when the service and this screen refer to the same playlist; many UI updates and
   * broadcasts are ignored when this is false.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean isNewHtml(String url) {
    // A null URL never counts as new.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Checks the cached file on disk; called from CacheSyncTask on a background thread.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getCachedFilePath(fileName)).exists();
  }

  private void ensureStoragePermission(int permissionRequestCode, int trackIndex) {
    // The request is stored first because the rationale dialog and the system permission dialog
    // answer asynchronously. Without the grant, a rationale dialog is shown when the system asks
    // for one and OK then requests the permission; Cancel or back clears the chain. With the
    // grant, the action runs at once and the chain is cleared.
    this.permissionRequestCode = permissionRequestCode;
    this.permissionTrackIndex = trackIndex;
    boolean isGranted;

    isGranted = ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      == PackageManager.PERMISSION_GRANTED;

    if (!isGranted) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio257201.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Radio257201.this.permissionRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  Radio257201.this.permissionRequestCode = -1;
                  Radio257201.this.permissionTrackIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              Radio257201.this.permissionRequestCode = -1;
              Radio257201.this.permissionTrackIndex = -1;
            }
          }
        );
      } else {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          permissionRequestCode);
      }
    } else {
      switch (permissionRequestCode) {
        case RINGTONE_PERMISSION_REQUEST:
          setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_PERMISSION_REQUEST:
          setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_PERMISSION_REQUEST:
          setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      this.permissionRequestCode = -1;
      this.permissionTrackIndex = -1;
    }
  }

  /**
   * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds;
   * the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent = new Intent("com.lanlevan.podcast.Radio257201.PlaylistManager.action.LOAD",
      null, this, Radio257201_PlaylistManager.class);

    loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257201_playlist.json");
    loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  private void loadPlaylistFromResources() {
    final Intent expandIntent = new Intent("com.lanlevan.podcast.Radio257201.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio257201_PlaylistManager.class);

    // A playlist carrying only path, source, modes and id is handed to the manager through its
    // static current playlist before EXPAND starts; the manager fills it from the resource arrays
    // named in the extras, saves it, and answers with PLAYLIST_EXPANDED.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio257201/radio_playlist_964184_650123_257201";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio257201_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio257201_track_files);

    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio257201_track_titles);

    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio257201_track_descriptions);

    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio257201_track_types);

    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257201_playlist.json");
    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);
    showRefreshIndicator();
  }

  /**
   * The time view is looked up lazily because onStop and the control inflation can leave the field
   * unset.
   */
  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) Radio257201.this.findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    // Repeat mode goes to the service, the local playlist and the stored preference, in that
    // order; a null or empty message shows no toast.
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

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    // Shuffle is set on both the local and the service playlist objects, which may be one and the
    // same, and stored as PLAYLIST_MODE for getPlaylistMode.
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist svcPlaylist = null;

    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }

    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getAudioPreferences();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * One listener handles both buttons and tells them apart by the which argument; the cancel
   * listener covers back presses and outside taps.
   */
  private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).
      setMessage(prompt).
      setPositiveButton(android.R.string.ok, listener).
      setNegativeButton(android.R.string.cancel, listener).
      setOnCancelListener(cancelListener).
      create().
      show();
  }

  private void showRefreshIndicator() {
    // When the menu item does not exist yet, the request is stored in progressWhenReady for
    // onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void hideRefreshIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressWhenReady = false;
  }

  /**
   * Stores the chain and offers the system write-settings screen for this package; the answer
   * comes back through onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or back clears the
   * chain.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.lanlevan.podcast"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Radio257201.this.permissionRequestCode = -1;
              Radio257201.this.permissionTrackIndex = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          Radio257201.this.permissionRequestCode = -1;
          Radio257201.this.permissionTrackIndex = -1;
        }
      });
  }

  /**
   * Saving hands the current playlist to the manager statically, then starts SAVE with the same
   * file name used for loading.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.lanlevan.podcast.Radio257201.PlaylistManager.action.SAVE",
      null, this, Radio257201_PlaylistManager.class);

    saveIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257201_playlist.json");
    Radio257201_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void setRingtoneFromTrack(int position, int ringtoneType) {
    // Checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and telephony when the type is a ringtone. Each failure shows its own toast; success
    // starts SetRingtoneService with the item, the playlist folder and the type.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          if (!item.type.isLiveStream()) {
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(
          ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * One Toast is reused, so quick mode toggles replace the text instead of queueing several
   * toasts.
   */
  private void showToast(String prompt) {
    if (prompt != null && prompt.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(prompt);
        toast.show();
      }
    }
  }

  void showTrackInfo(final AudioItem itemToLoad, final ShoutcastInfo shoutcastInfo) {
    // Work is posted to uiHandler, so this can be called from a fetch callback on any thread. The
    // shoutcast lines appear only for real info; ShoutcastInfo.empty() is recognised by identity.
    // A non-zero status reads as online, and a non-empty song title is appended to the item title
    // after a blank line.
    pendingTask = null;
    pendingItem = null;

    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(Radio257201.PROGRESS_DIALOG);
          String shoutcast;

          if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            shoutcast = "";
            trackInfoTitle = itemToLoad.title;
          } else {
            final String newline = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
              trackInfoTitle = itemToLoad.title + newline + newline
                + shoutcastInfo.getSongTitle();
            } else {
              trackInfoTitle = itemToLoad.title;
            }

            shoutcast = getString(shoutcastInfo.status != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline) + newline;

            shoutcast += getString(R.string.metadata_current_listeners,
              shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline;

            shoutcast += getString(R.string.metadata_peak_listeners,
              shoutcastInfo.peakListeners) + newline;

            shoutcast += getString(R.string.metadata_max_listeners,
              shoutcastInfo.maxListeners) + newline;

            shoutcast += getString(R.string.metadata_bitrate,
              shoutcastInfo.bitrate);
          }

          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = itemToLoad.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(Radio257201.GET_INFO_DIALOG);
          isNewHtml(itemToLoad.uri);
        }
      });
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Play is shown unless the service is playing this playlist, and pause is shown only while it
    // is.
    boolean isPlaying = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updatePlaybackUi() {
    // Acts only when the service plays this playlist. A null trackTitleView marks the title as
    // stale and reloads it. The old progress loop is removed from both views before a new one is
    // posted, so only one loop runs.
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        final int pos = audioService.getPosition();
        setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            if (seekBar != null) {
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

  private void setTrackTitle(String title) {
    // statusText keeps the shown title so onSaveInstanceState can restore it.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) Radio257201.this.findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void playTrack(int position) {
    // The current index is set before the service gets the playlist, so the play intent's
    // TRACK_INDEX and the playlist agree.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if (currentItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      startIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
      startService(startIntent);

      // Nulling the title view makes updatePlaybackUi reload the now-playing text.
      trackTitleView = null;

      // If the service is not yet bound, binding with the same intent makes onServiceConnected
      // refresh the UI; otherwise the UI is refreshed now.
      if (!serviceBound) {
        bindRequested = true;
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  // Adopts the new playlist in the audio service, keeping the track index in step with the service
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist service = audioService.getPlaylist();

      if (service != null) {
        Playlist.prepare();

        // If the service playlist already matches the current one, the index is left alone. A
        // different service playlist that is not the new playlist keeps it and nothing is
        // replaced. Otherwise the service's current item is looked up in the new playlist by item
        // and then by URI, and the index is set when found.
        if (!service.matches(playlist)) {
          if (!service.isSamePlaylist(newPlaylist)) {
            return;
          }

          int newIndex = service.getCurrentIndex();

          if (newIndex == -1 || !AudioItem.areSame(service.getItem(newIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
              newIndex = newPlaylist.indexOf(item);

              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              newIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }

        // The player state is copied into the new playlist so rows show the right play state.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The service instance is read from the binder's serviceRef.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();

      if (audioService != null) {
        if (isPlayingCurrentPlaylist()) {
          // A player already paused on this playlist starts the blinking time at once, because no
          // STATE_CHANGED broadcast will come for it.
          if (audioService.getState() == AudioService.PlayerState.Paused) {
            if (blinkRunner != null) {
              blinkRunner.start();
            }
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();

        // An empty service is given this playlist; when the service already holds the same
        // playlist its instance is adopted here and in the adapter, so both sides share one
        // object.
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else if (playlist.isSamePlaylist(svcPlaylist)) {
          playlist = svcPlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          if (adapter != null) {
            adapter.setPlaylist(svcPlaylist);
          }
        }

        // A pending autoplay row wins over playFirstOnConnect, and both are consumed here.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnConnect = false;
        } else if (playFirstOnConnect) {
          playTrack(0);
          playFirstOnConnect = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Switches the service to the shared cache file and asks it to merge and delete this
      // screen's older cache file.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchToCache("audio_cache.dat");
      audioCacheService.requestMergeAndDelete("Radio257201_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheLoader = null;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every row shows its track's cache record, so any change redraws them all.
      if (recyclerView != null && recyclerView.getAdapter() != null) {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Broadcasts about another playlist are ignored so this screen's controls only follow its
      // own list.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
        // The state string must be a PlayerState name; valueOf throws on anything else.
        final String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
        intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlayerState.valueOf(state)) {
          case Stopped:
            // Stopped resets the seek bar and time, shows play, stops the blink, and clears the
            // title unless it is already the no_track placeholder.
            if (seekBar == null) {
              seekBar = (SeekBar) Radio257201.this.findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);

            if (blinkRunner != null && currentTimeView != null) {
              blinkRunner.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            // Preparing shows the new title and the pause button before audio starts, with the
            // time reset to 0:00.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            if (blinkRunner != null && currentTimeView != null) {
              blinkRunner.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;
          // Playing restarts the progress loop through updatePlaybackUi and stops the blink.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);

            if (blinkRunner != null && currentTimeView != null) {
              blinkRunner.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            break;
          case Paused:
            updatePlayPauseButtons(false);

            if (blinkRunner != null) {
              blinkRunner.start();
            }

            break;
          default:
            break;
        }

        // Rows are redrawn after every state change because each shows its track's play state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
        // Position comes from the broadcast extra, default 0.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        } else {
          int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");

        // An empty text becomes the no_track placeholder; a new text while the service is stopped
        // and a title is showing blanks the title instead.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null
          && audioService.getState() == AudioService.PlayerState.Stopped
          && statusText != null
          && !statusText.equals(getString(R.string.no_track))) {
          nowPlaying = "";
        }

        setTrackTitle(nowPlaying);
      } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to update
      } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing one leaves the title as it is.
        String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, because it compares the service playlist
        // with the old one; a service without a playlist also counts.
        final boolean playing = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSamePlaylist(playlist));

        // A loaded playlist always starts with repeat off and the stored shuffle mode.
        final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist newPlaylist = Radio257201_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // The loaded playlist is saved back through the manager.
          savePlaylist();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // Resumes the paused blink for a player already paused on this playlist, as in
          // onServiceConnected.
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkRunner != null) {
                  blinkRunner.start();
                }
              }
            }
          }
        }
      } else if ("com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist from the resources instead
        loadPlaylistFromResources();
      } else if ("com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as PLAYLIST_LOADED, without saving, because the expand request asked the
        // manager to save after expanding; the refresh indicator is hidden in every case.
        final boolean playing = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist newPlaylist = Radio257201_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshIndicator();
      } else if ("com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to update
      } else if ("com.lanlevan.podcast.Radio257201.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING changes the UI, by hiding the refresh indicator; valueOf throws on
        // an unknown status name.
        final String status = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");

        if (status != null) {
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshIndicator();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles cache records with files on disk and with the player, on a background thread,
   * reading everything through owner. A saved record whose file is gone becomes unsaved; a
   * downloaded record becomes saved if its file exists, else NONE; queued downloads start when the
   * network is up; PLAYING or STREAMING on anything other than the current item becomes STOPPED;
   * the current item gets PLAYING, STREAMING or PAUSED from the service.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio257201 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;

      if (owner.playlist != null && owner.audioCacheService != null) {
        final boolean isConnected = NetworkState.isConnected();

        if (owner.audioService != null) {
          boolean isPlayingCurrentPlaylist = owner.playlist.isSamePlaylist(
            owner.audioService.getPlaylist());

          // AudioItem.empty() stands for no current item when the service plays another playlist,
          // so isSameAs never matches a row.
          AudioItem currentItem = isPlayingCurrentPlaylist
            ? owner.audioService.getCurrentItem() : AudioItem.empty();

          for (int i = 0, n = owner.playlist.size(); i < n; i++) {
            // Cancellation is checked per row, so onStop's cancel stops the loop before the next
            // item.
            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = owner.playlist.getItem(i);

            if (audioItem != null) {
              String url = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);

              if (owner.audioCacheService.isCached(url)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                if (cacheItem.saved) {
                  if (!owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.audioCacheService.setItemSaved(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.audioCacheService.setItemSaved(url, true);
                  } else {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                    owner.audioCacheService.startDownload(audioItem.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING
                  || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              if (isPlayingCurrentPlaylist && isCurrentItem) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }

                  changed = true;
                } else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a player service only the file checks run; play states are left as they are.
          for (int i = 0, n = owner.playlist.size(); i < n; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = owner.playlist.getItem(i);

            if (audioItem != null) {
              String url = audioItem.uri;

              if (owner.audioCacheService.isCached(url)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                if (cacheItem.saved) {
                  if (!owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.audioCacheService.setItemSaved(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.audioCacheService.setItemSaved(url, true);
                  } else {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      }

      // True when any record changed, which makes onPostExecute redraw the rows.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;

      // Rows are redrawn only for a completed run that changed something and while the list still
      // exists.
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Static class holding the activity explicitly, so the fetch task reaches the activity only
   * through this callback.
   */
  static final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final AudioItem item;
    final Radio257201 radio;

    TrackInfoLoadedCallback(Radio257201 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    /**
     * Closes dialog 3 and fills the track fields before showing dialog 2. A null info leaves
     * artist, album and year empty rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
      radio.removeDialog(PROGRESS_DIALOG);
      radio.pendingTask = null;
      radio.trackInfoTitle = item.title;
      if (info != null) {
        radio.trackInfoArtist = info.artist;
        radio.trackInfoAlbum = info.album;
        radio.trackInfoYear = info.year;
      } else {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
      }
      // The shoutcast field is always cleared on this path.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.pendingItem = null;
      radio.showDialog(GET_INFO_DIALOG);
    }

  }
}
