/*
 * Shows a fixed radio playlist in a RecyclerView and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps a download record for each track. onStart
 * binds both services and registers local broadcast receivers, and onStop undoes all of it, so
 * every service call goes through the audioService and cacheService fields, which stay null until
 * their connection callbacks run. The playlist is built from resource arrays in onCreate or, when
 * expandable, loaded, expanded and saved by a PlaylistManager service that answers with
 * broadcasts. Player broadcasts and a one-second progress loop keep the title, time text, play and
 * pause buttons and a paused-state blinker current. Context menu items lead to track info dialogs,
 * sharing, ringtone setting behind two permission steps, and cache download and delete actions.
 */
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the transport buttons and as the adapter's row click and row
 * context menu listener, so each of these paths ends in the methods below.
 */
public class Radio257205 extends AndromoActivity
                              implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                              PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is a progress dialog whose preparation starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each of these three codes does two jobs. It is the pending value of the requestCode field,
     * and it is the code passed to requestPermissions, so onRequestPermissionsResult can map it
     * back to a RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * carries on with the pending ringtone request.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST = 50;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * The group id of a context menu item picks the action, and its item id holds the adapter
     * position of the row. onContextItemSelected reads both back.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_FIRST = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CANCEL = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * A static field, so every instance of this activity shares one checker. isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate. playTrack and the prev, next and cancel handlers read its adapter
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart does not bind a second time while a connection
     * is still pending. onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it when the field is null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cancelled and cleared in onStop so no background pass outlives the visible activity.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * When true, track 0 is played once both the playlist and the service are ready, and the flag
     * is then cleared so this happens once. onCreate starts it at false.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and it is saved across recreation so the dialog can be filled again.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string by the receivers.
     */
    private String statusText;
    /**
     * The refresh menu item, found in onCreateOptionsMenu. It is null before the menu exists and
     * also when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Holds a spin request that came in before refreshItem existed, so onCreateOptionsMenu can
     * start the spinner later. It is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Inflated by onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Decides whether the options menu keeps the refresh item. It is true only for an expandable
     * playlist.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist comes from the PlaylistManager's load, expand and save cycle. When
     * false, the playlist is built directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * The views below are looked up lazily and cached. onStop sets seekBar and trackTitle back to
     * null, and the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A null value also tells updateNowPlayingUi to read the title from the service again.
     * playTrack clears it for exactly that reason.
     */
    private TextView trackTitle;

    /**
     * The running track-info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it once results arrive.
     */
    MetadataTask metadataTask;
    /**
     * Set by cacheConnection. Methods that take a direct route through it fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache connection drops.
     */
    private CacheBinding cacheBinding;
    /**
     * Stays -1 until onCreate resolves the application name resource. The share handlers use it
     * for their fallback text.
     */
    int appNameResId = -1;
    /**
     * The playlist on screen. When the service already holds the same playlist, this field is
     * pointed at the service's instance, so current index and state changes are seen by both.
     */
    private Playlist playlist;
    /**
     * Set from the binder on connect and cleared in onDestroy. It keeps its last value after
     * onStop unbinds.
     */
    private AudioService audioService;
    /**
     * requestCode and trackPosition are -1 while no ringtone request is pending.
     */
    private int requestCode = -1;
    private int trackPosition = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int iconColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;

    // Support for showing track info
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the track info dialog's contents. onSaveInstanceState saves them
     * and onCreate restores them, so onPrepareDialog can fill a recreated dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. A non-null value means the progress dialog is active,
     * and it is saved as a parcelable so the fetch can restart after recreation.
     */
    AudioItem pendingTrack;
    /**
     * isNewBadHtml compares a stream uri against it. It is restored in onCreate and saved in
     * onSaveInstanceState under "LastBad7Html", and volatile gives visibility across threads.
     */
    volatile String lastBadHtml;
    
    // Possible additional FEATURES for this activity
    private boolean showRingtone = false;
    /**
     * Feature switches. The ringtone, notification, alarm and share flags decide which rows the
     * context menu shows and which actions onContextItemSelected accepts. showShareAction decides
     * whether the share action stays in the toolbar.
     */
    private boolean showNotification = false;
    private boolean showAlarm = false;
    private boolean showShare = true;
    private boolean showShareAction = true;

    /**
     * The visibility to apply on the next blink tick.
     */
    private boolean blinkOn = false;

	/**
	 * The no-argument Handler is tied to the looper of the thread that builds the activity, the
	 * main thread, so runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. Whichever of
     * onServiceConnected and refreshAdapter first runs with both playlist and service consumes it,
     * then resets it to -1. It takes precedence over autoPlayFirst.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, updates the UI from the service, restarts the blinker when paused, reconciles
     * the two playlists and then plays any pending auto-play track, in that order.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries a reference to the service. The code below treats a null result
            // as no service.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs first so title, time and buttons match whatever the service was already doing
            // before any playlist change.
            updateNowPlayingUi();
            // onStop stops the blinker, so a paused session of this playlist has to start it again
            // here.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    // start the blink timer 
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Both must be present. If the service connects before the playlist has loaded,
            // PlaylistManagerReceiver does the handover later.
            if ((playlist != null) && (audioService != null)) {
                // See if the Service already has this Playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: the service holds the same playlist, with 5 items and current index 3.
                // Our field then points at that instance, so the adapter shows index 3. If the
                // service holds a different non-empty playlist, neither branch runs and it keeps
                // its own.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                    if (isSame) {
                        // Use the Playlist the Service already had
                        playlist = servicePlaylist;
                        // The same value is sent as the PLAYER_TYPE extra in every intent here,
                        // and it is set again after each playlist handover.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give the Service our Playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Example: launched with AutoPlayTrack 2. playTrack(2) runs, then autoPlayTrack
                // becomes -1 and autoPlayFirst false, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;                
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes. audioService keeps its reference, and onStart binds again
            // only after onStop has cleared bindRequested.
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to the shared "audio_cache.dat" file, then passes
     * this activity's own cache file name to requestMergeAndDelete. The switch comes first so the
     * merge has a target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Must precede requestMergeAndDelete.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio257205_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Also drops cacheBinding so nothing keeps using the lost connection.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips timeCurrent between visible and invisible. The timer starts when the player
     * pauses, and every other state and onStop stop it and force the view back to VISIBLE, so the
     * time never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrent != null) {
                    if (blinkOn) {
                        timeCurrent.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrent.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
    });

    /**
     * Refreshes the position once and then reposts itself after 1000 ms, but only while the
     * service reports playing. The repost goes to seekBar when it exists and to timeCurrent
     * otherwise, so removal must cover both views, as updateNowPlayingUi and onStop do.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the Service has no position. The seek bar still
                    // receives -1, and the time text shows "0:00". Any other value is passed to
                    // TimeFormatter.format.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));                                    
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Once playback stops, the loop simply ends. updateNowPlayingUi starts it
                    // again on the next Playing state.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Show just the current position
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // setTimeText has just looked up timeCurrent, so this call relies on that
                    // lookup having found the view.
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" and skips empty parts, then appends the uri when the
     * track has a shareable one. Example: title "T", no album, artist "R", year "Y" gives "T (R,
     * Y)". With no title, the uri alone is used. The result always goes through the listening_to
     * format, even when the inner text is empty or the track is null.
     */
    private String getNowPlayingText(AudioItem currentTrack) {
        String nowPlayingText = "";
        if (currentTrack != null) {
            String title = currentTrack.title;
            if ((title != null) && (title.length() > 0)) {
                String album = currentTrack.album;
                String artist = currentTrack.artist;
                String year = currentTrack.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
            
                // The parenthesis is added only when at least one detail exists. Otherwise the
                // title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText +=  artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                
                // The uri is appended only on the titled path, and only when hasShareableUri
                // approves it.
                if (currentTrack.hasShareableUri()) {
                    // Add the URI if there is one
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";                    
                    }
                    nowPlayingText += currentTrack.uri;
                }
            } else {
                // A track without a title falls back to its uri. If the uri is also empty, the
                // text stays "".
                String subtitle = currentTrack.uri;
                if ((subtitle != null) && (subtitle.length() > 0)) {
                    nowPlayingText = currentTrack.uri;
                }
            }
        }
        // Callers test the length of this result, which depends on the listening_to resource as
        // well as on the track.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Takes one of three paths. With storage permission already granted, it acts at once and
     * clears the pending fields. When a rationale is due, it shows a dialog whose OK button makes
     * the request. Otherwise it requests directly. The request code given to requestPermissions is
     * the ringtone kind, so onRequestPermissionsResult knows which sound type to set.
     */
    private void requestRingtonePermission(int requestCode, int trackPosition) {
        // A Ringtone function was requested. Ask for permission to save the
        // audio file to external storage if we don't have it yet.
        this.requestCode = requestCode;
        // trackPosition is the adapter position of the chosen track, which setAsRingtone later
        // receives as its position argument. Both fields stay set until a permission result or
        // a cancel, so the asynchronous callbacks still know which track and which sound type were
        // asked for. The value -1 means nothing is pending.
        this.trackPosition = trackPosition;
        // Storage permission is needed because the audio is written to external storage before it
        // becomes a system sound.
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // True after an earlier denial. The dialog explains why before the system prompt
            // appears again.
            if (shouldRequest) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User wants to allow Storage access so that we can save the
                                // audio file and set as a ringtone or notification sound
                                ActivityCompat.requestPermissions(Radio257205.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Radio257205.this.requestCode);
                                break;
                            default:
                                // User cancelled the dialog
                                Radio257205.this.requestCode = -1;
                                Radio257205.this.trackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // User cancelled the dialog
                        Radio257205.this.requestCode = -1;
                        Radio257205.this.trackPosition = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // Uses the parameter, which the field already holds. The answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // User has previously given us permission to save a ringtone file to external storage
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case NOTIFICATION_REQUEST:
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case ALARM_REQUEST:
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the switch even for a code outside the three kinds, so no stale
            // request survives.
            this.requestCode = -1;
            this.trackPosition = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing the largest file
     * age it accepts. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second leads to expandPlaylist. onCreate passes 86400000 ms, one day, or 0 while
     * track info is being restored.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257205.PlaylistManager.action.LOAD",
                null, this, Radio257205_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257205_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Task callbacks may call this off the UI thread. Task and pending track are cleared at once,
     * and the dialog work is posted to the handler. Artist, album and year are blanked, so
     * onPrepareDialog hides those rows and shows title, stream statistics and description.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingTrack = null;
        // Always true, since handler is a final field set at construction.
        if (handler != null) {
            // Display on UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Radio257205.DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfoStr = "";
                    // Compares by reference, so only the very instance from ShoutcastInfo.empty()
                    // counts as having no stream data.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
    
                        // A non-zero status selects the online string and 0 the offline string.
                        // The listener, peak, max and bitrate lines follow, separated by the
                        // platform line separator.
                        String onlineStr = getString(
                                (shoutcastInfo.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastInfoStr =
                                onlineStr + newline +
                                getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    
                    // These fields are reset on every call, so values from an earlier track never
                    // leak into this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfoStr;
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields set above into
                    // trackInfoView.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on our playlist and on the service's playlist, which may be the same object,
     * so both agree at once. The mode name is stored under PLAYLIST_MODE, where currentShuffleMode
     * looks first. commit writes synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Stays null without a connected service. Only our playlist is updated then.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // getPrefs returns a named file, so the saved mode outlives this activity instance.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", value);
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The service gets the mode through its setRepeatMode method rather than through a field, and
     * our playlist copy is updated too. The name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            // Without a service, only our playlist and the preference change.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = repeatMode.name();
                editor.putString("REPEAT_MODE", value);
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }
    
    /**
     * OK and Cancel share one click listener, which tells them apart by whichButton. Back or an
     * outside tap goes to the cancel listener, so each way out of the dialog reaches one of the
     * two.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The negative button is not BUTTON_POSITIVE, so it reaches the callers' default branch,
        // which clears the pending request.
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, onClickListener)
               .setNegativeButton(android.R.string.cancel, onClickListener)
               .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
       dialog.show();
    }

    /**
     * The pause button shows only while the service is playing this playlist. In every other case
     * the play button shows. The two flags are always opposite, so when one button is VISIBLE the
     * other is GONE.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPlayButton = true;
        boolean showPauseButton = false;
        if (isPlaying) {
            // See if the playing item is from THIS playlist
            if (isPlayingThisPlaylist()) {
                showPlayButton = false;
                showPauseButton = true;
            }
        }

        // Buttons are found lazily, because this can run from a broadcast before onCreate has
        // cached them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True for a non-null uri that differs from lastBadHtml, and false for null. Example: with
     * lastBadHtml null, any non-null uri is new, so the live stream metadata fetch runs.
     */
    private boolean isNewBadHtml(String newHtml) {
        return (newHtml != null) && !newHtml.equals(lastBadHtml);
    }

    // True if the cached file for this name exists on storage
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not connected or the name is null or empty. Otherwise
        // the path comes from the cache service and the file is tested on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && (new File(cacheService.getCachedFilePath(fileName))).exists();
    }

    // Carry the current track and player state over from the Service's Playlist
    private void inheritProgress(Playlist newPlaylist) {
        // Three cases, each ending in a handover. With no service playlist, the new playlist is
        // handed over as it is. If the service playlist matches the old one, only state is copied.
        // If it differs, the new one is adopted only when it is the same playlist, otherwise the
        // method returns and the service keeps its own.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepare must run before matches(); both belong to Playlist and are used as a
                // pair here.
                Playlist.prepare();
                // Compared against the old playlist field. The caller has usually just replaced it
                // with newPlaylist, so this test is then made against the replacement.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service playlist says index 4, but the item at 4 is not the
                    // item the service plays. The current item is then searched in newPlaylist,
                    // first as an item and then by uri. If neither search finds it, the index
                    // stays -1 and the current index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Guards against -1 or a position past the end of a shorter new list.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, so the rows show playing
                // or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Handed over in every case that did not return early, including the one where the
            // service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Stores the pending request, then asks the user to allow system settings changes. OK opens
     * the system ACTION_MANAGE_WRITE_SETTINGS screen for this package. When that screen returns,
     * onActivityResult checks canWriteSettings and carries on with requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        this.requestCode = requestCode;
        this.trackPosition = trackPosition;
        
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User wants to allow Full access so that we can set a 
                        // ringtone or notification sound - Run the Settings activity
                        Intent intent = new Intent(android.provider.Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out here rather than read from the context.
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                        
                    default:
                        // User chose BUTTON_NEGATIVE or DialogInterface.CANCEL
                        Radio257205.this.requestCode = -1;
                        Radio257205.this.trackPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User pressed Back without choosing any button
                Radio257205.this.requestCode = -1;
                Radio257205.this.trackPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClickListener, onCancelListener);        
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // Created once with empty text, then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * -1 means use the toolbar theme's text color. If the theme attribute does not resolve,
     * iconColor keeps its previous value. Play, pause and stop icons are tinted with iconColor
     * through SRC_IN, and the title and time text views get iconColor as well.
     */
    private void applyColors(int overRideIconColor) {
        // Override the Toolbar's foreground color. -1 means use the toolbar theme's color.
        int newColor = overRideIconColor;
        // onCreate passes -1. onToolbarSwatchReady passes the swatch icon color.
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                iconColor = newColor;
            }
        } else {
            iconColor = newColor;
        }
        // textColor starts as iconColor and is replaced by the theme accent when the theme
        // resolves. iconColor is the fallback for the accent lookup.
        textColor = iconColor;
        
        // Compute the Toolbar's text color
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        // A zero id means the theme attribute is absent, and the accent lookup is skipped.
        if (themeId != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }
        
        // Views missing from the inflated controls layout are skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tests, in order, mounted external storage, a loaded playlist, a valid position, a non-live
     * track and, for the ringtone type only, telephony. Any failure shows a toast and stops there.
     * On success, SetRingtoneService gets the item, the playlist folder and the type, and replies
     * with a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // A live stream has no file to copy.
                    if (audioItem.type.isLiveStream()) {
                        // A Live Stream cannot be set as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed on devices without a phone.
                    // Only the ringtone type is refused.
                    if (!hasTelephony()) {
                        // A ringtone cannot be set on a device without a phone
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    
                    // The folder is sent along because the item's uri may be relative to it, as in
                    // the asset lookup in onPrepareDialog.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The external storage is unmounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use and caches it. Without that view, the text is dropped.
     */
    private void setTimeText(String displayTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(displayTime);
        }
    }

    /**
     * Moves our playlist's current index first, then takes the row's item from the adapter.
     * Nothing is sent without an adapter item or a service. With both, the playlist is handed to
     * the service and a play intent carrying TRACK_INDEX is started. The same intent then binds if
     * no connection exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Uses the adapter's view of the row, so the index is interpreted in the order shown on
        // screen.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem playTrack = null;
        if (adapter != null) {
            playTrack = (AudioItem) adapter.getItem(index);
        }
        // Without a service, only the selection moves.
        if (playTrack != null) {
            if (audioService != null) {
                // Give the Service our Playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // The play action name comes from the service, and the intent targets the
                // service's own class.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updateNowPlayingUi fetch the new track's title.
                trackTitle = null;
                // audioService can still hold its old reference after onServiceDisconnected, so
                // the intent is used to bind again.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String trackTitleStr) {
        statusText = trackTitleStr;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(trackTitleStr);
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for toasts.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type is a caller error. setAsRingtone only passes the three constants.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return ringtoneTypeName;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        String name = "Radio".toLowerCase() + "_event";
        return name;
    }
    
    // Expand the tracks (if necessary) and construct the Playlist.
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257205.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257205_PlaylistManager.class);

        // A template that holds only settings: path, AUTOMATIC source, shuffle mode from
        // preferences, repeat OFF and owner class. The track data comes from the resource array
        // ids in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257205/radio_playlist_964184_650123_257205";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The template is handed over through static state before startService, so the service
        // finds it when it handles EXPAND.
        Radio257205_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257205_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257205_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257205_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257205_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257205_playlist.json");
        // The manager writes the JSON file after expanding, so PLAYLIST_EXPANDED needs no separate
        // save.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING error, or in onStop.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Pending auto-play is consumed only when the service is stopped, or
     * paused on a different playlist. Example: the service is paused on this playlist and
     * autoPlayTrack is 2. Nothing plays, but the flags are still cleared, so returning to the
     * activity never restarts or switches a session.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }

        // The adapter receives this activity three times, as context, row click listener and
        // context menu listener.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257205));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();

        // Without a service, pending auto-play waits for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                // A playing service is never interrupted. A paused service is taken over only when
                // it holds another playlist.
                if (audioService.isStopped() || 
                        (audioService.isPaused() && !isSame)) {
                    // Not playing or a different Playlist is playing
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(servicePlaylist);                
                if (audioService.isStopped() || 
                        (audioService.isPaused() && !isSame)) {
                    // Not playing or a different Playlist is playing
                    playTrack(0);
                }
                autoPlayFirst = false;                
            }
        }
    }

    /**
     * A named file rather than getPreferences, so the PLAYLIST_MODE and REPEAT_MODE keys are
     * shared with any code that opens the same name.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE); 
        return prefs;
    }

    /**
     * Resolves in order: saved preference, our playlist, the service, then SEQUENTIAL. Example: no
     * preference and no playlist yet, but a connected service. The service's mode is used.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // The stored string must be an exact ShuffleMode name. Enum.valueOf throws
            // IllegalArgumentException for anything else.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // Only reached when nothing is saved, since valueOf never returns null.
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
     * Reads the first fully visible row that saveState stored in the activity's private
     * preferences, with 0 when none is stored.
     */
    private void restoreScroll() {
        int listIndex = 0;
        // getPreferences is private to this activity, unlike the named file of getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index
     * when a playlist exists. Nothing is written until the layout manager exists.
     */
    private void saveState() {
        if (layoutManager != null) {
            // NO_POSITION is -1 in RecyclerView.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no item is completely visible, for example when one row is taller
            // than the list. Position 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Calls name() on playerState, so the playlist must hold a non-null state
                        // here.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tests whether the service holds the same playlist as ours, not whether it is playing. False
     * without a service or a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisOne = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isThisOne = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return isThisOne;
    }

    /**
     * Before Android M no write-settings grant exists, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * blocks ringtone actions.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only mounts and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * With the menu item present, expands its action view, the spinner, and clears the pending
     * flag. Otherwise it sets the flag so onCreateOptionsMenu starts the spinner when the item
     * appears.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a finished operation cannot start
     * a spinner later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Does nothing unless the service holds this playlist. It then refreshes the title when none
     * is cached, the time text, the progress loop and the play and pause buttons.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            // See if the playing item is from THIS playlist
            if (isPlayingThisPlaylist()) {
                // Without a track, the time resets to "0:00", but the buttons are still updated
                // below.
                if (audioService.hasTrack()) {
                    // A title that is already shown is left alone. A null cached view is what
                    // triggers the refresh.
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
        
                    // -1 means the service has no position, and "0:00" is shown.
                    int position = audioService.getPosition();
                    setTimeText((position != -1) ?
                            TimeFormatter.format(position) : "0:00");
        
                    // update the progress every second while playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop. A loop already posted is
                        // removed first, so only one runs.
                        if (timeCurrent != null) {
                            int delayMilliseconds = 1000;
                            timeCurrent.removeCallbacks(progressUpdater);
                            if (seekBar != null) {
                                seekBar.removeCallbacks(progressUpdater);
                            }
                            timeCurrent.postDelayed(progressUpdater, delayMilliseconds);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
    
                // Runs whether or not a track is loaded.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager through static state and starts SAVE for the same
     * JSON file that loadPlaylistFile reads.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257205.PlaylistManager.action.SAVE",
                null, this, Radio257205_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257205_playlist.json");
        // Must precede startService so the service saves this playlist and not an older one.
        Radio257205_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    // ItemClickListener implementation --------------------------------------

    @Override
    public void onItemClick(int adapterPosition) {
        // RecyclerView reports NO_POSITION as -1, for example for a row that is being removed, and
        // such clicks are ignored.
        if (adapterPosition < 0) {
            return;
        }

        playTrack(adapterPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // end of ItemClickListener implementation -------------------------------

    // ContextMenuListener implementation ------------------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int adapterPosition) {
    	// Rows are added only for a valid position. Track info is added only when the item exists,
    	// and ringtone also needs telephony. Every item carries the adapter position as its id,
    	// which onContextItemSelected reads back.
    	if (playlist != null) {
            if (playlist.isValidIndex(adapterPosition)) {
                AudioItem track = playlist.getItem(adapterPosition);
                if (track != null) {
                    contextMenu.setHeaderTitle(track.title);
                    // The group id selects the action. Order 0 keeps items in insertion order.
                    contextMenu.add(Radio257205.GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone row is hidden on devices without a phone, matching the check in
                // setAsRingtone.
                if (showRingtone && hasTelephony()) {
                    contextMenu.add(Radio257205.GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotification) {
                    contextMenu.add(Radio257205.GROUP_NOTIFICATION, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarm) {
                    contextMenu.add(Radio257205.GROUP_ALARM, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShare) {
                    contextMenu.add(Radio257205.GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share); 
                }
            }
        }
    }

    // end of ContextMenuListener implementation -----------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. Other results go straight to super.
        switch (requestCode) {

            case ACTION_MANAGE_WRITE_SETTINGS_REQUEST:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    // The ringtone flow continues only if a request is still pending. Both fields
                    // are -1 when the user backed out earlier. Without the grant, the pending
                    // request is dropped.
                    if ((this.requestCode != -1) && (this.trackPosition != -1)) {
                        requestRingtonePermission(this.requestCode, this.trackPosition);
                    }
                } else {
                    this.requestCode = -1;
                    this.trackPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands our playlist to the service and starts at the playlist's current index, or 0
        // without a playlist. Pause and stop need a connected service. Prev and next either
        // command the service or only move the local selection. Shuffle toggles between its two
        // modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
        if (v != null) {
            // Get the interesting view ID
            int viewId = v.getId();
            // View ids are compared with if-else rather than switch. Resource ids are not
            // compile-time constants in library modules.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Give the Service our Playlist and play
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Example: after next moved the selection to row 3 while stopped, play starts
                    // row 3.
                    serviceIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {                	
                    // Send a "Pause" intent to the player Service
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {                
                    // Send a "Stop" intent to the player Service to stop playback
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // If the player is not running, just move the selected item pointer back
                if (isPlayingThisPlaylist()) { // Play the Previous Item    
                    // Send a "Previous" intent to the player Service
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    // isPlayingThisPlaylist is true only with a non-null audioService, so the
                    // service calls above are reached only when it exists.
                    startService(intent);
                } else {
                    // While stopped, the previous button only moves the selection.
                    // notifyDataSetChanged redraws the highlight.
                    if (playlist != null) { // Select the Previous Item
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // If the player is not running, just advance the selected item pointer
                if (isPlayingThisPlaylist()) { // Play the Next Item    
                    // Send a "Next" intent to the player Service
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) { // Select the Next Item
                        // MANUAL marks the advance as user-driven for the playlist's advance
                        // logic.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Reads preferences first, so the toggle follows the saved mode even before a
                // playlist exists.
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ID we set on the menu items was the adapter position of the item
        Intent intent = null;
        String msg = null;
        boolean handled = false;
        // The item id is the adapter position set by onCreateItemContextMenu. -1 passes the item
        // to super, as does any unknown group.
        int adapterPosition = item.getItemId();
        if (adapterPosition != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Track info only stores the track and shows the progress dialog. onPrepareDialog
                // starts the fetch.
                case GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(adapterPosition);
                        if (track != null) {
                            // Allow the progress spinner dialog to be cancelled
                            pendingTrack = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (showRingtone) {
                        // Two steps: write-settings access first, then storage.
                        // requestWriteSettingsPermission comes back through onActivityResult into
                        // requestRingtonePermission.
                        if (canWriteSettings()) {
                            // Settings changes to ringtone are allowed
                            requestRingtonePermission(RINGTONE_REQUEST, adapterPosition);
                        } else {
                            // Need to ask permission to do Settings changes
                            requestWriteSettingsPermission(RINGTONE_REQUEST, adapterPosition);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (showNotification) {
                        if (canWriteSettings()) {
                            // Settings changes to notification are allowed
                            requestRingtonePermission(NOTIFICATION_REQUEST, adapterPosition);
                        } else {
                            // Need to ask permission to do Settings changes
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, adapterPosition);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            // Settings changes to alarm are allowed
                            requestRingtonePermission(ALARM_REQUEST, adapterPosition);
                        } else {
                            // Need to ask permission to do Settings changes
                            requestWriteSettingsPermission(ALARM_REQUEST, adapterPosition);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (showShare) {
                        // Uses the selected row's text, not the service's. An empty result falls
                        // back to the listening_to string with the app name.
                        String nowPlayingText = "";
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(adapterPosition);
                            if (selectedItem != null) {
                                nowPlayingText = getNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                            getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));                                
                                }
                                // A plain text ACTION_SEND with no chooser. The platform picks the
                                // handler.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                msg = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            msg = getString(R.string.error_no_playlist);
                        }
                        if (msg != null) {
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_FIRST:
                    // Queues the download together with a PendingIntent that asks AudioService to
                    // play the row when it finishes. That intent carries the row index, player
                    // type, playlist id, manager action prefix, optional title and a nested
                    // PendingIntent that reloads the JSON playlist.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(adapterPosition);
                        // Live streams and non-downloadable tracks are ignored without any
                        // message.
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Queue an auto-play request to run after the download finishes
                            int requestCode = RequestCodes.next();
                            // Captured now, so the play request points at the playlist shown when
                            // the item was chosen.
                            Playlist autoPlayPlaylist = playlist;
                            String trackTitle = track.title;
                            Intent autoPlayIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", adapterPosition);
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                            if (autoPlayPlaylist != null) {
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257205_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.TITLE", trackTitle);
                            }
                            // The nested load intent lets the receiver reload the playlist from
                            // the JSON file by itself.
                            Intent loadIntent = Radio257205_PlaylistManager.newLoadIntent(this, "Radio257205_playlist.json");
                            // Each PendingIntent takes its own value from RequestCodes.next().
                            // PendingIntents with equal intents and equal request codes are one
                            // and the same, so distinct codes keep queued requests apart.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            // Flags 0 means that, if an equal PendingIntent already exists, it is
                            // returned as it is rather than updated.
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service takes the request through enqueueDownload.
                                // Otherwise an intent starts the service with FROM_URI, AUTOPLAY
                                // true and the PendingIntent as extras.
                                if (cacheService != null) {
                                    // Queue the Track for download and queue an AutoPlay request
                                    String episodeId = track.uri;
                                    cacheService.enqueueDownload(episodeId, false, true, autoPlayPendingIntent);
                                } else {
                                    // Start the download and queue an AutoPlay request
                                    Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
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
                case GROUP_DOWNLOAD:            	
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(adapterPosition);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // With no bound service, a start intent with AUTOPLAY false creates
                            // the service and begins the download.
                            if (cacheService == null) {
                                // The service hasn't been created yet
                                intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                // Just start the download
                                cacheService.startDownload(track.uri);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service. Without one, nothing happens.
                    if ((this.playlist != null) && (cacheService != null)) {
                        AudioItem track = this.playlist.getItem(adapterPosition);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both play groups play the row through playTrack.
                case GROUP_PLAY:
                case GROUP_PLAY_STREAM:
                    playTrack(adapterPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    // Pause and stop act only on the row the service is currently on in this
                    // playlist, so tapping another row's item cannot pause the track that is
                    // playing.
                    if ((audioService != null) && (this.playlist != null)
                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrent(adapterPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_STOP:
                    if ((audioService != null) && (this.playlist != null)
                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrent(adapterPosition)) {
                        // Send a "Stop" intent to the player Service to stop playback
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_CANCEL:
                    // Resets the row's progress. On the service's current row, the service
                    // position is reset too. The cache record goes to 0 whenever a cache service
                    // is bound.
                    if ((audioService != null) && (this.playlist != null)) {
                    	boolean itemChanged = false;
                    	if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrent(adapterPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(this.playlist.getItemKey(adapterPosition), 0);
                            }
                            itemChanged = true;
                    	} else if (cacheService != null) {
                            // The item key, not the uri, identifies the progress record.
                            cacheService.setItemProgress(this.playlist.getItemKey(adapterPosition), 0);
                    		itemChanged = true;
                    	}
                    	// Rows are redrawn only when something was reset.
                    	if (itemChanged) {
		                    RecyclerView.Adapter adapter = recycler.getAdapter();
		                    if (adapter != null) {
		                        adapter.notifyDataSetChanged();
		                    }
                    	}
                    }
                    break;
                // Deletes the cached file for the row, through a DELETE start intent when no cache
                // service is bound.
                case GROUP_DELETE:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(adapterPosition);
                        if (track != null) {
                            if (cacheService == null) {
                                // The service hasn't been created yet
                                intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                // Just start the deletion
                                cacheService.deleteCache(track.uri);
                            }
                        }
                    }
                    break;
                // Groups with no handler here go to super, which sets handled.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, and the layout views looked up below depend on it.
        super.onCreate(savedInstanceState);
        // Needed before onStart registers receivers.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257205_activity_title);

        // The radio controls layout goes into the stub. NO_ID keeps the inflated root's own id. If
        // inflation returns nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The fields are still null on a fresh instance. The lookups cache the buttons for
        // updatePlayButtons.
        if (playButton == null) {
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

        // setHasFixedSize tells RecyclerView that content changes do not alter the list's own
        // size.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // True if track info is being shown or fetched
        boolean trackInfoActive;
        // Restores the dialog, status text, spinner and expandable flags saved by
        // onSaveInstanceState, using the same keys. A saved pendingTrack also counts as active
        // track info.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Example: recreated while the progress dialog was up. pendingTrack is non-null,
            // trackInfoActive becomes true, and the playlist load below then passes 0.
            if (pendingTrack != null) {
                trackInfoActive = true;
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
            // refreshSpinning is restored so onCreateOptionsMenu can start the spinner again.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so only an explicit track index triggers auto-play.
        autoPlayFirst = false;

        // When the manager is already loading, the answer will arrive by broadcast, so no second
        // request is made.
        if (!Radio257205_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257205_track_types,
                    R.array.Radio257205_track_files);
            // An expandable playlist is loaded from the JSON file. The result comes back through
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload a playlist file up to one day old unless track info is being restored
                loadPlaylistFile(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Built from the resource arrays. The playlist exists at once, so refreshAdapter
                // can fill the list before any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257205/radio_playlist_964184_650123_257205";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio257205_track_files,
                        R.array.Radio257205_track_titles,
                        R.array.Radio257205_track_descriptions,
                        R.array.Radio257205_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The service is usually not connected yet. Pending auto-play then waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // After recreation, the flags come from instance state instead of being computed
            // again.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257205_track_types, R.array.Radio257205_track_files);
            }
            // Resumes the spinner for an expansion that is still running. It is recorded as
            // pending until the menu exists.
            if (Radio257205_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The default display is queried through WindowManager.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme color until onToolbarSwatchReady supplies a swatch color.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and reused until removeDialog. Per-show content
        // therefore belongs in onPrepareDialog.
        switch (id) {
            // The view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder
                        builder = new AlertDialog.Builder(this);
                builder = builder
                        .setCancelable(true)
                        .setView(trackInfoView);
                // OK and cancel both clear the flag, so the dialog is not restored after
                // recreation.
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            // An indeterminate spinner shown while metadata is fetched.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next request builds a
                // fresh one. The handler acts only while a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is forced into the toolbar when enabled and removed otherwise. Refresh
        // is kept only for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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

        // Caching the item lets startRefreshSpinner expand its action view later.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner(); // now that refreshItem isn't null...
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The task is cancelled so its callback does not reach a destroyed activity. The pending
        // track and service reference are dropped with it.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handlers that set handled stop here. The two shuffle items leave it false, so super also
        // receives them.
        int id = item.getItemId();
        boolean handled = false;
        // Only shows a toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            saveState();
            expandPlaylist();
            handled = true;

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String shareText = "";
            // Prefers what the service is playing. The no_track placeholder is not shared, but a
            // shareable uri is still appended. Without a service track, it uses the playlist's
            // current item, and an empty result falls back to the app name.
            if ((audioService != null) && audioService.hasTrack()) {
                // Share what the Service is playing
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if ((currentTrack != null) && currentTrack.hasShareableUri()) {
                    if (shareText.length() > 0 ) {
                        shareText += " ";
                    }
                    shareText += currentTrack.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Share what is in the selected Playlist
                AudioItem currentTrack = playlist.getCurrentItem();
                // getNowPlayingText already wraps the text in listening_to.
                shareText = getNowPlayingText(currentTrack);
            }
            // Example: no service track and no selection gives "" here, so the app name text is
            // shared.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));                                
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Send a "Stop" intent to the player Service to stop playback
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Scroll and player state are saved on every pause, so restoreScroll finds them after any
        // return.
        super.onPause();
        saveState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For track info it fills each section, showing heading, divider
        // and text when the value is non-empty and hiding all three otherwise. For the progress
        // dialog it picks and starts the fetch task.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View line;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the flag is false, for example when the dialog was closed before a
                // recreation.
                if (showingTrackInfo && (trackInfoView != null)) {                
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }

                    // Artist, album and year are blanked by showTrackInfo, so these sections are
                    // hidden after a fresh fetch. Restored values can still show them.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {                    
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
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {                    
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
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {                    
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
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {                    
                        if (heading != null) { 
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) { 
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) { 
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
    
                            // Scrolling is posted so it runs after layout, when the description's
                            // height is known. The saved offset then applies, and it is 0 for a
                            // new dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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

            case DIALOG_GETTING_TRACK_INFO:
                // No pendingTrack, for example after the state was lost, gives a no_track toast
                // instead of a fetch.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // A live stream gets its info from the stream metadata,
                    // anything else from the media file itself.
                    if (track.type.isLiveStream()) {
                        // A live stream gets a StreamInfoTask only when its uri is new by
                        // isNewBadHtml. Otherwise the dialog opens at once without stream data.
                        if (isNewBadHtml(track.uri)) {
                            pendingTrack = track;
                            // The listener receives this activity and the track.
                            Radio257205ResultListener callback = new Radio257205ResultListener(this, track);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;

                            // Now start the Async task
                            streamTask.execute(new String[] { track.uri });
                        } else {
                            // Show the track info without stream metadata
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    } else {
                        // Not a live stream
                        pendingTrack = track;
                        // One callback serves both the asset and the remote task.
                        Radio257205TrackInfoCallback callback = new Radio257205TrackInfoCallback(this, track);
                        // Asset files are opened through AssetManager. Other tracks go to the
                        // remote task by uri.
                        if (track.isAsset()) {
                            // An asset
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                // Find the filename we need to use
                                String fileName = track.uri;
                                // Example: folder "f" and uri "a.mp3" open "f/a.mp3". A null or
                                // empty folder uses the uri alone.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws IOException for a missing asset, and so does a
                                // compressed asset, since openFd needs uncompressed data.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException ioe) {
                                // Unable to open asset file descriptor
                                ioe.printStackTrace();
                                // On failure the task and pending fields are cleared, and the
                                // dialog opens without metadata.
                                metadataTask = null;
                                pendingTrack = null;                                
                                if (handler != null) {
                                    // Display on UI thread
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(track, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else { // not an asset
                            // A remote file
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            metadataTask = remoteTask;
                            // Now start the Async task
                            remoteTask.execute(new String[] { track.uri });
                        }
                    }
                } else {
                    // The toast is posted to the handler rather than shown during dialog
                    // preparation.
                    if (handler != null) {
                        // Display on UI thread
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Radio257205.this,
                                        R.string.no_track, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Each code maps to its RingtoneManager type. An empty grant array, as a cancelled request
        // returns, or a denial leaves the sound unset.
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                // Only the first result is checked, because each request asks for one permission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;                
            }
            case NOTIFICATION_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;                
            }
            case ALARM_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;                
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for every code, including those passed to super, so no pending ringtone request
        // survives a result.
        this.requestCode = -1;
        this.trackPosition = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart. Ads are reset first.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            // EXPANDED expands again from the resources. SAVED reloads the file up to a day old.
            // Any other status leaves the current playlist as it is.
            PlaylistStatus status = Radio257205_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L); // one day in msecs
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
        // Marks the instance as being retained across a configuration change. onPause clears the
        // flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here matches a read in onCreate.
        super.onSaveInstanceState(outState);
        // pendingTrack is saved only while a fetch is pending. onCreate treats a present value as
        // active track info.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing. Otherwise the last
        // stored offset stands.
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
        // Saves whether a spinner is still pending, so the next instance's menu can start it.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so preference changes apply after returning.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while bound or while a bind is pending. playTrack may also have
        // issued one.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The START action and the PLAYER_TYPE extra go with the bind intent.
                Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
     
        // Each receiver is registered only when its field is null, so a repeated onStart does not
        // register it twice.
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // A constructor never returns null, so this test always passes.
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        // The actions carry this playlist's prefix, so other playlists' managers are not heard.
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Status, download, delete and load broadcasts all redraw the rows.
        if (cacheReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, broadcastFilter);
        }

        // audioService may still hold its reference from before onStop, so the UI can refresh
        // before the new connection arrives.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        // Saves the playlist file unless the manager is busy, so a running load or expand is not
        // raced.
        super.onStop();
        if (playlistExpandable &&
                !Radio257205_PlaylistManager.isBusy(this)) {
            savePlaylistFile();
        }

        // Cancelling here keeps a pass from touching the services after unbinding.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also clears bindRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // cacheService keeps its reference after unbinding. Code that tests it for null still sees
        // it as set.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and its field set to null, so onStart registers a fresh
        // one.
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop is posted again by updateNowPlayingUi after a restart.
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The blinker is started again from onServiceConnected after a restart.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrent != null) {
            timeCurrent.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped and looked up again after restart. A null trackTitle also makes
        // updateNowPlayingUi refresh the title.
        trackTitle = null;
        seekBar = null;

        // Also clears a pending spin, so a restart does not show a stale spinner.
        stopRefreshSpinner();
    }
    
    /**
     * Registered for the cache's status change, downloaded, deleted and loaded broadcasts. The
     * intent contents are not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (recycler != null && recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Brings cache records in line with storage and the player. Saved items stay saved only when
     * their file exists. DOWNLOADED items become saved under the same test, or are reset to NONE
     * otherwise. The result tells onPostExecute whether to redraw.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute. The background pass reads the playlist and both services
         * through it.
         */
        Radio257205 activity;
        @Override
        protected Boolean doInBackground(Object... params) {
            // Becomes true when any cache record was changed, and onPostExecute then redraws the
            // rows.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.cacheService != null)) {
                // Queued downloads are restarted only with a network connection.
                boolean isConnected = NetworkState.isConnected();           
                // With a service there are more steps: QUEUED rows restart when connected, PLAYING
                // or STREAMING rows that are not the service's current track become STOPPED, and
                // the current track takes the service's state. Without a service, only the saved
                // and DOWNLOADED checks run.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // The empty item stands in for the current item when another playlist is
                    // playing.
                    AudioItem currentTrack = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Reads activity.playlist, the field, on each step, not the local copy taken
                    // above.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem testTrack = activity.playlist.getItem(index);
                        if (testTrack != null) {
                            String itemId = testTrack.uri;
                            // Decides whether the record may keep a PLAYING or STREAMING state.
                            boolean isCurrentTrack = testTrack.isSameAs(currentTrack);
                            if (activity.cacheService.isCached(itemId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                                // Example: a saved record whose file was deleted gets saved set to
                                // false. A DOWNLOADED record with its file present becomes saved,
                                // and one without it goes back to NONE. Either DOWNLOADED case
                                // counts as a change.
                                if (cacheItem.saved) {
                                    boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(itemId, false);
                                        changed = true;                                            
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(itemId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the state read before the updates above. A record just
                                // reset to NONE can still match QUEUED or PLAYING below.
                                CacheItem.CacheState state = cacheItem.state;
                                // Only downloadable, non-live tracks are restarted.
                                if (isConnected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (testTrack.isDownloadable()) {
                                        // Re-start any QUEUED items
                                        if (!testTrack.type.isLiveStream()) {
                                            activity.cacheService.startDownload(testTrack.uri);
                                        }
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    // Change the item's status to STOPPED if
                                    // the item isn't actually in progress
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Overrides the record with the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused. A stopped service leaves
                            // the record as it is.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                // Sync its status with what the Service is doing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: only file existence is checked.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem testTrack = activity.playlist.getItem(index);
                        if (testTrack != null) {
                            String itemId = testTrack.uri;
                            if (activity.cacheService.isCached(itemId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                                if (cacheItem.saved) {
                                    boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(itemId, false);
                                        changed = true;                                            
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(itemId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Nothing is redrawn when the pass was cancelled or changed nothing.
            boolean changed = result.booleanValue();
            if (!isCancelled() && changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles state changes, position ticks, now-playing text and errors. Track changes
            // are received but produce no response.
            String action = intent.getAction();
            // Ignore broadcasts if it is none of our business
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                // Update the buttons and statuses
            	String stateStr = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
        		intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlayerState name. Enum.valueOf throws for null
                // or any other string.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button, stops the blinker, zeroes the progress and
                    // sets the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                           seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // seekBar is looked up here, so later position updates can move it.
                    case Stopped:
                        // update UI
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                           seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears the title but keeps the no_track placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // updateNowPlayingUi restarts the one-second progress loop.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // The paused state shows the play button and starts the blinker, which keeps
                    // running until another state or onStop stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            // start the blink timer 
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Show the state of all items
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Runs for every state, so each row's indicator follows the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek indicator and time current text. The BlinkTimer
                // is separate.
            	if (seekBar != null) {
                    // A missing extra reads as 0 and shows as the start position.
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    // Show just the current position
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the track title
                String title = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. New text that arrives while stopped
                // clears the old status unless it is the placeholder.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    // A stopped service keeps an old title from coming back after playback ended.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the old status message
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // Player Service experienced an error trying to play a Track
                String errorStr = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorStr != null) {
                    setTrackTitle(errorStr);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts. Neither action changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Applies PlaylistManager results. Loaded and expanded playlists replace ours and take repeat
     * OFF, the saved shuffle mode and the service's progress. NOT_LOADED starts an expansion.
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed against the old playlist before it is replaced. It is also true when the
            // service holds no playlist, so a first playlist is handed over.
            boolean isPlayingThisPlaylist = (audioService == null) ? false :
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // Read from preferences before the replacement. The new playlist's own mode is not
            // consulted.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if ("com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist lastPlaylist = Radio257205_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // inheritProgress runs before the adapter is filled, so the rows show the
                    // carried-over index and state.
                    inheritProgress(playlist);
                    refreshAdapter();
                    // Saves right after the load, so the file reflects the mode and progress just
                    // applied.
                    savePlaylistFile();

                    // The local flag from before the replacement decides the handover. The method
                    // isPlayingThisPlaylist used below checks the new playlist.
                    if (isPlayingThisPlaylist) {
                         // Give the Playlist to the Service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi(); // sets and starts the progress updates

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlayerState state = audioService.getState();
                            if (state == AudioService.PlayerState.Paused) {
                                // start the blink timer 
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file falls back to expanding from the resources.
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // No save here, since the expand request asked the manager to save after
                // expanding.
                Playlist lastPlaylist = Radio257205_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inheritProgress(playlist);
                    refreshAdapter();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist arrived, so the spinner never keeps running.
                stopRefreshSpinner();
            } else if ("com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.lanlevan.podcast.Radio257205.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must be an exact PlaylistStatus name. Enum.valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as the analytics title.
        String title = getString(R.string.Radio257205_activity_title);
        return title;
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
        // Parent class names come from a string array resource.
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is passed to the shared checker.
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // -1 means the swatch gave no background color, and the controls keep their color. The
        // icon color goes to applyColors in either case.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do when the user leaves the activity
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this activity's layout.
        setContentView(R.layout.audio_main);
    }
}
