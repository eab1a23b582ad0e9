/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService supplies the cache record each row
 * displays. The playlist is either built at once from four resource arrays or, when those need
 * expanding, loaded or expanded by the Radio257208_PlaylistManager service; its local broadcast
 * then swaps in the new playlist and hands it to the player. State changes, positions and titles
 * from the player also arrive as local broadcasts and update the controls, but only while the
 * player holds this same playlist. onStart binds both services and registers four receivers;
 * onStop saves an expandable playlist, unbinds and unregisters them. After connecting, the
 * activity adopts the player's playlist object when both are the same playlist, so later index
 * changes are shared with the player.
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
 * Passes itself to PlaylistAdapter as item-click and context-menu listener, so row taps arrive in
 * onItemClick and row menus are built in onCreateItemContextMenu with the row's playlist index. As
 * View.OnClickListener it serves the play, pause and stop buttons wired in onCreate, and onClick
 * also dispatches by id for previous, next and the shuffle and repeat indicators.
 */
public class Radio257208 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppUtils; the share
     * actions fall back to a listening_to text built from this name when they have nothing else to
     * share.
     */
    int appNameRes = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with this activity
     * and the theme key "material".
     */
    private static AndromoActivity.ParentChecker themeHelper
            = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // getEventName lowercases its own copy of this same literal into "radio_event".
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257208_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Last text given to setTrackTitle, kept even while the title view is missing. It is saved
     * with the instance state, shown again in onCreate, and compared with the no_track string to
     * decide whether a stopped player blanks the title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same Toast instead of building another one.
     */
    private Toast toast = null;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
     * on a fresh start, consumed once by onServiceConnected or updatePlaylistView, whichever first
     * finds both playlist and service, and then set back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first track is played once playlist and service are both ready; onCreate sets
     * it false and both consumers clear it after use.
     */
    private boolean playOnConnect;

    /**
     * Icon tint and text color for the controls; applyToolbarTheme replaces this default with the
     * toolbar theme's text color or a swatch foreground.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Set by applyToolbarTheme to the toolbar theme's accent color, and left equal to textColor
     * when no toolbar theme resolves.
     */
    private int secondaryTextColor = 0xdfffffff;

    /**
     * Whether the options menu keeps the refresh item; set when the playlist turns out expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that refresh progress should show while refreshMenuItem does not exist yet;
     * onCreateOptionsMenu expands the item when it sees this flag, and hideRefreshAction clears
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh item from the last menu inflation, or null when the menu has not been built or
     * the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the track resource arrays need expanding through the playlist manager; then onStop
     * saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is meant to be shown. The dialog's OK and cancel
     * listeners clear it, and it is saved so onPrepareDialog fills the dialog again after
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts for the track info dialog rows. A null or empty value hides that row's heading,
     * divider and text; all of them are written before showDialog(2) and saved with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, reset to 0 for each newly shown track
     * and reapplied after layout by onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose track info is being fetched behind the progress dialog (id 3). onPrepareDialog
     * reads it to start the fetch; it is saved as a parcelable, so onCreate knows a fetch was
     * under way and loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    private CacheBinding cacheLoader;

    /**
     * URL for which no live stream query is started: isNewHtml treats it as not new. It is saved
     * and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Running track info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once a result is shown.
     */
    MetadataTask pendingTask;

    /**
     * Pending sound request while a permission dialog or the write settings screen is open: the
     * request type 1, 2 or 3 and the playlist index of the row. -1 in either field means nothing
     * is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionAction = -1;

    /**
     * Playlist shown in the list. onServiceConnected may replace it with the player's own object
     * when both are the same playlist, so later index changes go straight to the player's copy.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and only nulled in onDestroy, so after onStop unbinds it still
     * points at the last connected service.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created as an activity field, so it posts to the main thread's looper; the track info
     * results are shown through posts to it.
     */
    private final Handler handler = new Handler();

    /**
     * Builds, for example, "Song (Artist, Album, 1999)". A missing part drops out with its comma,
     * so album and year alone give "Song (Album, 1999)". Web tracks add the URL after a space. With
     * no title only the URL is used. With no item, an empty string goes into listening_to.
     */
    private String getListeningText(AudioItem audioItem) {
        // Stays empty when there is no item, or when the item has neither a title nor a URI.
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: only the year present gives "Song (1999)"; with none of the three
                // present no brackets are added at all.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                listeningText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Both fields are stored first because the permission answer arrives later in
     * onRequestPermissionsResult, which only gets the request code back. The type doubles as that
     * code: a notification sound request (type 2) is requested with code 2 and mapped back to
     * TYPE_NOTIFICATION there.
     */
    private void setRingtoneWithPermission(int type, int itemPosition) {
        permissionRequestCode = type;
        permissionAction = itemPosition;

        // Only external storage write access is checked here; both callers, onContextItemSelected
        // and onActivityResult, call this only after canWriteSettings returned true.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int response) {
                                switch (response) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode still holds the type stored on
                                        // entry, so the answer comes back under the same code.
                                        ActivityCompat.requestPermissions(Radio257208.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other answer, drops the pending request
                                        // so a later result cannot act on a stale row index.
                                        permissionRequestCode = -1;
                                        permissionAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button drops the
                                // pending request as well.
                                permissionRequestCode = -1;
                                permissionAction = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
            switch (type) {
                case 1:
                    startRingtoneService(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                // Any other type starts nothing but still clears the pending fields below.
                default:
                    break;
            }
            // Cleared after the immediate start because no permission callback will follow.
            permissionRequestCode = -1;
            permissionAction = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved Radio257208_playlist.json. maxAge goes
     * in the MAX_AGE_MILLISECS extra: onCreate passes 0 or 86400000 (24 hours) and onRestart
     * passes 86400000. The load's outcome is handled by PlaylistManagerReceiver, which onStart
     * registers for the manager's broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257208.PlaylistManager.action.LOAD",
                null,
                this,
                Radio257208_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257208_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the track info dialog for a live stream result. The pending fields are cleared at
     * once, while the dialog work is posted to handler so it runs on the main thread. Inside the
     * post the progress dialog is removed before showDialog(2), whose onPrepareDialog reads the
     * fields that setShoutcastTrackInfo has just written.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and drops the managed instance,
                    // so the next showDialog(3) creates a new one.
                    removeDialog(3);
                    setShoutcastTrackInfo(audioItem, shoutcastInfo);
                    // Each newly shown track starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields for a live stream. Example: title "Radio X" with song title
     * "Tune" gives "Radio X", a blank line, then "Tune"; the stream block lists online state,
     * current and unique listeners, peak, maximum and bitrate on five lines. Artist, album and
     * year are always blanked, so the dialog hides those rows; the description comes from the
     * item.
     */
    private void setShoutcastTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcast;

        // Compared by reference: only the exact ShoutcastInfo.empty() instance counts as having no
        // data.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String heading;

            if (shoutcastInfo.getSongTitle().length() > 0) {
                heading = audioItem.title + lineSeparator + lineSeparator
                        + shoutcastInfo.getSongTitle();
            } else {
                heading = audioItem.title;
            }
            trackInfoTitle = heading;

            // Any non-zero status counts as online; 0 selects the offline string.
            String onlineStatus = getString(shoutcastInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            // Current and unique listener counts share one formatted line.
            String currentListeners = getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
            shoutcast = onlineStatus
                    + lineSeparator
                    + currentListeners
                    + lineSeparator
                    + peakListeners
                    + lineSeparator
                    + maxListeners
                    + lineSeparator
                    + bitrate;

        } else {
            // With no stream data only the item title is shown, and the empty stream text hides
            // the stream rows.
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Builds a row's menu. Each entry's item id is the playlist index and its group id names the
     * action that onContextItemSelected switches on: 6 for track info, 1 to 3 for ringtone,
     * notification and alarm sound, 4 for share. An invalid index gives an empty menu; a null item
     * still gets the sound and share entries under a generic title.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int indexInPlaylist) {
        if (playlist != null && playlist.isValidIndex(indexInPlaylist)) {
            AudioItem item = playlist.getItem(indexInPlaylist);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, indexInPlaylist, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // With the flags at their declared values only track info and share are offered; the
            // ringtone entry also needs telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, indexInPlaylist, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, indexInPlaylist, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, indexInPlaylist, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, indexInPlaylist, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int assetIndex) {
        if (assetIndex < 0) {
            return;
        }
        playTrack(assetIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by the button constant it
     * receives; leaving the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only while playing is true and the player holds this same playlist; in every
     * other case play shows. Example: playing = true while the player holds another playlist still
     * shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing
                && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets shuffle on both the shown playlist and the player's playlist, which can be different
     * objects, then stores the mode name under PLAYLIST_MODE, where getShuffleModeSetting reads it
     * on every later load or expand. Menu items pass a null message and get no toast; the shuffle
     * indicator passes one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPreferencesForActivity();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before this returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the player through its own setter and on the shown playlist, then stores the
     * mode name under REPEAT_MODE; a message, when given, is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPreferencesForActivity();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are dropped without creating the toast.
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

    /**
     * Explains the need for write settings access and, on OK, opens the system screen for this
     * package with request code 50. onActivityResult then rechecks canWriteSettings and, if
     * allowed, resumes through setRingtoneWithPermission with the stored type and index; refusing
     * here clears them.
     */
    private void requestWriteSettingsPermission(int type, int itemPosition) {
        permissionRequestCode = type;
        permissionAction = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int response) {
                        switch (response) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider
                                        .Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionAction = -1;
                    }
                });
    }

    /**
     * Colors the control icons and texts. -1 means no color was given, so the text color comes
     * from the toolbar theme attribute, and textColor keeps its old value when that attribute does
     * not resolve. secondaryTextColor starts as textColor and is replaced by getAccentColor of the
     * themed context when a toolbar theme resolves. onCreate calls this with -1,
     * onToolbarSwatchReady with the swatch foreground.
     */
    private void applyToolbarTheme(int textColorValue) {
        if (textColorValue == -1) {
            int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                this.textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            this.textColor = textColorValue;
        }
        secondaryTextColor = this.textColor;
        int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeRes), this.textColor);
        }

        ImageView view;
        TextView textView;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its color with the tint.
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the name is
     * mapped to a path by getCachedFilePath and checked on disk. CacheSyncTask calls this from
     * doInBackground.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getCachedFilePath(filePath)).exists();
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.prepare runs first. When the player's playlist matches the shown one, the new
        // playlist's index is left as is. When it does not match and is not the same playlist as
        // the new one either, the method returns and the player keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the player at index 4 whose item there equals its current item
                    // gives the new playlist index 4, if valid there. With index -1 or a mismatch,
                    // the current item is searched in the new playlist first as an item and then
                    // by URI; a search that finds nothing gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                // The new playlist takes the player's state and is handed over even when the
                // player had no playlist; playerType is set to 3, as at every other handover in
                // this class.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless both the timer and the time view exist; the time starts visible and the
     * timer's ticks then toggle it.
     */
    private void startBlinkTimer() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The timer may have left the time hidden.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up first when onStop cleared it, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Registered in onStart for the cache's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
     * broadcasts and unregistered in onStop.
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
     * Reconciles each playlist item's cache record with the files on disk and with the player's
     * state, off the main thread. doInBackground returns TRUE when it changed any record, and
     * onPostExecute then redraws every row. It reads the playlist and both services through the
     * activity field, and each loop stops early once the task is cancelled, as onStop does with
     * cacheTask.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257208 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = Boolean.FALSE;
            // Needs both a playlist and a bound cache service; otherwise the result stays FALSE
            // and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Connectivity is sampled once for the whole pass.
                boolean connected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // syncCurrent says whether the player holds this playlist; when it does not,
                    // currentItem is AudioItem.empty(), and the current item updates below are
                    // skipped because they require syncCurrent.
                    boolean syncCurrent = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = syncCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean match = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // A saved item stays saved only while its cached file is
                                    // present.
                                    boolean isReachableAndExists = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isReachableAndExists) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        result = Boolean.TRUE;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record not yet marked saved becomes saved when
                                    // its file exists and falls back to NONE when it does not;
                                    // both count as a change.
                                    boolean isReachableAndExists = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isReachableAndExists) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    result = Boolean.TRUE;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while connected, and only
                                // when downloadable and not a live stream; starting a download
                                // alone does not trigger a redraw.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // Any item other than the player's current item on this
                                    // playlist has its PLAYING or STREAMING record set to STOPPED.
                                    if (!syncCurrent || !match) {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.STOPPED);
                                        result = Boolean.TRUE;
                                    }
                                }
                            }

                            // The current item's record follows the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, untouched in any other
                            // state. This runs whether or not the item had a cache record.
                            if (syncCurrent && match) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    result = Boolean.TRUE;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    result = Boolean.TRUE;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the saved and downloaded file checks run; play states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    boolean isReachableAndExists = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isReachableAndExists) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        result = Boolean.TRUE;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isReachableAndExists = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isReachableAndExists) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    result = Boolean.TRUE;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task never redraws.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh) {
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Visibility the blink runnable applies next; it starts false, so the first tick hides the
     * time, and flips on every tick.
     */
    private boolean blinkVisible = false;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist manager's results. A loaded or expanded playlist replaces the shown one,
     * gets repeat OFF and the stored shuffle mode, is synced into the player and shown. A missing
     * saved playlist falls back to expanding from resources, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanlevan.podcast.Radio257208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the player has no playlist or
                // holds the previously shown one, and then the new object is handed to it below.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // The playlist itself comes from the manager's static getPlaylist, not from the
                // intent.
                Playlist loadedPlaylist = Radio257208_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // Only the loaded case sends a SAVE here; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A player paused on this playlist gets its blinking time back after the swap.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinkTimer();
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expandPlaylist also shows the refresh progress, which stays until
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Radio257208_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the progress does not stay up after an
                // expand broadcast.
                hideRefreshAction();
            } else if ("com.lanlevan.podcast.Radio257208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257208.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks; a
                    // missing extra skips the switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Applies the player's broadcasts to the controls. Every broadcast is dropped while
     * isPlayingCurrentPlaylist is false, so playback of a different playlist never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlayerState.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the player's now-playing text, switches to the pause button
                    // and clears the progress before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinkTimer();
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reruns updatePlaybackUi, which restarts the once-a-second progress
                    // chain when the time view exists.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        break;
                    // Paused keeps the last position on screen and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkTimer();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each shows its current play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions go to the seek bar when it exists and always to the time text,
                // formatted by TimeFormatter; a missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Example: statusText "Song A" with the player
                // stopped turns any new non-empty text into "", while a title already showing
                // no_track is replaced by the new text.
                String title = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message is ignored.
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * True from cacheConnection's onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds only while it is false.
     */
    private boolean cacheBound;

    /**
     * Each tick applies blinkVisible to the time text and flips it, so while paused the time
     * alternates hidden and shown.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int lastRotation = -1;

    /**
     * Sets up views and restores saved state, then decides where the playlist comes from. With the
     * playlist manager idle, an expandable playlist is requested from it, while a plain one is
     * built here from the four resource arrays and shown at once. With the manager busy, playlist
     * stays null until a manager broadcast arrives, and only the refresh flags are set up. Neither
     * path waits for the player service, which onStart binds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257208_activity_title);
        // NO_ID lets the inflated root keep the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The three buttons are wired to onClick here; updatePlayPauseButtons reuses the same
        // fields.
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
        // setHasFixedSize(true) tells RecyclerView that adapter changes never change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameResId(this);
        }

        boolean getTrackInfo = false;
        // A saved pendingTrackItem means a track info fetch was under way; getTrackInfo then keeps
        // the playlist max age at 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again before the player reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a recreated activity does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnConnect = false;

        // While the manager is idle, an expandable playlist is loaded from its saved file with a
        // max age of 0 when a track info dialog is shown or pending, otherwise 86400000 ms (24
        // hours).
        if (!Radio257208_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257208_track_types, R.array.Radio257208_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && !getTrackInfo) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expanding is built synchronously from the files,
                // titles, descriptions and types arrays, with the same id, repeat OFF and stored
                // shuffle mode that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio257208/radio_playlist_964184_650123_257208";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio257208_track_files,
                        R.array.Radio257208_track_titles,
                        R.array.Radio257208_track_descriptions,
                        R.array.Radio257208_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeSetting();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it and
            // needRefreshAction were restored above. A running expansion shows the refresh
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257208_track_types, R.array.Radio257208_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257208_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Initial coloring from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info view, whose OK and cancel both clear
     * showingTrackInfo; 3 is an indeterminate progress dialog whose cancel stops the running info
     * task and removes the dialog. Their content is filled in onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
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
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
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

    /**
     * For dialog 2, copies the trackInfo fields into the view; for dialog 3, starts the info fetch
     * for pendingTrackItem. The file callback and the asset error path both remove dialog 3 and
     * show dialog 2 with the fields filled.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set, which every path in this class
            // that shows this dialog sets first.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each row's heading, divider line and text are shown or hidden together,
                // depending on whether its field has text.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a post so it runs after the new text has
                        // been laid out.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item here.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams query stream details only for a URL different from lastBadHtml.
                // Otherwise the info dialog opens at once with ShoutcastInfo.empty().
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // TrackInfoResultListener receives this task's result for the item.
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoResultListener(this, item));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // Items that are not live streams read tag info: from the asset file for bundled
                // assets, otherwise from the item's URI.
                pendingTrackItem = item;
                TrackInfoCallback fileInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        // The tag title wins when present, otherwise the item title; a null info
                        // blanks artist, album and year, so those rows hide.
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                ? info.title : item.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                    pendingTask = assetTask;
                    try {
                        String url = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens the uri as is.
                        String path = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setShoutcastTrackInfo(item, ShoutcastInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is not an asset has its info read from its URI.
                RemoteInfoTask urlTask = new RemoteInfoTask(fileInfoListener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a post, after this prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Share is pinned as an action with its own icon while shareButtonVisible, and removed
     * otherwise. The refresh item is kept only while needRefreshAction, and a progress request
     * made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareButtonVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * One preferences file, named for the audio activity, holds the shuffle and repeat modes; list
     * position and play state go to the per-activity getPreferences file instead.
     */
    private SharedPreferences getPreferencesForActivity() {
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: the stored PLAYLIST_MODE, then the shown playlist's mode, then the player's, then
     * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferencesForActivity();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored by saveListState, or to the top when none was stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index;
     * called on every pause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so 0 is stored and restoring scrolls to
            // the top.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Build.VERSION_CODES.M write settings access needs no runtime grant, so this is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Starts SetRingtoneService for one playlist item after checks in this order: external storage
     * mounted, playlist present, index valid, item not a live stream, and telephony present when a
     * ringtone is asked for. Each failed check shows its own long toast and nothing starts. The
     * item, the playlist folder and the RingtoneManager type go in the intent.
     */
    private void startRingtoneService(int itemPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName names the sound in the message; it throws for
                        // anything but the three RingtoneManager types, which every caller in this
                        // class passes.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items; anything not marked handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Stop is sent to the player as a start command carrying its stop action; without a
            // service nothing is sent, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // Share text uses the service's current title when it has one, plus the URL for
                // web tracks. Failing that it uses the shown playlist's current item, and failing
                // both, the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }

                // An empty text falls back to the app name, as in the row share action.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so the refreshed list scrolls back to it
                // through restoreListIndex.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items change the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items act only while a playlist is shown.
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

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the player and cache services and registers the receivers, each only if not already
     * done, then refreshes the controls. audioService survives onStop, so after a restart this
     * refresh can use the last connected service before the new connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind in progress, so a second onStart before onServiceConnected
        // does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while null; onStop unregisters it and sets
        // it back to null, keeping registrations one to one.
        if (audioReceiver == null) {
            IntentFilter playIntentFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            playIntentFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playIntentFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            playIntentFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            playIntentFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            playIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, playIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.lanlevan.podcast.Radio257208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.lanlevan.podcast.Radio257208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.lanlevan.podcast.Radio257208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.lanlevan.podcast.Radio257208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.lanlevan.podcast.Radio257208.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Stores the list position and play state on every pause, and clears configRetained.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * task, unbinds both services, unregisters all four receivers, stops the progress chain and
     * the blinking, and drops the cached title view and seek bar.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio257208_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The progress updates stop here; updatePlaybackUi posts them again on the next start.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The blinking stops; onServiceConnected starts it again after a restart while paused.
        stopBlinkTimer();

        // With trackTitleView null, the next updatePlaybackUi sets the title from the player; the
        // seek bar is looked up again when next needed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stops any running info fetch and drops the player reference before the base class finishes.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True whenever the player holds the same playlist, whatever its state: playing, paused or
     * stopped all count.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores everything onCreate restores, under the same keys. The dialog's scroll offset is read
     * from the live view only while the dialog is shown; otherwise it is not saved and restores as
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Set when the activity hands over a retained instance and cleared again in onPause.
     */
    private boolean configRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends the SAVE action for Radio257208_playlist.json; the playlist itself goes to the manager
     * through its static setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257208.PlaylistManager.action.SAVE",
                null,
                this,
                Radio257208_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257208_playlist.json");
        Radio257208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the controls by view id. Play hands this playlist to the player and plays its
     * current index. Previous and next go through the player when it holds this playlist, and
     * otherwise only move the shown playlist's current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();

            if (itemId == R.id.play) {
                if (audioService != null) {
                    // The player gets this playlist first, so play always targets it; the index is
                    // 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without the player only the playlist's current index moves and the rows are
                    // redrawn; nothing plays.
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
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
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
            } else if (itemId == R.id.indicator_shuffle) {
                // Toggles from the stored setting, so it follows whatever the last change saved.
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast; without a
                // playlist it starts from OFF and goes to ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
     * is set by each bind request and cleared by onStop after an unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The binder carries a serviceRef whose get() yields the service. On connect the service is
     * switched to the shared audio_cache.dat and then given this activity's own
     * Radio257208_cache.dat through requestMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257208_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * On connect: refresh the controls, resume blinking when paused on this playlist, then settle
     * which playlist object is used. An empty player gets this playlist; a player already on the
     * same playlist keeps its object, which the activity and adapter then adopt. Both cases turn
     * autostart off. Finally a queued autoplay track, or track 0 for playOnConnect, is played.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinkTimer();
            }

            // Nothing below runs while the playlist is still loading; updatePlaylistView then
            // handles the queued autoplay when the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Finds the time view on first use; the text is dropped when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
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
     * Plays one row: moves the playlist's current index, reads the item through the adapter, and
     * hands the playlist to the player with a play action for that index. Nothing plays without an
     * adapter, without an item at that position or without a player.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackNumber);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackNumber);
                startService(intent);
                // With trackTitleView null, updatePlaybackUi sets the title from the player again.
                trackTitleView = null;
                // audioService can outlive the binding after onStop, so a missing binding is
                // restored here with the same intent; otherwise the controls refresh at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int strResId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                strResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                strResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strResId);
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays. A playlist
     * built without tracks, with this activity's id, the stored shuffle mode, repeat OFF and this
     * class as owner, goes to the manager first through setCurrentPlaylist; the intent carries the
     * array ids, the JSON file name and a request to save after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257208.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257208_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio257208/radio_playlist_964184_650123_257208";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist playlistToExpand = builder.build();
        Radio257208_PlaylistManager.setCurrentPlaylist(playlistToExpand);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257208_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257208_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257208_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257208_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257208_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    protected RecyclerView recyclerView;

    /**
     * Puts playlist into the list, creating the adapter on first use and swapping its playlist
     * later, then scrolls to the stored row. When a player is known it also consumes a queued
     * autoplay: autoPlayTrack first, otherwise track 0 if playOnConnect.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio257208);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 3 while the player is paused on this same playlist plays
            // nothing, yet autoPlayTrack still returns to -1.
            if (autoPlayTrack >= 0) {
                boolean wasPlaying
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist. A
                // pause on this playlist is left alone.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playOnConnect) {
                    return;
                }
                boolean wasPlaying
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(0);
                }
            }
            playOnConnect = false;
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the action view and drops any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private AudioServiceReceiver audioReceiver;
    private CacheSyncTask cacheTask;

    /**
     * Brings the controls in line with the player, but only when it holds this playlist. The title
     * is set from the player only while trackTitleView is null, as after onStop, after playTrack
     * or before the first lookup. A position of -1 shows 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText(position != -1
                            ? TimeFormatter.format(position)
                            : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Starts the once-per-second progress updates. progressUpdater posts
                            // itself again only while playing. An earlier post is removed first,
                            // so only one chain runs.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            if (seekBar != null) {
                                seekBar.removeCallbacks(progressUpdater);
                            }
                            // The first update comes one second after this call.
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Each run reads the player's position, shows it on the seek bar and the time text, and posts
     * itself again one second later while the player is playing. It reposts on the seek bar when
     * there is one and on the time view otherwise; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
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
                    position = audioService.getPosition();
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
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only for expandable playlists: resets the ad manager and acts on the manager's stored
     * status. EXPANDED repeats the expansion, SAVED reloads the file with a 24-hour max age, and
     * any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status =
                    Radio257208_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A background of -1 keeps the controls bar color; the foreground always goes to
     * applyToolbarTheme, where -1 means use the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foreground);
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. With
     * access now granted and a request pending, the flow continues to the storage permission step;
     * without access the request is dropped. The result goes to the base class in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionAction != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionAction);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionAction = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The request code is the sound type stored by setRingtoneWithPermission, so each case starts
     * the matching RingtoneManager type for the stored row when the first grant result is
     * PERMISSION_GRANTED. An empty result array counts as refused. The pending fields are cleared
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionAction = -1;
    }

    /**
     * Lowercases the literal with the default locale and appends "_event": "Radio" becomes
     * "radio_event".
     */
    private static String getEventName() {
        String activityType = "Radio";
        activityType = activityType.toLowerCase();

        String eventName = String.format("%s_event", activityType);
        return eventName;
    }

    /**
     * Counts as having telephony when no TelephonyManager is available; only a reported
     * PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Fixed switches for the row menu entries; onCreateItemContextMenu and onContextItemSelected
     * both check them, and shareButtonVisible controls the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonVisible = true;

    /**
     * Dispatches a row menu choice by group id, with the item id as the playlist index; unknown
     * groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is not fetched here: the item is queued in pendingTrackItem, and
        // showDialog(3) runs onPrepareDialog, which starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries need write settings access first, then storage access; each step keeps
            // the type and index until the last step starts the service.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares the row's own item, not the current track, with the same getListeningText
                // format the toolbar share uses for a playlist item.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = getListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download, then play: a PendingIntent for the player's PLAY action carries the row
            // index, player type, playlist id, the manager's action prefix, the title and a second
            // PendingIntent that reloads the saved playlist. It goes to the cache service directly
            // when bound, or inside a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257208_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257208_PlaylistManager.buildLoadIntent(this,
                                "Radio257208_playlist.json");
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheService = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.lanlevan.podcast.extra.FROM_URI",
                                        audioItem.uri);
                                cacheService.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                cacheService.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(cacheService);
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
            // Download only: through the bound cache service, or a DOWNLOAD intent with autoplay
            // off when unbound. Live streams and items that are not downloadable are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheService = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheService.putExtra("com.lanlevan.podcast.extra.FROM_URI",
                                    audioItem.uri);
                            cacheService.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(cacheService);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service is on this playlist and the item is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            // Same checks as pause, but sends the stop action.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Rewinds the item. If the service is playing it from this playlist it goes back
                // to its start first. Its cache progress is set to 0 whenever the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean refreshPlaylistView = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        refreshPlaylistView = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        refreshPlaylistView = true;
                    }
                    if (refreshPlaylistView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service or through a DELETE intent
            // when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheService = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheService.putExtra("com.lanlevan.podcast.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheService);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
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
     * Opens the track info dialog with only the item's own title and description: it removes the
     * progress dialog, clears the pending fetch, blanks the artist, album, year and stream rows,
     * and shows dialog 2.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Radio257208 radio;
        final AudioItem item;
    
        ShowTrackInfoRunnable(Radio257208 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.pendingTask = null;
            radio.pendingTrackItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and shows the unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Radio257208 radio;
    
        TrackInfoErrorRunnable(Radio257208 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
