/*
 * Runs a radio playlist screen: it gets a Playlist by building it from resource arrays or through
 * Radio257212_PlaylistManager, shows it in a RecyclerView, and drives AudioService and
 * AudioCacheService through start intents and direct calls. Results come back as local broadcasts:
 * AudioServiceReceiver updates title, time, seek bar and buttons, and PlaylistManagerReceiver
 * adopts loaded or expanded lists and hands them to the service. onStart binds both services and
 * registers every receiver, and onStop undoes each step. Track info goes through dialog 3, whose
 * prepare starts a loader, then dialog 2, filled from the trackInfo fields.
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

import com.lanlevan.podcast.AudioService.PlayerState;
import com.lanlevan.podcast.CacheItem.CacheState;
import com.lanlevan.podcast.Playlist.AdvanceReason;
import com.lanlevan.podcast.Playlist.PlaylistBuilder;
import com.lanlevan.podcast.Playlist.PlaylistSource;
import com.lanlevan.podcast.Playlist.RepeatMode;
import com.lanlevan.podcast.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio257212 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys: onSaveInstanceState writes them and onCreate reads them back, so a key renamed
     * on one side only loses that value after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * -1 until onCreate asks AppUtils for the app name resource; the share actions use it for
     * their fallback text when no track text is available.
     */
    int appStringId = -1;
    /**
     * File name behind getPrefs, which holds PLAYLIST_MODE_PREF and REPEAT_MODE_PREF; the list
     * position and player state go to the activity's own getPreferences store instead.
     */
    private static final String AUDIO_ACTIVITY_PREFS_NAME = "com.lanlevan.podcast.AudioActivity";
    /**
     * Keys in the getPreferences store that saveListState writes; restoreListScroll reads
     * LIST_INDEX_PREF back.
     */
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Carries progressPending across recreation, so a spinner asked for before the menu existed is
     * still started once onCreateOptionsMenu runs.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Ids for showDialog: 2 is the details dialog built from the trackInfo fields, 3 is the
     * indeterminate progress dialog that starts a lookup each time it is prepared.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;
    /**
     * startActivityForResult code for the system write-settings screen; onActivityResult acts only
     * on this value.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Stores pendingItem, a Parcelable AudioItem; onCreate reads it back and treats a non-null
     * value as a lookup that was running.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Stores lastBadHtml, so a stream url that failed with -3 or -1 is still skipped after
     * recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Local broadcasts only. onStart registers the four receivers on this manager and onStop
     * unregisters them, so they receive nothing between onStop and the next onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Only resetProgress looks the seek bar up, and onStop sets it back to null, so until a
     * Stopped broadcast arrives the progress code updates only the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTitleText. playTrack and onStop set it to null, and updatePlaybackUi
     * reads that null as the signal to write the service's title again.
     */
    private TextView titleView;
    /**
     * Looked up lazily by setTimeText and never cleared, so after the first lookup the blinker,
     * progressUpdater and stopBlinking can all use it.
     */
    private TextView currentTimeView;
    /**
     * Found in onCreate, which attaches this activity as their click listener;
     * updatePlayPauseButtons looks play and pause up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Must be set in onCreate before any receiver, connection or click runs, since several of
     * those paths call recyclerView.getAdapter() without checking recyclerView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. PlaylistManagerReceiver or onServiceConnected can replace it
     * with another object, so a reference kept elsewhere can point at an older list.
     */
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy; it is null
     * until the first connection, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache binding connects; while it is null, the context-menu actions fall back to
     * start intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheBinding progressReporter;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Last text given to setTitleText, saved under STATUS_TEXT. Stop handling compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Whether the track arrays allow expansion, as Playlist.isExpandable reports. It chooses
     * between loading or expanding through the manager and a direct build in onCreate, and gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * -1 means no pending sound request. It is set and cleared together with pendingItemIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Index of the playlist item the pending sound request applies to; onRequestPermissionsResult
     * reads it, because the permission result does not carry the item.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Last toolbar swatch other than -1 from onToolbarSwatchReady; it is painted as the background
     * of the controls.
     */
    private int toolbarColor;
    /**
     * -1 is 0xFFFFFFFF; XOR with 0x20000000 clears bit 29, giving 0xDFFFFFFF: white at alpha 0xDF
     * (223 of 255). It stays in use when no toolbar theme attribute is found and no swatch
     * arrives.
     */
    private int textColor = -1 ^ 0x20000000;
    /**
     * applyToolbarColor always overwrites this with textColor or the theme's secondary colour, and
     * onCreate calls it, so this value only lasts until onCreate ends.
     */
    private int highlightColor = -1 ^ 0x20000000;
    /**
     * Null until onCreateOptionsMenu finds R.id.refresh, and null again when that item is removed;
     * startRefreshProgress then only records progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
     * carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while a refresh spinner is wanted but could not be shown because refreshItem was still
     * null.
     */
    private boolean progressPending;
    /**
     * True while dialog 2 is meant to be visible. showTrackInfo and the loader callback set it,
     * the dialog's OK and cancel handlers clear it, and onPrepareDialog fills the views only while
     * it is true.
     */
    boolean showingTrackInfo;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested marks a bind already asked for, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Fixed capability flags. Each gates both a context-menu entry and its handler in
     * onContextItemSelected; of the entries they gate, only share passes with the values set here.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blinker tick applies to the time text; each tick applies it and then
     * flips it, so the text shows and hides on alternate ticks.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * loader callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private boolean configChanging;
    private static boolean defaultEnabled = true;
    /**
     * Request to play track 0 once a playlist and a bound service both exist. onCreate always sets
     * it false, and refreshPlaylistView and onServiceConnected clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Index requested by the launching intent's AutoPlayTrack extra, -1 for none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Binding to AudioService, requested in onStart and playTrack. On connect it reconciles this
     * screen's playlist with the service's and then serves any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // A binder of any other type would throw ClassCastException here; both bind calls
            // target AudioService.
            final ServiceBinder serviceBinder = (ServiceBinder) service;
            // The reference can come back null. The checks below guard on audioService, but
            // serviceBound is set either way.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls right after connecting, before the playlist reconciliation
            // below.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this screen's list. Otherwise
                // the service keeps its list, and this screen adopts that same object only when
                // isSamePlaylist matches.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every handover from this screen sets playerType to 3 and turns autostart
                    // off; 3 is also the PLAYER_TYPE value its intents send.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    final boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                    if (samePlaylist) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // Refresh the adapter to show the attached playlist.
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A track index from the launching intent wins over pendingAutoPlay. Both are
                // cleared once used, so a later reconnect does not replay them.
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last reference here; only onDestroy sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Binding to AudioCacheService, asked for in onStart whenever cacheBound is false.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before the merge of this screen's own cache file
            // is requested.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio257212_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // progressReporter is dropped together with the binding.
            progressReporter = null;
        }
    };

    /**
     * True from the cache connection until its disconnect or onStop; onStart binds again only
     * while it is false.
     */
    private boolean cacheBound;
    /**
     * Toggles the time text on each tick. It is started while playback is paused, and stopBlinking
     * ends it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks are skipped until the time view exists, so blinkVisible does not flip before
            // there is text to show.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so a pause or stop
     * ends the loop. A position of -1 means none and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service the loop ends here without reposting.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // position is -1 here; ProgressBar clamps it to 0.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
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
     * Builds the event name from the activity type: "Radio" lowercased plus "_event" gives
     * "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to save the list as Radio257212_playlist.json, the same
     * file name that loadPlaylist reads and the expansion request names.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lanlevan.podcast.Radio257212.PlaylistManager.action.SAVE", null, this,
                Radio257212_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257212_playlist.json");

        // The playlist travels through the manager's static slot, not the intent, which carries
        // only the file name. It is set before startService.
        Radio257212_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Brings title, time, progress loop and buttons in line with the service. It runs on connect,
     * in onStart, on a Playing broadcast, after playTrack and after a playlist load.
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service is on this screen's playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            // Without a track, the title is left as it is and the time reads 0:00.
            if (audioService.hasTrack()) {
                // The title is written only after titleView has been cleared, as playTrack and
                // onStop do. Otherwise a title set by broadcasts is left alone.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // getPosition returns -1 for no position, shown as 0:00; any other value is
                // formatted, the same rule the progress loop uses.
                final int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // An earlier post is removed first, so only one update loop runs.
                        currentTimeView.removeCallbacks(progressUpdater);
                        if (seekBar != null) {
                            seekBar.removeCallbacks(progressUpdater);
                        }
                        // The first tick comes after 1000 ms; from then on the updater reposts
                        // itself on the seek bar or the time view.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // There's no current track. Set default UI state.
                setTimeText("0:00");
            }

            // The buttons follow isPlaying whether or not a track is loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the text visible because the blinker may stop on a hidden tick. It does nothing while
     * the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and the time text; this is the only code that looks the seek bar up, and
     * a Stopped broadcast calls it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, e.g. -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids name the action and item ids carry the row position; onContextItemSelected
     * switches on the group and reads the item id as the playlist index.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // An invalid position gets no menu entries at all, not even a header.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Only a found item gets the track-info entry (group 6); the sound and share
                // entries below are added even when the item is null.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts present. For example, "Song" with artist
     * "Band" and year "1999" gives "Song (Band, 1999)". An empty title uses the uri and skips the
     * details. A null item gives an empty name. The result is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String notificationText = "";
        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    // With an album the order is album, artist, year: "Song" with album "LP",
                    // artist "Band" and year "1999" gives "Song (LP, Band, 1999)".
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The uri is appended, space-separated, only when the item asks for it.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title = title + item.uri;
                }
            }

            notificationText = title;
        }

        return getString(R.string.listening_to, notificationText);
    }

    /**
     * Plays the specified track.
     */
    private void playTrack(final int itemIndex) {
        if (playlist != null) {
            // The index is set before the item lookup, even if the lookup then fails.
            playlist.setCurrentIndex(itemIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        // With no adapter item at that index or no connected service, nothing starts; only the
        // playlist's current index has moved.
        if (item != null && audioService != null) {
            // The service is given this screen's list before the play intent, so TRACK_INDEX
            // refers to that list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The action and the target class come from the bound service itself, so the intent
            // reaches that same service.
            final Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemIndex);
            startService(startIntent);
            // Cleared so updatePlaybackUi rewrites the title for the new track.
            titleView = null;

            if (serviceBound) {
                updatePlaybackUi();
            } else {
                // If not yet bound, the start intent doubles as the bind intent. The UI is then
                // updated from onServiceConnected.
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache status with the files on disk and with the service's
     * playback, on a background thread. radio must be set before execute, since every step
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio257212 radio;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns true when any cache status changed during the pass, which tells onPostExecute to
         * redraw the rows.
         */
        @Override
        protected final Boolean doInBackground(final Object... params) {
            boolean needToRefreshUi = false;
            if (radio.playlist != null && radio.cacheService != null) {
                // Connectivity is read once per pass, so every QUEUED item in the pass uses the
                // same reading.
                final boolean connected = NetworkState.isConnected();
                if (radio.audioService != null) {
                    final boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is compared instead,
                    // so no item counts as current.
                    final AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked per item, so cancel(true) from onStop ends the loop early.
                        // onPostExecute then drops the partial result.
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);

                            // Items without a cache record skip these checks and only get the
                            // playback-status step further down.
                            if (radio.cacheService.isCached(itemUri)) {
                                final CacheItem cacheItem = radio.cacheService.getCacheItem(itemUri);

                                if (cacheItem.saved) {
                                    // This is saved. We can only display it as saved if have a complete downloaded copy.
                                    final boolean savedComplete = radio.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    // A saved item counts as complete only with a non-empty file
                                    // name whose file exists. Failing either clears the saved flag.
                                    if (!savedComplete) {
                                        radio.cacheService.setItemSaved(itemUri, false);
                                        needToRefreshUi = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // This is downloaded but not saved. We can display it as saved if have a complete downloaded copy.
                                    final boolean savedComplete = radio.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    // Same completeness test. A complete DOWNLOADED item is
                                    // promoted to saved, otherwise it is reset to NONE. Either way
                                    // the list redraws.
                                    if (savedComplete) {
                                        radio.cacheService.setItemSaved(itemUri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(itemUri, CacheState.NONE);
                                    }
                                    needToRefreshUi = true;
                                }

                                // The status is read from cacheItem as fetched above, before the
                                // writes made in this iteration.
                                final CacheState cacheState = cacheItem.state;
                                // QUEUED items start only while connected, and never for streams or
                                // items that are not downloadable.
                                if (connected && cacheState == CacheState.QUEUED) {
                                    // Start the download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.startDownload(item.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // We aren't currently playing.
                                    if (!playingThisPlaylist || !isCurrent) {
                                        // A PLAYING or STREAMING mark left on any item other than
                                        // the service's current one is reset to STOPPED.
                                        radio.cacheService.setItemStatus(itemUri, CacheState.STOPPED);
                                        needToRefreshUi = true;
                                    }
                                }
                            }

                            // The current item's status follows the service even if the item is
                            // not cached. It becomes STREAMING or PLAYING while playing and PAUSED
                            // while paused; other states leave it unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(itemUri, CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(itemUri, CacheState.PLAYING);
                                    }
                                    needToRefreshUi = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(itemUri, CacheState.PAUSED);
                                    needToRefreshUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // Our audio service isn't running.
                    final int itemCount = radio.playlist.size();
                    // Without the service, only the saved and downloaded flags are reconciled;
                    // playback marks are left as they are.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;

                            if (radio.cacheService.isCached(itemUri)) {
                                final CacheItem cacheItem = radio.cacheService.getCacheItem(itemUri);

                                if (cacheItem.saved) {
                                    // This is saved. We can only display it as saved if have a complete downloaded copy.
                                    final boolean savedComplete = radio.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (!savedComplete) {
                                        radio.cacheService.setItemSaved(itemUri, false);
                                        needToRefreshUi = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // This is downloaded but not saved. We can display it as saved if have a complete downloaded copy.
                                    final boolean savedComplete = radio.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (savedComplete) {
                                        radio.cacheService.setItemSaved(itemUri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(itemUri, CacheState.NONE);
                                    }
                                    needToRefreshUi = true;
                                }
                            }
                        }
                    }
                }
            }

            return needToRefreshUi;
        }

        @Override
        protected final void onPostExecute(final Boolean needToRefreshUi) {
            // Redraws only if something changed and the task was not cancelled.
            if (!isCancelled() && needToRefreshUi) {
                if (radio.recyclerView != null) {
                    final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for STATUS_CHANGE, DOWNLOADED, DELETED and LOADED; all four lead to
     * the same redraw.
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
     * Turns AudioService broadcasts into control updates; onStart registers it for state,
     * now-playing text, position, track change and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every service broadcast is dropped while the service plays another playlist,
            // including ERROR and position updates.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name. The sender must always send a
                // valid PlayerState name.
                switch (PlayerState.valueOf(stateName)) {
                    // Preparing already shows pause, stops any blink and zeroes the time, so the
                    // controls react before the player is ready.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar, looking it up on first use, and shows the play
                    // button.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared on stop unless it already reads the no-track text,
                        // so that message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // updatePlaybackUi starts the progress loop again; the loop ends on its own
                    // once the service stops playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The progress loop is not removed here; its next tick sees isPlaying false
                    // and does not repost, and the blink takes over the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update playlist display regardless of state. This allows us to pick up when a track stops
                // because it reaches the end of the playlist.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Refresh the adapter to show new state.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                final String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // An empty or missing extra shows the no-track text. While the service is stopped,
                // real text is blanked unless the status already shows no-track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    text = nowPlayingText;

                    if (audioService != null &&
                            audioService.getState() == PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTitleText(text);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title as it was.
                final String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing is shown only for this playlist; any other playback shows the play button.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Once both views are found, exactly one of play and pause is visible.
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

    /**
     * statusText is updated even when the title view cannot be found, so the saved text always
     * matches the last request.
     */
    private void setTitleText(final String title) {
        // Save for activity save/restore.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing when the time view is not in the layout.
     */
    private void setTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Play, pause and stop go to the service as start intents and do nothing before the service is
     * bound; prev and next fall back to moving the list selection.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always gives this screen's list to the service first, even if the
                    // service was playing another list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start playing.
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, the service is told to play index 0.
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    // PLAYER_TYPE 3 matches the playerType just set on the service.
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Stop playing.
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service only when it plays this playlist.
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist has already shown audioService to be non-null here.
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // Move the selection in the list only; the service is not playing this playlist.
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Without a playlist the toast is the only feedback.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // Move the selection in the list only; the service is not playing this playlist.
                        playlist.advance(AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                final ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
                // playlist the mode counts as OFF, so a tap selects ONE_TRACK.
                final RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applied to both this screen's playlist and the service's, which may be separate objects,
     * then persisted by name with a synchronous commit.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playbackList = null;
        if (audioService != null) {
            playbackList = audioService.getPlaylist();
        }
        if (playbackList != null) {
            playbackList.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name; getPlaylistMode parses it back with valueOf.
                edit.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its own setter rather than by
     * writing its playlist's field. A null or empty message, as the menu items pass, shows no
     * toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name under REPEAT_MODE_PREF in the getPrefs file.
                edit.putString(REPEAT_MODE_PREF, repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown one instead of waiting behind it.
     */
    private void showToast(final String message) {
        // A null or empty message does nothing; the Toast is created once with empty text and then
        // reused.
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
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void attachPlaylistToService(final Playlist newPlaylist) {
        // Needs both a service and a list; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist playbackList = audioService.getPlaylist();
            if (playbackList != null) {
                Playlist.prepare();
                // This reads the field playlist, not newPlaylist. Both receiver callers assign the
                // field to the new list first, so in practice the service's list is compared with
                // the incoming one.
                if (!playbackList.matches(playlist)) {
                    // When the service is on some other playlist, return without attaching. A load
                    // on this screen therefore never takes over playback of another list.
                    if (!playbackList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Ensure that we are pointing to the correct track.
                    int curIndex = playbackList.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is actually playing. Otherwise the item is looked up in the new list, first
                    // with indexOf and then by uri. No match, or no current item, gives -1.
                    if (curIndex == -1 || !AudioItem.areSame(playbackList.getItem(curIndex), audioService.getCurrentItem())) {
                        final AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            curIndex = newPlaylist.indexOf(curItem);
                            if (curIndex == -1) {
                                curIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }

                // The player state is copied even when the lists match, so saveListState later
                // stores the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the lists matched, after the index was reconciled, and when the service
            // had no list; only the early return above skips the handover.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The item id is the row position from onCreateItemContextMenu and the group id picks the
     * action. Every handled group returns true; unknown groups and id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemIndex = item.getItemId();
        // -1 is not a playlist position, so the item goes to super.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // onPrepareDialog picks up pendingItem and starts the matching info
                        // loader.
                        showDialog(DIALOG_TRACK_PROGRESS);
                    }
                }
            }
            break;

            // Groups 1 to 3 share one path. With write-settings access the storage-permission step
            // follows; otherwise the settings screen is asked for first. The group number doubles
            // as the pending request code.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
            }
            break;

            case 2: {
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
            }
            break;

            case 3: {
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
            }
            break;

            // The share text comes from getNowPlayingText for the chosen row; a missing item or
            // playlist shows an error toast and starts nothing.
            case 4: {
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            // If we didn't get a song title, at least get the app name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appStringId));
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
            }
            break;

            // Sends a download request with playPending, a PendingIntent for AudioService's PLAY
            // action carrying the track index, player type 3, the playlist id, the manager's
            // action prefix, the title when non-empty, and a PendingIntent that loads
            // Radio257212_playlist.json.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. getService returns an
                        // existing PendingIntent for the same code and an equal intent, so this
                        // keeps the play and load intents apart.
                        final int playCode = RequestCodes.next();
                        final Playlist playAfterList = playlist;
                        final String title = audioItem.title;
                        final Intent playAction = new Intent("com.lanlevan.podcast.audio.action.PLAY", null,
                                this, AudioService.class);
                        playAction.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemIndex);
                        playAction.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (playAfterList != null) {
                            playAction.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playAfterList.id);
                        }
                        playAction.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257212_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playAction.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio257212_PlaylistManager.createLoadIntent(this, "Radio257212_playlist.json");
                        playAction.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPending = PendingIntent.getService(this, playCode, playAction, 0);
                        // A null PendingIntent sends no request and shows the
                        // unable-to-start-service toast.
                        if (playPending != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playPending);
                            } else {
                                final Intent serviceIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", playPending);
                                startService(serviceIntent);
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

            // The same download request without a play intent; the fallback intent sends AUTOPLAY
            // false.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            final Intent serviceIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13: {
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Both groups simply play the chosen position.
            case 14:
            case 15: {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: {
                if (audioService != null && playlist != null) {
                    final boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause, stop and restart act only on the current track of this playlist, and
                    // only while the service plays it.
                    if (isThisPlaylist && playlist.isCurrent(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;

            case 17: {
                if (audioService != null && playlist != null) {
                    final boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrent(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;

            // For the current row of the playing list, the service position and the stored
            // progress are both reset; for any other row only the stored progress is zeroed, and
            // that needs the cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needToRefreshUi = false;
                    final boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrent(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (cacheService != null) {
                            // Progress is keyed by getItemKey, while the download actions above
                            // are keyed by the item's uri.
                            final String itemId = playlist.getItemKey(itemIndex);
                            cacheService.setItemProgress(itemId, 0);
                        }

                        needToRefreshUi = true;
                    } else if (cacheService != null) {
                        final String itemId = playlist.getItemKey(itemIndex);
                        cacheService.setItemProgress(itemId, 0);
                        needToRefreshUi = true;
                    }

                    if (needToRefreshUi) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the row's cached copy, directly when the cache service is bound and
            // otherwise through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            final Intent serviceIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Returning true marks the selection as consumed.
        return true;
    }

    /**
     * Stores the request so a permission result can finish it. requestCode is 1, 2 or 3 (ringtone,
     * notification, alarm). It is reused as the permission request code so
     * onRequestPermissionsResult can map it back.
     */
    private void setTrackAsSoundWithPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Writing a sound also needs WRITE_EXTERNAL_STORAGE. When it is missing the user is asked,
        // with a rationale dialog first if the system says one should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read at click time, so it carries the same
                                // 1, 2 or 3 stored above.
                                ActivityCompat.requestPermissions(Radio257212.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button drop the pending
                                // request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                // Cancelling the dialog clears the request, the same as the negative button.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is shown at once, with the same request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage access granted, the code maps straight to a RingtoneManager type: 1
            // ringtone, 2 notification, 3 alarm; any other value does nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the direct path so a later settings result cannot repeat it.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this package. The result returns to
     * onActivityResult with WRITE_SETTINGS_REQUEST_CODE (50), which retries the stored request.
     * Declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app rather than a
                        // list of apps.
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by which; back cancels the dialog and
     * calls cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startSetRingtoneService(final int itemIndex, final int ringtoneType) {
        // Checks run in this order: storage mounted, a playlist, a valid index, not a stream, then
        // telephony. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index yields null and the could-not-get-selected-item toast.
                final AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can be set on any device. Streams are refused above for every type.
                        final boolean canSet = hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE;
                        if (canSet) {
                            // The item, the playlist folder and the ringtone type travel as extras
                            // to SetRingtoneService.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts; TYPE_ALARM, for example,
     * gives the alarm_sound text.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringId);
    }

    /**
     * Order matters: views first, then the saved state, then the playlist, because a directly
     * built list calls refreshPlaylistView, which needs recyclerView and layoutManager set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257212_activity_title);

        // The controls are inflated from a ViewStub with the radio_controls layout; when inflation
        // yields no view the stub is hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // recyclerView must exist in the layout; much later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appStringId starts at -1, so this lookup runs on every creation.
        if (appStringId == -1) {
            appStringId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // A restored lookup in progress counts as showing track info for the max-age choice
            // below.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            // Each trackInfo field is restored even when it was saved as null, so dialog 2 is
            // refilled from exactly the saved values.
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the restored status back on screen, and into statusText again.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            // This restored value is overwritten below whenever the manager is not loading or
            // expanding; it stands only while a load or expansion is running.
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means none. The index is consumed by refreshPlaylistView or the service
            // connection, whichever first runs with both a playlist and a bound service.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is off on every creation, so only an AutoPlayTrack index can start
        // playback from here.
        pendingAutoPlay = false;

        // While the manager is still loading, no second load is started. The expandable flag is
        // recomputed only on a fresh start; otherwise the restored value stands.
        if (!Radio257212_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio257212_track_types, R.array.Radio257212_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The local flag also turns true when a pending track-info item was restored, so
                // the two flags can differ. Only when neither is set is a one-day limit passed: 24
                // × 60 × 60 × 1000 = 86400000 ms. Otherwise the limit is 0.
                final boolean limitAge = !this.showingTrackInfo && !trackInfoPending;
                final long maxAgeMillis = limitAge ? 86400000L : 0L;
                // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
                // PlaylistManagerReceiver.
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built here in one step from the four
                // resource arrays and shown at once.
                final PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                // Same path, source, modes and id as startPlaylistExpansion, so both routes
                // produce lists with the same id.
                playlistBuilder.path = "Radio257212/radio_playlist_964184_650123_257212";
                final PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio257212_track_files,
                        R.array.Radio257212_track_titles,
                        R.array.Radio257212_track_descriptions,
                        R.array.Radio257212_track_types);
                tracksBuilder.source = PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = RepeatMode.OFF;
                // The class name is the playlist id, the same as in startPlaylistExpansion.
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();
                // Shown at once; if the service is not bound yet, onServiceConnected serves a
                // pending AutoPlayTrack index later.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio257212_track_types, R.array.Radio257212_track_files);

                // A fresh start during a running load: the refresh item follows the expandable
                // flag, and no second load is started.
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner if an expansion from before recreation is still running.
            if (Radio257212_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        final WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = window.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no swatch, so theme colours are used; onToolbarSwatchReady may call this again
        // with its text swatch.
        applyToolbarColor(-1);
    }

    /**
     * Puts playlist into the list, creating the adapter on first use, restores the saved scroll
     * position, and then serves a pending AutoPlayTrack index or autoplay if the service is bound.
     */
    private void refreshPlaylistView() {
        // Refresh the adapter to show new playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later refreshes only swap its playlist and then restore
            // the saved scroll.
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257212);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused while isSamePlaylist reports a
                // different list. The pending index is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else if (pendingAutoPlay) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so pendingAutoPlay is left as is.
                return;
            }

            // Reached after either pending branch, so both requests are gone once a bound service
            // has seen them.
            pendingAutoPlay = false;
        }
    }

    /**
     * Derives textColor and highlightColor from a swatch or the toolbar theme, then tints the
     * play, pause and stop icons and the title and time text with textColor.
     */
    private void applyToolbarColor(final int toolbarColor) {
        int color;
        // -1 means no swatch, so the theme's primary colour is used. textColor keeps its value
        // when the theme attribute is missing.
        if (toolbarColor == -1) {
            color = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme);
            if (color != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color));
                textColor = color;
            }
        } else {
            textColor = toolbarColor;
        }
        // highlightColor starts as textColor and, with a toolbar theme, becomes getAccentColor of
        // the themed context, which is also given textColor.
        highlightColor = textColor;
        color = ThemeUtils.resolveAttribute(this,
                R.attr.toolbar_theme);
        if (color != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, color), textColor);
        }

        // The views are looked up afresh rather than taken from the fields, so tinting also works
        // when those fields are still null.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN paints the icon's shape entirely in textColor.
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }

        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257212_activity_title);
    }

    /**
     * Uses the shared static parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void onToolbarSwatchReady(final int toolbarSwatch, final int textSwatch) {
        // -1 means no toolbar swatch; the controls background is left unchanged.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The text swatch goes to applyToolbarColor even when the toolbar swatch is -1; a text
        // swatch of -1 falls back to the theme.
        applyToolbarColor(textSwatch);
    }

    /**
     * If the menu item does not exist yet, the request is kept in progressPending.
     * onCreateOptionsMenu replays it, and onSaveInstanceState carries it across recreation.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even without a menu item, so a queued start is dropped.
        progressPending = false;
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it after
     * expanding, then starts the spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it
     * again.
     */
    private void startPlaylistExpansion() {
        final Intent refreshIntent = new Intent("com.lanlevan.podcast.Radio257212.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257212_PlaylistManager.class);
        final PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.path = "Radio257212/radio_playlist_964184_650123_257212";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        // Shuffle comes from the saved preference and repeat is always OFF, the same values
        // PlaylistManagerReceiver applies when the list arrives.
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        // The manager gets the playlist through its static slot, which is filled before
        // startService. The intent carries only resource ids, the file name and
        // SAVE_AFTER_EXPANDING.
        Radio257212_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        refreshIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257212_track_files);
        refreshIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257212_track_titles);
        refreshIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257212_track_descriptions);
        refreshIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257212_track_types);
        refreshIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257212_playlist.json");
        refreshIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load Radio257212_playlist.json with the given age limit, 86400000 ms or
     * 0 in the calls here; PlaylistManagerReceiver handles the reply.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.lanlevan.podcast.Radio257212.PlaylistManager.action.LOAD", null, this,
                Radio257212_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257212_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both read the list from the manager's
     * static slot and apply repeat OFF and the saved shuffle mode before showing it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only gets the new playlist if it has none or is already on this one.
                final boolean attachToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode endOfAlbumMode = RepeatMode.OFF;
                final ShuffleMode playlistMode = getPlaylistMode();
                // A null slot leaves the screen and the service unchanged.
                final Playlist newPlaylist = Radio257212_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // attachToService above was computed against the previous playlist, so it must
                    // stay ahead of this reassignment. Moved below it, the check would compare the
                    // service against the new list instead.
                    playlist = newPlaylist;
                    playlist.repeatMode = endOfAlbumMode;
                    playlist.shuffleMode = playlistMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    // Saved right after a load, so the file holds the list with the repeat and
                    // shuffle values just applied.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls are refreshed against the new list, and a paused service on it
                    // starts the blink again.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load starts an expansion from the resource arrays instead.
                startPlaylistExpansion();
            } else if ("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed against the previous list before the reassignment, as in the LOADED
                // branch.
                final boolean attachToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode endOfAlbumMode = RepeatMode.OFF;
                final ShuffleMode playlistMode = getPlaylistMode();
                final Playlist newPlaylist = Radio257212_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = endOfAlbumMode;
                    playlist.shuffleMode = playlistMode;

                    attachPlaylistToService(playlist);

                    // No savePlaylist here, because the expansion request already sets
                    // SAVE_AFTER_EXPANDING.
                    refreshPlaylistView();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so PLAYLIST_EXPANDED always ends the
                // spinner.
                stopRefreshProgress();
            } else if ("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatusValue = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (playlistStatusValue != null) {
                    // Same valueOf rule: STATUS must name a PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner; other errors leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusValue);
                    switch (status) {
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

    /**
     * Url of the last stream whose status lookup failed with -3 or -1. It is volatile, so a write
     * from a task callback on another thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * False for null and for the url held in lastBadHtml; after a -1 error on url A, A gives false
     * and every other url gives true.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs. The activity keeps each one after its first showDialog and
     * calls onPrepareDialog on every show, until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogType) {
        switch (dialogType) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // inflated views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
                builder.setView(trackInfoView);
                // OK and cancel only clear showingTrackInfo; the dialog instance stays cached by
                // the activity.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }

            case DIALOG_TRACK_PROGRESS: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, so it only shows that the lookup is still running.
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cleanup runs only while a loader is active. Cancelling with no loader
                        // leaves pendingItem set.
                        if (currentLoader != null) {
                            currentLoader.cancel(true);
                            currentLoader = null;

                            pendingItem = null;
                            // removeDialog drops the cached instance, so the next show of dialog 3
                            // creates a fresh progress dialog.
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(dialogType);
    }

    /**
     * The lookup in flight, or null. It is set when a task starts and cleared when a result
     * arrives, on cancel and in onDestroy, so the cancel paths can stop it.
     */
    MetadataTask currentLoader;

    /**
     * Inflated view of dialog 2; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the description, applied by onPrepareDialog and saved from the live view
     * while the dialog shows; each new lookup resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Content of dialog 2. Every completion path writes all of these before showDialog(2), and
     * they are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Handles a stream lookup: the loader state is cleared at once on the calling thread, then the
     * handler's thread removes dialog 3, builds the title and Shoutcast text, and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Cleared before the posted work runs, so a cancel of dialog 3 after this point finds no
        // loader and does no cleanup.
        currentLoader = null;
        pendingItem = null;

        // The dialog work is posted to handler, created with the activity, so it runs on the
        // activity's thread whichever thread delivers the result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);

                    String shoutcastInfo = "";
                    // empty() is compared by reference, so only that exact instance counts as no
                    // info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // line.separator is the platform line break, "\n" on Android.
                        final String lineSeparator = System.getProperty("line.separator");
                        // With a song title the item title is followed by a blank line: item
                        // "Jazz" and song "Tune" give "Jazz", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts and the bitrate fill the format arguments of their
                        // strings, one per line.
                        shoutcastInfo = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blank on the stream path, so only title,
                    // Shoutcast text and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);

                }
            });
        }
    }

    /**
     * Item waiting for track info. The context menu sets it before dialog 3 is shown; a result, a
     * cancel with a loader, or onDestroy clears it, and it is saved across recreation.
     */
    AudioItem pendingItem;

    /**
     * For dialog 2 it fills the views from the trackInfo fields; for dialog 3 it starts the lookup
     * for pendingItem. Both run on every show of a managed dialog, not only on its creation.
     */
    @Override
    protected void onPrepareDialog(final int dialogType, final Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);

        switch (dialogType) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // A section shows its heading, rule and text only for non-empty text,
                    // otherwise all three are GONE; album, year, Shoutcast and description repeat
                    // this pattern.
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

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll is applied after the description text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
            }
            break;

            case DIALOG_TRACK_PROGRESS: {
                // Loading starts here. Each prepare of the progress dialog launches one loader for
                // pendingItem, chosen by type: stream, asset or remote.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml skips the network and shows only
                        // the playlist data.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(final ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(final String html, final int code) {
                                    // Codes -3 and -1 mean the server has no status page: the url
                                    // is kept so it is not asked again. Other errors are ignored.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            });
                            // Stored before execute, so cancelling dialog 3 can stop this task.
                            currentLoader = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        // A url already in lastBadHtml goes straight to showTrackInfo with the
                        // empty marker, so only title and description show.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    // Shared by the asset and remote loaders below.
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // Runs the dialog swap directly in the callback, without the handler
                            // post that showTrackInfo uses.
                            currentLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);

                            // An empty title from the loader falls back to the playlist title. The
                            // other fields are shown as returned.
                            trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                            // These can be null; onPrepareDialog treats null like empty and hides
                            // the section.
                            trackInfoAlbum = trackInfo.album;
                            trackInfoArtist = trackInfo.artist;
                            trackInfoYear = trackInfo.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Assets are opened through the AssetManager under the playlist folder, and
                    // the descriptor goes to AssetInfoTask.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        currentLoader = task;
                        try {
                            final String fileName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Joins the playlist folder and the uri. For example, folder "tracks"
                            // and uri "a.mp3" give "tracks/a.mp3"; a null or empty folder uses the
                            // uri alone.
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws for assets stored compressed. The catch below then
                            // shows the basic track info instead.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Items that are neither streams nor assets are looked up remotely by their
                    // uri.
                    final RemoteInfoTask task = new RemoteInfoTask(listener);
                    currentLoader = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item, the dialog is removed in a later message, after the show
                // that triggered this prepare has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Everything needed to rebuild dialog 2 and the screen state goes into the Bundle under the
     * keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Save UI state vars.
        super.onSaveInstanceState(outState);

        // Saved only while set, so onCreate reads null when no lookup was running.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        // Written even when null, so a restore always reads the saved value.
        outState.putString(LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // TRACK_INFO_SCROLL_Y is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);

        outState.putString(TRACK_INFO_YEAR, trackInfoYear);

        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);

        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Retries only if both pending values are still set. The retry may in turn ask for
                // the storage permission.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setTrackAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // super still receives every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        // Codes 1 to 3 are the request codes stored by setTrackAsSoundWithPermission; any other
        // code belongs to super.
        switch (requestCode) {
            case 1:
                // The item index comes from the pending field, not from the result, so that field
                // must survive until the result arrives.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones handed to super.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
        }

        if (playlistExpandable) {
            // EXPANDED re-runs the expansion. SAVED reloads the saved file with the one-day limit
            // (86400000 ms). Any other status does nothing.
            final PlaylistStatus status = Radio257212_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the four receivers; onStop reverses each step. The final
     * updatePlaybackUi changes the controls only if the service is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // playerType is read from the preferences again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first is still connecting. onStop resets
        // both flags after unbinding.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                final Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null,
                        this, AudioService.class);
                // The bind intent uses the START action with player type 3; playTrack binds with
                // its play intent instead.
                intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);

                // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive
                // while bound.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when null, then unregistered and nulled in onStop, so
        // registrations stay paired.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257212.PlaylistManager.broadcast.ERROR");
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
            final IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * saveListState runs on every pause, so the list position and player state are stored before
     * the activity can be stopped or killed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * Saves an expandable list, cancels the cache task, unbinds both services, unregisters all
     * receivers and stops the timers and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is already saving.
            if (!Radio257212_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the partial
        // result never redraws the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags reset only after a completed bind; a bind still connecting leaves
        // bindRequested true, so the next onStart does not bind again.
        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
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

        // The progress updates stop here; updatePlaybackUi posts them again on the next start.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The blinking stops; onServiceConnected starts it again after a restart while paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Null out temporary references.
        titleView = null;
        // Cleared so they are looked up again. A null titleView also lets updatePlaybackUi rewrite
        // the title.
        seekBar = null;

        // Also clears progressPending, so a spinner asked for while stopped is not replayed later.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running lookup and clears the pending item; audioService is dropped before
     * super.
     */
    @Override
    public void onDestroy() {
        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Share is always shown as an action; refresh stays only while needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share action.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, which onCreate derives from
        // the expandable flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner start requested before the menu existed.
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to super; handled stays false for unknown ids and for the repeat
     * items without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share: {
                String shareText = "";
                // The service's text is used only when it has a current track and the text is not
                // the no-track message. Without a current track, the playlist's current item is
                // described.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    // The uri is added only when the item allows sharing it, separated by a space
                    // from any text.
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The playlist's current item is described with getNowPlayingText, the same
                    // text the context-menu share uses.
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                // If we didn't get a song title, at least get the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(Radio257212.this, appStringId));
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    // Stop playing.
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257212.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;

            // goto_current_track always shows the no_current_track toast on this screen.
            case R.id.goto_current_track: {
                final String message = getString(R.string.no_current_track);
                Toast.makeText(Radio257212.this, message, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;


            // The repeat items need a playlist; without one they stay unhandled and go to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // handled stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.refresh: {
                // The list position is saved before the refresh rebuilds the playlist.
                saveListState();
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            default:
                break;
        }

        // handled is false here, so the result simply becomes super's answer.
        if (!handled) {
            handled |= super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState, or 0 when nothing was
     * stored.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Two stores are used. List position, player state and current index go to getPreferences;
     * shuffle and repeat go to the named file from getPrefs.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Only fully visible rows count, so a half-scrolled first row stores the next index.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, e.g. an empty list; 0 is
            // stored instead.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LIST_INDEX_PREF, firstVisibleIndex);

                    if (playlist != null) {
                        // playerState must be non-null here, since name() is called on it.
                        edit.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        // getCurrentIndex can be -1 and is stored as it is.
                        edit.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Uses isSamePlaylist, not ==, to decide whether the service plays this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Order: the saved preference, then this playlist's mode, then the service's, then SEQUENTIAL.
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        final String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE_PREF, null) : null;
        if (savedMode != null) {
            mode = ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            // Use the current mode from the current playlist.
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

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as no
        // telephony.
        boolean hasTelephony = true;
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings grant, so this is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
