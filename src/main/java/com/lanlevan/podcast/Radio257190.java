/*
 * Shows one radio playlist in a RecyclerView and drives a bound AudioService with start intents.
 * It follows the service through local broadcasts that update the title, time, seek bar, play and
 * pause buttons and list rows. On a cold start, onCreate either builds the playlist from resource
 * arrays or asks Radio257190_PlaylistManager to load or expand it, and PlaylistManagerReceiver
 * installs the result. onStart binds the audio and cache services and registers four receivers,
 * and onStop undoes all of it, so most fields are valid only between the two. Setting a track as
 * ringtone, notification or alarm goes through a write-settings step and a storage-permission
 * step, carried across by pendingPermRequest and pendingItemIndex. The track info dialog (id 2) is
 * filled after a progress dialog (id 3) runs an asynchronous metadata task.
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
 * Row taps arrive in onItemClick and long presses in onCreateItemContextMenu. The play, pause and
 * stop buttons, plus any other control with a matching id, are routed to onClick.
 */
public class Radio257190 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * The same file name goes to the manager's SAVE, EXPAND and LOAD requests and to the load
     * intent embedded in the download-then-play PendingIntent. All of them therefore refer to one
     * stored copy of this playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio257190_playlist.json";
    /**
     * getPrefs uses this named file for PLAYLIST_MODE and REPEAT_MODE. saveState and restoreScroll
     * instead use getPreferences, the activity's own file, for listIndex, playerState and
     * currentTrack.
     */
    private static final String PREFS_NAME = "com.lanlevan.podcast.AudioActivity";

    /**
     * Static, so every instance shares one checker; it is only consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    private Playlist playlist;
    /**
     * onStart overwrites this from PodcastPreferences each time the activity becomes visible;
     * STREAM is only the value before the first onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Holds the last text given to setTitleText, even when no title view was found. It is saved
     * under "StatusText". The Stopped branch and the now-playing handler compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    private View trackInfoView;

    /**
     * These fields are the contents of track info dialog 2. showTrackInfo or a metadata callback
     * fills them, and onSaveInstanceState and onCreate carry them across recreation, so
     * onPrepareDialog can refill the dialog without reloading. trackInfoShowing is true from the
     * moment the dialog is requested until OK or cancel clears it.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * This is the item whose info is being fetched for progress dialog 3. It is saved as
     * "GettingTrackInfo", and when it is restored in onCreate the playlist load uses a maximum age
     * of 0 instead of a day.
     */
    AudioItem pendingTrack;
    /**
     * This is the running metadata task. Every result callback first checks that this is non-null,
     * so clearing it (dialog cancel, onDestroy, or the callback itself) makes any later result be
     * ignored.
     */
    MetadataTask loadTask;
    /**
     * This is the URI of the last live stream whose stream-info request failed. isNewHtml returns
     * false for it, so asking for info on that stream again shows the basic dialog at once,
     * without another request. It is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    /**
     * The value -1 means "not looked up yet". onCreate replaces it through
     * AppUtils.getAppNameResId, and the share fallbacks pass it to AppUtils.getAppName.
     */
    int appNameResId;
    /**
     * applyThemeColors sets themeColor and accentColor. onToolbarSwatchReady sets toolbarColor and
     * paints it on the control bar.
     */
    private int themeColor;
    private int accentColor;
    private int toolbarColor;

    /**
     * audioBound is true from onServiceConnected until onServiceDisconnected or the unbind in
     * onStop. audioBinding is set as soon as bindService is called, so onStart and playTrack do
     * not issue a second bind while the first is pending.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * This is true only between the cache service's onServiceConnected and onServiceDisconnected
     * or the unbind in onStop. While it is false, onStart binds again.
     */
    private boolean cacheBound;

    /**
     * This is the app-local broadcast channel that all four receivers are registered on.
     * LocalBroadcastManager delivers on the main thread, so the receivers may touch views
     * directly.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * This is dropped whenever the cache service disconnects.
     */
    private CacheBinding trackLoader;
    /**
     * onStop cancels and clears this task, which stops the sync loop between items.
     */
    private CacheSyncTask cacheTask;

    /**
     * The Handler is created with the activity, so it is tied to the main looper. Work posted from
     * task callbacks therefore runs where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * refreshNeeded decides whether the options menu keeps its refresh item. refreshPending
     * remembers a request to show refresh progress that arrived before that menu item existed.
     * refreshItem is the live menu item, or null.
     */
    private boolean refreshNeeded;
    private boolean refreshPending;
    private MenuItem refreshItem;

    /**
     * playlistExpandable is true when the tracks must be expanded by the playlist manager rather
     * than built straight from resources. autoPlayPending asks refreshAdapter or
     * onServiceConnected to start track 0. configChanging is raised in
     * onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;

    /**
     * These flags decide which context menu entries are added and which selections are honoured.
     * They are private and never reassigned here, so only share and track info appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * blinker runs this on each tick to alternate the time view between visible and invisible. The
     * paused state uses it. Whenever blinking stops, the callers set the view back to VISIBLE,
     * because it may stop on the invisible phase.
     */
    private boolean blinkState = false;
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reconciles each playlist track's cache record with the files on disk and with the player's
     * state, on a background thread. The activity field is not set by a constructor, so it must be
     * assigned before execute; doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio257190 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // This becomes true when any record is rewritten, and onPostExecute redraws the list
            // only in that case.
            boolean changed = false;

            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                return false;
            }

            // Queued downloads are started only while the device reports a connection. Without one
            // they stay QUEUED for a later pass.
            boolean allowDownload = NetworkState.isConnected();

            // With a bound service, the loop also corrects the playing, streaming and paused
            // marks. Without one, the else branch only reconciles files.
            if (this.activity.audioService != null) {
                // When the service is on another playlist, the comparison item is
                // AudioItem.empty(). Every check that uses currentTrack also requires
                // playingPlaylist, so no row of this list is treated as current in that case.
                boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                int itemCount = this.activity.playlist.size();
                // Checking isCancelled on every pass lets the cancel in onStop end a long loop
                // part-way. Records already rewritten stay rewritten.
                for (int ii = 0; ii < itemCount && !this.isCancelled(); ii++) {

                    AudioItem item = this.activity.playlist.getItem(ii);

                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean currentTrack = item.isSameAs(currentItem);

                    // A saved record whose file has gone is marked unsaved. An unsaved DOWNLOADED
                    // record becomes saved if its file exists, and is reset to NONE otherwise.
                    if (this.activity.audioCacheService.isCached(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        // A saved record whose file still exists needs no change here.
                        if (cacheItem.saved) {
                            // A cached record stays cached only while its file still exists.
                            // Otherwise the flag is cleared.
                            if (!this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                this.activity.audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                this.activity.audioCacheService.setItemSaved(uri, true);

                            } else {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // This reads the state from the CacheItem fetched before the updates
                        // above. A record just reset to NONE still shows DOWNLOADED here, and
                        // neither branch below acts on that state.
                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Only queued tracks that are downloadable and not live streams are
                        // started, and only while connected.
                        if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                this.activity.audioCacheService.startDownload(item.uri);
                            }

                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) && (
                                !playingPlaylist || !currentTrack)) {
                            // A PLAYING or STREAMING mark on a track that is not the service's
                            // current track of this playlist is out of date, so it is set to
                            // STOPPED.
                            this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // Only the track that the service is currently on, in this same playlist, gets
                    // a live state below.
                    if (!playingPlaylist || !currentTrack) {
                        continue;
                    }

                    // Playing maps to STREAMING or PLAYING according to isStreaming, and paused
                    // maps to PAUSED. A stopped player leaves the record as it is.
                    if (this.activity.audioService.isPlaying()) {
                        this.activity.audioCacheService.setItemStatus(uri,
                                this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        changed = true;

                    } else if (this.activity.audioService.isPaused()) {
                        // This marks the current track PAUSED so its row can show it, and changed
                        // triggers the redraw.
                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }

            } else {
                // With no audio service bound, only the saved flag and the DOWNLOADED-to-NONE
                // reset are corrected. No download starts and no player state is written.
                int itemCount = this.activity.playlist.size();
                for (int ii = 0; ii < itemCount && !this.isCancelled(); ii++) {

                    AudioItem item = this.activity.playlist.getItem(ii);

                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    // A track with no cache record is skipped.
                    if (!this.activity.audioCacheService.isCached(uri)) {
                        continue;
                    }

                    // As in the branch above, a saved record keeps its flag while its file exists.
                    // An unsaved DOWNLOADED record is settled as saved or reset to NONE.
                    CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                    if (cacheItem.saved) {
                        if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                            continue;
                        }
                        this.activity.audioCacheService.setItemSaved(uri, false);

                    } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        }
                        if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                            this.activity.audioCacheService.setItemSaved(uri, true);

                        } else {
                            this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                    }
                    // This is reached only by the paths that rewrote the record, because every
                    // unchanged case continues earlier.
                    changed = true;
                }
            }

            return changed;
        }

        /**
         * This runs on the main thread after doInBackground. It redraws every row once when
         * anything changed, and does nothing if the task was cancelled or the list view is gone.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (this.isCancelled()) {
                return;
            }

            if (changed && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the cache service's status-change, downloaded, deleted and loaded
     * broadcasts. The intent's contents are not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (Radio257190.this.recycler != null && Radio257190.this.recycler.getAdapter() != null) {
                Radio257190.this.recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, which
     * answer the SetRingtoneService request sent by sendRingtoneIntent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The result is not shown to the user.
            if (!"com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the five broadcasts of the playlist manager. LOADED and EXPANDED install the
     * manager's current playlist, NOT_LOADED starts an expansion, SAVED is ignored, and ERROR may
     * end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The action string alone selects the branch. An action outside the five listed falls
            // through every test and is ignored.
            String action = intent.getAction();
            Playlist newPlaylist;
            boolean playerActive;

            // playerActive is computed before this.playlist is replaced, so it compares the
            // service with the old list. A service that has no playlist yet also counts as active,
            // so it receives the new one.
            if ("com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playerActive = Radio257190.this.audioService != null &&
                        (Radio257190.this.audioService.getPlaylist() == null ||
                                Radio257190.this.audioService.getPlaylist().isSamePlaylist(Radio257190.this.playlist));

                // The installed playlist always starts with repeat OFF. Its shuffle mode comes
                // from getPlaylistMode, where the saved PLAYLIST_MODE preference wins over the
                // playlist being replaced.
                Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = Radio257190.this.getPlaylistMode();
                // The manager hands the result over through a static slot rather than the intent.
                // If the slot is null, nothing changes, and even the blinker is left alone.
                newPlaylist = Radio257190_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Radio257190.this.playlist = newPlaylist;

                    Radio257190.this.playlist.repeatMode = oldRepeat;
                    Radio257190.this.playlist.shuffleMode = oldShuffle;

                    // The order matters. syncWithAudioService first moves the service's current
                    // index and state onto the new list. refreshAdapter then redraws it and may
                    // start a pending auto-play. savePlaylist finally stores the result.
                    Radio257190.this.syncWithAudioService(Radio257190.this.playlist);

                    Radio257190.this.refreshAdapter();
                    Radio257190.this.savePlaylist();

                    // This hands the service the new instance and sets its playerType to 3.
                    if (playerActive) {
                        Radio257190.this.audioService.setPlaylist(Radio257190.this.playlist);
                        Radio257190.this.audioService.playerType = 3;
                    }

                    Radio257190.this.updateNowPlayingUi();

                    // After a reload while the service is paused on this playlist, the blinking
                    // time display is started again.
                    if (Radio257190.this.audioService != null &&
                            Radio257190.this.isPlayingThisPlaylist()) {
                        if (Radio257190.this.audioService.getState() == AudioService.PlayerState.Paused) {
                            if (Radio257190.this.blinker != null) {
                                Radio257190.this.blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing stored could be used, so the playlist is built by expansion.
                // expandPlaylist also starts the refresh progress, which ends on EXPANDED or
                // ERROR_EXPANDING.
                Radio257190.this.expandPlaylist();
                return;

            } else if ("com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // This branch is the same as LOADED, except that it does not save (the expand
                // request already asked the manager to save afterwards) and does not restart the
                // blinker.
                playerActive = Radio257190.this.audioService != null &&
                        (Radio257190.this.audioService.getPlaylist() == null ||
                                Radio257190.this.audioService.getPlaylist().isSamePlaylist(Radio257190.this.playlist));

                Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = Radio257190.this.getPlaylistMode();
                newPlaylist = Radio257190_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Radio257190.this.playlist = newPlaylist;

                    Radio257190.this.playlist.repeatMode = oldRepeat;
                    Radio257190.this.playlist.shuffleMode = oldShuffle;

                    Radio257190.this.syncWithAudioService(Radio257190.this.playlist);

                    Radio257190.this.refreshAdapter();

                    if (playerActive) {
                        Radio257190.this.audioService.setPlaylist(Radio257190.this.playlist);
                        Radio257190.this.audioService.playerType = 3;
                    }

                }

                // The refresh progress is ended even when the manager's playlist slot was null.
                Radio257190.this.hideRefreshAction();
                return;

            } else if ("com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // The save needs no screen update.
                return;

            } else if ("com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is a PlaylistStatus name. valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING ends the
                // refresh progress, and every other status is ignored.
                String status = intent.getStringExtra(
                        "com.lanlevan.podcast.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio257190.this.hideRefreshAction();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives the audio service's state, position, now-playing text, track and error broadcasts.
     * Anything that arrives while the service is not on this playlist is dropped before the action
     * is even examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!Radio257190.this.isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra must be a PlayerState name, because valueOf throws for anything
            // else.
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra(
                        "com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // Each state sets the title, the buttons, the time view's blinking and the seek
                // bar into a consistent form. The rows are then redrawn after the switch.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateValue);

                switch (newState) {
                    // A new track is being prepared. The title takes the service's now-playing
                    // text, pause is shown, blinking stops with the time left visible, and
                    // progress resets to 0:00.
                    case Preparing:
                        if (Radio257190.this.audioService != null) {
                            Radio257190.this.setTitleText(Radio257190.this.audioService.getNowPlayingText());
                        }
                        Radio257190.this.updatePlayPauseButtons(true);
                        if (Radio257190.this.blinker != null && Radio257190.this.timeView != null) {
                            Radio257190.this.blinker.stop();
                            Radio257190.this.timeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio257190.this.seekBar != null) {
                            Radio257190.this.seekBar.setProgress(0);
                        }
                        Radio257190.this.setTimeText("0:00");
                        break;

                    // updateNowPlayingUi refreshes the time and restarts the one-second progress
                    // updates. Blinking is stopped because it belongs only to the paused state.
                    case Playing:
                        Radio257190.this.updateNowPlayingUi();
                        Radio257190.this.updatePlayPauseButtons(true);
                        if (Radio257190.this.blinker != null && Radio257190.this.timeView != null) {
                            Radio257190.this.blinker.stop();
                            Radio257190.this.timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The play button returns and the time starts blinking. It keeps blinking
                    // until Preparing, Playing, Stopped or onStop stops it.
                    case Paused:
                        Radio257190.this.updatePlayPauseButtons(false);
                        if (Radio257190.this.blinker != null) {
                            Radio257190.this.blinker.start();
                        }
                        break;

                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset.
                    case Stopped:
                        if (Radio257190.this.seekBar == null) {
                            Radio257190.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio257190.this.seekBar != null) {
                            Radio257190.this.seekBar.setProgress(0);
                        }
                        Radio257190.this.setTimeText("0:00");
                        Radio257190.this.updatePlayPauseButtons(false);
                        if (Radio257190.this.blinker != null && Radio257190.this.timeView != null) {
                            Radio257190.this.blinker.stop();
                            Radio257190.this.timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop, except when it already reads
                        // no_track.
                        if (Radio257190.this.statusText != null &&
                                !Radio257190.this.statusText.equals(getString(R.string.no_track))) {
                            Radio257190.this.setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // After any state change every row is redrawn, so the rows pick up the new player
                // state. recycler is assigned in onCreate, before these receivers are registered
                // in onStart.
                final RecyclerView.Adapter adapter = Radio257190.this.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;

            }

            // The position extra goes to the seek bar when one is held, and to the time text
            // through TimeFormatter. A missing extra counts as 0.
            if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio257190.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    Radio257190.this.seekBar.setProgress(pos);
                    Radio257190.this.setTimeText(TimeFormatter.format(pos));
                    return;
                }

                // With no seek bar found yet, only the time text follows the position.
                int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                Radio257190.this.setTimeText(TimeFormatter.format(pos));
                return;
            }

            // The title gets the service's text. Empty or missing text becomes no_track. Text that
            // arrives while the service is stopped and the title is not no_track becomes blank,
            // which matches the Stopped branch above.
            if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Radio257190.this.getString(R.string.no_track);

                } else if (Radio257190.this.audioService != null &&
                        Radio257190.this.audioService.getState() == AudioService.PlayerState.Stopped &&
                        Radio257190.this.statusText != null &&
                        !Radio257190.this.statusText.equals(getString(R.string.no_track))) {

                    text = "";
                }
                Radio257190.this.setTitleText(text);
                return;
            }

            // A track change needs no work here, because the STATE_CHANGED broadcasts update the
            // screen.
            if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the title, and the statusText field with it. A missing
            // message leaves the title unchanged.
            if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio257190.this.setTitleText(message);
                }
                return;
            }
        }
    }

    /**
     * Runs when bindService from onStart or playTrack completes. It decides which playlist
     * instance the service and the list share, and starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceRef. The code below checks the result
            // for null before using it for anything but the UI refresh.
            Radio257190.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio257190.this.audioBound = true;
            // The title, time and buttons are brought up to date at once, because broadcasts that
            // arrived before binding have been missed.
            Radio257190.this.updateNowPlayingUi();

            if (Radio257190.this.audioService != null && Radio257190.this.isPlayingThisPlaylist()) {
                if (Radio257190.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if (Radio257190.this.blinker != null) {
                        Radio257190.this.blinker.start();
                    }
                }
            }

            // There are three outcomes. A service with no or an empty playlist gets this one, with
            // auto-start off. A service already on this playlist lends its own instance, so the
            // screen and player share one current index and state. A service on some other
            // playlist is left alone.
            if (Radio257190.this.playlist != null && Radio257190.this.audioService != null) {
                Playlist audioPlaylist = Radio257190.this.audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    Radio257190.this.audioService.setPlaylist(Radio257190.this.playlist);
                    Radio257190.this.audioService.playerType = 3;
                    Radio257190.this.audioService.setAutoStart(false);

                } else if (Radio257190.this.playlist.isSamePlaylist(audioPlaylist)) {
                    Radio257190.this.playlist = audioPlaylist;
                    Radio257190.this.audioService.playerType = 3;
                    Radio257190.this.audioService.setAutoStart(false);

                    // The adapter is switched to the service's instance too, so the rows reflect
                    // the service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio257190.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // An AutoPlayTrack index from the starting intent is played once and then cleared.
                // Otherwise autoPlayPending plays track 0. Both requests are consumed here so that
                // a later refreshAdapter does not repeat them.
                if (Radio257190.this.autoPlayTrack >= 0) {
                    Radio257190.this.playTrack(Radio257190.this.autoPlayTrack);
                    Radio257190.this.autoPlayTrack = -1;
                    Radio257190.this.autoPlayPending = false;

                } else if (Radio257190.this.autoPlayPending) {
                    Radio257190.this.playTrack(0);
                    Radio257190.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Radio257190.this.audioBound = false;
        }
    };

    /**
     * Connects to the shared cache service when onStart binds it. After this, onPostExecute and
     * the cache receiver's redraws can read its records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is switched to the shared "audio_cache.dat" first, and only then asked
            // about this activity's own "Radio257190_cache.dat".
            Radio257190.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio257190.this.cacheBound = true;
            Radio257190.this.audioCacheService.switchToCache("audio_cache.dat");
            Radio257190.this.audioCacheService.requestMergeAndDelete("Radio257190_cache.dat");
            return;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Radio257190.this.cacheBound = false;
            // The helper tied to the old connection is dropped, so nothing keeps using a service
            // that is gone.
            Radio257190.this.trackLoader = null;
        }
    };

    /**
     * autoPlayTrack is a track index from the "AutoPlayTrack" intent extra, or -1 for none.
     * rotation records the display rotation found in onCreate.
     */
    private int autoPlayTrack;
    private int rotation;

    /**
     * -1 marks "none" for autoPlayTrack and rotation, and "look up in onCreate" for
     * appNameResId.
     */
    public Radio257190() {
        this.themeColor = -536870913;
        this.accentColor = -536870913;
        this.audioBound = false;
        this.audioBinding = false;
        this.autoPlayTrack = -1;
        this.rotation = -1;
        this.appNameResId = -1;
    }

    /**
     * The text is recorded even when no view is found. The view is looked up lazily because onStop
     * and playTrack clear titleView.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The time view is looked up lazily too, since it lives in the control bar that onCreate
     * inflates from a ViewStub.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Marks trackIndex as current in the local playlist, then asks the service to play it. It
     * returns early, with only the index moved, when the adapter has no item there or no service
     * is bound.
     */
    private void playTrack(int trackIndex) {

        if (Radio257190.this.playlist != null) {
            Radio257190.this.playlist.setCurrentIndex(trackIndex);
        }

        // recycler must already be set up by onCreate, since it is read without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem == null || Radio257190.this.audioService == null) {
            return;
        }
        // The service is given this playlist, with auto-start off, before the play intent is sent,
        // so TRACK_INDEX refers to this list.
        Radio257190.this.audioService.setPlaylist(Radio257190.this.playlist);
        Radio257190.this.audioService.playerType = 3;
        Radio257190.this.audioService.setAutoStart(false);

        // The intent targets the service's own class with its play action. startService delivers
        // it, and the same intent is reused for binding below if needed.
        Intent intent = new Intent(Radio257190.this.audioService.getPlayAction(),
                null, Radio257190.this, Radio257190.this.audioService.getClass());
        intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);

        startService(intent);
        // updateNowPlayingUi writes the title only when titleView is null. Clearing it here makes
        // the next UI update show the new track's now-playing text.
        Radio257190.this.titleView = null;

        // When not yet bound, the UI update waits for onServiceConnected; otherwise it runs now.
        if (!Radio257190.this.audioBound) {
            Radio257190.this.audioBinding = true;
            bindService(intent, Radio257190.this.audioConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            Radio257190.this.updateNowPlayingUi();
        }
    }

    /**
     * Empty or null text is ignored. A single Toast instance is reused and its text replaced, so
     * quick successive messages do not pile up.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever fields are set. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote track adds a space and
     * its URI.
     */
    private String buildNowPlayingText(final AudioItem trackItem) {
        // A track with a title gets the bracketed details and, where shareable, its URI. A track
        // without a title falls back to its URI alone, or to an empty string.
        String title = "";
        if (trackItem != null) {
            title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean artistSet = artist != null && artist.length() > 0;
                boolean albumSet = album != null && album.length() > 0;
                boolean yearSet = year != null && year.length() > 0;

                if (artistSet || albumSet || yearSet) {
                    title = title + " (";

                    if (artistSet) {
                        title = title + artist;
                        if (albumSet) {
                            title = title + ", " + album;

                            if (yearSet) {
                                title = title + ", " + year;
                            }
                        } else if (yearSet) {
                            title = title + ", " + year;
                        }

                    } else if (albumSet) {
                        title = title + album;

                        if (yearSet) {
                            title = title + ", " + year;
                        }

                    } else if (yearSet) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // For example, "Song (A)" for a shareable track with URI u becomes "Song (A) u".
                if (trackItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + trackItem.uri;
                }

            } else {
                // A missing or empty title uses the URI instead. With no URI either, the
                // listening_to text is built around an empty string.
                title = "";
                String uri = trackItem.uri;

                if (uri != null && uri.length() > 0) {
                    title = trackItem.uri;
                }
            }
        }

        // Every path ends in the listening_to format, including a null trackItem, which gives it
        // an empty argument.
        return getString(R.string.listening_to, title);
    }

    /**
     * From API 23 this checks Settings.System.canWrite. Older releases have no such runtime check,
     * so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);

        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * pendingPermRequest stores the menu type (1 to 3) and pendingItemIndex the track position.
     * Both survive the trip to system settings, which ends in onActivityResult with request code
     * 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int pos) {
        this.pendingPermRequest = ringtoneType;
        this.pendingItemIndex = pos;

        // OK opens the system write-settings screen for this package, and the answer comes back in
        // onActivityResult with code 50. Cancel, the back key or any other button clears both
        // pending values, so a later result does nothing.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case (DialogInterface.BUTTON_POSITIVE):
                                final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this package, so the settings screen shows
                                // this app's toggle.
                                settingsIntent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case (DialogInterface.BUTTON_NEGATIVE):
                            default:
                                Radio257190.this.pendingPermRequest = -1;
                                Radio257190.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio257190.this.pendingPermRequest = -1;
                        Radio257190.this.pendingItemIndex = -1;
                    }
                });
    }

    private int pendingPermRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * A mutedColor of -1 means the text colour is resolved from the toolbar theme. If that
     * attribute is missing, themeColor keeps its previous value. The result tints play, pause and
     * stop and colours the title and time texts.
     */
    private void applyThemeColors(int mutedColor) {

        if (mutedColor == -1) {
            int index = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (index != 0) {
                mutedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, index));
                themeColor = mutedColor;
            }
        } else {
            themeColor = mutedColor;
        }

        // The accent falls back to themeColor when the toolbar theme attribute cannot be resolved.
        accentColor = themeColor;
        int index = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (index != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, index), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        ImageView imageView2 = (ImageView) findViewById(R.id.stop);
        if (imageView2 != null) {
            imageView2.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns true only for the MEDIA_MOUNTED state. A read-only mount therefore counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The menu type 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult can map it back to ringtone, notification or alarm. When the
     * permission is already held, the ringtone request is sent at once and the pending values are
     * cleared.
     */
    private void requestStoragePermission(final int ringtoneType,
                                          final int pos) {

        this.pendingPermRequest = ringtoneType;
        this.pendingItemIndex = pos;

        // Without WRITE_EXTERNAL_STORAGE, the system may want an explanation first. In that case
        // the confirm dialog runs, and its OK button repeats the request using pendingPermRequest
        // as the code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case (DialogInterface.BUTTON_POSITIVE):
                                        ActivityCompat.requestPermissions(Radio257190.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio257190.this.pendingPermRequest);
                                        break;
                                    case (DialogInterface.BUTTON_NEGATIVE):
                                    default:
                                        Radio257190.this.pendingPermRequest = -1;
                                        Radio257190.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Radio257190.this.pendingPermRequest = -1;
                                Radio257190.this.pendingItemIndex = -1;
                            }
                        });

            } else {
                // No explanation is needed, so the permission is requested directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {
            // Types 1 to 3 map to the RingtoneManager types, and any other value sends nothing.
            switch (ringtoneType) {
                case 1:
                    sendRingtoneIntent(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    sendRingtoneIntent(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    sendRingtoneIntent(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            Radio257190.this.pendingPermRequest = -1;
            Radio257190.this.pendingItemIndex = -1;
        }
    }

    /**
     * Reports telephony unless the device has a TelephonyManager whose phone type is NONE. A
     * missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Turns a RingtoneManager type into the string used in error messages. Types other than
     * ringtone, notification and alarm throw, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int result = 0;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(result);
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, index valid and
     * item present, not a live stream, and, for ringtones only, telephony. Each failure shows a
     * long toast and stops. The result comes back later as a broadcast to SetRingtoneReceiver.
     */
    private void sendRingtoneIntent(int pos, int ringtoneType) {

        // Example: with no mounted storage and TYPE_ALARM, the toast is
        // unable_to_set_no_external_storage formatted with the alarm_sound string.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, (this.getString(R.string.
                            unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType))),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (this.playlist != null) {
            AudioItem ringtone = null;
            if (this.playlist.isValidIndex(pos)) {
                ringtone = this.playlist.getItem(pos);
            }

            if (ringtone != null) {
                if (ringtone.type.isLiveStream()) {
                    Toast.makeText(Radio257190.this, (this.getString(R.string.
                                    unable_to_set_live_stream, getRingtoneTypeName(ringtoneType))),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // A device without telephony can still take notification and alarm sounds; only
                // the ringtone type is refused.
                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio257190.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item, the playlist folder and the RingtoneManager type as
                // extras.
                Intent serviceIntent = new Intent(Radio257190.this,
                        SetRingtoneService.class);

                serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", ringtone);
                serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                Radio257190.this.startService(serviceIntent);

            } else {
                Toast.makeText(Radio257190.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(Radio257190.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the
     * service starts. The service answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257190.PlaylistManager.action.SAVE",
                null, this, Radio257190_PlaylistManager.class);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Radio257190_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * The manager's slot is seeded with an empty playlist that carries the path, shuffle mode,
     * repeat OFF and owner class. The intent passes the four resource arrays, the file name and a
     * request to save afterwards. The refresh progress is shown until EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257190.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257190_PlaylistManager.class);

        // No tracks are added to this builder; the manager fills them from the arrays named below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio257190/radio_playlist_964184_650123_257190";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Radio257190_PlaylistManager.setCurrentPlaylist(builder.build());

        // These four arrays are the same ones onCreate uses to build a non-expandable playlist
        // directly.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257190_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257190_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257190_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257190_track_types);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the options menu is not built yet, this only sets refreshPending, and
        // onCreateOptionsMenu shows the progress later.
        showRefreshAction();
    }

    /**
     * Moves the service's current track and state onto newPlaylist and then gives newPlaylist to
     * the service. It returns without changes when there is no service or no new list, or when the
     * service is on an unrelated playlist.
     */
    private void syncWithAudioService(Playlist newPlaylist) {
        if (this.audioService == null || newPlaylist == null) {
            return;
        }

        // A service with no playlist yet skips the matching and simply receives newPlaylist below.
        Playlist audioPlaylist = this.audioService.getPlaylist();

        if (audioPlaylist != null) {
            Playlist.prepare();

            // Runs only when the service's playlist is not this very instance. If the service is
            // on a different playlist (isSamePlaylist false), return without touching the service at
            // all.
            if (!audioPlaylist.matches(this.playlist)) {
                if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The service's own index is kept only if it still points at the item the service
                // is playing. Otherwise the item is looked up in newPlaylist, first as an item and
                // then by URI, and -1 means not found. Example: the service plays the item at
                // index 2, and the new list has one extra track before it, so indexOf gives 3.
                int trackIndex = audioPlaylist.getCurrentIndex();

                if (trackIndex == -1 ||
                        !AudioItem.areSame(audioPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {

                    AudioItem current = this.audioService.getCurrentItem();

                    if (current != null) {
                        trackIndex = newPlaylist.indexOf(current);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                // An index that is not valid for newPlaylist leaves its own current index
                // untouched.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }

            // The player state is copied so that rows and saveState see the state the service is
            // really in.
            newPlaylist.playerState = this.audioService.getState();
        }

        // This is reached when the service had no playlist or when its playlist is the same one as
        // newPlaylist. Either way the service ends up holding newPlaylist with playerType 3.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.playerType = 3;
    }

    /**
     * Returns false without a bound cache service or with an empty or null name; otherwise it
     * checks that the service's path for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent counts as reachable only when the shared checker accepts this activity with
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Radio257190.themeHelper.isReachable(this, "material");
    }

    /**
     * The activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Private mode, so only this app reads the shuffle and repeat keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the list position and, when a playlist exists, its player state and current index.
     * Without a layout manager nothing is written. restoreScroll reads listIndex back.
     */
    private void saveState() {

        if (this.layoutManager == null) {
            return;
        }

        // The first fully visible row is stored. NO_POSITION, for an empty or unlaid-out list, is
        // stored as 0.
        int currentPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();

        if (currentPosition == RecyclerView.NO_POSITION) {
            currentPosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor state = prefs.edit();

            if (state != null) {
                state.putInt("listIndex", currentPosition);

                if (this.playlist != null) {
                    state.putString("playerState", this.playlist.playerState.name());
                    state.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause or the
                // refresh action continues.
                state.commit();
            }
        }
    }

    /**
     * The saved PLAYLIST_MODE preference wins. Without it, the mode comes from this playlist, then
     * the service, and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // valueOf throws if the stored text is not a ShuffleMode name. setShuffleMode only
            // ever stores mode.name().
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;

    }

    /**
     * Scrolls the list back to the row stored by saveState, or to row 0 when nothing was stored.
     */
    private void restoreScroll() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (Radio257190.this.layoutManager != null) {
                Radio257190.this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Uses isSamePlaylist, so another instance of the same playlist still counts as this one.
     */
    private boolean isPlayingThisPlaylist() {
        // A missing service or playlist, or a service playlist for which isSamePlaylist is false,
        // all count as not playing this playlist.
        if (this.audioService == null ||
                this.playlist == null ||
                !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }

        return true;
    }

    /**
     * Returns false for a null URI and for the last stream URI whose info request failed, so only
     * those skip a new request.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * The same click listener serves both buttons, so each caller switches on which to tell OK
     * from Cancel. The cancel listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(
            String message,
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
     * Delivers the result of a live-stream info lookup. It clears loadTask and pendingTrack first,
     * so a late second result is ignored, and then posts the dialog work to the main-thread
     * handler.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo details) {
        Radio257190.this.loadTask = null;
        Radio257190.this.pendingTrack = null;

        if (Radio257190.this.handler == null) {
            return;
        }

        // The post removes progress dialog 3, fills the trackInfo fields and shows dialog 2, whose
        // onPrepareDialog puts the fields into the views.
        Radio257190.this.handler.post(new Runnable() {
            @Override
            public void run() {
                Radio257190.this.removeDialog(3);

                // The comparison with ShoutcastInfo.empty() is by reference, so only that very
                // object, or null, gives the plain title with no stream section.
                if (details == null || details == ShoutcastInfo.empty()) {
                    Radio257190.this.trackInfoTitle = track.title;
                    Radio257190.this.trackInfoShoutcast = "";

                } else {
                    String eol = System.getProperty("line.separator");
                    // A song title is placed under the stream title after two line breaks.
                    // Example: "Radio X" with song "Tune" gives "Radio X", a blank line, then
                    // "Tune".
                    if (details.getSongTitle().length() > 0) {
                        Radio257190.this.trackInfoTitle = track.title + eol + eol + details.getSongTitle();

                    } else {
                        Radio257190.this.trackInfoTitle = track.title;
                    }

                    // Five lines: online or offline (any non-zero status counts as online),
                    // current and unique listeners, peak, maximum and bitrate.
                    Radio257190.this.trackInfoShoutcast =
                            getString(details.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + eol +
                                    getString(R.string.metadata_current_listeners,
                                            details.currentListeners, details.uniqueListeners) + eol +
                                    getString(R.string.metadata_peak_listeners, details.peakListeners) + eol +
                                    getString(R.string.metadata_max_listeners, details.maxListeners) + eol +
                                    getString(R.string.metadata_bitrate, details.bitrate);
                }

                // Streams have no artist, album or year, so those fields are blanked and any
                // previous track's values do not show.
                Radio257190.this.trackInfoArtist = "";
                Radio257190.this.trackInfoAlbum = "";
                Radio257190.this.trackInfoYear = "";
                Radio257190.this.trackInfoDescription = track.description;
                Radio257190.this.trackInfoScrollY = 0;
                Radio257190.this.trackInfoShowing = true;

                // The first showDialog(2) builds the dialog in onCreateDialog. Every showDialog(2)
                // then runs onPrepareDialog, which copies the fields set above into the views.
                Radio257190.this.showDialog(2);

                Radio257190.this.isNewHtml(track.uri);
            }
        });
    }

    /**
     * The mode is set on this playlist and on the service's playlist, which may be the same object
     * or a different one. It is then saved as PLAYLIST_MODE so that getPlaylistMode returns it
     * from then on. A null toastText shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service's list is changed even when it holds another playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // This synchronous write is what the shuffle indicator in onClick reads back through
        // getPlaylistMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            showToast(toastText);
        }
    }

    /**
     * The mode goes to the service through its setter, to this playlist directly, and to the
     * REPEAT_MODE preference. A later PLAYLIST_LOADED or PLAYLIST_EXPANDED still installs the new
     * list with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        // With no bound service, only the local playlist and the preference change.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            showToast(toastText);
        }
    }

    /**
     * Shows pause and hides play only when force is true and the service is on this playlist; in
     * every other case play is shown. Buttons are looked up lazily if onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean force) {
        // Example: force true while the service plays another playlist still shows the play
        // button.
        force = force && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (force) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (force) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored. Any other
     * position is passed to playTrack.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        this.playTrack(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry's item id is the row position and its group id names
     * the action, which onContextItemSelected reads back. An index that is not valid adds nothing
     * at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {

        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {

                // The track info entry (group 6) is added only when the row has an item; otherwise
                // the header is a generic title.
                final AudioItem item = this.playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // The position is used as the item id, so onContextItemSelected gets the row
                    // without keeping any other state.
                    menu.add(6, position, Menu.NONE,
                            R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, matching the check in
                // sendRingtoneIntent.
                if (this.ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(2, position, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, position, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, position, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. An id of -1 and any group
     * not listed go to the superclass; every handled group returns true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();

        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // This only records the item and opens progress dialog 3. onPrepareDialog for id 3
            // then starts the matching metadata task.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(pos);

                    if (infoItem != null) {
                        Radio257190.this.pendingTrack = infoItem;
                        Radio257190.this.showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 are the same except for the type. Write-settings permission comes
            // first, through the system screen and onActivityResult. The storage permission
            // follows, and then sendRingtoneIntent.
            case 1:
                if (!this.ringtoneEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, pos);

                } else {
                    this.requestWriteSettingsPermission(1, pos);
                }
                break;

            case 2:
                if (!this.notificationEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(2, pos);

                } else {
                    this.requestWriteSettingsPermission(2, pos);
                }
                break;

            case 3:
                if (!this.alarmEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, pos);

                } else {
                    this.requestWriteSettingsPermission(3, pos);
                }
                break;

            // Shares the chosen row, not the playing track, as plain text built by
            // buildNowPlayingText.
            case 4:
                if (!this.shareEnabled) {
                    break;
                }

                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(pos);

                    if (trackItem != null) {
                        String title = this.buildNowPlayingText(trackItem);

                        // This fallback to the app name applies only if the formatted text is
                        // empty.
                        if (title.length() == 0) {
                            title = this.getString(R.string.listening_to,
                                    AppUtils.getAppName(this, this.appNameResId));
                        }

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                break;

            // Starts a download that should be followed by playback. A PendingIntent for the audio
            // service's PLAY action is built, carrying the row index, player type 3, the playlist
            // id, the manager's action prefix, the title and a nested PendingIntent that reloads
            // the saved playlist. It is handed to the cache service or to a DOWNLOAD intent.
            case 11:
                if (this.playlist == null) {
                    break;
                }

                final AudioItem autoPlayItem = this.playlist.getItem(pos);

                // Live streams and tracks that are not downloadable are skipped silently.
                if (autoPlayItem == null || !autoPlayItem.isDownloadable() || autoPlayItem.type.isLiveStream()) {
                    break;
                }

                // Each PendingIntent gets its own request code from RequestCodes.next(). Two
                // PendingIntents with equal intents and equal codes would be treated as one, and
                // one would replace the other.
                int requestCode = RequestCodes.next();
                final Playlist currentPlaylist = this.playlist;
                final String trackTitle = autoPlayItem.title;

                // The action and class are named directly rather than taken from a bound service,
                // so this works with no audio service bound.
                final Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", pos);
                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);

                if (currentPlaylist != null) {
                    playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", currentPlaylist.id);
                }

                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio257190_PlaylistManager.getActionPrefix());

                if (trackTitle != null && !trackTitle.isEmpty()) {
                    playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", trackTitle);
                }

                // The load intent uses the same PLAYLIST_FILE_NAME as savePlaylist, so the player
                // can restore this playlist.
                Intent loadIntent = Radio257190_PlaylistManager.createLoadIntent(this,
                        PLAYLIST_FILE_NAME);
                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadIntent, 0));

                // If no PendingIntent can be made, the user gets a toast and no download is
                // requested.
                PendingIntent autoPlayIntent = PendingIntent.getService(this,
                        requestCode, playIntent, 0);

                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                // The bound cache service is called directly. Otherwise the request is sent as a
                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent.
                if (this.audioCacheService != null) {
                    this.audioCacheService.enqueueDownload(autoPlayItem.uri, false, true, autoPlayIntent);

                } else {
                    final Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", autoPlayItem.uri);
                    downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoPlayIntent);

                    startService(downloadIntent);
                }

                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // This is a plain download with no playback afterwards. The same filters apply as
            // above, and an unbound cache service gets a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist == null) {
                    break;
                }

                final AudioItem downloadItem = this.playlist.getItem(pos);

                if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                    break;
                }

                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(downloadItem.uri);

                } else {
                    final Intent serviceIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    serviceIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", downloadItem.uri);
                    serviceIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);

                    Radio257190.this.startService(serviceIntent);
                }
                break;

            // Cancelling a download needs a bound cache service; otherwise the selection does
            // nothing.
            case 13:
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }

                final AudioItem cancelItem = this.playlist.getItem(pos);

                if (cancelItem != null) {
                    this.audioCacheService.cancelDownload(cancelItem.uri);
                }
                break;

            // Groups 14 and 15 both play the row through playTrack.
            case 14:
            case 15:
                this.playTrack(pos);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause is sent only when the service is on this playlist and the row is its current
            // track; otherwise nothing happens.
            case 16:
                if (this.audioService == null ||
                        this.playlist == null ||
                        !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ||
                        !this.playlist.isCurrent(pos)) {
                    break;
                }

                // playerType is set to 3 and auto-start switched off before the pause action is
                // delivered, the same as before play.
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);

                Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                        null, Radio257190.this,
                        Radio257190.this.audioService.getClass());

                Radio257190.this.startService(pauseIntent);
                break;

            // Stop has the same conditions as pause, and sends the service's stop action.
            case 17:
                if (this.audioService == null ||
                        this.playlist == null ||
                        !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ||
                        !this.playlist.isCurrent(pos)) {
                    break;
                }

                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);

                Intent stopIntent = new Intent(this.audioService.getStopAction(),
                        null, Radio257190.this,
                        this.audioService.getClass());

                this.startService(stopIntent);
                break;

            // Resets the row's saved progress to 0 in the cache, keyed by getItemKey. For the
            // service's current track the player position is reset as well, and the rows are
            // redrawn.
            case 18:
                if (this.audioService == null || this.playlist == null) {
                    break;
                }

                boolean cacheChanged = false;

                // If the row is the playing track, the player position resets even with no cache
                // service. Other rows need the cache service, or nothing changes.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrent(pos)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.audioService.resetPosition();

                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(pos), 0);
                    }
                    cacheChanged = true;

                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemProgress(this.playlist.getItemKey(pos), 0);
                    cacheChanged = true;
                }

                // Rows are redrawn only when a reset actually happened.
                if (cacheChanged) {
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the row's cached copy through the bound service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if (this.playlist == null) {
                    break;
                }

                final AudioItem deleteItem = this.playlist.getItem(pos);

                if (deleteItem == null) {
                    break;
                }

                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(deleteItem.uri);

                } else {
                    final Intent deleteIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", deleteItem.uri);
                    Radio257190.this.startService(deleteIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Lower-cases "Radio" and appends a suffix, so the result is "radio_event".
     */
    private static String sendAnalyticsEvent() {
        String event = "Radio".toLowerCase();
        return event + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257190_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen and decides how the playlist is obtained. The control bar is inflated
     * before its buttons are looked up, and the list is set up before anything can call
     * refreshAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio257190_activity_title);

        // View.NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds the
        // control bar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the radio_controls layout that the stub just inflated, so they can
        // only be found after inflation.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Fixed size is declared, and the layout manager is kept so that saveState and
        // restoreScroll can read and set the position.
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending;

        // After recreation, the info dialog state, the last failed stream, the status text and the
        // refresh flags come back from the bundle.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending lookup counts like an open dialog, so the playlist load below
            // uses a maximum age of 0.
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored at once, before any service is bound.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            // refreshPending is restored so that onCreateOptionsMenu can show the refresh progress
            // again.
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // AutoPlayTrack is read only on a fresh start. After recreation the request has already
        // been consumed and must not play again.
        Intent intent = this.getIntent();

        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in onCreate asks for track 0 to auto-play.
        this.autoPlayPending = false;

        // Manager idle: an expandable one is loaded with a maximum age of 86,400,000 ms (24
        // hours), or with 0 while the info dialog is showing or pending. A non-expandable one is
        // built straight from the resource arrays.
        if (!Radio257190_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257190_track_types, R.array.Radio257190_track_files);

            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(
                        !this.trackInfoShowing && !trackInfoPending ? 86400000L : 0L);

            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Radio257190/radio_playlist_964184_650123_257190";

                builder = builder.addTracks(this,
                        R.array.Radio257190_track_files,
                        R.array.Radio257190_track_titles,
                        R.array.Radio257190_track_descriptions,
                        R.array.Radio257190_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();

                this.playlist = builder.build();

                this.refreshAdapter();
            }

        } else {
            // The manager is busy. On a fresh start, expandability is worked out here; after
            // recreation it came from the bundle. The busy manager's broadcast installs the
            // playlist later.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257190_track_types, R.array.Radio257190_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // An expansion already running shows its refresh progress, or remembers to once the
            // menu exists.
            if (Radio257190_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // rotation is read from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        // onToolbarSwatchReady may recolour later.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the info dialog state, the last failed stream, the refresh flags and the status text.
     * pendingTrack is written only when set, so a missing key means no lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (this.pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        state.putString("LastBad7Html", this.lastBadHtml);

        state.putBoolean("ShowingTrackInfo", this.trackInfoShowing);

        // The dialog's scroll position is read from the live scroll view. It is written only while
        // the dialog is showing, so onCreate's default of 0 applies otherwise.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        state.putBoolean("NeedRefreshAction", this.refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Managed dialogs are created once per id. Id 2 is the track info dialog and id 3 is the
     * indeterminate progress shown while info loads. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Radio257190.this);
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                Radio257190.this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(Radio257190.this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Radio257190.this.trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Radio257190.this.trackInfoShowing = false;
                            }
                        })
                        .create();

            // The progress dialog is cancellable. Cancelling it is the only way the user can stop
            // a lookup.
            case 3:
                ProgressDialog progress = new ProgressDialog(Radio257190.this);
                progress.setMessage(Radio257190.this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and clears loadTask, so any result
                        // that still arrives is ignored. removeDialog then discards the dialog,
                        // and the next lookup builds a new one.
                        if (Radio257190.this.loadTask != null) {
                            Radio257190.this.loadTask.cancel(true);
                            Radio257190.this.loadTask = null;
                            Radio257190.this.pendingTrack = null;
                            Radio257190.this.removeDialog(3);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 copies the trackInfo fields into its views. Dialog 3 starts the metadata lookup for
     * pendingTrack. Showing dialog 3 therefore starts a lookup, and each lookup's callback shows
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        String title;
        View view;
        TextView text;

        // The views are filled only while trackInfoShowing is set and the view exists. Otherwise
        // the dialog keeps what it showed last.
        if (id == 2) {
            if (Radio257190.this.trackInfoShowing && Radio257190.this.trackInfoView != null) {

                // An empty title shows the track_has_no_title string rather than a blank line.
                text = (TextView) Radio257190.this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (Radio257190.this.trackInfoTitle != null &&
                            Radio257190.this.trackInfoTitle.length() > 0) {
                        title = Radio257190.this.trackInfoTitle;

                    } else {
                        title = Radio257190.this.getString(R.string.track_has_no_title);
                    }

                    text.setText(title);
                }
                // Each section's heading, divider line and text are shown or hidden together, so
                // an empty field leaves no stray heading. The same pattern repeats for album,
                // year, stream and description.
                view = Radio257190.this.trackInfoView.findViewById(R.id.artist_heading);
                View line = Radio257190.this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) Radio257190.this.trackInfoView.findViewById(R.id.artist_text);
                if (Radio257190.this.trackInfoArtist != null &&
                        Radio257190.this.trackInfoArtist.length() > 0) {
                    title = Radio257190.this.trackInfoArtist;
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(title);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = Radio257190.this.trackInfoView.findViewById(R.id.album_heading);
                line = Radio257190.this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) Radio257190.this.trackInfoView.findViewById(R.id.album_text);
                if (Radio257190.this.trackInfoAlbum != null &&
                        Radio257190.this.trackInfoAlbum.length() > 0) {
                    title = Radio257190.this.trackInfoAlbum;
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(title);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = Radio257190.this.trackInfoView.findViewById(R.id.year_heading);
                line = Radio257190.this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) Radio257190.this.trackInfoView.findViewById(R.id.year_text);
                if (Radio257190.this.trackInfoYear != null &&
                        Radio257190.this.trackInfoYear.length() > 0) {
                    title = Radio257190.this.trackInfoYear;
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(title);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = Radio257190.this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = Radio257190.this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) Radio257190.this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (Radio257190.this.trackInfoShoutcast != null &&
                        Radio257190.this.trackInfoShoutcast.length() > 0) {
                    title = Radio257190.this.trackInfoShoutcast;
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(title);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = Radio257190.this.trackInfoView.findViewById(R.id.description_heading);
                line = Radio257190.this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) Radio257190.this.trackInfoView.findViewById(R.id.description_text);
                if (Radio257190.this.trackInfoDescription != null &&
                        Radio257190.this.trackInfoDescription.length() > 0) {
                    title = Radio257190.this.trackInfoDescription;
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(title);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll position is applied through post, after the view has
                        // been laid out, because scrolling before layout would have no effect.
                        final ScrollView scrollView =
                                (ScrollView) Radio257190.this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio257190.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // pendingTrack decides the lookup. A live stream gets a StreamInfoTask, unless it is
            // the last stream that failed. An asset gets an AssetInfoTask on its file descriptor.
            // Anything else gets a RemoteInfoTask. With no pending track, the progress dialog is
            // simply removed.
            final AudioItem track = Radio257190.this.pendingTrack;

            if (track != null) {

                if (track.type.isLiveStream()) {
                    // A stream whose last lookup failed skips the network and shows its basic info
                    // with empty stream details.
                    if (Radio257190.this.isNewHtml(track.uri)) {
                        Radio257190.this.pendingTrack = track;

                        StreamInfoTask.ResultListener streamCallback = new StreamInfoTask.ResultListener() {

                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // A result that arrives after cancel or onDestroy finds loadTask
                                // null and is dropped.
                                if (Radio257190.this.loadTask == null) {
                                    return;
                                }
                                Radio257190.this.showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                if (Radio257190.this.loadTask == null) {
                                    return;
                                }
                                // The failed URI is remembered, so asking again shows the basic
                                // dialog without another request.
                                Radio257190.this.lastBadHtml = track.uri;
                                Radio257190.this.showTrackInfo(track, ShoutcastInfo.empty());
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        Radio257190.this.loadTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    Radio257190.this.showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }

                // Both callbacks clear the task, remove the progress dialog, fill the fields and
                // show dialog 2. Success uses the tag artist, album and year, and failure leaves
                // them blank.
                Radio257190.this.pendingTrack = track;

                TrackInfoCallback infoCallback = new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        if (Radio257190.this.loadTask == null) {
                            return;
                        }

                        Radio257190.this.loadTask = null;
                        Radio257190.this.pendingTrack = null;

                        Radio257190.this.removeDialog(3);

                        Radio257190.this.trackInfoTitle = track.title;
                        Radio257190.this.trackInfoShoutcast = "";
                        Radio257190.this.trackInfoArtist = trackInfo.artist;
                        Radio257190.this.trackInfoAlbum = trackInfo.album;
                        Radio257190.this.trackInfoYear = trackInfo.year;
                        Radio257190.this.trackInfoDescription = track.description;
                        Radio257190.this.trackInfoScrollY = 0;
                        Radio257190.this.trackInfoShowing = true;

                        Radio257190.this.showDialog(2);
                    }

                    public void onTrackInfoFailed() {
                        if (Radio257190.this.loadTask == null) {
                            return;
                        }

                        Radio257190.this.loadTask = null;
                        Radio257190.this.pendingTrack = null;

                        Radio257190.this.removeDialog(3);

                        Radio257190.this.trackInfoTitle = track.title;
                        Radio257190.this.trackInfoShoutcast = "";
                        Radio257190.this.trackInfoArtist = "";
                        Radio257190.this.trackInfoAlbum = "";
                        Radio257190.this.trackInfoYear = "";
                        Radio257190.this.trackInfoDescription = track.description;
                        Radio257190.this.trackInfoScrollY = 0;
                        Radio257190.this.trackInfoShowing = true;

                        Radio257190.this.showDialog(2);
                    }
                };

                // An asset path is the playlist folder and the URI joined by "/". Example: folder
                // "music" and URI "a.mp3" give "music/a.mp3". A null or empty folder uses the URI
                // alone.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    Radio257190.this.loadTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = Radio257190.this.playlist != null ? Radio257190.this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                        assetTask.execute(new AssetFileDescriptor[]{Radio257190.this.getAssets().openFd(path)});
                        return;

                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is abandoned. The basic dialog
                        // is then posted as if the tag read had failed.
                        e.printStackTrace();

                        Radio257190.this.loadTask = null;
                        Radio257190.this.pendingTrack = null;
                        if (Radio257190.this.handler != null) {
                            Radio257190.this.handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    Radio257190.this.removeDialog(3);

                                    Radio257190.this.trackInfoTitle = track.title;
                                    Radio257190.this.trackInfoShoutcast = "";
                                    Radio257190.this.trackInfoArtist = "";
                                    Radio257190.this.trackInfoAlbum = "";
                                    Radio257190.this.trackInfoYear = "";
                                    Radio257190.this.trackInfoDescription = track.description;
                                    Radio257190.this.trackInfoScrollY = 0;
                                    Radio257190.this.trackInfoShowing = true;

                                    Radio257190.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track is looked up by its URI with a RemoteInfoTask, reporting through
                // the same callbacks.
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                Radio257190.this.loadTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track, which happens when a restored dialog 3 is prepared again, the
            // progress dialog is removed on the next turn of the main loop.
            if (Radio257190.this.handler != null) {
                Radio257190.this.handler.post(new Runnable() {
                    public void run() {

                        Radio257190.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is either kept as an always-visible icon or removed. The refresh item is kept
     * only when refreshNeeded is true, and any refresh progress requested before the menu existed
     * is applied now. The result comes from the superclass's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is set to show as an action and given the share icon. Nothing is done if
        // the menu resource has no share item.
        if (this.shareVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            }
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set here and nowhere else, so showRefreshAction and hideRefreshAction can
        // only touch the item once the menu has been built.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }

        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result of the superclass's three-argument variant decides whether the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Menu actions. Shuffle items are applied but reported as unhandled, so the superclass sees
     * them too. Repeat items need a playlist. Items that are not handled, and the default case,
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case (R.id.goto_current_track):
                Toast.makeText(Radio257190.this, (R.string.no_current_track),
                        Toast.LENGTH_LONG).show();
                break;

            // No toast is passed here, unlike the shuffle indicator in onClick.
            case (R.id.shuffle_mode_on):
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case (R.id.shuffle_mode_off):
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case (R.id.repeat_mode_single):
                // Without a playlist the repeat change is skipped and the superclass gets the
                // item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case (R.id.repeat_mode_all):
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case (R.id.repeat_mode_off):
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            // Stop needs a bound service; otherwise the item is still reported as handled.
            case (R.id.stop):
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, Radio257190.this, this.audioService.getClass());

                    Radio257190.this.startService(intent);
                }
                break;

            // The list position is saved before expanding, so the refreshed list can scroll back
            // to the same row.
            case (R.id.refresh):
                this.saveState();
                this.expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Builds the share text. A service track uses the service's now-playing text inside
            // listening_to, unless it is empty or no_track, plus a shareable URI. Otherwise the
            // playlist's current item is used. If nothing remains, the app name is used.
            case (R.id.share):

                String title = "";

                // Example: now-playing "Song" and a shareable URI u give listening_to("Song"), a
                // space, then u.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    title = this.audioService.getNowPlayingText();

                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {

                        title = getString(R.string.listening_to, title);

                    } else {
                        title = "";
                    }

                    AudioItem trackItem = this.audioService.getCurrentItem();

                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title = title + ' ';
                        }
                        title = title + trackItem.uri;
                    }

                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item is described instead, if
                    // the playlist has one.
                    title = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // An empty result falls back to listening_to with the app's name.
                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to,
                            AppUtils.getAppName(this, this.appNameResId));
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the control bar. Play, pause and stop need a bound service. Previous and next go to
     * the service only while it plays this playlist, and otherwise just move the local current
     * index. The shuffle and repeat indicators cycle their modes and show a toast.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        Intent intent;

        switch (view.getId()) {

            // The service is given this playlist first, so the index refers to it. The index is
            // the playlist's current one, or 0 without a playlist.
            case (R.id.play):
                if (Radio257190.this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    intent = new Intent(Radio257190.this.audioService.getPlayAction(),
                            null, Radio257190.this,
                            Radio257190.this.audioService.getClass());

                    // A playlist with no current track gives getCurrentIndex, which can be -1, and
                    // that is sent unchanged.
                    int trackIndex = this.playlist != null ?
                            this.playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);

                    this.startService(intent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case (R.id.pause):
                if (Radio257190.this.audioService != null) {
                    intent = new Intent(Radio257190.this.audioService.getPauseAction(),
                            null, Radio257190.this,
                            Radio257190.this.audioService.getClass());

                    this.startService(intent);
                }
                break;

            case (R.id.stop):
                if (Radio257190.this.audioService != null) {
                    intent = new Intent(Radio257190.this.audioService.getStopAction(),
                            null, Radio257190.this,
                            Radio257190.this.audioService.getClass());

                    this.startService(intent);
                }
                break;

            // When the service is on another playlist, previous only moves this list's current
            // index and redraws, and nothing plays.
            case (R.id.prev):
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(Radio257190.this.audioService.getPreviousAction(),
                            null, Radio257190.this, Radio257190.this.audioService.getClass());

                    Radio257190.this.startService(intent);

                } else {
                    // Next does the same with advance and the MANUAL reason.
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Radio257190.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case (R.id.next):
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(Radio257190.this.audioService.getNextAction(),
                            null, Radio257190.this, Radio257190.this.audioService.getClass());

                    Radio257190.this.startService(intent);

                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Radio257190.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // The current mode is read through getPlaylistMode, so the saved preference decides
            // the toggle.
            case (R.id.indicator_shuffle):
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case (R.id.indicator_repeat):

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or mode counts as OFF.
                switch (this.playlist != null && this.playlist.repeatMode != null ?
                        this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ONE_TRACK: // Change to repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS: // Change to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF: // Change to repeat single
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Called with toolbar colours. A background of -1 leaves the control bar colour unchanged, and
     * the text colour is passed on, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {

        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);

            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(bodyTextColor);
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage step follows. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Pending values of -1 mean the dialog was dismissed or a request already
                // finished, so nothing continues.
                if (this.pendingPermRequest != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermission(
                            this.pendingPermRequest, this.pendingItemIndex);
                }

            } else {
                // Permission was not granted on the settings screen, so the ringtone request ends
                // here.
                this.pendingPermRequest = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the menu types used by requestStoragePermission. A grant sends the
     * matching ringtone request, and a denial does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.sendRingtoneIntent(
                            Radio257190.this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.sendRingtoneIntent(
                            Radio257190.this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.sendRingtoneIntent(
                            Radio257190.this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every answer, granted or not. A new attempt has to
        // start from the menu.
        Radio257190.this.pendingPermRequest = -1;
        Radio257190.this.pendingItemIndex = -1;
    }

    /**
     * Asks the manager to load the stored playlist, passing maxAge as MAX_AGE_MILLISECS. The reply
     * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257190.PlaylistManager.action.LOAD",
                null, this, Radio257190_PlaylistManager.class);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Installs this.playlist in the list and scrolls to the saved row. It then carries out any
     * pending auto-play, which needs both a playlist and a bound service; until then the request
     * stays for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recycler == null) {
            return;
        }

        // The adapter is created once, with this activity as row-click, context-menu and click
        // listener. Later calls only swap its playlist.
        if (this.recycler.getAdapter() == null) {

            this.recycler.setAdapter(new PlaylistAdapter(this,
                    this, this, this.playlist,
                    R.layout.audio_list_row_radio257190));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The scroll is restored after the adapter has the new list, so the saved row index refers
        // to it.
        this.restoreScroll();

        if (this.playlist != null && this.audioService != null) {

            // The request starts the track when the service is stopped, or when it is paused on
            // another playlist. If the service is playing, or paused on this playlist, the request
            // is dropped. Example: autoPlayTrack 4 with the service paused on this list clears the
            // request without playing.
            if (this.autoPlayTrack >= 0) {

                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped()) {
                    this.playTrack(this.autoPlayTrack);

                } else if (this.audioService.isPaused()) {
                    if (!samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }
                }

                this.autoPlayTrack = -1;
                this.autoPlayPending = false;

            } else if (this.autoPlayPending) {

                // The same rules apply to a pending start of track 0.
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped()) {
                    this.playTrack(0);

                } else if (this.audioService.isPaused()) {
                    if (!samePlaylist) {
                        this.playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Cancels any metadata lookup and clears the task, so a late result cannot touch a destroyed
     * activity. The references to the pending track and the service are dropped too.
     */
    @Override
    public void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * When the activity returns to the screen, an expandable playlist is refreshed according to
     * the manager's stored status. EXPANDED expands again, and SAVED reloads with a maximum age of
     * 86,400,000 ms (24 hours). Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.reset();
            // getStoredStatus reads the manager's stored status for this activity.
            PlaylistStatus status = Radio257190_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                this.loadPlaylist(maxAge);
            }
        }
    }

    /**
     * The list position is saved each time the activity leaves the foreground, so restoreScroll
     * can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveState();
        this.configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service, registers the four receivers, binds the cache service and refreshes
     * the now-playing views. onStop reverses each step, so the null and flag checks prevent double
     * registration when onStart repeats.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The saved player type is read each time the activity becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The bind uses a START intent with player type 3. audioConnection then takes over in
        // onServiceConnected.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            Intent intent = new Intent("com.lanlevan.podcast.audio.action.START",
                    null, Radio257190.this, AudioService.class);
            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The four audio actions, plus ERROR, route to AudioServiceReceiver.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257190.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!this.cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache receiver redraws the rows on any status change, download, delete or load.
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }

        // This runs before binding completes, so it does nothing until a service is known;
        // onServiceConnected calls it again.
        this.updateNowPlayingUi();
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists,
     * refreshPending is set instead, and onCreateOptionsMenu calls this again.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;

        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Collapses the progress view if there is one, and always clears the pending request so a
     * later menu build does not show it.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshPending = false;
    }

    /**
     * Works only while the service plays this playlist. With a track, the time comes from the
     * service, where -1 means 0:00, and the title is set only when titleView is null. Without a
     * track the time reads 0:00. The buttons follow isPlaying in both cases.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {

            if (this.audioService.hasTrack()) {

                // A title view that is still held is left alone, so text set by the receivers is
                // not overwritten here.
                if (this.titleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Earlier posts are removed from both views before one is added, so only one chain
                // of one-second updates runs at a time.
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.removeCallbacks(this.progressRunnable);
                    if (this.seekBar != null) {
                        this.seekBar.removeCallbacks(this.progressRunnable);
                    }
                    this.timeView.postDelayed(this.progressRunnable, 1000L);
                }

            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the sync task, unbinds both services
     * and unregisters all receivers. It also stops the progress updates and blinking and drops the
     * view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved before the activity leaves the screen, unless the manager
        // is saving or expanding it.
        if (this.playlistExpandable) {
            if (!Radio257190_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // Cancelling makes the sync loop end between tracks, and AsyncTask then skips
        // onPostExecute.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both flags are cleared together, so the next onStart binds again.
        if (this.audioBound) {

            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.cacheReceiver != null) {
            broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // onStart and onServiceConnected post the progress updates again, and onServiceConnected
        // restarts the blinker when the service is paused.
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        if (this.blinker != null && this.timeView != null) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }

        // These references are cleared, and they are looked up again when next needed.
        this.titleView = null;
        this.seekBar = null;

        // The refresh progress is ended, and a pending request is dropped as well.
        this.hideRefreshAction();
    }

    /**
     * Updates the progress once and, while the service is playing, schedules itself again one
     * second later. It is posted on the seek bar when there is one and on the time view otherwise,
     * and it stops when the service is gone or not playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Radio257190.this.audioService != null) {

                // A position of -1 is also given to the seek bar, and the time text shows 0:00.
                if (Radio257190.this.seekBar != null) {
                    int position = Radio257190.this.audioService.getPosition();

                    if (position != -1) {
                        Radio257190.this.seekBar.setProgress(position);
                        Radio257190.this.setTimeText(TimeFormatter.format(position));

                    } else {
                        Radio257190.this.seekBar.setProgress(position);
                        Radio257190.this.setTimeText("0:00");
                    }

                    // It is re-posted only while playing, so pausing or stopping ends the chain
                    // after one more update.
                    if (Radio257190.this.audioService.isPlaying()) {
                        Radio257190.this.seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = Radio257190.this.audioService.getPosition();

                    if (position != -1) {
                        Radio257190.this.setTimeText(TimeFormatter.format(position));

                    } else {
                        Radio257190.this.setTimeText("0:00");

                    }
                    if (Radio257190.this.audioService.isPlaying()) {
                        Radio257190.this.timeView.postDelayed(this, 1000L);
                    }

                }
            }
        }
    };

}
