package com.lanlevan.podcast;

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
 * The activity itself is the click listener of the playback buttons and the item-click and
 * context-menu listener handed to the PlaylistAdapter, so onClick, onItemClick and
 * onCreateItemContextMenu all run here with access to the same playlist and service fields.
 */
public class Radio257221 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean logEnabled = true;

    /**
     * Used to track this activity's parent reachability across instances of this activity.
     */
    private static ParentChecker parentReachability = new ParentChecker();
    /**
     * Resource id of the app name, looked up once in onCreate. Both share paths fall back to
     * listening_to with this name when no track text can be built.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Starting tint for the control icons and texts. applyColors replaces it, except when it is
     * called with -1 and the theme has no toolbar_theme attribute, in which case this value stays.
     */
    private int tintColor = -536870913;
    /**
     * Recomputed from tintColor on every applyColors call, then replaced by the toolbar theme's
     * accent color when that theme attribute resolves.
     */
    private int secondaryTint = -536870913;
    private CacheBinding playlistLoader;
    /**
     * serviceBinding is set when bindService is requested and serviceBound once the connection
     * arrives. onStart binds only when both are false, so a second start before the connection
     * comes does not bind twice, and onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * Set and cleared by cacheServiceConnection and onStop; onStart binds the cache service only
     * while it is false.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset by every onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this activity shows and hands to the service. It can be built in onCreate, swapped
     * for the service's own instance in onServiceConnected, or replaced by the manager's current
     * playlist in PlaylistManagerReceiver, so code must not hold on to an older reference.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Gates for the context-menu entries of groups 1 to 4. They are checked both when the menu is
     * built and when an entry is chosen, so turning one off hides and disables that action
     * together. As initialised, only sharing is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private Toast toast = null;
    /**
     * Visibility the blinker applies to the current-time view on its next tick; it flips after
     * every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Sound request parked while permission dialogs or the write-settings screen are open. The
     * type is 1 for ringtone, 2 for notification and 3 for alarm, the index is the playlist row,
     * and -1 in either means nothing is pending. Every path that ends the request resets both to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Item whose details are being fetched for dialog 3; non-null means a lookup has been
     * requested or is running. It is saved as a parcelable so a recreated activity still knows
     * about the lookup, and it is cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * When true, onCreateOptionsMenu pins the share entry to the toolbar with its own icon; when
     * false it removes the entry.
     */
    private boolean shareActionVisible = true;
    /**
     * The refresh entry of the current options menu, or null when the menu has not been built yet
     * or the entry was removed. showRefreshAction and hideRefreshAction act on it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it for expandable playlists,
     * which the manager can expand again on request.
     */
    private boolean needRefreshAction;
    /**
     * Records a showRefreshAction call made before refreshItem existed, so that
     * onCreateOptionsMenu can replay it. It is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Contents of track-info dialog 2. showTrackInfo fills them, onPrepareDialog copies them into
     * the views, and onSaveInstanceState and onCreate carry them across recreation so the dialog
     * shows the same text after rotation. trackInfoScrollY is the dialog's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    private TextView trackTitleView;
    /**
     * The uri that isDifferentFromLastBad compares against. A live stream whose uri equals it gets
     * no stream query. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance state and shown again
     * by onCreate.
     */
    private String statusText;
    /**
     * Request to start the first track once both the playlist and the service are ready.
     * onServiceConnected and refreshPlaylistAdapter consume it, and onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Created along with the activity, so its posts run on the main thread. Lookup results and
     * errors are posted here before they touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if no display was found.
     */
    private int displayRotation = -1;
    /**
     * Whether the track arrays describe a playlist that the manager must expand. It decides
     * between building the list in onCreate and loading it through the manager, and whether onStop
     * and onRestart involve the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * Row to start at, taken from the "AutoPlayTrack" extra of a fresh launch; -1 means none. It
     * is consumed once, by whichever of onServiceConnected and refreshPlaylistAdapter first has
     * both the service and the playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while dialog 2 is meant to be on screen. It makes onPrepareDialog fill the dialog and
     * onSaveInstanceState record its scroll offset, and the dialog's OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Root view of dialog 2. It is inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * On connection the activity adopts the service's playlist when the service holds the same
     * one, so the list shows the service's current track and state. It hands its own playlist over
     * only when the service has none or an empty one, and a non-empty different playlist stays
     * with the service. Any pending auto-play then starts, and a specific track takes precedence
     * over the first-track request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The uses of audioService below are each guarded against null; serviceBound is set
            // whatever value was obtained.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // update the current time and pause/play button
            updatePlaybackUi();
            // A paused service restarts the blinking of the current time, which onStop had
            // stopped.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // start the progress blinker
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // the service already has our playlist, use its state
                        playlist = svcPlaylist;
                        // The same value 3 goes out as the PLAYER_TYPE extra when onStart binds
                        // and when onClick plays.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A specific track wins: it plays, both requests are cleared and the method
                // returns, so the first-track request cannot also fire. Because playTrack hands
                // this playlist to the service when the adapter has that row, this can replace a
                // different playlist the service was holding.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the service is switched to the shared "audio_cache.dat" store and then asked
     * to merge and delete "Radio257221_cache.dat". Until the first connection,
     * onContextItemSelected reaches the cache service through DOWNLOAD and DELETE intents instead
     * of direct calls.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257221_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only playlistLoader is dropped with the connection; the audioCacheService reference
            // itself is kept.
            playlistLoader = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the ticks alternate. Starting
            // from false, the first tick hides the time and the second shows it again.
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
     * Refreshes the seek bar and the current time from the service position, then posts itself
     * again one second later on the same view while the service is playing. Once playback stops
     * the chain ends until updatePlaybackUi posts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // update the time
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the runnable is posted again on timeCurrentView instead,
                    // which is why onStop removes it from both views.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // update the time
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called when the activity is first created (after saving or normal).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers all four receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257221_activity_title);

        // inflate the control view that is appropriate for this activity
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the root of radio_controls keeps its own id instead of
        // taking the stub's. If inflation yields nothing, the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View controlView = viewStub.inflate();
            if (controlView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // setup playpause button
        if (playButton == null) {
            // Each button is looked up only if it is not already cached, and any button the layout
            // lacks is skipped. onClick tells them apart by view id.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check, so the layout must contain R.id.recycler.
        // With a fixed size, adapter changes do not resize the view itself; every row change in
        // this class goes through notifyDataSetChanged.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name has not been looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // The local copy is also true when a lookup was in progress, so an interrupted lookup
        // counts as showing track info when the max age is chosen below. The field keeps only the
        // saved flag.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Each key read here is written under the same name in onSaveInstanceState, so
            // renaming one side alone silently loses the value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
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
        } else {
            showingTrackInfo = false;
        }

        // get any extras and player state
        Intent intent = getIntent();
        // Extras count only on a fresh launch, so recreating the activity after rotation does not
        // replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the list is either handed to it for loading or built here from
        // the resource arrays. When the manager is already loading or expanding, its broadcast
        // will deliver the list, and only the refresh state is set here.
        if (!Radio257221_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257221_track_types,
                    R.array.Radio257221_track_files);

            if (playlistExpandable) {
                // the manager loads the expandable playlist
                needRefreshAction = true;

                // The max age is 86,400,000 ms, one day, unless the restored state shows or was
                // fetching track info, in which case 0 is passed. PlaylistManagerReceiver adopts
                // the list on PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
                loadPlaylist(
                        !this.showingTrackInfo && !showingTrackInfo ?
                                86400000L : 0L);
            } else {
                // The path, source, owner and modes here match the template expandPlaylist gives
                // the manager. Repeat always starts at OFF, and shuffle comes from
                // getPlaylistMode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257221/radio_playlist_964184_650123_257221";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio257221_track_files,
                        R.array.Radio257221_track_titles,
                        R.array.Radio257221_track_descriptions,
                        R.array.Radio257221_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // On this first build it creates the adapter and runs any pending auto-play if the
                // service is already bound.
                refreshPlaylistAdapter();
            }
        } else {
            // the manager is already working on the playlist, just
            //    update our status for now
            if (savedInstanceState == null) {
                // On a fresh launch the expandable flag is computed again; a recreated activity
                // keeps the restored flags.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257221_track_types,
                        R.array.Radio257221_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh action is expanded only while the manager is expanding, not while it is
            // merely loading.
            if (Radio257221_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the content ad
        AdManager.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        // get the current rotation
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the tint from the toolbar theme; onToolbarSwatchReady later calls applyColors
        // again with the swatch's text color.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track details and 3 is the indeterminate progress
     * shown while they are fetched. Each is built once and reused until removeDialog, while
     * onPrepareDialog runs on every showDialog and holds the per-item logic.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlgInterface, int which) {
                                // Clearing the flag on OK or cancel keeps onPrepareDialog and
                                // onSaveInstanceState from treating the dialog as open.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the task, drops pendingItem so it is not
                // saved, and removes dialog 3 so the next showDialog(3) builds a fresh one. When
                // there is no task the dialog just closes and pendingItem stays.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. Each optional section (artist,
        // album, year, the trackInfoShoutcast block and the description) shows its heading,
        // divider and text only when its field is non-empty, and otherwise hides all three. An
        // item with only a title therefore shows just the title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the new description has been laid out; scrolling
                            // before that would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            // Showing dialog 3 starts the lookup for pendingItem, so pendingItem must be set
            // before showDialog(3). Live streams go to StreamInfoTask, assets to AssetInfoTask and
            // everything else to RemoteInfoTask. Each task is stored in trackInfoTask so it can be
            // cancelled, and its results come back through the listener or callback object built
            // here.
            AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // skip streams that failed before
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        pendingItem = trackItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoListener(this, trackItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // A live stream whose uri is null or equals lastBadHtml skips the stream
                    // query, and the dialog opens at once with empty ShoutcastInfo data.
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = trackItem;
                TrackInfoResultCallback callback = new TrackInfoResultCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String url = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when it is non-empty.
                        // Folder "music" with uri "a.mp3" opens "music/a.mp3", while a null or
                        // empty folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new AssetErrorRunnable(trackItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item the dialog is removed and a toast is shown. Posting lets the
            // current showDialog call finish first.
            if (uiHandler != null) {
                uiHandler.post(new NoItemRunnable());
            }
        }
    }

    /**
     * The share entry is pinned with its icon when shareActionVisible is set and removed
     * otherwise. The refresh entry stays only when needRefreshAction is set; it is then stored in
     * refreshItem, and a showRefreshAction request made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry only reports that there is no current track; it never moves the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position and player state first, then asks the manager to expand the
            // playlist again and shows the refresh action.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Without a playlist the repeat entries return false, which passes them on to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // The text prefers the service's now-playing text and the current item's shareable
            // uri. For example, "Song" and uri U give listening_to("Song") followed by a space and
            // U. Without a service track it describes the playlist's current item, and when
            // neither source yields any text it falls back to listening_to with the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Both shuffle entries change the mode and then return false, so the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Sends the stop action to the service class; until the service has connected, this
            // entry does nothing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called when activity is started, it and becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and PLAYER_TYPE 3 travel with the bind intent. serviceBinding blocks a
        // second bind until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to Service
            Intent svc = new Intent("com.lanlevan.podcast.audio.action.START", null,
                    this, AudioService.class);
            svc.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(svc, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so each start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            // All five audio service actions go to AudioServiceReceiver, which ignores them unless
            // the service holds this playlist.
            IntentFilter filter = new IntentFilter(
                    "com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        // Results of the manager's LOAD, SAVE and EXPAND work on this activity's playlist, plus
        // its errors, all handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheServiceBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // update the current time and pause/play button
        updatePlaybackUi();
    }

    /**
     * Called when activity becomes invisible to user.
     */
    @Override
    public void onStop() {
        // onStop reverses onStart in several steps. It saves an expandable playlist through the
        // manager unless the manager is already saving or expanding, cancels the cache task,
        // unbinds both services and unregisters the four receivers. It then halts the progress
        // display.
        super.onStop();

        if (playlistExpandable &&
                !Radio257221_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Resetting serviceBinding here is what lets the next onStart bind again.
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // The progress updater and the blinker stop here; onStart and onServiceConnected start
        // them again.
        if (timeCurrentView != null) {
            // The updater may be queued on either view, depending on whether a seek bar existed
            // when it was posted, so it is removed from both.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (timeCurrentView != null) {
            // The blinker may have stopped while the time was hidden, so the view is made visible
            // again.
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // release references
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and drops any pending request to show it; a later
        // showRefreshAction brings it back.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, the manager's stored status decides what happens on return.
        // EXPANDED triggers a fresh expansion, SAVED a load with a one-day max age, and any other
        // status changes nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257221_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Called to let us save transient state (between orientation flips).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Writes the keys that onCreate reads back; onRestoreInstanceState adds nothing of its
        // own.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // we're in the process of getting track info, save the parcelable item
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the open dialog. When the dialog is not showing, no
        // offset is written, and onCreate then reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called to let us load transient state (between orientation flips).
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // the state is already restored in onCreate()
    }

    /**
     * Called when the activity goes into the background, or before it is
     * destroyed.
     */
    @Override
    public void onPause() {
        // On every pause, saves the first visible row and the playlist's player state and current
        // index to the activity preferences, so restoreScrollPosition can return to the same row.
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Called when activity is resumed--partially blocks activity interaction
     * until it returns.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework asks for a non-configuration instance; the next onPause clears
        // it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancels any running lookup and drops the pending item and the service reference. Both
        // services were already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when back button pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when user hits the HOME key to leave the app.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Handles onClick events for buttons and other view controls.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands this playlist to the service and starts at the playlist's current index,
            // or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // start playing from the current playlist position
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service while it holds this playlist. Otherwise
                // only the local playlist moves and the list is redrawn, and without a playlist a
                // toast reports the error.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state; setShuffleMode also persists the choice.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
                // playlist it acts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities are named by the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257221_activity_title);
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
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Only valid rows get a menu. Each entry's group selects the action, and its item id carries
     * the row position, which onContextItemSelected reads back with getItemId. Track info is
     * offered only when the row has an item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row stored when the menu was built; -1 means no row and goes
        // straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // pendingItem must be set before showDialog(3), because preparing that dialog
                // starts the lookup for it.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Without write-settings access the user is first sent to the system screen, and
                // onActivityResult then resumes with requestSoundPermission for the same row. The
                // same two-step path applies to the notification and alarm groups.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Shares the chosen row's details rather than those of the playing track, with
                // toasts when the row or the playlist is missing.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Queues a download that starts playback when it is done. The PLAY intent names
                // the row, player type, playlist id, manager action prefix and title, and it
                // carries a pending LOAD intent for the playlist file. Only downloadable items
                // that are not live streams qualify.
                case 11:
                    // download and play when complete
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null &&
                                // don't download local files
                                cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents whose intents differ only in
                            // extras and share a request code are treated as the same one, and the
                            // old extras would be reused.
                            int requestCode = RequestCodes.next();
                            Playlist plist = playlist;
                            String itemName = cacheItem.title;

                            Intent autoPlayIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                                    position);
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                            if (plist != null) {
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID",
                                        plist.id);
                            }
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257221_PlaylistManager.getActionPrefix());
                            if (itemName != null && !itemName.isEmpty()) {
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.TITLE",
                                        itemName);
                            }

                            // add intent to load playlist
                            Intent loadIntent = Radio257221_PlaylistManager.createLoadIntent(
                                    this, "Radio257221_playlist.json");
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingAutoPlay = PendingIntent.getService(this,
                                    requestCode, autoPlayIntent, 0);
                            if (pendingAutoPlay != null) {
                                // A bound cache service takes the download directly. Otherwise the
                                // same request goes out as a DOWNLOAD intent that starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(cacheItem.uri, false, true,
                                            pendingAutoPlay);
                                } else {
                                    // queue download and tell downloader to play the item when complete
                                    Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
                                            cacheItem.uri);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT",
                                            pendingAutoPlay);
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
                    break;

                // Same eligibility and the same direct-or-intent split as the download-and-play
                // group, but without playback afterwards.
                case 12:
                    // download only
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null &&
                                // don't download local files
                                cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // queue download
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
                                        cacheItem.uri);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null &&
                            audioCacheService != null) {
                        AudioItem clickItem = playlist.getItem(position);
                        if (clickItem != null) {
                            // cancel download
                            audioCacheService.cancelDownload(clickItem.uri);
                        }
                    }
                    break;

                // Pause here, and stop in the next group, act only when the row is the current
                // track of the playlist the service holds; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurPlaylist && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurPlaylist && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean refresh = false;
                        // The current track goes back to its start before its kept position is
                        // reset to 0. The list is redrawn only when a position was reset.
                        if (isCurPlaylist && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getItemKey(position), 0);
                            }
                            refresh = true;
                        } else {
                            // reset the kept position
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getItemKey(position), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes through the bound service or, before it is bound, through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // delete cache
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(
                                        trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
                                        trackItem.uri);
                                startService(cacheIntent);
                            }

                        }
                    }
                    break;

                // Both play groups start the row through playTrack.
                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every handled group except track info, which returns on its own, ends here and reports
        // the item as consumed.
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout once the superclass reports a delayed ad
        // load.
        AdManager.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // A swatch of -1 leaves the control background unchanged. The text color is applied either
        // way, and a text color of -1 makes applyColors fall back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void setContentView() {
        // onCreate requires this layout to contain the recycler, and it looks up music_controls
        // and contentAdLayout in it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the
     * url when it is shareable, and wraps the result in listening_to. For example, title "Song",
     * no album and artist "Band" give "Song (Band)". Without a title, the url alone is used. A
     * null item gives listening_to around an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasTrackInfo = hasAlbum || hasArtist || hasYear;

                // For example, title "Song", album "Best", no artist and year "1999" give "Song
                // (Best, 1999)", while title "Song" with only artist "Band" gives "Song (Band)".
                if (hasTrackInfo) {
                    shareText = name + " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                } else {
                    shareText = name;
                }

                if (item.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * The pending fields are set first, because the rationale dialog, onRequestPermissionsResult
     * and onActivityResult all read them later. The permission type doubles as the request code,
     * so it must stay 1, 2 or 3.
     */
    private void requestSoundPermission(final int permissionType, final int position) {

        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = position;

        // we need to check for the WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show dialog with explanation
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // the pending type doubles as the request code
                                        ActivityCompat.requestPermissions(Radio257221.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        // do not clear pending item, callback will do this
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // clear pending item
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // clear pending item
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
                return;
            }
        } else {
            // permission has already been granted
            switch (permissionType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Once the sound has been set at once with permission already held, nothing is pending
            // any more.
            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types that requestSoundPermission uses as request codes. An
        // empty grantResults array, as when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        // clear pending item
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Applies the color to various text views and controls.
     *
     * @param themeColor The color to apply, or -1 to derive it from the toolbar theme.
     */
    private void applyColors(int themeColor) {

        // -1 takes the text color of the toolbar theme. If the theme has no
        // toolbar_theme attribute, the previous tint stays.
        if (themeColor == -1) {
            int headerTheme = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme);
            if (headerTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, headerTheme);
                tintColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            tintColor = themeColor;
        }

        // secondaryTint falls back to tintColor and becomes the toolbar theme's accent color
        // when the theme provides one.
        secondaryTint = tintColor;
        // The theme is resolved again here because the explicit-color path above skips that
        // lookup.
        int headerTheme = ThemeUtils.resolveAttribute(this,
                R.attr.toolbar_theme);
        if (headerTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, headerTheme);
            secondaryTint = ThemeUtils.getAccentColor(toolbarContext, tintColor);
        }

        // Only play, pause, stop, the track title and the current time are tinted here, each only
        // when the layout contains it.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsSound(int position, int ringtoneType) {
        // Needs mounted external storage and a valid row. Live streams are refused for every type,
        // and the ringtone type is also refused without telephony. SetRingtoneService does the work
        // and reports back by broadcast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index yields no item and leads to the error toast below.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasTelephony()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type. SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
                        // broadcasts.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeString) {
        // The view is looked up once and cached; unlike the title view, onStop does not drop it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system
        // write-settings screen. The result code is ignored, and the access is checked directly
        // instead.
        switch (requestCode) {
            case 50:
                // returned from the write settings screen
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingItemIndex != -1) {
                        // Continues with the storage permission step for the parked row, which
                        // ends by setting the sound or clearing the pending values.
                        requestSoundPermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    // clear pending item
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Plays the specified track position.
     *
     * @param position Position of track to play.
     */
    private void playTrack(int position) {
        // The index is set first so that the playlist handed to the service already points at the
        // row. The row is then read through the adapter, so without an adapter or a service
        // nothing is sent. If the service is not bound, the play intent is also used to bind and
        // onServiceConnected updates the UI; otherwise the UI is updated here.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Every title shown is recorded in statusText, which is saved with the instance state and
        // checked against no_track by the receiver.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        // Only the three RingtoneManager types are accepted, and any other type throws
        // IllegalArgumentException, so callers must map menu types first.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }
        return getString(labelId);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load "Radio257221_playlist.json", passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and
     * expands from the resources on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257221.PlaylistManager.action.LOAD",
                null, this, Radio257221_PlaylistManager.class);
        String playlistFileName = "Radio257221_playlist.json";
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                playlistFileName);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * A template playlist with this activity's path, source, modes and owner becomes the manager's
     * current playlist before the EXPAND intent is sent. The intent carries the resource array ids
     * and the file name and asks for a save after expanding. The refresh action stays visible
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257221.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257221_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257221/radio_playlist_964184_650123_257221";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio257221_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257221_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257221_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257221_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257221_track_types);
        String playlistFileName = "Radio257221_playlist.json";
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                playlistFileName);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257221.PlaylistManager.action.SAVE",
                null, this, Radio257221_PlaylistManager.class);
        String playlistFileName = "Radio257221_playlist.json";
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                playlistFileName);
        // set our playlist as the current playlist in the playlist manager before saving
        Radio257221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created on the first call, with this activity as its listeners and
     * audio_list_row_radio257221 as the row layout; later calls only swap the playlist. Auto-play
     * then starts only when the service is stopped, or paused on another playlist, and the request
     * is cleared either way. For example, autoPlayTrack 2 while the service plays another list
     * plays nothing and resets the request to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio257221));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // start at the position we've been told to start
                boolean curPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !curPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean curPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !curPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A preferences file with a fixed name, unlike the getPreferences file used for the list
        // position, which belongs to this activity class.
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The lookup order is the saved PLAYLIST_MODE, then this playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * This playlist and the service's may be separate objects, so both get the mode. commit writes
     * the choice synchronously before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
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
     * The service is told through its setter while this playlist's field is set directly; the mode
     * is also persisted under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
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
     * One Toast is reused, so quick successive changes replace its text instead of queuing new
     * toasts.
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

    private void restoreScrollPosition() {
        // restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Row 0 is used when nothing was saved.
            int curIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(curIndex);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. When there is none, for example with an empty
            // list, row 0 is stored.
            int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curIndex == RecyclerView.NO_POSITION) {
                curIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    // save the list position
                    editor.putInt("listIndex", curIndex);

                    if (playlist != null) {
                        // save the state
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist by isSamePlaylist, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and state when it holds the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist matches this one, nothing is re-indexed. If it is a different
        // playlist altogether, the method returns without handing anything over. Otherwise the
        // service's current track is located in the new list, the service's player state is
        // copied, and the new list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // find the service's current track in the loaded playlist
                    int curPos = svcPlaylist.getCurrentIndex();
                    // For example, if the service's list is at index 3 and that item is still the
                    // service's current item, the new playlist is set to index 3. If not, indexOf
                    // and then indexOfUri look the item up, and an invalid result leaves the index
                    // unchanged.
                    if (curPos == -1 ||
                            !AudioItem.areSame(svcPlaylist.getItem(curPos), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            curPos = newPlaylist.indexOf(curItem);
                            if (curPos == -1) {
                                // didn't match on item, try url
                                curPos = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            curPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(curPos)) {
                        newPlaylist.setCurrentIndex(curPos);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Before API 23 this permission needs no runtime grant, so it counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Parks the request and explains it. On OK it opens the system write-settings screen for this
     * package with request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int position) {

        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = position;

        // show dialog with explanation
        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                startActivityForResult(intent, 50);
                                // the result will then set the sound
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // clear pending item
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // clear pending item
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        boolean answer;
        // Without a telephony manager the device is treated as having telephony.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            answer = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            answer = true;
        }
        return answer;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount is refused.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // we'll start it when the menu item is created
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending-start flag is cleared even when no menu exists yet, so a later menu build does
     * not expand the item.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Updates happen only while the service holds this playlist. The title is taken from the
        // service only when no title view is cached, which is the case after onStop or playTrack
        // dropped it.
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                String timeText = seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00";
                setTimeText(timeText);
                // Any queued updater is removed from both views before a new one is posted, so
                // only one chain runs at a time.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // update the time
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

    private void updatePlayPauseButtons(boolean showPause) {
        // Exactly one of play and pause is visible. Pause shows only when asked for and the
        // service holds this playlist.
        boolean pauseVisible = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The task and pending item are cleared at once, and the dialog work is posted to uiHandler,
     * which runs on the main thread.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // ShoutcastInfo is compared by reference with ShoutcastInfo.empty(). For a
                    // non-empty result with song title "News", the title becomes the item title,
                    // two line separators and "News". The trackInfoShoutcast block lists online or
                    // offline status (a non-zero status means online), the listener counts, peak,
                    // maximum and bitrate on separate lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String songTitle = shoutcastInfo.getSongTitle();
                        trackInfoTitle = songTitle.length() > 0
                                ? trackItem.title + newline + newline + shoutcastInfo.getSongTitle()
                                : trackItem.title;
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so only the title, the
                    // trackInfoShoutcast block and the description can appear, and the description
                    // opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(trackItem.uri);
                }
            });
        }
    }

    /**
     * A null uri counts as not different. A non-null uri equal to lastBadHtml returns false, and
     * any other returns true.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // TrackInfoResultCallback and TrackInfoFallback end the lookup with these, as showTrackInfo
    // does: no task, no pending item, the dialog scrolled to its top.
    void stopTrackInfoLookup() {
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        pendingItem = null;
    }

    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Opens the details dialog without stream data when an asset could not be opened.
     */
    private class AssetErrorRunnable implements Runnable {
        private final AudioItem item;

        AssetErrorRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Ends a lookup that had no item by removing the progress dialog and showing an error toast.
     */
    private class NoItemRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(3);
            Toast.makeText(Radio257221.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles received broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receiver will get called upon broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped while the service does not hold this playlist, including
            // before the service connects.
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED"
                    .equals(intentAction)) {
                String stateString = intent.getStringExtra(
                        "com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; valueOf throws on anything else,
                // including a missing extra.
                AudioService.PlayerState state = AudioService.PlayerState
                        .valueOf(stateString);
                switch (state) {
                    // Playing refreshes the time and restarts the updater, shows the pause button,
                    // and stops the blink with the time left visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                // stop the blinker
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and blinks the time until the next state
                    // change.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // start the progress blinker
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    // Stopped zeroes the seek bar and the time, shows play and stops the blink. It
                    // blanks the title unless the title reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // stop the progress blinker
                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button and
                    // zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // stop the progress blinker
                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // The list is redrawn after any state change so the rows can reflect the current
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED"
                    .equals(intentAction)) {
                // set new progress and time
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int progress = intent.getIntExtra(
                            "com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra(
                            "com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(intentAction)) {
                String nowPlayingText = intent
                        .getStringExtra(
                                "com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, so a late text that
                // arrives after stopping leaves the title row empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED"
                    .equals(intentAction)) {
                // nothing to do
            } else if ("com.lanlevan.podcast.broadcast.ERROR"
                    .equals(intentAction)) {
                String errorText = intent.getStringExtra(
                        "com.lanlevan.podcast.extra.ERROR_MESSAGE");
                // Error messages replace the title line; a missing message leaves it as it was.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receiver will get called upon broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receiver will get called upon broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.lanlevan.podcast.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receiver will get called upon broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with
            // repeat OFF and the stored shuffle mode, sync it with the service and rebuild the
            // list. LOADED also saves the list back and restarts the blink for a paused service,
            // while EXPANDED hides the refresh action. PLAYLIST_NOT_LOADED starts an expansion.
            boolean serviceHasOurPlaylist;

            String intentAction = intent.getAction();
            if ("com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one. It is also true when the service has no playlist.
                serviceHasOurPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257221_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // A service that held the old list, or none, gets the new one even when
                    // syncServicePlaylist returned early.
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update the current time and pause/play button
                    updatePlaybackUi();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            // start the progress blinker
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                serviceHasOurPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257221_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
                // nothing to do
            } else if ("com.lanlevan.podcast.Radio257221.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String status = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, and it hides the refresh action.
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

    /**
     * Brings the cache states of the playlist items in line with the cached files
     * and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio257221 activity;

        /**
         * With the audio service bound, each cached record is checked against the disk and the
         * player. Saved entries whose file is gone are unsaved, downloaded entries become saved
         * when their file exists and NONE otherwise, and queued entries start downloading on
         * Wi-Fi. PLAYING or STREAMING marks on tracks that are not current are reset to STOPPED,
         * and the current track is then marked STREAMING, PLAYING or PAUSED. Without the service
         * only the saved and downloaded checks run, and the result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean unmeteredNetwork = NetworkState.isWifi();
                AudioCacheService cacheManager = activity.audioCacheService;
                if (activity.audioService != null) {
                    boolean curPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // While the service holds another playlist, every row is compared with
                    // AudioItem.empty() instead.
                    AudioItem curAudio = curPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The cancel check before each row lets the cancel in onStop end the pass
                    // early.
                    for (int itemPosition = 0; itemPosition < itemCount; itemPosition++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(itemPosition);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemPlaying = item.isSameAs(curAudio);
                            if (cacheManager.isCached(url)) {
                                CacheItem cacheItem = cacheManager.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // A saved entry stays saved only while its file still exists.
                                    boolean keepSaved = activity.audioCacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (!keepSaved) {
                                        // saved file is gone, clear the association
                                        cacheManager.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepDownloaded = activity.audioCacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (keepDownloaded) {
                                        // downloaded file exists, mark it saved
                                        cacheManager.setItemSaved(url, true);
                                    } else {
                                        cacheManager.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState curState = cacheItem.state;

                                if (unmeteredNetwork && curState == CacheItem.CacheState.QUEUED) {
                                    // on an unmetered network, download queued remote items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheManager.startDownload(item.uri);
                                    }
                                } else if (curState == CacheItem.CacheState.PLAYING ||
                                        curState == CacheItem.CacheState.STREAMING) {
                                    // if it's marked playing or streaming, but isn't, mark it stopped
                                    if (!curPlaylist || !itemPlaying) {
                                        cacheManager.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (curPlaylist) {
                                if (itemPlaying) {
                                    // currently playing, mark it as such
                                    CacheItem.CacheState itemState;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            itemState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            itemState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        itemState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // When the service is neither playing nor paused, the
                                        // current track's record is left as it is.
                                        continue;
                                    }
                                    cacheManager.setItemStatus(url, itemState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int itemPosition = 0; itemPosition < itemCount; itemPosition++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(itemPosition);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheManager.isCached(url)) {
                                CacheItem cacheItem = cacheManager.getCacheItem(url);
                                if (cacheItem.saved) {
                                    boolean keepSaved = activity.audioCacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (keepSaved) {
                                        continue;
                                    }
                                    // saved file is gone, clear the association
                                    cacheManager.setItemSaved(url, false);

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepDownloaded = activity.audioCacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                    if (keepDownloaded) {
                                        // downloaded file exists, mark it saved
                                        cacheManager.setItemSaved(url, true);
                                    } else {
                                        cacheManager.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records that are neither saved nor downloaded are skipped
                                    // and do not count as a change.
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task redraws
            // nothing.
            Boolean needUpdate = (Boolean)result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
