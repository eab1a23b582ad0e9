/*
 * Shows a playlist of radio tracks with play, pause and stop controls, binding to AudioService for
 * playback and to AudioCacheService for downloaded copies of tracks. The playlist is either built
 * at once from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved
 * by Radio257206_PlaylistManager, whose results arrive as local broadcasts in
 * PlaylistManagerReceiver. Playback state reaches the screen through AudioServiceReceiver
 * broadcasts and a Runnable that reposts itself each second while playing. onStart binds both
 * services and registers the receivers, onStop releases them, and onServiceConnected reconciles
 * this screen's playlist with the service's and runs any pending auto-play. Row context menus
 * drive ringtone, download, playback and track-info actions, the ringtone ones after a
 * write-settings and storage-permission flow.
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
import android.text.format.DateUtils;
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
 * refreshAdapter hands this activity to PlaylistAdapter, so row taps arrive in onItemClick and row
 * context menus in onCreateItemContextMenu, while the control buttons reach onClick.
 */
public class Radio257206 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * together with serviceBinding it keeps onStart from calling bindService a second time.
     */
    private boolean serviceBound;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; it is
     * null until the first connection, so uses test it directly or through isPlayingThisPlaylist.
     */
    private AudioService audioService;

    /**
     * Connection callbacks for AudioService; the connect handler follows both the bind in onStart
     * and the bind in playTrack, so it must cope with a service that already holds a different
     * playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons before the playlist reconciliation below;
            // updateNowPlaying does nothing unless the service is already playing this playlist.
            updateNowPlaying();

            // The time label blinks while paused; onStop stops the blinker, so reconnecting to a
            // paused service that plays this playlist starts it again.
            if (audioService != null && isPlayingThisPlaylist()) {
                if(audioService.getState() == AudioService.PlayerState.Paused) {
                    if(blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Three cases: a service with no or an empty playlist receives this one without
            // starting playback; a service already holding the same playlist makes this screen
            // adopt the service's instance, so the current index and state shown in the rows match
            // what plays; a service holding a different playlist is left untouched.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Marks the service with the same player type that onStart's bind intent and
                    // the play intents carry in their PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if(playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // The adapter can still be null when the connection arrives before
                    // refreshAdapter has run.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent wins over autoPlayPending, which would
                // start track 0; both are cleared so a later reconnection does not start playback
                // again. refreshAdapter runs a guarded version of this check, so whichever of
                // connection and playlist arrives last triggers the play.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService is not reset.
            serviceBound = false;
        }
    };

    private CacheBinding pendingCacheRequest;
    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    /**
     * Connection callbacks for AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // First points the service at the shared "audio_cache.dat" store, then asks it to
            // merge in and delete the store named after this screen.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257206_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A cache request held for the lost service is dropped with it.
            pendingCacheRequest = null;
        }
    };

    /**
     * Only shareAllowed has an initializer; the other three flags start false.
     * onCreateItemContextMenu adds an entry only for a flag that is true, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed, alarmAllowed, notificationAllowed, shareAllowed = true;
    /**
     * Keeps the share item in the options menu as an action with its own icon; when false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility the blinker applies on its next tick; it flips on every tick, so the time label
     * alternates between shown and hidden.
     */
    private boolean blinkState = false;
    /**
     * Ticks only while started: Paused broadcasts, onServiceConnected and a loaded playlist start
     * it, while Preparing, Playing, Stopped and onStop stop it and then force the label visible,
     * since a stop between ticks could leave it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created while the activity is constructed, so it posts to the main thread; dialog removal
     * and track-info display are posted through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Reads the service position, shows it, and reposts itself after 1000 ms only while the
     * service reports playing, so the chain ends by itself on pause or stop. A position of -1
     * shows "0:00" and is passed to the seek bar unchanged. It posts to the seek bar when one was
     * found, else to the time label; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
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
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int screenRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none; read only on a fresh launch and
     * reset to -1 once a play attempt has been made.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 once both the service and the playlist are present; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set true when the instance is retained across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are named in a string-array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by ParentChecker for the key "material".
        return parentChecker.isReachable(this, "material");
    }


    private static boolean firstRun = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A named preference file, distinct from getPreferences, that holds the chosen shuffle mode
     * under "PLAYLIST_MODE" and the repeat mode under "REPEAT_MODE".
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Keys in this activity's own getPreferences store, written by savePlaybackState;
     * restoreScrollPosition reads back the list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYER_TRACK = "currentTrack";

    /**
     * Stores the first completely visible row, or 0 when there is no such row (for example an
     * empty list), together with the playlist's player state name and current index; commit writes
     * synchronously. Called from onPause and before a manual refresh, and does nothing until
     * onCreate has made the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_PLAYER_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved; refreshAdapter calls it after
     * each adapter change so a reloaded playlist keeps the list where the user left it.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

    }


    /**
     * Gates the receivers, buttons and progress display so that a service busy with some other
     * playlist does not drive this screen. Returns false when the service or this playlist is
     * missing; otherwise Playlist.isSamePlaylist decides, including when the service has no
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers each receiver through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257206_activity_title);

        // Fills the controls stub with the radio control layout; with View.NO_ID the inflated view
        // keeps the id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and then reused; each is null-checked because the inflated
        // layout decides which exist, and updatePlayPauseButtons repeats the same lookup.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // The list must exist in audio_main; the fixed-size hint tells RecyclerView that item
        // changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share actions use it to name the app when no track text
        // is available.
        if (appNameResId == -1) appNameResId = AppUtils.getAppNameResId(this);

        // Becomes true when the track-info dialog was open or a track-info lookup was running when
        // the instance was saved; an expandable playlist is then loaded with an extra max age of 0
        // instead of a day.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // The saved keys match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Kept so an interrupted track-info lookup still has its item after recreation.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {hasTrackInfo = true;}

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status line is shown at once so the title does not start blank.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            // Restores whether the refresh spinner should appear once the menu exists, whether the
            // refresh item belongs in the menu, and whether the playlist is expandable.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not trigger the
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation; nothing in onCreate requests playback of track 0.
        autoPlayPending = false;

        // When the manager is not already loading, a fixed playlist is built right away, while an
        // expandable one is requested from the saved file and arrives through
        // PlaylistManagerReceiver. When a load is already under way, only flags are set and the
        // result is awaited.
        if (!Radio257206_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257206_track_types, R.array.Radio257206_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path expandPlaylist uses, so the built and the expanded playlist share
                // it.
                builder.path = "Radio257206/radio_playlist_964184_650123_257206";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio257206_track_files,
                        R.array.Radio257206_track_titles,
                        R.array.Radio257206_track_descriptions,
                        R.array.Radio257206_track_types);
                // Repeat starts OFF here; shuffle comes from the saved preference through
                // getPlaybackShuffleMode.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaybackShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Shows the new playlist and runs any auto-play that was waiting only for the
                // playlist.
                refreshAdapter();
            } else {
                // Keeps the refresh item in the menu so the user can expand the playlist again.
                refreshNeeded = true;

                // Passed as the extra max age for the saved file: a day normally, 0 when track
                // info is being restored.
                long delay = 0;
                if (!showingTrackInfo && !hasTrackInfo) {
                    delay = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(delay);
            }
        } else {
            // A restored instance already has playlistExpandable from the bundle; a fresh one
            // recomputes it while the manager works.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257206_track_types, R.array.Radio257206_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner for an expansion already running; showRefreshAction defers it when
            // the menu does not exist yet.
            if (Radio257206_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();

        // -1 makes applyThemeColor read the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Looked up lazily; trackTitleView is set back to null in playTrack and onStop, which makes
     * the next updateNowPlaying reload the title from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    /**
     * Found only when a Stopped broadcast arrives and dropped in onStop; code that uses it checks
     * for null and falls back to the time label.
     */
    private SeekBar seekBar;
    private String statusText;

    /**
     * -1 until onCreate resolves the app name resource.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Start values only; applyThemeColor replaces them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;


    /**
     * A themeColorId of -1 takes the colour from the text colour of the toolbar theme, and leaves
     * it as it was when no toolbar theme resolves; any other value is used directly. The accent
     * colour is derived from the same theme with the primary colour passed in, then the play,
     * pause and stop icons are tinted and the title and time texts coloured with the primary
     * colour. Views missing from the layout are skipped.
     */
    private void applyThemeColor(int themeColorId) {
        if(themeColorId == -1) {
            int toolbarId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                int primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
                this.primaryColor = primaryColor;
            }
        } else {
            primaryColor = themeColorId;
        }

        secondaryColor = primaryColor;
        int toolbarId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarId), primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        button = (ImageView) findViewById(R.id.stop);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A toolbar swatch of -1 leaves the controls background alone; the theme swatch is passed on,
     * where -1 again means a theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int themeColorSwatch) {
        if(toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColorSwatch);
    }

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_INFO = 3;

    /**
     * Filled by showTrackInfo, read by onPrepareDialog, and carried across recreation in the saved
     * bundle.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated once per dialog creation; onSaveInstanceState reads its scroll view to keep the
     * reading position.
     */
    private View trackInfoView;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The track whose info is being fetched; saved with the instance so onCreate knows a lookup
     * was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; cancelled in onDestroy and when the progress dialog is cancelled, and
     * cleared by showTrackInfo.
     */
    MetadataTask pendingTrackInfoTask;
    /**
     * isNewTrackInfo skips a live-stream lookup when the URL equals this value; volatile, so a
     * write from any thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Hands the manager a playlist built without tracks, with path, source, modes and owner set,
     * through the static setLoadedPlaylist, then sends EXPAND with the resource-array ids for
     * files, titles, descriptions and types, the output file name and a request to save
     * afterwards. The playlist is set before startService so it is in place when the service
     * handles the intent. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257206.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257206_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257206/radio_playlist_964184_650123_257206";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio257206_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257206_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257206_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257206_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257206_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257206_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }


    /**
     * The first call creates the adapter with this activity as listener and the row layout; later
     * calls give the existing adapter the new playlist. The scroll position is restored after
     * either. A waiting auto-play then starts only when the service is stopped, or paused on a
     * different playlist; otherwise the request is dropped. For example, AutoPlayTrack 2 with the
     * service paused on this playlist leaves the pause in place and resets autoPlayTrack to -1.
     */
    private void refreshAdapter() {
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257206));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if(autoPlayPending){
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

    }


    /**
     * The playlist's current index is set first so the rows and the service agree on the track.
     * Nothing is sent when the adapter has no item at that position or the service is not
     * connected.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if(audioService != null) {
                // The service takes this playlist, and the index travels as TRACK_INDEX;
                // startService keeps the service running apart from the binding.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
                startService(i);

                // Makes updateNowPlaying, here or from onServiceConnected, reload the title for
                // the new track.
                trackTitleView = null;

                // A connection lost in the meantime is rebuilt with the same intent; otherwise the
                // screen is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    // requestType: 1=Ringtone, 2=Notification, 3=Alarm
    private void handleRingtoneRequest(final int requestType, final int trackPosition) {
        // Stored so the permission callbacks, which receive only a request code, know which sound
        // and which row to set.
        pendingRequestType = requestType;
        pendingTrackPosition = trackPosition;

        // setRingtone runs only once WRITE_EXTERNAL_STORAGE is granted; without it the request
        // type itself is used as the permission request code, so onRequestPermissionsResult maps
        // 1, 2 and 3 back to the sound types.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user confirms first; Cancel, any other
            // button and dismissing the dialog all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257206.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown at once.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Request types 1, 2 and 3 become RingtoneManager types.
            switch (requestType) {
                case 1: setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(trackPosition, RingtoneManager.TYPE_ALARM); break;
            }

            // Cleared after a direct call, so a later permission result cannot repeat the request.
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        // Any state other than MEDIA_MOUNTED, a read-only mount included, counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * ringtoneType is a RingtoneManager type, not a menu request type. Checks run in this order:
     * storage mounted, playlist present, valid index, not a live stream, then telephony, which is
     * needed for TYPE_RINGTONE only.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Stays null for an index outside the playlist, which leads to the selected-item
                // error toast.
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // Live streams are refused with a toast naming the sound type; for TYPE_ALARM
                    // the alarm_sound string goes into the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds go ahead on any device; a ringtone also needs
                    // telephony. The service receives the item, the playlist folder and the
                    // RingtoneManager type, and reports back through RINGTONE_SET or ERROR
                    // broadcasts.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports its
     * absence.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Throws for anything but the three RingtoneManager types, so callers must never pass request
     * codes.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * refreshPending asks for the spinner as soon as the menu exists; refreshNeeded keeps the
     * refresh item in the menu at all. Both are saved with the instance.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;

    /**
     * Set by onCreateOptionsMenu; null before the menu exists or when the refresh item was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Expands the refresh item's action view; before the menu exists the request is remembered in
     * refreshPending and applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view when there is one and cancels any deferred request either way.
     */
    private void hideRefreshAction() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists are checked on return: a manager status of EXPANDED leads to a new
     * expansion, SAVED to a load from the file with a day's extra max age, and other statuses to
     * nothing. Ads are reset before either.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio257206_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll and player state on each pause, so they survive even if the process ends
        // after this point.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept over a configuration change; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read each time the screen becomes visible.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; serviceBinding is cleared in onStop
        // together with serviceBound.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and PLAYER_TYPE extra go with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent i = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null and is unregistered and nulled
        // in onStop, so each start after a stop registers it afresh and never twice.
        if(audioReceiver == null) {
            // Playback broadcasts for AudioServiceReceiver: state, now-playing text, position,
            // track change and error.
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if(!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(cacheReceiver == null) {
            // Cache status, download, delete and load broadcasts, each of which redraws the rows.
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Updates the controls from audioService when a reference is already held; on a first
        // start it is still null and onServiceConnected does the update.
        updateNowPlaying();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before Android M there is no runtime grant for writing settings, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * -1 means no request waits; both permission flows set these and each of their outcomes clears
     * them.
     */
    private int pendingTrackPosition = -1;
    private int pendingRequestType = -1;

    /**
     * Asks first, then opens the system screen that grants this package the write-settings right;
     * its result comes back to onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackPosition) {
        pendingRequestType = requestType;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Code 50 returns from the write-settings screen: when the right is now granted and a request
     * waits, it continues through handleRingtoneRequest, which checks storage permission next;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // Write Settings
                if (canWriteSettings()) {
                    if(pendingRequestType != -1 && pendingTrackPosition != -1) {
                        handleRingtoneRequest(pendingRequestType, pendingTrackPosition);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackPosition = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the request types used in handleRingtoneRequest. A grant sets
     * the sound for the stored row; a denial or an empty result, as from an interrupted prompt,
     * does nothing. The pending request is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    private boolean serviceBinding;

    private Toast toast = null;

    /**
     * Reuses one Toast so a quick series of messages replaces the text instead of queuing toasts;
     * null or empty messages are ignored.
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
     * Precedence: the saved preference, then this playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name not in the enum would make valueOf throw; setShuffleMode stores
     * only enum names.
     */
    private final Playlist.ShuffleMode getPlaybackShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) shuffleMode = audioService.getShuffleMode();
                else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both this screen's playlist and the service's, which can be the same
     * object after onServiceConnected adopts it, then saves the name for getPlaybackShuffleMode.
     * The toast appears only for a non-empty message; the menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, this playlist's field is set directly, and the
     * name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText keeps the text for the saved bundle and for the Stopped checks against the
     * no_track string.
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
     * Saves an expandable playlist, cancels the cache task, unbinds both services and removes all
     * four receivers, then stops the progress chain and the blinker and drops the view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Passes the current playlist to the manager so the next load finds it in the file.
        if (playlistExpandable && !Radio257206_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared with serviceBound so onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The progress chain is posted again by updateNowPlaying after a restart.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The blinker is started again from onServiceConnected after a restart.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;

        // The Stopped broadcast looks the seek bar up again; until then progress goes to the time
        // label only.
        seekBar = null;

        // Also cancels a deferred spinner so a later start does not show a stale one.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled; the saved bundle already holds the item if the
        // instance was saved.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackItem = null;
        // Drops the service reference together with the activity.
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is pinned as an action with its own icon or removed; the refresh item stays
     * only when refreshNeeded, and a spinner asked for before the menu existed is shown now. The
     * base class gets the inflater, the menu and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share builds its text from the service when it holds a track and from this playlist's
     * current item otherwise, falling back to listening_to with the app name. Refresh saves the
     * scroll position and starts an expansion. Shuffle items fall through to the base class as
     * unhandled; repeat items count as handled only with a playlist present.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if(id == R.id.share) {
            Intent shareIntent;
            String shareText = "";

            if (audioService != null && audioService.hasTrack()) {

                // The no_track placeholder is not shared as a title. For example, now-playing text
                // "Evening Mix" with a shareable URI U gives the listening_to text for "Evening
                // Mix", a space, then U.
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasShareableUri()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + currentItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = buildListeningText(currentItem);
            }


            // Empty when the service track gave neither usable text nor a shareable URI, or when
            // neither the service nor this playlist had a current track.
            if (shareText.length() == 0) {
                String appName = AppUtils.getAppName(this, appNameResId);
                shareText = getString(R.string.listening_to, appName);
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            // Sent as an implicit ACTION_SEND, so the system picks the receiving app.
            startActivity(shareIntent);
            handled = true;
        } else if(id == R.id.refresh) {
            savePlaybackState();

            expandPlaylist();

            eventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if(id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if(id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if(id == R.id.repeat_mode_off) {
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if(id == R.id.repeat_mode_single) {
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if(id == R.id.repeat_mode_all) {
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if(id==R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play gives the service this playlist and its current index, or 0 without a playlist.
     * Previous and next move the service when it plays this playlist, otherwise only this
     * playlist's index and the row display. The shuffle indicator toggles between SEQUENTIAL and
     * SHUFFLE; the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Moves the local current index only; nothing plays until Play is pressed.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            if (getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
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
     * Keys mirror those read in onCreate. The scroll offset is captured only while the info dialog
     * is open; otherwise the field keeps its previous value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Listens for the ringtone service's result broadcasts; both actions are matched and neither
     * changes the screen.
     */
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
     * Decides whether onStop saves the playlist and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * The list shown on screen; replaced when the manager delivers a loaded or expanded playlist,
     * and possibly the same object the service plays after onServiceConnected adopts the service's
     * instance.
     */
    private Playlist playlist;

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same resource as the toolbar title.
        return getString(R.string.Radio257206_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView.NO_POSITION and other negative positions are ignored.
        if(position >= 0) {
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache records with files on disk and with playback, off the main thread. host
     * must be assigned before execute, since the task reaches the activity only through it.
     * doInBackground returns whether any record changed, and onPostExecute redraws the rows only
     * then and only when not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257206 host;

        @Override
        protected Object doInBackground(Object[] objs) {
            boolean modified = false;

            if(host.playlist != null && host.audioCacheService != null) {
                // Read once per run; queued downloads start only when connected at that moment.
                boolean connected = NetworkState.isConnected();

                AudioItem currentItem;
                String uri;
                boolean streaming;
                if(host.audioService != null) {
                    boolean playingThisPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() and playingThisPlaylist is false, so every PLAYING or
                    // STREAMING record in this list is set to STOPPED and nothing is mirrored.
                    if(playingThisPlaylist) {
                        currentItem = host.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = host.playlist.size();
                    // Stops between items once cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) continue;
                        uri = item.uri;
                        streaming = item.isSameAs(currentItem);

                        if (host.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                            // A cached entry whose file is gone is marked uncached.
                            if (cacheItem.saved) {
                                boolean fileExists = host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(host.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    host.audioCacheService.setItemSaved(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(host.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    host.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued item is downloaded only when it is downloadable and not a
                            // live stream. PLAYING or STREAMING records are set to STOPPED unless
                            // the row is the one the service plays from this playlist.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    host.audioCacheService.startDownload(uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !streaming)) {
                                host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // The row the service is on takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; other states leave the
                        // record as it is.
                        if(playingThisPlaylist && streaming) {
                            if(host.audioService.isPlaying()) {
                                if(host.audioService.isStreaming()) {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (host.audioService.isPaused()) {
                                host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player only file existence is repaired: saved records
                    // whose file is present, and records neither saved nor DOWNLOADED, are skipped
                    // through continue, so only an actual repair sets modified.
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) continue;

                        uri = item.uri;

                        if (host.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                            if (cacheItem.saved) {
                                boolean fileExists = host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(host.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    host.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(host.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    host.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            modified = true;
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns its boolean boxed, so the cast is to Boolean.
            Boolean modified = (Boolean) result;
            if(!isCancelled()) {
                if (modified) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Context menu group ids; each entry's item id carries the row position.
     * onCreateItemContextMenu adds the track-info, ringtone, notification, alarm and share groups,
     * and onContextItemSelected handles every group listed.
     */
    protected static final int MENU_GROUP_RINGTONE = 1;
    protected static final int MENU_GROUP_NOTIFICATION = 2;
    protected static final int MENU_GROUP_ALARM = 3;
    protected static final int MENU_GROUP_SHARE = 4;
    protected static final int MENU_GROUP_TRACK_INFO = 6;

    protected static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
    protected static final int MENU_GROUP_DOWNLOAD = 12;
    protected static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    protected static final int MENU_GROUP_CACHE_PLAY = 14;
    protected static final int MENU_GROUP_RESUME = 15;
    protected static final int MENU_GROUP_PAUSE = 16;
    protected static final int MENU_GROUP_STOP = 17;
    protected static final int MENU_GROUP_STOP_AND_CLEAR = 18;
    protected static final int MENU_GROUP_DELETE = 19;

    /**
     * No entries at all for an invalid row. A present item gives its title as header and a
     * track-info entry; a null item gets the generic title. The ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if(playlist == null || !playlist.isValidIndex(position)) return;


        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            contextMenu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            contextMenu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            contextMenu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position was stored as the item id when the entry was added.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            AudioItem audioItem;
            Intent intent;

            switch (item.getGroupId()) {
                // Each sound entry goes straight to handleRingtoneRequest when settings may be
                // written, and otherwise asks for that right first; onActivityResult then resumes
                // the request.
                case MENU_GROUP_RINGTONE:
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            handleRingtoneRequest(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }

                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if(canWriteSettings()) {
                            handleRingtoneRequest(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if(canWriteSettings()) {
                            handleRingtoneRequest(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_PLAY:
                case MENU_GROUP_RESUME:
                    // Both groups simply play the row.
                    playTrack(position);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_SHARE:
                    // The shared text comes from the row's own item, not from the service, with
                    // the app name as fallback.
                    if (shareAllowed) {
                        intent = null;
                        if(playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    String appName = AppUtils.getAppName(this, appNameResId);
                                    shareText = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case MENU_GROUP_TRACK_INFO:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // The lookup itself starts in onPrepareDialog when the progress dialog
                            // is shown.
                            pendingTrackItem = selectedItem;

                            showDialog(DIALOG_ID_GETTING_INFO);
                        }
                    }
                    break;
                // Builds a PendingIntent that starts AudioService on this row with the playlist
                // id, the manager prefix, the title and a nested PendingIntent that reloads the
                // saved playlist file, then queues the download with it attached. Each
                // PendingIntent gets its own request code from RequestCodes. The bound cache
                // service takes the request directly; without it a DOWNLOAD intent with AUTOPLAY
                // true goes to the service.
                case MENU_GROUP_DOWNLOAD_PLAY:
                    if(playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257206_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio257206_PlaylistManager.createLoadIntent(this, "Radio257206_playlist.json");
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Reached when no PendingIntent could be created.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if(playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are queued, the same test as for
                        // download-and-play.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(audioCacheService == null) {
                                intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if(playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PAUSE:
                    // Acts only on the row the service is on within this playlist; any other row
                    // is ignored.
                    if(audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrent(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }

                    }
                    break;
                case MENU_GROUP_STOP:
                    if(audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(samePlaylist && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP_AND_CLEAR:
                    // Only the current row goes back to its start, but the cache entry's position
                    // is reset in both cases. The list is redrawn only when something was reset.
                    if(audioService != null && playlist != null) {
                        boolean cacheChanged = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(samePlaylist && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();

                            if(audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            }
                            cacheChanged = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            cacheChanged = true;
                        }

                        if(cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Without a bound cache service the deletion is requested by intent, which also
                // starts the service.
                case MENU_GROUP_DELETE:
                    if(playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if(audioCacheService == null) {
                                intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class; known groups report handled even when
                    // their checks stopped them.
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }

    }

    /**
     * Managed dialogs are created once and reused until removeDialog; the progress dialog is
     * removed after each lookup so the next one is built and prepared afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancelling both mark the dialog closed, so it is not
                                // treated as open when the instance is saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            case DIALOG_ID_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup, forgets its item and removes the dialog;
                // without a running task none of this happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_ID_GETTING_INFO);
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
     * Runs on each showDialog, so each showing reflects the current fields.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_ID_TRACK_INFO:
                // Each section's heading, divider line and text are shown together when its text
                // is non-empty and hidden together otherwise; an empty title shows the
                // track_has_no_title string instead.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the saved offset is applied after the dialog has been laid
                            // out; it is restored only when a description is present.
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_ID_GETTING_INFO: {
                // Picks the lookup by item kind: live streams use StreamInfoTask unless the URL
                // equals lastBadHtml, asset tracks use AssetInfoTask on an asset descriptor, and
                // other tracks use RemoteInfoTask on the URI. The listeners receive this activity
                // and the item.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        final String url = item.uri;
                        boolean newTrack = isNewTrackInfo(url);

                        if(newTrack) {
                            pendingTrackItem = item;

                            StreamInfoTask.ResultListener streamInfoListener = new Radio257206ResultListener(this, item);

                            StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{url});
                        } else {
                            // A URL equal to lastBadHtml skips the lookup and shows the basic info
                            // with ShoutcastInfo.empty().
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new Radio257206TrackInfoCallback(this, item);

                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTrackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A null or empty folder gives the URI alone; folder "music" and
                                // URI "a.mp3" give "music/a.mp3".
                                String path = folder == null || "".equals(folder) ? uri : folder + "/" + uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTrackInfoTask = null;
                                pendingTrackItem = null;

                                if(mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_INFO);
                                            Toast.makeText(Radio257206.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();

                                            showingTrackInfo = false;

                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up; the dialog is removed on a
                    // later main-thread turn with an error toast.
                    if(mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_INFO);
                                Toast.makeText(Radio257206.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();

                                showingTrackInfo = false;

                                pendingTrackInfoTask = null;
                                pendingTrackItem = null;
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * False for a null URL and for the URL recorded in lastBadHtml; true otherwise.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * With a title, any of artist, album and year are appended in brackets, comma-separated in
     * that order, and a shareable URI follows after a space; title "Song", artist "Ann" and album
     * "Live" give "Song (Ann, Live)". Without a title the URI alone is used. The result always
     * passes through the listening_to string, with an empty track part for a null item.
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";

        if(item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String details = trackTitle + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    trackTitle = details + ")";
                }

                if(item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                trackInfo = trackTitle;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Does nothing unless the service plays this playlist. The title is reloaded only when
     * trackTitleView was reset; the time shows the position or "0:00"; the buttons follow
     * isPlaying.
     */
    private void updateNowPlaying() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Restarts the once-a-second progress chain, which stops by itself when playback
                // is paused or stopped. A chain already posted is removed first.
                if(audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Finds the time label on first use and skips the update when the layout lacks one.
     */
    private void setTimeText(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Pause is visible only while the service plays this playlist; otherwise Play is. With the
     * service playing some other playlist, Play shows here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisTrack = isPlaying && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setVisibility(isPlayingThisTrack ? View.GONE : View.VISIBLE);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setVisibility(isPlayingThisTrack ? View.VISIBLE : View.GONE);
    }

    /**
     * Package-private so the lookup listeners can deliver their result. Clears the pending lookup
     * at once, then on the main thread removes the progress dialog, fills the info fields and
     * shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        pendingTrackInfoTask = null;
        pendingTrackItem = null;

        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_INFO);

                    // With stream info, the song title follows the track title after a blank line,
                    // and the stream lines list status, current and unique listeners, peak,
                    // maximum and bitrate. Without it the stream section is empty.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // A nonzero status reads as online; zero reads as offline.
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens at the top; a restored one keeps its saved scroll offset
                    // instead.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both OK and Cancel and switches on the button; back or outside touches
     * go to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }


    /**
     * The playlist is handed over through the static slot before startService, so it is in place
     * when the service handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257206.PlaylistManager.action.SAVE", null, this, Radio257206_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257206_playlist.json");
        Radio257206_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long extraMaxAgeMilliSeconds) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257206.PlaylistManager.action.LOAD", null, this, Radio257206_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257206_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", extraMaxAgeMilliSeconds);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the field playlist first, so playlist and newPlaylist are the same
        // object here. A service without a playlist just takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the new one yet is the same playlist,
                // the service's current track is located in the new list: by the service's own
                // index when it still points at the current item, otherwise by item, then by URI.
                // A service holding a different playlist is left alone.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // Copies the service's player state so the rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores each broadcast while the service plays some other playlist. State changes update
     * title, buttons, blinker, seek bar and time and then redraw all rows; position changes update
     * time and seek bar; text changes update the title; errors show their message in the title
     * slot.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // The state string must name a PlayerState constant.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing already shows the pause button and resets the time before playback
                    // starts.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    } case Playing: {
                        // Playing restarts the once-a-second progress chain through
                        // updateNowPlaying.
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    } case Paused: {
                        updatePlayPauseButtons(false);

                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    } case Stopped: {
                        // The only place the seek bar is looked up.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track string.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                String status;
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    status = TimeFormatter.format(seekPosition);
                    setTimeText(status);
                } else {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    status = TimeFormatter.format(seekPosition);
                    setTimeText(status);
                }

            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; while stopped, a non-empty text is
                // blanked unless the title already shows no_track.
                if(trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if(audioService != null) {
                    AudioService.PlayerState playerState = audioService.getState();
                    if(playerState == AudioService.PlayerState.Stopped) {
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }

        }
    }

    /**
     * Registered in onStart for cache status, download, delete and load broadcasts.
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
     * Both load and expansion results replace this screen's playlist with the manager's, reset
     * repeat to OFF, take shuffle from the saved preference, sync the service and refresh the
     * rows. Only a load writes the list back and refreshes the now-playing controls; an expansion
     * hides the spinner. A failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds this screen's old one, so the new list then goes to the service too.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                Playlist newPlaylist = Radio257206_PlaylistManager.getLoadedPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Writes the loaded playlist back through the manager right away.
                    savePlaylist();

                    if(playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if(audioService.getState() == AudioService.PlayerState.Paused) {
                            if(blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                Playlist newPlaylist = Radio257206_PlaylistManager.getLoadedPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if(playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.lanlevan.podcast.Radio257206.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the spinner; the status string must
                // name a PlaylistStatus constant.
                String status = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
}
