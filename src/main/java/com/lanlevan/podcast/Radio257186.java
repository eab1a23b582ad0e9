/*
 * Drives a radio-station screen: it gets a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by sending intents to a bound AudioService, while a bound
 * AudioCacheService keeps per-track download records. onCreate either builds the playlist straight
 * from resource arrays or asks Radio257186_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver later takes that result, syncs it with the audio service and rebinds the
 * list. onStart binds both services and registers four local broadcast receivers; onStop saves an
 * expandable playlist, unbinds the services and unregisters the receivers, so any service field
 * may be null between those calls. Track-info dialogs, a per-row context menu, the options menu
 * and the control buttons all act on the same playlist and service fields, and the track-info text
 * lives in fields so it can be written to and read back from the saved Bundle.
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
 * One instance serves as the adapter's row-click and context-menu listener and as the click
 * listener of the play, pause and stop buttons, so every callback reaches the same playlist and
 * service fields.
 */
public class Radio257186 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not looked up yet; onCreate fills it once through AppUtils, and the share actions
     * use it to put the app name into the message when nothing better is known.
     */
    int appNameResId = -1;

    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * its field is null, and onStop unregisters it and sets the field back to null, so a second
     * onStart never registers it twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Found in onCreate; several methods read its adapter without checking the view for null, so
     * onCreate must have found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows; it is replaced by the manager's current playlist when a load
     * or expansion finishes, and by the service's own instance in onServiceConnected when both
     * hold the same playlist, so index and state are then shared with the service.
     */
    private Playlist playlist;

    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop set it to null, which makes the next
     * updatePlayerUi rewrite the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText; besides showing the time it is the view the progress
     * ticker is posted on when no seek bar is known, and the view the blinker hides and shows.
     */
    private TextView timeView;
    /**
     * Cleared in onStop and found again on the Stopped state; while it is set, the progress ticker
     * reposts itself on it instead of on timeView.
     */
    private SeekBar seekBar;
    /**
     * The three control buttons are looked up lazily, so updatePlayButtons can run before or after
     * onCreate wired them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Permission request parameters.
    private int permissionRequestType = -1;
    /**
     * -1 means no request is in flight. It is set together with permissionRequestType so that
     * onActivityResult and onRequestPermissionsResult can still tell which track and which sound
     * kind to apply after the user has answered a system screen.
     */
    private int permissionRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * The text most recently passed to setTrackTitle; it is saved in the Bundle and shown again in
     * onCreate, and comparing it with the no_track string decides whether the title is cleared
     * when playback stops.
     */
    private String statusText;
    /**
     * A single Toast is created on first use and then reused, so a new message replaces the one
     * showing instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Cancelled and cleared in onStop so a sync does not run against an activity whose services
     * were unbound.
     */
    private Radio257186.CacheSyncTask cacheSyncTask;

    /**
     * Starting value only; applyThemeColor overwrites themeColor at the end of onCreate and again
     * from onToolbarSwatchReady, and themeAccentColor is then derived from it.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * True when Playlist.isExpandable says the resource tracks need expanding; the playlist then
     * goes through the manager's load and expand actions, is saved in onStop and reloaded in
     * onRestart. Kept in the Bundle because onCreate skips recomputing it while the manager is
     * busy.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set wherever playlistExpandable
     * is found true and restored from the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * Set when an expansion starts before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item itself, and hideRefreshItem clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * setupRecyclerAdapter and onServiceConnected first finds both playlist and service ready
     * consumes it and resets it to -1, so it is tried once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started by the same path as autoPlayTrack; onCreate resets it to false
     * and both consumers clear it after use.
     */
    private boolean playFirstPending;
    /**
     * Keeps onStart from binding the player a second time while a bind is pending; onStop resets
     * it together with playerBound so the next onStart binds again.
     */
    private boolean bindRequested = false;

    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Set by playerConnection on connect and cleared on disconnect or unbind; playTrack binds when
     * it is false.
     */
    private boolean playerBound = false;

    /**
     * Obtained from the binder in onServiceConnected and set to null in onDestroy; it stays set
     * across onStop, so calls made after a restart can reach it before the new bind completes.
     */
    private AudioService audioService;
    /**
     * Guards bindService and unbindService for cacheConnection so each bind gets one unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheBinding cacheBinding;
    /**
     * The refresh menu item; null until onCreateOptionsMenu runs, and also null when the menu
     * drops the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Last background colour from onToolbarSwatchReady, painted on the music controls bar.
     */
    private int toolbarColor;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Toggled on each run of the blinker runnable, so successive runs alternate the time view
     * between visible and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created when the activity is constructed, so it posts onto the main looper; showTrackInfo
     * and the error paths use it to run dialog work from callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; stays -1 when no default display was returned.
     */
    private int initialRotation = -1;

    /**
     * While playback is paused the blinker makes the elapsed time flash. Every place that stops it
     * also sets the view back to VISIBLE, so the time is not left hidden mid-blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // timeView is found lazily and may not exist yet when the blinker first fires.
            if (timeView != null) {
                timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Builds the share text for an item: the title, then the non-empty ones of album, artist and
     * year in parentheses, then the item's URI when it is shareable. Example: title "Show", album
     * empty, artist "Ann", year "1999" gives "Show (Ann, 1999)". Without a title the URI alone is
     * used, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audio) {
        String result = "";
        if (audio != null) {
            String title = audio.title;
            if (title != null && title.length() > 0) {
                String album = audio.album;
                String artist = audio.artist;
                String year = audio.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Add album, artist and/or year to title text, if available.
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = title + " (";

                    // The first present field is written bare and each later one gets a ", "
                    // prefix. Example: album "Live", no artist, year "2001" gives "Live, 2001"
                    // inside the parentheses.
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist)
                            extra += ", " + artist;
                        if (hasYear)
                            extra += ", " + year;
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear)
                            extra += ", " + year;
                    } else if (hasYear) {
                        extra += year;
                    }

                    extra += ")";
                    title = extra;
                }

                // Append the item's URI to the title text, if it has a web URI.
                if (audio.hasShareableUri()) {
                    String uri = audio.uri;
                    if (title.length() > 0)
                        title += " ";
                    title += uri;
                }

                result = title;
            } else {
                String uri = audio.uri;
                if (uri != null && uri.length() > 0)
                    result = audio.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * First stage of setting a sound on Android 6.0 and later: the app must be allowed to change
     * system settings. The track and kind are stored first, because the user leaves for the system
     * settings screen and onActivityResult resumes from these fields.
     */
    private void requestWriteSettingsPermission(int type, int trackNum) {
        permissionRequestType = type;
        permissionRequestTrack = trackNum;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener optionsListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog gives the same listener to both buttons, so the button is told
                // apart here; Cancel clears the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen is opened for this package with request code 50, which
                        // onActivityResult matches; the stored type and track stay set so the
                        // request can continue from there.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        };
        // Back or a touch outside the dialog also drops the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        };
        showConfirmDialog(message, optionsListener, cancelListener);
    }

    /**
     * Second stage: external storage write permission. If it is already granted, the sound is set
     * at once and the request state is cleared; otherwise a rationale dialog or the system prompt
     * is shown, and the permission request code is the type itself (1 ringtone, 2 notification, 3
     * alarm), which is how onRequestPermissionsResult knows which sound kind to apply.
     */
    private void setMediaWithPermission(int type, int trackNum) {
        permissionRequestType = type;
        permissionRequestTrack = trackNum;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before, so an explanation is shown
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener optionsListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestType is still the 1 to 3 value passed in, so
                                // the request code maps back to the sound kind.
                                ActivityCompat.requestPermissions(Radio257186.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                };
                showConfirmDialog(message, optionsListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio257186.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types outside 1 to 3 do nothing and only fall through to the reset below.
            switch (type) {
                case 1:
                    setAudioAs(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Handles the manager service's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the saved shuffle mode, sync it with the audio service and
     * rebind the list; only LOADED saves and refreshes the controls, while EXPANDED collapses the
     * refresh spinner. NOT_LOADED falls back to expanding from resources, and an ERROR carrying
     * ERROR_EXPANDING also collapses the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanlevan.podcast.Radio257186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds the one this screen showed until now, and only then is the new
                // instance handed to the service below.
                boolean playCurrentTrack = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is reset to OFF on every load, while shuffle comes from getPlaylistMode,
                // which prefers the saved PLAYLIST_MODE preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio257186_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();

                    setupRecyclerAdapter();
                    // Writes the freshly loaded playlist back through the manager, which also
                    // becomes its current playlist.
                    savePlaylist();

                    if (playCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    // A paused track of this playlist keeps its time flashing after the reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (timeBlinker != null)
                                timeBlinker.start();
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the tracks are expanded again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257186.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playCurrentTrack = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio257186_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();

                    setupRecyclerAdapter();

                    if (playCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Collapses the spinner whether or not the manager returned a playlist.
                hideRefreshItem();
            } else if ("com.lanlevan.podcast.Radio257186.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257186.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An unrecognised status name makes PlaylistStatus.valueOf throw, so the manager
                // must send one of the enum's names.
                String statusName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Reconciles this screen's playlist with the one the audio service holds. When the service's
     * copy has different content but is the same playlist, the current index is carried over, its
     * player state is copied, and the playlist is handed to the service. When the service holds a
     * different playlist the method returns without touching it. When the service has no playlist,
     * ours is handed over directly.
     */
    private void syncPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    // A different playlist is playing; the service keeps it and this screen's
                    // playlist is not pushed to the service.
                    if (!currentPlaylist.isSamePlaylist(playlist))
                        return;

                    int playlistPosition = currentPlaylist.getCurrentIndex();
                    // The service's own index is kept when it points at the item the service is
                    // playing. Otherwise the item is searched in our playlist, first as the same
                    // item and then by URI. Example: service index 4 but its current item sits at
                    // 2 in our list, so indexOf returns 2 and that becomes the current index; with
                    // no current item the index is -1 and stays unset.
                    if (playlistPosition == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(playlistPosition),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistPosition = playlist.indexOf(currentItem);
                            if (playlistPosition == -1) {
                                playlistPosition = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }

                    // isValidIndex filters out -1 and any index past the end of our, possibly
                    // shorter, playlist.
                    if (playlist.isValidIndex(playlistPosition))
                        playlist.setCurrentIndex(playlistPosition);
                }
                playlist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, so the service then starts out with
            // this screen's playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. When playlist and service both exist it consumes one pending autoplay
     * request, starting the track only if the service is stopped, or paused on some other
     * playlist, so a playing service or a paused track of this playlist is not interrupted.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257186));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the track was not started, so autoplay is attempted once.
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so playFirstPending is left as it is.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Reads the listIndex written by saveScrollState; 0 when nothing was saved. The file from
     * getPreferences is private to this activity class.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPosition);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's player state and current track. commit writes synchronously, so the values
     * are on disk before onPause returns. Nothing is saved while no layout manager exists.
     */
    private void saveScrollState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Asks the manager service to read the saved Radio257186_playlist.json, passing maxAge in
     * milliseconds (callers use 86400000, one day, or 0). The answer arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257186.PlaylistManager.action.LOAD",
                null,
                this,
                Radio257186_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257186_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The save intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist, which therefore has to run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257186.PlaylistManager.action.SAVE",
                null,
                this,
                Radio257186_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257186_playlist.json");
        Radio257186_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager: a playlist is built here with the path, modes and
     * owner class but no tracks, it is registered as the manager's current playlist, and the track
     * resource array ids go along in the intent. SAVE_AFTER_EXPANDING makes the manager save once
     * done, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257186.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257186_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257186/radio_playlist_964184_650123_257186";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // A local variable that shadows the field: this screen's playlist is replaced only when
        // the EXPANDED broadcast arrives.
        Playlist playlist = builder.build();

        Radio257186_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257186_track_files);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257186_track_titles);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257186_track_descriptions);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257186_track_types);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257186_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays expanded until hideRefreshItem runs from the EXPANDED or ERROR
        // handling, or from onStop.
        showRefreshItem();
    }

    /**
     * Clearing startProgressWhenReady stops a later onCreateOptionsMenu from expanding the item
     * again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a menu item yet, the expansion is remembered and onCreateOptionsMenu performs it.
     */
    private void showRefreshItem() {
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Yields "radio_event"; the callers in this class discard the value.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Static nested class holding the activity; posted when the progress dialog is prepared with
     * no track to look up, and it only removes that dialog.
     */
    private static class NoPendingTrackRunnable implements Runnable {
        private final Radio257186 activity;

        NoPendingTrackRunnable(Radio257186 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Posted when the asset's file descriptor cannot be opened, so the info dialog still shows the
     * title and description.
     */
    private static class AssetErrorRunnable implements Runnable {
        private final Radio257186 activity;
        private final AudioItem track;

        AssetErrorRunnable(Radio257186 activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public void run() {
            activity.showTrackInfo(track, ShoutcastInfo.empty());
        }
    }

    /**
     * Result listener for StreamInfoTask; a successful lookup goes straight to showTrackInfo with
     * the station's info.
     */
    private static class StreamInfoCallback implements StreamInfoTask.ResultListener {
        private final Radio257186 activity;
        private final AudioItem item;

        StreamInfoCallback(Radio257186 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String html, int code) {
            // Remember the stream so its status page is not requested again. The task then hands
            // onResult the empty info, which shows the basic track info.
            activity.lastBadHtml = item.uri;
        }
    }

    /**
     * True when the string is non-null and differs from lastBadHtml. Called with a stream URI, so
     * it is false for the stream whose status lookup failed most recently. Example: after a
     * failure on "u1", "u1" gives false and "u2" gives true.
     */
    private boolean hasNewHtml(String html) {
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    // The track-info callbacks Radio257186TrackInfoCallback and Radio257186EmptyInfoRunnable end the lookup with these, as
    // RadioTrackInfoCallback does: no task, no pending track, the dialog scrolled to its top.
    void clearInfoLoadTask() {
        infoLoadTask = null;
    }

    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Result listener for assets and remote files: metadata from the task fills the info fields,
     * the title falls back to the item's own title, the Shoutcast section is cleared, and dialog 2
     * is shown. A failed lookup falls back to the same basic view as a stream without info.
     */
    private static class RadioTrackInfoCallback implements TrackInfoCallback {
        private final Radio257186 activity;

        private final AudioItem item;

        RadioTrackInfoCallback(Radio257186 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo metadata) {
            // Ends the lookup and removes the progress dialog before the info dialog appears.
            activity.infoLoadTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(3);
            String title = metadata.title;
            activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoYear = metadata.year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // New info starts at the top instead of at a scroll offset left from earlier info.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        public void onTrackInfoFailed() {
            activity.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Ends the lookup at once, then posts the dialog work to the main-thread handler, so it can be
     * called from any callback. Info other than ShoutcastInfo.empty() (compared by reference) adds
     * the song title below the station title after two line separators, for example "Station",
     * blank line, "Tune", and fills a five-line status block; otherwise only the title and
     * description remain.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoLoadTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    if (info != null && info != ShoutcastInfo.empty()) {
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + eol + eol + info.getSongTitle()
                                : item.title;
                        trackInfoShoutcast = getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so values from an earlier lookup
                    // are cleared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Makes the index current, takes the item from the adapter, hands the playlist to the service
     * and sends the play intent with TRACK_INDEX. With no item or no service yet nothing is sent;
     * autoplay requests are replayed from onServiceConnected. When not bound, the play intent is
     * also bound, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        AudioItem audio = null;
        // recyclerView is not null-checked here, so this needs the view found in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audio = (AudioItem) adapter.getItem(trackNum);
        }

        if (audio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackNum);
            startService(intent);

            // Forgetting the title view makes updatePlayerUi write the new track's title.
            trackTitleView = null;
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Acts only when the service holds this playlist. It shows the now-playing title if the title
     * view is not cached yet, shows the position, using "0:00" when the service reports -1 or has
     * no track, restarts the one-second ticker while playing, and switches between the play and
     * pause buttons.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                String timeString = "0:00";
                if (currentTime != -1) {
                    timeString = TimeFormatter.format(currentTime);
                }
                setCurrentTimeText(timeString);

                // Starts the once-per-second progress ticker, which keeps rescheduling itself
                // while playback continues. A ticker already posted is removed first, so only one
                // runs.
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressTicker);
                        // The ticker reposts itself on the seek bar whenever one exists, so it has
                        // to be removed there as well for only one copy to run.
                        if (seekBar != null)
                            seekBar.removeCallbacks(progressTicker);
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Background pass that matches each playlist row against its cache record. It clears saved
     * flags whose files are gone, turns DOWNLOADED records into saved or back to NONE depending on
     * the file, starts queued downloads on Wi-Fi, marks stale PLAYING or STREAMING rows STOPPED
     * and mirrors the service's current track state. It returns true when anything changed, so
     * onPostExecute redraws the rows. The activity field is not set by a constructor and must be
     * assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio257186 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Queued downloads are started only when NetworkState.isWifi() reports true at the
                // start of the pass.
                boolean autoDownload = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's item, and every status update
                    // below also requires isActivePlaylist.
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks cancellation before each row, so cancel from onStop ends it
                    // between rows.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem != null) {
                            String fileName = nextItem.uri;
                            boolean isCurrentTrack = nextItem.isSameAs(currentItem);
                            if (activity.cacheService.isCached(fileName)) {
                                CacheItem nextCacheItem = activity.cacheService.getCacheItem(fileName);
                                if (nextCacheItem.saved) {
                                    // A cached entry keeps its flag only while its file exists
                                    // at the cache path.
                                    if (!activity.fileCached(nextCacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(fileName, false);
                                        result = true;
                                    }
                                } else if (nextCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.fileCached(nextCacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // The state comes from the record fetched before the updates
                                // above, so a status just changed in this pass is not seen again
                                // here.
                                CacheItem.CacheState state = nextCacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Live streams and non-downloadable items stay queued.
                                    if (nextItem.isDownloadable() && !nextItem.type.isLiveStream())
                                        activity.cacheService.startDownload(nextItem.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the service's current track of this playlist may stay
                                    // PLAYING or STREAMING; every other row with those states is
                                    // set to STOPPED.
                                    if (!isActivePlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: streaming, playing
                            // from a file, or paused. A stopped service leaves the record as it
                            // is.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-existence checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem != null) {
                            String path = nextItem.uri;
                            if (activity.cacheService.isCached(path)) {
                                CacheItem nextCacheItem = activity.cacheService.getCacheItem(path);
                                if (nextCacheItem.saved) {
                                    if (!activity.fileCached(nextCacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(path, false);
                                        result = true;
                                    }
                                } else if (nextCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.fileCached(nextCacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean dirty) {
            // dirty is a Boolean from doInBackground; a redraw happens only when something changed
            // and the list view exists.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * service's cache path for it; the background sync calls it for each cached row.
     */
    protected boolean fileCached(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Receives the audio service's broadcasts and drops all of them while the service holds some
     * other playlist. STATE_CHANGED resets or refreshes the controls for each state and redraws
     * all rows; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED and ERROR
     * replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw, so the service must send
                // an enum name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
                switch (playerState) {
                    case Stopped:
                        // onStop cleared the seek bar, so it is looked up again before it is reset
                        // to 0.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // When a real status was showing, the title is cleared on stop; the
                        // no_track text is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button at once, with the time
                    // reset to "0:00" until playback reports positions.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last time and makes it flash; the other states stop the
                    // flashing.
                    case Paused:
                        updatePlayButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;
                    default:
                        break;
                }

                // Rows show per-track play state, so every state change redraws them; recyclerView
                // is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Both branches format the same position; only the seek bar update depends on
                    // the view being known.
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                } else {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, incoming text is
                // replaced by "" unless the title currently shows no_track. Example: statusText
                // "Song A", stopped, text "Song B" gives an empty title; with statusText equal to
                // no_track, "Song B" is shown.
                if (title == null || title.length() == 0) {
                    title = Radio257186.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Registered in onStart for SetRingtoneService's result broadcasts.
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
     * The shuffle mode comes from, in order: the PLAYLIST_MODE preference written by
     * setShuffleMode, this screen's playlist, the service, and finally SEQUENTIAL. A stored name
     * that is not an enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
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
     * Both buttons share one listener, which tells OK from Cancel by the which argument; the
     * cancel listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be separate
     * objects, and stores its name under PLAYLIST_MODE so getPlaylistMode returns it next time. A
     * toast shows only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = newMode;
        Playlist currentPlaylist = null;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = newMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String stringValue = newMode.name();
                prefsEditor.putString("PLAYLIST_MODE", stringValue);
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the new mode through setRepeatMode as well as this screen's playlist, and
     * the name is stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the service holds this
     * playlist. Example: playing true while another playlist plays shows play and hides pause.
     */
    private void updatePlayButtons(boolean playing) {
        boolean activePlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (activePlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (activePlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its player state; callers check
     * isPlaying or the state separately.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
     * broadcasts.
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
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        int result = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(result);
    }

    /**
     * Before Android 6.0 no runtime grant is needed, so the result is true; from 6.0 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A device counts as a phone when no TelephonyManager is returned or its phone type is not
     * PHONE_TYPE_NONE; the ringtone entry needs this.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Final stage of setting a sound: it checks mounted storage, a playlist, a valid index, an
     * item that is not a live stream, and a phone for ringtones, showing a long toast for the
     * first check that fails. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type, and reports back through SetRingtoneReceiver's actions.
     */
    private void setAudioAs(int trackNum, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audio = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNum))
                    audio = playlist.getItem(trackNum);
                if (audio == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (audio.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 asks for the toolbar theme's text colour; if the theme attribute is missing, the previous
     * themeColor is kept. The accent is then derived from the toolbar theme with themeColor as
     * input, and themeColor tints the play, pause and stop icons and colours the title and time
     * text.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        themeAccentColor = this.themeColor;
        int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId),
                    this.themeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True while the info dialog (id 2) is open; its OK and cancel handlers clear it, and it is
     * saved so the dialog state can be restored.
     */
    boolean showingTrackInfo;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * The texts dialog 2 shows; written by showTrackInfo or RadioTrackInfoCallback and saved in
     * the Bundle, with empty or null values hiding their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) because onPrepareDialog
     * reads it, and it is saved in the Bundle so onCreate counts a pending lookup as restoring
     * track info.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    MetadataTask infoLoadTask;
    /**
     * URI of the stream whose status lookup failed most recently; hasNewHtml compares against it,
     * and it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * On connect, the service is taken from the binder and the controls are refreshed. A non-empty
     * service playlist that is the same playlist replaces this screen's instance so both share one
     * object, an empty or missing one is given ours, and a different non-empty one is left alone.
     * Then one pending autoplay is played.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            updatePlayerUi();

            // A track of this playlist that is paused keeps its time flashing after a reconnect.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // The service is ready now, so a pending request plays without the
                // stopped-or-paused test that setupRecyclerAdapter applies.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * On connect the cache service is switched to the shared audio_cache.dat, and
     * requestMergeAndDelete is called with this screen's own Radio257186_cache.dat. A disconnect
     * clears the bound flag and the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The binder's service reference is used here without a null check, unlike the player
            // connection.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio257186_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each run reads the position, writes it to the seek bar and the time text ("0:00" when the
     * service reports -1), and while the service is playing reposts itself one second later, on
     * the seek bar when one is known and otherwise on timeView. updatePlayerUi starts it and
     * onStop removes it.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                String timeString = "0:00";
                int currentTime = -1;

                if (seekBar != null) {
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeString = TimeFormatter.format(currentTime);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(timeString);
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                } else {
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        timeString = TimeFormatter.format(currentTime);
                        setCurrentTimeText(timeString);
                    } else {
                        setCurrentTimeText(timeString);
                    }
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Set when a configuration-change instance is retained and cleared on every onPause.
     */
    private boolean retainingInstance;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Radio257186.this.getString(R.string.Radio257186_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no background colour, so only a real swatch repaints the controls bar; the text
     * colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Sets up the controls and list, restores the track-info state from the Bundle, reads a
     * one-time autoplay index from a fresh launch intent, and then obtains the playlist: straight
     * from resources when it needs no expansion, through the manager otherwise. Service binding
     * and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257186_activity_title);

        // The stub becomes the radio controls; with NO_ID as inflated id the inflated root keeps
        // the id it has in radio_controls. If inflation yields nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not depend on item content, so RecyclerView can skip re-measuring
        // itself on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        boolean restoringTrackInfo;
        // A pending lookup counts as restoring track info even when no dialog was showing; the
        // saved status text is shown again at once.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated activity does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // While the manager is idle, an expandable playlist is loaded from its saved JSON and a
        // fixed one is built from the resource arrays here and bound at once. While the manager is
        // busy its result arrives later through PlaylistManagerReceiver.
        if (!Radio257186_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257186_track_types,
                    R.array.Radio257186_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be one day old (86400000 ms) normally; while track info
                // is shown or being restored the max age passed is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257186/radio_playlist_964184_650123_257186";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio257186_track_files,
                        R.array.Radio257186_track_titles,
                        R.array.Radio257186_track_descriptions,
                        R.array.Radio257186_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // A recreated activity already restored both flags from the Bundle, so they are
                // recomputed only on a fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257186_track_types, R.array.Radio257186_track_files);
            }
            // An expansion started before recreation still shows the spinner; it is expanded once
            // the menu exists.
            if (Radio257186_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            initialRotation = defaultDisplay.getRotation();

        // -1 asks applyThemeColor to take the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup task is cancelled with interruption and the pending item and service reference
     * are dropped.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Return from the system write-settings screen (request code 50): with the grant, the stored
     * request goes on to the storage permission stage; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1)
                    setMediaWithPermission(permissionRequestType, permissionRequestTrack);
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position each time the screen leaves the foreground;
        // restoreScrollPosition reads it when the adapter is next set up.
        saveScrollState();

        retainingInstance = false;
    }

    /**
     * Binds the audio service with the START action and player type 3 unless it is bound or a bind
     * is pending, registers the receivers that are not registered, binds the cache service when
     * unbound, and refreshes the controls. updatePlayerUi acts only when audioService is set and
     * holds this playlist.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.lanlevan.podcast.audio.action.START",
                    null,
                    Radio257186.this,
                    AudioService.class);
            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanlevan.podcast.Radio257186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257186.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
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

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all four receivers, stops the ticker and
     * blinker, and forgets views that are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio257186_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset with playerBound so the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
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

        // The progress ticker is removed; onStart and onServiceConnected post it again.
        if (timeView != null)
            timeView.removeCallbacks(progressTicker);
        if (seekBar != null)
            seekBar.removeCallbacks(progressTicker);

        // The blinker is started again from onServiceConnected after a restart.
        if (timeBlinker != null && timeView != null) {
            timeBlinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }

        // Forgetting these makes setTrackTitle and the Stopped handler look them up again after
        // the restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Saves the track-info state so onCreate can put the dialogs back. The scroll offset is read
     * from the live dialog view only while it is showing; otherwise the key is left out and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        // The key LastBad7Html has to match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 3 is an indeterminate "getting track info" spinner whose cancel stops the lookup;
     * dialog 2 is the info dialog built from audio_track_info, where OK and cancel both clear
     * showingTrackInfo. Its content is filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the dialog, so the next showDialog(3) creates
                            // a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * For dialog 2 it fills the title, falling back to track_has_no_title, and shows each
     * section's heading, line and text only for a non-empty value. For dialog 3 it starts the
     * lookup for pendingTrackItem: a live stream uses StreamInfoTask unless it was the last
     * failing stream, an asset is read from the app's assets, and any other item goes to
     * RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String infoTitle = trackInfoTitle;
                        if (infoTitle == null || infoTitle.length() == 0)
                            infoTitle = getString(R.string.track_has_no_title);
                        textView.setText(infoTitle);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is reapplied only in this branch, so a
                            // dialog without a description opens at the top.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Scroll the saved scroll position into view after the text is set.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose status lookup failed last time is not requested again;
                        // the basic info is shown at once.
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            // Stored so that cancelling the spinner or onDestroy can stop the
                            // task.
                            infoLoadTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        RadioTrackInfoCallback callback = new RadioTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoLoadTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set. Example:
                                // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetName = audioFolder + "/" + assetName;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                                assetTask.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoLoadTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // Posted so the spinner is removed after the current showDialog call has
                        // finished.
                        handler.post(new NoPendingTrackRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Negative indices are ignored; the analytics values computed afterwards are discarded.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The share item is kept as an always-visible action with its icon or removed, and the refresh
     * item is kept and remembered only when the playlist needs expanding. An expansion that
     * started before the menu existed is now shown on the item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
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

    /**
     * Refresh saves the scroll position and re-expands the playlist; the shuffle entries leave
     * result false, so the superclass also receives them. Share builds its text from the service's
     * now-playing text and shareable URI, else from the playlist's current item, and finally falls
     * back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio257186.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, name);
                    }
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.hasShareableUri()) {
                        String uri = audio.uri;
                        if (msg.length() > 0)
                            msg += " ";
                        msg += uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    String radioName = AppUtils.getAppName(this, appNameResId);
                    msg = getString(R.string.listening_to, radioName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * For an expandable playlist the manager's saved status decides what happens on return:
     * EXPANDED expands from resources again, SAVED reloads the file with a one-day max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio257186_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Play sends the playlist's current index (0 without a playlist) to the service. Previous and
     * next go through the service when it holds this playlist; otherwise they only move the
     * playlist's cursor and redraw the rows, without playing. The shuffle indicator toggles
     * between the two modes, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        Intent intent = null;

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The service gets the playlist first, so the index refers to this playlist.
                int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackNum);
                intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode oldMode = getPlaylistMode();
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name, unlike getPreferences, whose
     * file belongs to this activity class and holds the scroll state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", MODE_PRIVATE);
    }

    /**
     * statusText is recorded even when the view is not found, so the text still reaches the saved
     * Bundle.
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

    private void setCurrentTimeText(String timeString) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeString);
        }
    }

    /**
     * Codes 1 to 3 come from setMediaWithPermission and name the sound kind; a grant applies it to
     * the stored track, and a denial or an empty result array, as from an interrupted request,
     * does nothing. The stored request is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id selects the action, matching the entries
        // added in onCreateItemContextMenu.
        final int index = item.getItemId();

        // -1 is not a track index, so such items go to the superclass.
        if (index == -1)
            return super.onContextItemSelected(item);

        AudioItem audio = null;
        Intent intent = null;

        switch (item.getGroupId()) {

            // pendingTrackItem must be set before showDialog(3), because onPrepareDialog starts
            // the lookup from it.
            case 6:
                if (playlist != null) {
                    audio = playlist.getItem(index);
                    if (audio != null) {
                        pendingTrackItem = audio;
                        showDialog(3);
                    }
                }
                break;

            // Ringtone, notification and alarm all use the same two stages: system write-settings
            // access first when it is missing, then the storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Shares the selected row's own text rather than the service's current track.
            case 4:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String msg = buildNowPlayingText(selectedItem);
                            if (msg.length() == 0) {
                                String radioName = AppUtils.getAppName(this, appNameResId);
                                msg = getString(R.string.listening_to, radioName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Download followed by playback: a play intent carrying index, player type, playlist
            // id, manager action prefix, title and a PendingIntent that reloads the saved playlist
            // is wrapped in a PendingIntent and given to the cache as its autoplay intent. Each
            // PendingIntent gets its own code from RequestCodes.next(). Without a bound cache
            // service the same request is sent as a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    audio = playlist.getItem(index);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist cachePlaylist = playlist;
                        String title = audio.title;
                        Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null)
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", cachePlaylist.id);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257186_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        Intent loadIntent = Radio257186_PlaylistManager.createLoadIntent(this,
                                "Radio257186_playlist.json");
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audio.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without autoplay, directly when the cache service is bound and through a
            // service intent otherwise; live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    audio = playlist.getItem(index);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(audio.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; nothing is sent otherwise.
            case 13:
                if (playlist != null && cacheService != null) {
                    audio = playlist.getItem(index);
                    if (audio != null) {
                        cacheService.cancelDownload(audio.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause applies only when the row is the current track of the playlist the service
            // holds.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Playback position is reset only for the service's current track of this playlist;
            // the stored cache progress, keyed by getItemKey, is zeroed in both cases when the
            // cache service is bound, and the rows are redrawn to show it.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean dirty = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemKey(index), 0);
                        dirty = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(index), 0);
                        dirty = true;
                    }

                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, through the bound service or else through a DELETE intent.
            case 19:
                if (playlist != null) {
                    audio = playlist.getItem(index);
                    if (audio != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audio.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audio.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Each known group reports the item handled even when its guards skipped the action.
        return true;
    }

    /**
     * Each entry's item id is the track index and its group id the action, which
     * onContextItemSelected decodes. An invalid index leaves the menu empty, the info entry needs
     * an item, and the ringtone entry also needs isPhone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(trackIndex)) {
            AudioItem audio = playlist.getItem(trackIndex);
            if (audio == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(audio.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }

            if (this.ringtoneEnabled && isPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
