/*
 * Drives one radio playlist screen. It gets its playlist either by building it straight from four
 * string-array resources or, when those arrays need expanding, by asking
 * Radio257226_PlaylistManager to load or expand it. The list is shown in a RecyclerView and played
 * through a bound AudioService. onCreate builds or requests the playlist; onStart binds the audio
 * and cache services and registers four local broadcast receivers; onStop saves, unbinds and
 * unregisters them, so receivers and bindings exist only between onStart and onStop. The playlist
 * field is shared with the service: on connect the activity either hands its list over or adopts
 * the service's copy of the same list, and manager broadcasts replace it later. Controls send
 * start-service intents carrying the service's own actions, while service broadcasts update the
 * title, time, seek bar, buttons and row states.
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

public class Radio257226 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by loadPlaylist, savePlaylist, refreshPlaylist and the reload intent built for
     * download-then-play, so the manager reads and writes one file for this screen. Changing the
     * name here moves all four together; changing it in only one of those places would make a
     * later load miss what was saved.
     */
    private static final String PLAYLIST_FILENAME = "Radio257226_playlist.json";

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameResId.
     */
    int appNameResId = -1;

    /**
     * Last text handed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved as StatusText and shown again in onCreate, and the Stopped and now-playing handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Ringtone request code held across the write-settings screen and the storage permission
     * prompt: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It is set by both request
     * methods and cleared after every outcome, so a stale code cannot fire on a later permission
     * result.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the row whose sound is being set, paired with pendingRequestCode and reset
     * to -1 with it. onRequestPermissionsResult reads the index from here because the permission
     * result carries only the request code.
     */
    private int pendingItemId = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart, so STREAM only holds until the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null until onServiceConnected and again after onDestroy. It comes from serviceRef.get(),
     * which can yield null, so the callers below test it before use, either directly or through
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * On connect this records the service, refreshes the controls, then reconciles playlists: it
     * adopts the service's copy of the same list, or hands ours to a service with none, and
     * finally starts any requested track. The reconcile step needs the playlist to exist; while
     * the manager is still loading, updateAdapter performs the auto-play later instead.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other IBinder makes this cast throw a
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Called before the playlist step, so it only draws anything when the service already
            // holds this same playlist, as after a rotation while playing; otherwise it returns at
            // once.
            updatePlaybackUi();
            // onStop halts the blink, so a reconnect while the service is paused on this playlist
            // has to start it again.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's object replaces the activity's freshly built copy, so the
                        // service's current index and player state drive the rows, and the adapter
                        // is pointed at that same object below. From here on, changes to either
                        // side are seen by both.
                        playlist = servicePlaylist;
                        // Player type 3 and autoStart false are set together wherever this class
                        // hands a playlist to the service or adopts the service's one.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist means nothing else is queued, so this
                    // one becomes the service's list without playback being started.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // AutoPlayTrack from the launch intent wins over playFirstOnConnect. Both are
                // cleared after use so a rebind after onStop and onStart does not start the track
                // a second time, and the return skips the first-track check below.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                    return;
                }
                if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * This connection only gives access to the cache service; nothing in it depends on the
     * playlist or the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, so the request that follows, which names
            // this screen's own cache file, is made while the shared file is active.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257226_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Set only when the cache connection arrives; onStart binds while it is false and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * Each receiver below is null while the activity is stopped. onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters and nulls it, so repeated
     * onStart calls never register the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Local broadcasts stay inside this process; state, position, playlist and cache messages from
     * the services all arrive through this manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * playTrack, the receivers and the prev and next handlers call recyclerView.getAdapter()
     * without checking the view itself, so onCreate must set it before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Only assigned when a Stopped broadcast finds the seek bar view, and nulled again in onStop.
     * While it is null, the updater and the position handler update only the time text.
     */
    private SeekBar progressBar;

    /**
     * Null until built from resources in onCreate or delivered by a manager broadcast. It may
     * become the very object the service holds, so changes to it, such as the shuffle or repeat
     * mode, show in the service's list as well.
     */
    private Playlist playlist;

    private CacheBinding cacheHelper;

    /**
     * One Toast reused by showToast, so a quick series of shuffle and repeat messages updates a
     * single toast instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Cancelled and dropped in onStop; its loops check isCancelled on every row and its
     * onPostExecute skips the redraw once cancelled.
     */
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    /**
     * Replaced by applyThemeColors in onCreate and again when the toolbar swatch arrives, so this
     * start value lasts only until then.
     */
    private int themeColor = -536870913;
    /**
     * Recomputed from themeColor on every applyThemeColors call, then replaced by the toolbar
     * theme's accent when that theme resolves.
     */
    private int themeAccentColor = -536870913;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
     * Ringtone, notification and alarm start false and share starts true, and
     * onCreateItemContextMenu adds the ringtone entry only on a phone.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick: the view takes the current value, then the flag inverts, giving
     * invisible, visible, invisible and so on from the false start.
     */
    private boolean timeVisible = false;
    /**
     * True when the resource arrays need the playlist manager to expand them. It decides whether
     * onStop saves the playlist and whether onRestart reloads it, and it survives recreation in
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * The fields from here to trackInfoDescription hold what dialog 2 shows. They are saved and
     * restored so onPrepareDialog can redraw the dialog after recreation without fetching the
     * details again.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose details are being fetched while dialog 3 waits. A non-null value means a fetch is
     * in progress; it is saved as GettingTrackInfo, and onCreate treats a restored one as pending
     * track info.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled in onDestroy and when the wait dialog is cancelled; the result
     * paths below set it back to null before showing anything.
     */
    MetadataTask trackInfoTask;
    /**
     * onPrepareDialog skips the remote stream fetch for a live item whose uri equals this value
     * and shows the item without stream details. StreamInfoListener.onError writes it, and it is
     * kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private static boolean enabled = true;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, after the current callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Only ever set false in this class; each path that reads it clears it after a single use.
     */
    private boolean playFirstOnConnect;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private int displayRotation = -1;

    /**
     * Reposts itself every second while the service plays and stops once it does not.
     * updatePlaybackUi removes old posts from both views before starting a new chain, so two
     * chains never tick together.
     */
    private Runnable progressUpdater;
    /**
     * Track index from the launch intent, or -1 for none. It is consumed once, by
     * onServiceConnected or by updateAdapter, whichever first sees both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Flashes the time text while the service is paused on this playlist. It is started on Paused
     * broadcasts, on reconnects and after a playlist load, and stopped on the other states and in
     * onStop.
     */
    private BlinkTimer blinkTimer;

    /**
     * Set only when the menu keeps the refresh item; while it is null a spinner request is held in
     * progressPendingOnReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; it becomes true when the playlist comes
     * from expandable arrays.
     */
    private boolean refreshNeeded;
    /**
     * A spinner requested before the menu existed. onCreateOptionsMenu replays it once
     * refreshMenuItem is found, and showRefreshAction clears it when it can act at once.
     */
    private boolean progressPendingOnReady;

    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
        return getString(R.string.Radio257226_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the whole activity life; every receiver registration and removal goes through
        // this one manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257226_activity_title);

        // With an inflated id of View.NO_ID the inflated controls keep the id they have in
        // their own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // findViewById returns null once the stub has been inflated or when the layout has none,
        // and the controls are then left as found.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden so it takes no space in the layout.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the inflated layout, so a missing button simply gets no
        // listener and the play, pause and stop logic later looks it up again.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never resize the RecyclerView itself, which lets it skip a
        // full layout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only on the first create; the -1 check keeps an id that is already known.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Each tick reads the service position; -1 means no position and shows 0:00. With the seek
        // bar present the tick also moves the bar and reposts on it, otherwise it reposts on the
        // time view, so the chain lives on whichever view exists. Posting stops as soon as the
        // service is not playing.
        progressUpdater = new Runnable() {
            @Override
            public void run() {

                if (audioService != null) {
                    if (progressBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            progressBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            // A position of -1 passed to setProgress is clamped to the bar's
                            // range, so the bar goes back to its start.
                            progressBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            progressBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                    else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

        // Each tick shows or hides the time text in turn; BlinkTimer itself decides how often the
        // tick runs.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });

        // True when the track info dialog was open or a fetch was in flight; in that case the
        // playlist load below passes 0 instead of the one-day age limit.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            // The key spelling here must match the one in onSaveInstanceState exactly, or the
            // value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status line is shown at once, before the service reconnects and sends
            // fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so a refresh spinner started before recreation shows again when the new
            // options menu is created.
            progressPendingOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        // Launch extras apply only on a fresh create; after recreation savedInstanceState is set,
        // so the same track is not auto-played twice.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // If the manager is already loading, its broadcast will deliver the playlist and nothing
        // is started here. Otherwise expandable arrays are handed to the manager, and plain arrays
        // are built into a playlist right away.
        if (!Radio257226_PlaylistManager.isLoading(this)) {
            boolean expandingArrays = Playlist.isExpandable(this, R.array.Radio257226_track_types, R.array.Radio257226_track_files);
            playlistExpandable = expandingArrays;
            if (expandingArrays) {
                // 86400000 ms is one day: 24 × 60 × 60 × 1000. That is the age passed with the
                // load request, except when track info is showing or pending, when 0 is passed
                // instead.
                final long maxAge = 86400000L;
                refreshNeeded = true;
                final long maxAgeMillis = !trackInfoShowing && !trackInfoPending ? maxAge : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Built synchronously from four parallel arrays: files, titles, descriptions and
                // types. The path and id match those refreshPlaylist gives the expanded list, so
                // both ways of building produce the same identity fields.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257226/radio_playlist_964184_650123_257226";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio257226_track_files, R.array.Radio257226_track_titles, R.array.Radio257226_track_descriptions, R.array.Radio257226_track_types);
                // Repeat starts OFF whatever REPEAT_MODE holds, while shuffle comes from
                // getShuffleMode, which reads the stored preference first.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // updateAdapter also restores the saved scroll row and, once the service is bound,
                // may start the auto-play track.
                updateAdapter();
            }
        }
        else {
            // On recreation the flags restored from the bundle are kept; on a fresh start they are
            // worked out from the arrays.
            if (savedInstanceState == null) {
                boolean expandingArrays = Playlist.isExpandable(this, R.array.Radio257226_track_types, R.array.Radio257226_track_files);
                playlistExpandable = expandingArrays;
                refreshNeeded = expandingArrays;
            }
            // Shows the spinner while an expansion runs; a PLAYLIST_EXPANDED broadcast or an
            // ERROR_EXPANDING status hides it.
            if (Radio257226_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys change music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the content bar now; onDelayedAdLoad loads it into the same bar again
        // when the base class asks.
        final LinearLayout adBar = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adBar);

        // Store display rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded once per create as the display's current rotation constant; -1 stays if no
            // display is returned.
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the toolbar theme's text color tints the controls
        // until onToolbarSwatchReady passes a real color.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a preference changed on another screen applies when this one
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Service connection
        if (!serviceBound) {
            // bindRequested blocks a second bind while the first is pending, since serviceBound
            // only turns true when onServiceConnected arrives.
            if (!bindRequested) {
                bindRequested = true;
                // The START action and player type 3 go in the bind intent; BIND_AUTO_CREATE
                // creates the service if it is not running.
                final Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            // One receiver covers the state, now-playing text, position, track change and error
            // broadcasts of the audio service.
            final IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // These actions carry this screen's own prefix, so only this screen's playlist manager
            // reaches this receiver.
            final IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Any of these four cache broadcasts simply redraws all rows.
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Update UI
        updatePlaybackUi();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same bar whenever the base class triggers a delayed
        // load.
        final LinearLayout adBar = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adBar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each pause writes the first fully visible row and the playlist's player state and index, so
     * restoreScrollPosition can return the list to that row later.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save current location
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are written out, and only when the manager reports no save
        // already in progress.
        final boolean isSaving = Radio257226_PlaylistManager.isSaving(this);
        if (playlistExpandable && !isSaving) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset only here, so the next onStart binds again.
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
            this.localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updater and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            // The time text is forced visible so a blink stopped mid-cycle does not leave it
            // hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropping the cached views makes the next setTrackTitle look the title up again, and a
        // null trackTitleView lets updatePlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        progressBar = null;

        // Collapses the spinner and clears any pending request for it.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels the track info fetch and drops the pending item and the service reference before
        // the base class finishes destroying the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        // When sharing is enabled the share item is forced onto the toolbar with a share icon;
        // otherwise it is removed from the menu.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refreshNeeded is set; a spinner requested earlier is
        // replayed now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPendingOnReady) {
                showRefreshAction();
            }
        }
        else {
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
     * Returns true for handled items; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Builds the share text from the service's now-playing text plus the current item's
            // shareable uri: text Song and uri U give listening_to(Song), a space, then U. Without
            // a service track it describes the playlist's current item, and as a last resort it
            // names the app.
            case R.id.share: {
                String title = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is skipped like empty text, so it never ends up in
                    // the shared message.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            // Stop goes through startService with the service's own stop action rather than a
            // direct method call.
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            // Shuffle changes from the menu pass no message, so no toast appears; the toolbar
            // indicator gives one.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            // This item only shows a toast; it does not move the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            // Saving the scroll row first lets updateAdapter return to it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // The repeat items only count as handled when a playlist exists; otherwise they fall
            // through to the base class.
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
        }

        // Unhandled items, including both shuffle items, also reach the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react. An EXPANDED status triggers a fresh expansion and SAVED
        // reloads the saved file with a one-day age limit; any other status changes nothing.
        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus status = Radio257226_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch color, so the controls' background stays as it was while the accent
        // is still applied below.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsBox = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBox != null) {
                controlsBox.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that a recreated activity treats track info as pending and reloads the playlist
        // with a zero age.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is only captured while dialog 2 shows; otherwise the key is absent and
        // onCreate reads 0.
        if (trackInfoShowing && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPendingOnReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // If write-settings access is now granted, the held request moves on to the storage
            // permission step; if not, the request is dropped.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm. An empty grantResults, as when the
        // prompt is interrupted, counts as denied, and the held request is cleared afterwards in
        // every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the playlist to the service and starts at the playlist's current index, or at
        // 0 without a playlist.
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
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go through it; otherwise
            // only the local cursor moves and the rows redraw, with nothing played.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toolbar indicator toggles shuffle and confirms the new mode with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it. Both the OK button and cancelling clear
                // trackInfoShowing, so a closed dialog is not restored later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case 3: {
                // Dialog 3 is the indeterminate wait shown while details load. Cancelling it stops
                // the fetch, forgets the item and removes the dialog, but only when a task exists.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog discards the cached dialog so the next showDialog(3)
                            // builds a new one.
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section shows its heading, divider and text only for a non-empty value and
        // hides all three otherwise; an empty title falls back to track_has_no_title.
        if (id == 2) {
            if (trackInfoShowing && (trackInfoView != null)) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the scroll view
                            // has measured its content.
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
        }
        else if (id == 3) {
            // Showing dialog 3 is what starts the fetch: each time it is prepared, including after
            // recreation with a restored pendingItem, a task starts for that item.
            final AudioItem selectedItem = this.pendingItem;
            if (selectedItem != null) {
                // Live streams get stream status from StreamInfoTask unless their uri equals
                // lastBadHtml, in which case the item is shown at once without stream details.
                if (selectedItem.type.isLiveStream()) {
                    if (isNewHtml(selectedItem.uri)) {
                        this.pendingItem = selectedItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoListener(this, selectedItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{selectedItem.uri});
                        return;
                    }
                    showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = selectedItem;
                // Shared by the asset and remote tasks. It closes the wait dialog and fills dialog
                // 2 from the tags, using the item's title when the tags have none and leaving the
                // stream section empty.
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = (trackInfo.title != null) && (trackInfo.title.length() > 0) ? trackInfo.title : selectedItem.title;
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = selectedItem.description;
                        trackInfoScrollY = 0;
                        trackInfoShowing = true;
                        showDialog(2);
                    }
                };
                if (selectedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        final String uri = selectedItem.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3, while a null or
                        // empty folder leaves a.mp3 unchanged.
                        final String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened the item is shown with its own title and
                        // description, posted so the dialog change happens after this prepare call
                        // returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(selectedItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither live nor an asset is looked up by its uri in the
                // background.
                RemoteInfoTask urlTask = new RemoteInfoTask(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{selectedItem.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the wait dialog is removed,
            // posted to run after the prepare call returns.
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

    //
    // Private methods
    //

    private static String getEventName() {
        // Lowercasing gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The write-settings grant exists from Android M onward; earlier versions need none, so this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Holds the request, asks for confirmation, and on OK opens the system write-settings screen
     * for this app with request code 50, so onActivityResult picks up from there. Negative, any
     * other button and cancelling all clear the held request.
     */
    private void requestWriteSettingsPermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingItemId = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Without the storage permission it either explains first or asks at once, leaving
     * onRequestPermissionsResult to continue. With the permission already granted, the sound is
     * set here and the held request is cleared.
     */
    private void requestStoragePermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingItemId = id;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission again.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Asks with pendingRequestCode, which holds the requestCode stored
                                // above unless it was cleared in the meantime.
                                ActivityCompat.requestPermissions(Radio257226.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 start nothing but still clear the held request.
            switch (requestCode) {
                case 1: {
                    startSetRingtone(id, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    startSetRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    startSetRingtone(id, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks the state of primary external storage; anything but mounted fails.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type except NONE does.
        return ((telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and then,
     * for the ringtone type only, a phone. The item, folder and type then go to
     * SetRingtoneService, whose result comes back as a local broadcast.
     */
    private void startSetRingtone(int id, int type) {
        if (Radio257226.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelListener
     * covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * The stored PLAYLIST_MODE name wins, then the playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
     * name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            final String storedMode = prefs.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and to the playlist, then stores its name under REPEAT_MODE;
     * commit writes synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets shuffle on both the activity's playlist and the service's one, which may be the same
     * object, and stores the name under PLAYLIST_MODE, where getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Carries the service's playback position over to a newly loaded playlist and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; with a service but no service
        // playlist, the new one is handed over as is.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's list matches ours only the player state is copied. Otherwise the
            // index is carried over only when the new list is the same playlist; a different
            // playlist returns early and leaves the service untouched.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                // The service index is trusted only if it still points at the service's current
                // item; otherwise that item is searched in the new list, first as an item and then
                // by uri. Example: an item with uri U at old index 4 that sits at 2 in the new
                // list gives index 2.
                if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index of -1 or past the end leaves the new list's own index in place.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // Copies the player state so the rows show playing or paused straight away.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Creates the adapter once with this screen's row layout and afterwards only swaps its
     * playlist; then it restores the saved scroll row and consumes any auto-play request.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257226));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs both a playlist and a bound service; without the service the request
        // waits for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play fires only while the service is stopped, or paused on a different
                // playlist. Either way the request is consumed, so it is tried at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else if (playFirstOnConnect) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * A named preferences file, separate from the activity's own getPreferences file that holds
     * the scroll row and player state.
     */
    private SharedPreferences getSettingsPrefs() {

        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved as listIndex, or to 0 if none was stored.
     */
    private void restoreScrollPosition() {

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION means no row is fully visible, which is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        // Written to the activity's own preferences, the same file restoreScrollPosition reads.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    // The player state name and current index are stored beside the row.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whatever its state; most controls and
     * service broadcasts are ignored unless this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is only rewritten when the cached view is null, as after onStop or
            // playTrack clear it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            // Old posts are removed from both views before one new post, so only one updater chain
            // runs.
            if (audioService.isPlaying() && (timeCurrentView != null)) {
                timeCurrentView.removeCallbacks(progressUpdater);
                if (progressBar != null) {
                    progressBar.removeCallbacks(progressUpdater);
                }
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            setTimeText("0:00");
        }
        // The buttons are refreshed whether or not a track is loaded.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257226.PlaylistManager.action.SAVE", null, this, Radio257226_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist reaches the manager through this static setter rather than the intent, so
        // it must be set before the service starts.
        Radio257226_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver expand the arrays instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257226.PlaylistManager.action.LOAD", null, this, Radio257226_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the fetch state at once; the dialog work is posted to the handler so it runs on
        // the UI thread even when this is called from a task's listener.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // No info, or the empty marker, gives just the item title and an empty stream
                    // section.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // For example, name "Station" gives the title "Song", a blank line, then
                        // "Station". The status block has five lines: online state, current and
                        // unique listeners, peak, maximum and bitrate.
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0  ?
                                (item.title + nl + nl + info.getSongTitle()) : item.title;

                        // Any non-zero status value counts as online.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are blank for streams; the description comes from the
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        // Pause shows only while the service plays this playlist, otherwise play shows; a missing
        // button is looked up again first.
        final boolean isPlayingCurrent = playerIsPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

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
     * The view is looked up lazily so calls before the controls exist do nothing.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor first, then plays only when the adapter has an item at that index
     * and the service is bound; otherwise only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updatePlaybackUi write the new track's title.
            trackTitleView = null;
            // If the connection is gone, the play intent also serves as the bind intent and
            // onServiceConnected redraws the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void refreshPlaylist() {
        final Intent intent = new Intent("com.lanlevan.podcast.Radio257226.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257226_PlaylistManager.class);

        // Seeds the manager with an empty list carrying this screen's path, id and modes; the
        // manager fills it from the four array ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257226/radio_playlist_964184_650123_257226";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257226_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257226_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257226_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257226_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257226_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Asks the manager to write the file once expansion ends.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshAction();
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created once with empty text and then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int accentColor) {
        // A real accent color wins; -1 falls back to the text color of the toolbar theme, and if
        // that theme attribute does not resolve, themeColor keeps its old value.
        if (accentColor != -1) {
            themeColor = accentColor;
        }
        else {
            int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                final Context theme = ThemeUtils.getThemedContext(this, toolbarThemeRes);
                themeColor = ThemeUtils.getTextColor(theme);
            }
        }

        // The accent starts as themeColor and is replaced by the toolbar theme's accent when that
        // theme resolves.
        themeAccentColor = themeColor;
        int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            final Context theme = ThemeUtils.getThemedContext(this, toolbarThemeRes);
            themeAccentColor = ThemeUtils.getAccentColor(theme, themeColor);
        }

        // Views are looked up afresh, since these locals shadow the fields; play, pause and stop
        // are tinted with SRC_IN and the title and time take the same color.
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }

        final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(themeColor);
        }

        final ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Checks every playlist row against the cache service and player in the background: saved
     * files that vanished lose their saved mark, downloaded files gain it or reset to NONE, queued
     * rows start downloading when online, and stale playing rows become STOPPED. It returns
     * whether any record changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257226 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyUpdated = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean onLine = NetworkState.isConnected();

                if (activity.audioService != null) {
                    AudioItem audioItem = null;
                    // Decided once before the loop; it controls whether per-row playing states
                    // come from the service.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist AudioItem.empty() is compared instead; isCurrent is
                        // only read together with isCurrentPlaylist, so its value does not matter
                        // in that case.
                        audioItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);

                            final boolean cached = activity.audioCacheService.isCached(uri);
                            if (cached) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Check that saved files still exist
                                if (cacheItem.saved) {
                                    // A saved record needs a non-empty file name whose cached path
                                    // exists; otherwise it is marked unsaved.
                                    boolean fileExists = (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        anyUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unsaved record becomes saved if its file
                                    // exists and NONE if not; both outcomes count as a change.
                                    boolean fileExists = (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyUpdated = true;
                                }

                                // Check if queued and can download
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows start downloading only while online and only for
                                // downloadable, non-live tracks.
                                if (onLine && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentPlaylist || !isCurrent)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyUpdated = true;
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused; a stopped player leaves the record as
                            // it is.
                            if (isCurrentPlaylist) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        anyUpdated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        anyUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player bound, only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            final boolean cached = activity.audioCacheService.isCached(uri);
                            if (cached) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean fileExists = (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        anyUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
            }

            return anyUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed here.
            boolean anyUpdated = (Boolean)result;
            if (!isCancelled() && anyUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Examples: title Song with artist A and year 1999 gives Song (A, 1999); with only album B it
     * gives Song (B); with none of the three it stays Song. A shareable uri is appended after a
     * space, an item with no title uses its uri alone, and the result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String artistInfo = title + " (";
                    if (hasArtist) {
                        artistInfo += artist;
                        if (hasAlbum) {
                            artistInfo += ", " + album;
                        }
                        if (hasYear) {
                            artistInfo += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            artistInfo += album;
                            if (hasYear) {
                                artistInfo += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                artistInfo += year;
                            }
                        }
                    }
                    artistInfo += ")";
                    title = artistInfo;
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackName = title;
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * If the menu has the refresh item its action view expands now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPendingOnReady = false;
        }
        else {
            progressPendingOnReady = true;
        }
    }

    /**
     * Always clears the pending request, even when the menu item does not exist yet.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPendingOnReady = false;
    }

    //
    // Event Handlers
    //

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as -1 for no row, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // The group id names the action and the item id carries the playlist index, so
        // onContextItemSelected gets both; track info needs a non-null item and ringtone also
        // needs a phone.
        if ((playlist != null) && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Item id -1 carries no playlist index, so it goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 pass the write-settings check first, then the storage permission, then
            // set the sound; each step resumes from the held request code and index.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
            }
            break;
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            }
            break;
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            }
            break;
            // Pause here, and stop in group 17, act only when this row is the service's current
            // track on this playlist.
            case 16: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // Both groups play the row.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 17: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // Restart from zero: for the current track the service position resets too, while
            // other rows only reset their cache progress, which needs the cache service. The rows
            // redraw only if something changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean needNotify = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        needNotify = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Shares this row's description, or shows an error toast when there is no playlist or
            // no item at the index.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String trackName = buildNowPlayingText(shareItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            // Stores the row and shows dialog 3, whose onPrepareDialog starts the fetch.
            case 6: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
            }
            break;
            // Cancels the row's download, and only through a bound cache service.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
            }
            break;
            case 19: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // With no bound cache service the delete goes as an intent that starts the
                        // service.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(track.uri);
                        }
                    }
                }
            }
            break;
            // Download then play: builds a play PendingIntent with this row's index, player type
            // 3, playlist id, manager prefix and title, plus a nested PendingIntent that reloads
            // this screen's playlist file. Each PendingIntent gets its own code from
            // RequestCodes.next(), so the two do not replace each other.
            case 11: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String title = track.title;
                        final Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257226_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257226_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // The PendingIntent goes to the cache service directly when it is
                            // bound, or rides a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                            } else {

                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // Plain download: the same checks as above, with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                            intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(track.uri);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group returns true, even when its checks stopped it from acting.
        return true;
    }

    //
    // Private Classes
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist, so playback from
         * another screen does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateValue);
                switch (playerState) {
                    // Preparing shows pause, stops the blink and resets the time and bar so the
                    // new track starts from 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    // Playing restarts the position updater through updatePlaybackUi.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Paused flashes the time text until another state arrives.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;
                    // Stopped looks up the seek bar if needed, resets it, and blanks the title
                    // unless it already shows no_track.
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }

                // All rows redraw after any state change so their play markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while stopped, a title that is not already no_track
                // is blanked instead.
                String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                boolean hasText = (text != null) && (text.length() != 0);
                if (!hasText) {
                    text = getString(R.string.no_track);
                }
                else  if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a missing message leaves the title as it is.
                String error = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: a service with no playlist, or
                // with the same one, counts as current.
                final boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded playlists always get repeat OFF and the stored shuffle mode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result through its static getter; a null result leaves
                // everything as it was.
                final Playlist newPlaylist = Radio257226_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    // Saved again right after loading, with the new modes applied.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls are then refreshed and the blink restarts if the service is
                    // paused on this list.
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file falls back to expanding the arrays.
                refreshPlaylist();
            }
            else if ("com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, without the save and the controls refresh; the spinner
                // is hidden whether or not a playlist came back.
                final boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio257226_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lanlevan.podcast.Radio257226.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts; valueOf throws if STATUS is not a PlaylistStatus
                // name.
                String status = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Passes a fetched stream status on to showTrackInfo, which posts its dialog work to the
     * activity's handler.
     */
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {

        StreamInfoListener(Radio257226 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        private final Radio257226 activity;
        private final AudioItem audioItem;

        @Override
        public final void onResult(ShoutcastInfo info) {
            activity.showTrackInfo(audioItem, info);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Error codes -3 and -1 store the returned html in lastBadHtml; other codes store
            // nothing.
            if (errorCode == -3 || errorCode == -1) {
                activity.lastBadHtml = html;
            }
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description, after removing the wait dialog
     * and clearing the fetch state.
     */
    static final class TrackInfoFallback implements Runnable {

        TrackInfoFallback(Radio257226 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        private final Radio257226 activity;
        private final AudioItem audioItem;

        @Override
        public final void run() {
            // Dialog 3 is the wait dialog, dialog 2 shows the track info.
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.trackInfoTask = null;
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.trackInfoScrollY = 0;
            activity.trackInfoShowing = true;
            activity.showDialog(2);
        }
    }

    /**
     * Removes the wait dialog and reports with a long toast that track info could not be fetched.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        TrackInfoErrorRunnable(Radio257226 activity) {
            this.activity = activity;
        }

        private final Radio257226 activity;

        @Override
        public final void run() {
            // Dialog 3 is the wait dialog.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
