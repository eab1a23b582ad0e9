/*
 * Runs a radio playlist screen. It builds the playlist from resource arrays, or has
 * Radio257211_PlaylistManager load, expand and save it. The playlist is shown in a RecyclerView
 * through PlaylistAdapter, and play, pause, stop and track commands go as intents to AudioService
 * while the activity is bound to it. Both AudioService and AudioCacheService are bound in onStart
 * and unbound in onStop, together with four local broadcast receivers whose callbacks update the
 * title, time text, buttons and rows. The playlist, the service references and the pending
 * permission request are shared fields, and every service action is skipped while audioService is
 * null. Track info is fetched by background tasks started in onPrepareDialog and shown through
 * managed dialogs 2 and 3.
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
 * Radio screen: shows the station playlist with play, pause and stop controls below it.
 */
public class Radio257211 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one value is shared by every instance of this activity in the process and
     * survives recreation.
     */
    private static boolean firstRun = true;

    /**
     * Last text passed to setTrackTitle, even when the title view could not be found. It is saved
     * in instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    // Toolbar color from the swatch
    private int toolbarColor;

    // Resource id of the app name shown when sharing
    int appNameResId = -1;

    // Permission handling
    private int pendingPermissionCode = -1;
    /**
     * Paired with pendingPermissionCode, it remembers which sound request (1 ringtone, 2
     * notification, 3 alarm, as mapped in saveTrackAsSound) and which track to replay once a
     * permission or write-settings answer arrives. -1 in either field means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    // Player type selected in preferences
    private PlayerType playerType = PlayerType.STREAM;

    // The list of AudioItem things making up the content of this screen
    private Playlist playlist;

    // The list control that displays the Playlist
    protected RecyclerView recyclerView;
    /**
     * Lays out the list and also answers saveListState's query for the first fully visible row;
     * restoreListScroll scrolls it back to the stored row.
     */
    protected LinearLayoutManager layoutManager;

    // References to graphical views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily by setTrackTitle. It is set to null in onStop and after playTrack so that
     * the next update looks it up again, and so that updateNowPlaying rewrites the title from the
     * service.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily in setTimeText. The blinker hides and shows this view, and progressUpdater
     * is posted on it when no seek bar is held.
     */
    private TextView currentTimeView;
    /**
     * Found only by resetProgress. While it is null, position broadcasts and progressUpdater
     * update just the time text.
     */
    private SeekBar seekBar;

    // Color used for the player panel text and buttons
    private int textColor = -536870913;

    // Refresh menu item
    private MenuItem refreshMenuItem;

    // Local Broadcast Receiver Manager
    private LocalBroadcastManager localBroadcastManager;

    // Service
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is requested, so a second onStart does not bind
     * again before onServiceConnected sets serviceBound. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Cache service and binding
    private AudioCacheService audioCacheService;
    private CacheBinding cacheLoader;
    /**
     * Set by cacheConnection once connected and checked in onStart and onStop, so that bind and
     * unbind of the cache service stay paired.
     */
    private boolean cacheBound;

    // Toggles the time display on and off while paused
    private boolean blinkOn = false;
    /**
     * Each tick flips the time view's visibility, and blinkOn holds what the next tick applies.
     * Because blinkOn starts false, the first tick hides the time and the second shows it again,
     * so two ticks make one blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped only when the view exists, so ticks before the time view is found do not
                // shift the phase.
                blinkOn = !blinkOn;
            }
        }
    });

    // Handle audio events from the audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Handle set ringtone events from SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // Handle playlist manager events from PlaylistManager service
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Handle cache events from AudioCacheService
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Music link sharing
    private boolean shareEnabled = true;
    /**
     * Read in onCreateOptionsMenu, where it chooses between pinning the share item to the toolbar
     * and removing it from the menu.
     */
    private boolean shareActionVisible = true;

    //
    // Values saved in instance state
    //
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the bound service exist, in
     * refreshPlaylistView or onServiceConnected. It is cleared after one attempt so that a
     * reconnect does not start playback again.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh menu item, and with it the progress indicator, only for expandable
     * playlists. It is saved across recreation because onCreate recomputes it only on some paths.
     */
    private boolean needRefresh;
    /**
     * Carries a refresh-progress request that was made before refreshMenuItem existed, so that
     * onCreateOptionsMenu can start the progress once the item is available. It is also saved
     * across recreation.
     */
    private boolean progressPendingStart;

    //
    // Keys for saved instance state
    //
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys pair each onSaveInstanceState write with an onCreate read; renaming only one side loses
     * that value after recreation.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Holds the AudioItem whose info was being fetched, stored as a Parcelable rather than a flag.
     * Its presence alone tells onCreate that a fetch was under way.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /*
        We're reusing one Toast to prevent multiple from interfering with each other. It's
        initialized to null so that it's only created when actually used.
     */
    private Toast toast = null;

    /*
        Tint color derived from the toolbar theme and the text color.
     */
    private int tintColor = -536870913;

    /*
        Set while the instance is being retained across a configuration change.
     */
    private boolean retainingInstance;

    // Current track info slots
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text. It is captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog, and showTrackInfo resets it to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    // Display rotation
    private int displayRotation = -1;

    // Auto-play
    private int pendingAutoPlayTrack = -1;

    // Whether the track info dialog is showing
    boolean showingTrackInfo;

    // Track info task
    volatile String lastBadHtml;
    /**
     * Item whose info is wanted. It must be set before showDialog(3), because onPrepareDialog
     * picks the task from it, and it is cleared when the result arrives, when opening fails and on
     * cancel.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that the progress dialog's cancel and onDestroy can stop it with
     * interruption.
     */
    MetadataTask currentTask;

    //
    // Parent checker instance
    //
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //
    // Settings
    //
    private boolean ringtoneEnabled = false;
    /**
     * With these and ringtoneEnabled left false, onCreateItemContextMenu adds no sound entries and
     * the sound groups in onContextItemSelected do nothing.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Returns activity type
     *
     * @return returns the type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns activity title
     *
     * @return returns the title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257211_activity_title);
    }

    /**
     * Indicate whether or not this activity is a detail activity
     *
     * @return true if detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Check if parent is reachable
     *
     * @return true if parent is reachable
     */
    @Override
    protected boolean isParentReachable() {
        // The reachability answer comes from the static ParentChecker shared by all instances,
        // queried with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Get parent class names
     *
     * @return the class name array
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This Activity uses the base layout
     */
    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler and contentAdLayout.
        // onCreate looks all three up, and it uses the recycler without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Keep it simple
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Apply the toolbar swatch colors to the control panel
     *
     * @param color new toolbar color
     * @param textColor new text color
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {

        //
        // If a color was provided, save it
        //
        if (color != -1) {

            // -1 acts as "no color": only another value replaces the stored toolbar color and the
            // panel background. The text colors are adjusted either way.
            toolbarColor = color;

            //
            // Apply to control panel
            //
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            // The panel lookup may fail, for example when the controls were never inflated; the
            // color is then stored but not applied.
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }

        //
        // Adjust control panel text colors
        //
        applyThemeColors(textColor);

    }

    //
    // Apply theme colors to player panel
    //
    private void applyThemeColors(final int toolbarTextColor) {

        //
        // Without a supplied color, get it from the toolbar theme
        //
        if (toolbarTextColor == -1) {
            // With -1 the text color comes from the toolbar theme attribute. When that attribute
            // resolves to 0, the previous textColor stays, which starts at the field's initial
            // value.
            int theTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theTheme));
            }
        }

        //
        // Otherwise use the supplied text color
        //
        else {
            textColor = toolbarTextColor;
        }

        //
        // Get the tint color
        //
        tintColor = textColor;
        // The tint starts as the text color and becomes the theme's accent color, derived from
        // that text color, whenever a toolbar theme resolves.
        int theTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theTheme), textColor);
        }

        //
        // Set the controls
        //
        ImageView icon = (ImageView) findViewById(R.id.play);
        // Play, pause, stop and both texts use the one text color with SRC_IN, so only the icon
        // shapes keep their own alpha. Each view is optional and is skipped when missing.
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Create the Activity
     *
     * @param savedInstanceState saved instance data if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //
        // Local broadcast manager for the receivers
        //
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //
        // Set toolbar title
        //
        setToolbarTitle(R.string.Radio257211_activity_title);

        //
        // Inflate play/pause controls
        //
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout. The play, pause, stop, title and time
        // views that later lookups find live inside it.
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it, instead of
            // taking an id forced by the stub.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so that no empty space stays in the
            // layout.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //
        // Get play/pause/stop button references
        //
        if (playButton == null) {
            // Each button is looked up only if not already held. All three share this activity as
            // listener because onClick dispatches on the view id.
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

        //
        // Find the RecyclerView that displays the playlist and give it a layout manager
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change. That
        // matters because many broadcasts call notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //
        // Get theme index
        //
        if (appNameResId == -1) {
            // Resolved once per instance, with -1 as the unresolved marker. The id later supplies
            // the app name used in fallback share messages.
            appNameResId = AppUtils.getAppNameResId(this);
        }

        //
        // Restore saved state
        //
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {

            //
            // Whether or not track info is being displayed
            //
            gettingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            // gettingTrackInfo starts from whether the info dialog was showing and also becomes
            // true when an item was mid-fetch. Either way it later forces a playlist load with a
            // max age of 0.
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);

            //
            // Currently getting info for an audio item
            //
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A restored pendingItem lets the next showing of dialog 3 restart the fetch for the
            // same item.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            //
            // Track info strings used in onPrepareDialog()
            //
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            //
            // Now playing status text
            //
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                // Puts the last status back on screen at once, before the service reconnects and
                // updateNowPlaying runs.
                setTrackTitle(statusText);
            }

            progressPendingStart = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        //
        // Look for starting track index
        //
        Intent startingIntent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreation does not request the same track
        // again. A missing extra gives -1, meaning no request.
        if (startingIntent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create; only an explicit AutoPlayTrack index can trigger playback from
        // this path.
        autoPlayPending = false;

        //
        // Build or load the playlist unless the PlaylistManager is already working on it
        //
        if (!Radio257211_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257211_track_types, R.array.Radio257211_track_files);
            if (playlistExpandable) {

                //
                // Load the saved expansion; force the load while track info is involved
                //
                needRefresh = true;
                // Normally the load accepts a saved file up to 86400000 ms (24 hours) old. A max
                // age of 0 is used when track info was showing or being fetched. The answer comes
                // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
                // expandPlaylist.
                loadPlaylist(!gettingTrackInfo ? 86400000L : 0L);
            } else {

                //
                // Build the Playlist on the UI thread
                //
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The path, source and owner class match those set in expandPlaylist, so both
                // routes describe the playlist in the same way.
                playlistBuilder.path = "Radio257211/radio_playlist_964184_650123_257211";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                    R.array.Radio257211_track_files,
                    R.array.Radio257211_track_titles,
                    R.array.Radio257211_track_descriptions,
                    R.array.Radio257211_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                // Built on the UI thread from the four resource arrays. Shuffle comes from
                // preferences and repeat always starts OFF.
                playlist = tracksBuilder.build();
                // audioService is still null during onCreate, so this only attaches the adapter
                // and restores the scroll. Auto play is left to onServiceConnected.
                refreshPlaylistView();
            }

        } else {

            // The manager is busy, so no playlist is built here. Expandability is recomputed only
            // on a fresh start, because after recreation the saved flags already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257211_track_types, R.array.Radio257211_track_files);
                needRefresh = playlistExpandable;
            }

            //
            // If the PlaylistManager is still expanding content, indicate that
            //
            if (Radio257211_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet at this point, so startRefreshProgress records
                // progressPendingStart and onCreateOptionsMenu starts the indicator later.
                startRefreshProgress();
            }
        }

        //
        // Make the volume controls do the right thing
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Show the banner ad
        //
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //
        // Determine current rotation
        //
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read from the default display when one is available; otherwise the field
        // keeps -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        //
        // Apply theme colors to player panel
        //
        applyThemeColors(-1);
    }

    /**
     * Create the track info and progress dialogs
     *
     * @param id dialog id
     * @return the dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
        // fetched. The content of 2 and the fetch for 3 are both handled in onPrepareDialog each
        // time the dialog is shown.
        Dialog dialog;
        switch (id) {

        //
        // Track info dialog
        //
        case 2:
            // The inflated view is kept in a field so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int button) {
                    // OK and cancel both clear showingTrackInfo, so the dialog content is not
                    // refilled and the saved state no longer asks for the dialog.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        //
        // Progress dialog while getting track info
        //
        case 3:
            // An indeterminate spinner, because the info tasks report no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancel interrupts the task, forgets the item and removes dialog 3, so that
                    // the next showDialog(3) builds it afresh and runs onPrepareDialog with a new
                    // item.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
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

    /**
     * Activity clean-up
     */
    @Override
    public void onDestroy() {

        //
        // Stop background task
        //
        if (currentTask != null) {
            // Stops any info fetch still running when the activity goes away.
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        // The service reference is dropped; unbinding has already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Inflate the options menu
     *
     * @param menu The menu to inflate
     * @return result of the base class
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        //
        // Show share item if enabled
        //
        if (shareActionVisible) {
            // Pinned to the toolbar with the share icon whenever sharing is visible.
            final MenuItem item = menu.findItem(R.id.share);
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

        //
        // Show or hide refresh button
        //
        if (needRefresh) {
            // The reference lets startRefreshProgress and stopRefreshProgress expand and collapse
            // the item's action view. While it is null, they only update progressPendingStart.
            refreshMenuItem = menu.findItem(R.id.refresh);

            //
            // Start the progress that was requested before the menu item existed
            //
            if (progressPendingStart) {
                // Replays a progress start that was requested before the menu existed, for example
                // during onCreate.
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handle menu item selections
     *
     * @param item The menu item that was selected
     * @return true if the menu item was handled, false if not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent share;
        boolean handled = false;

        switch (item.getItemId()) {

        case R.id.goto_current_track:
            // This screen reports no current track in every case and consumes the item.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        //
        // Expand playlist
        //
        case R.id.refresh:

            //
            // Store current list position
            //
            saveListState();

            // The list position is saved first, so the expanded list restores the same scroll
            // through refreshPlaylistView when PLAYLIST_EXPANDED arrives.
            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        //
        // Playlist options
        //
        case R.id.shuffle_mode_on:
            // The shuffle cases leave handled false, so the item is also passed on to the base
            // class.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists; otherwise they go on to
            // the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        //
        // Stop if playing
        //
        case R.id.stop:
            // Stop goes to the service as an intent built from the service's own stop action and
            // class, so the service decides what stopping means.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        //
        // Share what's playing
        //
        case R.id.share:

            //
            // Current track info
            //
            String listeningTo = "";
            // The share text is built from the service's now-playing text plus a shareable uri, or
            // from the playlist's current item through describeTrack, or from the app name as a
            // last resort.
            if (audioService != null && audioService.hasTrack()) {

                //
                // Build a "listening to" message
                //
                String trackTitle = audioService.getNowPlayingText();
                // no_track is the placeholder title, so it is never shared as if it were a song.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }

                //
                // Add current listening URL
                //
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    // A space separates the uri from the text only when text exists. With no title
                    // the message is just the uri.
                    if (listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used only when the service has no track but the local playlist has a current
                // index.
                listeningTo = describeTrack(playlist.getCurrentItem());
            }

            //
            // Fall back to a generic message
            //
            if (listeningTo.length() == 0) {
                // Ensures the share text is never empty.
                String appName = AppUtils.getAppName(this, appNameResId);
                listeningTo = getString(R.string.listening_to, appName);
            }

            // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
            share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
            startActivity(share);

            handled = true;
            break;
        }

        //
        // Return true if handled, otherwise chain it
        //
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Prepare a dialog before it's shown
     *
     * @param id dialog id
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

        //
        // Track info dialog
        //
        case 2:

            // The view is filled only while the dialog should be showing. Each optional field
            // shows its heading, divider and text when it is non-empty; otherwise all three are
            // set to GONE so that they leave no gap.
            if (showingTrackInfo && trackInfoView != null) {

                //
                // Title
                //
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // A missing or empty title shows the track_has_no_title string.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                //
                // Artist
                //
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

                //
                // Album
                //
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

                //
                // Year
                //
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

                //
                // Shoutcast
                //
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

                //
                // Description
                //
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

                        //
                        // Restore scroll position once the layout has been done
                        //
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after the next layout pass, when
                        // the new description height is known; ScrollView clamps scrollTo to its
                        // content height.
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
            break;

        case 3:

            //
            // If getting track info, start it
            //
            AudioItem item = pendingItem;
            // Runs every time dialog 3 is shown, so pendingItem decides which task fetches the
            // info.
            if (item != null) {

                //
                // Live stream: ask the stream for its metadata
                //
                if (item.type.isLiveStream()) {

                    // A null uri, or the uri remembered in lastBadHtml, skips the stream query and
                    // shows the dialog at once with empty stream info. Any other uri is queried.
                    if (differsFromLastHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener listener = new Radio257211ResultListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        // currentTask is assigned before execute so that the progress dialog's
                        // cancel can reach the task right away.
                        currentTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }

                //
                // Get metadata for a file
                //
                else {

                    // File items use a TrackInfoCallback. Assets are read through a file
                    // descriptor and remote files through their uri.
                    pendingItem = item;
                    TrackInfoCallback listener = new Radio257211TrackInfoCallback(this, item);

                    //
                    // Local asset file requires an AssetFileDescriptor
                    //
                    if (item.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;

                        AssetFileDescriptor afd;
                        try {

                            String assetPath = item.uri;
                            {
                                // The playlist folder is prefixed when it is non-empty. For
                                // example, folder "radio" and uri "a.mp3" open "radio/a.mp3"; a
                                // null or empty folder opens the uri as given.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it does not exist.
                            afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            //
                            // Get rid of progress dialog
                            //
                            currentTask = null;
                            // State is cleared and the removal is posted, so that dialog 3 is
                            // removed after the current show call has finished.
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }

                    //
                    // Remote file
                    //
                    else {

                        // Remote files are read from their uri by a RemoteInfoTask, which is
                        // tracked in currentTask like the other tasks.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (uiHandler != null) {
                //
                // No item, just remove the progress dialog
                //
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no pending item there is nothing to fetch, so the progress dialog
                        // removes itself right after being shown.
                        removeDialog(3);
                    }
                });
            }
            break;
        }
    }

    /**
     * Track info result
     *
     * @param item current item
     * @param shoutcastInfo the stream info, if any
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        //
        // No longer retrieving track info
        //
        currentTask = null;
        // Cleared on the calling thread at once. All view and dialog work is posted to uiHandler
        // so that it runs on the UI thread whichever thread calls this method.
        pendingItem = null;

        //
        // Show track info in Dialog in UI thread
        //
        if (uiHandler != null) {
            // uiHandler is created during construction, on the UI thread, so the runnable runs
            // there.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    //
                    // Get rid of progress dialog
                    //
                    removeDialog(3);

                    //
                    // If the shoutcast info was retrieved
                    //
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {

                        // Stream info counts as present unless it is null or the shared empty()
                        // instance. The title then gains a blank line and the song title; for
                        // example "Jazz" and "Blue" give "Jazz", an empty line, then "Blue".
                        String endline = System.getProperty("line.separator");

                        //
                        // Title - track title, blank line, song title
                        //
                        trackInfoTitle = item.title;
                        // An empty song title leaves the item title alone.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + endline + endline + shoutcastInfo.getSongTitle();
                        }
                        // A status of 0 selects the offline label and any other value the online
                        // label. Listener counts, peak, maximum and bitrate follow, each on its
                        // own line.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            endline + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            endline + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                            endline + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                            endline + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                    }

                    //
                    // Otherwise just the title
                    //
                    else {
                        // Without stream info only the item title is shown, and the empty
                        // shoutcast text hides that section in onPrepareDialog.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    //
                    // Other fields blank, with the item's description
                    //
                    trackInfoArtist = "";
                    // Artist, album and year are blanked, so onPrepareDialog hides them; only the
                    // description comes from the item.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog(2), because onPrepareDialog fills the view
                    // only while this is true.
                    showingTrackInfo = true;

                    //
                    // Display track info dialog box
                    //
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    //
    // True if the given uri differs from the last bad one
    //
    private boolean differsFromLastHtml(String uri) {
        // Returns false for a null uri and for a uri equal to lastBadHtml. While lastBadHtml is
        // null, every non-null uri differs.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Save instance state.
     *
     * @param outState bundle to save into
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // If currently getting track info, remember it
        if (pendingItem != null) {
            // Written only while a fetch is in progress, so after recreation its presence alone
            // makes onCreate treat track info as being fetched.
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);

        // Whether the track info dialog is showing
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // Current scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll is read from the live view only while the dialog shows. Otherwise no
            // value is written and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Track info strings
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        //
        // Refresh action and progress
        //
        outState.putBoolean(BUNDLE_START_PROGRESS, progressPendingStart);
        // needRefresh and playlistExpandable are saved because onCreate recomputes them only on
        // some paths; with the manager loading after recreation it keeps these values.
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Bind to the audio and cache services and register the local broadcast receivers.
     */
    @Override
    public void onStart() {

        super.onStart();

        //
        // Get player type
        //
        playerType = PodcastPreferences.getPlayerType(this);

        //
        // Connect to Audio Service if not already
        //
        if (!serviceBound && !serviceBinding) {
            // Marked before binding so that repeated onStart calls do not bind twice.
            // BIND_AUTO_CREATE creates the service if needed, and the reference arrives in
            // serviceConnection.onServiceConnected.
            serviceBinding = true;
            Intent service = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // Create the Audio Service receiver
        //
        if (audioServiceReceiver == null) {

            // The receivers use LocalBroadcastManager, so they hear only broadcasts sent within
            // this app's process. Each is created only when onStop has cleared the previous one.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        //
        // Create the Set Ringtone receiver
        //
        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        //
        // Create the Playlist Manager receiver
        //
        if (playlistManagerReceiver == null) {

            // These action strings must match those the PlaylistManager broadcasts;
            // PlaylistManagerReceiver compares against the same strings.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        //
        // Bind the cache service, so that downloads go into the shared "audio_cache.dat" whose
        // records the rows show, and redraw the rows on its broadcasts
        //
        if (!cacheBound) {
            // Bound whenever onStart runs while unbound. cacheConnection then switches the service
            // to audio_cache.dat.
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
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

        //
        // Update now playing
        //
        updateNowPlaying();
    }

    /**
     * Resume
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Pause: remember the list position
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets refreshPlaylistView restore the scroll later from this
        // activity's preferences.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Save the playlist if needed, stop the cache sync, unbind from the audio and cache services and
     * unregister the local broadcast receivers.
     */
    @Override
    public void onStop() {

        super.onStop();

        //
        // Save the playlist unless the PlaylistManager is saving it
        //
        if (playlistExpandable && !Radio257211_PlaylistManager.isSaving(this)) {
            // Saved only for expandable playlists, and only when PlaylistManager is not already
            // saving.
            savePlaylist();
        }

        //
        // Stop cache sync
        //
        if (cacheTask != null) {
            // A running cache sync is cancelled, so its loop stops at the next item check and
            // onPostExecute skips the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        //
        // Disconnect from player service if connected
        //
        if (serviceBound) {
            // serviceBinding is cleared along with serviceBound, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        //
        // Unregister local broadcast receivers
        //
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

        //
        // Remove references to graphical view components
        //
        if (currentTimeView != null) {
            // progressUpdater may be queued on either view, so both queues are cleared to end the
            // once-a-second loop.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        //
        // Stop blinking; onServiceConnected starts it again after a restart while paused
        //
        if (blinker != null) {
            // Blinking stops and the time is forced visible. onServiceConnected restarts the
            // blinking if the service is still paused on this playlist.
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Dropped so that the lazy lookups run again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Restore instance state
     *
     * @param savedInstanceState saved instance from onSaveInstanceState
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Delayed ad load: show the banner ad.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        //
        // Show the banner ad
        //
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called before the menu is shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On restart, reload or expand an expandable playlist depending on the manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. EXPANDED status re-expands, SAVED reloads
        // with the 24-hour max age, and any other status keeps the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257211_PlaylistManager.readStatus(this);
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
     * Flag that the instance is being retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set here and cleared in onPause, so it is true only between retention and the next
        // pause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Activity result
     *
     * @param requestCode request code
     * @param resultCode result code
     * @param data intent with result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

        //
        // Write settings result. If allowed, execute pending
        //
        case 50:

            // Request 50 comes from requestWriteSettings. The permission is read back with
            // canWriteSettings rather than taken from resultCode.
            if (canWriteSettings()) {
                // The remembered sound request is replayed only when both pending values are set;
                // saveTrackAsSound then continues with the storage permission.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    saveTrackAsSound(pendingPermissionCode, pendingTrackIndex);
                }
            }

            //
            // Not allowed - clear pending request
            //
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }

            break;
        }

        // The base class receives every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle all playing screen control clicks
     *
     * @param view the button clicked
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        //
        // Play the current item.
        //
        if (viewId == R.id.play) {
            // Without a bound service the click does nothing. Otherwise the service gets this
            // playlist and starts at its current index, or at 0 when no playlist exists.
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                //
                // Command the service to start playing the current track of the playlist
                //
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index travels in the intent as well, so the service does not rely only on
                // the playlist it was just given.
                playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }

            //
            // Pause if playing
            //
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

            //
            // Stop if playing
            //
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {

            // While the service plays this playlist, prev and next go to the service. Otherwise
            // only the local current index moves and the rows are redrawn to show it.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // A null playlist shows error_no_playlist instead of moving.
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

        } else if (viewId == R.id.next) {

            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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

        } else if (viewId == R.id.indicator_shuffle) {
            // The current mode comes from getShuffleMode, which reads the stored preference first,
            // so the toggle follows what was last saved.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. With no playlist the
            // mode counts as OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    /**
     * Called when a context menu item is selected
     *
     * @param menuItem context menu item
     * @return true if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Items carry the track index as item id and the action as group id, as added by
        // onCreateItemContextMenu. An id of -1 marks an item not built that way.
        int trackIndex = menuItem.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {

        //
        // Track info
        //
        case 6:
            // Group 6 sets pendingItem before showDialog(3), because onPrepareDialog starts the
            // fetch from it.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        //
        // Set item as ringtone
        //
        case 1:
            // Groups 1 to 3 first need write-settings access, which is requested only from API 23
            // on. saveTrackAsSound then checks the storage permission. The group number doubles as
            // the pending request code.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    saveTrackAsSound(1, trackIndex);
                } else {
                    requestWriteSettings(1, trackIndex);
                }
            }
            break;

        //
        // Set item as notification sound
        //
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    saveTrackAsSound(2, trackIndex);
                } else {
                    requestWriteSettings(2, trackIndex);
                }
            }
            break;

        //
        // Set item as an alarm sound
        //
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    saveTrackAsSound(3, trackIndex);
                } else {
                    requestWriteSettings(3, trackIndex);
                }
            }
            break;

        //
        // Share an audio item
        //
        case 4:
            if (shareEnabled) {

                Intent share = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        //
                        // Build a "listening to" message
                        //
                        String listeningTo = describeTrack(audioItem);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                        }

                        share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (share != null) {
                    startActivity(share);
                }
            }
            break;

        //
        // Download the audio item to the cache and play it when done
        //
        case 11:
            // Group 11 queues a download whose completion fires a PendingIntent that plays this
            // track. Live streams and items that are not downloadable are skipped without a
            // message.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                    // Each PendingIntent gets its own request code, so intents for different
                    // tracks are not merged into one.
                    final int requestCode = RequestCodes.next();
                    final Playlist thePlaylist = playlist;
                    final String title = audioItem.title;

                    //
                    // Intent to play the item once it's cached
                    //
                    final Intent intent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    if (thePlaylist != null) {
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", thePlaylist.id);
                    }
                    // The prefix and playlist id let the receiving service tie the play request to
                    // this screen's PlaylistManager.
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257211_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                    }

                    //
                    // Intent that loads the saved playlist
                    //
                    Intent loadIntent = Radio257211_PlaylistManager.createLoadIntent(this, "Radio257211_playlist.json");
                    // A second PendingIntent, with its own request code, wraps a load of
                    // Radio257211_playlist.json, the file savePlaylist writes.
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pIntent != null) {
                        // A bound cache service is called directly. Otherwise the same request is
                        // sent as a DOWNLOAD intent with autoplay and the play intent attached.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", pIntent);
                            startService(cacheIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        //
        // Download the selected audio item to the cache
        //
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                    // Group 12 downloads without autoplay, with the same skips as group 11; an
                    // intent replaces the direct call when no service is bound.
                    if (audioCacheService == null) {
                        Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    } else {
                        audioCacheService.startDownload(audioItem.uri);
                    }
                }
            }
            break;

        //
        // Cancel the download of this audio item
        //
        case 13:
            // Group 13 cancels only through a bound cache service; with none bound, nothing
            // happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        //
        // Play
        //
        case 14:
        case 15:
            // Groups 14 and 15 both play the chosen track.
            playTrack(trackIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        //
        // Pause
        //
        case 16:
            // Pause (16) and stop (17) act only when the chosen row is the current track of the
            // playlist the service holds; auto start is switched off before the command.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        //
        // Stop
        //
        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        //
        // Stop if playing and reset in the cache
        //
        case 18:
            if (audioService != null && playlist != null) {

                boolean refreshList = false;
                // For the current track, both the service position and the cached progress reset
                // to 0. For other tracks only the cached progress resets, and only with a bound
                // cache service.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                    }
                    refreshList = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                    refreshList = true;
                }

                //
                // Force a list update
                //
                if (refreshList) {
                    // A redraw follows so that the rows show the cleared progress.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        //
        // Delete cached file
        //
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {

                    // Deletion goes straight to a bound cache service or otherwise through a
                    // DELETE intent carrying the uri.
                    if (audioCacheService == null) {
                        Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    } else {
                        audioCacheService.deleteCache(audioItem.uri);
                    }
                }
            }
            break;

        //
        // Not handled
        //
        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Click Listener for playlist list
     *
     * @param position position of the item that was clicked
     */
    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Build the context menu for a playlist item
     *
     * @param menu the context menu
     * @param position position of the item
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index. The track info entry also needs an item, while
        // the sound and share entries need only the index.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device that can make calls, as judged by
            // isPhoneCapable.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Connection to the Audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * Grab a reference to the service and synchronize the playlist.
         *
         * @param className The class we've connected to
         * @param iBinder The service binder
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {

            // The service comes from the binder's serviceRef. The later audioService null checks
            // cover get() returning null.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            //
            // Restore the indicators
            //
            updateNowPlaying();

            //
            // Restore blinking state
            //
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                // A service paused on this playlist restarts the blinking time display that onStop
                // stopped.
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                // When the service holds a non-empty copy of the same playlist, the activity
                // adopts that object, so both share one current index and one state. An empty or
                // missing service playlist is replaced with this activity's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    //
                    // Use the service's playlist if it's the same one
                    //
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        //
                        // Connect adapter to playlist
                        //
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                //
                // Give the service this playlist
                //
                else {
                    // Reached also when the service holds a different non-empty playlist? No: only
                    // when the service playlist is null or empty; a different non-empty one is
                    // left in place.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                //
                // Resume auto play
                //
                if (pendingAutoPlayTrack >= 0) {
                    // An explicit AutoPlayTrack index wins and returns early. Otherwise
                    // autoPlayPending plays track 0. Both are consumed so that a reconnect does
                    // not replay.
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Both auto play paths need the playlist to exist by now; with no playlist yet,
                // refreshPlaylistView handles them once the service is bound.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        /**
         * Called when the service connection is lost.
         *
         * @param className The class we were connected to.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the Audio Cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Grab a reference to the service and tell it which files to maintain.
         *
         * @param className The class we've connected to
         * @param iBinder The service binder
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {

            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // switchToCache selects the shared audio_cache.dat, and requestMergeAndDelete is given
            // this screen's Radio257211_cache.dat.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257211_cache.dat");
        }

        /**
         * Called when the service connection is lost.
         *
         * @param className The class we were connected to.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only the bound flag and the loader are cleared; audioCacheService keeps its last
            // reference.
            cacheLoader = null;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        switch (requestCode) {

        //
        // If a request is cancelled, the result arrays are empty
        //
        case 1:
            // Codes 1 to 3 map to the ringtone, notification and alarm types. The track is read
            // from pendingTrackIndex, which was stored before the request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        //
        // Clear pending permission request and track
        //
        pendingPermissionCode = -1;
        // The pending pair is cleared whatever the outcome, including denial and codes handled by
        // the base class.
        pendingTrackIndex = -1;
    }

    //
    // Audio Cache service receiver: every row shows its track's cache record, so any change
    // redraws them all
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                // notifyDataSetChanged rebinds every visible row, since any cache event may change
                // any row.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    //
    // Receive set ringtone events from SetRingtoneService
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    //
    // Receive playlist events from the PlaylistManager service
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            //
            // Playlist loaded by the PlaylistManager
            //
            if ("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                //
                // Hand the new playlist to the service only if it has no other playlist
                //
                boolean keepPlaying = true;
                // keepPlaying is false when no service is bound, or when the service holds a
                // different playlist. A loaded list therefore replaces the service's playlist only
                // when it was this screen's playlist or when the service had none.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    keepPlaying = false;
                }

                // getRepeatMode always returns OFF, so a loaded playlist starts with repeat off.
                // Shuffle follows the stored preference.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257211_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field is assigned first, because syncServicePlaylist compares the
                    // service list against the playlist field.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Saved again right after loading, through the manager.
                    savePlaylist();

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    //
                    // Restore blinking state
                    //
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }

            //
            // No saved playlist, expand it
            //
            else if ("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expansion starts from the resource arrays with SAVE_AFTER_EXPANDING set, so a
                // later load can find a saved file.
                expandPlaylist();
            }

            //
            // Playlist expanded by the PlaylistManager
            //
            else if ("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The same rules as the load case apply, except that the list is not saved here;
                // the manager was asked to save after expanding.
                boolean keepPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    keepPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257211_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                //
                // Stop the refresh progress
                //
                stopRefreshProgress();
            }

            //
            // Playlist was saved by the PlaylistManager
            //
            else if ("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }

            //
            // ERROR event from PlaylistManager
            //
            else if ("com.lanlevan.podcast.Radio257211.PlaylistManager.broadcast.ERROR".equals(action)) {

                // STATUS holds a PlaylistStatus name. valueOf throws IllegalArgumentException for
                // a name outside the enum.
                String status = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    //
    // Make the service playlist's current item match the given playlist and hand it to the service
    //
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service has a playlist,
        // the new list takes its player state and, for the same playlist in another form, the
        // index of the item the service is playing.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Both callers assign the playlist field before calling, so this compares with the
                // new list as well.
                if (!serviceList.matches(playlist)) {
                    // A different playlist in the service is left alone, and the return also skips
                    // handing the new list over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    //
                    // Find the service's current item in the new playlist
                    //
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise that item is searched in the new list
                    // first with indexOf, then by uri. For example, if the service plays uri X and
                    // the new list holds X at 4, index 4 is used.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied so that the rows can show the service's playing or paused state for the
                // new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //
    // Update duration field
    //
    private void setTimeText(final String time) {

        // Looked up once, then reused; missing time views are skipped quietly.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    //
    // Listen for state/error broadcasts from the AudioService.
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String reportMessage;

            String action = intent.getAction();
            // Broadcasts are dropped unless the service plays this screen's playlist, so the
            // screen reflects only its own list.
            if (!isPlayingPlaylist()) {
                return;
            }

            //
            // Player state changed
            //
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {

                // Preparing shows the service's title and the pause button, stops blinking and
                // resets the position to 0:00.
                case Preparing:

                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                //
                // Turn off playing indicator and clear now playing
                //
                case Stopped:
                    // Stopping clears the title unless it already shows no_track.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and starts the blinking time, which Preparing,
                // Stopped and Playing all stop.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                //
                // Refresh the whole playlist display
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so that the playing marker moves.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

            //
            // Position changed
            //
            else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0. The text shows the position through
                    // TimeFormatter, with or without a seek bar.
                    final int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            //
            // Now playing text changed
            //
            else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackTitle = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the status already shows something other than no_track, matching the
                // Stopped handling.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }

            //
            // Track changed - nothing to update here
            //
            else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {

            }

            //
            // Errors
            //
            else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                reportMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (reportMessage != null) {
                    setTrackTitle(reportMessage);
                }
            }
        }

    }

    //
    // Make the given track current and have the service play it
    //
    private void playTrack(final int trackIndex) {

        // The index is set on the playlist first so that the service starts from it. Nothing is
        // sent when the adapter has no item at that index or no service reference exists.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            //
            // Command the service to start playing the track
            //
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropped so that updateNowPlaying re-reads the title from the service instead of
            // keeping the old one.
            trackTitleView = null;

            //
            // Bind to the service if not already bound
            //
            if (!serviceBound) {
                // When the reference exists but the connection was lost, the play intent also
                // rebinds, and updateNowPlaying is left to onServiceConnected.
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    //
    // Background task that brings the cache state in line with the playlist
    //
    private CacheSyncTask cacheTask;

    //
    // Set the shuffle mode on the playlists, store it and optionally show a message
    //
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {

        // The mode goes to the local list, to the service's list (possibly a different object) and
        // to PLAYLIST_MODE, which getShuffleMode reads first.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        //
        // Update the playlist used by AudioService
        //
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        //
        // Update saved state
        //
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning, so the stored mode is on disk
                // before any toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //
    // Set the repeat mode on the service and playlist, store it and optionally show a message
    //
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

        // The service receives the mode through its setter and the local list through its field;
        // both are null-checked separately.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        //
        // Update saved state
        //
        SharedPreferences prefs = getAudioPreferences();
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

    //
    // Show a message in the shared toast
    //
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text on first use; later messages reuse it through
            // setText.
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
     * Returns true if this activity can write System settings
     *
     * @return true if it can write System settings
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so it counts as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    //
    // Check if the device can make and receive phone calls
    //
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; otherwise only PHONE_TYPE_NONE means
        // no calls.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //
    // Check if external storage is mounted
    //
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only and other states return false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    //
    // True if the cached file for the given name exists
    //
    private boolean isCachedFileAvailable(String filename) {
        // Needs a bound cache service to resolve the path. A null or empty name is never
        // available.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachedFilePath(filename)).exists();
    }

    //
    // Show pause or play button depending on playback state
    //
    private void updatePlayPauseButtons(boolean playing) {

        // Pause shows only while playing this screen's playlist, and exactly one of the two
        // buttons is visible at a time.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Returns the audio preferences
    //
    private SharedPreferences getAudioPreferences() {
        // Private preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // per-activity file used for list position.
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", MODE_PRIVATE);
    }

    //
    // Have the PlaylistManager save the current playlist
    //
    private void savePlaylist() {

        Intent serviceIntent = new Intent("com.lanlevan.podcast.Radio257211.PlaylistManager.action.SAVE", null, this, Radio257211_PlaylistManager.class);
        serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257211_playlist.json");
        // The playlist goes to the manager through its static last-playlist slot, not through the
        // intent, so it must be set before startService.
        Radio257211_PlaylistManager.setLastPlaylist(playlist);
        startService(serviceIntent);
    }

    //
    // Have the PlaylistManager load the saved playlist
    //
    private void loadPlaylist(final long maxAgeMillis) {

        Intent serviceIntent = new Intent("com.lanlevan.podcast.Radio257211.PlaylistManager.action.LOAD", null, this, Radio257211_PlaylistManager.class);
        serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257211_playlist.json");
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    //
    // Restore scroll position in playlist
    //
    private void restoreListScroll() {

        // getPreferences is per activity class, so listIndex belongs to this screen. It defaults
        // to 0 when it was never saved.
        SharedPreferences prefsAudioActivity = getPreferences(MODE_PRIVATE);
        if (prefsAudioActivity != null) {
            int index = prefsAudioActivity.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    //
    // Save scroll position in playlist
    //
    private void saveListState() {

        if (layoutManager != null) {

            // NO_POSITION is returned when no row is fully visible, and it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefsAudioActivity = getPreferences(MODE_PRIVATE);
            if (prefsAudioActivity != null) {
                SharedPreferences.Editor editor = prefsAudioActivity.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    //
                    // Save playing state and current track
                    //
                    if (playlist != null) {
                        // The player state and current index are stored alongside the scroll
                        // position, but only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //
    // Start blinking the time display
    //
    private void startBlinking() {
        // Starts the blinker regardless of whether the time view is known; its runnable checks the
        // view itself.
        if (blinker != null) {
            blinker.start();
        }
    }

    //
    // Stop blinking and show the time display
    //
    private void stopBlinking() {
        // Stops and forces the time visible only once the time view has been looked up; before
        // that, nothing changes.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // Reset seek bar and time display
    //
    private void resetProgress() {
        // Looked up here if not yet held, so a reset finds the seek bar even before any other code
        // has.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    //
    // Start the refresh progress, or remember to start it once the menu item exists
    //
    private void startRefreshProgress() {

        boolean pendingStart;
        // With the menu item present its action view is expanded now. Otherwise
        // progressPendingStart carries the request to onCreateOptionsMenu and across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pendingStart = false;
        }

        //
        // Otherwise start it in onCreateOptionsMenu
        //
        else {
            pendingStart = true;
        }

        progressPendingStart = pendingStart;
    }

    //
    // Stop the refresh progress
    //
    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without the menu item, so a pending start is cancelled as well.
        progressPendingStart = false;
    }

    //
    // Handler for posting to the UI thread
    //
    private final Handler uiHandler = new Handler();

    //
    // Update title, time and buttons from the service
    //
    private void updateNowPlaying() {

        if (audioService != null && isPlayingPlaylist()) {

            // Without a track the time shows 0:00, but the buttons still update below.
            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                //
                // Set time in format mm:ss
                //
                int playbackPositionMs = audioService.getPosition();
                // A position of -1 shows 0:00.
                setTimeText(playbackPositionMs != -1 ? TimeFormatter.format(playbackPositionMs) : "0:00");

                //
                // Start progress updater
                //
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing from both queues before posting keeps a single loop; a second post
                    // would make the updater run twice per second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }

            //
            // ... otherwise show 0:00
            //
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    //
    // Update track position once a second while playing
    //
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // A null service ends the loop, because no repost happens.
            if (audioService == null) {
                return;
            }

            //
            // If a seek bar exists, update it as well
            //
            if (seekBar != null) {

                int playbackPositionMs = audioService.getPosition();
                if (playbackPositionMs != -1) {
                    seekBar.setProgress(playbackPositionMs);
                    setTimeText(TimeFormatter.format(playbackPositionMs));
                } else {
                    seekBar.setProgress(playbackPositionMs);
                    setTimeText("0:00");
                }

                //
                // Repeat if playing
                //
                if (audioService.isPlaying()) {
                    // Reposts itself every 1000 ms only while playing, so a pause or stop ends the
                    // loop on its own.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

            //
            // Otherwise just the time
            //
            else {

                int playbackPositionMs = audioService.getPosition();
                if (playbackPositionMs != -1) {
                    setTimeText(TimeFormatter.format(playbackPositionMs));
                } else {
                    setTimeText("0:00");
                }

                //
                // Repeat if playing
                //
                if (audioService.isPlaying()) {
                    // The same once-a-second loop runs on the time view when no seek bar is held.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Set the now playing text
     *
     * @param trackTitle the name of the current track
     */
    private void setTrackTitle(String trackTitle) {

        // statusText always holds the last requested text, even when the view is missing, so it
        // can be saved and restored.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    //
    // Have the PlaylistManager expand the playlist and show the refresh progress
    //
    private void expandPlaylist() {

        Intent serviceIntent = new Intent("com.lanlevan.podcast.Radio257211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257211_PlaylistManager.class);

        //
        // Playlist to be expanded
        //
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio257211/radio_playlist_964184_650123_257211";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        // An empty builder with the same path and modes as onCreate's is handed over through
        // setLastPlaylist; the track arrays go in the intent by resource id.
        Radio257211_PlaylistManager.setLastPlaylist(playlistBuilder.build());

        // Resource ids, rather than array contents, travel in the intent, and the manager reads
        // the arrays itself.
        serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257211_track_files);
        serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257211_track_titles);
        serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257211_track_descriptions);
        serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257211_track_types);
        serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257211_playlist.json");

        //
        // Save expansion when done
        //
        serviceIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Progress starts as soon as the request is sent. PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status stops it.
        startRefreshProgress();
    }

    //
    // Refresh the list with the current playlist and handle pending auto play
    //
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later calls swap its playlist, so scroll and view holders
        // survive reloads.
        if (recyclerView.getAdapter() == null) {

            // This activity is passed as context and as both listeners; it implements the item
            // click and context menu interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257211));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        //
        // Restore scroll position
        //
        restoreListScroll();

        //
        // Auto play, when the service is idle or has another playlist paused
        //
        if (playlist != null && audioService != null) {

            // A requested track plays only if the service is stopped, or paused on another
            // playlist, and the request is consumed either way. For example, with the service
            // paused on this same playlist nothing plays and resuming is left to the user.
            if (pendingAutoPlayTrack >= 0) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Without a requested track or a pending auto play, the method ends here and
                // autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    //
    // True if the service is playing this activity's playlist
    //
    private boolean isPlayingPlaylist() {
        // Everything that reacts to service state goes through this test, so a service playing
        // another screen's list is ignored.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //
    // Current shuffle mode.
    //
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        // Order: the PLAYLIST_MODE preference, then the playlist, then the service, then
        // SEQUENTIAL. A stored name outside the enum makes valueOf throw.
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

    //
    // Current repeat mode.
    //
    private Playlist.RepeatMode getRepeatMode() {
        // Returns OFF in every case; used when adopting a loaded or expanded playlist.
        return Playlist.RepeatMode.OFF;
    }

    //
    // Return "listening to" text for a track as "Title (Album, Artist, Year)", plus its uri if shareable
    //
    private String describeTrack(AudioItem track) {

        String annotation = "";
        // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A
        // shareable uri is appended after a space, and with no title the uri alone is used. The
        // result always goes through the listening_to format, even when the annotation is empty.
        if (track != null) {

            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String albumName;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbumName = false;
                albumName = track.album;
                if (albumName != null && albumName.length() > 0) {
                    hasAlbumName = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                //
                // Add whatever other info there is
                //
                if (hasAlbumName || hasArtist || hasYear) {

                    // Parts are joined with ", " in album, artist, year order, and absent parts
                    // leave no stray commas.
                    String parentheticalInfo = "";
                    if (hasAlbumName) {
                        parentheticalInfo = parentheticalInfo + albumName;
                        if (hasArtist) {
                            parentheticalInfo = parentheticalInfo + ", " + artist;
                        }
                        if (hasYear) {
                            parentheticalInfo = parentheticalInfo + ", " + year;
                        }
                    } else if (hasArtist) {
                        parentheticalInfo = parentheticalInfo + artist;
                        if (hasYear) {
                            parentheticalInfo = parentheticalInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        parentheticalInfo = parentheticalInfo + year;
                    }
                    trackTitle = trackTitle + " (" + parentheticalInfo + ")";
                }

                //
                // Add the uri if it can be shared
                //
                if (track.hasShareableUri()) {

                    // A space is added only when there is text before the uri.
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + track.uri;

                }
                annotation = trackTitle;

            } else {

                //
                // Use the uri as a last resort
                //
                String filename = track.uri;
                // A null or empty uri leaves the annotation empty.
                if (filename != null && filename.length() > 0) {
                    annotation = track.uri;
                }
            }
        }

        // The annotation is inserted into the listening_to string, so callers always get formatted
        // text.
        return getString(R.string.listening_to, annotation);
    }

    //
    // Set a track as ringtone/notification/alarm sound once storage permission is granted
    //
    private void saveTrackAsSound(int requestCode, int trackIndex) {

        //
        // Save request so it can be replayed from the permission callback
        //
        pendingPermissionCode = requestCode;
        // Stored first, because a granted permission is handled later in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is checked on every call; only a missing grant leads to a
        // request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, OK requests the permission with pendingPermissionCode as
            // request code, while cancel, the negative button or any other button clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The result will be received in onRequestPermissionsResult()
                            ActivityCompat.requestPermissions(Radio257211.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionCode);
                            break;
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system dialog is requested directly, and the pending values
            // stay set for the callback.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        //
        // Permission granted: set the sound
        //
        switch (requestCode) {
        // Already granted: the sound is set at once, using the same 1, 2, 3 mapping as the
        // permission callback.
        case 1:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        //
        // Clear pending
        //
        pendingPermissionCode = -1;
        // Cleared after a direct run so that a later result cannot replay it.
        pendingTrackIndex = -1;
    }

    //
    // Ask the user to allow writing system settings
    //
    private void requestWriteSettings(int requestCode, int trackIndex) {

        // Stored before the dialog, because the answer comes back through onActivityResult with
        // request code 50.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // The result will be received in onActivityResult()
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri opens the settings screen for this app's own entry.
                    intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    //
    // Build and show permission dialog
    //
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the button argument.
        android.support.v7.app.AlertDialog permissionDialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();

        permissionDialog.show();

    }

    //
    // Start SetRingtoneService to set the track as the given sound type
    //
    private void setTrackAsSound(int listIndex, int soundType) {

        // Checks in order: storage mounted, playlist present, valid index with an item, not a live
        // stream, and ringtones only on phone-capable devices. Each failure shows its own toast.
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(listIndex)) {
                    audioItem = playlist.getItem(listIndex);
                }

                if (audioItem != null) {

                    //
                    // Can't do it with live stream
                    //
                    if (audioItem.type.isLiveStream()) {

                        // The label names the requested type; getSoundTypeLabel throws for any
                        // type other than the three RingtoneManager ones.
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    //
                    // Device can't make phone calls
                    //
                    else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    //
                    // Launch service
                    //
                    else {

                        // The item, the playlist folder and the RingtoneManager type travel to
                        // SetRingtoneService as extras. Its answer comes back to
                        // SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {

            //
            // Cannot use external storage
            //
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    //
    // Returns the label for the specified sound type
    //
    private String getSoundTypeLabel(int soundType) {

        int labelId;
        switch (soundType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
        default:
            // Only the three RingtoneManager types have labels, and any other value throws
            // IllegalArgumentException, so callers pass only those.
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(labelId);
    }

    //
    // Analytics event name in the form radio_event.
    //
    private static String getAnalyticsEvent() {
        String eventIdString = "Radio";
        // Lower-casing "Radio" and appending the suffix gives "radio_event".
        return eventIdString.toLowerCase() + "_event";
    }

    //
    // Brings the cache state of each playlist item in line with the files and the player
    //
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields off the
         * UI thread.
         */
        Radio257211 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist taskPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (taskPlaylist != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // currentItem is AudioItem.empty() when the service holds another list, so no
                    // row counts as current.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved item whose file has gone loses its saved flag. A
                                // DOWNLOADED item becomes saved when its file exists and is
                                // otherwise reset to NONE.
                                if (cacheItem.saved) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once a network is connected.
                                // PLAYING or STREAMING marks on rows other than the service's
                                // current item become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's row mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // it untouched through continue.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and the state of queued
                    // or playing rows is left as it is.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result and tells onPostExecute whether a redraw
            // is needed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw is skipped when the task was cancelled, nothing changed or the list view
            // is gone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
