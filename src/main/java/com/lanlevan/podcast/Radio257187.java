/*
 * Runs a playlist screen for one radio station. It builds the track list from resource arrays or
 * gets it from Radio257187_PlaylistManager, hands it to the bound AudioService, and mirrors the
 * service's state in the play, pause, time and title views. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers. onStop saves the list, unbinds
 * both services and unregisters every receiver, so the service fields and receivers are live only
 * between those two calls. Playlist results arrive asynchronously: the manager stores the list as
 * its static current playlist and broadcasts, and PlaylistManagerReceiver copies that list into
 * the playlist field and syncs it with the service. Context-menu actions carry the row position as
 * the menu item id, and track info goes through the managed dialog ids, with onPrepareDialog
 * starting the fetch.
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
 * Screen for this station's playlist. It binds to AudioService and AudioCacheService while
 * started, follows local broadcasts from the audio, playlist-manager, ringtone and cache services,
 * and lets the user play, cache, share or set tracks as sounds.
 */
public class Radio257187 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Read by saveScrollPosition, which stores the first fully visible row, and by
     * restoreScrollPosition, which scrolls back to it after the adapter is set or swapped.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up in onCreate without a null check and then used directly in many places. Its
     * adapter is always the PlaylistAdapter created by refreshPlaylistView, which is why several
     * methods cast it.
     */
    protected RecyclerView recyclerView;

    /**
     * Receives the audio service broadcasts registered in onStart: state, position, now-playing
     * text, track change and error. It only updates views when the service's playlist is the same
     * as this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The early return keeps broadcasts about another screen's playlist from changing this
            // screen's buttons, title or time. It also drops every broadcast until the service is
            // bound and a playlist exists.
            if (!isPlayingPlaylist()) return;
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or names no PlayerState
                // constant, so the service must always send a valid state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title comes straight from the service, and the
                            // pause button shows at once, before playback has really started.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Forced visible because stopping the blinker may have left the time
                        // view hidden.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            // A new track starts at zero, so the seek bar and the time text are
                            // reset before any POSITION_CHANGED broadcast arrives.
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop sets the field to null,
                        // and a stop can arrive after the activity restarts.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clearing is skipped when the title already shows the no_track text, so
                        // that message stays visible after a stop.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the once-a-second progress loop. It must run
                        // here because the loop stops rescheduling itself whenever the service is
                        // not playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the time text blinks. The other states stop the blinker
                        // and force the view visible again.
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn, so per-row state shown by
                // PlaylistAdapter follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            // Handle the position change broadcast so that the
            // position display can be updated.
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Both branches format the same SEEK_POSITION extra. The seek bar is only
                    // updated when the layout has one, and the time text is updated either way; a
                    // missing extra reads as 0.
                    int seekPos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos); // set played position in progress bar
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            // Handle the now playing text changed broadcast to update the status line.
            else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track string instead of leaving the title
                // blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If stopped, clear now playing text unless there is no track
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlayerState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            // Handle an error broadcast by showing the error message in the status line.
            else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status-change, downloaded, deleted and loaded
     * actions. It never reads the action, so all four are handled the same way.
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
     * Handles the playlist manager's results. The loaded and expanded lists are not sent in the
     * intent; they are read from Radio257187_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it tests the service
                // against the previous list. A service that has no playlist yet also counts as
                // being on the same list.
                boolean serviceOnSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat mode is always reset to OFF when a list loads, while shuffle comes from
                // getPlaylistMode, which uses the saved preference first.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio257187_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service is synced with the new list before the rows
                    // are rebuilt, and the list is written back through the manager afterwards.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // When the service was on the previous list or on none, it is handed the new
                    // list object here, so the service and the screen share one instance.
                    if (serviceOnSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // After a reload while paused, the blinker starts again, because the view may
                    // have been rebuilt since the Paused broadcast.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, the list is rebuilt from the resource arrays,
                // and the reply arrives later as PLAYLIST_EXPANDED.
                loadExpandedPlaylist();
            } else if ("com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This branch does the same work as PLAYLIST_LOADED, but it does not call
                // savePlaylist, because the EXPAND request already asked the manager to save after
                // expanding.
                boolean serviceOnSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio257187_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (serviceOnSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is collapsed even when the manager returned no list, so a
                // failed expansion does not leave it running.
                hideRefreshAction();
            } else if ("com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusVal = intent.getStringExtra(
						"com.lanlevan.podcast.PlaylistManager.extra.STATUS");
				if (statusVal != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING has an effect
					// here: it stops the refresh spinner, and the other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
					switch (status) {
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
     * Registered for the ringtone service's result and error actions. Both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    private static boolean sAllowInit = true;

    /**
     * Shared by every instance of this activity, and used by isParentReachable with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the toolbar swatch colour given to onToolbarSwatchReady, which paints it on the music
     * controls bar.
     */
    private int barColor;
    /**
     * Holds the last text passed to setTrackTitle. It is saved under "StatusText", restored in
     * onCreate, and compared against the no_track string so that message is not wiped.
     */
    private String statusText;

    // Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Common
    private LocalBroadcastManager broadcastManager;

    // Services
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    // Sync task
    private CacheSyncTask cacheSyncTask;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. playTrack uses
     * it to decide whether to bind again.
     */
    private boolean serviceBound;

    // Constants for permission request requestCode
    private static final int PERMISSION_REQUEST_AS_RINGTONE = 1;
    /**
     * The three sound codes serve both as the requestPermissions request code and as the value
     * kept in pendingRequestCode. REQUEST_WRITE_SETTINGS is only used for the system settings
     * screen result.
     */
    private static final int PERMISSION_REQUEST_AS_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_AS_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids for context menu items. The item id of each entry is the playlist position, which
     * onContextItemSelected reads back as the index.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_2 = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    // Track info
    private View trackInfoView;

    /**
     * The track info fields are filled by showTrackInfo or by the asset-failure path, read by
     * onPrepareDialog, and saved in onSaveInstanceState, so the dialog can be rebuilt after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The AudioItem to get info for or null if not needed
    AudioItem pendingItem;
    // The async task being used if fetching
    MetadataTask trackInfoTask;
    // Source of the last stream whose info lookup came back empty
    volatile String lastBadHtml;
    // The app name string resource, -1 until onCreate reads it
    int appNameResId = -1;

    /**
     * playlistExpandable is true when the resource tracks need the manager to expand them. It
     * decides whether onStop saves and whether onRestart reloads the list.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and clears refreshMenuItem.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * A value of -1 means no sound request is pending. The value lets a request survive the
     * permission dialog and the settings screen round trip.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Comes from the "AutoPlayTrack" intent extra on a fresh launch, where -1 means none.
     * Whichever runs first with both a playlist and a service, onServiceConnected or
     * refreshPlaylistView, uses it up and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Controls
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingCallback;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item. While it is null,
     * showRefreshAction only records progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar; // may be null (not all layouts have one)
    private TextView currentTimeView;
    private TextView trackTitleView;

    // Context menu options
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu keeps the share action always shown with its icon; otherwise
     * the item is removed.
     */
    private boolean shareMenuShown = true;

    // Toast
    private Toast toast = null;

    // Timer for blinking the current position text.
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch-task callbacks
     * run on the UI thread and may touch views and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the time view. A stop can land on the invisible phase, which is why every
     * caller that stops it also forces the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each run reads the service position and posts itself again one second later, but only while
     * the service is playing, so the loop ends by itself after a pause or stop. It posts on the
     * seek bar when there is one and on the time view otherwise, so removal has to cover both
     * views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the text shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position); // set played position in progress bar
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position); // set played position in progress bar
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
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * These starting colours are replaced by applyThemeColor when the toolbar theme attribute
     * resolves or when a text colour is passed in.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private boolean serviceBinding = false; // true if binding to audio player service

    /**
     * Keeps the service and the screen on the same playlist when the service connects, and then
     * handles any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            // The service comes from the binder's serviceRef, which can yield null, hence the null
            // checks that follow.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refresh the user interface elements.
            updatePlaybackUi();
            // A service that reconnects while paused on this list makes the time text blink again,
            // since onStop stopped the blinker.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service holds no tracks, it takes this list and does not start on its own. If
            // it already holds the same list, this screen adopts the service's object, so the
            // current index and state are shared. A different list on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // Decide which playlist to use.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Make sure the adapter has the reference for alternate
                        // playlists.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // Handle track specified in the autoplay intent.
                if (autoPlayTrack >= 0) {
                    // Autoplay waits for the connection because playTrack needs audioService. The
                    // index is consumed here, so refreshPlaylistView will not play it again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // Handle track specified in data if any.
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /** Defines callbacks for audio cache service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
			// The cache is switched to the shared "audio_cache.dat" before the merge-and-delete
			// request that names this screen's own file, so the request runs against the shared
			// cache.
			audioCacheService.switchToCache("audio_cache.dat");

            // Request the cacheService do any necessary file merge and deletes
			audioCacheService.requestMergeAndDelete("Radio257187_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping pendingCallback on disconnect keeps a callback from outliving the binding
            // it was made for.
            cacheBound = false;
            pendingCallback = null;
        }
    };

    private boolean cacheBound = false;

    /**
     * Does nothing unless the service is playing this screen's playlist. It refreshes the title,
     * time, progress loop and buttons from the service's current state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is only fetched when the view reference is null, which happens after
                // playTrack clears it or after onStop. Otherwise broadcasts keep the title
                // current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Starts the once-a-second progress loop only while playing. A loop already
                // posted is removed first, so only one runs.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // The buttons follow isPlaying even when the service has no track, so a stopped
            // service always shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Seeds the manager's static current playlist with an empty list (path, modes, owner class)
     * and then asks the manager to fill it from the four resource arrays. SAVE_AFTER_EXPANDING
     * makes the manager write the result to the JSON file. The reply comes back as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257187.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio257187_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257187/radio_playlist_964184_650123_257187";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // The seed must be stored before startService, because the manager reads the current
        // playlist when it handles EXPAND.
        Radio257187_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257187_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257187_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257187_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257187_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257187_playlist.json");
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		// Starts the refresh spinner, or marks it to start once the menu is built. The expanded or
		// error broadcast collapses it again.
		showRefreshAction();
    }

    /**
     * Asks the manager to read the saved JSON list when it is younger than maxAge milliseconds.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers a full expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257187.PlaylistManager.action.LOAD",
                null, this,
                Radio257187_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257187_playlist.json");
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the current track position.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service list still matches the current field, only the player state is
                // copied. If the service is on a different list altogether, the method returns
                // without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the new list is searched for that item, first by
                    // equality and then by uri, and -1 is used when nothing is found or nothing is
                    // playing.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets rows built from the new list show the real player state
                // before any broadcast arrives.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The service gets 3 as its player type, the same value this screen sends as the
            // PLAYER_TYPE extra.
            audioService.playerType = 3;
        }
    }

    /**
     * Fills the track info fields from the item and, for streams, from the Shoutcast reply, then
     * shows the info dialog. The work is posted to the handler, so it may be called from a task
     * callback. The pending item and task are cleared first, so a later cancel of the progress
     * dialog has nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    // The != test compares references, so only the object returned by
                    // ShoutcastInfo.empty() counts as no data. Example: item "Jazz FM" with song
                    // "Blue" gives the title "Jazz FM", a blank line, then "Blue"; an empty song
                    // title leaves just "Jazz FM".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String NL = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + NL + NL + info.getSongTitle() : item.title;
                        // Five lines are joined with the platform line separator: online or
                        // offline status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top. Only a restored state brings back a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    // Runs on UI thread
    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION, is ignored instead of being
        // passed to playTrack.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Builds the event name.
    private static String getEventName() {
        String titleName = "Radio";
        // "Radio" lower-cased gives "radio_event".
        return titleName.toLowerCase() + "_event";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_TRACK_INFO, position, 0,
							R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry also needs telephony. hasTelephony reports true when the
                    // telephony manager is missing, so only a device reporting PHONE_TYPE_NONE
                    // loses the entry.
                    if (hasTelephony()) {
                        menu.add(MENU_GROUP_RINGTONE, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_GROUP_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Context menu callback, runs on UI thread.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position set when the menu was built. An id of -1 means
        // the item did not come from the row menu, so it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE :
                if (ringtoneAllowed) {
                    // From Android M on, changing system sounds needs the write-settings grant.
                    // Without it, the user is sent to the settings screen, and onActivityResult
                    // retries with the same code and index.
                    if (canWriteSettings()) {
                        applyAsSound(
                                PERMISSION_REQUEST_AS_RINGTONE,
                                index);
                    } else {
                        requestWriteSettings(
                                PERMISSION_REQUEST_AS_RINGTONE,
                                index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND :
                if (notificationAllowed) {
                    if (canWriteSettings() ) {
                        applyAsSound(
                                PERMISSION_REQUEST_AS_NOTIFICATION_SOUND,
                                index);
                    } else {
                        requestWriteSettings(
                                PERMISSION_REQUEST_AS_NOTIFICATION_SOUND,
                                index);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND :
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyAsSound(
                                PERMISSION_REQUEST_AS_ALARM,
                                index);
                    } else {
                        requestWriteSettings(
                            PERMISSION_REQUEST_AS_ALARM,
                            index);
                    }
                }
                break;

            case MENU_GROUP_SHARE :
                if (shareAllowed) {
                    Intent intent = null;
                    String msg;
                    if (playlist != null) {
                        // The share text describes the chosen row, not the playing track. If it
                        // comes out empty, the text falls back to "listening to" plus the app
                        // name.
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null) {
                            msg = buildNowPlayingText(playItem);
                            if (msg.length() == 0) {
                                msg = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Download-and-play builds a PLAY intent for AudioService with the index,
                        // player type, playlist id, manager prefix, title and a PendingIntent that
                        // reloads the saved list. That intent is wrapped in a PendingIntent the
                        // cache can fire when the download finishes. Fresh request codes from
                        // RequestCodes.next keep the two PendingIntents from matching each other
                        // or earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist itemPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.lanlevan.podcast.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                                index);
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE",
                                3);
                        if (itemPlaylist != null) {
                            intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        }
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257187_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257187_PlaylistManager.newLoadIntent(this, "Radio257187_playlist.json");
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, requestCode, intent, 0);

                        if (autoPlayIntent != null) {
                            // When bound, the cache service gets the request directly. Otherwise
                            // the same request is sent as a DOWNLOAD intent with the AUTOPLAY flag
                            // and the PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_CACHE_DOWNLOAD :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items that are not downloadable are skipped silently. The
                    // unbound path sends a DOWNLOAD intent with AUTOPLAY set to false.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_CACHE_CANCEL_DOWNLOAD :
                if (playlist != null) {
                    // Cancel has no intent fallback, so it does nothing while the cache service is
                    // not bound.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_PLAY_TRACK :
            case MENU_GROUP_PLAY_TRACK_2 :
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE_TRACK :
            {
                Intent serviceIntent = null;
                // Pause and stop only act when the service plays this list and the chosen row is
                // its current track. Otherwise the menu choice has no effect but still counts as
                // handled.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
					serviceIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
                }
                if (serviceIntent != null) {
                    startService(serviceIntent);
                }
            }
            break;

            case MENU_GROUP_STOP_TRACK :
            {
                Intent serviceIntent = null;
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
					serviceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
                }
                if (serviceIntent != null) {
                    startService(serviceIntent);
                }
            }
            break;

            case MENU_GROUP_RESET_TRACK :
            {
                boolean changed = false;
                // Progress is reset under playlist.getItemKey(index). When the service plays this
                // list, the track is rewound first.
                if (audioService != null && playlist != null) {
                    // When the row is the service's current track, the player is rewound as well.
                    // The stored progress is zeroed only while the cache service is bound. Rows
                    // are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemKey(index), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemKey(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case MENU_GROUP_CACHE_DELETE :
                if (playlist != null) {
                    // Deletion works with the cache service bound (direct call) or unbound (DELETE
                    // intent). Either way a null item is skipped.
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            deleteIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
					} else {
						AudioItem deleteItem = playlist.getItem(index);
						if (deleteItem != null) {
							audioCacheService.deleteCache(deleteItem.uri);
						}
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO :
            {
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to pick and start the fetch task.
                        pendingItem = infoItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            default :
                return super.onContextItemSelected(item);
        }

        // Every matched group reports true, even when a guard meant nothing was done.
        return true;
    }

    private boolean isPlayingPlaylist() {
        // True only when the bound service holds a playlist that isSamePlaylist accepts as this
        // screen's list. Most UI updates depend on this test.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE from the shared "com.lanlevan.podcast.AudioActivity" preferences.
     * Without a saved value, it uses the screen's playlist mode, then the service's mode, then
     * SEQUENTIAL. valueOf throws if the stored name is no longer a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String modeName = getAppPrefs().getString("PLAYLIST_MODE", null);
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // The mode is written to the service's playlist object and to this screen's, which may be
        // the same instance after a sync. It is then persisted with a synchronous commit, and an
        // optional toast follows.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            // The repeat mode is saved under REPEAT_MODE, but the list builders and loaders in
            // this activity always start at OFF and do not read it back.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and adds the uri when it is
     * shareable; all of it goes into the listening_to string. Example: title "Song", album "A", no
     * artist, year "1999" gives "Song (A, 1999)". An item without a title uses its uri alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                        nowPlayingText += artist;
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

                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The list must be set as the manager's current playlist before SAVE is sent, because the
     * request only names the file and the manager reads the list from that static slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257187.PlaylistManager.action.SAVE",
                null, this,
                Radio257187_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257187_playlist.json");
        Radio257187_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancel) {
        // One listener serves both buttons and switches on the button id. The cancel listener
        // covers back-press and tapping outside the dialog, which reach neither button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead. The player state and current
            // index are written alongside in the activity's private preferences.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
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

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Only the row index is read back. The stored player state and current track are not
            // used here.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Records the request, then checks the storage permission. If it is missing, it either shows a
     * rationale dialog first or asks at once, with the sound code as the request code;
     * onRequestPermissionsResult finishes the job using pendingItemIndex. If granted, the code
     * maps to a RingtoneManager type and the pending values are cleared.
     */
    private void applyAsSound(int what, int index) {
        pendingRequestCode = what;
        pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user

                showConfirmDialog(getString(
                        R.string.file_save_permission_request),

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Do the task now

                                    ActivityCompat.requestPermissions(
                                        Radio257187.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    what);
            }
        } else {
            // A code other than the three sound codes starts nothing but still clears the pending
            // request.
            switch (what) {
                case PERMISSION_REQUEST_AS_RINGTONE:
                    startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_AS_NOTIFICATION_SOUND:
                    startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_AS_ALARM:
                    startRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        int nameResId;

        // Throws for any type other than the three RingtoneManager constants used by this
        // activity.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M the write-settings grant does not exist, so the check reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE reports
        // false.
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    private void requestWriteSettings(final int what, final int index) {
        pendingRequestCode = what;
        pendingItemIndex = index;
        // The positive button opens the system write-settings screen for this package. The result
        // comes back to onActivityResult as REQUEST_WRITE_SETTINGS, where the pending code and
        // index re-enter applyAsSound.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),

            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Do the task now

                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.lanlevan.podcast"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    private static boolean isStorageMounted() {
        // First check the availability of the external storage.
        String extStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only or removed storage makes the sound actions show
        // an error toast.
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return false;
        }

        return true;
    }

    private void startRingtoneService(int index, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for ringtones. Each failure shows its own toast and starts no service.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
                if (item != null) {
                    // Disallow sounds from a live stream.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Disallow ringtone on WiFi device
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist's asset folder and the
                    // RingtoneManager type. Its reply goes to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
                        ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set before the item lookup, so a bad index still moves the
            // list's current position. The item itself comes from the adapter.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            // Nothing plays while the service is unbound. When playing, the service gets this list
            // with autostart off and a play intent with the index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                startService(intent);
                // Force title update to use name of new item
                trackTitleView = null;

                // If the service is not bound yet, the same play intent is used to bind, so
                // onServiceConnected refreshes the UI. Otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The shared Toast is created lazily with empty text, and each call only replaces its
            // text and shows it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257187_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Sets the play and pause buttons to match the playing state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service on another list still shows the play button here, because the state is
        // combined with isPlayingPlaylist. Play and pause are always opposite: one visible, the
        // other gone.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view cannot be found, so it can still be saved and
        // restored.
        statusText = title; // save it so we can restore it later if needed
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void setTimeText(String text) {
        // The view is looked up lazily and then kept. onStop does not clear this reference, unlike
        // the title and seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showRefreshAction() {
		boolean progress;
		// Before the options menu exists, the spinner cannot be expanded, so progressWhenReady is
		// set and onCreateOptionsMenu calls this method again.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		} else {
			progress = true;
		}
		progressWhenReady = progress;
    }

    private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag keeps a later menu rebuild from restarting the spinner.
		progressWhenReady = false;
    }

    private boolean differsFromLastBad(String source) {
        // A null source counts as matching, so no stream fetch is started for an item without a
        // uri.
        return source != null && !source.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // False while the cache service is unbound or the name is empty. Otherwise the service's
        // path for the name is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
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
    protected void onUserLeaveHint() {
    }

    // Override dialogs used by this activity.
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog inflates its own layout, and its OK and cancel actions clear
        // showingTrackInfo. The progress dialog's cancel stops the running fetch task. Both are
        // filled in later by onPrepareDialog.
        Dialog dialog = null;
        switch (id) {
            case SHOW_TRACK_INFO : {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case GETTING_TRACK_INFO : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only tears down when a task is running. When showTrackInfo
                        // has already cleared the task, the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default : {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call. For the info dialog it fills each section from the
        // trackInfo fields; for the progress dialog it starts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO :
                // Each section's heading, divider and text are shown only when the matching string
                // is non-empty and are otherwise gone. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView)trackInfoView.
                                    findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known, restoring trackInfoScrollY.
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

            case GETTING_TRACK_INFO : {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use a Shoutcast lookup unless the same uri last came back
                    // empty, in which case the dialog opens at once with no stream data.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ResultListener fetchCallback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(ShoutcastInfo metadataInfo) {
                                    // An empty reply stores the uri so the next request skips the
                                    // lookup. Any other reply clears the mark.
                                    lastBadHtml = metadataInfo == ShoutcastInfo.empty() ? item.uri : null;
                                    showTrackInfo(item, metadataInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The empty result that follows keeps the url in lastBadHtml.
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(fetchCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Assets and remote files both report to Radio257187TrackInfoCallback,
                        // built with this activity and the item.
                        TrackInfoCallback fetchCallback = new Radio257187TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask =
                                    new AssetInfoTask(fetchCallback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and source "a.mp3" give "music/a.mp3". A
                                // null or empty folder uses the source as is.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened. The
                                // catch below then shows the dialog with only the item's title and
                                // description.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (final IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(
                                    fetchCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore that saved none, the
                    // progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, so the rebuilt list can return to the same
            // row.
            case R.id.refresh :
                saveScrollPosition();
                loadExpandedPlaylist();
                handled = true;
            	getEventName();
            	getActivityTitleForAnalytics();
                break;

            case R.id.share :
                String msg = "";
                // When the service has a track, the share text uses its now-playing text (unless
                // that is no_track) plus any shareable uri. Otherwise it falls back to the
                // playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // We are playing some track (or stream). First
                    // get the track title if any.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    // Now, if there is a link to the track, get it as well.
                    AudioItem playItem = audioService.getCurrentItem();
                    if (playItem != null && playItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += playItem.uri; // URL
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;

            // The repeat options only count as handled when a playlist exists.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on :
                // The shuffle options leave handled false, so the base class also receives the
                // item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track :
                handled = true;
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                break;

            case R.id.stop :
                if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(),
							null,
							this, audioService.getClass());
					startService(stopIntent);
                }
                handled = true;
            	break;

            default :
                break;
        }

        // Unhandled items, and handled false cases, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS :
                // With the grant now present, the saved request is retried. applyAsSound may still
                // need the storage permission. Without the grant, the request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingItemIndex != -1) {
                        applyAsSound(pendingRequestCode,
                                pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default :
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_AS_RINGTONE : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted and let's use it now

                    startRingtoneService(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case PERMISSION_REQUEST_AS_NOTIFICATION_SOUND : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted and let's use it now

                    startRingtoneService(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSION_REQUEST_AS_ALARM : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted and let's use it now

                    startRingtoneService(pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is only saved while a fetch is outstanding, so onCreate can tell whether to
        // restart it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // exists. Otherwise the last value stays in the field and is not saved.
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

        // Saving the refresh flags lets the recreated activity rebuild the menu the same way
        // without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent(
					"com.lanlevan.podcast.audio.action.START",
					null,
					this, AudioService.class);
			audioIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so a repeated onStart never registers twice.
		if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257187.PlaylistManager.broadcast.ERROR");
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
                    cacheConnection, Context.BIND_AUTO_CREATE);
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
        // The UI is refreshed here as well as on connect, for when the service reference survived
        // from a previous start.
        updatePlaybackUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must be set before onStart, which registers every receiver through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257187_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        View musicControls = null;
        if (musicControlsStub != null) {
            // Assign a layout resource to the stub
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // Set an id for the inflated layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // The stub is replaced by radio_controls. If nothing is inflated, the stub is hidden
            // instead.
            musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Route the buttons to the onClick handler of this activity.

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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name resource id is resolved once and later used for the share fallback text.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Check for saved state
        long maxAge = 86400000;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Autoplay is only read on a fresh launch. A recreated activity does not replay the
        // intent's track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, an expandable list is loaded from the saved file, with max age 0
        // while track info is pending or showing. Otherwise the list is built straight from the
        // resource arrays. If the manager is busy, its broadcast will deliver the list later.
        if (!Radio257187_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257187_track_types,
                    R.array.Radio257187_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : maxAge);
            } else {
				Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257187/radio_playlist_964184_650123_257187";
                builder = builder.addTracks(
                        this,
                        R.array.Radio257187_track_files,
                        R.array.Radio257187_track_titles,
                        R.array.Radio257187_track_descriptions,
                        R.array.Radio257187_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are recomputed from the
                // resource arrays, because there is no saved state to read them from.
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
								R.array.Radio257187_track_types,
                                R.array.Radio257187_track_files);
            }
			if (Radio257187_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
        }

        // Allow the user to control the volume with the device's volume
        // buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad if banner ad is being used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is stored at creation.
            screenRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColor read the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    private int screenRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable list is refreshed: EXPANDED triggers a new
        // expansion, and SAVED reloads the file with the 24-hour limit. Other statuses leave the
        // list alone.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio257187_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // The scroll position is saved on every pause, so restoreScrollPosition has a recent row
        // after reloads.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Radio257187_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared, so the next onStart binds again.
        if (serviceBound) {
			// Unbind
			unbindService(playbackConnection);
			serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
			// Unregister broadcast listener
			broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress loop is removed; onStart and the service reconnect post it again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The blinking stops; it starts again on the service reconnect when still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Clearing these references forces fresh lookups after a restart and makes
        // updatePlaybackUi fetch the title again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and the service reference dropped, so no callback can
        // reach this finished activity through them.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is set to always show twice in a row; the inner block also gives it the
        // share icon.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set. A spinner requested before the
        // menu existed is started now through showRefreshAction.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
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

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found, so only the text colour is applied.
        if (swatchColor != -1) {
			barColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(barColor);
            }
        }
        applyThemeColor(textColor);
    }

    private void applyThemeColor(int color) {
        // With -1, the colour comes from the toolbar theme attribute. If that attribute does not
        // resolve, themeColor keeps its previous value. The accent colour is derived from the same
        // theme, falling back to themeColor.
        if (color == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts get
        // the same colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
	        textView.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void refreshPlaylistView() {
        // The adapter is created once. Later calls hand it the new list, then restore the scroll
        // and handle autoplay.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, // context
                    this,  // ItemClickListener
                    this,  // ContextMenuListener
                    playlist,
					R.layout.audio_list_row_radio257187));
        } else {
            // Change adapter's playlist and have it notify the list
            // when the list changes.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Handle track specified in the autoplay intent.
            if (autoPlayTrack >= 0) {
                // Autoplay runs only while the service is stopped, or is paused on a list that is
                // not the same as this one. The request is consumed either way.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ( audioService.isPaused() &&
                        !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // Handle track specified in data if any.
            else {
                // With no autoplay request, the method ends here. autoPlayPending is already
                // false, so skipping the reset changes nothing.
                if (!autoPlayPending) return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ( audioService.isPaused() &&
                        !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // View.OnClickListener interface callback, runs on UI thread.
    @Override
    public void onClick(View v) {
        // Play hands the service this list and the list's current index, or 0 when there is no
        // list. Pause and stop only need the service to be bound.
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE",
                        3);
				startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next are sent to it. Otherwise only
            // the list's own current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
				startService(new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass()));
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
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
				startService(new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass()));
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved preference.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
            // shows a toast, and a missing playlist counts as OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute both read it
         * without a null check.
         */
        Radio257187 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist syncPlaylist = activity.playlist;
            boolean changed = false;
            if (syncPlaylist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String source = listItem.uri;
                            boolean isCurrent = listItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                                // A record marked downloaded loses the flag when the cached file
                                // is gone.
                                if (cacheItem.saved) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(source, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only while the network is
                                // connected, and never for live streams or items that are not
                                // downloadable.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(listItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record gets STREAMING, PLAYING or PAUSED from
                            // the service. A service that is neither playing nor paused leaves the
                            // record unchanged.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(source, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved flag and the DOWNLOADED state are checked
                    // against the files. Records that already agree are skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String source = listItem.uri;
                            if (activity.audioCacheService.isCached(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                                if (cacheItem.saved) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(source, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the task's Object result, which onPostExecute casts back
            // to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
