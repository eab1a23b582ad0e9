/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService while a bound AudioCacheService keeps per-track download
 * records. Commands reach the services as startService intents. The services answer through local
 * broadcasts, and the inner receivers turn those into title, elapsed-time, seek bar and play/pause
 * updates. The playlist manager service loads, expands and saves the list off screen; its
 * broadcasts replace the `playlist` field, which syncServicePlaylist then pushes to the player.
 * onStart binds both services and registers every receiver, and onStop undoes each step, so
 * service references and cached views are only dependable between those two calls.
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
import android.text.format.DateUtils;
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

public class Radio257194 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the "material" parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * True when the track resources can be expanded by the playlist manager. It decides whether
     * onCreate asks the manager to load the list or builds it in place, whether onStop saves the
     * list and whether onRestart reloads it. It is kept across recreation through the
     * instance-state bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both a playlist and a bound service exist (onServiceConnected or
     * refreshPlaylistAdapter) plays track 0, and then the flag is cleared so this happens once.
     */
    private boolean playFirstOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is being recreated for a
     * configuration change, and reset to false in every onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) is open. It is cleared by that dialog's OK button or
     * by cancelling it, and it is saved so that a recreated activity knows track info must be
     * restored.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner that arrived before the menu item existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean progressPending;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so a bind that is still in progress is not started a second time by
     * onStart.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three flags gate both the context menu entries and their handlers in
     * onContextItemSelected; all of them start out false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the Share entry in the row context menu; shareMenuEnabled gates the
     * toolbar Share action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set on connection to the cache service and cleared on disconnect or in onStop; onStart binds
     * again only when it is false.
     */
    private boolean cacheBound;
    /**
     * Toggled on every blinker tick; a tick shows the time view when the flag is true and hides it
     * when false, so the view alternates.
     */
    private boolean blinkVisible = false;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
     * share fallbacks then use it.
     */
    int appNameRes = -1;
    /**
     * These fields hold the content of the track info dialog. They are written by showTrackInfo
     * and read by onPrepareDialog, and they are saved in the bundle so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Screen rotation captured in onCreate; it stays -1 if no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none. It
     * is consumed once, by whichever of onServiceConnected or refreshPlaylistAdapter first sees
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * ARGB colours with alpha 0xdf; applyThemeColor replaces them with theme or swatch colours.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * The list this screen shows. It is null until onCreate builds it or a manager broadcast
     * delivers it, and it may be swapped for the service's own copy when both share an id.
     */
    private Playlist playlist;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every use
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheBinding syncHolder;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The item whose info the progress dialog (id 3) is fetching; non-null means a fetch is
     * wanted. It is saved as a parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Cancelled and dropped in onStop; its doInBackground checks for cancellation between items.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null until the menu is created, and it stays null when the
     * refresh item was removed; showRefreshMenu and hideRefreshMenu both check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * The view inflated for dialog 2; onPrepareDialog and onSaveInstanceState look up its
     * children.
     */
    private View trackInfoView;
    /**
     * The running info fetch, if any. Dialog cancellation and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    MetadataTask metadataTask;
    /**
     * A live-stream uri for which stream info is not requested again; isNewHtml compares against
     * it. It is saved in the bundle under "LastBad7Html", and onCreate reads the same key.
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, so it can
     * be saved and shown again after recreation.
     */
    private String statusText;
    /**
     * The pending sound request: code 1, 2 or 3 for ringtone, notification or alarm, and the
     * playlist index it applies to. Both are -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cached views, looked up lazily on first use. titleView and seekBar are cleared in onStop so
     * that later code looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created with the activity, so the Runnables posted here run on the thread that created it,
     * the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Copies the service position into the time text, and into the seek bar when one exists, then
     * reposts itself one second later while the service is playing, so the loop ends by itself on
     * pause or stop. It reposts on the seek bar when present and on the time view otherwise, which
     * is why onStop and updatePlaybackUi remove callbacks from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the bar still gets -1 and the text
                // shows "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Turns the player's local broadcasts into UI changes: state changes, position updates,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every event is dropped unless the service is currently playing this screen's
            // playlist, so broadcasts about another list never touch these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or names no PlayerState, so the
                // sender must always include a valid state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing: the title is taken from the service, the pause button is shown,
                    // any flashing stops with the time left visible, and progress resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing: updatePlaybackUi restarts the one-second progress loop, and the
                    // blinker is stopped with the time forced visible, because a stop can leave it
                    // mid-blink and hidden.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused: the play button returns and the elapsed time starts flashing until
                    // another state stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Make the time display flash
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a stop arriving after a restart looks the bar
                        // up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked unless it already reads the "no track" text, which
                        // is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every row shows its track's play state, so any state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String initialText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". Non-empty text is blanked while the service is
                // stopped, unless the title already shows "no track"; in that case the incoming
                // text is shown.
                if (initialText == null || initialText.length() == 0) {
                    initialText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            initialText = "";
                        }
                    }
                }
                setTrackTitle(initialText);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; a missing message leaves it
                // unchanged.
                String errorText = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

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
     * Reacts to the playlist manager's outcomes. Load and expand results replace the screen's
     * playlist, a missing saved copy triggers an expand, and an expand error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced. It is true when the service holds no
                // playlist, or holds one with the same id as the list shown now, and only then is
                // the new list forced onto the service.
                boolean wasPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list always restarts with repeat off and takes its shuffle order from
                // the saved preference (see getPlaylistOrder).
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                // The list is not in the intent; it is read from the manager's static hand-off
                // slot, which is null if nothing was delivered. In that case the broadcast changes
                // nothing.
                Playlist newPlaylist = Radio257194_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    // syncServicePlaylist compares against the `playlist` field, so the assignment
                    // above must come first. The adapter refresh then shows the list and may start
                    // a pending autoplay track, and savePlaylist writes the adjusted list back
                    // through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are refreshed, and if the service is paused on this list the
                    // time display goes back to flashing.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            // Make the time display flash
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is rebuilt from the track resources, which
                // in turn shows the refresh spinner.
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but nothing is saved here, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean wasPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist newPlaylist = Radio257194_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not a playlist was delivered.
                hideRefreshMenu();
            } else if ("com.lanlevan.podcast.Radio257194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Not used
            } else if ("com.lanlevan.podcast.Radio257194.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Status names come from PlaylistStatus; only ERROR_EXPANDING has an effect,
                    // which is hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass over the playlist that reconciles each item's cache record with the files
     * on disk and with the player's state. It returns whether any record changed, so onPostExecute
     * redraws the list only when needed. `activity` must be assigned before execute, because
     * doInBackground reads every field through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio257194 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With no playlist or no cache service there is nothing to reconcile, and false means
            // nothing changed.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }

            boolean changed = false;
            boolean networkConnected = NetworkState.isConnected();
            if (activity.audioService != null) {
                // `playing` says whether the service holds this list. When it does not, the empty
                // AudioItem is used as currentItem, and every current-item step below also
                // requires `playing`.
                boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (playing) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; ++i) {
                    // Cancellation is checked once per item, so onStop's cancel ends the loop at
                    // the next item instead of running to the end.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean current = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A saved entry stays saved only while its file is present on disk.
                            // Otherwise the saved flag is dropped.
                            if (cacheItem.saved) {
                                if (!activity.isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemSaved(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Example: when the network is up and the record is QUEUED, the else
                            // branch starts the download for downloadable, non-live items. In
                            // every other case a record left PLAYING or STREAMING is set to
                            // STOPPED unless it belongs to the item the service is on now.
                            if (!networkConnected || state != CacheItem.CacheState.QUEUED) {
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Check that the item is current
                                    if (!playing || !current) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                        }
                        // The current item's record mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused. A stopped service leaves the
                        // record as it is.
                        if (playing && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Sync the cache with the current playlist without the update for playing item
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // `continue` skips the `changed` flag when the record already agrees
                            // with the disk: it is saved with its file present, or it is in a
                            // state other than DOWNLOADED.
                            if (cacheItem.saved) {
                                if (!activity.isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemSaved(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            } else if (activity.isFileCached(cacheItem.fileName)) {
                                activity.audioCacheService.setItemSaved(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
            // Not used
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds.
            boolean changed = (Boolean) result;
            // A task cancelled after finishing its work does not touch the list.
            if (!isCancelled()) {
                if (changed) {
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

    /**
     * Handles the player service binding. On connection it adopts the service, refreshes the
     * controls, reconciles the two playlists and then consumes any pending autoplay request once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference; the code that follows checks
            // audioService for null before relying on it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service already holds a non-empty list with the same id, the screen adopts
            // the service's object so its current index and state carry over. If the service holds
            // no list, or an empty one, the screen's list is handed to it; a different non-empty
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Keep the service's copy so the player state is retained
                        playlist = servicePlaylist;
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
                // Example: with autoPlayTrack 2 and a stopped service, track 2 starts. If the
                // service is paused on this same list it is not interrupted. In every case the
                // index is reset to -1 so the request runs only once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding. On connection the service switches to the shared cache
     * file, and only then is asked to merge in and delete this screen's own cache file, so the old
     * records are not lost.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToCache("audio_cache.dat");

            audioCacheService.requestMergeAndDelete("Radio257194_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The sync holder is dropped along with the binding.
            syncHolder = null;
        }
    };

    /**
     * Each tick flips the time view between visible and hidden. Because a stop can leave it
     * hidden, every caller of blinker.stop() also sets the view back to VISIBLE.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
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

    /**
     * Inflates the control bar into its stub, wires the buttons, sets up the list and restores
     * saved state. It then either asks the playlist manager to load the list (expandable case) or
     * builds the list at once from resource arrays. If the manager is already loading or
     * expanding, no new work starts; its broadcast delivers the list after onStart registers the
     * receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257194_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons that are missing from the layout are skipped; other methods look them up again
        // lazily.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameResId(this);
        }

        // True when the track info dialog was open, or info was being fetched, when the state was
        // saved.
        boolean trackInfoNeeded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoNeeded = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoNeeded = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the starting track
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no autoplay index.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        if (!Radio257194_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio257194_track_types, R.array.Radio257194_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager's load is given a maximum age of one day, or 0 when track info has
                // to be restored after recreation.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (trackInfoNeeded) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // The non-expandable list is built right here from the four parallel resource
                // arrays, inside the playlist's asset folder, with repeat off and the saved
                // shuffle order.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio257194/radio_playlist_964184_650123_257194";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio257194_track_files,
                        R.array.Radio257194_track_titles,
                        R.array.Radio257194_track_descriptions,
                        R.array.Radio257194_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Both this path and expandPlaylist use the class name as the id, so the
                // service recognises either list through isSamePlaylist.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are recomputed; on recreation
            // they already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257194_track_types, R.array.Radio257194_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshMenu defers the spinner if the menu is not created yet.
            if (Radio257194_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initially no swatch is available so theme color is used
        applyThemeColor(-1);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257194_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a sound request is still pending, it continues through the
     * storage permission check; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch and drops the references this activity holds; the service bindings were
     * already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Prev and next go through the service only while it plays this list; otherwise they just move
     * the list's own cursor and redraw the rows. Play hands the list to the service and starts at
     * its current index. Shuffle toggles the order, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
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
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A null playlist counts as OFF, so the first tap asks for ONE_TRACK; setRepeatMode
            // still saves the preference when no list exists.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * The toolbar Share action is pinned as an action or removed, according to shareMenuEnabled.
     * The refresh item is kept only when the list is expandable, and a spinner requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload, which finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and re-expands the list from resources. The shuffle items
     * leave `handled` false, so the base class also receives them. Share builds its text from the
     * service's current track when there is one, or else from the list's current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                text = "";
                // Example: now-playing text "Song" with a shareable uri gives the listening_to
                // string formatted with "Song", then a space, then the uri. A title equal to the
                // "no track" text is not used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // If nothing could be built, the share text is the listening_to string formatted
                // with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the player with its START action and player type 3, registers the four receivers and
     * binds the cache service, then refreshes the controls. Every receiver is created only while
     * its field is null, and onStop nulls them again, so a start/stop cycle never registers one
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked, so a bind that is still waiting for onServiceConnected is not
        // repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257194.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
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
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // The binding is asynchronous, so this refresh only takes effect when the service was
        // already connected.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first visible row and the list's current track and player state are saved on every
        // pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists react. The manager's stored status picks the step: EXPANDED re-expands
     * from resources, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257194_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Radio257194_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task checks isCancelled between items and in onPostExecute, so cancelling here
        // stops it touching the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // onStart and onServiceConnected post the progress loop again, and onServiceConnected
        // restarts the blinker when the service is paused.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Dropping these cached views forces fresh lookups. Because updatePlaybackUi sets the
        // title only while titleView is null, the title is also rewritten on the next refresh.
        titleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is read from its
     * ScrollView only while the dialog is showing; otherwise the last stored offset is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 shows the track info, and its OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog; cancelling it stops the fetch and removes the dialog, so the
     * next showDialog(3) builds a new one and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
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
     * Dialog 2 fills in each section and hides its heading, separator and text when the value is
     * empty. Dialog 3 starts the info fetch for pendingTrackInfoItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // Show the fall back text
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        view.setText(title);
                    }
                    View separatorView, headingView;
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    separatorView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        // Set the text and restore the scroll position
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after the new text has been laid
                                // out; scrolling straight away would use the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams get stream info unless their uri is the one in lastBadHtml.
                    // Assets are read through a file descriptor, and other items through
                    // RemoteInfoTask. Each task reports back through a listener object bound to
                    // this activity and the item.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamInfoTask.ResultListener callback = new Radio257194ResultListener(this, item);

                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            // Don't request the stream info again for known bad html
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Not live
                        pendingTrackInfoItem = item;

                        TrackInfoCallback callback = new Radio257194TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String uri = item.uri;
                                // Example: folder "F" and uri "a.mp3" open "F/a.mp3"; a null or
                                // empty folder leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder
                                        : "Radio257194/radio_playlist_964184_650123_257194";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor assetFD = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[] {assetFD});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // Nothing to fetch (for example a restored dialog with no item), so the
                    // progress dialog is removed once preparation finishes.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Stores the request code and item index, then checks the storage write permission. If the
     * permission is missing, it shows a rationale dialog or requests it directly, and
     * onRequestPermissionsResult completes the work. If it is granted, codes 1, 2 and 3 set the
     * track as ringtone, notification or alarm sound, and the pending fields are cleared.
     */
    private void setSoundWithPermission(int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The stored code is reused as the permission request code, so the
                                // result maps back to the same sound type.
                                ActivityCompat.requestPermissions(Radio257194.this, permissions, permissionRequestCode);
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
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
            return;
        }
        switch (requestCode) {
            case 1:
                setAudioAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAudioAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAudioAs(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The menu group chooses the action and the item id is the playlist index, as assigned in
     * onCreateItemContextMenu. Groups 1 to 3 first make sure settings can be written, 4 shares, 6
     * opens the info progress dialog, 11 to 13 and 19 work on the cache, 14 to 18 control
     * playback, and any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 carry no playlist index and go straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int itemGroupId = item.getGroupId();
        switch (itemGroupId) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameRes));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        // Showing dialog 3 is what starts the fetch, since onPrepareDialog reads
                        // pendingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download to cache and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // A fresh request code per download keeps each autoplay PendingIntent
                            // separate; intents that differ only in extras would otherwise match
                            // an earlier PendingIntent, and with flags 0 the earlier extras would
                            // be kept.
                            int requestCode = RequestCodes.next();
                            Playlist autoPlayPlaylist = playlist;
                            String title = audioItem.title;

                            // Create callback intent that plays the track
                            Intent autoPlayIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                            if (autoPlayPlaylist != null) {
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257194_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                            }

                            // Create load intent that gets triggered after the download is done
                            Intent loadIntent = Radio257194_PlaylistManager.createLoadIntent(this, "Radio257194_playlist.json");
                            autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                            );
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                            // With the cache service bound the download is queued directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same uri and autoplay PendingIntent.
                            if (autoPlayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                // Download to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Live streams and items that are not downloadable are skipped without
                            // any message.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the chosen track the same way a row tap does.
            case 14:
            case 15:
                // Select track
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Start over
                boolean resetCache = false;
                // For the current item the player position and the cached progress are both reset.
                // For any other item only the cached progress is reset, which needs the cache
                // service. The rows are redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        // Reset the player if this is the current item
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        resetCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        resetCache = true;
                    }
                    if (resetCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Without a bound cache service the delete goes through a DELETE intent
                        // instead of a direct call.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the row menu. Each entry's group is its action and its item id is the row index,
     * which onContextItemSelected reads back. Invalid indexes get no entries, and the ringtone
     * entry also requires phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                // Show the item's title as the header
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Codes 1 to 3 match setSoundWithPermission. An empty result array, from an interrupted
     * request, is treated as denied, and the pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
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
     * Negative positions carry no row and are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means the swatch has no background colour, so the controls keep their current
        // background while the foreground colour is still applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fgColor);
    }

    // ================================================================================
    // Non-public methods
    // ================================================================================

    private boolean isNewHtml(String uri) {
        // False for a null uri or for the uri recorded as bad, so neither triggers a stream info
        // request.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    private void showConfirmDialog(
        String requestMessage,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one click listener, which tells them apart by `which`; dismissing the
        // dialog goes to the cancel listener.
        builder.setMessage(requestMessage).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when asked for and the service is playing this list;
     * otherwise the play button is shown. When both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause && isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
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

    /**
     * The saved "PLAYLIST_MODE" preference wins. Without it the order falls back to the
     * playlist's, then the service's, then SEQUENTIAL. A saved name that is not a ShuffleMode
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences preferences = getAppPreferences();
        String savedOrder = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null) {
            order = Playlist.ShuffleMode.valueOf(savedOrder);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * -1 means use the toolbar theme's text colour, and if that theme attribute resolves to 0 the
     * current colour is kept. Any other value is used as is. The secondary colour is the theme
     * accent derived from it, and the play, pause and stop icons and both text views are tinted
     * with the text colour.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int backgroundTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (backgroundTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, backgroundTheme));
            }
        } else {
            textColor = swatchColor;
        }
        secondaryColor = textColor;
        int backgroundTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (backgroundTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, backgroundTheme), textColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingPlaylist() {
        // True only with a bound service whose playlist has the same id as the one shown here.
        boolean playingPlaylist = (audioService != null)
                && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return playingPlaylist;
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text still survives a save
        // and restore.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static String getEventName() {
        // Example: "Radio" and "event" give "radio_event".
        String trackingEventName = "Radio";
        String itemType = "event",
            eventName = trackingEventName.toLowerCase() + "_" + itemType.toLowerCase();
        return eventName;
    }

    /**
     * Creates the adapter on the first call and swaps its playlist after that, then restores the
     * saved scroll position. A pending autoplay index or playFirstOnLoad is consumed here when the
     * service is already bound; otherwise onServiceConnected consumes it later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio257194
            ));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: with autoPlayTrack 4, a stopped service, or one paused on another list,
                // starts track 4. If it is playing, or paused on this list, it is left alone, and
                // the request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service, carrying the service's player state and current track over
     * when both playlists share an id. Callers assign `playlist = newPlaylist` first, so the
     * matches check below compares against the new list. If the service is playing a different
     * playlist id, the method returns early and the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over into the loaded playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's stored index no longer points at the item it is actually
                    // on, the item is looked up in the new list, first as an item and then by uri.
                    // For example, an item that moved from index 3 to 5 gives 5, and one missing
                    // from the list gives -1.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                // Try url
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the list, leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service holds a list. With no list in
                // the service, the new one is handed over without a state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The intent carries only the file name. The list itself goes through the manager's static
     * slot, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257194.PlaylistManager.action.SAVE", null, this,
                Radio257194_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257194_playlist.json");
        Radio257194_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager gets the file name and maximum age; PlaylistManagerReceiver handles the loaded
     * and not-loaded broadcasts that follow.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257194.PlaylistManager.action.LOAD", null, this,
                Radio257194_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257194_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257194.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257194_PlaylistManager.class);
        // The manager's slot is seeded with an empty list that carries the folder, order, repeat
        // mode and the id that isSamePlaylist compares. The resource array ids tell the manager
        // where the tracks come from, and it is asked to save after expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio257194/radio_playlist_964184_650123_257194";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257194_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257194_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257194_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257194_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257194_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257194_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until the EXPANDED or expand-error broadcast, or onStop, hides it.
        showRefreshMenu();
    }

    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Showing the spinner clears the deferred flag; when there is no item yet, the flag is
            // set so onCreateOptionsMenu can show it.
            progressPending = false;
        } else {
            // Show it once the menu is created
            progressPending = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred request is cleared too, so a spinner that was hidden before the menu
        // existed does not reappear.
        progressPending = false;
    }

    private SharedPreferences getAppPreferences() {
        // The shuffle and repeat preferences live in this named file rather than in the activity's
        // own preferences, which hold only the scroll and track state.
        SharedPreferences preferences = getSharedPreferences(
                "com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Example: title "T", album "A", no artist and year "Y" give "T (A, Y)". A shareable uri is
     * appended after a space, and an item without a title uses its uri alone. The result is always
     * wrapped in the listening_to string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumAdded = album != null && album.length() > 0;
                boolean artistAdded = artist != null && artist.length() > 0;
                boolean yearAdded = year != null && year.length() > 0;
                if (albumAdded || artistAdded || yearAdded) {
                    String metadata = title + " (";
                    if (albumAdded) {
                        metadata += album;
                        if (artistAdded) {
                            metadata += ", " + artist;
                        }
                        if (yearAdded) {
                            metadata += ", " + year;
                        }
                    } else {
                        if (artistAdded) {
                            metadata += artist;
                            if (yearAdded) {
                                metadata += ", " + year;
                            }
                        } else {
                            if (yearAdded) {
                                metadata += year;
                            }
                        }
                    }
                    metadata += ")";
                    title = metadata;
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, falling back to 0 when none is, together with the
            // list's player state name and current index; commit writes synchronously before the
            // pause continues.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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

    private void restoreListScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Scrolls to the row stored by saveListState, or to the top when nothing is stored.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Acts only while the service plays this list. It shows the title when the view was dropped,
     * the elapsed time or "0:00", restarts the progress loop while playing, and sets the
     * play/pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Callbacks are removed from both views before posting, so only one progress
                    // loop ever runs at a time.
                    currentTimeView.removeCallbacks(progressUpdater);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system screen for this
     * package's write-settings permission with request code 50, which onActivityResult handles;
     * any other choice, or cancelling, drops the request.
     */
    private void requestWriteSettingsPermission(int contextMenuItemId, final int itemIndex) {
        permissionRequestCode = contextMenuItemId;
        pendingItemIndex = itemIndex;
        String requestMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        startActivityForResult(settingsIntent, 50);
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
    }

    private boolean canWriteSettings() {
        boolean granted;
        // Before API 23 the permission is granted at install time, so it always counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else {
            granted = true;
        }
        return granted;
    }

    private boolean hasPhoneService() {
        boolean hasTelephone = false;
        // Get the telephone manager
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only an explicit PHONE_TYPE_NONE
        // reports no phone.
        if (telephonyService == null
                || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephone = true;
        }
        return hasTelephone;
    }

    /**
     * Applies the mode to the service and to the list, saves it as "REPEAT_MODE", and shows a
     * toast only for non-empty text; the menu path passes null and shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the mode in the preferences
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the order on both the screen's list and the service's list, which may be different
     * objects, then saves it as "PLAYLIST_MODE" for getPlaylistOrder.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        // Save the order in the preferences
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Refuses, each with a toast, when external storage is not mounted, the index is invalid, the
     * item is a live stream, or a ringtone is requested without phone service. Otherwise it passes
     * the item, folder and sound type to SetRingtoneService.
     */
    private void setAudioAs(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String noExternalStorageMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)
            );
            Toast.makeText(this, noExternalStorageMessage, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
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
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int res;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * Makes the index current in the list before anything else, so the choice sticks even without
     * a service. It then takes the item from the adapter and, with a service, hands over the list
     * and starts playback at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // Start the audio service to play the track
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing titleView makes the next updatePlaybackUi rewrite the title for the new track.
        titleView = null;
        if (!serviceBound) {
            bindRequested = true;
            // When unbound, the same play intent is also used to bind, and onServiceConnected then
            // refreshes the controls.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Clears the fetch state at once, then fills the dialog fields on the UI thread and shows
     * dialog 2 in place of the progress dialog. Example: item title "Station" with song "Song"
     * gives "Station", two line breaks, then "Song". Stream status, listener, peak, max and
     * bitrate lines are added only for real stream info.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfoString = "";
                    // ShoutcastInfo.empty() is compared by identity, so only that very object
                    // counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title +
                                lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        shoutcastInfoString =
                                getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfoString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showToast(final String text) {
        // Empty or null text shows nothing; one toast is created lazily and then reused for every
        // message.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isFileCached(String path) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service maps that name to.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }
}
