/*
 * Shows a radio playlist as a list and drives playback through a bound audio service and downloads
 * through a bound audio cache service. onStart binds both services and registers four local
 * broadcast receivers, and onStop releases them; the receivers turn service state, position,
 * now-playing text, cache changes and playlist-manager results into UI updates. The playlist is
 * either built straight from resource arrays or, when expandable, loaded, expanded and saved as a
 * JSON file by a separate playlist-manager service, which hands results back through its static
 * current playlist plus a broadcast. Commands reach the services as intents built from the
 * service's own action strings, while the shared playlist object is kept in step with the
 * service's copy. Row context menus lead to track-info dialogs filled by background tasks, cache
 * downloads, and, after write-settings and storage permission checks, setting a track as a
 * ringtone, notification or alarm sound.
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
 * The activity is the click listener for the transport buttons and the row-click and context-menu
 * listener for PlaylistAdapter, so taps and long presses on rows come back into onItemClick and
 * onCreateItemContextMenu.
 */
@SuppressWarnings("WeakerAccess")
public class Radio257195 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
     * broadcasts and unregistered in onStop, so it only redraws while the activity is started.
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
     * Listens for the audio service's state, position, now-playing text, track and error
     * broadcasts. Each broadcast is ignored while the service holds a different playlist, so
     * playback started from another screen does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
    
            // isPlayingPlaylist is false when the service, the playlist or a matching playlist is
            // missing, and then nothing on screen changes.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // valueOf throws for a name that is not a PlayerState constant, and for a missing
                // extra, so the state extra must always carry a constant's name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Every state except Paused stops the blink and forces the time label
                        // visible, because the last tick may have left it hidden.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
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
                        // Stopping blanks the title unless it already shows the no-track text,
                        // which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        // Preparing already shows the pause button and resets the position display
                        // to 0:00 for the track being prepared; the title comes from the service's
                        // now-playing text.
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

                }
                // Rows reflect the playing state, so each state change redraws the whole list.
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position extra feeds both the seek bar progress and TimeFormatter; without a
            // seek bar only the time label is updated.
            if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string. A non-empty text that
                // arrives while the service is stopped blanks the title instead, unless the title
                // already shows no-track, in which case the new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(intentAction)) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.ERROR".equals(intentAction)) {
                // Only a non-null message replaces the title; without one the title stays as it
                // was.
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Receives the results of SetRingtoneService; both the success and the error action return
     * without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                return;
            }
            if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(intentAction)) {
                return;
            }
        }
    }

    /**
     * Handles the playlist manager's results. The new playlist is read from the manager's static
     * current playlist rather than from the intent, so this relies on that value holding the
     * result when the broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.lanlevan.podcast.Radio257195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                Playlist newPlaylist;
                boolean isPlaying = true;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // isPlaying ends false when there is no service or the service holds a different,
                // non-null playlist. A service with no playlist still counts as true, so the new
                // playlist is pushed to it below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = false;
                }
                // Repeat and shuffle are read before playlist is replaced, because getPlaylistMode
                // falls back to the current playlist's shuffle mode when no preference is stored.
                repeatMode = getRepeatModeFromPlaylist();
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio257195_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current track and player state onto the new playlist
                    // and hands it to the service when one is bound.
                    syncWithServicePlaylist(playlist);
                    
                    bindPlaylistAdapter();
                    // A freshly loaded playlist is written back at once through the manager's SAVE
                    // action.
                    savePlaylist();
    
                    // Reached with isPlaying true only when a service exists, since isPlaying is
                    // false otherwise.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
    
                    // A service paused on this playlist restarts the time blink after a load, as
                    // onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
                return;
            }

            if ("com.lanlevan.podcast.Radio257195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A failed load falls back to expanding the playlist from the resource arrays,
                // which also starts the refresh spinner.
                expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED, except nothing is saved here, since expandPlaylist
            // already asks the manager to save after expanding, and the playback UI is not
            // refreshed. The spinner stops even when no playlist came back.
            if ("com.lanlevan.podcast.Radio257195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                Playlist newPlaylist;
                boolean isPlaying = true;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = false;
                }
                repeatMode = getRepeatModeFromPlaylist();
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio257195_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    bindPlaylistAdapter();
    
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
                return;
            }

            if ("com.lanlevan.podcast.Radio257195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                return;
            }

            if ("com.lanlevan.podcast.Radio257195.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only ERROR_EXPANDING stops the spinner; other statuses are ignored. valueOf
                // throws for a name that is not a PlaylistStatus constant.
                String value = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Builds the text shared for an item: the title, then artist, album and year in parentheses,
     * joined by commas and skipping empty ones. Example: title "Song", empty artist, album "A",
     * year "1999" gives "Song (A, 1999)". An untitled item uses its URI alone; a null item formats
     * listening_to with an empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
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
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                trackString = title;
                // For a live stream the URI follows the title after one space, so the shared text
                // includes the stream address.
                if (item.type.isLiveStream()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackString = item.uri;
                }
            }
        }
                
        return getString(R.string.listening_to, trackString);
    }

    /**
     * -1 until onCreate resolves the string resource of the app's name, used in shared text.
     */
    int appNameResId = -1;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the background of the player
     * controls.
     */
    int toolbarColor;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * The track-info dialog's contents. showTrackInfo fills them, onPrepareDialog copies them into
     * the views, and onSaveInstanceState with onCreate carries them across recreation so the
     * dialog can be rebuilt with the same text and scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the getting-info dialog is active; onCreate
     * treats a restored non-null value as showing track info.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * A live-stream URI equal to this skips the stream-info fetch in onPrepareDialog. It is
     * volatile so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. Then the
     * playlist arrives through the manager's broadcasts, onStop saves it, and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service exist; onServiceConnected and
     * bindPlaylistAdapter each clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * True while the result dialog is up; the dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private static boolean enabled = true;
    /**
     * The menu group and row waiting for a permission answer, -1 meaning none. Every grant,
     * refusal and cancel path resets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * object when isSamePlaylist matches, after which both sides work on one instance, so changes
     * such as the current index are shared.
     */
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Both are overwritten by applyToolbarColor from the swatch or toolbar theme before the
     * controls are tinted.
     */
    private int textColor = -536870913;
    private int controlTint = -536870913;
    /**
     * serviceStartRequested keeps onStart from binding a second time while a bind is still
     * pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    
    /**
     * Taken from the binder in onServiceConnected; null before that and after onDestroy. Most
     * commands skip their work while it is null.
     */
    private AudioService audioService;
    
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the checks below allow for it
            // yielding null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Title, time and buttons are refreshed as soon as the service state can be read.
            updatePlaybackUi();
            // A paused service makes the time blink, also after onStop stopped the blink.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            
            // Adopt the service's playlist if it matches ours; otherwise hand ours to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives our playlist without auto-start. A matching one
                // replaces our playlist object so both share one instance, and the adapter is
                // switched to it. A different, non-empty service playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // recyclerView is assigned in onCreate, before onStart binds the service.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs here only when the playlist already exists: the intent's
                // autoPlayTrack wins over autoPlayPending, and either is consumed so it plays
                // once. With no playlist yet, bindPlaylistAdapter handles it later.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, which playTrack
            // uses to rebind.
            serviceBound = false;
        }
    };

    /**
     * Null until bound; the download and delete actions then fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio257195.CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding loadTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // On each connection the service is switched to the shared cache file and asked to
            // merge in and delete this screen's own cache file.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257195_cache.dat");
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Context-menu feature flags. With these values the row menu offers track info and share, and
     * the ringtone, notification and alarm handlers in onContextItemSelected do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonVisible = true;
    private SeekBar seekBar;
    private TextView statusTextView;
    private TextView timeCurrentView;
    /**
     * Which visibility the next blink tick applies; it flips on every tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there; used to
     * remove and show dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none; read only on a fresh
     * start, never on recreation.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Each tick flips the time label between visible and invisible. Paused starts the timer, and
     * the other states stop it with the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    
    /**
     * Self-repeating position poll. Each run reads the position, shows it, or 0:00 when the
     * service reports -1, and reposts itself one second later only while the service is playing,
     * so the loop ends by itself on pause or stop. updatePlaybackUi starts it and onStop removes
     * it from both views.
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop reposts on the time label instead; onStop
                        // removes callbacks from both views.
                        timeCurrentView.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
            }
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    private String statusText;

    /**
     * Result of the write-settings screen opened with request code 50. Whether access was granted
     * is judged by canWriteSettings, not resultCode: if granted, the remembered menu action
     * resumes; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and the shuffle and repeat indicators by view id; a null
     * view is ignored.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view == null) {
            return;
        }
        id = view.getId();
        if (id == R.id.play)
        {
            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist; nothing happens until the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return;
        }
        else if (id == R.id.pause)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (id == R.id.prev)
        {
            // Previous goes through the service when it plays this playlist; otherwise only our
            // playlist's current index moves and the list is redrawn. A toast reports a missing
            // playlist. Next below works the same way.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            return;
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            return;
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. The current mode comes from
            // getPlaylistMode, so the stored preference decides first.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
     * Row context actions. The item id carries the row position and the group id selects the
     * action; id -1 and unknown groups go to the base class. Known groups return true even when
     * their action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        switch (menuItem.getGroupId()) {
            // Storing the item and showing the getting-info dialog makes onPrepareDialog start the
            // matching fetch.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Groups 1 to 3 set a sound and first need write-settings access; without it the group
            // and row are stored and the system settings screen is offered.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
        
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            String songInfo = describeTrack(item);
                            if (songInfo.length() == 0) {
                                // An empty description falls back to a listening-to line naming
                                // the app.
                                songInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11:
                // Save the item to the cache and play it once downloaded
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct, because intents
                        // that differ only in extras would otherwise resolve to the same
                        // PendingIntent. The start intent replays this row with the playlist id,
                        // the manager's action prefix, the title and a pending load intent for the
                        // playlist file.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent startIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        startIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257195_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257195_PlaylistManager.createLoadIntent(this, "Radio257195_playlist.json");
                        startIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent startDetails = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (startDetails != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent carrying the autoplay
                            // flag and the start PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, startDetails);
                            } else {
                                Intent cacheIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", startDetails);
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

            // Download without playback, straight to the bound service or as a DOWNLOAD intent
            // with autoplay false. Live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                        } else {
                            intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                            intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row and send the same analytics calls as a row tap.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pausing or stopping from a row acts only when the service is on this
                    // playlist and the position is its current track.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Reset position: for the track the service is on, both the service position and the
            // stored progress go to 0; for any other row only the stored progress, which needs the
            // cache service. The list redraws only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, straight through the bound service or with a DELETE intent.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the controls, restores saved dialog and title state, then obtains the playlist: from
     * resources directly when it cannot expand, otherwise by asking the manager to load it. If the
     * manager is already loading, only the flags are set and its broadcast later supplies the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isShowingTrackInfo;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        isShowingTrackInfo = false;

        setToolbarTitle(R.string.Radio257195_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up, because
        // the buttons live in radio_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip resizing itself when the adapter's items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // A restored non-null trackInfoItem means a fetch was running; it counts as showing
            // track info, which changes the data age passed to loadPlaylist below.
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so rotating the screen does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading, no second load starts; its broadcast will deliver
        // the playlist.
        if (!Radio257195_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257195_track_types, R.array.Radio257195_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Stored data up to 86400000 ms, which is 24 hours, old is accepted; while a
                // track-info dialog is being shown or restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat OFF and the stored shuffle mode, and bound right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257195/radio_playlist_964184_650123_257195";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio257195_track_files, R.array.Radio257195_track_titles, R.array.Radio257195_track_descriptions, R.array.Radio257195_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                bindPlaylistAdapter();
            }
        } else {
            // On recreation the saved flags are kept; on a fresh start they are computed as in the
            // other branch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257195_track_types, R.array.Radio257195_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner resumes for a running expansion; before the menu exists the request is
            // only remembered.
            if (Radio257195_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so applyToolbarColor reads the colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs. Their content is filled in onPrepareDialog, which runs
     * every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so the next request builds a new one; with no task running it only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar when visible or removed otherwise. The refresh item exists
     * only with needRefreshAction, and a spinner asked for earlier starts once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareButtonVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257195_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a pending metadata fetch and drops the item and service references; the services
     * were already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        int menuId;

        menuId = menuItem.getItemId();
        handled = false;
        
        switch (menuId) {
            // Refresh saves the scroll position, then asks the manager to re-expand from the
            // resource arrays.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // handled stays false for the shuffle items, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Share prefers the service's now-playing text unless it is the no-track text, adding
            // the stream URI for a live stream. Without a service track it describes our
            // playlist's current item, and with nothing at all it names the app.
            case R.id.share:
                Intent sendIntent;
                String songInfo = "";
                String title;
                AudioItem item;
                
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            songInfo = getString(R.string.listening_to, title);
                        }
                    }
                    item = audioService.getCurrentItem();
                    if (item != null && item.type.isLiveStream()) {
                        if (songInfo.length() > 0) {
                            songInfo += " ";
                        }
                        songInfo += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songInfo = describeTrack(playlist.getCurrentItem());
                }
    
                if (songInfo.length() == 0) {
                    songInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
    
                startActivity(sendIntent);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position, player state and current index to this activity's preferences.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        
        this.retainingInstance = false;
    }

    /**
     * For the info dialog, copies the stored fields into the views and hides the heading, divider
     * and text of every empty section. For the getting-info dialog, starts the matching background
     * fetch: stream info for live streams, asset info for bundled files, remote info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // An empty title shows the no-title text instead.
                            titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        // Set track artist, if any
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                        // Set track album, if any
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                        // Set track year, if any
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                        // Set shoutcast info, if any
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                        // Set description info, if any
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                                final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollview != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out, restoring the offset saved in onSaveInstanceState.
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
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
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                // Without an item there is nothing to fetch; the dialog is removed through a post
                // rather than during its own preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // A stream whose URI equals lastBadHtml skips the fetch and shows empty stream
                // info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.ResultListener streamCallback = new Radio257195ResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoCallback callback = new Radio257195TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Bundled files sit under the playlist folder when one is set: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(item.title);
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups passed by setSoundWithPermission. A grant starts the sound
     * job for the remembered row, and the pending state is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, 1);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Negative positions are ignored; any other row plays and sends the analytics calls.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * For an expandable playlist, resumes from the manager's stored status: EXPANDED triggers a
     * new expansion, SAVED reloads accepting data up to 24 hours old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            
            PlaylistStatus status = Radio257195_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read and saved only while the info dialog shows; otherwise no
     * offset is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
     * Binds the audio service once, registers the receivers, binds the cache service, then
     * refreshes the UI. onStop undoes each step, so changes here need matching changes there.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent startIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type ride in the bind intent.
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257195.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257195.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257195.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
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
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, then releases both
     * services and all four receivers and stops the poll and blink loops.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio257195_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
    
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // onStart and onServiceConnected post the position loop again, and onServiceConnected
        // restarts the blink when the service is paused.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // A null statusTextView also makes the next updatePlaybackUi rewrite the title from the
        // service.
        statusTextView = null;
        seekBar = null;
        
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 keeps the current controls background; the text color always goes to
     * applyToolbarColor, where -1 means read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout playerControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControlsLayout != null) {
                playerControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Adds row actions with the group ids that onContextItemSelected matches and the row position
     * as item id. An invalid position gives an empty menu, and the ringtone entry also needs
     * hasCellularPhone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasCellularPhone()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Picks the text color from the swatch, or from the toolbar theme when given -1, keeping the
     * previous value if the theme does not resolve. controlTint starts as that color and is
     * replaced by the theme's accent when the theme resolves. Play, pause and stop are tinted and
     * the title and time recolored.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.textColor = swatchTextColor;
            }
        } else {
            this.textColor = swatchTextColor;
        }
        controlTint = this.textColor;

        {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.textColor);
            }
        }

        ImageView control;
        control = (ImageView)findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        control = (ImageView)findViewById(R.id.stop);
        if (control != null) {
            control.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position before any auto-play.
     */
    private void bindPlaylistAdapter() {
        boolean isPlaying = false;
        
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257195));
        } else {
            PlaylistAdapter adapter;
            
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // A pending auto-play starts only if the service is stopped, or is paused on another
            // playlist. A service paused on this same playlist is not restarted. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayPending = false;
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Publishes a playlist template with path, modes and owner as the manager's current playlist,
     * then asks the manager to expand it from the resource arrays and save it to the JSON file.
     * The answer returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257195.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257195_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257195/radio_playlist_964184_650123_257195";
        builder.source = (Playlist.PlaylistSource.AUTOMATIC);
        builder.shuffleMode = (getPlaylistMode());
        builder.repeatMode = (Playlist.RepeatMode.OFF);
        builder.ownerClassName = (getClass().getName());
        Radio257195_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257195_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257195_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257195_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257195_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257195_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshSpinner();
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Loaded and expanded playlists start with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatModeFromPlaylist() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Resolves shuffle: the stored PLAYLIST_MODE preference first, then our playlist's mode, then
     * the service's, else SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Also true when no TelephonyManager is returned, so only a device reporting PHONE_TYPE_NONE
     * counts as having no phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for a null URI and for the one last recorded in lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * The cache service turns a stored file name into a full path; false whenever the service is
     * unbound or the name is empty.
     */
    private boolean isCacheFilePresent(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getCachedFilePath(filePath)).exists();
    }

    /**
     * Central test used throughout: the service exists and holds the same playlist as this
     * screen's.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Asks the manager to load the JSON file, accepting stored data no older than the given age;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long acceptableDataAgeMillis) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257195.PlaylistManager.action.LOAD", null, this, Radio257195_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257195_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableDataAgeMillis);
        startService(intent);
    }
    
    /**
     * Sets our current index, then, if the adapter has an item there and the service exists, hands
     * the playlist to the service and sends a play intent with the index. statusTextView is
     * cleared so updatePlaybackUi rewrites the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                startService(intent);
                statusTextView = null;
                // After a disconnect audioService can still be set while unbound, so the play
                // intent is also used to bind again.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Remembers the menu group and row, then offers the system write-settings screen for this
     * package; onActivityResult resumes on request code 50. Declining or cancelling clears the
     * pending state.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        permissionRequestCode = type;
        pendingItemIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        Uri uri;
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                uri = Uri.parse("package:com.lanlevan.podcast");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Scrolls to the first row saved under listIndex, or 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs;
        int firstVisibleChild;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            firstVisibleChild = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleChild);
            }
        }
    }

    private void saveListState() {
        SharedPreferences prefs;
        int firstVisibleChild;

        if (layoutManager != null) {
            // -1 when no row is fully visible, which is stored as 0.
            firstVisibleChild = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleChild == -1) {
                firstVisibleChild = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleChild);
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
     * Publishes playlist as the manager's current playlist before sending SAVE with the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257195.PlaylistManager.action.SAVE", null, this, Radio257195_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257195_playlist.json");
        Radio257195_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track selection over to a freshly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is the same as the new one but does not match ours,
                // the current index is carried over. If the service's index no longer points at
                // its playing item, the new playlist is searched for that item, then for its URI.
                // Example: service at 2 but playing an item found at 5 in the new list sets 5.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // Player state is copied whenever the service has a playlist, and the new playlist
                // is handed to the service in every case.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the service and our playlist and stores REPEAT_MODE; a null or empty
     * message shows no toast. repeatMode must be non-null, since its name is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String titleMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = (repeatMode);
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (titleMessage != null && titleMessage.length() > 0) {
            showToast(titleMessage);
        }
    }

    /**
     * Sets shuffle on our playlist and directly on the service's playlist object, then stores
     * PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String titleMessage) {
        if (playlist != null) {
            playlist.shuffleMode = (shuffleMode);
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (titleMessage != null && titleMessage.length() > 0) {
            showToast(titleMessage);
        }
    }

    /**
     * Second gate after write settings: storage write permission. Without it, the menu group
     * becomes the request code, after a rationale dialog or straight away. With it, the job starts
     * now and the pending state is cleared.
     */
    private void setSoundWithPermission(int type, int index) {
        permissionRequestCode = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257195.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu group ids map to ringtone types 1, 2 and 4
            switch (type) {
                case 1:
                    startSetRingtone(index, 1);
                    break;

                case 2:
                    startSetRingtone(index, 2);
                    break;

                case 3:
                    startSetRingtone(index, 4);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; cancelling
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener);
        Dialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Reuses one Toast, so a new message replaces the shown text instead of queuing another toast.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler: the progress
     * dialog goes, the fields are filled and the result dialog is shown.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    // Empty metadata, null or the shared empty instance compared by identity,
                    // gives just the item title and no stream section. Otherwise the song title
                    // follows a blank line, and the stream section lists status, listener counts,
                    // peak, maximum and bitrate.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        shoutcastInfo = "";
                        trackInfoTitle = item.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline, any other value as online.
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The spinner is the refresh item's expanded action view; before the menu exists the request
     * is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * type is 1, 2 or 4, as getRingtoneTypeName accepts. Needs mounted external storage, a
     * playlist, a valid row and a non-live item; a ringtone, type 1, also needs a phone, while
     * notification and alarm sounds do not. The job runs in SetRingtoneService.
     */
    private void startSetRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (hasCellularPhone() || type != 1) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Any type other than 1, 2 or 4 throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int messageId;
        switch (type) {
            case 1:
                messageId = R.string.ringtone;
                break;

            case 2:
                messageId = R.string.notification_sound;
                break;

            case 4:
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(messageId);
    }

    /**
     * Finds the time label on first use and caches it.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState still saves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (statusTextView == null) {
            statusTextView = (TextView)this.findViewById(R.id.track_title);
        }
        if (statusTextView != null) {
            statusTextView.setText(title);
        }
    }

    /**
     * Acts only when the service plays this playlist: shows the title if not yet shown and the
     * position, restarts the one-second poll while playing after removing it from both views so
     * only one loop runs, and sets the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (statusTextView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    timeCurrentView.postDelayed(progressUpdater, 1000); // 1 second
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only when asked for and the service plays this playlist; play and pause always
     * take opposite visibilities.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause && isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the playback
     * state, returning whether any record changed so onPostExecute can redraw the list. It reads
     * the activity's fields directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257195 radio;

        @Override
        protected final Object doInBackground(Object[] ignore) {
            boolean needsUpdate = false;
            if (radio.playlist == null || radio.audioCacheService == null) {
                return needsUpdate;
            }

            boolean connected = NetworkState.isConnected();
            CacheItem.CacheState status;
            if (radio.audioService != null) {
                // nowPlayingItem is AudioItem.empty() when the service holds another playlist, so
                // no row matches it.
                boolean isPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem nowPlayingItem = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
    
                // Sync UI with cache status
                int size = radio.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i += 1) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String itemKey = item.uri;
                    boolean isItemPlaying = item.isSameAs(nowPlayingItem);

                    // Was it cached?
                    if (radio.audioCacheService.isCached(itemKey)) {
                        // Yes, see if it was saved.
                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemKey);
                        if (cacheItem.saved) {
                            // If the cache file is gone, mark the item as not saved
                            if (!radio.isCacheFilePresent(cacheItem.fileName)) {
                                radio.audioCacheService.setItemSaved(itemKey, false);
                                needsUpdate = true;
                            }
                        } else {
                            // Was it downloaded?
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Yes, confirm that file is really cached
                                if (radio.isCacheFilePresent(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemSaved(itemKey, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                        }

                        status = cacheItem.state;
                        // While connected, a queued, downloadable, non-live item has its
                        // download restarted.
                        if (connected && status == CacheItem.CacheState.QUEUED) {
                            // restart download
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                radio.audioCacheService.startDownload(item.uri);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            if (!isPlaying || !isItemPlaying) {
                                radio.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                needsUpdate = true;
                            }
                        }
                    }

                    // Match the current item's cache status to the audio service state
                    if (isPlaying && isItemPlaying) {
                        CacheItem.CacheState playerState;
                        if (radio.audioService.isPlaying()) {
                            playerState = radio.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                        } else {
                            // A service neither playing nor paused leaves the current row's record
                            // alone.
                            if (!radio.audioService.isPaused()) {
                                continue;
                            }
                            playerState = CacheItem.CacheState.PAUSED;
                        }
                        radio.audioCacheService.setItemStatus(itemKey, playerState);
                        needsUpdate = true;
                    }
                }
            } else {
                // Audio service not available; check only the cached files.
                int size = radio.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i += 1) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String itemKey = item.uri;

                    // Was it cached?
                    if (radio.audioCacheService.isCached(itemKey)) {
                        // Yes, see if it was saved.
                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemKey);
                        if (cacheItem.saved) {
                            // If the cache file is gone, mark the item as not saved
                            if (!radio.isCacheFilePresent(cacheItem.fileName)) {
                                radio.audioCacheService.setItemSaved(itemKey, false);
                                needsUpdate = true;
                            }
                        } else {
                            // Was it downloaded?
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Yes, confirm that file is really cached
                                if (radio.isCacheFilePresent(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemSaved(itemKey, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }

            return needsUpdate;
        }

        @Override protected final void onCancelled() {
        }

        /**
         * A cancelled task never redraws; otherwise the list redraws only when a record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean)result;

            if (!isCancelled()) {
                if (needsUpdate) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_SHOWING_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
}
