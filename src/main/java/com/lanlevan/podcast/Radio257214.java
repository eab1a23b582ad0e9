/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps per-track download records through a bound AudioCacheService. The
 * playlist is built directly from resource arrays or, when it is expandable, loaded or expanded by
 * the Radio257214_PlaylistManager service. That service hands the result back through a static
 * holder and a local broadcast, which PlaylistManagerReceiver adopts and passes on to the player
 * service. Fields such as playlist, audioService and the cached views are shared by the lifecycle
 * callbacks, the service connections and three broadcast receivers. onStart binds and registers
 * everything, and onStop undoes it in the reverse role, so the UI is only kept live between those
 * two calls.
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
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import java.util.concurrent.TimeUnit;

/**
 * Serves as click listener for the player buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows, so every user action on the screen funnels into this class.
 */
public class Radio257214 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and then painted as the
     * background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, saved as
     * "StatusText" and compared against the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy; almost every
     * caller checks it for null because it stays null until the first connection arrives.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart and unregistered and set to null in
     * onStop, so a non-null value means the receiver is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheConnection's onServiceConnected and either its disconnect or the unbind in
     * onStop; onStart only binds the cache service while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciliation task for cache records; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track info dialog's layout, inflated once in onCreateDialog(2) and then reused
     * by onPrepareDialog and onSaveInstanceState to find its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; reset to 0 for each new dialog, saved while
     * the dialog shows, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows; fillTrackInfo writes them,
     * onPrepareDialog reads them, and they survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for progress dialog 3; saved as "GettingTrackInfo" so a
     * recreated activity knows a fetch was under way, and cleared once the info is shown,
     * cancelled or fails.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; the cancel listener of dialog 3 and onDestroy cancel it with
     * interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * Declared volatile so a write from another thread is seen by the UI thread; a live stream
     * whose uri equals this value gets an empty info dialog without a network fetch.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources describe a playlist that must be expanded by the playlist
     * manager; it decides between loading and building in onCreate, and guards saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and the playlist are ready;
     * both refreshPlaylistView and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshMenu call made before the options menu existed, so
     * onCreateOptionsMenu can expand the refresh action once the item is found; saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel listener
     * reset it, and onSaveInstanceState reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, resolved in onCreate while still -1 and used as the fallback
     * share text.
     */
    int appNameResId = -1;
    /**
     * requestCode and pendingPosition together hold a sound request (type code 1 to 3 and list
     * position) across the permission dialogs; -1 in either means nothing is pending, and every
     * exit path resets both to -1.
     */
    private int requestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the player buttons and texts, replaced by applyToolbarColor as soon as a theme or
     * swatch colour is known.
     */
    private int controlColor = -536870913;
    /**
     * Starts equal to controlColor in applyToolbarColor and then takes the toolbar theme's accent
     * colour when that theme resolves.
     */
    private int controlSecondaryColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding is set just before
     * bindService so onStart and playTrackAt do not bind twice while the connection is still on
     * its way, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The four flags gate both the context menu entries and their handling in
     * onContextItemSelected; with these defaults only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareVisible = true;
    /**
     * Tracks the blink phase so each BlinkTimer tick flips the time text to the opposite
     * visibility.
     */
    private boolean timeTextHidden = false;
    /**
     * Created when the activity object is constructed, so posted runnables run on that thread's
     * looper; it is used to move dialog and toast calls out of fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means no request, and it takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; bound in onStart or playTrackAt and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef, so
            // the connection only works with services that return that binder type.
            Radio257214.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio257214.this.serviceBound = true;
            // Refreshes title, time and buttons first, so the UI reflects whatever the service was
            // already doing before any playlist is handed over.
            Radio257214.this.syncPlayerUi();
            // Paused is the one state in which the time text blinks. The STATE_CHANGED handler
            // applies the same rule.
            if (Radio257214.this.audioService != null && Radio257214.this.isPlaylistPlaying()
                    && Radio257214.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Radio257214.this.startBlinker();
            }
            // Reconciles playlists: if the service already holds this same playlist, the activity
            // adopts the service's object, which keeps its current index and state, and points the
            // adapter at it; if the service has none or an empty one, it receives ours. A
            // different non-empty service playlist is left alone unless an autoplay request below
            // replaces it through playTrackAt.
            if (Radio257214.this.playlist != null && Radio257214.this.audioService != null) {
                Playlist servicePlaylist = Radio257214.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio257214.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio257214.this.playlist = servicePlaylist;
                        // Player type 3 and autostart off are set every time the activity hands
                        // the service a playlist or plays from it, here and in the other call
                        // sites.
                        Radio257214.this.audioService.playerType = 3;
                        Radio257214.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio257214.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio257214.this.audioService.setPlaylist(Radio257214.this.playlist);
                    Radio257214.this.audioService.playerType = 3;
                    Radio257214.this.audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent wins over autoPlayPending; both are
                // cleared so the request runs once, and the return skips the pending branch.
                if (Radio257214.this.autoPlayTrack >= 0) {
                    Radio257214.this.playTrackAt(Radio257214.this.autoPlayTrack);
                    Radio257214.this.autoPlayTrack = -1;
                    Radio257214.this.autoPlayPending = false;
                    return;
                }
                if (Radio257214.this.autoPlayPending) {
                    Radio257214.this.playTrackAt(0);
                    Radio257214.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio257214.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart while cacheBound is false.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio257214.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio257214.this.cacheBound = true;
            // The service is switched to the shared "audio_cache.dat" first, and then given this
            // activity's own "Radio257214_cache.dat" to merge and delete, so the order of these
            // two calls matters.
            Radio257214.this.audioCacheService.switchToCache("audio_cache.dat");
            Radio257214.this.audioCacheService.requestMergeAndDelete("Radio257214_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio257214.this.cacheBound = false;
            // Dropped together with the flag so nothing keeps listening to a service that is gone.
            Radio257214.this.cacheListener = null;
        }
    };

    // Toggles the current time text so that it blinks
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio257214.this.timeCurrentText != null) {
                // Each tick shows the text if it was hidden and hides it otherwise, so the period
                // of the blink is two ticks of the BlinkTimer.
                if (Radio257214.this.timeTextHidden) {
                    Radio257214.this.timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    Radio257214.this.timeCurrentText.setVisibility(View.INVISIBLE);
                }
                Radio257214.this.timeTextHidden = !Radio257214.this.timeTextHidden;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing without a service, and the chain ends on its own: it reposts itself
            // only while the service reports isPlaying, so a pause or stop lets the next tick fall
            // away.
            if (Radio257214.this.audioService != null) {
                if (Radio257214.this.seekBar != null) {
                    int position = Radio257214.this.audioService.getPosition();
                    // A position of -1 means the service has none; the text then reads "0:00" and
                    // the seek bar receives -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        Radio257214.this.seekBar.setProgress(position);
                        Radio257214.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio257214.this.seekBar.setProgress(position);
                        Radio257214.this.setCurrentTimeText("0:00");
                    }
                    if (Radio257214.this.audioService.isPlaying()) {
                        // The next tick is posted on the seek bar when there is one and on the
                        // time text otherwise, which is why syncPlayerUi and onStop remove
                        // callbacks from both views.
                        Radio257214.this.seekBar.postDelayed(Radio257214.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio257214.this.audioService.getPosition();
                if (position != -1) {
                    Radio257214.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio257214.this.setCurrentTimeText("0:00");
                }
                if (Radio257214.this.audioService.isPlaying()) {
                    Radio257214.this.timeCurrentText.postDelayed(Radio257214.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player's state, returning a Boolean that says whether any record was changed.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Network state only matters for starting queued downloads; every other rule below
                // applies offline too.
                boolean online = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    // When the service plays a different playlist, an empty item stands in for the
                    // current track, so no item of this playlist is treated as current.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so the cancel in onStop stops the
                    // pass between items rather than mid-item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A saved item stays saved only while its cached file is present.
                                // Otherwise it is unmarked.
                                if (cacheItem.saved) {
                                    if (!this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED record starts its download only when online,
                                // downloadable and not a live stream; a PLAYING or STREAMING
                                // record that does not belong to the service's current track is
                                // set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service even when the uri was
                            // not cached before: playing and streaming gives STREAMING, playing
                            // alone gives PLAYING, paused gives PAUSED, and any other state leaves
                            // the record as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the saved and DOWNLOADED rules run; no
                    // download is started and no play state is written.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed into a Boolean, which onPostExecute unboxes; false also covers the case of
            // no playlist or no cache service.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Activity whose playlist and services the pass reads; the task reaches everything through
         * this field.
         */
        Radio257214 activity;
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
     * broadcasts, and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the player service's broadcasts; each of them is ignored unless the service is
     * playing this activity's playlist, so another screen's playback never moves these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio257214.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlayerState and NullPointerException when the extra is missing, so the service
                // must always send a valid state name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new track's title, switches to the pause button and
                    // resets the progress to zero before any position arrives.
                    case Preparing:
                        if (Radio257214.this.audioService != null) {
                            Radio257214.this.setTrackTitle(Radio257214.this.audioService.getNowPlayingText());
                        }
                        Radio257214.this.updatePlayPauseButtons(true);
                        Radio257214.this.stopBlinker();
                        if (Radio257214.this.seekBar != null) {
                            Radio257214.this.seekBar.setProgress(0);
                        }
                        Radio257214.this.setCurrentTimeText("0:00");
                        break;
                    // On a stop the title is blanked unless it already shows the no_track message,
                    // which is kept.
                    case Stopped:
                        Radio257214.this.resetProgress();
                        Radio257214.this.updatePlayPauseButtons(false);
                        Radio257214.this.stopBlinker();
                        if (Radio257214.this.statusText != null
                                && !Radio257214.this.statusText.equals(Radio257214.this.getString(R.string.no_track))) {
                            Radio257214.this.setTrackTitle("");
                        }
                        break;
                    // syncPlayerUi restarts the once-a-second progress chain, which had ended when
                    // playback paused or stopped.
                    case Playing:
                        Radio257214.this.syncPlayerUi();
                        Radio257214.this.updatePlayPauseButtons(true);
                        Radio257214.this.stopBlinker();
                        break;
                    case Paused:
                        Radio257214.this.updatePlayPauseButtons(false);
                        Radio257214.this.startBlinker();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, because rows show which track is playing.
                RecyclerView.Adapter adapter = Radio257214.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio257214.this.seekBar != null) {
                    // A missing extra reads as 0, which is shown as a reset position.
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    Radio257214.this.seekBar.setProgress(position);
                    Radio257214.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                Radio257214.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and the title is not
                // the no_track message, matching the Stopped rule; a missing or empty text shows
                // no_track instead.
                if (text != null && text.length() != 0) {
                    if (Radio257214.this.audioService != null
                            && Radio257214.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Radio257214.this.statusText != null
                            && !Radio257214.this.statusText.equals(Radio257214.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio257214.this.getString(R.string.no_track);
                }
                Radio257214.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here; only ERROR changes the screen, by showing its
            // message in the title line.
            if (!"com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio257214.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's one, a failed load starts an expansion, and an expansion error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            // The service is not handed the new playlist when there is no service or it holds a
            // different playlist; for example, a service with no playlist at all still gets this
            // one.
            if (loaded) {
                if (Radio257214.this.audioService == null
                        || Radio257214.this.audioService.getPlaylist() != null
                        && !Radio257214.this.audioService.getPlaylist().isSamePlaylist(Radio257214.this.playlist)) {
                    updateService = false;
                }
                // Repeat is always reset to OFF on reload, while shuffle comes from the stored
                // preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257214.this.getCurrentShuffleMode();
                // The manager passes its result through a static holder rather than the intent, so
                // the playlist is read from there.
                Playlist loadedPlaylist = Radio257214_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio257214.this.playlist = loadedPlaylist;
                    Radio257214.this.playlist.repeatMode = repeatMode;
                    Radio257214.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new
                    // playlist before the list redraws, and the reloaded playlist is then written
                    // back to its file.
                    Radio257214.this.syncServicePlaylist(Radio257214.this.playlist);
                    Radio257214.this.refreshPlaylistView();
                    Radio257214.this.savePlaylistFile();
                    if (updateService) {
                        Radio257214.this.audioService.setPlaylist(Radio257214.this.playlist);
                        Radio257214.this.audioService.playerType = 3;
                    }
                    Radio257214.this.syncPlayerUi();
                    if (Radio257214.this.audioService != null && Radio257214.this.isPlaylistPlaying()
                            && Radio257214.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Radio257214.this.startBlinker();
                    }
                }
                return;
            }
            // A load that found no usable file falls back to expanding the playlist from the
            // resource arrays.
            if ("com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio257214.this.expandPlaylist();
                return;
            }
            // Same adoption as a load, but without saving here, since expandPlaylist asks the
            // manager to save after expanding; the refresh spinner is hidden even when no playlist
            // came back.
            if ("com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio257214.this.audioService == null
                        || Radio257214.this.audioService.getPlaylist() != null
                        && !Radio257214.this.audioService.getPlaylist().isSamePlaylist(Radio257214.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257214.this.getCurrentShuffleMode();
                Playlist expandedPlaylist = Radio257214_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio257214.this.playlist = expandedPlaylist;
                    Radio257214.this.playlist.repeatMode = repeatMode;
                    Radio257214.this.playlist.shuffleMode = shuffleMode;
                    Radio257214.this.syncServicePlaylist(Radio257214.this.playlist);
                    Radio257214.this.refreshPlaylistView();
                    if (updateService) {
                        Radio257214.this.audioService.setPlaylist(Radio257214.this.playlist);
                        Radio257214.this.audioService.playerType = 3;
                    }
                }
                Radio257214.this.hideRefreshMenu();
                return;
            }
            // Only the ERROR broadcast acts: an ERROR_EXPANDING status hides the refresh spinner.
            // valueOf throws for a status name that is not a PlaylistStatus.
            if (!"com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio257214.this.hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds the share text for one track: the title with artist, album and year in parentheses,
     * then the uri when it is shareable, or the bare uri when there is no title. For example title
     * "Song", artist "Band" and album "Live" give "Song (Band, Live)", and album alone gives "Song
     * (Live)". The result is always wrapped in the listening_to string, also for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Type codes 1, 2 and 3 (ringtone, notification, alarm) map to the RingtoneManager types. The
     * code and position are stored first, so onRequestPermissionsResult and onActivityResult can
     * resume the same request.
     */
    private void setSoundWithPermission(int type, int position) {
        this.requestCode = type;
        this.pendingPosition = position;
        // Writing a sound file needs external storage access; without it the request is paused
        // here and resumed from onRequestPermissionsResult, with or without a rationale dialog
        // first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // Any other button, or a cancel, drops the stored request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code passed on is the stored type code, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Radio257214.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio257214.this.requestCode);
                                        return;
                                    default:
                                        Radio257214.this.requestCode = -1;
                                        Radio257214.this.pendingPosition = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio257214.this.requestCode = -1;
                                Radio257214.this.pendingPosition = -1;
                            }
                        });
                return;
            }
            // The permission request code is the type code, and onRequestPermissionsResult maps it
            // back to the same RingtoneManager types.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission already granted: codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM, and any other code does nothing before the pending request is cleared.
        switch (type) {
            case 1:
                setSoundAsType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundAsType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundAsType(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.requestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, giving it a maximum age in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257214.PlaylistManager.action.LOAD", null, this,
                Radio257214_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257214_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a track info fetch: the task and pending item are cleared at once, and the dialog swap
     * is posted to the handler so it runs on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so a later showDialog(3)
                    // creates it fresh; the info fields are filled before showDialog(2) so
                    // onPrepareDialog reads the new values.
                    Radio257214.this.removeDialog(3);
                    Radio257214.this.fillTrackInfo(item, info);
                    Radio257214.this.trackInfoScrollY = 0;
                    Radio257214.this.showingTrackInfo = true;
                    Radio257214.this.showDialog(2);
                    Radio257214.this.isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's one, then stores
     * its name under "PLAYLIST_MODE", which getCurrentShuffleMode reads first; commit writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The repeat mode goes to the service through setRepeatMode, to the activity's playlist field
     * and to "REPEAT_MODE" in the audio preferences; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Fills the info dialog fields from the item and, when present, its Shoutcast data; artist,
     * album and year are always emptied, so those dialog sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The comparison with ShoutcastInfo.empty() is by reference, so it only matches when
        // empty() hands back the same instance the caller passed in.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A song title is appended after a blank line, so item "Station" with song "Tune"
            // becomes "Station", an empty line, then "Tune".
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces the play button only when playing and the service is on this
     * activity's playlist; views are looked up lazily because they may not exist at first.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * that the service's path for the name exists on disk.
     */
    boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * A null uri counts as not different.
     */
    private boolean isDifferentHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Needed from API 23 when the app may not change system settings: the user is sent to the
     * system's Manage Write Settings screen for this package with request code 50, which
     * onActivityResult uses to resume the stored request.
     */
    private void requestWriteSettings(int type, int position) {
        this.requestCode = type;
        this.pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                Radio257214.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                Radio257214.this.requestCode = -1;
                                Radio257214.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio257214.this.requestCode = -1;
                        Radio257214.this.pendingPosition = -1;
                    }
                });
    }

    // Keeps the service's current track when a reloaded playlist replaces the one it is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only acts with a bound service and a non-null new playlist; when the service has no
        // playlist at all, the new one is simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist does not match the activity's current one, index work
                // happens only when the new playlist is the same playlist; otherwise the method
                // returns without giving the service anything.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when its item agrees with the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist by item and then by uri, and an invalid result leaves the new index
                    // untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new playlist's rows show the same playing or
                // paused track.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown one instead of queuing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means resolve the text colour of the toolbar theme; when that theme attribute
     * is absent, controlColor keeps its previous value. The same colour then tints the play, pause
     * and stop icons with SRC_IN and colours the title and time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.controlSecondaryColor = this.controlColor;
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.controlSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony present for ringtones. Each failure shows a long toast and starts
     * nothing.
     */
    private void setSoundAsType(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The actual file and settings work happens in SetRingtoneService, which
                    // receives the item, the playlist folder and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up lazily and the call does nothing while it is missing.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(text);
        }
    }

    /**
     * The index is set on the activity's playlist even when playback cannot start; playback only
     * starts when the adapter has an item at that index and a service object exists.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next syncPlayerUi fetch the service's
            // now-playing text again, since it only sets the title while that field is null.
            this.trackTitleText = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // serviceBinding stops onStart from binding a second time before the connection
                // arrives.
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the UI can be synced now; otherwise onServiceConnected does it
            // once the binding completes.
            syncPlayerUi();
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives into the saved instance
     * state even when the title view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types, not the menu codes 1 to 3. Passing 3 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expanding starts from an empty playlist shell with path, source, modes and the class name as
     * id, placed in the manager's static holder; the manager gets the resource array ids and
     * reports back with PLAYLIST_EXPANDED, saving the result first.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257214.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257214_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257214/radio_playlist_964184_650123_257214";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257214_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257214_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257214_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257214_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257214_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257214_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Spins the refresh action, or remembers to do so once the menu exists.
        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
     * position, and then runs any pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio257214));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist; a service paused on this same playlist keeps its state, and the
                // request is dropped either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Preferences shared through the fixed name "com.lanlevan.podcast.AudioActivity", which hold
     * the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Lookup order: stored preference, then the activity's playlist, then the service, then
     * SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Activity.getPreferences uses a file private to this activity class; with no stored index the
     * list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row as "listIndex", for example 7 when row 7 is the top full
     * row, plus the playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and it is stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs the time view to exist; the text is made visible as blinking starts so each cycle
     * begins from a known state.
     */
    private void startBlinker() {
        if (this.blinker != null && this.timeCurrentText != null) {
            this.blinker.start();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the system settings permission is granted at install, so this is always true
     * there.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Sets the seek bar, looked up lazily, and the time text back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * "phone" is the TELEPHONY_SERVICE name; PHONE_TYPE_NONE marks a device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressWhenReady is
     * set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshMenu() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Collapses the refresh action and clears any deferred expansion.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Stops the BlinkTimer and leaves the time text visible.
     */
    private void stopBlinker() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
        // The timer may have left the text hidden.
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the service holds this activity's playlist; with no track loaded it
     * shows "0:00" and only updates the buttons.
     */
    private void syncPlayerUi() {
        if (this.audioService != null && isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleText == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-a-second progress updates only while playing. An earlier post is
                // removed first, so only one chain runs.
                if (this.audioService.isPlaying() && this.timeCurrentText != null) {
                    this.timeCurrentText.removeCallbacks(this.progressUpdater);
                    if (this.seekBar != null) {
                        this.seekBar.removeCallbacks(this.progressUpdater);
                    }
                    this.timeCurrentText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static holder, then the SAVE action writes it
     * to "Radio257214_playlist.json".
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257214.PlaylistManager.action.SAVE", null, this,
                Radio257214_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257214_playlist.json");
        Radio257214_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();

        return;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
            return;
        }
        if (this.playlist.getItem(position) != null) {
            menu.setHeaderTitle(this.playlist.getItem(position).title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ((this.ringtoneEnabled) && (hasTelephony())) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity's display title resource.
        return getString(R.string.Radio257214_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((this.requestCode != -1) && (this.pendingPosition != -1)) {
                    setSoundWithPermission(this.requestCode, this.pendingPosition);
                }
            } else {
                this.requestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play hands the activity's playlist to the service and starts it at that
                // playlist's current index, or 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            case R.id.pause:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            case R.id.prev:
                // When the service plays this playlist the request goes to the service; otherwise
                // only the activity's own playlist cursor moves and the rows redraw, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not only the
                // playlist field.
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; ALL_TRACKS falls out of
                // the switch to the OFF call below, and a missing playlist counts as OFF.
                Playlist.RepeatMode currentRepeatMode = (this.playlist != null && this.playlist.repeatMode != null)
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    default:
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                }
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list position and the group id carries the action; an id of -1
        // marks an item that was not built by this class.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item is stored and progress dialog 3 is shown, whose onPrepareDialog
        // starts the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    this.pendingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Sound entries first need the system settings permission, then storage access, before
            // setSoundAsType runs; each is skipped when its flag is off.
            case 1:
                if (!this.ringtoneEnabled) {
                    break;
                }
                if (canWriteSystemSettings()) {
                    setSoundWithPermission(1, position);
                } else {
                    requestWriteSettings(1, position);
                }
                break;
            case 2:
                if (!this.notificationEnabled) {
                    break;
                }
                if (canWriteSystemSettings()) {
                    setSoundWithPermission(2, position);
                } else {
                    requestWriteSettings(2, position);
                }
                break;
            case 3:
                if (!this.alarmEnabled) {
                    break;
                }
                if (canWriteSystemSettings()) {
                    setSoundWithPermission(3, position);
                } else {
                    requestWriteSettings(3, position);
                }
                break;
            case 4:
                if (!this.shareEnabled) {
                    break;
                }
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        // A listening_to text built from the item is shared as plain text; the
                        // length check falls back to the app name.
                        String nowPlaying = buildNowPlayingText(item);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Download and then play: a PLAY intent for this track and playlist, including a
            // PendingIntent that reloads the playlist file, is wrapped in a PendingIntent and
            // passed with the download, either to the bound cache service or through a DOWNLOAD
            // intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from RequestCodes, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257214_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257214_PlaylistManager.createLoadIntent(this, "Radio257214_playlist.json");
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without autoplay; skipped for items that are not downloadable or are
            // live streams.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                            intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both codes play the track at the position.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the position is the current track of the playlist the
            // service is playing.
            case 16:
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        && (this.playlist.isCurrent(position))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        && (this.playlist.isCurrent(position))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // Resetting progress on the current track also rewinds the service; for any other
            // track only the cache's stored progress, keyed by getItemKey, is set to 0, and that
            // needs a bound cache service.
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean reset = false;
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy of the item, through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            this.audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports true, even when its enable flag stopped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257214_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the ids it declares.
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view must exist in the layout; it is used without a null check.
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean showedInfo = false;
        if (instance != null) {
            showedInfo = instance.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showedInfo;
            this.lastBadHtml = instance.getString("LastBad7Html");
            this.pendingTrackItem = instance.getParcelable("GettingTrackInfo");
            // A showing info dialog or a pending info fetch both count as having shown info.
            showedInfo = showedInfo | pendingTrackItem != null;
            this.trackInfoTitle = instance.getString("TrackInfoTitle");
            this.trackInfoAlbum = instance.getString("TrackInfoAlbum");
            this.trackInfoArtist = instance.getString("TrackInfoArtist");
            this.trackInfoYear = instance.getString("TrackInfoYear");
            this.trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            this.trackInfoDescription = instance.getString("TrackInfoDescription");
            this.trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
            this.statusText = instance.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = instance.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = instance.getBoolean("NeedRefreshAction");
            this.playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is only honoured on a fresh start, so a rotation does not replay the
        // track.
        if (intent != null && instance == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist;
        // otherwise this starts a load for expandable playlists or builds one directly from the
        // resource arrays.
        if (!Radio257214_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257214_track_types, R.array.Radio257214_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean ignoreAge = true;
                // The maximum age is one day, but 0 when track info was showing or being fetched;
                // for example a restore with a pending info request passes 0 to loadPlaylist.
                if (!this.showingTrackInfo && !showedInfo) {
                    ignoreAge = false;
                }
                loadPlaylist(!ignoreAge ? TimeUnit.DAYS.toMillis(1L) : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257214/radio_playlist_964184_650123_257214";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio257214_track_files, R.array.Radio257214_track_titles, R.array.Radio257214_track_descriptions, R.array.Radio257214_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getCurrentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here, while a restore already took them from
            // the saved state.
            if (instance == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257214_track_types, R.array.Radio257214_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio257214_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Object windowManager = getSystemService(WINDOW_SERVICE);
        Display display = ((WindowManager) windowManager).getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }

        // -1 resolves the colour from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Radio257214.this.removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This option only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the view returns to the same row
                // after the refresh.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat options are only handled when a playlist exists, and no toast is shown.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // message, plus the current item's shareable uri; otherwise the playlist's current
                // item; otherwise the app name.
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if ((item != null) && (item.hasShareableUri())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle options change the mode without a toast and report unhandled, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView trackTitleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackTitleText != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        trackTitleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        trackTitleText.setText(this.trackInfoTitle);
                    }
                }

                // Each of the five sections (artist, album, year, Shoutcast, description) shows
                // its heading, divider and text only when its text is non-empty, and is hidden
                // otherwise.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the view has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio257214.this.trackInfoScrollY);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                        return;
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingTrackItem;
            if (track != null) {
                // For a live stream whose uri equals lastBadHtml an empty info is shown at once;
                // otherwise a StreamInfoTask queries the stream.
                if (track.type.isLiveStream()) {
                    if (!isDifferentHtml(track.uri)) {
                        showTrackInfo(track, ShoutcastInfo.empty());
                        return;
                    }
                    this.pendingTrackItem = track;
                    StreamInfoTask.ResultListener streamInfoListener = new Radio257214ResultListener(this, track);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{track.uri});
                    return;
                }
                this.pendingTrackItem = track;
                TrackInfoCallback infoListener = new Radio257214TrackInfoCallback(this, track);
                // Bundled tracks are read through an asset file descriptor; other tracks go to
                // RemoteInfoTask with their uri.
                if (track.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String fileName = track.uri;
                        // The playlist folder is prefixed when set, so folder "music" and uri
                        // "a.mp3" open "music/a.mp3".
                        if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                            fileName = playlist.folder + "/" + fileName;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio257214.this.removeDialog(3);
                                    Toast.makeText(Radio257214.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{track.uri});
                return;
            }
            // Reached when there is no pending track, for example after it was cleared; the
            // progress dialog is removed with an error toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio257214.this.removeDialog(3);
                        Toast.makeText(Radio257214.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundAsType(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundAsType(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundAsType(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.requestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257214_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1L));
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
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        if (this.pendingTrackItem != null) {
            outBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outBundle.putString("LastBad7Html", this.lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", this.trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", this.trackInfoArtist);
        outBundle.putString("TrackInfoYear", this.trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", this.trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outBundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.serviceBinding)) {
            this.serviceBinding = true;
            // The START action with player type 3 is only the bind intent; BIND_AUTO_CREATE
            // creates the service if needed.
            Intent startIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257214.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!this.cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if ((this.playlistExpandable) && (!Radio257214_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The progress updates stop here; syncPlayerUi posts them again on the next start.
        if (this.timeCurrentText != null) {
            this.timeCurrentText.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // The blinking stops; onServiceConnected starts it again after a restart while paused.
        stopBlinker();
        // Cached views are dropped so the next start looks them up again, and a null title view
        // also makes syncPlayerUi refresh the title.
        this.trackTitleText = null;
        this.seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch) {
        if (toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
