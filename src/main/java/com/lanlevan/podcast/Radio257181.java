/*
 * Builds a playlist screen whose track list comes either straight from resource arrays or, when
 * the list is expandable, from a playlist manager service that loads, expands and saves
 * Radio257181_playlist.json and answers through local broadcasts. Playback runs in a bound audio
 * service. This activity hands that service the list, sends it play, pause, stop, next and
 * previous intents, and mirrors its state broadcasts into the title, the time text, the play/pause
 * buttons and a time display that blinks while paused. A second bound service holds the per-track
 * download cache shown in the rows, and context-menu groups map to download, cancel, delete,
 * restart, share and sound-setting actions. Setting a sound first passes the system write-settings
 * screen and then the storage permission, and the waiting request is carried between those
 * callbacks in two fields.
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
 * Screen for this radio page's playlist: a track list, play/pause/stop controls, a track-info
 * dialog, and per-item actions to share a track or set it as ringtone, notification or alarm
 * sound. It binds AudioService and AudioCacheService and registers its four local receivers in
 * onStart, and releases all of them in onStop, so the screen follows playback only while it is
 * started.
 */
public class Radio257181 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * String resource id of the app name, or -1 until onCreate resolves it through AppUtils. Both
     * share paths use it for their fallback message when nothing is playing.
     */
    int appNameResId = -1;
    /**
     * Background colour reported by onToolbarSwatchReady; the music controls bar is painted with
     * it whenever a colour other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Besides naming the sound type, the same value doubles as the runtime-permission request
     * code, so onRequestPermissionsResult can tell which sound the answer belongs to.
     */
    private int pendingPermissionRequest = -1;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Last text put in the title view, kept even while the view is missing so it can go into the
     * saved state under StatusText. The stopped-state handling compares it against the no_track
     * string.
     */
    private String statusText;
    /**
     * Null until it is built from resources in onCreate or delivered by the playlist manager
     * broadcast. When the service already holds an equal list, this field is switched to the
     * service's own instance.
     */
    private Playlist playlist;
    /**
     * Created once and reused, so a new message replaces the text of the toast on screen instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Set when the player service connects; it keeps its value after onStop unbinds, and only
     * onDestroy sets it to null. Many paths therefore check it rather than serviceBound.
     */
    private AudioService audioService;
    private int themeColor = -536870913;
    /**
     * Computed from themeColor in setToolbarColors through the toolbar theme's accent lookup.
     */
    private int themeAccentColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still on its way; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * These three flags decide both whether onCreateItemContextMenu adds the ringtone,
     * notification and alarm entries and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry of the item context menu and its handling.
     */
    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share item is forced into the action bar; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;
    /**
     * Flipped on every blink tick; it holds the visibility the next tick will apply.
     */
    private boolean blinkVisible = false;
    /**
     * The playlist index of the chosen item, not a RingtoneManager type. The sound type comes
     * from pendingPermissionRequest (1 ringtone, 2 notification, 3 alarm), and -1 means no
     * request is waiting.
     */
    private int pendingItemIndex = -1;
    /**
     * Obtained in onCreate, which runs before the onStart and onStop code that registers and
     * unregisters the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Service instance taken from the cache binder; cacheBound tracks the connection.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop if present.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheBinding pendingCallback;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, restored after rotation; each new info
     * result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The values dialog 2 shows. Each is written in onCreate from the saved state and by the info
     * callbacks, and saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3, or null. It is saved as
     * GettingTrackInfo so a rotation during a fetch reopens the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The running info task; the progress dialog's cancel, onDestroy and each result callback
     * clear it.
     */
    MetadataTask currentTask;
    /**
     * Holds the url of a stream whose status lookup failed with code -3 or -1, not markup. It is
     * saved under LastBad7Html. volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; the info callbacks use it to touch views from that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display as seen in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * True when the track types say the list must be expanded by the playlist manager. It decides
     * whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Index from the AutoPlayTrack intent extra, or -1. It is cleared as soon as one attempt to
     * play it has been made, so a reconnect or reload does not play it again.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, or null before the menu exists or when the menu drops it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * starts the spinner once the item exists. It is also saved across rotation.
     */
    private boolean progressPending;
    /**
     * Whether the toolbar keeps its refresh item. It is true for expandable lists and is saved
     * across rotation.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be open. Both ways of closing the dialog clear it, so it is
     * not reopened after a rotation.
     */
    boolean showingTrackInfo;

    /**
     * Looked up only when a Stopped state arrives and set back to null in onStop; the other code
     * tolerates it being null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Receives the player service. After connecting it reconciles the service's list with this
     * screen's list and then makes the pending auto-play attempt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to AudioService; take the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // onStop stopped the blinking, so a service that is still paused on this list restarts
            // it here.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this screen's list with
                // auto-start turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // The adapter is pointed at the same instance so the rows show the service's
                    // current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit index from the intent wins over the generic flag, which plays from
                // index 0. Both are reset so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still points at the last instance.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. It is first switched to the shared file audio_cache.dat and then
     * asked to merge and delete this screen's own Radio257181_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257181_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingCallback is dropped together with the connection.
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
     * the time, the second shows it, and so on. Callers that stop the timer set the view back to
     * VISIBLE themselves, so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the time text, and the seek bar when present, from the service position, then posts
     * itself again after 1000 ms only while the service is playing. The loop therefore ends by
     * itself when playback stops. It reposts on whichever view it used, which is why onStop
     * removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows as 0:00; the seek bar is set to -1 in that case as
                    // well.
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
        }
    };

    /**
     * Checked before a sound is set, because that path sends the item to SetRingtoneService only
     * when external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257181_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentReachability.isReachable(this, "material");
    }

    /**
     * From API 23 on, changing system sounds needs the separately granted write-settings access
     * that Settings.System.canWrite reports. On older releases the method returns true without a
     * check.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false,
     * and that hides the ringtone entry and blocks the ringtone type in setAudioAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, whose result arrives in onActivityResult. Cancel, back or any
     * other button clears both pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // toggle instead of the full list of apps.
                                intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound, reached once write-settings access exists. Without the
     * storage permission it either explains first (rationale dialog) or asks at once, and the
     * answer comes back to onRequestPermissionsResult. With the permission it sets the sound right
     * away and clears the pending fields.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending field holds the same value as requestCode
                                        // here, since it was assigned at the top of the method.
                                        ActivityCompat.requestPermissions(Radio257181.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // does nothing.
            switch (requestCode) {
                case 1:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 are this screen's sound requests. Other codes go to the superclass. An empty
     * grantResults, which an interrupted request produces, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, including the codes handed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. The result code is ignored and the
     * access is checked again. If it was granted and a request is still waiting, the flow
     * continues with the storage step; otherwise the waiting request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores the saved state. The
     * list is then either built at once from resource arrays or requested from the playlist
     * manager, whose answer arrives later as a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257181_activity_title);

        // The controls are inflated from the stub before the buttons are looked up, because the
        // button ids exist only in the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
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
        // Tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // This local flag differs from the field: it is also true while an info fetch was in
        // progress (GettingTrackInfo saved), whereas the field gets only the saved
        // ShowingTrackInfo value.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The saved state is read with the same keys onSaveInstanceState writes; a key change
            // on one side must be matched on the other.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo |= pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the restored text back into the title view means the title survives rotation
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not trigger auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading or expanding, the path depends on the track
        // types: an expandable list goes through the manager, and a plain list is built here from
        // the resource arrays.
        if (!Radio257181_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257181_track_types,
                    R.array.Radio257181_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86,400,000 ms (24 hours) normally and 0 when the info dialog was
                // open or its fetch was pending. Example: a restore with GettingTrackInfo set and
                // ShowingTrackInfo false makes the local flag true, so 0 is sent.
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its list with the same path, modes and owner, so both
                // routes give the list the same identity fields.
                builder.path = "Radio257181/radio_playlist_964184_650123_257181";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio257181_track_files,
                        R.array.Radio257181_track_titles,
                        R.array.Radio257181_track_descriptions,
                        R.array.Radio257181_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Builds the adapter for the list created above and restores the saved scroll
                // position.
                refreshPlaylistView();
            }
        } else {
            // The manager is busy with an earlier request. On a fresh start the flags are computed
            // here; after a rotation they keep their saved values. The spinner is shown only while
            // an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257181_track_types,
                        R.array.Radio257181_track_files);
            }
            if (Radio257181_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks setToolbarColors to read the text colour from the toolbar theme.
        setToolbarColors(-1);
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
     * The text is stored in statusText even when the view cannot be found, so it still reaches the
     * saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up lazily and keeps it once found; onStop leaves it in place, unlike the
     * title view.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Pause is shown only when playback is running and the service holds this screen's list; in
     * every other case play is shown. Example: the service playing another screen's list gives
     * playing false here, so the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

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
     * A colour of -1 means the text colour is read from the toolbar theme. If that theme attribute
     * is missing, themeColor keeps its previous value and the tint below uses it. The accent
     * colour is derived from the result, and play, pause, stop, the title and the time are tinted
     * with it.
     */
    private void setToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A bgColor of -1 leaves the controls background untouched. The swatch colour is always passed
     * on, so a -1 there also falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int swatchColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        setToolbarColors(swatchColor);
    }

    /**
     * Share is either promoted to an always-visible action with its own icon or removed, depending
     * on shareAsAction. Refresh exists only for expandable lists; when kept, its field is captured
     * here and a spinner that was requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that return false still reach the superclass: both shuffle items always do, and the
     * repeat items do when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";

                // The share text prefers the service's now-playing text plus the current item's
                // shareable uri. Example: text "Song A" with a shareable uri gives the
                // listening_to string for "Song A", then a space and the uri. If the service has
                // no track, the local current item is described instead, and an empty result falls
                // back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null &&
                            nowPlayingItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += nowPlayingItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item_ = playlist.getCurrentItem();
                    message = buildNowPlayingText(item_);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list can return to it after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Stop goes to the service as an intent and does nothing while no service instance is
            // held.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
     * three are empty, then appends the uri if it is shareable. Example: title "T", artist "A",
     * empty album, year "Y" gives "T (A, Y)". With no title the uri alone is used, shareable or
     * not. The result is always wrapped in the listening_to string, so a null item wraps an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                nowPlayingText = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.hasShareableUri()) {
                    nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText)
                            + item.uri;
                }
            } else {
                String descriptionText = item.uri;
                if (descriptionText != null && descriptionText.length() > 0) {
                    nowPlayingText = descriptionText;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Binds the player service unless it is bound or a bind is in flight, registers the four
     * receivers whose fields are null, binds the cache service if it is not bound, and refreshes
     * the now-playing views from any service instance still held.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null,
                    this, AudioService.class);
            // Player type 3 is sent as an extra here and assigned to audioService.playerType
            // everywhere else in this screen.
            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter_ = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter_.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter_.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter_.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter_.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter_.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter_);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter_ = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter_.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter_.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter_);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter_ = new IntentFilter(
                    "com.lanlevan.podcast.Radio257181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter_.addAction("com.lanlevan.podcast.Radio257181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter_.addAction("com.lanlevan.podcast.Radio257181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter_.addAction("com.lanlevan.podcast.Radio257181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter_.addAction("com.lanlevan.podcast.Radio257181.PlaylistManager.broadcast.ERROR");
            filter_.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter_);
            }
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter_ = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            filter_.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            filter_.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            filter_.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            filter_.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter_);
        }

        updateNowPlaying();
    }

    /**
     * The gate for most playback UI: true only when both sides exist and the service holds an
     * equal list. Example: with no playlist yet, every receiver update and button toggle is
     * skipped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters every receiver. The progress loop and the
     * blinking are stopped, the cached title view and seek bar are dropped so they are looked up
     * again, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio257181_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Clearing the request flag with the bound flag lets the next onStart bind again.
            serviceBindRequested = false;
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

        // The progress loop is removed; onStart and the service reconnect post it again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The blinking stops; it starts again on the service reconnect when still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // With the title view gone, updateNowPlaying writes the service's title again on the next
        // start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels the running info task and drops the pending track and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Puts an empty list with this screen's identity into the manager's static shared slot, then
     * asks the manager to expand it from the resource arrays named in the extras and to save it
     * afterwards. The result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     * The spinner starts now and stops on either answer.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257181.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257181_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257181/radio_playlist_964184_650123_257181";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The shared slot is the handoff to the manager, so it is filled before startService is
        // called.
        Radio257181_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257181_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257181_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257181_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257181_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257181_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Hands the current list to the manager through the same static slot, replacing whatever it
     * held, and asks it to write the list to Radio257181_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257181.PlaylistManager.action.SAVE", null,
                this, Radio257181_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257181_playlist.json");
        Radio257181_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes every key that onCreate reads back. The info dialog's scroll offset is read from the
     * live view only while the dialog is showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE preference, then the local list's mode, then
     * the service's mode, then SEQUENTIAL. Example: with no preference and no list but a bound
     * service, the service's mode is used. A stored name that matches no ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Creates the adapter on first use, otherwise points it at the current list, and then scrolls
     * to the saved position. It then makes the auto-play attempt, which plays only when the
     * service is stopped or is paused on a different list, so audio running on this list is not
     * restarted. The auto-play request is cleared whether or not it played.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257181));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service. A service with no list gets it as is. If the
     * service's list differs from this screen's and is not the same playlist as the new one,
     * nothing changes and the service keeps its own list. Otherwise the new list gets the
     * service's current track and player state, and replaces the service's list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list
                    int curIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first by equality and then by uri, and -1 means not found.
                    if (curIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(curIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            curIndex = newPlaylist.indexOf(curItem);
                            if (curIndex == -1) {
                                curIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list (for example -1) leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the path the cache service gives for that name.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Applies the mode to the local list and to the service's list, and stores it under
     * PLAYLIST_MODE, where getPlaylistMode reads it first. mode must be non-null because its name
     * is stored. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local list and stores it under REPEAT_MODE. The
     * playlist manager broadcasts set the repeat mode back to OFF when a list arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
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
     * A preferences file named after AudioActivity and shared by every screen that uses the same
     * name. The list position uses getPreferences instead, which is private to this activity
     * class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.lanlevan.podcast." + "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved list, passing the age limit in milliseconds. The answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list
     * instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {

        Intent intent = new Intent("com.lanlevan.podcast.Radio257181.PlaylistManager.action.LOAD", null,
                this, Radio257181_PlaylistManager.class);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257181_playlist.json");

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Stores the first fully visible row; when no row is fully visible, such as in an empty list,
     * -1 becomes 0. The player state and current index are stored alongside when a list exists.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the stored row, defaulting to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Only expandable lists are refreshed when the activity comes back. A stored EXPANDED status
     * expands the list again, SAVED reloads it with a 24-hour limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257181_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: the title falls back to track_has_no_title,
     * and each of the other four sections is hidden entirely, heading and rule included, when its
     * text is empty. Dialog 3 starts the fetch that fills those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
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
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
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
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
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
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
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
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; only the description branch restores the offset.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Loading info dialog
                // The pending track is read into a final local so the callbacks keep their item
                // even after the field is cleared.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // Live streams get a status lookup unless their url last failed with code
                        // -3 or -1; in that case, or for a null url, the dialog opens with the
                        // track's own data only.
                        if (isHtmlChanged(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask stationInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(track, shoutcastInfo);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Codes -3 and -1 mean the server has no status page: the url is
                                    // kept so it is not asked again. Other errors are ignored.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            });
                            currentTask = stationInfoTask;
                            stationInfoTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoCallback metadataListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                currentTask = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // Results arrive off the main thread, so fields and
                                            // dialogs are changed only in the posted runnable. The
                                            // metadata title wins when it is not empty; otherwise
                                            // the item's title is kept. The status section is
                                            // blanked because it applies only to streams.
                                            trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : track.title;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // A bundled asset is opened through the asset manager, with the playlist
                        // folder as prefix. Example: folder "music" and uri "a.mp3" give
                        // "music/a.mp3". Any other track is read from its uri by a remote task.
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataListener);
                            currentTask = task;
                            try {
                                String trackFileName = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackFileName = folder + "/" + trackFileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFileName)});
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the dialog still opens with the
                                // item's own title and description.
                                ex.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(track, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(metadataListener);
                            currentTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending track, such as after a restore without one, the progress
                    // dialog is removed in a posted runnable instead of during this prepare call.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the task state at once, then on the handler's thread closes the progress dialog,
     * fills the fields and opens dialog 2. With status info, the title becomes the station title,
     * two line breaks and the song title when one is given. The status block lists online or
     * offline, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are cleared because they apply only to files.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {

        currentTask = null;
        pendingTrack = null;

        if (mainHandler != null) {
            Runnable showTrackInfoRunner = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    String padding = System.getProperty("line.separator");
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + padding + padding + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        shoutcastText += getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + padding +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + padding +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) + padding +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + padding +
                                getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate);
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
                    showDialog(2);
                    isHtmlChanged(track.uri);
                }
            };

            mainHandler.post(showTrackInfoRunner);
        }
    }

    /**
     * True for a non-null url that differs from the last failed one. Example: after a -3 failure
     * on url U, U returns false and any other url returns true.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean postPending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            postPending = true;
        }
        progressPending = postPending;
    }

    /**
     * Always clears progressPending, so a request made before the menu existed is dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Acts only while the service plays this screen's list. The title is written only when
     * trackTitleView is null, which happens after onStop or playTrack dropped it, so the service's
     * text is not rewritten on every call.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {

            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Starts the one-second progress loop only when playing and the time view exists.
                // Any loop already posted is removed first, so only one runs.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // The service was checked at the top, so this passes the service's playing state.
            updatePlayPauseButtons(audioService != null &&
                    audioService.isPlaying());

        }
    }


    /**
     * Sets the index on the local list, then plays only if the adapter has an item at that index
     * and a service instance is held. The service gets the list and a play intent carrying the
     * index. Dropping the title view lets updateNowPlaying write the new title. If the service is
     * not bound, the same intent is used to bind, and the connection callback refreshes the views.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone needs telephony. Each failure shows its own toast.
     * Only when all pass is the item sent with the playlist folder and type to SetRingtoneService,
     * which answers through SetRingtoneReceiver.
     */
    private void setAudioAsSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int messageResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageResId);
    }

    /**
     * Gives "radio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action in the group id and the row index in the item id;
     * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are the sounds and 4 is
     * share. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAudioAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row index. Every group listed here
     * returns true even when its checks made it do nothing, and unknown groups or an item id of -1
     * go to the superclass. Groups 11 to 19 cover download with and without auto-play, cancelling,
     * playing, pausing, stopping, restarting and deleting the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound groups check write-settings access first: with it they go on to the storage
            // step, without it the user is first sent to the system screen.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the chosen row's description, falling back to the app name when the text is
            // empty; a missing playlist or item shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    int messageResId = -1;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String message = buildNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            messageResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageResId = R.string.error_no_playlist;
                    }

                    if (messageResId != -1) {
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Opens progress dialog 3, whose prepare step fetches the info for pendingTrack.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingTrack = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it when done. The play intent carries the index, the
            // player type, the playlist id, the manager prefix and the title, together with a
            // pending load intent so the list can be rebuilt when the download finishes. The two
            // PendingIntents get different request codes from RequestCodes.next(), which keeps the
            // system from matching them to each other.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            String title = selectedItem.title;
                            // Service intent that plays the track once the download completes
                            Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257181_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio257181_PlaylistManager.createLoadIntent(this,
                                    "Radio257181_playlist.json");
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // When the cache service is not bound, the download is started
                                // with a DOWNLOAD intent that carries the same auto-play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.uri,
                                            false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Plain download without auto-play, by direct call when bound and by DOWNLOAD intent
            // otherwise. Live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when this row is the current track of the list the service is playing;
            // otherwise nothing is sent.
            case 16:
                boolean isItemPlaying = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(itemId);
                if (isItemPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // Stops under the same condition as the pause group.
            case 17:
                boolean isItemPaused = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(itemId);
                if (isItemPaused) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // On the current track of the service's list, playback is rewound and the saved
            // progress is zeroed. On any other row only the saved progress is zeroed, which needs
            // the cache service. The rows are redrawn whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isItemRestarted = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId);
                    boolean shouldRefreshList = false;
                    if (isItemRestarted) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        shouldRefreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        shouldRefreshList = true;
                    }
                    if (shouldRefreshList) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy by direct call when bound, and by DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches the control buttons. Play hands the list to the service and plays its current
     * index (0 without a list). Prev and next go to the service while it plays this list;
     * otherwise they move the local index and redraw. Shuffle toggles between two modes, and
     * repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
     */
    @Override
    public void onClick(View clickView) {
        if (clickView != null) {
            int id = clickView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Loads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Both buttons share one click listener, which tells them apart by which; the cancel listener
     * covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while it is
     * fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo. Cancelling dialog 3
     * cancels the running task and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ignores every broadcast while the service is not playing this screen's list. STATE_CHANGED
     * updates the buttons, time, seek bar, blinking and title for each state and then redraws all
     * rows. POSITION_CHANGED moves the time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (!isPlayingPlaylist) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        String noTrackText = getString(R.string.no_track);
                        // The title is cleared on stop unless it already shows the no_track text.
                        // Example: "Song A" becomes "", while the no_track text stays.
                        if (statusText != null && !statusText.equals(noTrackText)) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the current time and starts the blinking; a later Preparing,
                    // Playing or Stopped state stops it and makes the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter temp = recyclerView.getAdapter();
                if (temp != null) {
                    temp.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, non-empty text is
                // blanked unless the title already shows no_track, which matches the Stopped case
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped) {
                    String noTrackText = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrackText)) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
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
     * needsPlay is computed before the playlist is replaced, so it compares against the old list:
     * true when the service has no list or holds the list shown so far. A loaded or expanded list
     * then gets repeat OFF and the stored shuffle mode, and is synced to the service and shown. A
     * loaded list is also saved back through the manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needsPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist theNewList = Radio257181_PlaylistManager.getSharedPlaylist();
                if (theNewList != null) {
                    playlist = theNewList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    // When the service held no list or the old list, it is given the new one
                    // directly; this is needed for the no-list case, where syncServicePlaylist
                    // also hands it over.
                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A service paused on this list restarts the blinking, mirroring the check in
                    // the connection callback.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so the list is built by expansion instead, and the
                // answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257181.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needsPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist theNewList = Radio257181_PlaylistManager.getSharedPlaylist();
                if (theNewList != null) {
                    playlist = theNewList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops on every expanded answer, even when the shared slot was empty.
                stopRefreshAnimation();
            } else if ("com.lanlevan.podcast.Radio257181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257181.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING has an
                    // effect, and it stops the spinner.
                    PlaylistStatus pList = PlaylistStatus.valueOf(status);
                    switch (pList) {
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

    /**
     * Brings each item's cache record into line with the files on disk and with playback. A record
     * marked saved whose file is gone becomes unsaved. A DOWNLOADED
     * record becomes saved if its file exists and NONE if not. Returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Screen whose list and services the task reads; doInBackground reads it, so it must be
         * set before execute.
         */
        Radio257181 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsRefresh = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Queued downloads are started only while NetworkState reports a connection.
                boolean autoDownload = NetworkState.isConnected();
                if (radio.audioService != null) {
                    // Playback states are applied only when the service plays this list. Otherwise
                    // nowPlaying is AudioItem.empty(), and no row counts as the current track.
                    boolean playing = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem nowPlaying = playing ? radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = radio.playlist.size();
                    // The loop checks isCancelled on every item, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String mediaUrl = item.uri;
                            boolean thisTrack = item.isSameAs(nowPlaying);
                            // Items without a cache record are skipped, except for the current
                            // track's play-state update below.
                            if (radio.audioCacheService.isCached(mediaUrl)) {
                                CacheItem cache = radio.audioCacheService.getCacheItem(mediaUrl);
                                if (cache.saved) {
                                    if (!radio.isCacheFilePresent(cache.fileName)) {
                                        radio.audioCacheService.setItemSaved(mediaUrl, false);
                                        needsRefresh = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.isCacheFilePresent(cache.fileName)) {
                                        radio.audioCacheService.setItemSaved(mediaUrl, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                CacheItem.CacheState cacheStatus = cache.state;
                                // A PLAYING or STREAMING record on a row that is not the service's
                                // current track is set to STOPPED. Example: after the service
                                // moves from track 2 to track 3, track 2's PLAYING record becomes
                                // STOPPED here.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING) && (!playing || !thisTrack)) {
                                    radio.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and no change in any other service state (continue).
                            // This applies with or without a cache record.
                            if (playing && thisTrack) {
                                CacheItem.CacheState playState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(mediaUrl, playState);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and DOWNLOADED rules run; queued downloads
                    // and play states are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String mediaUrl = item.uri;
                            if (radio.audioCacheService.isCached(mediaUrl)) {
                                CacheItem cache = radio.audioCacheService.getCacheItem(mediaUrl);
                                if (cache.saved) {
                                    if (radio.isCacheFilePresent(cache.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemSaved(mediaUrl, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (radio.isCacheFilePresent(cache.fileName)) {
                                        radio.audioCacheService.setItemSaved(mediaUrl, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(needsRefresh);
        }

        /**
         * Rows are redrawn only when some record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean needsRefresh = (Boolean) result;
            if (!isCancelled() && needsRefresh) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
