/*
 * Shows one radio playlist in a list with play, pause and stop controls, plays it through a bound
 * AudioService and caches tracks through a bound AudioCacheService. onCreate either builds the
 * playlist directly from resource arrays or, when the list is expandable, asks
 * Radio257220_PlaylistManager to load a saved copy or expand a new one; the manager replies with a
 * local broadcast that PlaylistManagerReceiver handles. onStart binds both services and registers
 * four local receivers, and onStop saves, unbinds and unregisters them, then stops the
 * once-a-second progress loop and the pause blink. When the audio service connects, its playlist
 * and this activity's playlist are reconciled into one shared instance, and any requested
 * auto-play runs. Row context-menu actions cover playback, downloads, cache deletion, sharing,
 * track info through two managed dialogs, and ringtones, which pass a write-settings check and
 * then a storage-permission check.
 */
package com.lanlevan.podcast;

import android.Manifest;
import android.app.Activity;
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

import com.lanlevan.podcast.Playlist.RepeatMode;
import com.lanlevan.podcast.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for its own control buttons and also takes row clicks and
 * context-menu creation from PlaylistAdapter, so those views call into onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio257220 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * File name given to the playlist manager for loading, saving and expanding, and used for the
     * reload intent in download-and-play. All of these must name the same file, or a saved
     * expansion would not be the one loaded later.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Radio257220_playlist.json";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, one key per field.
     * Renaming a key string loses that field across recreation, because the old Bundle is then
     * read under a different key.
     */
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Despite its name, this key stores the pendingTrackItem parcelable, and its presence on
     * restore marks a track-info read as pending.
     */
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String SAVE_BAD_HTML = "LastBad7Html";

    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Vertical offset of the track-info dialog's scroll view, captured only while that dialog is
     * showing.
     */
    private static final String SAVE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String SAVE_START_PROGRESS = "StartProgressWhenActionReady";

    private static final String SAVE_NEED_REFRESH = "NeedRefreshAction";

    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVE_STATUS_TEXT = "StatusText";

    /**
     * Static, so one checker serves every instance of the activity; isParentReachable passes it
     * this activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name used as the fallback share text; -1 until onCreate looks it up.
     */
    int appNameResId = -1;

    // Request code and list position of a pending ringtone action waiting for a permission
    private int pendingRequestCode = -1;

    /**
     * Holds the list position of the pending item; -1 when nothing is
     * pending. Always set and cleared together with pendingRequestCode.
     */
    private int pendingItemPosition = -1;

    /**
     * Overwritten in every onStart from PodcastPreferences. The intents built here pass their own
     * player type extra rather than this field.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The control buttons are looked up lazily and cached. onCreate and updatePlayPauseButtons
     * each fill a button that is still null, so either may run first.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Replaced by applyTheme once a theme or toolbar color is known. textColorAlt starts at the
     * same value and becomes the toolbar theme's accent when that attribute resolves.
     */
    private int textColor = -536870913;

    private int textColorAlt = -536870913;

    /**
     * Set only from a primary color other than -1 in onToolbarSwatchReady, and used as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStop checks it before
     * calling unbindService.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind request is made, so onStart does not bind a second time before the
     * connection arrives. It is cleared only in onStop, together with the unbind.
     */
    private boolean serviceStarting = false;

    /**
     * Obtained through the binder's serviceRef and may be null even while bound, so every use
     * checks it. onDestroy clears it, but onStop leaves it set.
     */
    private AudioService audioService;

    /**
     * These flags start with fixed values. Each sound flag gates both the context-menu entry and
     * its handling in onContextItemSelected, so a disabled action is ignored even if its group id
     * arrives.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread, where dialogs can be removed and shown.
     */
    private final Handler handler = new Handler();

    /**
     * True between the cache service's onServiceConnected and either onStop or an unexpected
     * disconnect.
     */
    private boolean cacheServiceBound;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding cacheTask;

    /**
     * Set in onCreate. Several methods, such as playTrack and the receivers, call getAdapter on it
     * without a null check, so they must run after onCreate.
     */
    protected RecyclerView recyclerView;

    /**
     * Each receiver field is registered in onStart only when null, and is unregistered and set to
     * null in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Used to save and restore the first fully visible row across pauses and playlist reloads.
     */
    protected LinearLayoutManager layoutManager;

    // Stays true if the activity is retaining to recreate after a configuration change
    private boolean retainingInstance;

    // Updates the seek bar and the current time once a second while playing
    private final Runnable progressRunnable = new Runnable() { public final void run() {
        // Reads audioService once into a local, so every call in this pass goes to the same
        // reference even if the field changes.
        AudioService localService = audioService;
        if (localService != null) {
            SeekBar seekBar = Radio257220.this.seekBar;
            if (seekBar != null) {
                int position = localService.getPosition();
                // A position of -1 means the service has none. The bar receives -1, which
                // ProgressBar clamps to its lower bound, and the text shows 0:00.
                if (position == -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                // Reposts itself after 1000 ms only while the service is playing, so the loop ends
                // on its own when playback stops. This branch posts on the seek bar and the other
                // branch posts on the time view, which is why onStop and updateNowPlaying remove
                // callbacks from both views.
                if (localService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            } else {
                // Without a seek bar, only the time text is updated.
                int position = localService.getPosition();
                if (position == -1) {
                    setCurrentTimeText("0:00");
                } else {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                if (localService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    }};

    /**
     * Yields "radio_event".
     */
    private static String getEventTag() {return "Radio".toLowerCase() + "_event";}

    // Connection to audio playback service
    private ServiceConnection audioServiceConnection = new ServiceConnection() { public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder carries a reference to the service whose get may return null, hence the null
        // checks that follow.
        audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
        serviceBound = true;

        // Late arrival adjustments
        updateNowPlaying();
        // The refresh just above covers a service that was already playing this list before the
        // bind completed. A paused service sends no new state broadcast on connect, so the pause
        // blink is started here from the state read directly.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }
        }

        Playlist servicePlaylist;
        if (playlist != null && audioService != null) {
            // Reconciles the two lists. A non-empty service list for the same playlist replaces
            // this activity's instance, so both share one current index and state. A non-empty
            // service list for another playlist is left alone. An empty or missing one is replaced
            // by this activity's list.
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    // The player type and the disabled auto-start are set on each path that hands
                    // over or adopts a playlist, before any playTrack below.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }

            // A track index from the launching intent is played once and then cleared, so a later
            // reconnect does not replay it; needsAutoPlay asks for track 0 instead. Unlike
            // refreshPlaylistAdapter, this path plays whatever state the service is in.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                needsAutoPlay = false;
            } else if (needsAutoPlay) {
                playTrack(0);
                needsAutoPlay = false;
            }
        }
    }

        // Only the flag is cleared. audioService keeps its last reference and serviceStarting is
        // not reset, so onStart does not bind again until onStop has run.
        public final void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection with the service disconnects unexpectedly
            serviceBound = false;
        }};

    // Connection to audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Uses the same binder pattern as the audio service. The service is first pointed at
            // the shared "audio_cache.dat" and is then given this activity's own cache file name
            // through requestMergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257220_cache.dat");
        }

        // cacheTask is dropped along with the connection, while audioCacheService keeps its last
        // reference.
        public final void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection with the service disconnects unexpectedly
            cacheServiceBound = false;
            cacheTask = null;
        }};

    /**
     * Inflated by onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState for its child views.
     */
    private View trackInfoView;

    /**
     * Restored by posting a scrollTo when dialog 2 is prepared, and reset to 0 whenever
     * showTrackInfo fills in new data.
     */
    int trackInfoScrollY;

    /**
     * The track-info strings are filled by showTrackInfo and saved in the Bundle, so dialog 2 can
     * be rebuilt with the same text after recreation. A null or empty string hides that section of
     * the dialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    // The track whose extra meta-data is being read
    AudioItem pendingTrackItem;

    /**
     * Holds whichever metadata task is running. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    MetadataTask trackInfoTask;

    /**
     * Declared volatile, so a write from another thread is visible to the main-thread read in
     * isNewHtml. A live stream whose uri equals this value skips the network read and shows empty
     * stream info.
     */
    volatile String lastBadHtml;

    // True after we show the dialog for track meta-data and set to false when that dialog is closed
    boolean showingTrackInfo;

    // True if the playlist can be expanded from automatic parameters
    private boolean playlistExpandable;

    // Track to play automatically, given on the extras
    private int autoPlayTrack = -1;

    /**
     * A fixed preferences file name, shared by any code that opens the same name. It holds the
     * PLAYLIST_MODE and REPEAT_MODE strings written by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", MODE_PRIVATE);
    }

    // All broadcasts relating to the playback state are sent as local broadcasts
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Null until the playlist is built or loaded, which for an expandable list happens only when
     * the manager's broadcast arrives, so most users check it. It may be replaced by the service's
     * instance or by a newly loaded list.
     */
    private Playlist playlist;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Request to start track 0 once both the playlist and the service exist; cleared whenever that
     * request is acted on.
     */
    private boolean needsAutoPlay;

    // True if the menu item with the refresh action is available
    private boolean needRefreshAction;

    // Start the progress indicator once the refresh menu item is ready
    private boolean startProgressWhenReady;

    // The menu item with the refresh action
    private MenuItem refreshMenuItem;

    /**
     * Found lazily by setCurrentTimeText. It is also the view that the pause blink hides and
     * shows.
     */
    private TextView currentTimeView;

    /**
     * Assigned only in the Stopped branch of AudioServiceReceiver and cleared in onStop. While it
     * is null, progress updates change only the time text.
     */
    private SeekBar seekBar;

    // Either the track title or status message from the audio service
    private TextView trackTitleView;

    /**
     * The last text put in the title view. It is kept even when the view is missing, so
     * onSaveInstanceState can store it and onCreate can show it again. It is compared with the
     * no_track string to decide whether Stopped blanks the title.
     */
    private String statusText;

    /**
     * Visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        // Each tick shows the time if blinkVisible was true and hides it otherwise, then flips the
        // flag, so successive ticks alternate. Each place that stops the timer also makes the view
        // visible again.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean shareEnabled = true;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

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

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, so
     * those broadcasts are received only between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    private AudioCacheService audioCacheService;

    // Reused so that a new message replaces the one being shown
    private Toast toast = null;

    /**
     * Receives the playlist manager's results for the LOAD, EXPAND and SAVE requests this activity
     * sends, plus the manager's errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list. It is also true when the service has no list.
                boolean isPlaylistService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Whatever modes the loaded playlist carries are replaced: repeat always by OFF,
                // and shuffle by the stored preference or its fallbacks.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through a static slot. Null means there
                // is nothing to apply, and the rest of the branch is skipped.
                Playlist loadedPlaylist = Radio257220_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current index and state are copied onto the new list before
                    // the adapter draws it. The list is then handed back to the manager to be
                    // saved.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (isPlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Same reasoning as in onServiceConnected: the paused state is read directly,
                    // because no broadcast reports it again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list by expansion, which also shows
                // the refresh progress.
                startPlaylistExpand();
            } else if ("com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257220_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike the loaded path, nothing is saved here, because the EXPAND request
                    // was sent with SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (isPlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no expanded list is available, so the progress is hidden after
                // every EXPANDED broadcast.
                hideRefreshProgress();
            } else if ("com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status extra holds a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        // Only an expansion error hides the progress; other error statuses leave
                        // the UI as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist. The service then
        // receives the new list even when it had none; only the index reconciliation is skipped in
        // that case.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepare is called right before matches; keep the two together. The
                // comparison is against the playlist field, which both callers have already set to
                // newPlaylist.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing a different playlist, so it is left untouched and
                    // does not receive the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // by equality and then by uri. Example: the service plays item X at index 4
                    // and the new list holds X at 6, so the new list's current index becomes 6.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // When the item is not found the index is -1, isValidIndex rejects it, and the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Copied even when the lists already match, so rows drawn from the new list show
                // the service's player state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, then appends the uri when it
     * is shareable; with no title, only the uri is used. Example: title "A", artist "B" and an
     * empty album and year give "A (B)". The result is the listening_to text wrapped around
     * whatever was built, so a string is returned even for a null item.
     */
    private String describeTrack(AudioItem item) {
        StringBuilder sb = new StringBuilder();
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
                    sb.append(title).append(" (");

                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }

                    sb.append(")");
                } else {
                    sb.append(title);
                }

                if (item.hasShareableUri()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }

                    sb.append(item.uri);
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }

        return getString(R.string.listening_to, sb.toString());
    }

    private boolean isPlayingThisPlaylist() {
        // We're playing the same playlist if the audio service's playlist is the same as our playlist
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Updates the activity's list, the service's list object and the stored preference, so the
     * mode survives restarts and is picked up by getShuffleMode. A null or empty description
     * changes the mode silently, as the menu items do.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the value is stored before the toast appears and
                // before any later getShuffleMode read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode rather than onto its playlist object.
     * It is then set on this list and written to the REPEAT_MODE preference.
     */
    private void setRepeatMode(RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false, so a live
     * stream without a uri shows empty info without any read.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * for a file at the path the service reports.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener handles dismissal by back or by touching outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A playing service counts only when it plays this activity's list, so another list playing
     * shows the play button here. When both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Ask the user to allow writing system settings, needed to set a ringtone
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The pair is stored before the dialog opens, so onActivityResult can resume the same
        // action after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel, any other button and dismissal clear the pending pair; only OK
                        // keeps it for the result.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the settings screen to request the permission
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                // Request code 50 is the one onActivityResult checks to resume the
                                // pending action.
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    // Acquire required permission to write to external storage
    private void handleStoragePermission(int requestCode, int position) {
        // Stored first because the rationale dialog's OK passes pendingRequestCode to
        // requestPermissions, and onRequestPermissionsResult reads pendingItemPosition to find the
        // row.
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        // Make sure we have permission; if not, request it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            final Activity activity = this;
            // Explains first when the system reports that the user has declined before; otherwise
            // the request is made straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Prompt the user then request the permission in response
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK requests the permission; every other outcome drops the
                                // pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        };

                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No explanation needed; we can request the permission
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the action runs at once. Codes 1, 2 and 3 map to
            // the ringtone, notification and alarm types; any other code does nothing but still
            // clears the pending pair.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear pending action
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Runs a chain of checks, each with its own error toast: external storage mounted, a playlist
     * present, a valid position, not a live stream, and, for the ringtone type, a cellular phone.
     * Only when all of them pass does it start SetRingtoneService with the item, the playlist
     * folder and the type. Example: a position that isValidIndex rejects gives the
     * could-not-get-selected-item toast.
     */
    private void setRingtone(int adapterPosition, int type) {
        if (isExternalStorageMounted()) {
            // Make sure we were called with a valid position
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                final AudioItem currentItem =
                        currentPlaylist.isValidIndex(adapterPosition)
                                ? currentPlaylist.getItem(adapterPosition)
                                : null;

                if (currentItem != null) {
                    if (!currentItem.type.isLiveStream()) {
                        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M (API 23) there is no runtime check for writing settings, so it counts as
     * granted; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * phone. The answer hides the ringtone menu entry and makes setRingtone refuse the ringtone
     * type.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasCellularPhone = true;

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasCellularPhone = false;
                    break;

                default:
                    break;
            }
        }

        return hasCellularPhone;
    }

    /**
     * Checked before any sound is set, since the check chain in setRingtone starts here.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * One Toast is created and reused, so a new message replaces the one on screen instead of
     * queueing behind it. Null or empty messages are ignored.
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
     * Before the menu exists there is no item to expand, so the request is remembered and replayed
     * by onCreateOptionsMenu. Once the progress is shown, the flag is cleared so it is not
     * replayed.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so a progress request made before the menu existed
     * is dropped.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * -1 means no color was given, so the text color of the toolbar theme is used; if that
     * attribute does not resolve, textColor keeps its previous value. The resulting color then
     * tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                textColor = primaryColor;
            }
        } else {
            textColor = primaryColor;
        }

        textColorAlt = textColor;
        // The accent is derived from the toolbar theme, with textColor as its default.
        int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types; the
     * callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257220_activity_title);

        // Inflate the radio controls into the music controls area
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All three control buttons send their clicks to onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it does not
        // re-measure itself on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name has not been looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // True when the track-info dialog was showing or a read was pending at save time. It
        // decides the max age used for the load below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(SAVE_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            // Puts back the last status line before any new broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;
        // When the manager is not already busy, an expandable list is loaded from its saved file
        // with a max age of 86400000 ms (24 hours), or 0 when the track-info dialog was pending. A
        // plain list is built directly from the resource arrays and shown at once.
        if (!Radio257220_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257220_track_types,
                    R.array.Radio257220_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257220/radio_playlist_964184_650123_257220";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio257220_track_files,
                        R.array.Radio257220_track_titles,
                        R.array.Radio257220_track_descriptions,
                        R.array.Radio257220_track_types);
                // Same source, modes and id as startPlaylistExpand gives its template list.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent and its
            // broadcast will deliver the list. On a fresh start the expandable flags are computed
            // here; a recreation got them from the Bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257220_track_types,
                        R.array.Radio257220_track_files);
            }
            // An expansion still in progress shows the refresh indicator again.
            if (Radio257220_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Lets the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Applies the theme colors now; onToolbarSwatchReady calls applyTheme again once the
        // toolbar colors are known.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Dialog 2 shows the track info. Both OK and cancel clear showingTrackInfo, so a
                // later recreation does not reopen it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is the indeterminate wait while metadata is read; onPrepareDialog starts
            // the read each time it is shown.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the read and removes the dialog, so the next
                        // showDialog(3) creates and prepares a fresh one instead of reusing this
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced to show as an action with its icon; otherwise it is removed from the
        // menu.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Removing it leaves
        // refreshMenuItem null, so showing and hiding the progress only changes the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request that was made before the menu existed.
            if (startProgressWhenReady) {
                showRefreshProgress();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                handled = true;
                // The share text prefers the service's now-playing text, unless it equals
                // no_track, followed by a shareable uri. Next comes the activity's current track,
                // and last the app name.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before the expansion starts, because the expanded
                // list's adapter refresh calls restoreScrollPosition.
                handled = true;
                // User sent a request to refresh the playlist
                saveListState();
                startPlaylistExpand();
                String eventTag = getEventTag();
                String eventLabel = getActivityTitleForAnalytics();
                break;

            // handled stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // This screen always reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The repeat items are handled only when a playlist exists; otherwise they pass to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Sends the stop action to the service's own class; nothing happens while unbound.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // The stop action can be handled by the audio playback service
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position, because onCreateItemContextMenu adds each entry
        // with the position as its id. The group id selects the action.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            boolean logEvent = false;

            switch (item.getGroupId()) {
                // For the three sound groups, the request code equals the group id. The same
                // number travels through the write-settings and storage-permission steps and picks
                // the sound type at the end.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's track description as plain text. A null item or a missing
                    // playlist gives an error toast instead.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareText = describeTrack(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the row's item and opens the progress dialog; onPrepareDialog then starts
                // reading its metadata from pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Both groups start the row's track.
                case 14:
                case 15:
                    playTrack(position);
                    logEvent = true;
                    break;

                case 16:
                    // Pause and stop act only when the service plays this list and the position is
                    // the current one.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The intent is sent after the switch, in the same place as any other
                        // branch's intent.
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;

                case 17:
                    // The stop action can be handled by the audio playback service
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;

                case 18: {
                    // Rewind the item to its start
                    if (audioService != null && playlist != null) {
                        boolean pendingChange = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // The stored progress of the item goes back to 0 so it starts from the
                            // beginning; resetPosition is called only when the service plays this
                            // list.
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            }
                            pendingChange = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            pendingChange = true;
                        }

                        if (pendingChange) {
                            // The rows show stored progress, so they are redrawn after any reset.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete cache means delete the cache service database record and local cache file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                // Without a bound cache service, a DELETE intent starts the
                                // service with the uri; with a bound one, the record and file are
                                // deleted directly.
                                intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Downloads the row's track and plays it when done. The PLAY intent for
                // AudioService carries the position, player type, playlist id, manager prefix,
                // title and a pending intent that loads the saved playlist file.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from RequestCodes.next().
                            // PendingIntents whose request code and intent match are treated as
                            // one, and with flags 0 the existing one would be returned with its
                            // old extras.
                            int autoPlayRequestId = RequestCodes.next();

                            // Start playing through a pending intent once the download is done
                            Playlist autoPlaylist = playlist;
                            String autoPlayTitle = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);

                            if (autoPlaylist != null) {
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", autoPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257220_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.TITLE", autoPlayTitle);
                            }
                            Intent requestIntent = Radio257220_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), requestIntent, 0));

                            PendingIntent pendingPlay = PendingIntent.getService(this, autoPlayRequestId, autoPlayIntent, 0);

                            if (pendingPlay != null) {
                                if (audioCacheService != null) {
                                    // With a bound service, the download is queued directly
                                    // together with the pending play. Otherwise the same request
                                    // goes out as a DOWNLOAD intent with the AUTOPLAY extras.
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", pendingPlay);
                                }
                                // The event is flagged only when a pending play was created.
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // Download only when it's explicitly selected as download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Uses the same two routes as deletion: an intent when the cache
                            // service is unbound, and a direct call when it is bound.
                            if (audioCacheService == null) {
                                intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancel download when it's possible
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups go to super, without starting an intent or returning true
                    // here.
                    return super.onContextItemSelected(item);
            }

            // At most one intent, built by a single branch, is started here for all branches.
            if (intent != null) {
                startService(intent);
            }

            if (logEvent) {
                String eventTag = getEventTag();
                String eventLabel = getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from the write-settings screen opened with request code 50. The grant is checked
        // with canWriteSettings, and if an action is pending it continues to the
        // storage-permission step with the same code and row.
        if (requestCode == 50) {
            // Check if the permission was granted perform pending operation
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                // The permission wasn't granted; clear the pending action
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        // Forward the result to the parent
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from handleStoragePermission and map to the three sound types.
        // The row is pendingItemPosition, read before the pending pair is cleared below for every
        // result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear any pending action
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; the next onPause
        // clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Give the super a chance to add its state
        super.onSaveInstanceState(outState);

        // Saved so that onCreate restores it. The framework then restores the still-open progress
        // dialog, and its onPrepareDialog restarts the metadata read for this item.
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(SAVE_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise the Bundle
        // gets no offset and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257220_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands this list to the service and plays its current index, or index 0 when there is
            // no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Send a play intent to the audio service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventTag = getEventTag();
                    String eventLabel = getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

            } else if (id == R.id.prev) {
                // When the service plays this list, previous goes through the service. Otherwise
                // only this list's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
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
            } else if (id == R.id.next) {
                // Same rule as previous, using a manual advance on the local list.
                if (isPlayingThisPlaylist()) {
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from this list's
                // mode, or from OFF when there is none. Example: ONE_TRACK becomes ALL_TRACKS,
                // with the repeating-all message.
                RepeatMode nextRepeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (nextRepeatMode) {
                    case OFF:
                        nextRepeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextRepeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextRepeatMode = RepeatMode.OFF;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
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

        // Save the last seen list state
        saveListState();
        // Cleared on every pause; only onRetainCustomNonConfigurationInstance sets it again.
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the read and, per AsyncTask, keeps onPostExecute from running
        // for it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Looks the view up once and keeps it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills dialog 2 from the saved strings. Each section's heading, divider line and text
            // are shown or hidden together, depending on whether its string is non-empty, and a
            // missing title uses track_has_no_title.
            case 2:
                // Meta-data is available, copy strings
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() <= 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        title.setText(titleText);
                    }

                    // Set the artist
                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    // Set the album
                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    // Set the year
                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    // Set the Shoutcast information
                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    // Set the description
                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Scroll to last position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid out
                            // and the content height is known.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Dialog 3 starts a fresh metadata read each time it is prepared.
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    // If this is a live stream, open a metadata reader
                    if (trackItem.type.isLiveStream()) {
                        // A live stream is read with StreamInfoTask, unless its uri is
                        // lastBadHtml, in which case empty stream info is shown at once.
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            Radio257220ResultListener callback = new Radio257220ResultListener(this, trackItem);

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // If it's a file, use a different metadata reader
                        pendingTrackItem = trackItem;
                        // For files, an asset is opened from the app assets, at folder/uri when
                        // the playlist has a folder; anything else is read by RemoteInfoTask from
                        // its uri.
                        Radio257220TrackInfoCallback callback = new Radio257220TrackInfoCallback(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = trackItem.uri;
                                if (playlist == null) {
                                    throw new IOException("No playlist");
                                }
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // There is nothing to read, so the dialog is removed in the same deferred way.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    // Closes the progress dialog and shows the meta-data of a track
    void showTrackInfo(final AudioItem mp3Item, final ShoutcastInfo info) {
        // These fields are cleared at once, while the dialog work is posted to handler so it runs
        // on the main thread, whichever thread calls this.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    StringBuilder shoutcast = new StringBuilder();

                    // Compared by identity with ShoutcastInfo.empty(). With stream info, the title
                    // becomes the track title, a blank line and the song title: "Morning" and
                    // "Tune" give "Morning", two line separators, then "Tune". The status reads
                    // online when status is non-zero, followed by the listener counts and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String returnNewline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? mp3Item.title + returnNewline + returnNewline + info.getSongTitle() : mp3Item.title;
                        shoutcast.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcast.append(returnNewline).
                                append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcast.append(returnNewline).
                                append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcast.append(returnNewline).
                                append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcast.append(returnNewline).
                                append(getString(R.string.metadata_bitrate, info.bitrate));
                    } else {
                        trackInfoTitle = mp3Item.title;
                    }

                    trackInfoShoutcast = shoutcast.toString();
                    // Artist, album and year are blanked so their sections are hidden, and the
                    // scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = mp3Item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(mp3Item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. An EXPANDED status from the manager
        // starts a new expansion, and a SAVED status reloads the saved file with a 24-hour max
        // age.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio257220_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // The service expanded the playlist while we were in the background
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION when no row is fully visible; stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // getPreferences uses this activity's own preferences file. The list row, the player
            // state name and the current index are written, the last two only when there is a
            // playlist.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Retrieve the last seen position and restore it
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when nothing was saved.
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        // The stored preference wins, and valueOf throws IllegalArgumentException if it holds an
        // unknown name. Without a stored value, the mode comes from this list, then from the
        // service, and otherwise is SEQUENTIAL.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            mode = ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        // The adapter is created once and afterwards only handed the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257220));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Retrieve the scroll position from last use
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit auto-play track starts only if the service is stopped or paused on
            // another list; the request is dropped either way. needsAutoPlay follows the same rule
            // for track 0.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: autoPlayTrack 2 with the service paused on this same list. isCurrent is
                // true and the service is not stopped, so nothing plays, and autoPlayTrack still
                // drops to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (needsAutoPlay) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so needsAutoPlay stays as it is.
                return;
            }

            needsAutoPlay = false;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the list is handed over, so the service receives a list that
            // already points at the chosen track.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter, or without an item at that position, nothing is sent, although the
        // list's current index has already moved.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Set autoplay false so we ask the service to play here
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);

                // Send the play intent
                startService(intent);

                // Dropping the cached view makes updateNowPlaying set the title from the service,
                // since it does so only while trackTitleView is null.
                trackTitleView = null;
                if (!serviceBound) {
                    // If we're not bound to the audio service, bind to it
                    serviceStarting = true;
                    // When not bound yet, the same play intent is also used to bind, and
                    // onServiceConnected later refreshes the now-playing area.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the now playing area
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Sends a LOAD request. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257220.PlaylistManager.action.LOAD", null, this, Radio257220_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);
        String eventTag = getEventTag();
        String eventLabel = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group ids here match the cases in onContextItemSelected, and the position is used as
        // the item id. The track-info entry needs a non-null item, and the ringtone entry also
        // needs a cellular phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasCellularPhone()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257220.PlaylistManager.action.SAVE", null, this, Radio257220_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // The list is handed to the manager through its static slot before the service starts,
        // since the intent carries only the file name.
        Radio257220_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Kick off playlist expansion from resources
    private void startPlaylistExpand() {
        Intent intent =
                new Intent("com.lanlevan.podcast.Radio257220.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257220_PlaylistManager.class);
        // A template list with the same path, source, modes and id as the one built in onCreate.
        // The manager receives it through the static slot and receives the track data through the
        // resource array ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257220/radio_playlist_964184_650123_257220";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist tempPlaylist = builder.build();
        Radio257220_PlaylistManager.setLoadedPlaylist(tempPlaylist);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257220_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257220_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257220_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257220_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // Tells the manager to save after expanding, so the EXPANDED branch of the receiver does
        // not save again.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the intent to start the service
        startService(intent);

        // Start the progress indicator
        showRefreshProgress();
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentReachability.isReachable(this, "material");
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad once the delayed load is signalled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect after returning to this
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // If we're not already bound to the service, (re-)start it
        if (!serviceBound && serviceStarting == false) {
            // Binds only when neither bound nor already binding; the START action and player type
            // travel with the bind intent.
            serviceStarting = true;
            Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheServiceBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Cache broadcasts are received only between onStart and onStop.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Receive local broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Create the intent filter for the audio service and register the receiver
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receive local broadcasts from the Set Ringtone Service
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receive local broadcasts from the Playlist Manager service
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257220.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // onStop keeps audioService, so the now-playing area can be refreshed from it here before
        // the new connection arrives.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Preserve an expandable playlist
        if (playlistExpandable && !Radio257220_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable list is saved unless the manager is already saving or expanding it.
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If we bound to the audio service, unbind from it so that it can shut down
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // serviceStarting is reset together with the unbind, so the next onStart binds again.
            serviceStarting = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister any active broadcast receivers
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

        // The progress loop and the blinking stop here; onStart and onServiceConnected start them
        // again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        // The time is made visible in case the blink stopped on its hidden phase.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Make sure the now playing area does not update when we're not on top
        trackTitleView = null;
        seekBar = null;

        // Make sure the progress for the refresh task is hidden
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no toolbar color was found, so the controls' background is left as it is.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlPanel != null) {
                musicControlPanel.setBackgroundColor(toolbarColor);
            }
        }

        // An accent of -1 makes applyTheme fall back to the toolbar theme.
        applyTheme(accentColor);
    }

    /**
     * Registered in onStart for the audio service's state, now-playing text, position, track and
     * error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // We are not playing this playlist; don't do anything
                return;
            }

            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds a PlayerState name, read with valueOf.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("com.lanlevan.podcast.extra.STATE"));
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);

                switch (state) {
                    // Preparing: the title comes from the service, the pause button shows,
                    // blinking stops and progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped is the only place that looks up the seek bar. It zeroes progress,
                    // shows play, stops blinking and blanks the title unless the title already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes through updateNowPlaying, which also restarts the
                    // once-a-second progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the list rows with track state info
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                // Only update the progress of the seek bar if it's being shown
                if (seekBar != null) {
                    // The service's position goes straight to the bar and the time text; without a
                    // bar, only the text changes.
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track. Example: stopped with
                // the title "Song A" and new text "Song B" gives an empty title.
                String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessageString = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessageString != null) {
                    setTrackTitle(errorMessageString);
                }
            }
        }
    }

    /**
     * Acts only when the service plays this list. The title is set from the service only while
     * trackTitleView is null, which is before the first lookup, after onStop, or after playTrack.
     */
    private void updateNowPlaying() {
        AudioService localService = audioService;
        if (localService != null && isPlayingThisPlaylist()) {
            boolean hasTrack = localService.hasTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(localService.getNowPlayingText());
                }

                int localPosition = localService.getPosition();
                if (localPosition == -1) {
                    setCurrentTimeText("0:00");
                } else {
                    setCurrentTimeText(TimeFormatter.format(localPosition));
                }

                if (localService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Existing loop callbacks are removed from both views before posting, so
                        // repeated calls do not stack loops. The loop starts only if
                        // setCurrentTimeText above found the time view.
                        currentTimeView.removeCallbacks(progressRunnable);
                        if (seekBar != null) {
                            seekBar.removeCallbacks(progressRunnable);
                        }
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // The button state follows isPlaying even when there is no track.
            updatePlayPauseButtons(localService.isPlaying());
        }
    }

    // Brings the cache states of the playlist items in line with the cache files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Reads and writes the activity's fields directly from the background thread, so it must
         * be set before execute.
         */
        Radio257220 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist localPlaylist = activity.playlist;
            if (localPlaylist != null && activity.audioCacheService != null) {
                // Connectivity is read once for the whole pass.
                boolean isConnected = NetworkState.isConnected();

                AudioService localAudioService = activity.audioService;
                if (localAudioService != null) {
                    AudioItem localCurrentItem = null;
                    // Outside this list the current item is AudioItem.empty(), so isSameAs
                    // compares against that rather than against a track from another list.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        localCurrentItem = activity.audioService.getCurrentItem();
                    } else {
                        localCurrentItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isSameItem = item.isSameAs(localCurrentItem);
                            boolean isItemCached = activity.audioCacheService.isCached(fromUri);
                            if (isItemCached) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A saved record whose file is gone loses its saved mark. A
                                // downloaded but unsaved record is marked saved when its file
                                // exists and is otherwise reset to NONE. The state checked further
                                // down is the one read before these updates.
                                if (cacheItem.saved) {
                                    boolean fileExists = activity.cacheFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        // The saved file is missing
                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = activity.cacheFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setItemSaved(fromUri, true);
                                    } else {
                                        // Not saved, reset to NONE
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads when allowed
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when a network is connected, and
                                // never for live or non-downloadable items.
                                if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record showing playback for any item other than the
                                    // service's current item in this list is set to STOPPED.
                                    if (!isSamePlaylist || !isSameItem) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left alone when stopped.
                            // This runs whether or not the item was cached.
                            if (isSamePlaylist && isSameItem) {
                                CacheItem.CacheState cacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (localAudioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(fromUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no queued downloads
                    // start and no playback state is written.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isItemCached = activity.audioCacheService.isCached(fromUri);
                            if (isItemCached) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.saved) {
                                    boolean fileExists = activity.cacheFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        // The saved file is missing
                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = activity.cacheFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setItemSaved(fromUri, true);
                                    } else {
                                        // Not saved, reset to NONE
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            // Result is true if anything changed
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
