/*
 * Runs a radio-style audio screen that lists a playlist with playback controls and drives a bound
 * AudioService by intents, while downloads go through a bound AudioCacheService. The playlist is
 * built from resource arrays, or, for expandable sources, obtained from
 * Radio257227_PlaylistManager, which returns it through a static shared slot and a local
 * broadcast. onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Requests made before the player connects wait in pending fields until
 * onServiceConnected or refreshList can act on them. Row context menus add sharing, track
 * information lookups, cache actions and setting sounds after permission checks.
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
 * The adapter calls back into onItemClick and onCreateItemContextMenu for each row, and onClick
 * serves the play, pause, stop, previous, next, shuffle and repeat controls, so row input and
 * control input both reach this instance.
 */
public class Radio257227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Playlist path given to both PlaylistBuilder uses, in onCreate and expandPlaylist; it is
     * passed on as it stands and not parsed here.
     */
    static final String PLAYLIST_URL = "Radio257227/radio_playlist_964184_650123_257227";
    /**
     * File name the playlist manager loads from and saves to; startPlaylistLoad, expandPlaylist,
     * savePlaylist and the load intent built for download-and-play all pass this same name, so
     * they refer to one stored playlist.
     */
    static final String PLAYLIST_FILE = "Radio257227_playlist.json";

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    static private AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    static private boolean enabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshItem ran before the options menu existed; onCreateOptionsMenu replays
     * the spinner once the refresh item is found, and the flag survives recreation through the
     * saved state.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only when the
     * playlist is expandable.
     */
    private boolean needsRefresh;
    /**
     * The playlist the adapter shows. onServiceConnected may swap it for the service's own
     * instance, and load or expand broadcasts swap it for the manager's shared playlist, so other
     * code must not hold an old reference.
     */
    private Playlist playlist;
    /**
     * Last text handed to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a stop or a new now-playing text blanks the title.
     */
    private String statusText;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheBinding serviceListener;
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track resources describe a playlist that the manager must expand; it switches
     * onCreate, onRestart and onStop between the manager path and the direct build path.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both playlist and service are ready; onCreate resets it to
     * false, and refreshList and onServiceConnected clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Managed dialog ids for showDialog and removeDialog: 2 is the finished track information, 3
     * the progress spinner shown while the lookup runs.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS = 3;
    /**
     * Inflated in onCreateDialog and reused by the managed dialog, so onPrepareDialog and
     * onSaveInstanceState read its child views while it exists.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track information text; captured in onSaveInstanceState,
     * restored in onCreate, applied in onPrepareDialog and reset to 0 for every new result.
     */
    int trackInfoScrollY;

    /**
     * Resource id of the app name that the share fallbacks pass to AppUtils.getAppName, looked up
     * once in onCreate.
     */
    private int appNameResId = -1;

    /**
     * Hold one set-as-sound request while permission screens and dialogs are open; -1 in both
     * means nothing is pending. onActivityResult continues only when both are set, and every
     * outcome path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Builds the share text for a track. With a title, any present album, artist and year are
     * added in parentheses, in that order and comma separated, and a shareable uri follows after a
     * space. Without a title only the uri is used. A null item, or one with neither title nor uri,
     * gives empty text.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                // Worked case: title Song, album empty, artist Band, year 1999 gives Song (Band,
                // 1999); with only an album Alb it gives Song (Alb). The parentheses appear only
                // when at least one of the three is non-empty.
                if (showAlbum || showArtist || showYear) {
                    StringBuilder sb = new StringBuilder(title);

                    sb.append(" (");

                    if (showAlbum) {
                        sb.append(album);

                        if (showArtist) {
                            sb.append(", ").append(artist);
                        }

                        if (showYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (showArtist) {
                        sb.append(artist);

                        if (showYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (showYear) {
                        sb.append(year);
                    }

                    sb.append(")");
                    title = sb.toString();
                }

                // The title is non-empty here, so the length check always adds a space before the
                // uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty text is still passed through listening_to.
        return getString(R.string.listening_to, text);
    }

    /**
     * Step taken once writing settings is allowed: it records the request, then needs
     * WRITE_EXTERNAL_STORAGE. When that is missing the request goes to the system, after a
     * confirmation dialog if a rationale should be shown, and onRequestPermissionsResult finishes
     * the job with the stored position. When granted, the sound is set at once.
     */
    private void setAsSoundWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform reports true here after the user has denied the permission once without
            // blocking further prompts, so only then is the explanation shown before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: { // OK
                                // Uses the stored request code so onRequestPermissionsResult can
                                // map it back to the sound type; the pending position stays set
                                // for that callback.
                                ActivityCompat.requestPermissions(Radio257227.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio257227.this.pendingRequestCode);
                                break;
                            }
                            // Cancel and any other button drop the pending request, so a later
                            // settings or permission result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE: { // Cancel
                                Radio257227.this.pendingRequestCode = -1;
                                Radio257227.this.pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                Radio257227.this.pendingRequestCode = -1;
                                Radio257227.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or a touch outside clears the request
                        // the same way Cancel does.
                        Radio257227.this.pendingRequestCode = -1;
                        Radio257227.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, so the system is asked directly; the pending fields stay
                // set for the result callback.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The RingtoneManager type constants are 1, 2 and 4, the same values as RINGTONE_TYPE,
            // NOTIFICATION_SOUND_TYPE and ALARM_SOUND_TYPE, so setAsSound and soundTypeName accept
            // them. For example REQUEST_ALARM_SOUND, 3, maps to TYPE_ALARM, 4. Any other request
            // code sets nothing.
            switch (requestCode) {
                case REQUEST_RINGTONE: {
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request finished synchronously, so nothing is left pending.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing an age limit in
     * milliseconds; callers pass 86400000, one day, or 0. The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver answers the latter by
     * expanding the playlist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257227.PlaylistManager.action.LOAD", null, this, Radio257227_PlaylistManager.class);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", Radio257227.PLAYLIST_FILE);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * True while the track information dialog is meant to be visible; the dialog's OK and cancel
     * handlers clear it, it is saved across recreation, and onPrepareDialog fills the views only
     * while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Texts shown by the track information dialog; showTrackInfo sets album, artist and year to
     * empty strings, so onPrepareDialog hides those sections after it runs.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose information is being fetched. It is set before the progress dialog is shown,
     * read in onPrepareDialog to start the lookup, and saved as a parcelable so a lookup
     * interrupted by recreation starts again.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream uri that isNewBadHtml compares against; a live stream whose uri equals it skips the
     * query and shows empty stream details. Volatile makes a write from another thread visible to
     * the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Finishes a lookup: clears task and item at once in the calling thread, then does all view
     * work on the main thread through the handler, so it may be called from a task callback. With
     * stream details the title gets the current song after a blank line: station Radio One and
     * song Tune give Radio One, two line separators, then Tune.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio257227.this.removeDialog(TRACK_INFO_PROGRESS);

                    // The shared empty instance is compared by identity; it is what the
                    // lookup-skipping path in onPrepareDialog passes in.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        Radio257227.this.trackTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;

                        // Any non-zero status counts as online.
                        String status = Radio257227.this.getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, each formatted from a string resource and joined with the
                        // platform line separator.
                        Radio257227.this.trackShoutcast = status + newline +
                                Radio257227.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                Radio257227.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                Radio257227.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                Radio257227.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Radio257227.this.trackTitle = item.title;
                        Radio257227.this.trackShoutcast = "";
                    }

                    Radio257227.this.trackArtist = "";
                    Radio257227.this.trackAlbum = "";
                    Radio257227.this.trackYear = "";
                    Radio257227.this.trackDescription = item.description;
                    // A new result starts scrolled to the top, and showingTrackInfo must be true
                    // before showDialog so onPrepareDialog fills the views.
                    Radio257227.this.trackInfoScrollY = 0;
                    Radio257227.this.showingTrackInfo = true;
                    Radio257227.this.showDialog(TRACK_INFO_DIALOG);
                    Radio257227.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The track-info callbacks Radio257227TrackInfoCallback and Radio257227EmptyInfoRunnable end the lookup with these, as showTrackInfo
    // does: no task, no pending item, the dialog scrolled to its top.
    void resetTrackInfo() {
        // Clears only the task reference; the item and the scroll offset are cleared by the next
        // two methods, so finishing a lookup completely takes all three calls.
        this.trackInfoTask = null;
    }

    void refreshTrackInfoViews() {
        // Clears only the pending item, which also keeps onSaveInstanceState from saving it and
        // restarting the lookup after recreation.
        this.trackInfoItem = null;
    }

    void applyTrackInfoFields() {
        // Resets only the scroll offset that onPrepareDialog applies to the description.
        this.trackInfoScrollY = 0;
    }

    /**
     * Writes the shuffle mode to this playlist and, separately, to whatever playlist the service
     * holds, which may be another object, then commits it under PLAYLIST_MODE so getPlaybackMode
     * reads it next time. Menu items pass null and stay silent; the shuffle control passes a
     * message that is toasted.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor =  prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
     * is set, and the name is committed under REPEAT_MODE. PlaylistManagerReceiver puts the mode
     * back to OFF whenever it installs a loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor =  prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers back and outside touches, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Colours for the control icons and texts; these defaults last until applyThemeColor runs at
     * the end of onCreate.
     */
    private int accentColor = 0xdfffffff, tintColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart from binding
     * again while an earlier bind still waits for its connection. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate both adding the matching context menu entries and acting on them when selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;
    /**
     * Toggled on each blink tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so every runnable posted to it runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index to start once possible, taken from the AutoPlayTrack extra of a fresh launch; -1
     * means none. onServiceConnected or refreshList consumes it.
     */
    private int pendingTrackIndex = -1;

    /**
     * True only when the service is known and its playlist matches the shown one; every playback
     * broadcast and the previous and next controls depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Brings the controls in line with the service, and only for this playlist. The title is set
     * only when no title view is cached, which is why playTrack and onStop drop that view. A
     * position of -1 shows 0:00. While playing, the progress updater is queued to run after 1000
     * ms.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int time = this.audioService.getPosition();

                if (time != -1) {
                    this.setTimeText(TimeFormatter.format(time));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // The updater may be queued on either view, so both queues are cleared first,
                    // leaving exactly one chain of one-second updates.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);

                    if (this.seekBar != null) {
                        this.seekBar.removeCallbacks(this.progressUpdater);
                    }

                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The pause button replaces play only when this playlist is the one playing; a service playing
     * another playlist still leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog takes false as the cue to
     * skip querying the stream.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * WRITE_SETTINGS has no runtime prompt, so after confirmation this opens the system screen for
     * this package with startActivityForResult; onActivityResult re-checks and continues with
     * setAsSoundWithPermission using the stored request.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;

        this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: { // OK
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package uri makes the screen show this app's own setting.
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        Radio257227.this.startActivityForResult(intent, REQUEST_PERMISSION_ACTIVITY);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: { // Cancel
                        Radio257227.this.pendingRequestCode = -1;
                        Radio257227.this.pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        Radio257227.this.pendingRequestCode = -1;
                        Radio257227.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio257227.this.pendingRequestCode = -1;
                Radio257227.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means none: the accent comes from the toolbar theme's text colour, or keeps
     * its default when the theme attribute does not resolve. The tint is derived from the accent
     * through the same theme. The accent is then painted on the play, pause and stop icons and the
     * title and time texts, each only if present.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.accentColor = swatchColor;
        }

        this.tintColor = this.accentColor;

        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);

        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces all its colour with the accent.
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sound types equal to RingtoneManager's type values; soundTypeName accepts only these three.
     */
    static final int RINGTONE_TYPE = 1;
    static final int NOTIFICATION_SOUND_TYPE = 2;
    static final int ALARM_SOUND_TYPE = 4;
    /**
     * Request code of the system write-settings screen, handled in onActivityResult.
     */
    static final int REQUEST_PERMISSION_ACTIVITY = 50;

    // Permission request codes; the alarm request code differs from its sound type.
    static final int REQUEST_RINGTONE = 1;
    static final int REQUEST_NOTIFICATION_SOUND = 2;
    static final int REQUEST_ALARM_SOUND = 3;

    // Context menu group ids.
    static final int MENU_RINGTONE = 1;
    /**
     * Each entry's item id carries its row position, which onContextItemSelected reads back.
     * onCreateItemContextMenu adds only the ringtone, notification, alarm, share and track
     * information groups; the cache groups are handled when selected.
     */
    static final int MENU_NOTIFICATION_SOUND = 2;
    static final int MENU_ALARM_SOUND = 3;
    static final int MENU_SHARE = 4;
    static final int MENU_TRACK_INFO = 6;
    static final int MENU_DOWNLOAD_AND_PLAY_AUDIO = 11;
    static final int MENU_DOWNLOAD_AUDIO = 12;
    static final int MENU_CANCEL_DOWNLOAD = 13;
    static final int MENU_PLAY_CACHED_AUDIO = 14;
    static final int MENU_PLAY_LIVE_AUDIO = 15;
    static final int MENU_PAUSE_CACHED_AUDIO = 16;
    static final int MENU_STOP_CACHED_AUDIO = 17;
    static final int MENU_RESET_CACHED_AUDIO = 18;
    static final int MENU_DELETE_CACHED_AUDIO = 19;

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, a phone service, with a long toast naming the failed case. When all pass
     * it starts SetRingtoneService with the item, the playlist folder and the type. Example: a
     * device without telephony asking for type 1 gets the ringtone-on-wifi toast.
     */
    private void setAsSound(int position, int type) {
        if (Radio257227.isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = (this.playlist.isValidIndex(position)) ? this.playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream() == true) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!(this.hasPhoneService()) && type == RINGTONE_TYPE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);

                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds and caches the time view on first use; unlike the title view, onStop keeps this cache.
     */
    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Runs on connection: reads the service from the binder, refreshes the controls and starts the
     * blinker if this playlist is paused. It then reconciles playlists and only afterwards runs
     * any pending playback, so playTrack works on the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio257227.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio257227.this.serviceBound = true;

            Radio257227.this.updateNowPlayingUi();

            if (Radio257227.this.audioService != null && Radio257227.this.isPlayingThisPlaylist() && Radio257227.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Radio257227.this.progressBlinker != null) {
                    Radio257227.this.progressBlinker.start();
                }
            }

            if (Radio257227.this.playlist != null && Radio257227.this.audioService != null) {
                Playlist servicePlaylist = Radio257227.this.audioService.getPlaylist();

                // An empty service takes this playlist without autostart.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio257227.this.audioService.setPlaylist(Radio257227.this.playlist);
                    Radio257227.this.audioService.playerType = 3;
                    Radio257227.this.audioService.setAutoStart(false);
                } else if (Radio257227.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio257227.this.playlist = servicePlaylist;

                    Radio257227.this.audioService.playerType = 3;
                    Radio257227.this.audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) Radio257227.this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index wins over autoplay, and both are cleared so a later reconnect
                // does not replay them.
                if (Radio257227.this.pendingTrackIndex >= 0) {
                    Radio257227.this.playTrack(Radio257227.this.pendingTrackIndex);
                    Radio257227.this.pendingTrackIndex = -1;
                    Radio257227.this.pendingAutoPlay = false;
                } else if (Radio257227.this.pendingAutoPlay) {
                    Radio257227.this.playTrack(0);
                    Radio257227.this.pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the service reference stays until onDestroy clears it.
            Radio257227.this.serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * On connection the cache service is switched to audio_cache.dat and this activity's
     * Radio257227_cache.dat is passed to requestMergeAndDelete. On disconnect the bound flag and
     * serviceListener are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio257227.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio257227.this.cacheServiceBound = true;

            Radio257227.this.audioCacheService.switchToCache("audio_cache.dat");
            Radio257227.this.audioCacheService.requestMergeAndDelete("Radio257227_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio257227.this.cacheServiceBound = false;
            Radio257227.this.serviceListener = null;
        }
    };

    /**
     * Blinks the time while paused: started on the Paused state, stopped on Preparing, Playing,
     * Stopped and in onStop, and each of those stops also forces the view visible so it is not
     * left hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio257227.this.currentTimeView != null) {
                Radio257227.this.currentTimeView.setVisibility(Radio257227.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio257227.this.blinkVisible = !Radio257227.this.blinkVisible;
            }
        }
    });

    /**
     * The index is set on the playlist even when nothing else happens. The item comes from the
     * adapter, so the index is a row position. With an item and a service, the playlist is handed
     * over and a play intent with TRACK_INDEX is started; the title view is dropped so the next
     * update rewrites the title, and the service is bound if not yet connected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
            startService(intent);

            this.trackTitleView = null;

            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * Stores the text in statusText before showing it, so the title survives recreation even when
     * the view is missing.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }
    }

    /**
     * Maps 1, 2 or 4 to a display name; any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int resId;

        switch (type) {
            case RINGTONE_TYPE: {
                resId = R.string.ringtone;
                break;
            }
            case NOTIFICATION_SOUND_TYPE: {
                resId = R.string.notification_sound;
                break;
            }
            case ALARM_SOUND_TYPE: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return this.getString(resId);
    }

    /**
     * Lower-cases the literal, giving radio_event.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Per-tick position refresh. A position of -1 shows 0:00 and goes to the seek bar unchanged.
     * It posts itself again after 1000 ms only while the service reports playing, so the chain
     * ends by itself on pause or stop; it queues on the seek bar when present, otherwise on the
     * time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio257227.this.audioService != null) {
                if (Radio257227.this.seekBar != null) {
                    int time = Radio257227.this.audioService.getPosition();

                    if (time != -1) {
                        Radio257227.this.seekBar.setProgress(time);
                        Radio257227.this.setTimeText(TimeFormatter.format(time));
                    } else {
                        Radio257227.this.seekBar.setProgress(time);
                        Radio257227.this.setTimeText("0:00");
                    }

                    if (Radio257227.this.audioService.isPlaying()) {
                        Radio257227.this.seekBar.postDelayed(Radio257227.this.progressUpdater, 1000);
                    }
                } else {
                    int time = Radio257227.this.audioService.getPosition();

                    if (time != -1) {
                        Radio257227.this.setTimeText(TimeFormatter.format(time));
                    } else {
                        Radio257227.this.setTimeText("0:00");
                    }

                    if (Radio257227.this.audioService.isPlaying()) {
                        Radio257227.this.currentTimeView.postDelayed(Radio257227.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The stored PLAYLIST_MODE wins; valueOf throws IllegalArgumentException for a name that is
     * not a ShuffleMode constant. Without a stored name it falls back to this playlist's mode,
     * then the service's, then the preference default.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                // With the key absent this returns SEQUENTIAL.
                mode = Playlist.ShuffleMode.valueOf(this.getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
        }

        return mode;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title reported to the base class for analytics.
        return this.getString(R.string.Radio257227_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the material style name.
        return Radio257227.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's return is handled here. If writing is now allowed and a
        // request is pending, the flow moves on to the storage permission step; otherwise the
        // request is dropped. Every code also reaches the base class.
        if (requestCode == REQUEST_PERMISSION_ACTIVITY) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences file named com.lanlevan.podcast.AudioActivity, holding PLAYLIST_MODE
        // and REPEAT_MODE; the list position lives in getPreferences instead, a file tied to this
        // activity.
        return this.getSharedPreferences("com.lanlevan.podcast.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Hands the manager an empty playlist carrying path, source, modes and owner through the
     * static shared slot, then passes the track resource ids and asks it to save after expanding.
     * The filled playlist comes back with PLAYLIST_EXPANDED. The refresh spinner shows until then,
     * or is remembered if the menu is not built yet.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257227.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257227_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = Radio257227.PLAYLIST_URL;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Radio257227_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257227_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257227_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257227_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257227_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", Radio257227.PLAYLIST_FILE);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * after that. With a service, a pending index or autoplay starts only if the service is
     * stopped, or paused on another playlist, so it does not interrupt playback. A pending index
     * is dropped even when it does not play; with nothing pending the method returns early.
     * Without a service the pending requests stay for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257227));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            if (this.pendingTrackIndex >= 0) {
                boolean same = this.playlist.matches(this.audioService.getPlaylist());

                // Example: a service paused on this same playlist gives same true, so nothing
                // starts, yet the index below is still discarded.
                if (this.audioService.isStopped() || ((this.audioService.isPaused()) && !same)) {
                    this.playTrack(this.pendingTrackIndex);
                }

                this.pendingTrackIndex = -1;
            } else if (this.pendingAutoPlay) {
                boolean same = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || ((this.audioService.isPaused()) && !same)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }

            this.pendingAutoPlay = false;
        }
    }

    /**
     * Scrolls to the stored first visible row, or row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, such as for an empty list,
     * together with the playlist's player state and current index, and commits synchronously.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        Radio257227.getEventPrefix();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Publishes this playlist through the manager's static shared slot and asks the manager to
     * save it to the playlist file; the PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257227.PlaylistManager.action.SAVE", null, this, Radio257227_PlaylistManager.class);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", Radio257227.PLAYLIST_FILE);
        Radio257227_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds another object describing the same playlist, its current track
        // carries over: the service's own index if the item there is the one playing, otherwise
        // the playing item is searched in the new list by item, then by uri. Example: a service
        // index of -1 with the playing uri at row 5 of the new list sets index 5. A service
        // playlist that is a different playlist returns without handing over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int position = servicePlaylist.getCurrentIndex();

                    if (position == -1 || (!AudioItem.areSame(servicePlaylist.getItem(position), this.audioService.getCurrentItem()))) {
                        AudioItem item = this.audioService.getCurrentItem();

                        position = -1;

                        if (item != null) {
                            position = newPlaylist.indexOf(item);

                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A missing telephony manager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position adds nothing. The track information entry needs a non-null item, and
        // the ringtone entry also needs a phone service.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed) {
                if (this.hasPhoneService()) {
                    contextMenu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.notificationAllowed) {
                contextMenu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                contextMenu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The position comes back from the item id set in onCreateItemContextMenu; -1 goes
        // straight to the base class.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE: {
                    // Sound entries first need permission to write settings, through the system
                    // screen if missing, and then WRITE_EXTERNAL_STORAGE in
                    // setAsSoundWithPermission.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(REQUEST_RINGTONE, position);
                        } else {
                            this.requestSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }

                    break;
                }
                case MENU_NOTIFICATION_SOUND: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            this.requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }

                    break;
                }
                case MENU_ALARM_SOUND: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(REQUEST_ALARM_SOUND, position);
                        } else {
                            this.requestSettingsPermission(REQUEST_ALARM_SOUND, position);
                        }
                    }

                    break;
                }
                case MENU_SHARE: {
                    if (this.shareAllowed) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(position);

                            if (selectedItem != null) {
                                String message = this.describeNowPlaying(selectedItem);

                                // An empty description falls back to naming the app.
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }

                    break;
                }
                // Builds a play intent for the audio service with row index, player type, playlist
                // id, manager action prefix and title, plus a pending load intent for the playlist
                // file. The pending play goes to the bound cache service, or rides on a DOWNLOAD
                // intent with autoplay set when the cache service is not bound. Live streams and
                // items that are not downloadable are skipped.
                case MENU_DOWNLOAD_AND_PLAY_AUDIO: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next;
                            // with one shared request code, PendingIntents that differ only in
                            // extras would be matched as the same one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257227_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio257227_PlaylistManager.createLoadIntent(this, Radio257227.PLAYLIST_FILE);

                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A null pending intent leaves nothing to start, so an error toast is
                            // shown instead.
                            if (pendingPlay != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", pendingPlay);
                                    this.startService(intent);
                                }

                                Radio257227.getEventPrefix();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                case MENU_DOWNLOAD_AUDIO: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download is requested through an
                            // intent with autoplay off.
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }

                    break;
                }
                case MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }
                // Both entries play the row through playTrack.
                case MENU_PLAY_CACHED_AUDIO:
                case MENU_PLAY_LIVE_AUDIO: {
                    this.playTrack(position);

                    Radio257227.getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case MENU_PAUSE_CACHED_AUDIO: {
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);

                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                        this.startService(intent);
                    }

                    break;
                }
                case MENU_STOP_CACHED_AUDIO: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);

                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                        this.startService(intent);
                    }

                    break;
                }
                case MENU_RESET_CACHED_AUDIO: {
                    // For the current track the service position is reset and, with a cache
                    // service, its stored progress set to 0; any other row only gets its stored
                    // progress reset, which needs the cache service. The rows redraw only if
                    // something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;

                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.resetPosition();

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                            }

                            updated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case MENU_DELETE_CACHED_AUDIO: {
                    // Deletes the cached file through the bound cache service, or through a DELETE
                    // intent when it is not bound.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }

                    break;
                }
                case MENU_TRACK_INFO: {
                    // Stores the item and shows the progress dialog; onPrepareDialog then starts
                    // the lookup for it.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);

                        if (selectedItem != null) {
                            this.trackInfoItem = selectedItem;
                            this.showDialog(TRACK_INFO_PROGRESS);
                        }
                    }

                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void setContentView() {
        // Main layout; onCreate inflates the controls into its music_controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters: the controls stub is inflated before the buttons are looked up, saved
        // state is restored before the playlist decision that reads showingTrackInfo, and theme
        // colours come last once all views exist.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio257227_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
//
// Supply the dynamic layout here.
//
            stub.setLayoutResource(R.layout.radio_controls);

            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

//
// This causes the dynamic layout to be inflated.
//
            View content = stub.inflate();

            if (content == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not change the list's own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the app name as not yet looked up.
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean restoredInfo = false;

        if (savedInstanceState != null) {
            // restoredInfo becomes true when the dialog was showing or a lookup was pending; the
            // playlist load below then uses an age limit of 0.
            restoredInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredInfo;

            // Keys here must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.trackInfoItem != null) {
                restoredInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        // The autoplay index is read only on a fresh start, so recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            this.pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so nothing new is started.
        if (!Radio257227_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257227_track_types, R.array.Radio257227_track_files);

            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // Age limit 86400000 ms, one day, on a plain start; 0 when track information is
                // being restored.
                this.startPlaylistLoad((!this.showingTrackInfo && !restoredInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = Radio257227.PLAYLIST_URL;
                builder = builder.addTracks(this, R.array.Radio257227_track_files, R.array.Radio257227_track_titles, R.array.Radio257227_track_descriptions, R.array.Radio257227_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();

                // A fixed playlist is built from the resource arrays and shown at once.
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // On recreation while the manager works the saved flags stand; on a fresh start they
            // are computed here.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257227_track_types, R.array.Radio257227_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            if (Radio257227_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        //
        // Allow this app to control volume before the player is active
        //
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no swatch yet, so theme colours apply until onToolbarSwatchReady.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // runs before every show.
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not rebuilt after
                // recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio257227.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio257227.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner stops the task with interruption and removes the dialog,
                // but only when a task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio257227.this.trackInfoTask != null) {
                            Radio257227.this.trackInfoTask.cancel(true);
                            Radio257227.this.trackInfoTask = null;
                            Radio257227.this.trackInfoItem = null;
                            Radio257227.this.removeDialog(TRACK_INFO_PROGRESS);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.showShareItem) {
            MenuItem item = menu.findItem(R.id.share);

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

        // The refresh item stays only when needsRefresh is set; a spinner asked for earlier is
        // replayed now that the item exists.
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.refreshPending) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops any running lookup and drops the item and service references before the base class
        // tears down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items, including the shuffle entries, which leave handled false, also reach
        // the base class.
        boolean handled = false;
        String message = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();

                Radio257227.getEventPrefix();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text, unless it is empty or
                // equal to no_track, followed by a shareable uri; without a track it describes the
                // playlist's current item; if still empty, it names the app. Example: text Tune
                // with a shareable uri u gives the listening_to text for Tune, a space, then u.
                handled = true;
                message = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.describeNowPlaying(this.playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                this.startActivity(intent);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    startService(intent);
                }

                handled = true;

                break;
            }
            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // List position is saved on every pause.
        this.saveListState();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each of the artist, album, year, stream and description sections shows heading, divider
        // and text only when its text is non-empty, and hides all three otherwise. For the spinner
        // the lookup depends on the item: live streams use StreamInfoTask unless their uri matches
        // lastBadHtml, assets use AssetInfoTask on an asset file descriptor, others use
        // RemoteInfoTask.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or null title falls back to track_has_no_title.
                        titleText.setText((this.trackTitle != null && this.trackTitle.length() > 0) ? this.trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the dialog lays out
                                // the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio257227.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case TRACK_INFO_PROGRESS: {
                final AudioItem item = this.trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isNewBadHtml(item.uri)) {
                            this.trackInfoItem = item;

                            StreamInfoTask task = new StreamInfoTask(new Radio257227ResultListener(this, item));

                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A stream matching lastBadHtml is shown with empty stream details and
                            // no query.
                            this.showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = item;

                        TrackInfoCallback listener = new Radio257227TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            this.trackInfoTask = task;

                            try {
                                String path = item.uri;
                                String base = (this.playlist != null) ? this.playlist.folder : null;

                                // Assets sit under the playlist folder when one is set. Example:
                                // folder audio and uri a.mp3 open audio/a.mp3.
                                if (base != null && !"".equals(base)) {
                                    path = base + "/" + path;
                                }

                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio257227.this.removeDialog(TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);

                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item, for example after a lookup was cleared, the spinner closes the
                    // same way.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio257227.this.removeDialog(TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant sets the sound for the stored position; a denial, or an empty result array from
        // an interrupted request, sets nothing. The pending request is cleared in every case.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist reads the manager's stored status: EXPANDED expands
        // again, SAVED loads the file with a one-day age limit, any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio257227_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
        // Marks that the instance is being retained; onPause clears the mark.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate. The scroll offset is captured only while the dialog
        // is showing.
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

    }

    @Override
    public void onStart() {
        // Binds the player once, registers each receiver only if not yet registered, binds the
        // cache service, then refreshes the controls. Both bindings use BIND_AUTO_CREATE, so the
        // services are created if needed.
        super.onStart();
        // Grab player chosen by user from preferences
        this.streamMode = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound) {
            if (!this.bindRequested) {
                this.bindRequested = true;

                Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);

                intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");

            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");

            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, cancels the cache
        // sync, unbinds both services, unregisters every receiver and stops the timers. The cached
        // title view and seek bar are dropped so the next start looks them up again and rewrites
        // the title, and the refresh spinner collapses.
        super.onStop();

        if (this.playlistExpandable) {
            if (!Radio257227_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The progress updater and the blinker stop here; onStart and onServiceConnected start
        // them again.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshItem();
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onToolbarSwatchReady(int color, int cachedSwatchColor) {
        // A colour of -1 leaves the controls background unchanged; the cached swatch colour, -1 or
        // not, goes on to applyThemeColor.
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(cachedSwatchColor);
    }

    private void showRefreshItem() {
        // Expands the refresh item's action view when the item exists; otherwise sets
        // refreshPending so onCreateOptionsMenu expands it later.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    private void hideRefreshItem() {
        // Also clears refreshPending so a spinner asked for earlier is not replayed.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshPending = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        // Play hands over this playlist and starts its current index. Pause and stop go straight
        // to the service. Previous and next go to the service only when it plays this playlist;
        // otherwise they move the playlist's own index and redraw the rows. Shuffle toggles, and
        // repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the index is 0.
                    int index = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Radio257227.getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist())  {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist())  {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API level M, WRITE_SETTINGS is granted at install time, so the check passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this playlist. A state change
            // updates title, buttons, seek bar and blinker for that state and then redraws the
            // rows; position, now-playing text and error broadcasts update the time or the title.
            String action = intent.getAction();

            if (!Radio257227.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");

                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(newState);

                switch (state) {
                    case Preparing: {
                        if (Radio257227.this.audioService != null) {
                            Radio257227.this.setTrackTitle(Radio257227.this.audioService.getNowPlayingText());
                        }

                        Radio257227.this.updatePlayPauseButtons(true);

                        if (Radio257227.this.progressBlinker != null && Radio257227.this.currentTimeView != null) {
                            Radio257227.this.progressBlinker.stop();
                            Radio257227.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio257227.this.seekBar != null) {
                            Radio257227.this.seekBar.setProgress(0);
                        }

                        Radio257227.this.setTimeText("0:00");

                        break;
                    }
                    case Stopped: {
                        if (Radio257227.this.seekBar == null) {
                            Radio257227.this.seekBar = (SeekBar) Radio257227.this.findViewById(R.id.seekbar);
                        }

                        if (Radio257227.this.seekBar != null) {
                            Radio257227.this.seekBar.setProgress(0);
                        }

                        Radio257227.this.setTimeText("0:00");
                        Radio257227.this.updatePlayPauseButtons(false);

                        if (Radio257227.this.progressBlinker != null && Radio257227.this.currentTimeView != null) {
                            Radio257227.this.progressBlinker.stop();
                            Radio257227.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked, unless it already shows no_track.
                        if (Radio257227.this.statusText != null && !Radio257227.this.statusText.equals(Radio257227.this.getString(R.string.no_track))) {
                            Radio257227.this.setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        Radio257227.this.updateNowPlayingUi();
                        Radio257227.this.updatePlayPauseButtons(true);

                        if (Radio257227.this.progressBlinker != null && Radio257227.this.currentTimeView != null) {
                            Radio257227.this.progressBlinker.stop();
                            Radio257227.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case Paused: {
                        Radio257227.this.updatePlayPauseButtons(false);

                        if (Radio257227.this.progressBlinker != null) {
                            Radio257227.this.progressBlinker.start();
                        }

                        break;
                    }
                }

                RecyclerView.Adapter adapter = Radio257227.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio257227.this.seekBar != null) {
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);

                    Radio257227.this.seekBar.setProgress(position);
                    Radio257227.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);

                    Radio257227.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text shows no_track. A non-empty text arriving while stopped
                // is blanked, unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio257227.this.getString(R.string.no_track);
                } else {
                    if (Radio257227.this.audioService != null) {
                        if (Radio257227.this.audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (Radio257227.this.statusText != null && !Radio257227.this.statusText.equals(Radio257227.this.getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                Radio257227.this.setTrackTitle(nowPlaying);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    Radio257227.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (Radio257227.this.recyclerView != null && Radio257227.this.recyclerView.getAdapter() != null) {
                Radio257227.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles the cache record of every row with the files on disk and with the player, off the
     * main thread. The owner field must be set before execute, because doInBackground reads
     * everything through it. It returns whether any record changed, and onPostExecute then redraws
     * the rows unless cancelled. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257227 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemsUpdated = false;

            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                int itemCount = 0;
                // On Wi-Fi, records still QUEUED start downloading; on any network, PLAYING or
                // STREAMING records that are not the active item become STOPPED.
                boolean wiFiAllowed = NetworkState.isWifi();

                if (this.owner.audioService != null) {
                    boolean isActive = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem activeItem = isActive ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

                    itemCount = this.owner.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);

                            CacheItem cacheItem;
                            CacheItem.CacheState cacheState;

                            if (this.owner.audioCacheService.isCached(uri)) {
                                cacheItem = this.owner.audioCacheService.getCacheItem(uri);

                                // A saved record whose file is missing loses its saved mark; a
                                // downloaded record becomes saved when its file exists and falls
                                // back to NONE when it does not.
                                if (cacheItem.saved) {
                                    boolean fileExists = this.owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        this.owner.audioCacheService.setItemSaved(uri, false);
                                        itemsUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = this.owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        this.owner.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    itemsUpdated = true;
                                }

                                cacheState = cacheItem.state;

                                if (wiFiAllowed) {
                                    if (cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            this.owner.audioCacheService.startDownload(item.uri);
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isActive || !isActiveItem) {
                                            this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            itemsUpdated = true;
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isActive || !isActiveItem) {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemsUpdated = true;
                                    }
                                }
                            }

                            // The active item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // skipped without counting a change.
                            if (isActive && isActiveItem) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                itemsUpdated = true;
                            }

                        }
                    }
                } else {
                    // Without a player only the file checks run.
                    itemCount = this.owner.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            CacheItem cacheItem;

                            if (this.owner.audioCacheService.isCached(uri)) {
                                cacheItem = this.owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.saved) {
                                    boolean fileExists = this.owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        this.owner.audioCacheService.setItemSaved(uri, false);
                                        itemsUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = this.owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        this.owner.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return itemsUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result arrives as a boxed Boolean.
            boolean itemsUpdated = (Boolean) result;

            if (!this.isCancelled() && itemsUpdated) {
                if (this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();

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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // LOADED and EXPANDED both adopt the shared playlist with repeat OFF and the stored
            // shuffle mode, sync it to the service and redraw; LOADED also saves it back and
            // refreshes the controls. NOT_LOADED falls back to expanding. An ERROR_EXPANDING
            // status hides the spinner.
            String action = intent.getAction();

            if ("com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so matches compares against the
                // previous playlist; a service with no playlist counts as playing this one.
                boolean isPlayingThisPlaylist = Radio257227.this.audioService != null && (Radio257227.this.audioService.getPlaylist() == null || Radio257227.this.audioService.getPlaylist().matches(Radio257227.this.playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio257227.this.getPlaybackMode();
                Playlist savedPlaylist = Radio257227_PlaylistManager.getSharedPlaylist();

                if (savedPlaylist != null) {
                    Radio257227.this.playlist = savedPlaylist;
                    Radio257227.this.playlist.repeatMode = repeat;
                    Radio257227.this.playlist.shuffleMode = shuffle;

                    Radio257227.this.syncServicePlaylist(Radio257227.this.playlist);

                    Radio257227.this.refreshList();
                    Radio257227.this.savePlaylist();

                    if (isPlayingThisPlaylist) {
                        Radio257227.this.audioService.setPlaylist(Radio257227.this.playlist);
                        Radio257227.this.audioService.playerType = 3;
                    }

                    Radio257227.this.updateNowPlayingUi();

                    // A paused session resumes blinking once the new playlist is in place.
                    if (Radio257227.this.audioService != null && Radio257227.this.isPlayingThisPlaylist() && Radio257227.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Radio257227.this.progressBlinker != null) {
                            Radio257227.this.progressBlinker.start();
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio257227.this.expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = Radio257227.this.audioService != null && (Radio257227.this.audioService.getPlaylist() == null || Radio257227.this.audioService.getPlaylist().matches(Radio257227.this.playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio257227.this.getPlaybackMode();
                Playlist savedPlaylist = Radio257227_PlaylistManager.getSharedPlaylist();

                if (savedPlaylist != null) {
                    Radio257227.this.playlist = savedPlaylist;
                    Radio257227.this.playlist.repeatMode = repeat;
                    Radio257227.this.playlist.shuffleMode = shuffle;

                    Radio257227.this.syncServicePlaylist(Radio257227.this.playlist);

                    Radio257227.this.refreshList();

                    if (isPlayingThisPlaylist) {
                        Radio257227.this.audioService.setPlaylist(Radio257227.this.playlist);
                        Radio257227.this.audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no shared playlist arrived.
                Radio257227.this.hideRefreshItem();
            } else if ("com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257227.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Radio257227.this.hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for RINGTONE_SET and ERROR and removed in onStop.
            String action = intent.getAction();

            if (!"com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
