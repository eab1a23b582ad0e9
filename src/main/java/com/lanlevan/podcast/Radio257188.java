/*
 * Activity that lists one radio station's tracks in a RecyclerView under a play, pause and stop
 * bar, and drives playback through a bound AudioService. Playlists reach it two ways: built in
 * place from resource arrays, or loaded, expanded and saved by Radio257188_PlaylistManager, with
 * results arriving as local broadcasts. PlaylistManagerReceiver installs each result and hands it
 * to the service with mergeServicePlaylist. AudioServiceReceiver and a one-second ticker keep the
 * title, clock, seek bar and buttons in step with the player. The fields playlist, audioService
 * and cacheService are shared by every handler, and each handler checks them for null. onStart
 * binds both services and registers the receivers, and onStop undoes all of it. Context-menu
 * actions start the track-info dialogs, run a permission chain that ends in setting a ringtone,
 * and queue cache downloads.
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
import java.lang.ref.WeakReference;

/**
 * A radio station's track list with playback controls.
 */
public class Radio257188 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * One file name serves the load, expand and save requests and the deferred load intent in the
     * download-then-play path, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio257188_playlist.json";

    /**
     * Ids for the managed dialogs. showDialog with the progress id also starts the metadata fetch,
     * because onPrepareDialog does that work for it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_AUDIO_FILE_LOADING_PROGRESS = 3;

    /**
     * These three codes do two jobs. They are the permission request codes handed to
     * ActivityCompat.requestPermissions, and they are the values kept in pendingRequestCode.
     * onRequestPermissionsResult and requestStorageAndSet map them to the RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3, so
     * onActivityResult can tell this result from the others.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Sentinels for "no pending request". onActivityResult compares against a literal -1, so these
     * must stay -1 for its check to keep working.
     */
    private static final int REQUEST_CODE_ERROR = -1;
    private static final int INVALID_INDEX = -1;

    /**
     * Bundle keys for onSaveInstanceState and the restore in onCreate. Each key must be written
     * and read under the same name, or that value quietly comes back as its default.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_SHOW_PROGRESS_OPTION = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the activity's own getPreferences file, which outlives the instance-state bundle.
     * savePlaylistState writes all three, and restoreScrollPosition reads back KEY_LIST_INDEX,
     * defaulting to 0.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * One static checker shared by every instance of this screen, and consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the screen shows. It is null until onCreate builds it or a manager broadcast
     * delivers one. On connect it may be replaced by the service's own object when both describe
     * the same playlist.
     */
    private   Playlist playlist;
    /**
     * Result of Playlist.isExpandable. When true, the playlist is loaded, expanded and saved
     * through the manager service. When false, onCreate builds it in place. The value is kept
     * across rotation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Inflated once in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState
     * for the scroll offset of the description.
     */
    private   View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. onPrepareDialog fills the dialog
     * only while it is set, and the bundle carries it so onCreate can choose a zero-age load.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists.
     */
    private   boolean refreshNeeded;
    /**
     * Remembers a refresh-spinner request made before the menu item existed. onCreateOptionsMenu
     * replays it once the item is found.
     */
    private   boolean startProgressWhenReady;
    /**
     * Null while there is no options menu yet or the refresh item was removed. Both spinner
     * methods then only update startProgressWhenReady.
     */
    private   MenuItem refreshMenuItem;
    private   LocalBroadcastManager broadcastManager;
    /**
     * The four receivers are non-null only between onStart and onStop. The null checks in onStart
     * stop a second registration of the same kind.
     */
    private   AudioServiceReceiver audioReceiver;
    private   SetRingtoneReceiver ringtoneReceiver;
    private   PlaylistManagerReceiver playlistReceiver;
    private   AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set when cacheConnection connects. Cache actions fall back to startService intents while it
     * is null.
     */
    private   AudioCacheService cacheService;
    private   CacheBinding cacheBinding;
    /**
     * Last text given to setTitleText, even when no title view exists yet. It is saved in the
     * bundle, and it is compared with the no_track string before a stop clears the title.
     */
    private   String statusText;
    /**
     * Control views are looked up lazily on first use, because they come from the ViewStub.
     * titleView and seekBar are nulled in onStop so the next use fetches them again.
     */
    private   ImageButton playButton;
    private   ImageButton pauseButton;
    private   ImageButton stopButton;
    private   SeekBar seekBar;
    private   TextView timeView;
    private   TextView titleView;
    /**
     * One Toast is reused, so a quick series of shuffle or repeat taps replaces the text shown
     * instead of queueing toasts.
     */
    private   Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarTheme, which onCreate calls with -1.
     */
    private   int toolbarColor = 0xDFFFFFFF;
    private   int toolbarTextColor = 0xDFFFFFFF;
    private   int swatchColor;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested covers the gap between
     * bindService and that callback, so onStart does not bind twice. onStop clears both after
     * unbinding.
     */
    private   boolean serviceBound = false;
    private   boolean bindRequested = false;
    private   boolean cacheBound;
    /**
     * When true, refreshPlaylistAdapter or the connection callback starts track 0. onCreate starts
     * it false, and each path that plays clears it.
     */
    private   boolean playOnStart;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
     * Only sharing starts enabled.
     */
    private   boolean ringtoneAllowed = false;
    private   boolean notificationAllowed = false;
    private   boolean alarmAllowed = false;
    private   boolean shareAllowed = true;
    private   boolean shareVisible = true;
    private   boolean blinkState = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause. Android calls the
     * retain method after onStop, so it only marks a teardown for a configuration change.
     */
    private   boolean retaining;
    /**
     * Created with the activity, so it runs on the main thread. Task callbacks post their dialog
     * work through it.
     */
    private   final Handler handler = new Handler();
    private   int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, and -1 means none. It is used
     * once, by refreshPlaylistAdapter or the service connection, and then reset.
     */
    private   int autoPlayTrack = -1;
    /**
     * These carry a ringtone, notification or alarm request across the permission dialogs and the
     * system settings screen. Every outcome resets them to -1.
     */
    private   int pendingRequestCode = -1;
    private   int pendingTrackIndex = -1;
    /**
     * String resource of the app name, used in share text when no track text is available. It is
     * resolved in onCreate while still -1.
     */
    int fallbackTextRes = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private   PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Cancelled and dropped in onStop.
     */
    private SyncTask syncTask;

    /**
     * A bridge between the user interface and the interface to
     * the audio playback / streaming service.
     */
    private AudioService audioService;

    /**
     * Code that runs every second to update the user interface with the
     * status of the audio playing or streaming.
     */
    private Runnable progressTicker = new Runnable() {
        // The ticker reads the player position and reposts itself only while the service reports
        // playing, so a pause or stop ends the loop by itself. It posts on the seek bar when there
        // is one, otherwise on the clock view.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the player has none. The seek bar still gets -1,
                    // which ProgressBar clamps to its minimum, and the clock shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // onStop removes this callback from both views, and syncPlaybackUi removes it
                    // before reposting. Without that, two loops could run at once.
                    if (audioService.isPlaying()) {
                        /**
                         * Update the seek bar every second, so the user can see the player's
                         * position in the audio.
                         */
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        /**
                         * Update the time text every second.
                         */
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Code that runs to blink the clock of the player once it is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the clock's visibility. blinkState starts false, so the first tick hides
        // the clock, the second shows it, and so on.
        @Override
        public void run() {
            // The clock may not have been looked up yet. In that case the tick does nothing and
            // blinkState is left unchanged.
            if (timeView != null) {
                timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Receives information from the audio playing or streaming service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns the service's broadcasts into UI changes. Every action is ignored while the
         * service holds a different playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Without this gate, a track playing from another screen's playlist would drive this
            // screen's buttons, clock and title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // State names come from AudioService.PlayerState, and Enum.valueOf throws on a null or
            // unknown name. So the service must always send a valid state extra.
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Playing:
                        // Playing restarts the ticker through syncPlaybackUi. It also stops the
                        // blinker and forces the clock visible, because the blink may have left it
                        // hidden.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last position on the clock and blinks it. onStop and the
                    // Playing, Preparing and Stopped branches stop the blinker again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Preparing already shows the pause button and resets the seek bar and clock
                    // to zero, so the new track starts from 0:00 before its first position update.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so the view is fetched again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless the title is the no_track notice, which
                        // is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change rebinds all rows, so each row is drawn again from the current
                // playlist and player state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                // Seeks and position reports move the seek bar and clock at once, without waiting
                // for the next ticker pass.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked when the player is stopped and the title is not already the no_track
                // notice. So a stopped player shows an empty title rather than an old track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            }
            else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A null message leaves the title as it was.
                String msg = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Receives information from the audio (pre)caching service.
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
     * Receives status messages from the "set ringtone" service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives status messages from the playlist downloading or reading service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED install the manager's current
         * playlist, NOT_LOADED falls back to expanding from resources, and an expand error stops
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanlevan.podcast.Radio257188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced. It compares the
                // service's playlist with the one about to be dropped, and after the swap it would
                // compare against the new list.
                final boolean refreshPlaylist = audioService != null &&
                                                (audioService.getPlaylist() == null ||
                                                 audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always starts with repeat OFF, while shuffle keeps the stored
                // preference from getPlaylistMode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The manager passes its result through a static holder rather than the intent. So
                // this reads whatever playlist it last set.
                Playlist newPlaylist = Radio257188_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The field has just been set to newPlaylist. mergeServicePlaylist therefore
                    // sees the same object in both places, and it keeps the service's current
                    // track when the lists match.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist, now carrying the modes and any merged position, is
                    // written back to the same file.
                    savePlaylist();
                    // The service receives the new object again when it had no playlist, or when
                    // its playlist matched the one just replaced.
                    if (refreshPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After a swap the controls follow the service again, and a paused player gets
                    // its blinking clock back.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.lanlevan.podcast.Radio257188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be read, so the playlist is built afresh from the
                // resource arrays.
                loadDefaultPlaylist();
                return;
            }
            else if ("com.lanlevan.podcast.Radio257188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as LOADED, without an explicit save. The expand intent from
                // loadDefaultPlaylist already carries SAVE_AFTER_EXPANDING true.
                final boolean refreshPlaylist = audioService != null &&
                                                (audioService.getPlaylist() == null ||
                                                 audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio257188_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (refreshPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshProgress();
                return;
            }
            else if ("com.lanlevan.podcast.Radio257188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lanlevan.podcast.Radio257188.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING acts, by stopping the spinner, and any other status is ignored.
                String statusString = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track
     * and player state when both playlists hold the same tracks.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service had no playlist, the
        // new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // This checks the field, not the argument. Both callers assign the field first, so
                // these are the same object. When they match, the index repair is skipped and only
                // the player state is copied.
                if (!oldPlaylist.matches(playlist)) {
                    // A service busy with an unrelated playlist keeps it. The return also skips
                    // setPlaylist below.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current track is located in the new list. The old current
                    // index is kept when it still names the service's item. Otherwise the item is
                    // searched for by identity, then by uri. Example: old index -1 and the service
                    // item sits at 6 in the new list, so the new current index becomes 6.
                    int iPos = oldPlaylist.getCurrentIndex();
                    if (iPos == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(iPos), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            iPos = newPlaylist.indexOf(item);
                            if (iPos == -1) {
                                iPos = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            iPos = -1;
                        }
                    }
                    // An index of -1 or one out of range is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(iPos)) {
                        newPlaylist.setCurrentIndex(iPos);
                    }
                }
                // Copying the player state lets savePlaylistState record what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Menu item code.
     */
    private static final int CONTEXT_MENU_RINGTONE                 = 1;
    /**
     * Group ids for the context menu. The item id of every entry is the track index, which is how
     * onContextItemSelected knows the row. The cache ids below are handled there too.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND       = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND              = 3;
    private static final int CONTEXT_MENU_SHARE                    = 4;
    private static final int CONTEXT_MENU_TRACK_INFO               = 6;
    // Downloads the track, then plays it
    private static final int CONTEXT_MENU_CACHE_START              = 11;
    /**
     * The download, cancel, pause, stop, reset and delete ids act on the track in the row through
     * cacheService or the audio service.
     */
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD           = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL             = 13;
    // Starts playback
    private static final int CONTEXT_MENU_CACHE_PLAY               = 14;
    private static final int CONTEXT_MENU_CACHE_PLAY_PAUSED        = 15;
    // Pauses playback of the current track
    private static final int CONTEXT_MENU_CACHE_PAUSE              = 16;
    // Stops playback of the current track
    private static final int CONTEXT_MENU_CACHE_STOP               = 17;
    // Resets the playback position of the track
    private static final int CONTEXT_MENU_CACHE_RESET              = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE             = 19;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Indicate whether the action bar must be enabled or not.
     * */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Indicate if the parent activity can be reached or not.
     */
    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed through to the shared checker unchanged.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // These class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Get a string that can be used by analytics to differentiate between different
     * screens in your application.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics screen name is the same string the toolbar shows.
        return getString(R.string.Radio257188_activity_title);
    }

    /**
     * Get a string that can be used by analytics to differentiate between different
     * categories of activities in your application.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The mode is written to the screen's playlist, to the service's playlist and to the
     * preferences. Those two playlists can be the same object after a connect. The preference is
     * what getPlaylistMode reads first, so it wins for every later load. commit writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options-menu callers pass null, so they change the mode without a toast, while the
        // shuffle indicator shows one.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service is told through setRepeatMode. Only the screen's playlist field is set directly.
     * The mode is stored under REPEAT_MODE, but loads and expansions still reset repeat to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * First step of the ringtone chain on Android M and up. The request is parked, and the dialog
     * asks to open the system write-settings screen. The result returns through onActivityResult
     * with CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsAccess(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(msg,
                             new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                     // Both dialog buttons share this listener. Any button other
                                     // than positive, and a cancel by the back key, drops the
                                     // parked request.
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             // The data uri names this app's package, so the
                                             // settings screen opens on this app's switch.
                                             intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                             startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                                             return;

                                         default:
                                             pendingRequestCode = REQUEST_CODE_ERROR;
                                             pendingTrackIndex = INVALID_INDEX;
                                             return;
                                     }
                                 }},
                             new DialogInterface.OnCancelListener() {
                                 public void onCancel(DialogInterface dialog) {
                                     pendingRequestCode = REQUEST_CODE_ERROR;
                                     pendingTrackIndex = INVALID_INDEX;
                                 }});
    }

    /**
     * Second step of the ringtone chain: the storage permission. With it granted, the track is set
     * at once. Otherwise the request code goes to the permission system, and
     * onRequestPermissionsResult finishes the job. Example: ringtone for track 5 with storage
     * granted calls setTrackAs(5, TYPE_RINGTONE) and clears the pending pair.
     */
    private void requestStorageAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when Android says an explanation is due. Its
            // positive button requests with pendingRequestCode, which equals requestCode here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int which) {
                                             switch (which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     ActivityCompat.requestPermissions(Radio257188.this,
                                                             new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                             pendingRequestCode);
                                                     return;

                                                 default:
                                                     pendingRequestCode = REQUEST_CODE_ERROR;
                                                     pendingTrackIndex = INVALID_INDEX;
                                                     return;
                                             }
                                         }},
                                     new DialogInterface.OnCancelListener() {
                                         public void onCancel(DialogInterface dialog) {
                                             pendingRequestCode = REQUEST_CODE_ERROR;
                                             pendingTrackIndex = INVALID_INDEX;
                                         }});
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // An unknown code sets nothing, but the pending pair is still cleared below.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST_CODE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = REQUEST_CODE_ERROR;
            pendingTrackIndex = INVALID_INDEX;
        }
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME, passing maxAge as MAX_AGE_MILLISECS. The answer
     * arrives as a LOADED or NOT_LOADED broadcast. Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257188.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Radio257188_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * State of the track-info dialogs. pendingItem is the track whose info is being fetched. It is
     * saved in the bundle, so a rotation starts the fetch again through onPrepareDialog. infoTask
     * is the running fetch, cancelled on dialog cancel or destroy.
     */
    AudioItem pendingItem;
    MetadataTask infoTask;
    /**
     * Texts shown by the track-info dialog. They are filled in showTrackInfo and kept in the
     * bundle with the description's scroll offset.
     */
    String trackInfoTitle;
    String trackShoutcast;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;
    int    trackInfoScrollY;
    /**
     * Volatile, so a value stored by one thread is seen by any other. isNewBadHtml is true only
     * for a non-null argument that differs from this field.
     */
    volatile String lastBadHtml;
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    void showTrackInfo(final AudioItem   item,
                               final ShoutcastInfo info)
    {
        // The fetch is over once info arrives, so these references go before the dialog is shown.
        infoTask = null;
        pendingItem = null;
        /**
         * Showing the dialog box must be run in the UI thread.
         */
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_AUDIO_FILE_LOADING_PROGRESS);
                    String shoutcastInfo;
                    // ShoutcastInfo.empty() is compared by reference. Only the exact empty
                    // instance, as passed by LoadFailedRunnable and onPrepareDialog, counts as "no
                    // stream info".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        /**
                         * Set any properties of the shoutcast info.
                         */
                        String eol = System.getProperty("line.separator");
                        // The song title goes under the track title after a blank line. Example:
                        // track "Station" and song "Tune" give "Station", an empty line, then
                        // "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines are built: online or offline from a non-zero status, current
                        // and unique listeners, peak, maximum, and bitrate. The last line has no
                        // line break after it.
                        StringBuilder shoutcastText = new StringBuilder();
                        shoutcastText.append(getString(
                                info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)).append(eol);
                        shoutcastText.append(getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)).append(eol);
                        shoutcastText.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners)).append(eol);
                        shoutcastText.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners)).append(eol);
                        shoutcastText.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        shoutcastInfo = shoutcastText.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackShoutcast = shoutcastInfo;
                    // Artist, album and year stay empty here, so onPrepareDialog hides those three
                    // sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new dialog opens at the top of the description. Only a restored dialog
                    // uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A callback for the task that gets the track info.
     */
    private static class MetadataCallback
    {
        /**
         * A weak reference lets a destroyed activity be collected while the fetch runs. If it is
         * gone, get returns null and the result is dropped.
         */
        private final WeakReference<Radio257188> reference;
        private final AudioItem item;

        MetadataCallback(Radio257188 activity, AudioItem item) {
            super();
            this.reference = new WeakReference<>(activity);
            this.item = item;
        }

        /**
         * When no stream info came back, the html is stored, the progress dialog closed and
         * pendingItem cleared. LoadFailedRunnable then shows the dialog with the track's own text.
         */
        public void pageLoaded(String html, ShoutcastInfo shoutcastInfo) {
            Radio257188 activity = reference.get();
            if (activity != null) {
                if (shoutcastInfo != null) {
                    activity.showTrackInfo(item, shoutcastInfo);
                }
                else {
                    activity.lastBadHtml = html;
                    activity.removeDialog(DIALOG_AUDIO_FILE_LOADING_PROGRESS);
                    activity.pendingItem = null;
                    if (activity.handler != null) {
                        activity.handler.post(new LoadFailedRunnable(activity, item));
                    }
                }
            }
        }
    }

    /**
     * A callback for the task that gets the stream info.
     */
    private static class StreamInfoCallback
    {
        private final WeakReference<Radio257188> reference;
        private final AudioItem item;

        StreamInfoCallback(Radio257188 activity, AudioItem item) {
            super();
            this.reference = new WeakReference<>(activity);
            this.item = item;
        }

        /**
         * Same handling as MetadataCallback, for the stream-info fetch.
         */
        public void infoReceived(String html, ShoutcastInfo shoutcastInfo) {
            Radio257188 activity = reference.get();
            if (activity != null) {
                if (shoutcastInfo != null) {
                    activity.showTrackInfo(item, shoutcastInfo);
                }
                else {
                    activity.lastBadHtml = html;
                    activity.removeDialog(DIALOG_AUDIO_FILE_LOADING_PROGRESS);
                    activity.pendingItem = null;
                    if (activity.handler != null) {
                        activity.handler.post(new LoadFailedRunnable(activity, item));
                    }
                }
            }
        }
    }

    /**
     * Shows the basic track info when its metadata could not be read.
     */
    private static class LoadFailedRunnable implements Runnable {
        /**
         * Held weakly for the same reason as the callbacks. It shows the title-and-description
         * dialog by passing the empty info instance.
         */
        private final WeakReference<Radio257188> reference;
        private final AudioItem item;

        LoadFailedRunnable(Radio257188 activity, AudioItem item) {
            this.reference = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Radio257188 activity = reference.get();
            if (activity != null) {
                activity.showTrackInfo(item, ShoutcastInfo.empty());
            }
        }
    }

    /**
     * Closes the progress dialog when there is no track to get info for.
     */
    private static class NoTrackRunnable implements Runnable {
        /**
         * Posted when the progress dialog opens with no pendingItem. It closes the dialog and
         * reports that the track could not be read.
         */
        private final WeakReference<Radio257188> reference;

        NoTrackRunnable(Radio257188 activity) {
            this.reference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Radio257188 activity = reference.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_AUDIO_FILE_LOADING_PROGRESS);
                Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Start playing the track with the specified index.
     *
     * @param trackIndex Index of track to play
     */
    private void playTrack(int trackIndex) {
        // The playlist's cursor moves first, so the service receives the list already pointing at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The item comes from the adapter, and nothing is sent without both it and a service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // With auto-start off, only the explicit play intent below starts the track.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping titleView makes the next syncPlaybackUi set the title from the service,
            // because it only sets it when the view is null.
            titleView = null;
            // The same play intent is used for binding when the service is not bound yet. The
            // connection callback then syncs the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * The argument is the playing flag. The pause button shows only while playing and
     * while the service is on this playlist. In every other case the play button shows, so exactly
     * one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        // The buttons live in the controls inflated from the ViewStub, so they are fetched on
        // first use.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        // Each granted request sets the parked track with the matching type. A refusal, or a
        // cancelled request with empty results, sets nothing.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared after every result, including the codes passed to super.
        pendingRequestCode = REQUEST_CODE_ERROR;
        pendingTrackIndex = INVALID_INDEX;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If access was granted and a request is parked,
        // the chain moves on to the storage permission. Otherwise the request is dropped.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = REQUEST_CODE_ERROR;
                pendingTrackIndex = INVALID_INDEX;
            }
        }
        // super receives every result, including this screen's own code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Retrieves the shared preferences that hold the playlist and repeat modes.
     */
    private SharedPreferences getPrefs() {
        // A fixed, app-private preferences file, so the stored shuffle and repeat modes apply to
        // any screen that opens the same name.
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the shuffle mode for new playlists.
     *
     * @return The stored shuffle mode, or the current one when none is stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        // The stored mode wins. If there is none, the order is the screen's playlist, then the
        // service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
        // throw.
        String stored = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (stored != null) {
            mode = Playlist.ShuffleMode.valueOf(stored);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // The first fully visible row saved by savePlaylistState, or 0 when nothing was saved.
            int scrollIndex = settings.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) while the list is empty or not laid out is stored as 0, so the
            // restore scrolls to the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            /**
             * Remember where the user was in the playlist, and the state and position of
             * the current track.
             */
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // The track index and player state are written only when a playlist exists.
                    // The scroll index is written every time.
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return true if and only if the player and the playlist are set to play back the same file
     */
    private boolean isPlayingCurrentPlaylist() {
        // This same-playlist test gates every broadcast in AudioServiceReceiver, syncPlaybackUi,
        // the pause button and the prev and next routing.
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install, so older devices skip the
        // settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // Checks if the device is not a Wi-Fi only device
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE blocks the ringtone
        // option.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Check whether the external storage is mounted.
     *
     * @return True if the storage is mounted.  False otherwise.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        // Only the three RingtoneManager types have names. Any other type throws, and the callers
        // in this class pass only these three.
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
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private void setTrackAs(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
        // not a ringtone on a device without telephony. The first failure shows a long toast and
        // nothing is sent.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                                 playlist.getItem(trackIndex) :
                                 null;
                if (item != null) {
                    // A live stream has no file to copy, so it cannot become a ringtone,
                    // notification or alarm.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                          getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        /*
                         * Start setting the ringtone, notification, or alarm sound.
                         */
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, its playlist folder and the ringtone
                        // type.
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        // And this tells it what type of ringtone to set
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                              getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void refreshPlaylistAdapter() {
        // A recycler that has not been created yet leaves nothing to refresh.
        if (recycler == null) {
            return;
        }
        // The first call creates the adapter, with this activity as context and as both listeners.
        // Later calls only swap its playlist, so the view keeps its adapter.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio257188));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll restore runs after every refresh, so a reloaded list returns to the saved
        // row.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // A requested track is played only when the service is stopped, or paused on another
            // playlist. It is consumed either way. Example: track 3 requested while paused on this
            // playlist is not played, so the paused track is kept.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!playOnStart) {
                // Without a request this returns early, and playOnStart stays false.
                return;
            }
            else {
                // Track 0 follows the same stopped-or-paused-elsewhere rule as the requested
                // track.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            playOnStart = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the screen's playlist to the service and starts its current index. It
            // uses 0 when there is no playlist, and player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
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
                // When the service is on this playlist, it moves tracks itself. Otherwise only the
                // local cursor moves and the rows redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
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
                    // Next works like previous, moving the local cursor with the MANUAL advance
                    // reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the effective mode through getPlaylistMode, so it flips
                // whatever the stored preference says.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ?
                                             playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager is fetched before onStart, which registers every receiver through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257188_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no room.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop are wired here. Each leads to onClick.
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

        // The layout must contain the recycler, because it is used without a null check here and
        // in many handlers.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (fallbackTextRes == -1) {
            fallbackTextRes = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // trackInfoPending is true when a track-info dialog was showing or a fetch was running.
        // Either way the playlist load below asks for a zero age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7HTML);
            // A fetch interrupted by rotation is restored here, and onPrepareDialog starts it
            // again when the managed dialog is shown.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The saved status text goes back into the title straight away, before the service
            // reconnects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_SHOW_PROGRESS_OPTION);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not auto-play the same
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        /**
         * Start the playlist manager service to load the playlist.
         */
        playOnStart = false;
        // When no load is running, the path is chosen here: an expandable playlist is loaded from
        // the file, and a fixed one is built from the resource arrays. When a load is already
        // running, its broadcast will deliver the playlist.
        if (!Radio257188_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257188_track_types,
                    R.array.Radio257188_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is 24 hours, or 0 while a track-info dialog is open or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path is used in loadDefaultPlaylist, so both builds describe the same
                // playlist.
                builder.path = "Radio257188/radio_playlist_964184_650123_257188";
                Playlist.PlaylistBuilder tracksBuilder = builder
                        .addTracks(this,
                            R.array.Radio257188_track_files,
                            R.array.Radio257188_track_titles,
                            R.array.Radio257188_track_descriptions,
                            R.array.Radio257188_track_types);
                // The built-in playlist takes the stored shuffle mode, repeat OFF and this class
                // as owner, like the manager's shell in loadDefaultPlaylist.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            /**
             * If state was not retained from a prior activity, ask the question
             * of whether the playlist is expandable to see if we may need to enable
             * the refresh menu option.
             */
            if (savedInstanceState == null) {
                // With a restored bundle these flags already hold their saved values, so they are
                // recomputed only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio257188_track_types,
                            R.array.Radio257188_track_files);
                refreshNeeded = playlistExpandable;
            }
            /**
             * If the playlist IS expanding, start the refresh progress in the option menu.
             */
            if (Radio257188_PlaylistManager.isExpanding(this)) {
                // A manager still expanding from an earlier instance gets its spinner back. If the
                // menu is not built yet, the request waits in startProgressWhenReady.
                startRefreshProgress();
            }
        }

        /*
         * All volume change controls should adjust music volume.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad fills the layout's ad container, and onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    private void applyToolbarTheme(int argb) {
        // -1 is the "use the theme" marker. Since -1 is also opaque white as ARGB, a caller
        // passing exactly opaque white gets the theme color instead.
        if (argb == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                // The base color is the text color of a context themed with toolbar_theme. It
                // stays at the field's previous value if the attribute does not resolve.
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else {
            toolbarColor = argb;
        }
        // The text color starts as the base color and becomes the theme's accent for it when
        // toolbar_theme resolves.
        toolbarTextColor = toolbarColor;

        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor =
                ThemeUtils.getAccentColor(
                        ThemeUtils.getThemedContext(this, theme),
                        toolbarColor);
        }

        // The play, pause and stop icons, the title and the clock are all tinted with the base
        // color.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
        // -1 means no swatch, and the control bar keeps its background.
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;

            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(swatchColor);
            }
        }
        // The text color runs through applyToolbarTheme, where -1 again means the theme's own
        // color.
        applyToolbarTheme(textRgb);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // Managed dialogs are created once per id and reused until removeDialog. So this view
            // stays the one onPrepareDialog fills and onSaveInstanceState reads.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             // Clearing the flag on OK or cancel stops a rotation from bringing
                             // the dialog back.
                             showingTrackInfo = false;
                         }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Indeterminate wait dialog. Cancelling it stops the running fetch and removes the
            // dialog, so the next showDialog builds a fresh one.
            case DIALOG_AUDIO_FILE_LOADING_PROGRESS:
                ProgressDialog showProgress = new ProgressDialog(this);
                dialog = showProgress;
                showProgress.setMessage(getString(R.string.getting_track_info));
                showProgress.setIndeterminate(true);
                showProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        /**
                         * User cancelled the show progress dialog.
                         */
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_AUDIO_FILE_LOADING_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills in the track info dialog, or starts getting the info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showTrackInfo has set the fields and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                     trackInfoTitle :
                                     getString(R.string.track_has_no_title));
                    }
                    // Each section shows its heading, rule and text only when its text is
                    // non-empty, and hides all three otherwise. The album, year, stream-info and
                    // description sections below follow the same pattern.
                    View head = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout. Before layout the view
                            // has no height to scroll within.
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
                    }
                    else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_AUDIO_FILE_LOADING_PROGRESS:
                // Each showing of the progress dialog starts a fetch for pendingItem. That
                // includes the re-show after rotation, which restores pendingItem from the bundle.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream uri that differs from the last stored html value starts a
                        // StreamInfoTask. Otherwise the dialog opens at once with the empty info.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            Radio257188ResultListener callback = new Radio257188ResultListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            /**
                             * Error getting the stream info.
                             */
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Radio257188TrackInfoCallback callback = new Radio257188TrackInfoCallback(this, item);
                        // A track that is not an asset is read by RemoteInfoTask from its uri. An
                        // asset is opened from the app's assets.
                        if (!item.isAsset()) {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when set. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // dialog opens with the track's own title and description.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new LoadFailedRunnable(this, item));
                                }
                            }
                        }
                    }
                }
                else if (handler != null) {
                    // No pending item means nothing to fetch. The posted runnable closes the
                    // dialog and shows a toast.
                    handler.post(new NoTrackRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Save the activity state upon destruction.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a fetch is running, so onCreate reads null for "none".
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD7HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is taken only while the dialog is showing. Otherwise no offset is
        // stored and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        // The spinner, refresh and expandable flags go with the rest, so onCreate and
        // onCreateOptionsMenu see the same menu state after rotation.
        outState.putBoolean(KEY_SHOW_PROGRESS_OPTION, startProgressWhenReady);
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere takes
        // effect.
        playbackMode = PodcastPreferences.getPlayerType(this);

        /**
         * Start the audio service
         */
        if (!serviceBound && !bindRequested) {
            // The service is bound, not started. BIND_AUTO_CREATE creates it if needed, and
            // audioConnection does the rest.
            bindRequested = true;
            Intent intent = new Intent(
                    "com.lanlevan.podcast.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.lanlevan.podcast.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        /**
         * Set up the receivers
         */
        if (audioReceiver == null) {
            // Receivers are registered with LocalBroadcastManager, so they get only broadcasts
            // sent inside this process.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets intents that carry that category still match these
            // filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist and ringtone receivers below are set up the same way. A null field
            // means not registered.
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
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257188.PlaylistManager.broadcast.ERROR");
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
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Any cache event, whether status change, download, delete or load, redraws the rows
        // through AudioCacheServiceReceiver.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // This does nothing until audioService is set. The connection callback runs it again once
        // the service is bound.
        syncPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving.
        if (playlistExpandable && !Radio257188_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // The flags reset only after an actual unbind, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache service is unbound and the receivers unregistered, in step with what onStart
        // set up.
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

        // The progress ticker is removed; onStart and the service reconnect post it again.
        if (timeView != null) {
            timeView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }

        // The blinking stops; it starts again on the service reconnect when still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }

        // Dropping the cached views makes the next lookups find them again. It also lets
        // syncPlaybackUi refresh the title.
        titleView = null;
        seekBar = null;
        // Collapsing the spinner here also clears startProgressWhenReady.
        stopRefreshProgress();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Scroll position, player state and current track are written on every pause, before any
        // later stop or teardown.
        savePlaylistState();

        // Cleared here, because Android calls onRetainCustomNonConfigurationInstance after onStop,
        // later than this method.
        retaining = false;
    }

    /**
     * Create the Options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned as an action with its icon when visible. Otherwise it is taken out of
        // the menu.
        if (shareVisible) {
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
        // The refresh item is kept only for expandable playlists. A spinner requested earlier
        // starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            // With the item removed, the spinner methods only update startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void showPermissionDialog(
              String message,
              DialogInterface.OnClickListener listener,
              DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons go to the same listener, which tells them apart by its which argument. A
        // back-key cancel goes to cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text and reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTitleText(String titleText) {
        // The text is kept even when the title view is missing, so the saved status stays current.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void syncPlaybackUi() {
        /**
         * Try starting the progress ticker here, in case we have it stopped.
         */
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // Without a track the clock reads 0:00. With one, the clock shows the position and the
            // ticker restarts while playing.
            if (audioService.hasTrack()) {
                // The title is set from the service only when titleView was dropped, after onStop
                // or playTrack. Otherwise the shown title stays.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // A ticker already posted is removed first, so only one runs.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressTicker);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressTicker);
                    }
                    // The ticker always restarts on the clock view. It posts itself back on the
                    // seek bar when one exists.
                    timeView.postDelayed(progressTicker, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            // The buttons follow the player here, and exactly one of play and pause is shown.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String timeText) {
        // The clock view is fetched on first use, after onStop has dropped it, and whenever the
        // receiver needs it.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    final private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs each time the service binds. It syncs the controls, restarts blinking when paused,
        // settles whose playlist wins, then handles any pending auto-play.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference that can return null. Every later
            // use is guarded for that.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null) { blinker.start(); }
            }

            // If the service's playlist is missing or empty, it takes the screen's. If it matches,
            // the screen adopts the service's object, so both share one list. An unrelated service
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist previousPlaylist = audioService.getPlaylist();
                if (previousPlaylist == null || previousPlaylist.size() == 0) {
                    /**
                     * Passes this activity's playlist to the audio service.
                     */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(previousPlaylist)) {
                    /**
                     * Same playlist: use the service's copy.
                     */
                    playlist = previousPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // The adapter switches to the service's object too, so the rows show the
                    // position the service keeps.
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(previousPlaylist);
                    }
                }
                // Here a pending track plays unconditionally. refreshPlaylistAdapter instead
                // checks whether the player is stopped or busy elsewhere.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                }
                else if (playOnStart) {
                    playTrack(0);
                    playOnStart = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    final private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the cache switches to the shared "audio_cache.dat". requestMergeAndDelete is
        // asked to fold in this screen's own "Radio257188_cache.dat".
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio257188_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // cacheService is kept. Its handlers may still call it after a disconnect.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This handles all of the menu item selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
        // them. The repeat cases count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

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

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String trackInfo = "";
                // While the service has a track, the text is "listening to" the now-playing text,
                // with the track's uri appended when it is shareable. Without one, the screen's
                // current item is described through buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        trackInfo =
                                getString(R.string.listening_to,
                                          nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        String addr = audioItem.uri;
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo = trackInfo + addr;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackInfo = buildNowPlayingText(audioItem);
                }
                // If no text was built, for example a track with a blank now-playing text and no
                // shareable uri, the text names the app instead.
                if (trackInfo.length() == 0) {
                    trackInfo =
                            getString(R.string.listening_to,
                                      AppUtils.getAppName(this, fallbackTextRes));
                }
                // A plain-text ACTION_SEND with no chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt from resources, so
                // refreshPlaylistAdapter can restore it afterwards.
                savePlaylistState();
                loadDefaultPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * For example, title "Song", album "A", artist "B" and no year give "Song (A, B)",
     * followed by a space and the uri when it is shareable. Without a title only the uri is used.
     * The result always goes through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null && audioItem.title != null &&
                audioItem.title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            // A part counts only when non-null and non-empty. Present parts are joined by ", " in
            // the order album, artist, year.
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Example: title "Song", no album, artist "B", year "1999" gives "Song (B, 1999)".
            // With none of the three, the title stands alone.
            if (hasAlbum || hasArtist || hasYear) {
                trackInfo = audioItem.title + " (";
                if (hasAlbum) {
                    trackInfo += album;
                    if (hasArtist) {
                        trackInfo += ", " + artist;
                    }
                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                }
                else if (hasArtist) {
                    trackInfo += artist;
                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                }
                else if (hasYear) {
                    trackInfo += year;
                }
                trackInfo += ")";
            }
            else {
                trackInfo = audioItem.title;
            }
            // The uri is appended only when the item reports it shareable.
            if (audioItem.hasShareableUri()) {
                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
                trackInfo = trackInfo + audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null &&
                audioItem.uri.length() > 0) {
            // Without a title, the uri is used even if it is not shareable. A null item or one
            // without a uri leaves an empty string, which still goes through listening_to.
            trackInfo = audioItem.uri;
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Start playing the tapped track.
     *
     * @param trackIndex Index of track to play
     */
    @Override
    public void onItemClick(int trackIndex) {
        // A negative index from the adapter is ignored.
        if (trackIndex < 0) {
            return;
        }
        else {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index or a missing playlist leaves the menu empty. The track-info entry needs
        // the item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action. An id of -1
        // goes straight to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = ai;
                            showDialog(DIALOG_AUDIO_FILE_LOADING_PROGRESS);
                        }
                    }
                    return true;

                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        // The chain starts with write-settings access when it is missing, which
                        // leads through onActivityResult to the storage step. Otherwise it goes
                        // straight to the storage step.
                        if (canWriteSettings()) {
                            requestStorageAndSet(RINGTONE_REQUEST_CODE, trackIndex);
                        }
                        else {
                            requestWriteSettingsAccess(RINGTONE_REQUEST_CODE, trackIndex);
                        }
                    }
                    return true;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(NOTIFICATION_SOUND_REQUEST_CODE, trackIndex);
                        }
                        else {
                            requestWriteSettingsAccess(NOTIFICATION_SOUND_REQUEST_CODE, trackIndex);
                        }
                    }
                    return true;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(ALARM_SOUND_REQUEST_CODE, trackIndex);
                        }
                        else {
                            requestWriteSettingsAccess(ALARM_SOUND_REQUEST_CODE, trackIndex);
                        }
                    }
                    return true;

                case CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(trackIndex);
                            if (ai != null) {
                                String trackInfo = buildNowPlayingText(ai);
                                // The length check only applies when buildNowPlayingText produced
                                // an empty string.
                                if (trackInfo.length() == 0) {
                                    trackInfo =
                                            getString(R.string.listening_to,
                                                    AppUtils.getAppName(this,
                                                            fallbackTextRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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
                    return true;

                case CONTEXT_MENU_CACHE_START: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        // Only downloadable tracks that are not live streams can be cached.
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // PendingIntents that differ only in extras match each other. Giving
                            // the play and load intents their own request codes from
                            // RequestCodes.next keeps them from replacing each other.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = ai.title;
                            // The play intent targets AudioService directly with this track,
                            // player type 3, the playlist id, the manager's action prefix and the
                            // title when present. The cache fires it once the download is done.
                            Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY",
                                                           null,
                                                           Radio257188.this,
                                                           AudioService.class);
                            playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                                    trackIndex);
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE",
                                                3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257188_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                            }
                            // A nested PendingIntent lets the player reload this screen's playlist
                            // file through the manager before playing.
                            Intent loadIntent = Radio257188_PlaylistManager
                                    .createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                            Radio257188.this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0);
                            playIntent.putExtra(
                                    "com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                    pendingIntent);
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(
                                            Radio257188.this,
                                            requestCode,
                                            playIntent,
                                            0);
                            if (playPendingIntent != null) {
                                // A bound cache service queues the download directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same play
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(
                                            ai.uri,
                                            false,
                                            true,
                                            playPendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", ai.uri);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.lanlevan.podcast.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // A plain download without auto-play, sent as an intent when the
                            // service is not bound.
                            if (cacheService == null) {
                                Intent cacheIntent =  new Intent(
                                        "com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else {
                                cacheService.startDownload(ai.uri);
                            }
                        }
                    }
                    return true;
                }

                // A cancel needs the bound service. Without it the tap does nothing.
                case CONTEXT_MENU_CACHE_CANCEL: {
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    return true;
                }

                // A delete goes straight to the bound service, or through a DELETE intent when it
                // is not bound.
                case CONTEXT_MENU_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            if (cacheService == null) {
                                Intent cacheIntent =
                                    new Intent(
                                        "com.lanlevan.podcast.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
                                                     ai.uri);
                                startService(cacheIntent);
                            }
                            else {
                                cacheService.deleteCache(ai.uri);
                            }
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_CACHE_PLAY:
                case CONTEXT_MENU_CACHE_PLAY_PAUSED: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Pause and stop act only when this row is the service's current track on this
                // playlist. Other rows ignore them.
                case CONTEXT_MENU_CACHE_PAUSE: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }

                case CONTEXT_MENU_CACHE_STOP: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }

                case CONTEXT_MENU_CACHE_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // For the current track, the player position and the stored progress are
                        // both reset. For any other row only the stored progress is zeroed, which
                        // needs the bound cache.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                            refresh = true;
                        }
                        // The rows are redrawn only after a reset actually ran.
                        if (refresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a teardown for a configuration change. onPause clears the flag on the next pause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same container when the base class reports a delayed
        // load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running metadata fetch is cancelled so its callback finds no task. The weak references
        // in the callbacks also let this instance be collected.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on return. An EXPANDED status expands again,
        // SAVED reloads the file with a 24-hour limit, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.reset();
            // AdManager is reset before the status is read.
            PlaylistStatus currentStatus = Radio257188_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                /**
                 * Expand the playlist again.
                 */
                loadDefaultPlaylist();
                return;
            }
            if (currentStatus == PlaylistStatus.SAVED) {
                /**
                 * Load the saved playlist from storage.
                 */
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Start the playlist manager service to expand the playlist from the track resources.
     */
    private void loadDefaultPlaylist() {
        // Sends the EXPAND request. The result comes back as a PLAYLIST_EXPANDED or ERROR
        // broadcast to PlaylistManagerReceiver.
        Intent expandIntent = new Intent(
                "com.lanlevan.podcast.Radio257188.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257188_PlaylistManager.class);
        /**
         * The playlist expansion comes from resources, not intent extras.
         */
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The manager gets a shell built here with the same path, modes and owner as onCreate's
        // build. The tracks come from the resource ids in the intent.
        builder.path = "Radio257188/radio_playlist_964184_650123_257188";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The shell is parked in the manager's static holder before the intent is sent, so the
        // service finds it when it runs.
        Radio257188_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257188_track_files);
        expandIntent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257188_track_titles);
        expandIntent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257188_track_descriptions);
        expandIntent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257188_track_types);
        expandIntent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        expandIntent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // The spinner starts now, or waits in startProgressWhenReady until the menu exists.
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257188.PlaylistManager.action.SAVE",
                null,
                Radio257188.this,
                Radio257188_PlaylistManager.class);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The playlist goes into the manager's static holder before the SAVE intent, so the
        // service saves this list.
        Radio257188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshProgress() {
        // If the item exists, the action view expands now and the flag stays false. If not, the
        // flag asks onCreateOptionsMenu to start it later.
        boolean started = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            started = false;
        }
        startProgressWhenReady = started;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even when there is no menu item to collapse.
        startProgressWhenReady = false;
    }

    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * files and the player. The activity field must be set before execute, since doInBackground
     * uses it without a check.
     */
    final class SyncTask extends AsyncTask
    {
        Radio257188 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The result is true when any record was changed, so onPostExecute redraws the rows
            // only then.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                AudioItem currentItem;
                boolean samePlaylist;
                boolean isCurrent;
                String uri;
                boolean fileExists;
                int i;
                CacheItem.CacheState status;

                // The connection state is read once per run. Queued downloads start only if it was
                // connected at that moment.
                boolean withConnection = NetworkState.isConnected();

                if (activity.audioService != null) {
                    samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist, the current item is the empty item, so no row here
                    // counts as current.
                    currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = activity.playlist.size();
                    // The loop checks isCancelled before each track, so onStop's cancel ends it
                    // between items.
                    for (i = 0; i < nTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isCurrent = item.isSameAs(currentItem);
                            // Only tracks with a cache record are checked against their files and
                            // queue state.
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A saved file stays saved only with the file present. A
                                // downloaded one becomes saved under the same test, and otherwise
                                // goes back to NONE.
                                if (cacheItem.saved) {
                                    fileExists = activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService.getCachedFilePath(cacheItem.fileName))
                                                    .exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService.getCachedFilePath(cacheItem.fileName))
                                                    .exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(
                                                uri,
                                                true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                status = cacheItem.state;
                                // Queued tracks start downloading here when connected. A track
                                // marked playing or streaming that is no longer the service's
                                // current one is marked STOPPED.
                                if (withConnection &&
                                        status == CacheItem.CacheState.QUEUED)
                                {
                                    /*
                                     * Start downloading queued tracks.
                                     */
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This marks the run as changed on
                            // every pass where the player is playing or paused.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(
                                            uri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the saved and downloaded records are checked against
                    // their files. Player states are left alone.
                    int nTracks = activity.playlist.size();
                    for (i = 0; i < nTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    fileExists = activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService.getCachedFilePath(cacheItem.fileName))
                                                    .exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService.getCachedFilePath(cacheItem.fileName))
                                                    .exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(
                                                uri,
                                                true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object param)
        {
            Boolean changed = (Boolean) param;

            // Rows are redrawn only for a run that was not cancelled and changed something, and
            // only while the recycler exists.
            if (!isCancelled() && changed &&
                    activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
