/*
 * Shows one radio playlist screen: it binds to an audio playback service and an audio cache
 * service, and mirrors their state in a track list, play/pause/stop controls, a time display and a
 * title line. The playlist is either built at once from resource arrays or requested from the
 * playlist manager service, which answers with local broadcasts that PlaylistManagerReceiver turns
 * into the shared playlist field. Playback broadcasts go to AudioServiceReceiver and cache
 * broadcasts redraw the rows. Row context menus start playback, downloads, sharing, track-info
 * dialogs or sound setting, the last through a write-settings and storage-permission chain tracked
 * by pendingRequestCode and pendingTrackIndex. Receivers and both bindings are set up in onStart
 * and released in onStop, so audioService and cacheService may be null at almost any call and most
 * methods check them first.
 */
package com.lanlevan.podcast;

import android.Manifest;
import android.app.AlarmManager;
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

public class Radio257204 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Analytics title comes from the same string resource that onCreate puts on the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257204_activity_title);
    }

    /**
     * Fixed type label reported to analytics for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names are read from a string-array resource on every call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the static ParentChecker shared by all instances, asked with the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means no palette color was found, so only the text colors are reapplied and
     * toolbarColor keeps its last value.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bestTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // The controls bar inflated in onCreate takes the toolbar swatch as its background, so
            // both read as one band.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(bestTextColor);
    }

    /**
     * The body is empty, so the superclass version never runs when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's last
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR only matters when
     * expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced below, so it compares the
                // service's list with the one shown until now: true when the service has no list
                // or was already playing this page's list.
                boolean autoplay = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is always reset to OFF on load, while shuffle comes from the stored
                // preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Radio257204_PlaylistManager.getLastPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already holds savedPlaylist here, so syncServicePlaylist's matches
                    // check runs against the new list and not the old one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the LOADED branch writes the list back at once. The EXPANDED branch
                    // relies on the SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                    savePlaylist();
                    // When autoplay is true the service is handed this list again, after
                    // syncServicePlaylist may already have given it the same list.
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service makes the time display blink so the pause can be seen
                    // without the buttons.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        blinkTimerStart();
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is built again from the track
                // resource arrays; this also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoplay = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Radio257204_PlaylistManager.getLastPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give, so the
                // refresh action never stays stuck in progress.
                hideRefreshItem();
            } else if ("com.lanlevan.podcast.Radio257204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257204.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other non-null text.
                String message = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns playback service broadcasts into control, title and time updates, but only while the
     * service is playing this page's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is false while the service is unbound or holds another
            // list, so every broadcast is dropped in those cases.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant; a missing extra gives null,
                // and Enum.valueOf then throws NullPointerException.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Paused keeps the play button and blinks the time text instead of clearing
                    // it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinkTimerStart();
                        break;
                    }
                    // Stopped rewinds the bar to 0:00, stops blinking, and clears the title unless
                    // it already shows the no-track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        blinkTimerShow();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button before
                    // any position arrives, and zeroes the bar and time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        blinkTimerShow();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing runs the full refresh, which also starts the one-second progress
                    // loop in updatePlaybackUi.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        blinkTimerShow();
                        break;
                    }
                    default:
                        break;
                }
                // Every row is redrawn after any state change, since the rows show which track is
                // playing or paused.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra feeds both the bar and the text, in the same unit the
                // progress loop reads from getPosition; with no seek bar only the text changes.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                } else {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text while stopped is
                // replaced by "" unless the title already shows no-track, which keeps a stopped
                // player from showing an old track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // The service's error message takes the place of the track title; a broadcast
                // without a message changes nothing.
                String message = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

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
     * Registered in onStart for the cache's status-change, downloaded, deleted and loaded
     * broadcasts, and removed in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * One checker is shared by all instances of this activity because the field is static.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private static boolean defaultFlag = true;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string before the title is cleared.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy; null until the first bind finishes.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set when the cache service connects. Menu actions fall back to starting the service with an
     * intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the bindings.
     */
    private CacheSyncTask cacheTask;

    private LocalBroadcastManager broadcastManager;

    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's text, saved in onSaveInstanceState and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track fields below are filled by showTrackInfo, shown by onPrepareDialog and carried
     * through recreation in the instance state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. Non-null means DIALOG_GETTING_INFO is pending, and
     * onCreate treats it as a dialog to restore.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info fetch; kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * URL for which hasNewHtml answers false, so a live stream with that URL skips the network
     * fetch; it is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must go through the playlist manager. It decides loading in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launch intent, -1 for none. The first of refreshPlaylistView or
     * onServiceConnected that can play consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the service and the playlist are ready.
     */
    private boolean autoplayPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until the options menu is built or when the menu has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * show it later.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the options menu keeps the refresh item; true only for a playlist built by the
     * manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; both of its buttons and its cancel reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Last palette color from onToolbarSwatchReady, also painted on the controls bar.
     */
    private int toolbarColor;
    private CacheBinding cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * String resource id of the app name, looked up once in onCreate and used as share text when
     * nothing else is known.
     */
    int appNameResId = -1;
    /**
     * pendingRequestCode holds the REQUEST_* kind and pendingTrackIndex holds the track index. -1
     * in both means nothing is pending. Every dialog, permission and settings path must reset both
     * to -1 when it finishes.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from preferences in onStart; the service itself is always given player type 3 in this
     * class.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so quick mode changes swap its text.
     */
    private Toast toast = null;
    /**
     * Default toolbar text color as ARGB: white with alpha 0xdf; applyToolbarTheme replaces it.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    /**
     * serviceBound is set on connect; serviceBinding is set before bindService so a second onStart
     * does not bind again before the first connect. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three sound flags start false, so the ringtone, notification and alarm menu items are
     * never added unless something sets them.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Sharing starts enabled, both as a row menu item and as the toolbar share action.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the time text, so a paused position flashes. blinkTimerShow stops
     * it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item. A title with extras becomes "title (album, artist,
     * year)" with only the non-empty parts; for example title "Song", album "A", no artist, year
     * "1999" gives "Song (A, 1999)". A shareable URI is added after a space, and an item with no
     * title uses its URI alone. The result is always wrapped in the listening_to format string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // These locals shadow the fields of the same names, so the track-info fields are
                // left unchanged; trackShoutcast here holds the item's year.
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackShoutcast = audioItem.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasShoutcast = (trackShoutcast != null && trackShoutcast.length() > 0);
                if (hasAlbum || hasArtist || hasShoutcast) {
                    String trackInfo = "";
                    trackInfo += title + " (";
                    if (hasAlbum) {
                        trackInfo += trackAlbum;
                        if (hasArtist) trackInfo += ", " + trackArtist;
                        if (hasShoutcast) trackInfo += ", " + trackShoutcast;
                    } else if (hasArtist) {
                        trackInfo += trackArtist;
                        if (hasShoutcast) trackInfo += ", " + trackShoutcast;
                    } else if (hasShoutcast) {
                        trackInfo += trackShoutcast;
                    }
                    trackInfo += ")";
                    title = trackInfo;
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                String fileName = audioItem.uri;
                // An untitled item with an empty URI leaves the text empty, and only the format
                // string is returned.
                if (fileName != null && fileName.length() > 0) nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs a sound-setting request once storage write permission is held. Without it, the kind and
     * index are stored, and either a rationale dialog or the system request follows;
     * onRequestPermissionsResult picks the result up by the same request code.
     */
    private void applyWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is checked on every call, even when onActivityResult calls back
        // after the settings screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirm_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingRequestCode at click time,
                                // so it must still hold the type stored above.
                                ActivityCompat.requestPermissions(Radio257204.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            // Cancel and any other button clear both pending fields, since no
                            // result callback will follow.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, confirm_listener, cancel_listener);
            } else {
                // The request code is the REQUEST_* type itself, so onRequestPermissionsResult can
                // tell ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the sound is applied at once. A type outside the
            // three known ones applies nothing but still clears the pending fields.
            switch (type) {
                case REQUEST_RINGTONE: {
                    applyRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    applyRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    applyRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow changing system settings before a sound can be set. OK opens the
     * system screen for this package with request code 50; onActivityResult then goes on with the
     * stored kind and index. Only cancel paths clear them here.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirm_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_SYSTEM_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, confirm_listener, cancel_listener);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, with staleMillis as its maximum
     * age. onCreate passes 0 when a track-info dialog was open before recreation and one day
     * otherwise; onRestart passes one day.
     */
    private void requestPlaylistLoad(long staleMillis) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257204.PlaylistManager.action.LOAD",
                null, this, Radio257204_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257204_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillis);
        startService(intent);
    }

    /**
     * Receives fetched stream info. The task fields are cleared at once, and the dialog change is
     * posted to the main-thread handler, which removes the progress dialog and fills the fields
     * that onPrepareDialog shows.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_INFO);
                // The empty value is compared by reference, so only null or the instance
                // ShoutcastInfo.empty() returns take the title-only path.
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackTitle = item.title;
                    trackShoutcast = "";
                } else {
                    String breaks = System.getProperty("line.separator");
                    // A song title goes under the station title after a blank line; for example
                    // "Station" and "Song" give "Station", an empty line, then "Song".
                    if (info.getSongTitle().length() > 0) {
                        trackTitle = item.title + breaks + breaks + info.getSongTitle();
                    } else {
                        trackTitle = item.title;
                    }
                    String text = "";
                    // This local shadows the statusText field. A non-zero status reads as online
                    // and zero as offline.
                    String statusText = (info.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline));
                    text += statusText + breaks;
                    String currentText = getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                    text += currentText + breaks;
                    String peakText = getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                    text += peakText + breaks;
                    String maxText = getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                    text += maxText + breaks;
                    String bitrateText = getString(R.string.metadata_bitrate,
                            info.bitrate);
                    text += bitrateText;
                    trackShoutcast = text;
                }
                // Artist, album and year are always cleared here, so the dialog shows only title,
                // stream details and description.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                // A fresh dialog starts at the top; only a restored dialog keeps an older offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                hasNewHtml(item.uri);
            }
        });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to cancel_listener, so every path ends in one of the two.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel_listener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(Radio257204.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel_listener)
                .create();
        dialog.show();
    }

    // Brings the audio service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing changes. When the service holds no list it simply
        // gets the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The service's list is replaced only when it already matches this page's list, or
                // is the same playlist under different contents; a list from another page is left
                // alone by the return below.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at it is still the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as the same item and then by URI; for example index -1 and current URI "u"
                    // at row 4 of the new list give 4.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) index = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so the rows show the right
                // playing or paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that brings each row's cache record in line with the files on disk and with
     * what the service is playing. It returns true when any record changed, and onPostExecute then
     * redraws the rows. host must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio257204 host;

        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean update = false;
            if (host.playlist != null && host.cacheService != null) {
                // Queued downloads are started only while the network is connected.
                boolean allowed = NetworkState.isConnected();
                if (host.audioService != null) {
                    // When the service plays another list, the current item is the empty item, so
                    // no row counts as current below.
                    boolean autoplaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentAudioItem = (autoplaying ? host.audioService.getCurrentItem() : AudioItem.empty());
                    int len = host.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean current = (item.isSameAs(currentAudioItem));
                            if (host.cacheService.isCached(fileName)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(fileName);
                                // An available-offline item keeps its flag only when the check
                                // below finds its cache file.
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (host.cacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            String path = host.cacheService.getCachedFilePath(cacheFileName);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        host.cacheService.setItemSaved(fileName, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (host.cacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            String path = host.cacheService.getCachedFilePath(cacheFileName);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        host.cacheService.setItemSaved(fileName, true);
                                    } else {
                                        host.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued row starts downloading only when it is downloadable and
                                // not a live stream.
                                if (allowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!autoplaying || !current)) {
                                    host.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // live player, whether or not the track has a cache record.
                            if (autoplaying && current) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(fileName,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setItemStatus(fileName,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(fileName,
                                            CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and no playback
                    // marks change.
                    int len = host.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (host.cacheService.isCached(fileName)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(fileName);
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (host.cacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            String path = host.cacheService.getCachedFilePath(cacheFileName);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    // A saved record whose file is still there is skipped with
                                    // continue, so update is not set for it.
                                    if (fileExists) {
                                        continue;
                                    }
                                    host.cacheService.setItemSaved(fileName, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (host.cacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            String path = host.cacheService.getCachedFilePath(cacheFileName);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        host.cacheService.setItemSaved(fileName, true);
                                    } else {
                                        host.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records in any other state are left as they are and do not
                                    // mark a change.
                                    continue;
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return update;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task never touches the views; onStop cancels cacheTask before the views
            // can go away.
            if (isCancelled()) return;
            if (updated && host.playlistView != null) {
                RecyclerView.Adapter adapter = host.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Connection to the playback service. On connect the UI is refreshed and this page's list is
     * paired with the service's list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service over through serviceRef; a null result is checked
            // before use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    blinkTimerStart();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this page's list without autostart. When the service
                // already plays the same playlist, this page adopts the service's instance so both
                // share one index and player state, and the adapter is pointed at it; any other
                // list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A pending autoplay runs once here and is cleared, so a later reconnect does not
                // start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoplayPending = false;
                } else if (autoplayPending) {
                    playTrack(0);
                    autoplayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is chosen and this page's own one merged into it on every
            // connect, before any other call reaches the cache service.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio257204_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays. A playlist
     * with the path, modes and class-name id is stored first as the manager's last playlist; the
     * manager answers with PLAYLIST_EXPANDED or ERROR. The spinner stays up until one of them
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257204.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257204_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257204/radio_playlist_964184_650123_257204";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist lastPlaylist = builder.build();
        Radio257204_PlaylistManager.setLastPlaylist(lastPlaylist);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257204_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257204_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257204_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257204_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257204_playlist.json");
        // The manager is asked to save the expanded list to the same JSON file that
        // requestPlaylistLoad reads.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and given the new list
     * on later ones, and the stored scroll position is restored. Then any pending autoplay runs
     * when the service is stopped, or paused on another list; for example paused on this page's
     * own list, nothing starts.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257204);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            boolean autoplay = false;
            if (autoPlayTrack >= 0) {
                boolean showing = playlist.isSamePlaylist(audioService.getPlaylist());
                autoplay = audioService.isStopped() || (audioService.isPaused() && !showing);
                if (autoplay) playTrack(autoPlayTrack);
                // The launch track is cleared whether or not it was played, so it is tried only
                // once per activity.
                autoPlayTrack = -1;
            } else if (autoplayPending) {
                boolean showing = playlist.isSamePlaylist(audioService.getPlaylist());
                autoplay = audioService.isStopped() || (audioService.isPaused() && !showing);
                if (autoplay) playTrack(0);
            } else {
                // Nothing pending: return before the pending flag is touched.
                return;
            }
            autoplayPending = false;
        }
    }

    /**
     * A named preferences file separate from the activity's own getPreferences file; it holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.lanlevan.podcast.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name wins. Without one, the mode comes from the shown list, then from the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) mode = Playlist.ShuffleMode.valueOf(storedMode);
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }


    /**
     * Scrolls to the row index that savePlaybackState stored, row 0 when none was stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the list's player
     * state and current index. commit writes synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Stopping the blinker alone could leave the text hidden mid-cycle, so visibility is forced
     * back on.
     */
    private void blinkTimerShow() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkTimerStart() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The seek bar is looked up again when onStop has dropped it; the time text goes back to 0:00
     * even when no bar is found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only while the service is bound and holds the same playlist as this page; most UI
     * updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_MANAGE_SYSTEM_SETTINGS = 50;
    /**
     * Context menu group id for the track-info item, kept apart from the other CONTEXT_ group ids.
     */
    private static final int CONTEXT_TRACK_INFO = 6;

    /**
     * Below Android M the check is skipped and writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean okay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            okay = Settings.System.canWrite(this);
        }
        return okay;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules the ringtone
     * out.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the wish is recorded,
     * and onCreateOptionsMenu shows it.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Also clears the recorded wish, so a menu built later does not show a finished refresh.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Brings controls, time and title up to date from the service, but only while it plays this
     * page's list. Without a track the time shows 0:00; with one, the position (or 0:00 for -1) is
     * shown, and the progress loop is restarted while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            boolean currentTrack = audioService.hasTrack();
            if (currentTrack) {
                // The title is set here only when no title view is cached yet; playTrack and
                // onStop clear the cache so a new track's text shows.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int currentTime = audioService.getPosition();
                String currentTimeText = "0:00";
                if (currentTime != -1) currentTimeText = TimeFormatter.format(currentTime);
                setCurrentTimeText(currentTimeText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // The time display is refreshed once per second, 1000 ms. A loop already
                    // posted is dropped first.
                    currentTimeView.removeCallbacks(progressUpdater);
                    if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                String currentTimeText = "0:00";
                setCurrentTimeText(currentTimeText);
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread even
     * when called from a task callback.
     */
    private final Handler handler = new Handler();

    /**
     * Progress loop: shows the service position every 1000 ms and posts itself again only while
     * playing, so it ends by itself on pause or stop. It runs on the seek bar when one is cached
     * and on the time text otherwise; updatePlaybackUi and onStop remove it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curMillis = audioService.getPosition();
                    if (curMillis != -1) {
                        seekBar.setProgress(curMillis);
                        setCurrentTimeText(TimeFormatter.format(curMillis));
                    } else {
                        // A position of -1 is passed to the bar as is, and the text shows 0:00.
                        seekBar.setProgress(curMillis);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int curMillis = audioService.getPosition();
                    if (curMillis != -1) {
                        setCurrentTimeText(TimeFormatter.format(curMillis));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Screen rotation read from the default display in onCreate, -1 until then.
     */
    private int rotation = -1;

    /**
     * Saves the shown playlist to its JSON file. The intent carries only the file name; the
     * playlist goes through setLastPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257204.PlaylistManager.action.SAVE",
                null, this, Radio257204_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257204_playlist.json");
        Radio257204_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        String bucket = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected reads back. With the default flags only track info and share are
     * added, and only track info needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        String title = null;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            title = audioItem.title;
            menu.setHeaderTitle(title);
            menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone item also needs a phone, since a device without telephony has no ringtone
        // to set.
        if (canSetRingtone && hasTelephony()) {
            menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(CONTEXT_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(CONTEXT_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(CONTEXT_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and both pending fields
        // are set, the storage permission step goes on; a refusal clears them.
        if (requestCode == REQUEST_CODE_MANAGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    applyWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
        // A null view is ignored; any id not listed below falls through the switch unhandled.
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands the service this page's list, with player type 3 and the list's
                    // current index (0 with no list), so play resumes at the selected row.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, Radio257204.this, audioService.getClass());
                    int currentItem = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", currentItem);
                    serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    String bucket = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, Radio257204.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Radio257204.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // Previous and next go through the service while it plays this list; otherwise only
            // the local index moves and the rows redraw, without starting playback.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, Radio257204.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, Radio257204.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from the stored mode rather
            // than the list's field.
            case R.id.indicator_shuffle: {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from OFF when
            // there is no list.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position. -1 marks items not built by
        // onCreateItemContextMenu, which go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups not listed here go to the superclass through the default case.
        switch (item.getGroupId()) {
            // The item is stored first because onPrepareDialog of DIALOG_GETTING_INFO reads
            // gettingTrackItem to start the fetch.
            case CONTEXT_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }
            // Each sound item first needs permission to write system settings and then storage
            // permission; the flag is checked again because the menu may be stale.
            case CONTEXT_SET_RINGTONE: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        applyWithPermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_SET_NOTIFICATION_SOUND: {
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        applyWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case CONTEXT_SET_ALARM_SOUND: {
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        applyWithPermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            }
            // Builds a plain-text send intent from describeNowPlaying, with the app name as
            // fallback text. A missing item or playlist shows a toast instead and no chooser
            // opens.
            case CONTEXT_SHARE_TRACK: {
                if (canShare) {
                    Intent intent = null;
                    String nowPlayingText = null;
                    int errorId = -1;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            nowPlayingText = describeNowPlaying(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (errorId != -1) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Cancels any running download of the row's URI. It works only through the bound cache
            // service; when unbound nothing happens.
            case CONTEXT_EXPORT_MP3: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String fileName = audioItem.uri;
                        cacheService.cancelDownload(fileName);
                    }
                }
                break;
            }
            // Starts a download without autoplay, directly when the cache service is bound and
            // through a DOWNLOAD intent otherwise; live streams and non-downloadable items are
            // skipped.
            case CONTEXT_GET_MP3_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Queues a download that starts playback when it finishes. A PendingIntent for
            // AudioService carries the row index, player type 3, playlist id, manager prefix,
            // title and a nested PendingIntent that reloads this page's playlist file. The two
            // PendingIntents get separate request codes from RequestCodes.next, so one cannot
            // reuse the other's entry.
            case CONTEXT_DOWNLOAD_FILE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int intentTag = RequestCodes.next();
                        // This local shadows the field but holds the same reference.
                        Playlist playlist = this.playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257204_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio257204_PlaylistManager.createLoadIntent(this,
                                "Radio257204_playlist.json");
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent audioIntent = PendingIntent.getService(this, intentTag, playIntent, 0);
                        // A null PendingIntent means nothing was queued, and the user sees the
                        // audio service error instead.
                        if (audioIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, audioIntent);
                            } else {
                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", audioIntent);
                                startService(intent);
                            }
                            String bucket = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Both play items go through playTrack, which selects the row and asks the service to
            // play it.
            case CONTEXT_PLAY_READY_TRACK:
            case CONTEXT_STREAMING_PLAY: {
                playTrack(position);
                String bucket = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the current row of the list the service is playing; on
            // any other row they do nothing.
            case CONTEXT_STREAMING_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case CONTEXT_STREAMING_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case CONTEXT_CANCEL_SCHEDULED_DOWNLOAD: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean needRefresh = false;
                    // The current track is rewound before its stored progress is reset to 0. For
                    // any other row only the stored progress is reset, and only when the cache
                    // service is bound.
                    if (isCurrent && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_DELETE_MP3_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * The REQUEST_ values double as permission request codes and as the kind stored in
     * pendingRequestCode.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Context menu group ids; each must differ from the others and from CONTEXT_TRACK_INFO so
     * onContextItemSelected can tell them apart.
     */
    private static final int CONTEXT_PLAY_READY_TRACK = 14;
    private static final int CONTEXT_STREAMING_PLAY = 15;
    private static final int CONTEXT_STREAMING_PAUSE = 16;
    private static final int CONTEXT_STREAMING_STOP = 17;
    private static final int CONTEXT_CANCEL_SCHEDULED_DOWNLOAD = 18;
    private static final int CONTEXT_GET_MP3_FILE = 12;
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE_TRACK = 4;
    private static final int CONTEXT_EXPORT_MP3 = 13;
    private static final int CONTEXT_DELETE_MP3_FILE = 19;
    private static final int CONTEXT_DOWNLOAD_FILE_AND_PLAY = 11;
    /**
     * Hands one row to SetRingtoneService as ringtone, notification or alarm sound. It refuses
     * with a toast when external storage is not mounted, the playlist or row is missing, the row
     * is a live stream, or a ringtone is asked for on a device without a phone. The item, the
     * playlist folder and the type go in the intent.
     */
    private void applyRingtoneType(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream,
                                soundTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the managed dialogs. The track-info view is inflated once and kept in trackInfoView
     * so onPrepareDialog and onSaveInstanceState can reach it. The progress dialog's cancel stops
     * the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Radio257204.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio257204.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(Radio257204.this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only acts while a fetch is running; otherwise the dialog is
                        // simply dismissed by the system.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Sets up the screen: controls from the stub, button listeners, the list view, restored dialog
     * and title state, the launch autoplay index, then the playlist load. The binding and
     * receivers come later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(Radio257204.this);
        setToolbarTitle(R.string.Radio257204_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        // The list view must exist, since it is used without a null check here and in several
        // handlers.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        // The local flag is also true when a fetch was in progress, while the field reflects only
        // an open dialog; either one sets the playlist load's max age to 0 below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must stay the same as the one written in onSaveInstanceState, or the
            // last-bad URL is lost on rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) showingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay index is read only on a fresh start, so recreation does not replay the
        // launch track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoplayPending = false;
        final boolean wantCurrentInfo = (!showingTrackInfo && !this.showingTrackInfo);
        // When the manager is idle, an expandable list is loaded from its file and arrives by
        // broadcast, and any other list is built at once from the arrays. When it is busy, only
        // the flags are set and the spinner shows if it is expanding.
        if (!Radio257204_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257204_track_types, R.array.Radio257204_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(wantCurrentInfo ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257204/radio_playlist_964184_650123_257204";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio257204_track_files,
                        R.array.Radio257204_track_titles,
                        R.array.Radio257204_track_descriptions,
                        R.array.Radio257204_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257204_track_types,
                        R.array.Radio257204_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257204_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager winman =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winman.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Applies the toolbar text color to the controls: -1 asks the theme's toolbar style for its
     * text color, and any other value is used as given. toolbarTint is worked out from the theme's
     * accent but is only stored.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int index = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (index != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, index));
            }
        } else {
            toolbarTextColor = textColor;
        }
        toolbarTint = toolbarTextColor;
        int index = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (index != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, index), toolbarTextColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarTextColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    static final int DIALOG_GETTING_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Fills the track-info dialog each time it shows: every section appears only when its text is
     * non-empty and is hidden otherwise. For the progress dialog it starts the right fetch: live
     * streams go to StreamInfoTask unless the URL matches lastBadHtml, assets go to AssetInfoTask,
     * and anything else goes to RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView itemTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (itemTitle != null) {
                    String titleText = "";
                    // An empty or null title shows the no-title string, so the heading is never
                    // blank.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText = trackTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    itemTitle.setText(titleText);
                }
                View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (trackArtistHeading != null) trackArtistHeading.setVisibility(View.VISIBLE);
                    if (trackArtistLine != null) trackArtistLine.setVisibility(View.VISIBLE);
                    if (trackArtistTextView != null) {
                        trackArtistTextView.setText(trackArtist);
                        trackArtistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackArtistHeading != null) trackArtistHeading.setVisibility(View.GONE);
                    if (trackArtistLine != null) trackArtistLine.setVisibility(View.GONE);
                    if (trackArtistTextView != null) trackArtistTextView.setVisibility(View.GONE);
                }
                View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (trackAlbumHeading != null) trackAlbumHeading.setVisibility(View.VISIBLE);
                    if (trackAlbumLine != null) trackAlbumLine.setVisibility(View.VISIBLE);
                    if (trackAlbumTextView != null) {
                        trackAlbumTextView.setText(trackAlbum);
                        trackAlbumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackAlbumHeading != null) trackAlbumHeading.setVisibility(View.GONE);
                    if (trackAlbumLine != null) trackAlbumLine.setVisibility(View.GONE);
                    if (trackAlbumTextView != null) trackAlbumTextView.setVisibility(View.GONE);
                }
                View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (trackYearHeading != null) trackYearHeading.setVisibility(View.VISIBLE);
                    if (trackYearLine != null) trackYearLine.setVisibility(View.VISIBLE);
                    if (trackYearTextView != null) {
                        trackYearTextView.setText(trackYear);
                        trackYearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackYearHeading != null) trackYearHeading.setVisibility(View.GONE);
                    if (trackYearLine != null) trackYearLine.setVisibility(View.GONE);
                    if (trackYearTextView != null) trackYearTextView.setVisibility(View.GONE);
                }
                View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (trackShoutcastHeading != null) trackShoutcastHeading.setVisibility(View.VISIBLE);
                    if (trackShoutcastLine != null) trackShoutcastLine.setVisibility(View.VISIBLE);
                    if (trackShoutcastTextView != null) {
                        trackShoutcastTextView.setText(trackShoutcast);
                        trackShoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackShoutcastHeading != null) trackShoutcastHeading.setVisibility(View.GONE);
                    if (trackShoutcastLine != null) trackShoutcastLine.setVisibility(View.GONE);
                    if (trackShoutcastTextView != null) trackShoutcastTextView.setVisibility(View.GONE);
                }
                View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (trackDescriptionHeading != null) trackDescriptionHeading.setVisibility(View.VISIBLE);
                    if (trackDescriptionLine != null) trackDescriptionLine.setVisibility(View.VISIBLE);
                    if (trackDescriptionTextView != null) {
                        trackDescriptionTextView.setText(trackDescription);
                        trackDescriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out; scrolling at
                        // once would clamp at 0.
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
                    if (trackDescriptionHeading != null) trackDescriptionHeading.setVisibility(View.GONE);
                    if (trackDescriptionLine != null) trackDescriptionLine.setVisibility(View.GONE);
                    if (trackDescriptionTextView != null) trackDescriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        StreamInfoTask.ResultListener listener = new Radio257204ResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // A URL equal to lastBadHtml skips the network and shows the title-only
                        // dialog straight away.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoCallback listener = new Radio257204TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the file name; for
                            // example folder "f" and URI "a.mp3" give "f/a.mp3", and an empty
                            // folder gives just "a.mp3".
                            String assetPath = (folder != null && !"".equals(folder))
                                    ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog is removed through a post, since it is still being
                            // prepared.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_INFO);
                                }
                            });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item, for example after recreation, the progress dialog closes itself
                // through a post.
                if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
                }
            }
        }
    }

    /**
     * Builds the toolbar menu. Share is kept as an always-shown action with the share icon, or
     * removed. Refresh is kept only when needRefreshAction is set, and a spinner asked for before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem browseAction = menu.findItem(R.id.share);
            if (browseAction != null) {
                browseAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (browseAction != null) {
                    browseAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    browseAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshItem();
            }
        } else {
            // Dropping refreshItem makes later show and hide calls only change the recorded wish.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference; the binding itself was
     * already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. Share prefers the service's now-playing text and shareable URI,
     * then the list's current item, then the app name. The mode items and stop change the list and
     * service; refresh saves scroll and expands again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = describeNowPlaying(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Shuffle items leave handled false, so the result comes from the superclass.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Radio257204.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            // This action always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is stored first so restoreScroll can return to it after the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                String bucket = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Scroll position and player state are stored each time the screen leaves the front.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the REQUEST_* type from applyWithPermission, and the row comes from
        // pendingTrackIndex. A denial applies nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Both pending fields are cleared after every result, granted or not, so a stale index
        // cannot be reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on restart: EXPANDED triggers a new expand, and
        // SAVED reloads the file with a one-day max age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257204_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(AlarmManager.INTERVAL_DAY);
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
        // Set when the activity is kept over a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is stored only while a fetch is pending, and its presence makes onCreate treat
        // the dialog as open.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate reads 0.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the four receivers, each only if not
     * done yet, then refreshes the controls. Everything here is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lanlevan.podcast.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            // Each filter also carries CATEGORY_DEFAULT, which the local broadcasts must match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257204.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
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
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters every receiver and stops the progress and blink loops.
     * The cached title view and seek bar are dropped so they are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        boolean saving = playlistExpandable && !Radio257204_PlaylistManager.isBusySaving(this);
        if (saving) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        // The blinker is started again from onServiceConnected after a restart.
        if (blinker != null) blinker.stop();
        // The time text is forced visible so a stop mid-blink does not leave it hidden.
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Records the text in statusText even when no view exists, so it is saved and restored with
     * the instance state.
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
     * The time view is looked up on first use and then cached; the blinker and progress loop use
     * the same field.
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
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
            }
        }
        return getString(stringId);
    }

    /**
     * Selects the row, then asks the service to play it with this page's list and autostart off.
     * The item comes from the adapter, so nothing happens without an adapter, an item at that
     * index or a bound service. If the service is not bound, it is bound with the same intent and
     * the UI catches up on connect.
     */
    private void playTrack(int index) {
        if ( playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = (adapter != null ?
                (AudioItem) adapter.getItem(index) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio257204.this, audioService.getClass());
            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped so updatePlaybackUi sets the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service plays this page's list;
     * for example playing another page's list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enablePause = (playing == true && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; null gives false.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNew = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                hasNew = true;
            }
        }
        return hasNew;
    }

    /**
     * Sets the shuffle mode on both this page's list and the service's list and stores it as
     * PLAYLIST_MODE, the key that getPlaylistMode reads. The toast shows only for a non-empty
     * message, so the menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist audioPlaylist = null;
        if (audioService != null) audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) audioPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The repeat mode goes to the service through its setter and to the shown list, and is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The shared Toast is created on first use and then only gets new text, so rapid changes show
     * in one toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Radio257204.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
