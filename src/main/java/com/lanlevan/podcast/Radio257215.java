/*
 * Runs one radio playlist screen: it builds a fixed playlist from resource arrays, or has
 * Radio257215_PlaylistManager load or expand one and waits for its local broadcasts, then shows
 * the playlist in a RecyclerView. In onStart it binds AudioService and AudioCacheService and
 * registers local receivers whose events update the title, time label, play/pause buttons and list
 * rows; onStop undoes all of this. The playlist field and the audioService reference are the
 * shared state, and after a bind the two sides can point at one Playlist object. Row context menus
 * start a track-info fetch, sharing, cache actions, or a ringtone chain that asks for
 * write-settings and then storage permission. Shuffle and repeat modes go to a named preferences
 * file, while scroll position and current track go to the activity's own preferences.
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener for PlaylistAdapter; refreshList passes this same object into the adapter for all three
 * roles.
 */
public class Radio257215 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    {
        // The instance initializer sets appId to -1 so that onCreate can tell it was never
        // assigned and fill it from AppUtils.getAppNameResId.
        appId = -1;
    }

    /** Id used to look up the app's name. */
    int appId;

    //
    // Fields for private use
    //

    private static boolean initialized = true;

    /** Helper used to check whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /** Background color of the music controls. */
    private int toolbarColor;

    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists yet. It is saved
     * under "StatusText", reapplied in onCreate, and compared with R.string.no_track to decide
     * whether a stopped player blanks the title.
     */
    private String statusText;

    /** The audio service. */
    private AudioService audioService;

    /** Broadcast receiver for audio service intents. */
    private AudioServiceReceiver audioReceiver;

    /** Broadcast receiver for ringtone service intents. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Broadcast receiver for playlist manager intents. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Broadcast receiver for audio cache service intents. */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Local broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** Worker task for checking whether tracks are cached. */
    private CacheCheckTask cacheTask;

    /** View in which to display track information. */
    private View trackInfoView;

    /** Track info - scroll position. */
    int trackInfoScrollY;

    /** Track info - title. */
    String trackInfoTitle;

    /** Track info - album. */
    String trackInfoAlbum;

    /** Track info - artist. */
    String trackInfoArtist;

    /** Track info - year. */
    String trackInfoYear;

    /** Track info - Shoutcast info. */
    String trackInfoShoutcast;

    /** Track info - description. */
    String trackInfoDescription;

    /** The track for which information is currently being requested. */
    AudioItem pendingItem;

    /** Task retrieving metadata for {@link #pendingItem}. */
    MetadataTask pendingTask;

    /** Compared against a stream URL before its metadata is fetched. */
    volatile String lastBadHtml;

    /** True if this activity's playlist is loaded, expanded and saved by the playlist manager. */
    private boolean playlistExpandable;

    /** If true, play the first track once the playlist and the service are ready. */
    private boolean pendingAutoPlay;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /** Recycler view. */
    protected RecyclerView recyclerView;

    /** Recycler view layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The refresh menu item. */
    private MenuItem refreshMenuItem;

    /** Set to true when we want to start the progress bar and the refresh action
     * is not ready yet. */
    private boolean startProgressWhenReady;

    /** True if the refresh action is shown in the options menu. */
    private boolean needRefresh;

    /** True if we are showing the metadata dialog. */
    boolean showingTrackInfo;

    /** This activity's playlist. */
    private Playlist playlist;

    private CacheBinding cacheBinding;

    //
    //  UI elements
    //

    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. Unlike trackTitleView and seekBar, onStop does not clear
     * it, so it keeps pointing at the same view after a restart.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    //
    //  State
    //

    /** The kind of sound (1 ringtone, 2 notification, 3 alarm) the user wants to set,
     * also used as the permission request code. */
    private int pendingRequestCode = -1;

    /** The position of the list item that the user wants to set as a sound. */
    private int pendingItemPosition = -1;

    /** Player type read from the preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and reused by showToast, so quick shuffle or repeat toggles replace the
     * text of the toast already showing instead of queuing new ones.
     */
    private Toast toast = null;

    /** The color with which to render the music controls. */
    private int toolbarThemeColor = -536870913;

    /** The alternate toolbar color. */
    private int toolbarThemeColorAlt = -536870913;

    //
    // State
    //

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before onServiceConnected sets
     * serviceBound does not bind twice. onStop resets it after unbinding so the next onStart binds
     * again.
     */
    private boolean bindRequested = false;

    /**
     * The next three flags start false, so onCreateItemContextMenu never adds the ringtone,
     * notification or alarm entries; onContextItemSelected checks the same flags before acting on
     * groups 1 to 3.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates both the share entry in the row context menu and the handling of group 4 in
     * onContextItemSelected.
     */
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action with an
     * icon; when false it removes the item.
     */
    private boolean shareActionEnabled = true;

    /** Whether the next blink step shows the time. */
    private boolean textBlinkVisible = false;

    /**
     * Created on the thread that builds the activity, normally the main thread. It defers dialog
     * changes out of onPrepareDialog and showTrackInfo.
     */
    private final Handler handler = new Handler();

    /** Track to play automatically, or -1. */
    private int autoPlayTrack = -1;

    //
    // OnDestroy
    //

    @Override
    public void onDestroy() {
        // Cancels any metadata request still in flight and drops the pending item, so no
        // track-info result is applied to this activity after it is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    //
    // Handle service connection changes
    //

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The service returns a ServiceBinder that holds a reference to itself.
            // serviceRef.get() can yield null, which is why each later use checks audioService.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-off below, so the title and time reflect whatever the
            // service was already playing.
            updateNowPlaying();
            if (audioService != null) {
                // Restarts the blinking time label when the service is paused on this playlist,
                // because onStop stopped the blink timer.
                if (isThisPlaylistPlaying() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                // Reconciles playlists. If the service has none or an empty one, it receives ours
                // without auto-starting. If it already holds the same playlist, this activity
                // switches to the service's instance so that current index and state are shared. A
                // different non-empty playlist is left alone.
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // If the two playlists match, use the service's playlist.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            // Give the adapter the service's playlist.
                            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Auto-play runs once per connection. An explicit autoPlayTrack from the
                    // launch intent wins over pendingAutoPlay, and both are cleared afterwards.
                    // For example, AutoPlayTrack=2 in the intent leads to playTrack(2) here, and
                    // the field is then reset to -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    }
                    else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes. audioService keeps its old reference until the next
            // onServiceConnected replaces it.
            serviceBound = false;
        }
    };


    //
    // Methods for handling cache service connection changes
    //

    /** The caching service; non-null while it is bound. */
    private AudioCacheService audioCacheService;
    /**
     * Set on connect and cleared on disconnect and in onStop. onStart binds the cache service only
     * while this is false.
     */
    private boolean cacheBound;

    /**
     * Connection to the download cache service. On connect it selects the shared cache file and
     * then passes this activity's own cache file name to requestMergeAndDelete, so the shared file
     * is already active when the merge is requested.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // Row drawing and cachedFileExists both read audioCacheService, so it is assigned
            // before any cache request is made.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257215_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The binding is dropped together with the cache service it depends on.
            cacheBinding = null;
        }
    };

    //
    //  Progress helpers
    //


    /** Timer to make the time text blink. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time label's visibility. Because textBlinkVisible starts false, the
        // first tick hides the time and the second shows it again. onStop and the Preparing,
        // Playing and Stopped states force the label back to VISIBLE.
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((textBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });


    /** Updates the playing position every second while playing. */
    private Runnable progressRunnable = new Runnable() {
        // Polls the service for the playback position and re-posts itself every 1000 ms only while
        // the service reports playing, so the loop ends on its own after pause or stop. It posts
        // on the seek bar when one exists, otherwise on the time label, and onStop removes it from
        // both.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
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
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    //
    // Create our options menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu. Share is promoted or removed depending on shareActionEnabled.
        // Refresh is kept only when needRefresh is set, and its MenuItem is stored so that
        // showRefreshAction can expand it later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If a refresh started before the menu existed, showRefreshAction only recorded
            // startProgressWhenReady; now that the item exists, the progress view is expanded.
            if (startProgressWhenReady) {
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

    //
    // Handle selections from our options menu
    //

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true. The shuffle cases, and the repeat cases when there is no playlist,
        // set it false so that super.onOptionsItemSelected also receives the item.
        boolean handled = true;
        switch (item.getItemId()) {
            // Saves the scroll position and current track before asking the playlist manager to
            // rebuild, because expansion replaces the adapter's playlist and refreshList restores
            // the scroll from preferences.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Builds the share text. With a service track it uses the now-playing text (unless it
            // is the no_track placeholder) plus the item's URI when shareable, for example
            // listening_to("Evening show") followed by a space and the URI. Otherwise it uses the
            // playlist's current item through buildListeningText, and as a last resort the app
            // name.
            case R.id.share: {
                String itemName = "";
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                        itemName = getString(R.string.listening_to, trackName);
                    }
                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if (serviceItem != null) {
                        if (serviceItem.hasShareableUri()) {
                            if (itemName.length() > 0) {
                                itemName += " ";
                            }
                            itemName += serviceItem.uri;
                        }
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    itemName = buildListeningText(currentItem);
                }
                if (itemName.length() == 0) {
                    String appName = AppUtils.getAppName(this, this.appId);
                    itemName = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemName);
                startActivity(shareIntent);
                break;
            }

            // Stop goes to the service as a startService intent carrying its stop action,
            // addressed to the service's runtime class.
            case R.id.stop:
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            // This entry only shows a toast and never moves the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    //
    // Set the playlist mode (shuffle/sequential)
    //

    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // Applies the shuffle mode to this activity's playlist and to the service's playlist,
        // which may be the same object after onServiceConnected shared it. It then stores the mode
        // name under PLAYLIST_MODE, where getPlaylistMode reads it first. The toast appears only
        // for a non-empty msg: the options menu passes null, the indicator button passes text.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so a following getPlaylistMode sees the new value.
            editor.commit();
        }
        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    //
    // Set the playlist repeat mode (off/single/all)
    //

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service gets the repeat mode through its setter, while the local playlist field is
        // set directly. The mode is stored under REPEAT_MODE, but every playlist built or received
        // in this class starts with RepeatMode.OFF regardless of the stored value.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    //
    // Persistent preferences
    //

    private static final String APP_PREFS = "com.lanlevan.podcast.AudioActivity";

    /**
     * This named file holds the shuffle and repeat modes. The scroll position and track index go
     * to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        // A named file shared under the fixed APP_PREFS name, separate from getPreferences, which
        // is specific to the activity.
        return getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the effective shuffle mode. A stored name wins; otherwise the local playlist's mode,
     * then the service's, then SEQUENTIAL. For example, a stored "SHUFFLE" returns SHUFFLE even
     * when the playlist says SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a stored
     * name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else {
                if (this.audioService != null) {
                    mode = this.audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the UI and decides how the playlist is obtained. Service binding and receiver
        // registration happen later in onStart, so nothing here depends on the audio service.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up user interface.

        setToolbarTitle(R.string.Radio257215_activity_title);

        // Inflates the radio controls into the stub. If inflation returns null, the stub is hidden
        // instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id from its own XML instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if still null and wired only if found, so a layout without
        // one of the controls still works.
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

        // Recycler view.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size, so it can skip a full relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaces the -1 sentinel from the instance initializer. share and buildListeningText
        // later use appId to look up the app name.
        if (this.appId == -1) {
            this.appId = AppUtils.getAppNameResId(this);
        }

        // Restore saved state.

        final boolean gettingTrackInfo;
        // Restores the state written by onSaveInstanceState, using the same keys. gettingTrackInfo
        // is true only when a pending item was saved, and it later shortens the playlist load age
        // to 0. A saved status text is pushed to the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        // Intent extras are read only on a fresh creation, so a configuration change does not
        // trigger auto-play a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Create and/or populate the list adapter.
        // If the playlist manager is loading or expanding the playlist, it
        // sends a broadcast when done and the list is filled then.

        if (!Radio257215_PlaylistManager.isLoadingOrExpanding(this)) {
            // A playlist is treated as expandable based on the track type and file arrays. An
            // expandable playlist gets the refresh action and is loaded from its saved JSON;
            // otherwise a fixed playlist is built here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257215_track_types, R.array.Radio257215_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Maximum age of the saved playlist: 0 while a track-info dialog was showing or
                // being fetched, otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
                final long maxAgeMilliseconds = (showingTrackInfo || gettingTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // Build a static playlist from the track resources.
                String playlistKey;
                // The same key is used by expandPlaylist, so the fixed and the expanded playlists
                // are built under one path and isSamePlaylist can match them against the service's
                // copy.
                playlistKey = "Radio257215/radio_playlist_964184_650123_257215";
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = playlistKey;
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio257215_track_files, R.array.Radio257215_track_titles, R.array.Radio257215_track_descriptions, R.array.Radio257215_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from getPlaylistMode; repeat is always OFF when the playlist is
                // built.
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                // Creates the adapter for the new playlist and runs any pending auto-play once the
                // service is known.
                refreshList();
            }
        }
        else {
            // While the manager is busy, the list is filled later by its broadcast. Only a fresh
            // start recomputes expandability here; after a restore the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257215_track_types, R.array.Radio257215_track_files);
                needRefresh = playlistExpandable;
            }
            // If the playlist is still being expanded, show the refresh action.
            if (Radio257215_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet, in which case showRefreshAction only sets
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme resolve the control color from the toolbar theme
        // instead of taking a color from the swatch.
        applyToolbarTheme(-1);
    }

    /** Display rotation when the activity was created. */
    private int displayRotation = -1;

    /** Dialog ID for the progress dialog shown while fetching track info. */
    private static final int FETCH_TRACK_INFO_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills its fields
                // and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder = builder.setCancelable(true);
                builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo. That flag is saved in
                        // instance state, and onPrepareDialog fills the dialog only while it is
                        // set.
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case FETCH_TRACK_INFO_DIALOG: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog also cancels the fetch. removeDialog
                        // discards the dialog instance, so the next showDialog builds it again and
                        // onPrepareDialog starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(FETCH_TRACK_INFO_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 it copies the trackInfo strings into the view. Each section's heading,
        // divider line and text are shown or hidden together, depending on whether the value is
        // non-empty.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo && (trackInfoView != null))) {
                TextView titleField = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleField != null) {
                    // A null or empty title falls back to R.string.track_has_no_title, so the
                    // title row is never blank.
                    String name = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleField.setText(name);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistField != null) {
                        artistField.setText(trackInfoArtist);
                        artistField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistField != null) artistField.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumField = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumField != null) {
                        albumField.setText(trackInfoAlbum);
                        albumField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumField != null) albumField.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearField = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearField != null) {
                        yearField.setText(trackInfoYear);
                        yearField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearField != null) yearField.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastField != null) {
                        shoutcastField.setText(trackInfoShoutcast);
                        shoutcastField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastField != null) shoutcastField.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionField = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionField != null) {
                        descriptionField.setText(trackInfoDescription);
                        descriptionField.setVisibility(View.VISIBLE);
                        // post runs the scroll after the pending layout pass, so trackInfoScrollY,
                        // saved in onSaveInstanceState, is applied to the content that was just
                        // filled in.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionField != null) descriptionField.setVisibility(View.GONE);
                }

            }
        }
        else if (id == FETCH_TRACK_INFO_DIALOG) {
            // Picks a fetch path for the pending item. A live stream gets a status request unless
            // its URL matches lastBadHtml. An asset is read through a file descriptor. Anything
            // else is fetched remotely. Each path stores its task in pendingTask so that cancel
            // and onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                 if (item.type.isLiveStream()) {
                    // isNewHtml is false for a null URL or one equal to lastBadHtml. In that case
                    // the dialog shows empty stream info instead of asking the server again.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // Radio257215ResultListener shows the station status, and keeps a stream whose
                        // server has no status page in lastBadHtml so it is not asked again.
                        StreamInfoTask.ResultListener callback = new Radio257215ResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        // Returns while the progress dialog is still up; showTrackInfo removes it
                        // when the result listener calls back.
                        return ;
                    }
                    else {
                        // showTrackInfo posts its work to the handler, so the progress dialog is
                        // removed only after onPrepareDialog has returned.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // For files and assets Radio257215TrackInfoCallback shows the file's tags (artist, album,
                    // year) with the item's own title and description.
                    TrackInfoCallback callback = new Radio257215TrackInfoCallback(this, item);
                    // An asset path is prefixed with the playlist folder when the folder is
                    // non-empty. For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        String filePath = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder)) {
                            filePath = folder + '/' + filePath;
                        }
                        try {
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch then drops the pending state and shows the
                            // item's own title and description with empty stream info.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd } );
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Posted rather than called directly, and skipped once the
                                // activity is finishing, so no dialog is shown on a closing
                                // screen.
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (!isFinishing()) {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // Without a pending item, for example when the progress dialog is restored without
                // one, there is nothing to fetch; the dialog is removed on the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!isFinishing()) {
                                removeDialog(FETCH_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the track-info fields from the item and optional stream info, then swaps the progress
     * dialog for dialog 2. The pending task and item are cleared immediately; the UI work is
     * posted to the handler so that it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(FETCH_TRACK_INFO_DIALOG);
                    String text = "";
                    // Compared by reference with the shared empty instance. Only real stream info
                    // adds the song title and the status lines.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title the title becomes title, blank line, song title:
                        // "News" and "Live talk" give "News\n\nLive talk".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status value counts as online. The status, listener, peak,
                        // maximum and bitrate lines follow, one per line.
                        text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        text += lineSep;
                        text += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        text += lineSep;
                        text += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        text += lineSep;
                        text += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        text += lineSep;
                        text += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Stream results carry no tags, so artist, album and year are blanked. The
                    // description comes from the item, and the scroll starts at the top.
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Setting showingTrackInfo before showDialog matters: onPrepareDialog fills
                    // the view only while the flag is true.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * False for a null URL, and for a URL equal to the one recorded in lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return ( (url != null) && !url.equals(this.lastBadHtml) );
    }

    /** True if a file with the given name exists in the audio cache. */
    private boolean cachedFileExists(String fileName) {
        // False while the cache service reference is null or the file name is null or empty.
        // Otherwise the service maps the name to a path, which is checked on disk.
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /** Hand the given playlist to the audio service, keeping the service's current track. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service already holds a matching playlist,
        // its current track is carried over. Callers assign this.playlist = newPlaylist first, so
        // matches() compares the service copy with the new list. A service playlist that is
        // neither matching nor the same playlist is left in place and the method returns.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index only if that index still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI. Example: the service is at index 4, but
                    // its playing item's URI sits at index 2 in the new list, so the new current
                    // index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state, so rows and the saved state show playing or
                // paused correctly for the new list.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service's playlist is null, matching, or the same playlist; in all
            // three cases the service switches to the new object.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }


    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3, which
     * double as storage permission request codes.
     */
    protected static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Second step of the set-sound chain. The kind (1 ringtone, 2 notification, 3 alarm) and the
     * row are stored because a permission result arrives later in onRequestPermissionsResult,
     * keyed by that same kind. When permission is already granted, the sound is set at once and
     * the pending values are cleared.
     */
    private void checkStoragePermission(int type, int position) {
        this.pendingRequestCode = type;
        this.pendingItemPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains first. OK requests the
            // permission; cancel, the negative button or dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmDialogCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed here is pendingRequestCode as read at
                                // click time, so onRequestPermissionsResult receives the sound
                                // kind back.
                                ActivityCompat.requestPermissions(Radio257215.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };
                showConfirmDialog(message, confirmDialogCallback, cancelListener);
            }
            else {
                // No rationale needed: the permission is requested directly with the sound kind as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1: this.setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: this.setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: this.setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromItem(this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromItem(this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromItem(this.pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * First step of the set-sound chain on systems that need it. After a confirm dialog, OK opens
     * the system screen that lets this package change system settings. The outcome returns to
     * onActivityResult with WRITE_SETTINGS_REQUEST_CODE, and any other answer clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingRequestCode = type;
        this.pendingItemPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmDialogCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        Radio257215.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        };
        showConfirmDialog(message, confirmDialogCallback, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmDialogCallback, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Dismissing
        // with back or outside touch reaches only the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmDialogCallback)
            .setNegativeButton(android.R.string.cancel, confirmDialogCallback)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    private boolean canWriteSettings() {
        // Below Android M (API 23) no runtime grant is needed, so this is always true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the set-sound chain continues with the storage check
        // only if the grant now holds and both pending values are still set. For example, an alarm
        // request on row 5 resumes as checkStoragePermission(3, 5). Without the grant, the pending
        // request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingItemPosition != -1)) {
                    this.checkStoragePermission(this.pendingRequestCode, this.pendingItemPosition);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Color the music controls with the toolbar swatch. */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int alternateColor) {
        // A primary color of -1 means the swatch gave none, and the control bar keeps its
        // background. The alternate color is always forwarded; -1 there again means it is resolved
        // from the theme.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(alternateColor);
    }

    /**
     * Apply the toolbar theme color to the music controls.
     * @param alternateColor the color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTheme(int alternateColor) {
        // Chooses the control color. An explicit color is used as given. With -1, the text color
        // of the toolbar theme is used, and if that theme attribute is missing the previous
        // toolbarThemeColor is kept. The alternate color is then derived from the theme's accent
        // and stored, but it is not applied to any view here.
        if (alternateColor == -1) {
            int attrResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                 alternateColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
                 this.toolbarThemeColor = alternateColor;
            }
        }
        else {
            this.toolbarThemeColor = alternateColor;
        }
        this.toolbarThemeColorAlt = this.toolbarThemeColor;
        int attrResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            this.toolbarThemeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrResId), this.toolbarThemeColor);
        }
        // These locals shadow the button fields and are looked up fresh each time. SRC_IN tints
        // the icon shapes in the control color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleLabel = (TextView) findViewById(R.id.track_title);
        if (trackTitleLabel != null) {
            trackTitleLabel.setTextColor(this.toolbarThemeColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.toolbarThemeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //
    // Set our content view
    //

    @Override
    protected void setContentView() {
        // Called by the base activity to install the layout that onCreate then searches for the
        // controls and list.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container when the base activity reports a delayed
        // ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    //
    // Analytics and parent helpers
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257215_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /** Class names of the parent activities. */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /** True for detail activity, false for main activity. */
    @Override
    protected boolean isDetailActivity() { return false; }

    /** True if the parent activity can be reached. */
    @Override
    protected boolean isParentReachable() {
        // A single static helper is shared by all instances to answer whether the parent activity
        // can be reached.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //
    // Handle the default behavior of the Back button
    //

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //
    // Respond to button clicks
    //
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Every service command is a startService intent
        // addressed to the bound service's class, so nothing is sent while audioService is null.
        if (view == null) {
            return;
        }
        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this activity's playlist to the service first, so the button
                // plays this list from its current index even when the service was on another one.
                // With no playlist, index 0 is sent.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent actionIntent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                actionIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
                actionIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                startService(actionIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getStopAction(), null, Radio257215.this, audioService.getClass());
                startService(actionIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next go to the service. Otherwise
            // only the local index moves and the rows are redrawn, and nothing starts playing.
            if (isThisPlaylistPlaying()) {
                Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isThisPlaylistPlaying()) {
                Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Flips the effective mode, which is read from preferences first, and shows a toast
            // naming the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
            // the current mode counts as OFF, so the next press selects ONE_TRACK and only the
            // service and preferences are updated.
            Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }

    }


    @Override
    public void onStart() {
        // Refreshes the player type from preferences, binds the audio service if not already bound
        // or requested, registers each receiver once, binds the cache service, and updates the
        // now-playing views.
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type ride on the binding intent.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Service state, text, position, track and error broadcasts all arrive through the
            // local broadcast manager, so only this process can deliver them.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Actions carry this activity's own playlist-manager prefix, so events from other
            // playlists' managers are not received here.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257215.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, filter);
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
            this.broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // onStop does not clear audioService, so after a restart this call still uses the previous
        // service reference until onServiceConnected replaces it.
        updateNowPlaying();

    }

    @Override
    public void onPause() {
        // Records scroll position, player state and current track every time the activity leaves
        // the foreground, so refreshList can restore the scroll later.
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. Status EXPANDED expands again,
        // status SAVED reloads with a one-day maximum age (86,400,000 ms), and any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257215_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMilliseconds = (24 * 60 * 60 * 1000);
                this.loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change, until onPause
        // clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the reads in onCreate, including "LastBad7Html". The pending item is
        // written only when present, so its absence restores gettingTrackInfo as false. The scroll
        // offset is captured only while the info dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, so two writes to the same JSON file do not overlap.
        if (playlistExpandable && !Radio257215_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets both flags so that the next onStart binds again. The receivers are
        // unregistered and their fields nulled for the same reason.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop stops here; updateNowPlaying posts it again on the next start.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // The blinking stops; onServiceConnected starts it again after a restart while paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Clearing trackTitleView makes the next updateNowPlaying rewrite the title, since it sets
        // the title only when that field is null. seekBar is looked up again when the Stopped
        // state needs it.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh progress and clears startProgressWhenReady, so a later menu
        // creation does not reopen it.
        this.hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //
    // Audio service response handler
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from audio service broadcasts, but only while the service holds
         * this activity's playlist. Every action, including errors, is ignored otherwise.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistPlaying = Radio257215.this.isThisPlaylistPlaying();
            if (!playlistPlaying) {
                return ;
            }

            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state string, so the service must
                // send a PlayerState constant name.
                switch (AudioService.PlayerState.valueOf(strState)) {
                    // Preparing shows the title, sets the pause button, stops the blinking time and
                    // resets progress to 0:00.
                    case Preparing: {
                        if (Radio257215.this.audioService != null) {
                            Radio257215.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button, since a preparing track counts as
                        // playing for the controls.
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar field is null after onStop, so it is looked up here before
                        // being reset to 0.
                        if (Radio257215.this.seekBar == null) {
                            Radio257215.this.seekBar = (SeekBar) Radio257215.this.findViewById(R.id.seekbar);
                        }
                        if (Radio257215.this.seekBar != null) {
                            Radio257215.this.seekBar.setProgress(0);
                        }
                        Radio257215.this.setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title after a stop unless it already shows the no_track
                        // placeholder, which is then left visible.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            Radio257215.this.setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws all rows, because rows show whether their track is
                // playing.
                RecyclerView.Adapter adapter = Radio257215.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio257215.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    Radio257215.this.seekBar.setProgress(seekPosition);
                    Radio257215.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    Radio257215.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped, any
                // other text is blanked unless the title already holds the placeholder.
                if ((msg == null) || (msg.length() == 0)) {
                    msg = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                Radio257215.this.setTrackTitle(msg);
            }

            else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            }

            //
            // Handle errors
            //

            else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String msg = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Radio257215.this.setTrackTitle(msg);
                }
            }
        }
    }


    //
    // Ringtone handler receiver
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is acted on.
            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // Audio cache service receiver
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    //
    // Playlist manager receiver
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies results from the playlist manager. A loaded or expanded list replaces this
         * activity's playlist and is shared with the service; a failed load falls back to
         * expanding; an expansion error hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the same playlist as the old field.
                boolean playlistPlaying = Radio257215.this.audioService != null;
                if (playlistPlaying) {
                    playlistPlaying = Radio257215.this.audioService.getPlaylist() == null || Radio257215.this.audioService.getPlaylist().isSamePlaylist(Radio257215.this.playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257215.this.getPlaylistMode();
                // The manager hands the loaded list over through a static slot rather than through
                // the intent. Repeat is reset to OFF and shuffle comes from getPlaylistMode.
                Playlist plist = Radio257215_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    Radio257215.this.playlist = plist;
                    Radio257215.this.playlist.repeatMode = repeatMode;
                    Radio257215.this.playlist.shuffleMode = shuffleMode;

                    Radio257215.this.syncWithServicePlaylist(Radio257215.this.playlist);

                    Radio257215.this.refreshList();
                    // Writes the loaded list back through the manager, which sets the manager's
                    // current playlist to this object again.
                    Radio257215.this.savePlaylist();
                    if (playlistPlaying) {
                        audioService.setPlaylist(Radio257215.this.playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if ((Radio257215.this.audioService != null) && Radio257215.this.isThisPlaylistPlaying()) {
                        // A service paused on this list restarts the blinking time label, as
                        // onServiceConnected does.
                        if (Radio257215.this.audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.lanlevan.podcast.Radio257215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is rebuilt from the resource arrays.
                Radio257215.this.expandPlaylist();
            }
            else if ("com.lanlevan.podcast.Radio257215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a load, but without saving here, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean serviceOnPlaylist = (Radio257215.this.audioService != null) && ((audioService.getPlaylist() == null) || Radio257215.this.audioService.getPlaylist().isSamePlaylist(Radio257215.this.playlist));
                Playlist.RepeatMode expandedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode expandedShuffleMode = Radio257215.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio257215_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio257215.this.playlist = expandedPlaylist;
                    Radio257215.this.playlist.repeatMode = expandedRepeatMode;
                    Radio257215.this.playlist.shuffleMode = expandedShuffleMode;

                    Radio257215.this.syncWithServicePlaylist(Radio257215.this.playlist);

                    Radio257215.this.refreshList();
                    if (serviceOnPlaylist) {
                        audioService.setPlaylist(Radio257215.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Always runs, even without a playlist, so the refresh progress stops once
                // expansion reports back.
                Radio257215.this.hideRefreshAction();
            }
            else if ("com.lanlevan.podcast.Radio257215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no-op
            }
            else if ("com.lanlevan.podcast.Radio257215.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for a name that is not a PlaylistStatus constant.
                // Only ERROR_EXPANDING hides the refresh progress.
                String strStatus = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Radio257215.this.hideRefreshAction();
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

    //
    // Start expanding a playlist
    //

    private void expandPlaylist() {
        // Builds an empty playlist under the shared key and sets it as the manager's current
        // playlist, then starts the manager with the resource ids of the file, title, description
        // and type arrays. Expansion is asked to save to the same JSON file that loadPlaylist
        // reads.
        Intent intent = new Intent("com.lanlevan.podcast.Radio257215.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257215_PlaylistManager.class);

        String key = "Radio257215/radio_playlist_964184_650123_257215";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = key;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio257215_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257215_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257215_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257215_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257215_track_types);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257215_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        this.showRefreshAction();
    }

    //
    // Load our playlist
    //

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to read the saved JSON no older than maxAgeMilliseconds. The answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.lanlevan.podcast.Radio257215.PlaylistManager.action.LOAD", null, Radio257215.this, Radio257215_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257215_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    //
    // Save our playlist
    //

    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257215.PlaylistManager.action.SAVE", null, Radio257215.this, Radio257215_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257215_playlist.json");
        // The intent carries only the file name, so the playlist to save is put into the manager's
        // static slot before the service starts.
        Radio257215_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void setTrackTitle(String text) {
        // The text is stored even when no title view is found, so it can still be saved in
        // instance state and restored later.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /** Show a toast with the specified text, reusing the toast that is already showing. */
    private void showToast(String text) {
        // A null or empty text shows nothing. Otherwise the single stored toast is created on
        // first use, given the text, and shown.
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    //
    // Clear the refresh list UI state
    //

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Show the refresh progress, or remember to show it once the menu item exists.
     */
    private void showRefreshAction() {
        // Expands the refresh item if the menu already exists. Otherwise startProgressWhenReady
        // stays true so that onCreateOptionsMenu expands it later.
        boolean mustWait = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            mustWait = false;
        }
        this.startProgressWhenReady = mustWait;
    }

    //
    // Refresh the list adapter after changes
    //

    private void refreshList() {
        // Puts the current playlist into the list, creating the adapter once and replacing its
        // playlist afterwards, and restores the saved scroll. It then runs pending auto-play only
        // when the service is known.
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter recyclerViewAdapter = this.recyclerView.getAdapter();
        if (recyclerViewAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257215);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerViewAdapter;
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean equal = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different playlist.
                // autoPlayTrack is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !equal)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.pendingAutoPlay) {
                boolean equal = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !equal)) {
                    this.playTrack(0);
                }
            }
            else {
                // With nothing pending, the method returns early; pendingAutoPlay is already false
                // in that case.
                return ;
            }
            this.pendingAutoPlay = false;
        }

    }

    //
    // Save and restore the scroll position
    //

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // Stores the first fully visible row under "listIndex", plus the player state name and
            // current index when a playlist exists. restoreListScroll reads only "listIndex".
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; 0 is stored instead.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = (prefs != null) ? prefs.edit() : null;
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstVisiblePosition);
                if (this.playlist != null) {
                    prefsEditor.putString("playerState", this.playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }


    private void restoreListScroll() {
        // Scrolls to the stored row, or to row 0 when none was stored.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    //
    // Start playing a track
    //

    private void playTrack(int position) {
        // Sets the local index first, then takes the item from the adapter, which shows the same
        // playlist. It acts only when both the item and the service exist: it hands over the
        // playlist, sends a play intent carrying the index, and clears trackTitleView so the title
        // is rewritten.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
            startService(playIntent);
            this.trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind.
            // onServiceConnected then updates the views, so updateNowPlaying is skipped here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * If service is running in this playlist, update TextViews.
     */
    private void updateNowPlaying() {
        // Refreshes the title, time and buttons only while the service holds this playlist. The
        // title is rewritten only when trackTitleView is null, which onStop and playTrack arrange.
        boolean isCurrentPlaylist = isThisPlaylistPlaying();

        if ((this.audioService != null) && isCurrentPlaylist) {
            if (audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getPosition();
                if (seekPosition != -1) {
                    this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    this.setTimeText("0:00");
                }
                // Restarts the once-a-second progress loop only while playing and when the time
                // label exists. An earlier post is removed first, so only one loop runs.
                if (this.audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressRunnable);
                    }
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                this.setTimeText("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());

        }
    }

    /** Update play/pause buttons. */
    private void updatePlayPauseButtons(boolean playing) {
        // Shows pause only when playing is true and the service is on this playlist; otherwise
        // play. For example, while the service plays another station, this screen shows the play
        // button.
        boolean mine = (playing && isThisPlaylistPlaying());
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(mine ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(mine ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isThisPlaylistPlaying() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    //
    // Implement PlaylistAdapter.ItemClickListener
    //

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return ;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Implement PlaylistAdapter.ContextMenuListener. */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's group id encodes the action and its item id encodes the row position;
        // onContextItemSelected decodes both. Track info is offered only for an existing item, and
        // the ringtone entry also requires telephony.
        if ((this.playlist == null) || !this.playlist.isValidIndex(position)) {
            return ;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    //
    // Respond to context menu selections
    //

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position, and -1 is left to the base class. Groups 11 to 19 are
        // handled here as well, alongside the groups added in onCreateItemContextMenu.
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        Intent actionIntent = null;
        switch (groupId) {
            // The three sound groups share one chain: without the write-settings grant the user is
            // asked first, otherwise the storage permission check runs directly.
            case 1: { // ringtone
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: { // notification sound
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: { // alarm sound
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: { // share
                if (this.shareMenuEnabled) {
                    // Builds the share text from the selected row. An empty result is replaced by
                    // the app-name text, and error toasts cover a missing playlist or item.
                    AudioItem item = null;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            String itemName = buildListeningText(item);
                            if (itemName.length() == 0) {
                                String appName = AppUtils.getAppName(this, this.appId);
                                itemName = getString(R.string.listening_to, appName);
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemName);
                            actionIntent = shareIntent;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null) {
                        this.startActivity(actionIntent);
                    }
                }
                break;
            }
            case 6: { // track info
                AudioItem item = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = item;
                        this.showDialog(FETCH_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            case 14: { // play now
                // Groups 14 and 15 both play the row at once.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: { // play now
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 11: { // download and play
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    // Only downloadable, non-live items qualify. It builds a PendingIntent that
                    // later tells AudioService to play this row, carrying the playlist id, manager
                    // prefix, title and a nested PendingIntent that reloads the playlist JSON. The
                    // two PendingIntents use separate request codes from RequestCodes.next(), so
                    // the system keeps them as distinct PendingIntents.
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257215_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257215_PlaylistManager.createLoadIntent(this, "Radio257215_playlist.json");
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service queues the download with the play
                            // PendingIntent directly. Otherwise a DOWNLOAD intent starts the cache
                            // service with the same autoplay data.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            }
                            else {
                                // Start the service.
                                Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            case 12: { // download
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Only downloadable, non-live items qualify. Without a bound cache
                        // service, a DOWNLOAD intent with autoplay false starts it; otherwise the
                        // download starts directly.
                        if (this.audioCacheService == null) {
                            // Start the service.
                            Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            this.audioCacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                // Cancelling needs the bound cache service; otherwise the selection does nothing.
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 16: { // pause
                // Pause and stop apply only when the row is the current item of the service's
                // playlist, which must be this one.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    actionIntent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            }
            case 17: { // stop
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    actionIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            }
            case 18: { // restart
                boolean cacheChanged = false;
                if ((audioService != null) && (playlist != null)) {
                    // If this is the service's current track, it goes back to its start before the
                    // cached item's progress is reset. Otherwise only the cached item's progress is
                    // reset, when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        // Rewind the current item
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                        }
                        // Set even when no cache service is bound, so the rows are still redrawn
                        // after rewinding the current track.
                        cacheChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete cache item
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        // Without a bound cache service, a DELETE intent starts it with the item
                        // URI; otherwise the cache entry is deleted directly.
                        if (this.audioCacheService == null) {
                            // Start the service.
                            Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                        else {
                            this.audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group reports true, even when its checks let nothing happen.
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // no phone.
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share sentence for an item. The title is followed by the known artist, album and
     * year in parentheses and then the shareable URI. For example, title "Song", artist "A" and
     * year "1999" give "Song (A, 1999)". Without a title, the URI alone is used. The result is
     * always wrapped in R.string.listening_to, so it is never empty.
     */
    private String buildListeningText(AudioItem item) {
        String itemName = "";
        if (item != null) {
            String trackName = item.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                String artistName = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean artistKnown = ((artistName != null) && (artistName.length() > 0));
                boolean albumKnown = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean yearKnown = ((trackYear != null) && (trackYear.length() > 0));
                itemName = trackName;
                if (artistKnown || albumKnown || yearKnown) {
                    itemName += " (";
                }
                if (artistKnown) {
                    itemName += artistName;
                    if (albumKnown) {
                        itemName += ", ";
                        itemName += trackAlbum;
                    }
                    if (yearKnown) {
                        itemName += ", ";
                        itemName += trackYear;
                    }
                }
                else if (albumKnown) {
                    itemName += trackAlbum;
                    if (yearKnown) {
                        itemName += ", ";
                        itemName += trackYear;
                    }
                }
                else if (yearKnown) {
                    itemName += trackYear;
                }
                if (artistKnown || albumKnown || yearKnown) {
                    itemName += ")";
                }
                if (item.hasShareableUri()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }
                    itemName += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                itemName = item.uri;
            }
        }
        return getString(R.string.listening_to, itemName);
    }

    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, valid row, not a live
        // stream, and telephony when a ringtone is wanted. Each failure shows its own toast.
        // Otherwise SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio257215.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio257215.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio257215.this, SetRingtoneService.class);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        Radio257215.this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is in the MEDIA_MOUNTED state, not when it is read-only
        // or absent.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Names the sound kind for toasts. Any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Background pass that brings cache records in line with files on disk, the network and the
     * player. activity must be assigned before execute, since doInBackground dereferences it
     * without a check. The work happens on a worker thread and onPostExecute redraws the rows.
     */
    final class CacheCheckTask extends AsyncTask {
        /** Reference to parent activity. */
        Radio257215 activity;

        /** Brings the cache state of the playlist's tracks in line with the files
         * on disk and with what the audio service is playing. Returns true if
         * anything was changed. */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Read once per pass, so a network change during the loop takes effect only on the
                // next run.
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean thisPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty placeholder item is the
                    // comparison target for isSameAs.
                    AudioItem currentItem = (thisPlaylistIsPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, nItems = activity.playlist.size(); i < nItems; ++i) {
                        // Cancellation is checked at the top of each item, so a cancel from onStop
                        // ends the loop at the next item.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentItem = (item.isSameAs(currentItem));
                        boolean cached = activity.audioCacheService.isCached(url);

                        // If the cache knows about this item, make sure cache state makes sense.
                        if (cached) {
                            CacheItem urlCacheItem = activity.audioCacheService.getCacheItem(url);
                            // A saved record whose file is missing is marked unsaved. A downloaded
                            // but unsaved record is marked saved if its file exists, or reset to
                            // NONE if not; both outcomes count as a change.
                            if (urlCacheItem.saved) {
                                boolean exists = activity.cachedFileExists(urlCacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setItemSaved(url, false);
                                    updated = true;
                                }
                            }
                            else if (urlCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = activity.cachedFileExists(urlCacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemSaved(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // Make sure the cache state reflects network reality.
                            CacheItem.CacheState cacheState = urlCacheItem.state;
                            // With the network up, a queued download for a downloadable, non-live
                            // item is started. A record still marked playing or streaming for
                            // anything other than the service's current item is set to STOPPED.
                            if (networkAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if ( ((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!thisPlaylistIsPlaying || !isCurrentItem) ) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // If this is the now playing item, make sure cache state
                        // reflects whether the item is playing or paused.
                        if (thisPlaylistIsPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            updated = true;
                        }

                    }
                }
                else {
                    // Without the audio service, only check the saved and downloaded files.
                    for (int i = 0, nItems = activity.playlist.size(); i < nItems; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean cached = activity.audioCacheService.isCached(url);
                        if (cached) {
                            CacheItem urlCacheItem = activity.audioCacheService.getCacheItem(url);
                            if (urlCacheItem.saved) {
                                boolean exists = activity.cachedFileExists(urlCacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setItemSaved(url, false);
                                    updated = true;
                                }
                            }
                            else if (urlCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = activity.cachedFileExists(urlCacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemSaved(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task's generic type is raw Object; onPostExecute unboxes it.
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The rows are redrawn only when the pass changed something and the task was not
            // cancelled.
            if (!this.isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no cleanup here, because onStop already nulls the task field.
         */
        @Override
        protected void onCancelled() {

        }
    }
}
