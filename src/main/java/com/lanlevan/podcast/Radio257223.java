/*
 * Runs the screen for one radio playlist. It builds the playlist from resource arrays, or has a
 * playlist manager service load, expand and save it as a JSON file, and shows it in a
 * RecyclerView. It drives a bound audio service by sending it play, pause, stop, previous and next
 * intents. onStart binds the audio and audio cache services and registers four local broadcast
 * receivers; onStop undoes each of these, saves a manager-built playlist and stops the progress
 * updater and blinker. Service callbacks and broadcasts update the title, time, seek bar and
 * play/pause buttons only while the service holds this playlist. Row context menus start
 * downloads, deletions, track info lookups and a permission chain for setting a track as ringtone,
 * notification or alarm sound.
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

public class Radio257223 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // ----- Constants
    // Misc
    private static boolean debugEnabled = true;
    /**
     * One checker is shared by every instance through a static field. isParentReachable passes it
     * this activity and the "material" argument and returns its answer.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Context menu types and constants
    //
    // Note: Because "Track Info" needs to show regardless of whether
    // we're playing the file, it uses a different id group.
    //
    public static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Each context menu entry is added with one of these command values as its group id and the
     * track's list position as its item id. onContextItemSelected reads the position from
     * getItemId and switches on getGroupId.
     */
    public static final int CONTEXT_MENU_NOTIFICATION_SONG = 2;
    public static final int CONTEXT_MENU_ALARM = 3;
    public static final int CONTEXT_MENU_SHARE = 4;

    public static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * PLAY and PLAY_STROKE fall into the same case in onContextItemSelected. Both call playTrack
     * for the chosen position without checking the current player state.
     */
    public static final int CONTEXT_MENU_PLAY = 14;
    public static final int CONTEXT_MENU_PLAY_STROKE = 15;

    public static final int CONTEXT_MENU_PAUSE = 16;
    public static final int CONTEXT_MENU_STOP = 17;
    public static final int CONTEXT_MENU_RESET = 18;
    public static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
    /**
     * DOWNLOAD queues a cache download together with a pending play intent for when the file is
     * ready; STREAM_DOWNLOAD only downloads. Both ignore items that are not downloadable or are
     * live streams.
     */
    public static final int CONTEXT_MENU_DOWNLOAD = 11;
    public static final int CONTEXT_MENU_STREAM_DOWNLOAD = 12;
    public static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    // Audio media player service ...
    protected static final String PREFS_NAME = "com.lanlevan.podcast.AudioActivity";
    /**
     * Keys in the PREFS_NAME preference file. Each value is the name() of a Playlist.ShuffleMode
     * or Playlist.RepeatMode constant, and getShuffleMode turns the stored name back into a
     * constant with valueOf.
     */
    protected static final String PREF_MUSIC_PLAYLIST_MODE = "PLAYLIST_MODE";
    protected static final String PREF_MUSIC_REPEAT_MODE = "REPEAT_MODE";

    /**
     * These keys go into the activity's own getPreferences file, not into PREFS_NAME.
     * saveListPosition writes all three; restoreListPosition reads only the list index and
     * defaults to 0.
     */
    protected static final String STATE_PLAYLIST_STATUS = "playerState";
    protected static final String STATE_LIST_INDEX = "listIndex";
    protected static final String STATE_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track info
     * dialog's text, scroll offset and fetch state survive recreation.
     */
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle key that carries lastBadHtml across recreation, so hasNewHtml still compares against
     * the same URI afterwards.
     */
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Bundle keys for the refresh menu state: whether progress should start once the menu exists,
     * whether the refresh item is kept, and whether the playlist goes through the playlist
     * manager.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Each value has three roles. It is stored in pendingPermissionRequest, it is the request code
     * given to requestPermissions, and onRequestPermissionsResult maps it back to the matching
     * RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it before
     * deciding whether to continue the pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing
     * DIALOG_GETTING_TRACK_INFO starts the metadata fetch, and the fetched data is then shown in
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed as the FILENAME extra to every load, save and expand request and to createLoadIntent,
     * so all of them address the same stored playlist file.
     */
    private static final String OUR_FILE = "Radio257223_playlist.json";
    private static final String OUR_PACKAGE = "com.lanlevan.podcast";

    /**
     * Id set on the resource-built playlist in onCreate and on the playlist skeleton handed over
     * for expansion.
     */
    private static final String OUR_ID = "Radio257223/radio_playlist_964184_650123_257223";

    /**
     * When the cache service connects, it is first switched to AUDIO_CACHE_FILE and only then
     * asked to merge and delete OUR_CACHE_FILE.
     */
    private static final String OUR_CACHE_FILE = "Radio257223_cache.dat";
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    // Display types ...
    int defaultNameRes = -1;

    // ----- Members
    // - Playlist permission management
    private int pendingPermissionRequest = -1;
    /**
     * -1 in pendingPermissionRequest or pendingTrackPosition means no sound request is waiting
     * for a permission.
     */
    private int pendingTrackPosition = -1;

    // - Types
    private PlayerType playbackMode = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Activity state
    private int   toolbarThemeColor = 0xdfffffff;
    /**
     * Derived from toolbarThemeColor in applyColorTheme through the theme's accent color. It
     * equals toolbarThemeColor when the toolbar theme attribute does not resolve.
     */
    private int   toolbarTintColor = 0xdfffffff;
    /**
     * Holds the last primary color other than -1 from onToolbarSwatchReady, which is painted as
     * the background of the music controls.
     */
    private int   toolbarColor;
    /**
     * Gates for the sound and share entries in the row context menu, and onContextItemSelected
     * checks the same flag again before acting. The ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action item is shown as an always-visible
     * action or removed from the menu.
     */
    private boolean shareVisible = true;

    // Listview items and adapter
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreate. playTrack, the previous and next buttons and the state-change receiver
     * read its adapter directly, so those paths need onCreate to have run first.
     */
    protected RecyclerView recyclerView;

    // Time blinker
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. showTrackInfo and the
     * track-info error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    // - Buttons
    private ImageButton    playButton;
    /**
     * The play and pause buttons share one slot, and updatePlayButtons shows only one of them at a
     * time. Both are looked up again if onCreate could not find them.
     */
    private ImageButton    pauseButton;
    private ImageButton    stopButton;

    // - Labels
    private TextView  timeView;

    /**
     * Set to null in playTrack and onStop. The next updateNowPlaying only writes the title while
     * this is null, so it then fetches the now-playing text again.
     */
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved in the
     * bundle and applied again in onCreate.
     */
    private String statusText;

    // - Progress bar and timer
    private SeekBar    seekBar;

    // Activity state
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack holds a track index to start once both the service and the playlist are ready,
     * or -1 for none. This flag asks for track 0 instead, and a set index takes precedence over
     * it.
     */
    private boolean autoPlayFirst;
    /**
     * Vertical scroll of the track info description. onSaveInstanceState saves it from the scroll
     * view, onPrepareDialog restores it after layout, and each new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Set when showRefreshAction runs before the options menu has created refreshItem.
     * onCreateOptionsMenu then expands the action, and hideRefreshAction clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. onCreate sets it only for playlists that
     * the manager loads or expands.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the playlist manager instead of being built in place. onRestart and onStop act only when it
     * is set.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    private int rotationAngle = -1;
    /**
     * True while the track info dialog should show data. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    // Track info data
    String trackInfoTitle;
    /**
     * Text for the track info dialog, filled by setTrackInfoFields and restored from the bundle.
     * onPrepareDialog hides the row of any field that is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // get track info
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending. It is saved in the
     * bundle, and onCreate treats a restored one as showing info, so the playlist load then uses a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it.
     */
    MetadataTask pendingTask;
    private CacheBinding pendingLoader;

    // Playlist and other media
    private Playlist playlist;

    // Track information dialog
    private View trackInfoView;
    /**
     * Binding callbacks for the audio service. On connect it updates the display and then
     * reconciles playlists. If the service already holds a non-empty playlist that isSamePlaylist
     * with ours, ours is replaced by the service's object. If the service holds no playlist or an
     * empty one, ours is handed over.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. serviceRef.get() may return null,
            // which is why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Update title and position
            updateNowPlaying();
            // Blink the time while the service is paused
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && servicePlaylist.size() != 0) {
                    // Check to see if the playing playlist is the same
                    // as our playlist. If it is it may have current
                    // position information to keep.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's object keeps its current index, order and player
                        // state. Later shuffle or index changes then act on the same playlist the
                        // service is using.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // We might have a differently ordered play list
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Or fresh file
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Whichever of this callback and refreshPlaylistView first sees both a playlist
                // and a service consumes the autoplay request. An index request wins over
                // autoPlayFirst, and clearing both flags stops a second start.
                if (autoPlayTrack >= 0) {
                    // Automatically play one track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    // Automatically play track 0
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set before bindService and cleared only in onStop after unbinding, so onStart does not issue
     * a second bind while the first connection is still pending. playTrack sets it too when it
     * binds.
     */
    private boolean bindRequested = false;
    /**
     * Cache service binding. Connecting attaches the service to the shared cache file;
     * disconnecting clears pendingLoader along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Attach to cache
            cacheService.switchToCache(AUDIO_CACHE_FILE);
            cacheService.requestMergeAndDelete(OUR_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Toggles the time label on each tick. timeBlinkOn holds the visibility the next tick will
     * apply, so starting from false the first tick hides the time and the second shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the time view on and off
            if (timeView != null) {
                if (timeBlinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Refreshes the time and seek bar once, then posts itself again one second later while the
     * service reports playing; once playback stops it is simply not posted again. It posts through
     * the seek bar when there is one and through the time view otherwise, which is why callers
     * remove the callback from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A getPosition result of -1 means no position. It is passed to the seek bar
                    // unchanged and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private MenuItem refreshItem;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheSyncTask;

    /**
     * Checks the external storage state; setTrackAsSound refuses to set a sound when storage is
     * not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //=========================================================
    // --- Support functions
    //---------------------------------------------------------
    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text for one item. With a title, it appends whichever of artist, album
        // and year exist in parentheses: title Song, artist Ann, year 1999 and no album gives Song
        // (Ann, 1999). It adds a space and the URI when the item has a shareable URI. Without a
        // title it uses the URI alone. A null item, or one with neither title nor URI, gives an
        // empty track string that is still wrapped in the listening_to format.
        String trackString = "";
        if (item != null) {
            String trackName = item.title;
            boolean hasTitle = trackName != null && trackName.length() > 0;
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;
            boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
            boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
            boolean hasYear = trackYear != null && trackYear.length() > 0;
            if (hasTitle) {
                // We have a title. Build up a string describing the track,
                // optionally including artist, album and year.
                trackString = trackName;
                if (hasArtist || hasAlbum || hasYear) {
                    trackString += " (";
                    if (hasArtist) {
                        // Artist
                        trackString += trackArtist;
                        if (hasAlbum) {
                            // Artist and album
                            trackString += ", " + trackAlbum;
                            if (hasYear) {
                                // Artist and album and year
                                trackString += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            // Artist and year
                            trackString += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        // Album
                        trackString += trackAlbum;
                        if (hasYear) {
                            // Album and year
                            trackString += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        // Year
                        trackString += trackYear;
                    }
                    trackString += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += item.uri;
                }
            } else {
                // We don't have a title. Just show the full URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackString = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackString);
    }

    /**
     * Writing system settings needs a runtime grant only from API 23 on. Older releases always
     * report true, so the sound actions skip the settings screen there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void expandPlaylist() {
        // Asks the playlist manager service to rebuild the playlist from the four resource arrays.
        // A playlist skeleton built without addTracks, carrying id, shuffle mode and owner, is put
        // in the manager's static slot before the service starts. The file name and
        // SAVE_AFTER_EXPANDING travel as extras, and PlaylistManagerReceiver handles the
        // PLAYLIST_EXPANDED and ERROR broadcasts.
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257223.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257223_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = OUR_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Store the playlist to pass to the service
        Radio257223_PlaylistManager.setCurrentPlaylist(builder.build());
        // Specify our resources
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257223_track_files);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257223_track_titles);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257223_track_descriptions);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257223_track_types);
        // Specify a file name
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                OUR_FILE);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Start the service
        startService(intent);
        // Start progress indicator for refresh action
        showRefreshAction();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved file, passing maxAge as MAX_AGE_MILLISECS.
        // PlaylistManagerReceiver adopts a PLAYLIST_LOADED result and answers PLAYLIST_NOT_LOADED
        // by calling expandPlaylist.
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257223.PlaylistManager.action.LOAD",
                null,
                this,
                Radio257223_PlaylistManager.class);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                OUR_FILE);
        intent.putExtra(
                "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void applyLoadedPlaylist(Playlist newPlaylist) {
        /*
         *   If matching playlist is playing:
         *      If the track playing is the same do nothing.
         *      Otherwise, update the selected track in the loaded playlist
         *      and pass it to the service.
         */
        if ((audioService != null) && (newPlaylist != null)) {
            // Nothing happens unless both the service and the new playlist exist. In the receivers
            // that call this, the playlist field already refers to newPlaylist, so the matches
            // test below compares the service's playlist with the new one.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the playing playlist is the current one, just copy the
                // state data. Otherwise only go on if it matches the new one.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Try to refer to same track in new file
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                        || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's selection
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // select the current track
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copy state data to the loaded playlist
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; the new one is then simply
            // handed over. The early return above skips this for an unrelated playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display names for error messages; any other type
        // throws IllegalArgumentException. setTrackAsSound only receives these three types, from
        // onRequestPermissionsResult and requestRingtonePermission.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private boolean hasCachedFile(String path) {
        // False when the cache service is not bound or the path is null or empty. Otherwise the
        // service maps the cache file name to a full path, and whether that file exists decides.
        // CacheSyncTask calls this from its background thread.
        return cacheService != null
                && path != null
                && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * This is false for null, or when uri equals the last URI whose fetch failed.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE counts as
        // none, which hides the ringtone entry and rejects ringtone requests.
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void hideRefreshAction() {
        // Collapses the refresh action view and clears startProgressWhenReady, so a later
        // onCreateOptionsMenu does not start the progress again.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSamePlaylist with ours, whether it is
        // playing, paused or stopped. Callers check the playing state separately.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void playTrack(int trackIndex) {

        // Select the track in our playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // send playlist and set player
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Create play intent targeted to service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Set track index with the intent
            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);

            // Start playing the track
            startService(intent);

            // Cleared so the updateNowPlaying call below, or the one in onServiceConnected, loads
            // the new now-playing text into the title.
            titleView = null;

            // Bind to service (just for updates)
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update display fields
            updateNowPlaying();
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and afterwards only swaps the playlist into it. It
        // then scrolls to the saved position and runs a pending autoplay if the service is already
        // connected.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Create adapter
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this, //ItemClickListener
                        this, //ContextMenuListener
                        playlist,
                        R.layout.audio_list_row_radio257223);
                recyclerView.setAdapter(adapter);
            } else {
                // Existing adapter, update with current file
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore list position
            restoreListPosition();

            // Autoplay, maybe
            if (playlist != null && audioService != null) {
                // If we got a track to autoplay, it trumps -first
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay starts only while the service is stopped, or is paused on some
                    // other playlist. Otherwise a track that is already playing, or paused on this
                    // playlist, would be restarted.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // The index request is consumed even when the conditions block playback, so it
                    // never fires later.
                    autoPlayTrack = -1;
                }
                // If we got -first, autoplay it, otherwise
                // remember not to autoplay in case the user
                // goes back and re-enters the activity
                else if (autoPlayFirst) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                // Cleared only when both playlist and service exist, so the request waits for
                // whichever of this method and onServiceConnected first runs with both.
                autoPlayFirst = false;
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Private file that keeps the shuffle and repeat preferences between launches.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence is the saved preference, then the current playlist's mode, then the
        // service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw IllegalArgumentException. Example: with SHUFFLE saved, SHUFFLE is returned
        // even if the loaded playlist says SEQUENTIAL.
        Playlist.ShuffleMode order = null;
        SharedPreferences state = getPlayerPrefs();
        String savedOrder = state != null ? state.getString(PREF_MUSIC_PLAYLIST_MODE, null) : null;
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

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition, or to 0 when none was saved. The layout
        // manager must already exist.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listPos = state.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * NO_POSITION (no item fully visible) is saved as 0. The playlist's player state and current
     * index are saved alongside the position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == RecyclerView.NO_POSITION) {
                listPos = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listPos);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYLIST_STATUS, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before onPause
                    // returns and before expandPlaylist runs from the refresh item.
                    editor.commit();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // Applies the mode to the service and to our playlist object, then stores its name in
        // PREFS_NAME. The toast shows only for a non-empty message; the options menu passes null
        // to stay silent.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences state = getPlayerPrefs();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(PREF_MUSIC_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode order, String toastString) {
        // Sets the mode on our playlist and on the service's playlist, which are one object after
        // onServiceConnected adopts it. The stored name is what getShuffleMode returns from then
        // on.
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
        SharedPreferences state = getPlayerPrefs();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(PREF_MUSIC_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void applyColorTheme(int primaryColor) {
        // Save toolbar theme color (passed in, or from the theme if -1)
        if (primaryColor == -1) {
            int swatch = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (swatch != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, swatch));
                toolbarThemeColor = primaryColor;
            }
        } else {
            toolbarThemeColor = primaryColor;
        }
        // Find the tint color for the toolbar theme.
        // If we didn't get a swatch, don't attempt to get the tint color, it won't work.
        toolbarTintColor = toolbarThemeColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), toolbarThemeColor);
        }
        // Tint control icons and labels using theme color
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTimeText(String text) {
        // If the time view isn't ready, go get it
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private void setTrackAsSound(int trackIndex, int type) {
        // Confirm that external storage is mounted
        String errorMessage = null;
        if (isStorageMounted()) {
            if (playlist != null) {
                // Confirm that the playlist is valid
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Can't set live streams as sound
                    if (item.type.isLiveStream()) {
                        errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    } else if (!hasTelephony()
                            && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Can't set ringtone on tablet
                        errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // Pass the item to set
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                        // Pass the folder for copying file
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        // Pass the type
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                errorMessage = getString(R.string.error_no_playlist);
            }
        } else {
            errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
        }
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackInfoFields(AudioItem item, ShoutcastInfo info) {
        // ShoutcastInfo.empty() is compared by reference, so only that exact placeholder is treated
        // as no info.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            // Example: item title Evening Mix and song title Blue Song give Evening Mix, two line
            // separators, then Blue Song. The stream block lists status, current listeners, peak,
            // maximum and bitrate, one per line.
            String line = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + line + line + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + line
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + line
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared for every result, so onPrepareDialog hides those
        // rows; only the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setTrackTitle(String title) {
        // The text is recorded before the view is touched, so it can be saved and restored even
        // when the title view is not found.
        statusText = title;
        // If the title view isn't ready, go get it
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The single click listener receives BUTTON_POSITIVE or BUTTON_NEGATIVE in which, so
        // callers branch on it. A back press or outside tap goes to the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                // Note: same listener is used for both buttons
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder
                .create()
                .show();
    }

    private void showRefreshAction() {
        // While the menu item does not exist yet, this only records the request.
        // onCreateOptionsMenu checks the flag once it has looked up refreshItem.
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            // Show progress
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void showTimeView() {
        // Stops blinking and forces the label visible, since the blinker may have stopped on a
        // hidden tick.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again after onStop cleared it, then sets both bar and label to
        // zero.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void showToast(String text) {
        // One Toast is reused, so each call updates the same toast. Null or empty text shows
        // nothing.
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

    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // All done getting track info, so reset
        // the pending task
        pendingTask = null;
        pendingItem = null;

        // Set track info and dialog into motion
        // on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // Remove the dialog before setting
                                 // text so it will be forced to update
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 // Now set the title and stream information
                                 setTrackInfoFields(item, info);
                                 // A new result starts at the top of the description;
                                 // onPrepareDialog restores this value after layout.
                                 trackInfoScrollY = 0;
                                 // Signal the dialog creator that we are showing track info
                                 showingTrackInfo = true;
                                 // Now create the track info dialog
                                 showDialog(DIALOG_TRACK_INFO);
                                 hasNewHtml(item.uri);
                             }
                         }
            );
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // --- Service receiver support
    private void updateNowPlaying() {
        // Does nothing unless the service holds this playlist. The title is written only while
        // titleView is null, so callers that want a fresh title clear titleView first.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // It may have never been set so try it
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Just update the position it has
                int ms = audioService.getPosition();
                setTimeText(ms != -1 ? TimeFormatter.format(ms) : "0:00");
                // Start updating the timer only if we're playing
                if (audioService.isPlaying() && timeView != null) {
                    // Both possible posts of progressUpdater are removed before posting again, so
                    // only one timer loop runs however often this is called.
                    timeView.removeCallbacks(progressUpdater);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // If no track currently playing, can't track the time
                setTimeText("0:00");
            }
            // Show current player button control state
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // See if the service is playing our playlist. If it
        // is, show the pause button. Otherwise show the play
        // button, even if the service is playing but it's playing
        // a different playlist.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        // If the play button isn't ready, go get it
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // When both buttons are found, exactly one of them is visible afterwards.
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // If the pause button isn't ready, go get it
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

    // Playlist support
    private void savePlaylist() {
        // Ask the playlist manager service to save the playlist
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257223.PlaylistManager.action.SAVE",
                null,
                this,
                Radio257223_PlaylistManager.class);
        // Specify a file name ...
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", OUR_FILE);
        // The playlist is placed in the manager's static slot before the SAVE intent is sent, the
        // same hand-off expandPlaylist uses.
        Radio257223_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //==========================================================
    // ----- Interfaces
    //----------------------------------------------------------

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other click plays
        // that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName(); // actual event name
        getActivityTitleForAnalytics(); // parameter
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist produce no entries. The track info entry appears only
        // when the item exists, and each sound or share entry only when its allow flag is set.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set track title as menu header
                menu.setHeaderTitle(item.title);
                // Add track info option
                menu.add(CONTEXT_MENU_TRACK_INFO,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Enable only options appropriate to the device
            if (ringtoneAllowed && hasTelephony()) {
                // Phone ringtone option
                menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                // Notification sound option
                menu.add(CONTEXT_MENU_NOTIFICATION_SONG, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                // Alarm sound option
                menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                // Share option
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    //------------------------------------------------------
    // --- Base Activity Functions
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257223_activity_title);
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
        // Only the write-settings screen result is handled here. If access was granted, the stored
        // request moves on to the storage permission step; otherwise it is dropped. Both pending
        // values must be set, so a result that arrives after they were cleared does nothing.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            // Returning from Settings
            if (canWriteSettings()) {
                // We've been granted permission, so go on with the pending request.
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                // User didn't give permission on Settings, clear pending request.
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();
            // Play hands our playlist to the service and plays its selected index, or index 0 when
            // there is no playlist. Nothing happens while audioService is null.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Attach to playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Create play intent targeted to service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Set track index with the intent
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    // Play the track
                    startService(intent);
                    getAnalyticsEventName(); // actual event name
                    getActivityTitleForAnalytics(); // parameter
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // they just move our playlist's selection and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Check the current shuffle mode, change it, and save it
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles from the effective mode given by getShuffleMode, so a saved preference
                // counts even before a playlist loads.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Check repeat mode, change it, and save it
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position, and -1 goes straight to the superclass. Handled
        // groups return true, while an unknown group is passed on.
        int position = item.getItemId();
        if (position != -1) {
            // Notes:
            // - The item id is the position of the item clicked on.
            // - The item group is the id of the menu command chosen (e.g., ringtone
            // or sharing)
            int groupId = item.getGroupId();
            if (groupId == CONTEXT_MENU_TRACK_INFO) {
                // Get track info and show a dialog
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(position);
                    if (targetItem != null) {
                        pendingItem = targetItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else {
                switch(groupId) {
                    case CONTEXT_MENU_DELETE_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem targetItem = playlist.getItem(position);
                            if (targetItem != null) {
                                // Without a bound cache service the delete goes out as a service
                                // intent; with one, the service is called directly.
                                if (cacheService == null) {
                                    Intent intent =
                                            new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", targetItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteCache(targetItem.uri);
                                }
                            }
                        }
                        break;
                    case CONTEXT_MENU_CANCEL_DOWNLOAD:
                        // Get item and tell service to cancel
                        if (playlist != null && cacheService != null) {
                            AudioItem targetItem = playlist.getItem(position);
                            if (targetItem != null) {
                                cacheService.cancelDownload(targetItem.uri);
                            }
                        }
                        break;
                    case CONTEXT_MENU_PAUSE:
                        // Pause and stop are sent only when the chosen row is the current item of
                        // the playlist the service holds. Other rows are ignored.
                        if (audioService != null && playlist != null) {
                            // verify that we're playing this item before pausing
                            boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position));
                            if (isPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case CONTEXT_MENU_STOP:
                        if (audioService != null && playlist != null) {
                            // verify that we're playing this item before stopping
                            boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position));
                            if (isPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case CONTEXT_MENU_PLAY:
                    case CONTEXT_MENU_PLAY_STROKE:
                        // Play track regardless
                        playTrack(position);
                        getAnalyticsEventName(); // actual event name
                        getActivityTitleForAnalytics(); // parameter
                        break;
                    case CONTEXT_MENU_RESET:
                        // Reset sets the stored cache progress to 0 whenever the cache is bound,
                        // and also rewinds the player when this track is the one loaded in the
                        // service. Rows are redrawn only if something was reset.
                        if (audioService != null && playlist != null) {
                            boolean clearCache = false;
                            // If we're playing the item, reset the player
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPosition();
                                // Clear the cache progress
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemKey(position), 0);
                                }
                                clearCache = true;
                            } else if (cacheService != null) {
                                // Otherwise clear the stored cache progress
                                cacheService.setItemProgress(playlist.getItemKey(position), 0);
                                clearCache = true;
                            }
                            if (clearCache) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case CONTEXT_MENU_SHARE:
                        // Shares the row's track text from buildNowPlayingText; the app name is
                        // used only if that result is empty.
                        if (shareAllowed) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem targetItem = playlist.getItem(position);
                                if (targetItem != null) {
                                    // Build share string to publish
                                    String trackString = buildNowPlayingText(targetItem);
                                    if (trackString.length() == 0) {
                                        trackString = getString(R.string.listening_to, AppUtils.getAppName(this, defaultNameRes));
                                    }
                                    // Show share menu
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, trackString);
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
                    case CONTEXT_MENU_DOWNLOAD:
                        // Download selected item and play it when done
                        if (playlist != null) {
                            AudioItem targetItem = playlist.getItem(position);
                            if (targetItem != null) {
                                if (targetItem.isDownloadable() && !targetItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes. Extras are not part of PendingIntent identity,
                                    // so two intents with the same action, target and code would
                                    // share one PendingIntent and overwrite each other's extras.
                                    int requestCode = RequestCodes.next();
                                    // The play intent carries the index, player type 3, the
                                    // playlist id, the manager's action prefix, an optional title
                                    // and a second PendingIntent that reloads this playlist file.
                                    Intent playIntent = new Intent(
                                            "com.lanlevan.podcast.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    playIntent.putExtra(
                                            "com.lanlevan.podcast.extra.TRACK_INDEX",
                                            position);
                                    playIntent.putExtra(
                                            "com.lanlevan.podcast.extra.PLAYER_TYPE",
                                            3);
                                    if (playlist != null) {
                                        playIntent.putExtra(
                                                "com.lanlevan.podcast.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }
                                    playIntent.putExtra(
                                            "com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio257223_PlaylistManager.getActionPrefix());
                                    String title = targetItem.title;
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra(
                                                "com.lanlevan.podcast.extra.TITLE",
                                                title);
                                    }
                                    // The load intent gets its own PendingIntent with a fresh
                                    // request code, separate from the play intent's.
                                    Intent listIntent = Radio257223_PlaylistManager.createLoadIntent(this, OUR_FILE);
                                    playIntent.putExtra(
                                            "com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                                    RequestCodes.next(),
                                                    listIntent,
                                                    0));
                                    PendingIntent resumeIntent = PendingIntent.getService(
                                            this,
                                            requestCode,
                                            playIntent,
                                            0);
                                    if (resumeIntent != null) {
                                        if (cacheService != null) {
                                            // Enqueue cache download request and resume playing when the
                                            // pending intent fires.
                                            cacheService.enqueueDownload(targetItem.uri, false, true, resumeIntent);
                                        } else {
                                            // Start cache download and resume playing when the pending
                                            // intent fires.
                                            Intent intent = new Intent(
                                                    "com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra(
                                                    "com.lanlevan.podcast.extra.FROM_URI",
                                                    targetItem.uri);
                                            intent.putExtra(
                                                    "com.lanlevan.podcast.extra.AUTOPLAY",
                                                    true);
                                            intent.putExtra(
                                                    "com.lanlevan.podcast.extra.AUTOPLAY_INTENT",
                                                    resumeIntent);
                                            startService(intent);
                                        }
                                        getAnalyticsEventName(); // actual event name
                                        getActivityTitleForAnalytics(); // parameter
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    case CONTEXT_MENU_STREAM_DOWNLOAD:
                        // Download track without playing it
                        if (playlist != null) {
                            AudioItem targetItem = playlist.getItem(position);
                            if (targetItem != null) {
                                // Only downloadable, non-live items are fetched; others are
                                // ignored without a message.
                                if (targetItem.isDownloadable() && !targetItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(targetItem.uri);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "com.lanlevan.podcast.extra.FROM_URI",
                                                targetItem.uri);
                                        intent.putExtra(
                                                "com.lanlevan.podcast.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    case CONTEXT_MENU_RINGTONE:
                        // Sound actions first need system settings write access (API 23+), then
                        // storage permission. Each step keeps the track position pending until
                        // it completes or is declined.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(PERMISSION_REQUEST_FOR_RINGTONE, position);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, position);
                            }
                        }
                        break;
                    case CONTEXT_MENU_ALARM:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, position);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, position);
                            }
                        }
                        break;
                    case CONTEXT_MENU_NOTIFICATION_SONG:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, position);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, position);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the views, restores track info and refresh state from the bundle and reads the
     * autoplay extra on a fresh launch. It then either starts an asynchronous load through the
     * playlist manager or builds the playlist from resources at once. Binding to the services is
     * left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get and set up toolbar
        setToolbarTitle(R.string.Radio257223_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID leaves the inflated root with the id from its own
            // layout. The stub must be inflated before the play, pause and stop buttons are looked
            // up below.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden, and the button lookups below then
            // find nothing.
            View playerView = stub.inflate();
            if (playerView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up control buttons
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

        // Bind the list and use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved. The resolved id feeds the app-name fallback in the share
        // text.
        if (defaultNameRes == -1) {
            defaultNameRes = AppUtils.getAppNameResId(this);
        }

        boolean showingInfo = false;
        // A restored pendingItem means a fetch was under way, so it counts as showing info even
        // when the dialog flag was false.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Get the caller's intent
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, not after recreation, so rotating the
        // device does not start the track again.
        if (intent != null && savedInstanceState == null) {
            // Check for request to play a track right away
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Load playlist, either asynchronously through the playlist manager
        // or on this thread from the resources
        if (!Radio257223_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257223_track_types,
                    R.array.Radio257223_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a day as maximum age unless we are looking at track info
                long maxAge = (!showingTrackInfo && !showingInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Playlists that need no expansion are built synchronously from the four resource
                // arrays, with shuffle from getShuffleMode and repeat off, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = OUR_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Radio257223_track_files,
                        R.array.Radio257223_track_titles,
                        R.array.Radio257223_track_descriptions,
                        R.array.Radio257223_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes these; after recreation the bundle values restored
            // above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257223_track_types,
                        R.array.Radio257223_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Check the progress indicator state and show it
            if (Radio257223_PlaylistManager.isExpanding(this)) {
                // Start progress indicator for refresh action
                showRefreshAction();
            }
        }

        // Make the volume rocker adjust the music channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad view
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotationAngle = display.getRotation();
        }

        // Set a default toolbar theme (it will change when the toolbar tells us to)
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Signal that we're not showing track info
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Signal that we're not showing track info
                                showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the task that's getting track info
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Configure share button
        if (shareVisible) {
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
        // Configure refresh button
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // We don't need the refresh item
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding itself is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handledItem = true;
        } else if (itemId == R.id.refresh) {
            // Save list position, update the playlist, and start refresh indicator.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName(); // actual event name
            getActivityTitleForAnalytics(); // parameter
            handledItem = true;
        } else if ((itemId == R.id.shuffle_mode_on) || (itemId == R.id.shuffle_mode_off)) {
            // Change the shuffle mode and save it
            Playlist.ShuffleMode order = (itemId == R.id.shuffle_mode_off)
                    ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(order, null);
            // handledItem stays false for the shuffle items, so the superclass also receives them
            // after the mode is set.
            handledItem = false;
        } else if ((itemId == R.id.repeat_mode_all) || (itemId == R.id.repeat_mode_off)
                || (itemId == R.id.repeat_mode_single)) {
            // Change the repeat mode and save it if we have a playlist
            if (playlist != null) {
                Playlist.RepeatMode repeatMode;
                switch (itemId) {
                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    default:
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                }
                setRepeatMode(repeatMode, null);
                handledItem = true;
            } else {
                handledItem = false;
            }
        } else if (itemId == R.id.share) {
            // Pass currently playing track to the share menu
            String shareText = "";
            // The service's now-playing text is used unless it is the no_track string, and a
            // shareable URI is appended after a space. Without a loaded track the selected row's
            // text is built instead, and the app name is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // No track currently playing but we have a track selected
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(currentItem);
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultNameRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handledItem = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handledItem = true;
        } else {
            handledItem = false;
        }
        return handledItem || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the list position here lets a later refresh or return scroll back to the same
        // row.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it copies the stored fields into
     * the view and hides each heading, divider and text whose field is empty. For the progress
     * dialog it starts the fetch chosen by item type: live streams use StreamInfoTask, assets
     * AssetInfoTask and all other items RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Show current track info
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }
                String artistText;
                View artistView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    artistText = trackInfoArtist;
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artistText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                String albumText;
                View albumView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    albumText = trackInfoAlbum;
                    if (albumView != null) {
                        albumView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(albumText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                String yearText;
                View yearView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    yearText = trackInfoYear;
                    if (yearView != null) {
                        yearView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(yearText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast view
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                View aboutView = trackInfoView.findViewById(R.id.description_heading);
                View aboutLine = trackInfoView.findViewById(R.id.description_line);
                View aboutText = trackInfoView.findViewById(R.id.description_text);
                textView = (TextView)aboutText;
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (aboutView != null) {
                        aboutView.setVisibility(View.VISIBLE);
                    }
                    if (aboutLine != null) {
                        aboutLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored in a posted runnable so the text has been
                            // laid out first; otherwise scrollTo would be clamped.
                            // Restore the scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (aboutView != null) {
                        aboutView.setVisibility(View.GONE);
                    }
                    if (aboutLine != null) {
                        aboutLine.setVisibility(View.GONE);
                    }
                    if (aboutText != null) {
                        aboutText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Start asynchronous retrieval
            AudioItem track = pendingItem;
            if (track != null) {
                // A live stream whose URI equals lastBadHtml is not fetched again; the dialog
                // opens with empty stream info instead.
                if (track.type.isLiveStream()) {
                    // Only fetch again if it isn't the last bad html
                    if (hasNewHtml(track.uri)) {
                        pendingItem = track;
                        StreamInfoTask.ResultListener listener = new Radio257223ResultListener(this, track);
                        StreamInfoTask loader = new StreamInfoTask(listener);
                        pendingTask = loader;
                        loader.execute(track.uri);
                        return;
                    }
                    // Was bad, show the dialog with no track info
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = track;
                TrackInfoCallback listener = new Radio257223TrackInfoCallback(this, track);
                if (track.isAsset()) {
                    AssetInfoTask loader = new AssetInfoTask(listener);
                    pendingTask = loader;
                    // Note: track.uri contains only the path within the folder,
                    // we need to add the folder to get the path needed by AssetManager
                    try {
                        String url = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder audio and uri one.mp3 open audio/one.mp3. A null or
                        // empty folder leaves the uri as it is.
                        if ((folder != null) && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        // Open an AssetFileDescriptor and pass it to the metadata task
                        AssetFileDescriptor afd = getAssets().openFd(url);
                        loader.execute(afd);
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the pending state is cleared and empty
                        // info is shown through the handler, so the progress dialog is still
                        // removed.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        // Give up gracefully and show empty info
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(track, ShoutcastInfo.empty());
                                        }
                                    }
                            );
                        }
                        return;
                    }
                }
                RemoteInfoTask loader = new RemoteInfoTask(listener);
                pendingTask = loader;
                loader.execute(track.uri);
                return;
            }
            // This may execute if the user cancels while
            // we are finishing the task
            if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each grant calls setTrackAsSound with the saved position, while a denial or an empty
        // result just falls through. The pending values are cleared afterwards for every request
        // code.
        switch (requestCode) {
            case PERMISSION_REQUEST_FOR_RINGTONE: {
                // pendingTrackPosition holds the track position saved by
                // requestRingtonePermission before the system prompt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_FOR_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built playlists are refreshed on return. EXPANDED status sends another
        // expand request, SAVED reloads the file with a one-day age of 86,400,000 ms, and any
        // other status keeps the current playlist.
        if (playlistExpandable) {
            // If the file was expanded, expand it again; if it was saved,
            // load it with a maximum age.
            AdManager.reset();
            PlaylistStatus status = Radio257223_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 60 * 1000 * 60 * 24; // one day
                loadPlaylist(maxAge);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the fetch in progress, the last bad URI, dialog visibility with its current scroll
        // offset, all track info text, the refresh flags and the title text; onCreate reads each
        // one back.
        super.onSaveInstanceState(savedInstanceState);
        // If we are in the middle of viewing track info, remember that
        // we're doing it along with the track info and scroll position
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        // Save track info
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Refresh state
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /** Called when activity becomes visible */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action and player type 3, and the connection
        // callback then reconciles playlists. The guard avoids a second bind while one is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Bind to the audio service
            Intent intent = new Intent("com.lanlevan.podcast.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.lanlevan.podcast.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Attach our audio receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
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
        // Add a ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Add a playlist receiver to coordinate
        // playlist manager requests
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.ERROR");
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

        // Make sure we're current
        updateNowPlaying();
    }

    /** Called when activity is no longer visible */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist unless it is currently being saved
        if (playlistExpandable) {
            if (!Radio257223_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets bindRequested, so the next onStart binds again.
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
        // The progress updater and the blinker stop here; onStart and onServiceConnected start
        // them again.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }
        // These views are found again on next use. Clearing titleView also makes the next
        // updateNowPlaying write the title again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();

    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        // A primary color of -1 leaves the controls' background as it is. The accent color goes to
        // applyColorTheme, where -1 means read it from the theme.
        if (colorPrimary != -1) {
            // Save colorPrimary as our toolbar color
            toolbarColor = colorPrimary;
            // Set music controls background color
            LinearLayout player = (LinearLayout)findViewById(R.id.music_controls);
            if (player != null) {
                player.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(colorAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //========================================================
    // ----- Broadcast Receivers
    //--------------------------------------------------------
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
     * Reacts to the audio service's local broadcasts, but only while the service holds this
     * playlist. State changes adjust title, buttons, time and blinking and then redraw the rows.
     * Position changes move the seek bar and label, and now-playing text and errors replace the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only process the intent if we're currently playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Handle state change: preparing, playing, paused or stopped
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlayerState constant; valueOf throws for
                // any other value, including null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                if (state == AudioService.PlayerState.Preparing) {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    showTimeView();
                    // Reset progress
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                } else if (state == AudioService.PlayerState.Stopped) {
                    resetProgress();
                    updatePlayButtons(false);
                    showTimeView();
                    // Clear the playing track title
                    if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                } else if (state == AudioService.PlayerState.Playing) {
                    updateNowPlaying();
                    updatePlayButtons(true);
                    showTimeView();
                } else if (state == AudioService.PlayerState.Paused){
                    updatePlayButtons(false);
                    startTimeBlink();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                // Show position on the seek bar
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.format(time));
                } else {
                    // Show position on the time view
                    int time = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(time));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Change title view to now playing text
                String trackText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked when the service is stopped and a title other than
                // no_track is showing. Missing or empty text shows no_track.
                if ((trackText != null) && (trackText.length() != 0)) {
                    // If we're stopped and a title is shown, clear it
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                trackText = "";
                            }
                        }
                    }
                } else {
                    // No text
                    trackText = getString(R.string.no_track);
                }
                setTrackTitle(trackText);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // Audio service reported error; show it as title
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //===================================
    // Cache sync task
    //-----------------------------------
    // Synchronizes the cache item states with the playlist and player
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        Radio257223 activity;

        @Override
        protected final Object doInBackground(Void... args) {
            // Returns false when the playlist or the cache service is missing. The loop checks
            // isCancelled on every item, so a cancel stops it between items.
            Boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the comparison item is
                    // AudioItem.empty(). The current-track update further down also requires
                    // isPlayingThisPlaylist, so no row gets a play state in that case.
                    AudioItem playingThisItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    String uri;
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean playingCurrentItem = item.isSameAs(playingThisItem);
                            // Check cache entry
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // Saved, but no saved file
                                    if (!activity.hasCachedFile(cacheItem.fileName)) {
                                        // A saved entry loses its saved flag when its cached file
                                        // no longer exists.
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Unsaved, status says downloaded
                                    if (activity.hasCachedFile(cacheItem.fileName)) {
                                        // A downloaded but unsaved entry becomes saved with its
                                        // file present. Otherwise it is reset to NONE.
                                        // Either way it counts as a change.
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Restart queued caching operations
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only while online and only for
                                // downloadable, non-live items. A PLAYING or STREAMING record that
                                // is not the service's current item becomes STOPPED.
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // If the item is no longer the current item, mark it as stopped
                                    if (!isPlayingThisPlaylist || !playingCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // If this is the current track, update its play state
                            if (isPlayingThisPlaylist && playingCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the saved-file checks run; play states and
                    // queued downloads are left as they are.
                    int itemCount = activity.playlist.size();
                    String uri;
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            // Check cache entry
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn after cancellation or when no record changed.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //==========================================================
    // ----- Support classes
    //----------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager broadcasts. A loaded or expanded result replaces our playlist
         * with the manager's, sets repeat to OFF, applies getShuffleMode and syncs with the
         * service. A loaded result is also saved back, and a not-loaded result starts an
         * expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isLoaded = "com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (isLoaded) {
                // Find out whether the service is playing our playlist
                boolean currentPlaylistIsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    currentPlaylistIsPlaying = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // getShuffleMode runs before the replacement, so without a saved preference the
                // old playlist's mode carries over.
                Playlist.ShuffleMode order = getShuffleMode();
                Playlist newPlaylist = Radio257223_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    applyLoadedPlaylist(playlist);
                    // Refresh the view
                    refreshPlaylistView();
                    savePlaylist();
                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Blink the time if the service is paused
                    if ((audioService != null)
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Have the service expand the playlist asynchronously
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Find out whether the service is playing our playlist
                boolean currentPlaylistIsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    currentPlaylistIsPlaying = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getShuffleMode();
                Playlist newPlaylist = Radio257223_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    applyLoadedPlaylist(playlist);
                    // Refresh the view
                    refreshPlaylistView();
                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // An expanded broadcast ends the refresh progress whether or not a playlist was
                // returned.
                hideRefreshAction();
            } else if ("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.lanlevan.podcast.Radio257223.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only on expansion error do we hide the refresh action
                String statusName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING ends the progress. The status extra must name a
                // PlaylistStatus constant, or valueOf throws.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Second step of the sound actions. It stores the request, then asks for storage write
     * permission, showing the rationale dialog first when the system says to. The request code
     * sent is the request type, so onRequestPermissionsResult can finish the request. If
     * permission is already held, the track is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int type, int position) {

        // Save the pending request
        pendingPermissionRequest = type;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionRequest
                                        // at click time. It still holds the type stored above
                                        // unless another request has replaced it.
                                        ActivityCompat.requestPermissions(Radio257223.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We've got the permission
            switch (type) {
                case PERMISSION_REQUEST_FOR_ALARM_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_FOR_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * First step on API 23 and later when writing settings is not allowed. It stores the request
     * and, on OK, opens the system screen for this package's write-settings access;
     * onActivityResult continues from there. Declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {

        // Save the pending request
        pendingPermissionRequest = type;
        pendingTrackPosition = position;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + OUR_PACKAGE));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }
}
