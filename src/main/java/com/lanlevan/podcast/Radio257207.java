/*
 * Shows one radio playlist in a RecyclerView and hands it to a bound AudioService for playback.
 * onStart binds the audio and cache services and registers four local broadcast receivers. onStop
 * saves an expandable list, unbinds both services, unregisters the receivers and halts the
 * progress loop and the blinker. Playlists come from the Radio257207_PlaylistManager service. LOAD
 * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers EXPAND from the
 * configured resource arrays; each result replaces the playlist field and is pushed to the service
 * when current. Player broadcasts drive the title, time, seek bar and play/pause buttons, while
 * context items start info lookups, ringtone setting behind permission checks, sharing, downloads
 * and cache deletion.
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

import com.lanlevan.podcast.AudioService.PlayerState;
import com.lanlevan.podcast.Playlist.AdvanceReason;
import com.lanlevan.podcast.Playlist.PlaylistBuilder;
import com.lanlevan.podcast.Playlist.PlaylistSource;
import com.lanlevan.podcast.Playlist.RepeatMode;
import com.lanlevan.podcast.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen for one radio playlist. It binds to AudioService for playback and AudioCacheService for
 * downloads, listens for local broadcasts from the audio service, the audio cache, the playlist
 * manager and the ringtone service, and keeps the
 * list, the title and the time display in step with whichever playlist the service holds.
 */
public class Radio257207 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;

  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
   * passing the "material" style name.
   */
  private static final ParentChecker navigationHelper = new ParentChecker();

  /**
   * Context menu group IDs.
   */
  private static final int RADIO_MENUITEM_PLAY = 14;
  /**
   * Each value is a menu group ID. onContextItemSelected switches on the group alone and takes the
   * track position from the item ID, so the values must stay distinct from one another.
   */
  private static final int RADIO_MENUITEM_RESUME = 15;
  private static final int RADIO_MENUITEM_PAUSE = 16;
  private static final int RADIO_MENUITEM_STOP = 17;
  private static final int RADIO_MENUITEM_RESET = 18;
  /**
   * The track info item opens the progress dialog, whose prepare step starts the metadata lookup
   * for that row's item.
   */
  private static final int RADIO_MENUITEM_TRACK_INFO = 6;
  /**
   * RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND are 1, 2 and 3, matching the codes passed to
   * setRingtoneWithPermission and used as permission request codes in onRequestPermissionsResult.
   */
  private static final int RADIO_MENUITEM_RINGTONE = 1;
  private static final int RADIO_MENUITEM_NOTIFICATION_SOUND = 2;
  private static final int RADIO_MENUITEMS_ALARM_SOUND = 3;
  private static final int RADIO_MENUITEM_SHARE = 4;
  private static final int RADIO_MENUITEM_DOWNLOAD = 12;
  private static final int RADIO_MENUITEM_DOWNLOAD_AND_PLAY = 11;
  private static final int RADIO_MENUITEM_STOP_DOWNLOAD = 13;
  private static final int RADIO_MENUITEM_DELETE_CACHE = 19;

  /*
   * Dialog identifiers.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Both IDs go through the managed showDialog, onCreateDialog and onPrepareDialog calls.
   * Preparing DIALOG_PROGRESS starts the lookup, and its result later shows DIALOG_TRACK_INFO
   * through showTrackInfo.
   */
  private static final int DIALOG_PROGRESS = 3;

  // Local broadcast manager.
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Content view of the track info dialog, kept so onPrepareDialog can fill it on each show and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog. It is captured in onSaveInstanceState, restored in
   * onCreate, reapplied after layout in onPrepareDialog and reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * One text per dialog section; onPrepareDialog hides any section whose text is null or empty.
   * All are saved and restored so a recreated activity can rebuild the dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is saved as a Parcelable, and a non-null value on
   * restore makes onCreate load the playlist with a max age of 0.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info lookup, cancelled and cleared when the progress dialog is cancelled or the
   * activity is destroyed, and cleared by showTrackInfo once a result arrives.
   */
  MetadataTask trackInfoTask;
  /**
   * Compared with a stream URI in hasNewErrorHtml; a live stream whose URI equals it skips the
   * lookup and shows empty info. Saved and restored under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * Cache reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;

  /**
   * -1 means not yet resolved. onCreate fills it once, and both share actions use it to fall back
   * to the app name.
   */
  int appNameResId = -1;

  /**
   * Playlist shown by this screen. It is replaced by each manager result and may be swapped for
   * the service's own instance in onServiceConnected, which is why comparisons here use
   * isSamePlaylist rather than identity.
   */
  private Playlist playlist;

  // Set while a ringtone permission request is pending
  private int pendingRingtoneType = -1, pendingTrackIndex = -1;

  // For playback.
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
   * so the uses here guard against null.
   */
  private AudioService audioService;
  /**
   * Set in cacheConnection. While it is null, the download and delete actions start
   * AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private CacheBinding cacheConnectionHelper;
  /**
   * Each receiver is created and registered in onStart only while its field is null, and onStop
   * unregisters and nulls it, so there is one registration per start.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * A single Toast created lazily by showToast; each message resets its text and shows it again.
   */
  private Toast toast = null;
  /**
   * Tints for the controls. applyThemeColor overwrites iconColor and accentColor, and
   * onToolbarSwatchReady stores toolbarColor and paints the controls background with it.
   */
  private int iconColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF, toolbarColor;
  /**
   * serviceBound turns on in onServiceConnected and off on disconnect or in onStop.
   * serviceBindPending stops onStart and playTrack from binding a second time while a bind is in
   * flight; onStop clears it together with serviceBound.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;
  private boolean cacheBound = false;

  /**
   * These flags gate the ringtone, notification and alarm entries, both when the context menu is
   * built and again when a selection is handled.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;

  /**
   * canShare gates the per-track share item. shareActionEnabled decides whether the toolbar share
   * action is pinned with an icon or removed from the menu.
   */
  private boolean canShare = true;
  private boolean shareActionEnabled = true;

  // For updating the playback progress.
  private TextView trackTitleView;
  /**
   * The views are looked up lazily on first use. onStop nulls trackTitleView and seekBar so they
   * are fetched again after a restart.
   */
  private TextView currentTimeView;
  private SeekBar seekBar;
  /**
   * Phase flag flipped on every titleBlinker tick. While it is true the next tick shows the time
   * view; while false the tick hides it.
   */
  private boolean titleBlinkOn = false;
  /**
   * Last text passed to setTrackTitle. It is saved in instance state and compared with the
   * no_track string to decide whether a stop clears the title.
   */
  private String statusText;

  /**
   * Bound to the looper of the thread that builds the activity, the main thread, so lookup results
   * posted through it update dialogs on the UI thread.
   */
  private final Handler mainHandler = new Handler();

  // Restore playlist manager state
  private boolean playlistExpandable, pendingAutoPlay;

  /**
   * Set true when a non-configuration instance is handed over and reset to false in onPause.
   */
  private boolean retainingInstance;

  // UI elements;
  protected RecyclerView recyclerView;
  /**
   * Used by restoreListScroll to scroll back and by saveListState to read the first fully visible
   * row.
   */
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton, pauseButton, stopButton;
  /**
   * Refresh action item. It is null until onCreateOptionsMenu runs, or when needRefreshAction is
   * false; while it is null, startRefreshAnimation only records the request in
   * startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;

  // For our progress spinner.
  private boolean startProgressWhenReady, needRefreshAction;

  /**
   * True while the info dialog is meant to be up; its OK and cancel handlers clear it. It is saved
   * across recreation, and when set, onCreate loads the playlist with a max age of 0.
   */
  boolean showingTrackInfo;

  /**
   * Display rotation read in onCreate.
   */
  private int lastRotation = -1;

  // Auto-play
  private int autoPlayTrackIndex = -1;

  /**
   * Builds share text from the title, album, artist and year, keeping only non-empty parts, then
   * adds the URI if it is shareable. Title "Song", artist "X", year "1999" and no album give "Song
   * (X, 1999)". With no title the URI alone is used, or "" if that is empty too. The result is
   * always passed through the listening_to format string, even for a null track.
   */
  private String buildListeningText(AudioItem currentTrack) {
    String title = "", album, artist, year;
    if (currentTrack != null) {
      title = currentTrack.title;
      if (title != null && title.length() > 0) {
        album = currentTrack.album;
        artist = currentTrack.artist;
        year = currentTrack.year;
        boolean haveALbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // The parenthesised part is added only when at least one of album, artist and year is
        // present; the first one present goes first and the others follow after commas.
        if (haveALbum || haveArtist || haveYear) {
          title += " (";
          if (haveALbum) {
            title += album;
            if (haveArtist) {
              title += ", " + artist;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveArtist) {
            title += artist;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        // With a title, the URI is appended only when hasShareableUri allows it. The no-title
        // branch below uses the URI without that check.
        if (currentTrack.hasShareableUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += currentTrack.uri;
        }
      } else {
        // No title: a null or empty URI becomes "", so the format argument is never null.
        title = currentTrack.uri;
        if (title == null || title.length() <= 0) {
          title = "";
        }
      }
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * Stores the request in pendingRingtoneType and pendingTrackIndex so the dialog and permission
   * callbacks can resume it. ringtoneType is the 1/2/3 code, and it doubles as the permission
   * request code that onRequestPermissionsResult maps back to a RingtoneManager type.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    // Without storage write permission, the code either shows a rationale first or requests the
    // permission straight away. In both cases the ringtone is set later, in
    // onRequestPermissionsResult, using the stored track index.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission after
        // some boilerplate code to deal with the OK/Cancel dialog.
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          // The positive button re-requests the permission, with the pending type as request code.
          // Negative or any other button drops the pending request so a later grant cannot act on
          // it.
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio257207.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          // Dismissing the rationale by back or an outside touch also drops the pending request.
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
        // Pending variables are reset in the listeners above!
        return;
      }
      // No explanation needed, can request the permission for our app
      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
    } else {
      // The permission is already held, so the 1/2/3 code is mapped to the RingtoneManager type
      // and the service starts now. Any other code starts nothing, but the pending request is
      // cleared either way.
      switch (ringtoneType) {
        case 1:
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist; the result arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. maxAgeMillis goes into the
   * MAX_AGE_MILLISECS extra; callers pass either 0 or one day, 86,400,000 ms.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.lanlevan.podcast.Radio257207.PlaylistManager.action.LOAD", null, this, Radio257207_PlaylistManager.class);
    loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257207_playlist.json");
    loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Receives a lookup result and posts the dialog work to mainHandler, so the dialogs are changed
   * on the UI thread. The task and pending item are cleared first, so a later cancel of the
   * progress dialog finds no task and does nothing.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS);
          // With null or the empty() info, only the item title is shown and the stream status
          // section stays empty, which hides it.
          if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String nl = System.getProperty("line.separator");
            String nowPlaying = info.getSongTitle();
            if (nowPlaying.length() > 0) {
              trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status selects the online text. Listener counts, peak, maximum and
            // bitrate each get their own line, joined by the platform line separator.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
          }
          // Artist, album and year are blanked so onPrepareDialog hides those sections. The
          // description comes from the item itself.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Shows the info dialog, whose content onPrepareDialog fills from the fields set above.
          showDialog(DIALOG_TRACK_INFO);
          hasNewErrorHtml(item.uri);
        }
      });
    }
  }

  /**
   * The same listener handles both buttons, told apart by its which argument. Back or an outside
   * touch goes to cancelListener instead, so callers must reset their pending state in both
   * places.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows the pause button when playing and the play button otherwise. "Playing" needs both the
   * argument and this playlist being the service's, so playback of another playlist still shows
   * play here.
   */
  private void updatePlayPauseButtons(boolean animate) {
    boolean playing = animate && isCurrentPlaylistPlaying();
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

  // Checks whether a cached file exists for the given cache path.
  private boolean cachedFileExists(String path) {
    // Returns false for a missing service or an empty path without touching the file system;
    // otherwise it checks the file at the path the cache service resolves.
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedFilePath(path)).exists();
  }

  /**
   * True for a non-null value that differs from lastBadHtml. Null gives false, and so does a value
   * equal to the stored one.
   */
  private boolean hasNewErrorHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Used when WRITE_SETTINGS is not yet granted. It stores the request, then offers this package's
   * system write-settings screen, whose return reaches onActivityResult with
   * REQUEST_CHANGE_SETTINGS.
   */
  private void showWriteSettingsDialog(final int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.lanlevan.podcast"));
            startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Makes the service use the given playlist, keeping the current track in sync.
  private void showTrackInfoPlaylist(Playlist newList) {
    // Hands newList to the service. If the service's list does not match this screen's playlist,
    // the method goes on only when that list is the same playlist as newList, and then carries
    // over the service's position. A service without a list gets newList straight away.
    if (audioService != null && newList != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        if (!serviceList.matches(playlist)) {
          if (!serviceList.isSamePlaylist(newList)) {
            return;
          }
          // The service list's index is kept if it points at the service's current item. Otherwise
          // that item is searched in newList, first as an item and then by URI, and -1 results if
          // there is no current item.
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newList.indexOf(currentItem);
              if (index == -1) {
                index = newList.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // The service's player state is copied so the handed-over list reports the same playing,
        // paused or stopped state.
        newList.playerState = audioService.getState();
      }
      // The service always receives newList here, replacing whatever it held.
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  /**
   * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
   * shown again.
   */
  private void showToast(String toastMessage) {
    if (toastMessage != null && toastMessage.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  /**
   * Looks the time view up on first use and ignores the call if the layout has none.
   */
  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * -1 means the text color comes from the toolbar theme overlay; if no overlay resolves,
   * iconColor keeps its previous value. accentColor is read from the overlay, with iconColor as
   * the fallback.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int overlayId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (overlayId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, overlayId));
        iconColor = color;
      }
    } else {
      iconColor = color;
    }

    // accentColor starts from iconColor, so it stays equal to it when no overlay is defined.
    accentColor = iconColor;
    int overlayId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (overlayId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, overlayId), iconColor);
    }

    // SRC_IN paints each icon in iconColor while keeping the icon's own shape and alpha.
    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(iconColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(iconColor);
    }
    image = (ImageView) findViewById(R.id.stop);
    if (image != null) {
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Here ringtoneType is a RingtoneManager TYPE_* value, not the 1/2/3 code. The checks run in
   * order: storage mounted, playlist present, valid index, not a live stream, and, for
   * TYPE_RINGTONE only, a phone-capable device. Each failure shows a toast; on success
   * SetRingtoneService gets the item, the playlist folder and the type.
   */
  private void startSetRingtoneService(int trackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            // Only allow setting ringtone if on phone
            if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", selectedItem);
              setRingtoneIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(setRingtoneIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so saved state and the stop handling
   * see the latest text.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Moves this playlist's index first, then sends the service a play intent carrying that index.
   * The item is read from the adapter, so if the adapter or service is missing, only the index
   * changes.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (currentItem != null && audioService != null) {
      // Tell the service what playlist to use, and start the service
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio257207.this, audioService.getClass());
      playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // updatePlaybackUi sets the title only while trackTitleView is null, so clearing it makes
      // the next refresh pull the service's now-playing text.
      trackTitleView = null;
      // If the service is not bound yet, the bind uses the same intent, and onServiceConnected
      // refreshes the UI once it connects.
      if (!serviceBound) {
        serviceBindPending = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Accepts only RingtoneManager TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE; any other value
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  // Event name used for analytics
  private static String getAnalyticsEventName() {
    // Lowercasing "Radio" gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /*
   * Handlers
   */

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
    // bound, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a playlist with the path, id and modes used in onCreate but without adding tracks. It
   * parks the list in the manager's static slot and asks the manager to fill it from the four
   * resource arrays and save it. The manager answers with PLAYLIST_EXPANDED or an ERROR with
   * ERROR_EXPANDING; either one stops the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.lanlevan.podcast.Radio257207.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257207_PlaylistManager.class);
    // Set up a playlist for the expansion.
    PlaylistBuilder builder = new PlaylistBuilder(this);
    builder.path = "Radio257207/radio_playlist_964184_650123_257207";
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = RepeatMode.OFF;
    builder.id = getClass().getName();
    Playlist expansionList = builder.build();
    // The list travels through the manager's static setter rather than the intent, so it must be
    // set before startService.
    Radio257207_PlaylistManager.setPlaylist(expansionList);
    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257207_track_files);
    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257207_track_titles);
    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257207_track_descriptions);
    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257207_track_types);
    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257207_playlist.json");
    // Save the playlist after expanding
    expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call, or gives the existing one the current playlist. It then
   * scrolls to the saved row and handles any pending auto-play.
   */
  private void refreshTrackList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257207));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    // See if we need to start playing
    if (playlist != null && audioService != null) {
      // An explicit autoPlayTrackIndex takes priority over pendingAutoPlay. Either plays only when
      // the service is stopped, or paused on another playlist, so playback already running here is
      // not restarted. Without a playlist and a bound service the request stays pending for
      // onServiceConnected.
      if (autoPlayTrackIndex >= 0) {
        // See if we are current
        boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
        // Playback starts only when the service is stopped, or when it is paused on a different
        // playlist.
        if (audioService.isStopped() || (audioService.isPaused() && !current)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (pendingAutoPlay) {
        // See if we are current
        boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !current)) {
          playTrack(0);
        }
      } else {
        return;
      }
      // Reached only after one of the two auto-play branches, which consume the request whether or
      // not it played.
      pendingAutoPlay = false;
    }
  }

  /**
   * Preferences utility method. Returns the shared preferences for this application
   * (and Activity).
   *
   * @return SharedPreferences
   */
  private SharedPreferences getAudioPreferences() {
    // The preferences file name is fixed, so every screen that uses the same name shares the
    // PLAYLIST_MODE and REPEAT_MODE values.
    return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Gets the shuffle mode to use: the stored PLAYLIST_MODE, else the playlist's, else the
   * service's, else SEQUENTIAL.
   *
   * @return ShuffleMode
   */
  private ShuffleMode getPlaylistMode() {
    ShuffleMode shuffleMode = null;
    String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    // ShuffleMode.valueOf throws IllegalArgumentException if the stored name is not one of its
    // constants.
    if (storedMode != null) {
      shuffleMode = ShuffleMode.valueOf(storedMode);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Restores the playlist ListView's scroll position.
   */
  private void restoreListScroll() {
    // If we are starting up, get any previous scroll positions
    SharedPreferences ourPreferences = getPreferences(MODE_PRIVATE);
    // getPreferences is private to this activity class, so it reads back the listIndex written by
    // saveListState; the default 0 keeps the list at the top.
    if (ourPreferences != null) {
      int listIndex = ourPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Utility method that saves the playlist ListView scroll position for the next startup.
   */
  private void saveListState() {
    // Save the current playlist scroll position for the future
    if (layoutManager != null) {
      // Returns NO_POSITION when no row is fully visible, for example on an empty list. That is
      // stored as 0 so restoreListScroll never scrolls to it.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences ourPreferences = getPreferences(MODE_PRIVATE);
      if (ourPreferences != null) {
        // The player state name and the current index are stored next to the scroll row.
        SharedPreferences.Editor prefsEditor = ourPreferences.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            // playerState is dereferenced directly, so the playlist must carry a non-null state
            // when this runs.
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds the same playlist as this screen, whatever the player state;
   * callers check isPlaying or getState separately when that matters.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 (M) the write-settings permission is granted at install, so the check is skipped
   * and true returned.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
   */
  private boolean isPhoneDevice() {
    boolean isPhone;
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    isPhone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return isPhone;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Before the menu exists, the request is recorded, and onCreateOptionsMenu starts the animation
   * once the refresh item has been found.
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
   * The recorded request is always dropped, so a stop made before the menu existed also cancels
   * the pending start.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Acts only when this playlist is the service's. It shows the position, or 0:00 when there is
   * none, starts the one-second progress loop while playing and syncs the play/pause buttons.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isCurrentPlaylistPlaying()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        // getPosition returns -1 when there is no position, which is shown as 0:00.
        setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          // Starts the once-a-second progress loop only while playing. progressUpdater reposts
          // itself until playback stops. A loop already posted is removed first.
          currentTimeView.removeCallbacks(progressUpdater);
          if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
          }
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The manager reads the list from its static slot, so the slot is set before the SAVE intent
   * starts; the answer arrives as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.lanlevan.podcast.Radio257207.PlaylistManager.action.SAVE", null, this, Radio257207_PlaylistManager.class);
    saveIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257207_playlist.json");
    Radio257207_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Brings the cache records of this playlist's items in line with the files on disk and with the
   * player state, in the background. onPostExecute redraws the list if anything changed. The
   * activity field must be set before execute, since every read goes through it.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio257207 activity;
    @Override
    protected Boolean doInBackground(Void... params) {
      boolean sync = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // See if we should remove "saved" status from any downloaded items
        // where the file itself has been removed from the cache directory
        final boolean hasConnection = NetworkState.isConnected();
        // With the service known, the saved-flag fixes also run; queued downloads start when
        // online, PLAYING or STREAMING marks on items the service is not on become STOPPED, and
        // the current item's mark follows the player.
        if (activity.audioService != null) {
          boolean current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentTrack = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String from = audioItem.uri;
              // active is only used together with current, so an item matching in another playlist
              // never counts.
              boolean active = audioItem.isSameAs(currentTrack);
              // Look up item on cache
              CacheItem cacheItem;
              if (activity.audioCacheService.isCached(from)) {
                cacheItem = activity.audioCacheService.getCacheItem(from);
                // Check on "Saved" status
                if (cacheItem.saved) {
                  // A "saved" entry stays saved only while its file is present, otherwise the
                  // flag is cleared. A DOWNLOADED entry that is not saved becomes saved under the
                  // same condition, or is reset to NONE.
                  if (!activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemSaved(from, false);
                    sync = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Not saved, see if we should mark it as saved
                  if (activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemSaved(from, true);
                  } else {
                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                  }
                  sync = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items start downloading only with a connection, and only if they are
                // downloadable and not live streams.
                if (hasConnection && cacheState == CacheItem.CacheState.QUEUED) {
                  // Start any queued downloads if possible
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.startDownload(audioItem.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  // See if anything has been marked as playing that no longer exists
                  if (!current || !active) {
                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                    sync = true;
                  }
                }
              }
              // If currently active and playing or paused, mark the cache status too
              if (current && active) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                } else {
                  // Neither playing nor paused: the status is left alone and this item does not
                  // raise the sync flag.
                  continue;
                }
                sync = true;
              }
            }
          }
        } else {
          // Audio service not active - only fix up saved items
          int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String from = audioItem.uri;
              // Look up item on cache - skip if not cached
              if (activity.audioCacheService.isCached(from)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                // Check on "Saved" status
                if (cacheItem.saved) {
                  // Saved and the file is still present: nothing changes for this item.
                  if (activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemSaved(from, false);
                } else {
                  // Not saved, see if we should mark it as saved
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemSaved(from, true);
                  } else {
                    // Not available now, mark as none
                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                  }
                }
                sync = true;
              }
            }
          }
        }
      }
      return sync;
    }

    @Override
    protected void onPostExecute(Boolean sync) {
      // A cancelled task never redraws. sync false means no record was touched, so the adapter is
      // left as is.
      if (!isCancelled() && sync) {
        // Notify any changes
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {}
  }

  /**
   * An AudioService client to update the playback progress and track title when the
   * service broadcasts new events during playback.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Broadcasts about another playlist are dropped by the isCurrentPlaylistPlaying check, so only
     * this screen's playback moves its controls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
        // PlayerState.valueOf throws if the state extra is missing or is not a PlayerState name.
        String stateName = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
        intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
        PlayerState state = PlayerState.valueOf(stateName);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Passing true still shows pause only if this is the service's playlist; see
            // updatePlayPauseButtons.
            updatePlayPauseButtons(true);
            // Preparing, Playing and Stopped stop the blinker, which toggles the time view's
            // visibility. Only Paused starts it. The view is made visible, since the last tick
            // may have hidden it.
            if (titleBlinker != null && currentTimeView != null) {
              titleBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (titleBlinker != null && currentTimeView != null) {
              titleBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Pause shows the play button and starts the blinker, which flashes the time view until
          // another state stops it.
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if (titleBlinker != null && currentTimeView != null) {
              titleBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // On stop the title is cleared, unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }
        // Rows are redrawn after every state change so each row reflects the new player state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar is moved only if it was already looked up; the time text is updated either
        // way.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text shows no_track. While the player is stopped, any other text is
        // blanked unless the title already reads no_track.
        String trackTitle = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else {
          // Clear the text while stopped unless the status already shows no track.
          if (audioService != null && audioService.getState() == PlayerState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              trackTitle = "";
            }
          }
        }
        setTrackTitle(trackTitle);
      } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
        // Display error as the title.
        String trackTitle = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
        if (trackTitle != null) {
          setTrackTitle(trackTitle);
        }
      }
    }
  }

  /**
   * Registered for the cache's status change, downloaded, deleted and loaded broadcasts.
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
   * LOADED and EXPANDED adopt the manager's list, NOT_LOADED falls back to expanding from
   * resources, and an expanding error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lanlevan.podcast.Radio257207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // current is worked out before playlist is replaced, so it compares the service's list
        // with the previous one. A service without a list counts as current.
        boolean current = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Each loaded list gets repeat OFF and the shuffle mode from getPlaylistMode, which reads
        // the stored preference first.
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedList = Radio257207_PlaylistManager.getPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          showTrackInfoPlaylist(playlist);
          refreshTrackList();
          // The list is saved straight back with the modes set above.
          savePlaylist();
          if (current) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // After a reload while paused, the blinker restarts, since the paused broadcast may have
          // come before this screen listened.
          if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.getState() == PlayerState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }
        }
      } else if ("com.lanlevan.podcast.Radio257207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the configured list of files
        expandPlaylist();
      } else if ("com.lanlevan.podcast.Radio257207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as LOADED, but the list is not saved here, since expandPlaylist asked the
        // manager to save after expanding.
        boolean current = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedList = Radio257207_PlaylistManager.getPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          showTrackInfoPlaylist(playlist);
          refreshTrackList();
          if (current) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The animation stops even if no list came back.
        stopRefreshAnimation();
      } else if ("com.lanlevan.podcast.Radio257207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      } else if ("com.lanlevan.podcast.Radio257207.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // PlaylistStatus.valueOf throws if the extra names no status. Only ERROR_EXPANDING has a
          // reaction.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  /**
   * Listens for the ringtone service's success and error broadcasts; both are received without
   * further action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do yet
      } else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do yet
      }
    }
  }

  /**
   * On connect: refresh the UI, start the blinker if paused, then either give the service this
   * playlist or adopt the service's matching one. Any auto-play waiting for the binding then runs.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds a reference to the service; if that reference gives null, audioService
      // stays null and the checks below skip the work.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // Blink the time if player is paused and this is the current playlist
      if (audioService != null && isCurrentPlaylistPlaying()) {
        if (audioService.getState() == PlayerState.Paused) {
          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }
      }
      // A service with no list or an empty one takes this screen's playlist. A matching list
      // replaces this screen's instance, so both share one object, and the adapter is pointed at
      // it. A different non-empty list is left alone.
      if (playlist != null && audioService != null) {
        Playlist loadedList = audioService.getPlaylist();
        if (loadedList == null || loadedList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else if (playlist.isSamePlaylist(loadedList)) {
          playlist = loadedList;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          // Make sure the adapter uses the current playlist.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(loadedList);
          }
        }

        // Switch to auto play this track if we've been waiting for that
        if (autoPlayTrackIndex >= 0) {
          // An auto-play request that arrived before binding runs now, through the same playTrack
          // path as a tap.
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Switches the service to the shared audio_cache.dat and asks it to merge and delete
      // Radio257207_cache.dat.
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.switchToCache("audio_cache.dat");
      audioCacheService.requestMergeAndDelete("Radio257207_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheConnectionHelper = null;
    }
  };

  /**
   * Each tick flips the time view between visible and invisible. Every caller that stops it then
   * forces the view visible, since the last tick may have hidden it.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleBlinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /**
   * Reads the position from the service, updates the seek bar and time, and reposts itself one
   * second later while playing. It posts on the seek bar when there is one, else on the time view.
   * updatePlaybackUi removes it from both before reposting, and onStop removes it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Keep updating the remaining time and seeker position during
      // playback.
      if (audioService != null) {
        if (seekBar != null) {
          int curPosition = audioService.getPosition();
          boolean playing = audioService.isPlaying();
          if (curPosition != -1) {
            seekBar.setProgress(curPosition);
            setCurrentTime(TimeFormatter.format(curPosition));
          } else {
            seekBar.setProgress(curPosition);
            setCurrentTime("0:00");
          }
          if (playing) {
            // Continue updating
            seekBar.postDelayed(this, 1000);
          }
        } else {
          int position = audioService.getPosition();
          boolean playing = audioService.isPlaying();
          if (position != -1) {
            setCurrentTime(TimeFormatter.format(position));
          } else {
            setCurrentTime("0:00");
          }
          if (playing) {
            // Continue updating
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /*
   *  Menu Handling
   */

  private static final int REQUEST_CHANGE_SETTINGS = 50;

  /**
   * Only the return from the write-settings screen is handled. If the permission is now held, the
   * stored request moves on to the storage permission step; otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CHANGE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
          }
        } else {
          // Fail
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Each item ID is the row position, read back in onContextItemSelected, and the group selects
   * the action. A row with a null item gets a generic header and no track info entry, but the
   * other entries still appear.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(RADIO_MENUITEM_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (canSetRingtone && isPhoneDevice()) {
        menu.add(RADIO_MENUITEM_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotificationSound) {
        menu.add(RADIO_MENUITEM_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarmSound) {
        menu.add(RADIO_MENUITEMS_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (canShare) {
        menu.add(RADIO_MENUITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio257207_activity_title);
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
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Play sends the current index, or 0 without a playlist; pause and stop go to the service. Prev
   * and next go to the service when it holds this playlist; otherwise they only move this
   * playlist's index and redraw. The indicators cycle shuffle and repeat.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The service takes this playlist before the play intent, replacing whatever it held.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio257207.this, audioService.getClass());
          playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio257207.this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257207.this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isCurrentPlaylistPlaying()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio257207.this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            // Update the list scroll position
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
          Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio257207.this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.advance(AdvanceReason.MANUAL);
            // Update the list scroll position
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The stored preference decides the toggle through getPlaylistMode. SEQUENTIAL turns
        // shuffle on; any other mode turns it off.
        ShuffleMode mode = getPlaylistMode();
        if (mode == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycle through the repeat modes
        RepeatMode mode = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : RepeatMode.OFF;
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode starts
        // from OFF, so the first tap selects ONE_TRACK.
        switch (mode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * The item ID is the track position and the group picks the action. Unknown groups and ID -1 are
   * passed on to the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean done = true;
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case RADIO_MENUITEM_TRACK_INFO:
          // Stores the item and shows the progress dialog; onPrepareDialog for that dialog starts
          // the lookup.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              pendingTrackItem = audioItem;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;
        // Two permission steps: WRITE_SETTINGS through the settings screen if missing, then
        // storage write access in setRingtoneWithPermission. The same pattern follows for
        // notification (2) and alarm (3).
        case RADIO_MENUITEM_RINGTONE:
          if (canSetRingtone) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, trackIndex);
            } else {
              showWriteSettingsDialog(1, trackIndex);
            }
          }
          break;
        case RADIO_MENUITEM_NOTIFICATION_SOUND:
          if (canSetNotificationSound) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(2, trackIndex);
            } else {
              showWriteSettingsDialog(2, trackIndex);
            }
          }
          break;
        case RADIO_MENUITEMS_ALARM_SOUND:
          if (canSetAlarmSound) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(3, trackIndex);
            } else {
              showWriteSettingsDialog(3, trackIndex);
            }
          }
          break;
        // Shares the row's listening text as plain text through ACTION_SEND, with the app name as
        // fallback when the text is empty.
        case RADIO_MENUITEM_SHARE:
          if (canShare) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem currentTrack = playlist.getItem(trackIndex);
              if (currentTrack != null) {
                String info = buildListeningText(currentTrack);
                if (info.length() == 0) {
                  info = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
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
        // Play and resume both start the row from the service's side through playTrack.
        case RADIO_MENUITEM_PLAY:
        case RADIO_MENUITEM_RESUME:
          playTrack(trackIndex);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case RADIO_MENUITEM_PAUSE:
          // Pause and stop act only when this playlist is the service's and the row is its current
          // track, so the menus of other rows do nothing.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrent(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio257207.this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case RADIO_MENUITEM_STOP:
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrent(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257207.this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        case RADIO_MENUITEM_RESET:
          // Progress is reset to 0 either way. The player goes back to the track's start first
          // only when this playlist is the service's and the track is its current one.
          if (audioService != null && playlist != null) {
            boolean update = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.resetPosition();
              if (audioCacheService != null) {
                // Progress is stored per item key, so resetting it updates the cache record the
                // row displays.
                audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
              }
              update = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
              update = true;
            }
            if (update) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Only downloadable, non-live items. Without a bound cache service, a DOWNLOAD intent with
        // autoplay off starts the service instead.
        case RADIO_MENUITEM_DOWNLOAD:
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
              if (audioCacheService == null) {
                Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", currentItem.uri);
                downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                startService(downloadIntent);
              } else {
                audioCacheService.startDownload(currentItem.uri);
              }
            }
          }
          break;
        // Builds the chain that runs when the download finishes. A PendingIntent for the manager's
        // load of the JSON playlist goes inside a PLAY intent for this track, which is wrapped in
        // a second PendingIntent for the cache. Extras are ignored when the system matches
        // PendingIntents, so a fresh request code on each call keeps one track's intent from being
        // reused for another.
        case RADIO_MENUITEM_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
              final int requestId = RequestCodes.next();
              // Create the pending intent we want to execute at completion
              Playlist currentPlaylist = playlist;
              String pendingActionTitle = currentItem.title;
              Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, Radio257207.this, AudioService.class);
              playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257207_PlaylistManager.getActionPrefix());
              if (pendingActionTitle != null && !pendingActionTitle.isEmpty()) {
                playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", pendingActionTitle);
              }
              Intent loadIntent = Radio257207_PlaylistManager.createLoadIntent(Radio257207.this, "Radio257207_playlist.json");
              // Flags 0 returns an existing matching PendingIntent unchanged, which is why the
              // request code must differ per call.
              PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
              playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
              // Wrap it in another PendingIntent so this full intent can be executed at completion
              pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
              if (pendingIntent != null) {
                // Download and/or start playback
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(currentItem.uri, false, true, pendingIntent);
                } else {
                  Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", currentItem.uri);
                  downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case RADIO_MENUITEM_STOP_DOWNLOAD:
          if (playlist != null && audioCacheService != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
              audioCacheService.cancelDownload(currentItem.uri);
            }
          }
          break;
        case RADIO_MENUITEM_DELETE_CACHE:
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
              if (audioCacheService == null) {
                Intent deleteIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", currentItem.uri);
                startService(deleteIntent);
              } else {
                audioCacheService.deleteCache(currentItem.uri);
              }
            }
          }
          break;
        default:
          done = false;
          break;
      }
    } else {
      done = false;
    }
    // done short-circuits, so the superclass sees only the items not handled here.
    return done || super.onContextItemSelected(item);
  }

  /**
   * Inflates the controls stub, wires the buttons and list, restores dialog and status state and
   * reads auto-play from a fresh launch. It then asks the manager to load, builds the list from
   * resources, or, if a load is already running, waits for the manager's broadcast. It ends by
   * loading the content ad, reading the rotation and applying theme colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio257207_activity_title);

    // The notification, error, and progress view
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The stub becomes radio_controls; NO_ID keeps the inflated layout's own ID instead of giving
    // it a new one.
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View stubView = stub.inflate();
      if (stubView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Listen for play/pause/stop button presses in the layout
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
    // Using this improves performance if the contents do not affect the layout's size
    recyclerView.setHasFixedSize(true);

    // If you use a RecyclerView, you need to supply a LayoutManager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Save station kind for later
    if (appNameResId == -1) {
      appNameResId = AppUtils.getAppNameResId(this);
    }

    // See if a previous instance's state needs to be restored
    boolean playlistNeedsLoading = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup in progress before recreation makes the load below use a max age of 0.
      if (pendingTrackItem != null) {
        playlistNeedsLoading = true;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Auto-play is read only on a fresh launch, so a recreated activity does not start playback
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;
    // If the manager is already loading, this instance does not start another load; its receiver,
    // registered in onStart, picks up the result.
    if (!Radio257207_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio257207_track_types, R.array.Radio257207_track_files);
      // Load a saved playlist if one is present
      if (playlistExpandable) {
        // Set the playlist menu option flag
        needRefreshAction = true;
        // 0 is passed when track info was being shown or fetched, otherwise one day: 24*60*60*1000
        // = 86,400,000 ms.
        long maxAgeMillis = (playlistNeedsLoading || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000L;
        loadPlaylist(maxAgeMillis);
      } else {
        // Just use the configured list.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Radio257207/radio_playlist_964184_650123_257207";
        builder = builder.addTracks(this, R.array.Radio257207_track_files, R.array.Radio257207_track_titles, R.array.Radio257207_track_descriptions, R.array.Radio257207_track_types);
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshTrackList();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257207_track_types, R.array.Radio257207_track_files);
      }
      if (Radio257207_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a contrast color.
    applyThemeColor(-1);
  }

  /**
   * Managed dialogs are built once and reused, and their content is set in onPrepareDialog.
   * removeDialog(DIALOG_PROGRESS) discards the progress dialog, so the next showDialog creates it
   * again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        // OK and cancel both clear showingTrackInfo, so a later onPrepareDialog or state save no
        // longer treats the dialog as shown.
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_PROGRESS:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Teardown happens only while a task runs; otherwise the progress dialog is just
            // dismissed.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        dialog = progress;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Inflates the options menu, pins or removes the share action, and keeps or removes the refresh
   * action depending on needRefreshAction.
   */
  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Enable the refresh action if requested
    if (needRefreshAction) {
      // Keeping the item lets start and stop of the refresh animation expand and collapse its
      // action view. A start requested before the menu existed is replayed here.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      // Make sure the action is removed.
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
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Share prefers the service's now-playing text plus a shareable URI, then this playlist's
   * current item, then the app name.
   */
  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
    boolean done = false;
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.share:
        String info = "";
        if (audioService != null && audioService.hasTrack()) {
          // Use song title if service is active and has a current track.
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            // Include the track title in the messsage
            info = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            // Append the song URL for streaming audio.
            if (info.length() > 0) {
              info += " ";
            }
            info += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Use information from the current playlist
          info = buildListeningText(playlist.getCurrentItem());
        }
        if (info.length() == 0) {
          info = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, info);
        startActivity(intent);
        done = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        done = true;
        break;
      // The scroll row is saved first so the list can return to it after the expanded list
      // arrives.
      case R.id.refresh:
        // First save the current scroll position
        saveListState();
        // Kick off the action to get the items
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        done = true;
        break;
      // The shuffle items leave done false, so the superclass also receives them.
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          done = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          done = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          done = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257207.this, audioService.getClass());
          startService(stopIntent);
        }
        done = true;
        break;
    }
    return done || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Saves the scroll row and state each time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    // Stash away the current scroll position so it can be restored.
    saveListState();
    retainingInstance = false;
  }

  /**
   * Request codes 1, 2 and 3 come from setRingtoneWithPermission; on a grant the pending track is
   * set with the matching RingtoneManager type. The pending request is cleared afterwards whatever
   * the result, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted and any pending action is retried.
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted and any pending action is retried.
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted and any pending action is retried.
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For the info dialog, sets the title, then shows artist, album, year, stream status and
   * description with their heading and divider only when non-empty. For the progress dialog,
   * starts the lookup for pendingTrackItem: stream info for live streams, asset info for bundled
   * files, remote info otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Nothing is filled when the dialog is no longer meant to show or its view was never
      // inflated.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }
      String text;
      boolean has;
      TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        text = trackInfoTitle;
        if (text == null || text.length() <= 0) {
          text = getString(R.string.track_has_no_title);
        }
        textView.setText(text);
      }

      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      text = trackInfoArtist;
      has = text != null && text.length() > 0;
      if (has) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(text);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      text = trackInfoAlbum;
      has = text != null && text.length() > 0;
      if (has) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(text);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      text = trackInfoYear;
      has = text != null && text.length() > 0;
      if (has) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(text);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      text = trackInfoShoutcast;
      has = text != null && text.length() > 0;
      if (has) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(text);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      text = trackInfoDescription;
      has = text != null && text.length() > 0;
      if (has) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(text);
          textView.setVisibility(View.VISIBLE);
          // The description may be too long for show - position it at the last y position
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the scroll is applied after the new text has been laid out.
            scrollView.post(new Runnable() {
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
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream whose URI equals lastBadHtml skips the lookup and shows the dialog with
          // empty stream info.
          if (hasNewErrorHtml(item.uri)) {
            // Remember what we are trying to get
            pendingTrackItem = item;
            Radio257207ResultListener listener = new Radio257207ResultListener(this, item);
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[] {item.uri});
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          // Remember what we are trying to get
          pendingTrackItem = item;
          Radio257207TrackInfoCallback listener = new Radio257207TrackInfoCallback(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String url = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The asset path is prefixed with the playlist folder when one is set: folder
              // "music" and url "a.mp3" give "music/a.mp3". With no playlist yet, no folder is
              // used.
              if (folder != null && !"".equals(folder)) {
                url = folder + "/" + url;
              }
              // openFd throws IOException for a missing or compressed asset; the catch below then
              // shows a dialog with only the title.
              assetTask.execute(getAssets().openFd(url));
            } catch (IOException e) {
              e.printStackTrace();
              // Cannot retrieve the description.
              trackInfoTask = null;
              pendingTrackItem = null;
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] {item.uri});
          }
        }
      } else {
        // With no item to look up, the progress dialog is removed right away.
        if (mainHandler != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              // Cancel the pending operation and remove the dialog.
              removeDialog(DIALOG_PROGRESS);
            }
          });
        }
      }
    }
  }

  /**
   * On return to an expandable playlist the manager's last status decides: EXPANDED expands again,
   * SAVED reloads with the one-day limit, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Radio257207_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillis = 24 * 60 * 60 * 1000L;
        loadPlaylist(maxAgeMillis);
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

  /**
   * Marks that the activity is handing over an instance for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves what onCreate reads back. The dialog's scroll offset is read from the live view only
   * while the dialog is shown; otherwise the previous value stays unsaved.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // Save the vertical scroll position of the dialog scrollview.
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service once per start, registers the four receivers, binds the cache service,
   * then refreshes the playback UI.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Start and bind to the service
    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      Intent bindIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, Radio257207.this, AudioService.class);
      // Pass the player type to the service.
      bindIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
      bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter localFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
      localFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
      localFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
      localFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter localFilter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
      localFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, localFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter localFilter = new IntentFilter("com.lanlevan.podcast.Radio257207.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localFilter.addAction("com.lanlevan.podcast.Radio257207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localFilter.addAction("com.lanlevan.podcast.Radio257207.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localFilter.addAction("com.lanlevan.podcast.Radio257207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localFilter.addAction("com.lanlevan.podcast.Radio257207.PlaylistManager.broadcast.ERROR");
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, localFilter);
      }
    }
    // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows show;
    // the cache's broadcasts redraw the rows.
    if (!cacheBound) {
      bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioCacheServiceReceiver == null) {
      IntentFilter localFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
      localFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
      localFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
      localFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, localFilter);
    }
    // Update the UI
    updatePlaybackUi();
  }

  /**
   * Undoes onStart. It saves an expandable list unless a save is already running, cancels the
   * cache task, unbinds both services, unregisters the receivers and stops the progress loop and
   * the blinker.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio257207_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindPending = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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
    // The progress loop is posted again by updatePlaybackUi after a restart.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    // The blinker is started again from onServiceConnected after a restart.
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
    // Cleared so the next start looks the views up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * color -1 means no swatch. The background is left alone, but the contrast color is still
   * applied to the widgets.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int contrastColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    // Apply the contrasting color to all widgets.
    applyThemeColor(contrastColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Updates this playlist, the service's list and the PLAYLIST_MODE preference. getPlaylistMode
   * reads that preference first, so the choice also applies to lists loaded later.
   */
  private void setShuffleMode(ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist currentList = audioService != null ? audioService.getPlaylist() : null;
    if (currentList != null) {
      currentList.shuffleMode = mode;
    }
    // Update the preferences
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // Display a toast message if one was supplied
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Updates the service, this playlist and the REPEAT_MODE preference. Lists arriving through
   * PlaylistManagerReceiver are set to OFF there.
   */
  private void setRepeatMode(RepeatMode mode, String toastMessage) {
    // Keep in sync with the service
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    // Update the preferences
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    // Display a toast message if one was supplied
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
}
