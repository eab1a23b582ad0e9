/*
 * Shows one radio playlist in a RecyclerView under a toolbar strip of play, pause and stop
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService keeps
 * each row's download record. onCreate either builds the playlist from resource arrays or asks
 * Radio257200_PlaylistManager to load or expand it, and the result returns as a local broadcast
 * that PlaylistManagerReceiver adopts, hands to the service and shows. onStart binds both services
 * and registers four local receivers, and onStop unbinds and unregisters them, so the service
 * fields and receivers are only live between those two calls. Context-menu actions on rows lead to
 * track-info dialogs, downloads, sharing, or a two-step permission flow held in pendingRequestCode
 * and pendingTrackIndex before SetRingtoneService is started.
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

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, which refreshPlaylistAdapter wires by passing
 * this three times.
 */
public class Radio257200 extends AndromoActivity
                      implements View.OnClickListener,
                                 PlaylistAdapter.ItemClickListener,
                                 PlaylistAdapter.ContextMenuListener {
    static private boolean logEnabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Lowercases "Radio" on each call, so the result is always "radio_event".
     */
    static private String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257200_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared static helper rather than deciding here.
     */
    @Override
    protected boolean isParentReachable() { return themeHelper.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty body without a super call, so nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * Looked up in onCreate; every receiver below is registered and unregistered through this
     * manager, so they only see broadcasts sent inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and set
     * back to null in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; most callers check
     * it for null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
     * decide between binding and just refreshing the UI.
     */
    private boolean serviceBound;
    /**
     * Set when the cache connection completes; context-menu actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Looked up lazily by setCurrentTime, setTrackTitle and updatePlayPauseButtons; onStop and
     * playTrack drop trackTitleView so the next refresh looks it up again and rewrites the title.
     */
    private TextView currentTimeView;
    /**
     * Only assigned in the Stopped branch of AudioServiceReceiver and cleared in onStop, so the
     * progress code works with and without it.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each flag gates both the context-menu entry and the matching action in
     * onContextItemSelected; with these values only the share entry and the track-info entry
     * appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set false in onCreate and cleared by whichever of onServiceConnected or
     * refreshPlaylistAdapter acts on it, so a pending auto-play fires at most once.
     */
    private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean resumedFromConfig;
    /**
     * True when the playlist comes from the playlist manager instead of resource arrays; it also
     * makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Found in onCreateOptionsMenu only when refreshNeeded is set; null otherwise, which
     * showRefreshItem and hideRefreshItem tolerate.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was wanted while refreshItem did not exist yet, so
     * onCreateOptionsMenu can start it once the menu is built; saved across restarts.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * restarts.
     */
    private boolean refreshNeeded;
    /**
     * -1 means the app name resource has not been resolved; onCreate resolves it once and the
     * share actions read it.
     */
    int appNameResId = -1;

    /**
     * Track-info dialog state: the text fields are filled by showTrackInfo, read by
     * onPrepareDialog, and written to and restored from the instance bundle so the dialog content
     * survives a restart.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched; non-null while the progress dialog is up, and saved as
     * a parcelable so the lookup can resume after a restart.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask infoTask;
    /**
     * volatile, so a write made on another thread is seen by hasNewHtml on the main thread; a uri
     * equal to this value skips the stream lookup.
     */
    volatile String lastBadHtml;

    /**
     * Pending permission request: code 1, 2 or 3 picks ringtone, notification or alarm, and the
     * index is the playlist row; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;

    /**
     * Replaced from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of a toast still on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * ARGB white with alpha 0xDF, used until applyToolbarColors replaces it from the theme or the
     * toolbar swatch.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing, saved across
     * restarts, and compared against no_track when playback stops.
     */
    private String statusText;
    /**
     * True from the bind request until onStop, so onStart does not issue a second bind while the
     * first one is still connecting.
     */
    private boolean serviceBinding = false;
    /**
     * Toggled by the blinker on each tick to alternate the time text between visible and
     * invisible.
     */
    private boolean textBlinkOn = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it so
     * views are touched only on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is reset
     * to -1 after one attempt so it never plays twice.
     */
    private int autoPlayTrack = -1;

    /**
     * The bound AudioService connection; on connect it refreshes the controls, shares or adopts
     * the playlist, and runs any auto-play request left by onCreate.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the binder's reference; the code below allows it to be
            // null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // Connecting to a service that is paused on this playlist starts the time blinker.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState playerState = audioService.getState();
                if (playerState == AudioService.PlayerState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            // Both the playlist and the service are needed; without a playlist the auto-play
            // request waits for refreshPlaylistAdapter.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the audio service is not playing any playlist, set the current playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // An idle service receives this activity's playlist, with player type 3 and
                    // auto-start off, so the play button and rows can drive it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // If the audio service is playing this playlist, update playlist if playlists are equivalent
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service already holds the same playlist, its instance is adopted
                    // and given to the adapter, so rows, index and state come from one shared
                    // object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent wins over the generic pending flag;
                // both flags are cleared so playback starts only once. For AutoPlayTrack 4 this
                // plays row 4; with only autoPlayPending set it plays row 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
		}
	};

    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Background pass over the playlist that brings each row's cache record in line with the files
     * on disk and with what the service is playing, returning a Boolean that tells onPostExecute
     * whether to redraw. The activity field must be set before execute, since doInBackground reads
     * every dependency through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257200 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Each exit returns a Boolean rather than null, because onPostExecute casts the result
            // and unboxes it.
            if (activity.playlist == null) {
                return false;
            }
            if (activity.cacheService == null) {
                return false;
            }
            // Queued downloads are only started when a network is connected; record repairs run
            // either way.
            boolean anyNetwork = NetworkState.isConnected();
            boolean updated = false;
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // Against another playlist the current item is AudioItem.empty(). The current-track
                // branches below also require samePlaylist.
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; ++i) {
                    // Checked once per row, so a cancel from onStop ends the pass before the next
                    // record is touched.
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    // Compared with the service's current item; always false against
                    // AudioItem.empty() when the service is on another playlist.
                    boolean currentTrack = item.isSameAs(currentItem);
                    CacheItem cacheItem;
                    CacheItem.CacheState status;
                    if (activity.cacheService.isCached(uri)) {
                        cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.saved) {
                            // A saved item whose file is missing from disk is marked unsaved.
                            boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                            if (!fileExists) {
                                activity.cacheService.setItemSaved(uri, false);
                                updated = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                            if (fileExists) {
                                activity.cacheService.setItemSaved(uri, true);
                            }
                            else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                        status = cacheItem.state;
                        // A QUEUED record starts downloading only when the item is downloadable
                        // and not a live stream.
                        if (anyNetwork && status == CacheItem.CacheState.QUEUED) {
                            boolean cacheable = item.isDownloadable();
                            if (cacheable) {
                                if (item.type.isLiveStream()) {
                                    // Do not cache live streams
                                }
                                else {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            }
                        }
                        else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            if (!samePlaylist || !currentTrack) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }
                    // The current track's record follows the service: playing gives STREAMING or
                    // PLAYING depending on isStreaming, paused gives PAUSED, and a stopped service
                    // leaves the record as it is.
                    if (samePlaylist && currentTrack) {
                        if (activity.audioService.isPlaying()) {
                            status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            activity.cacheService.setItemStatus(uri, status);
                            updated = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            status = CacheItem.CacheState.PAUSED;
                            activity.cacheService.setItemStatus(uri, status);
                            updated = true;
                        }
                    }
                }
            }
            else {
                // Without an audio service only the saved and downloaded records are repaired; no
                // download starts and no playing state changes.
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; ++i) {
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    CacheItem cacheItem;
                    if (activity.cacheService.isCached(uri)) {
                        cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.saved) {
                            boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                            if (!fileExists) {
                                activity.cacheService.setItemSaved(uri, false);
                                updated = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                            if (fileExists) {
                                activity.cacheService.setItemSaved(uri, true);
                            }
                            else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // A cancelled task or a pass that changed nothing leaves the rows as they are.
            if (isCancelled() || !updated) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // Records can change on any row, so all rows are redrawn rather than single
                    // positions.
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Cache service connection: switches the service to "audio_cache.dat" and then requests a
     * merge-and-delete of "Radio257200_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio257200_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the bound flag when the cache service goes away.
            infoCacheRef = null;
        }
    };

    private CacheBinding infoCacheRef;

    /**
     * Returns true when no TelephonyManager is available; only a reported PHONE_TYPE_NONE counts
     * as a device without telephony. It gates the ringtone menu entry and setAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Loads the content ad into the same contentAdLayout that onCreate fills, after the superclass
     * has done its part.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A window color of -1 means no swatch, so the control strip keeps its background; the toolbar
     * text color is applied either way, with -1 falling back to theme colors inside
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int resultWindowColor, int resultToolbarColor) {
        if (resultWindowColor != -1) {
            toolbarColor = resultWindowColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(resultToolbarColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent card returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Below Android M there is no write-settings permission to ask for, so it always returns true
     * there.
     */
    private boolean canWriteSettings() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true; }

    /**
     * First step of the sound-setting flow: the code and row are stored in fields because the
     * dialog and permission callbacks read them there. When storage access is already granted the
     * action runs at once; otherwise a rationale dialog or a direct request follows, and the
     * answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Any result other than PERMISSION_GRANTED means storage access is still needed.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                // showConfirmDialog wires this one listener to both OK and Cancel,
                                // so the negative case clears the pending request here.
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is used as the request
                                        // code, so onRequestPermissionsResult receives 1, 2 or 3
                                        // and knows which sound to set.
                                        ActivityCompat.requestPermissions(Radio257200.this, new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Runs with the values stored just above. For example requestStoragePermission(2, 5)
            // with access granted calls setAsSound(5, TYPE_NOTIFICATION); any other code sets
            // nothing but still clears the pending pair.
            switch (pendingRequestCode) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow system-settings writes before the storage step. OK opens the system
     * write-settings screen with request code 50, and onActivityResult continues from the stored
     * code and row.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app rather than
                                // the general list.
                                writeSettingsIntent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Builds the share text for a row. With a title, present album, artist and year go in
     * parentheses, and a shareable uri is appended: title "Song", album "A", no artist, year
     * "1999" gives "Song (A, 1999)". Without a title the uri stands in, or an empty name; the
     * result always goes through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item == null || item.title == null || item.title.length() <= 0) {
            if (item != null) {
                String text = item.uri;
                if (text != null && text.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        else {
            trackName = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                String text = "(";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                }
                else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text += ", " + year;
                    }
                }
                else if (hasYear) {
                    text += year;
                }
                text += ")";
                trackName += " " + text;
            }
            if (item.hasShareableUri()) {
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += item.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Starts the playlist manager with a LOAD request for "Radio257200_playlist.json", accepting a
     * saved copy no older than the given age; onCreate passes 0 when track info must be restored
     * and a day otherwise. The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long ageLimitMillisecs) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257200.PlaylistManager.action.LOAD", null, this,
                Radio257200_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257200_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillisecs);
        startService(intent);
    }

    /**
     * Ends a track-info lookup: task and pending item are cleared at once, and the dialog work is
     * posted to the main-thread handler because callers can arrive from task callbacks.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            final ShoutcastInfo theInfo = info;
            final AudioItem theItem = item;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, so only one of
                    // the two is on screen.
                    removeDialog(Radio257200.DIALOG_GET_TRACK_INFO);
                    String shoutcastStr;
                    // Listener counts come only from a real ShoutcastInfo. With null or
                    // ShoutcastInfo.empty(), the shoutcast section stays empty and the title stays
                    // bare.
                    if (theInfo != null && theInfo != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String songTitle = theInfo.getSongTitle();
                        // A current song title goes under the station title after a blank line:
                        // "Station" and "Artist - Tune" give "Station", an empty line, then
                        // "Artist - Tune".
                        if (songTitle.length() > 0) {
                            trackInfoTitle = theItem.title + lineSep + lineSep + songTitle;
                        }
                        else {
                            trackInfoTitle = theItem.title;
                        }
                        // A nonzero status counts as online; listener counts, peak, maximum and
                        // bitrate each go on their own line below it.
                        String online = getString(theInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastStr = online + lineSep + getString(R.string.metadata_current_listeners, theInfo.currentListeners, theInfo.uniqueListeners) +
                        lineSep + getString(R.string.metadata_peak_listeners, theInfo.peakListeners) +
                        lineSep + getString(R.string.metadata_max_listeners, theInfo.maxListeners) +
                        lineSep + getString(R.string.metadata_bitrate, theInfo.bitrate);
                    }
                    else {
                        shoutcastStr = "";
                        trackInfoTitle = theItem.title;
                    }
                    trackInfoShoutcast = shoutcastStr;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections and only title, stream details and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio257200.DIALOG_TRACK_INFO);
                    hasNewHtml(theItem.uri);
                }
            });
        }
    }

    // The track-info callbacks Radio257200TrackInfoCallback and Radio257200EmptyInfoRunnable end the lookup with these, as showTrackInfo
    // does: no pending item, no task kept, and the new dialog opened at the top of its scroll view.
    void clearPendingTrackInfo() {
        pendingInfoItem = null;
    }

    /**
     * Only drops the task reference; no view is touched.
     */
    void hideTrackInfoViews() {
        infoTask = null;
    }

    /**
     * Only resets the stored scroll offset.
     */
    void updateTrackInfoViews() {
        scrollY = 0;
    }

    /**
     * Ids for the activity's managed showDialog and removeDialog calls: 2 is the info dialog, 3
     * the progress dialog that runs the lookup.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View infoView;
    /**
     * Vertical offset of the description scroll view, reapplied by a posted scrollTo in
     * onPrepareDialog and saved across restarts.
     */
    int scrollY;

    /**
     * Builds the two managed dialogs. Closing the info dialog with OK or cancel clears
     * showingTrackInfo, so it is not reopened after a restart; cancelling the progress dialog
     * cancels the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater dlgInflater = LayoutInflater.from(this);
                infoView = dlgInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel only does work while a lookup is running; it interrupts the task
                        // and removes the dialog so the next showDialog builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(Radio257200.DIALOG_GET_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView textView1 = (TextView)infoView.findViewById(R.id.title_text);
                if (textView1 != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    textView1.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }
                // Each section has a heading, a divider line and a text view; all three become
                // visible with non-empty text and GONE without it. Album, year, stream details and
                // description repeat this pattern.
                View view1 = infoView.findViewById(R.id.artist_heading);
                View view2 = infoView.findViewById(R.id.artist_line);
                View view3 = infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (view3 != null) {
                        ((TextView) view3).setText(trackInfoArtist);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view1 != null)
                        view1.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (view3 != null)
                        view3.setVisibility(View.GONE);
                }
                view1 = infoView.findViewById(R.id.album_heading);
                view2 = infoView.findViewById(R.id.album_line);
                view3 = infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (view3 != null) {
                        ((TextView) view3).setText(trackInfoAlbum);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view1 != null)
                        view1.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (view3 != null)
                        view3.setVisibility(View.GONE);
                }
                view1 = infoView.findViewById(R.id.year_heading);
                view2 = infoView.findViewById(R.id.year_line);
                view3 = infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (view3 != null) {
                        ((TextView) view3).setText(trackInfoYear);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view1 != null)
                        view1.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (view3 != null)
                        view3.setVisibility(View.GONE);
                }
                view1 = infoView.findViewById(R.id.shoutcast_heading);
                view2 = infoView.findViewById(R.id.shoutcast_line);
                view3 = infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (view3 != null) {
                        ((TextView) view3).setText(trackInfoShoutcast);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view1 != null)
                        view1.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (view3 != null)
                        view3.setVisibility(View.GONE);
                }
                view1 = infoView.findViewById(R.id.description_heading);
                view2 = infoView.findViewById(R.id.description_line);
                view3 = infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (view3 != null) {
                        ((TextView) view3).setText(trackInfoDescription);
                        view3.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description text
                        // has its height; scrolling earlier would not reach the saved offset.
                        ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView v = scrollView;
                            v.post(new Runnable() {
                                @Override
                                public final void run() {
                                    v.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view1 != null)
                        view1.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (view3 != null)
                        view3.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // The lookup target comes from pendingInfoItem, set by the context menu or restored
            // from the bundle.
            AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams query stream details unless the uri equals lastBadHtml; in that
                // case the dialog opens right away with empty details.
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    if (hasNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        final AudioItem theItem = item;
                        StreamInfoTask.ResultListener callback = new Radio257200ResultListener(this, theItem);
                        infoTask = new StreamInfoTask(callback);
                        // A String array, as the task reads it: through the raw infoTask a lone uri
                        // would arrive in an Object array.
                        infoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Other tracks read their own metadata: assets through AssetInfoTask on a file
                    // descriptor, everything else through RemoteInfoTask on the uri.
                    pendingInfoItem = item;
                    final AudioItem theItem = item;
                    TrackInfoCallback callback = new Radio257200TrackInfoCallback(this, theItem);
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder
                            // "Radio257200" and uri "a.mp3" open "Radio257200/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                final AudioItem theItem1 = item;
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(theItem1, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(Radio257200.DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasNewHtml(String uri) {
        boolean result = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * False without a bound cache service or with an empty name; otherwise the name is resolved to
     * a path by the service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Order matters: the superclass sets up the layout, the control strip is inflated before its
     * buttons are found, the list is set up before any playlist is shown, and saved state is read
     * before the playlist source is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257200_activity_title);
        // The control strip is inflated from radio_controls into the music_controls stub; a failed
        // inflate hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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
        // No null check here; later code dereferences recyclerView directly, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the share actions use it when a track gives no text.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // Set when track info was showing or being fetched before the restart
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            // The key string is used as it stands; onSaveInstanceState writes the same key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, before any service state arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity after rotation does
        // not start the track again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When no load is running, the track arrays decide the source. Expandable playlists are
        // requested from the manager with age 0 if track info is to be restored, else one day.
        if (!Radio257200_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(Radio257200.this,
                    R.array.Radio257200_track_types, R.array.Radio257200_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                if (showingTrackInfo || trackInfoPending) {
                    requestPlaylistLoad(0);
                }
                else {
                    requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                }
            }
            else {
                // A non-expandable playlist is built here from the resource arrays under the path
                // "Radio257200/radio_playlist_964184_650123_257200" and shown at once, without the
                // manager.
                String folder = "Radio257200";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio257200.this);
                builder.path = folder + "/" + "radio_playlist_964184_650123_257200";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(Radio257200.this,
                        R.array.Radio257200_track_files, R.array.Radio257200_track_titles,
                        R.array.Radio257200_track_descriptions, R.array.Radio257200_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The playlist manager is already loading the playlist.
            if (savedInstanceState == null) {
                // A restart keeps the restored flags; only a fresh start recomputes them.
                playlistExpandable = Playlist.isExpandable(Radio257200.this,
                        R.array.Radio257200_track_types, R.array.Radio257200_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, or defers it until the menu exists.
            if (Radio257200_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(Radio257200.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 takes the icon and text colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Chooses the icon color from the argument or, for -1, the toolbar theme's text color; the
     * text color is the theme accent with the icon color as fallback. Buttons and both text views
     * are tinted with the icon color.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            toolbarIconColor = textColor;
        }
        toolbarTextColor = toolbarIconColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarIconColor);
        }
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarIconColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarIconColor);
        }
        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps only the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeString;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return typeString;
    }

    /**
     * False when either side is null, so callers that use it as a guard never see a null service
     * or playlist behind it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Finds the view on first use and ignores the call when the layout has none.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view check, so the title survives in saved state even when
     * the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Brings the controls in line with the service, but only when it is on this playlist. The
     * title is taken from the service only when trackTitleView is null, which playTrack and onStop
     * arrange. A position of -1 shows "0:00".
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Pending updates are removed from both views before one is posted, so only
                    // one progress loop runs at a time.
                    currentTimeView.removeCallbacks(progressUpdater);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; started when playback pauses
     * and stopped, with the text made visible, on play, prepare or stop.
     */
    private BlinkTimer blinker =
        new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    textBlinkOn = !textBlinkOn;
                }
            }
        });

    /**
     * Shows the service position and posts itself again after 1000 ms while the service is
     * playing, so the loop ends on its own once playback stops. It runs on the seek bar when one
     * exists, otherwise on the time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 is still passed to the seek bar, while the time text
                        // shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Selects the row in the playlist, then with a service hands over the playlist and sends a
     * play intent with the index. The title view is dropped so the next refresh takes the
     * service's text; an unbound service is bound with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; without one, or without a service, only the playlist
        // index changes.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio257200.this, audioService
                    .getClass());
            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the row position;
     * onContextItemSelected decodes both. Track info needs a real item; the sound entries follow
     * their flags, the ringtone one also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes to the superclass; every known group returns true, unknown groups fall
     * through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        int groupId;

        if (itemId != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null) {
                            // Setting the pending item before showDialog matters, because
                            // onPrepareDialog starts the lookup from it.
                            pendingInfoItem = selectedTrack;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Settings-write access is checked first; without it the write-settings
                        // step runs and onActivityResult continues to the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent intent = null;
                        int messageResId = 0;
                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(itemId);
                            if (selectedTrack != null) {
                                String text = buildNowPlayingText(selectedTrack);
                                // Only when the built text is empty does the app name replace it.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                messageResId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            messageResId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        else if (messageResId != 0) {
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Builds a PendingIntent to play this row through AudioService, with player type
                // 3, playlist id, manager prefix, title, and its own PendingIntent for reloading
                // the playlist, then queues the download with that as its play action. Each
                // PendingIntent gets its own RequestCodes.next() value.
                case 11: { // download, then play
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String shortTitle = selectedTrack.title;
                            Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257200_PlaylistManager.getActionPrefix());
                            if (shortTitle != null && !shortTitle.isEmpty()) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", shortTitle);
                            }
                            Intent loadIntent = Radio257200_PlaylistManager.createLoadIntent(this,
                                    "Radio257200_playlist.json");
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, 0));
                            PendingIntent playAction = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playAction == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            else {
                                // A bound cache service takes the request directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // uri, AUTOPLAY true and the play action.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(selectedTrack.uri, false, true,
                                            playAction);
                                }
                                else {
                                    Intent startIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", selectedTrack.uri);
                                    startIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", playAction);
                                    startService(startIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                // Same checks as download-and-play, but nothing is played afterwards, and an
                // unbound service gets AUTOPLAY false.
                case 12: { // download without playing
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", selectedTrack.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.startDownload(selectedTrack.uri);
                            }
                        }
                    }
                    break;
                }
                // Only a bound cache service can cancel; without one the selection does nothing.
                case 13: { // cancel download
                    AudioCacheService service = cacheService;
                    if (playlist != null && service != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null) {
                            service.cancelDownload(selectedTrack.uri);
                        }
                    }
                    break;
                }
                // Both ids play the row.
                case 14: // play
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop go to the service as intents, so the service changes state and
                // its broadcasts update this screen.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is on this playlist and the
                        // row is its current track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // The current track of this playlist is reset in the service and its record set to
                // 0; any other row only has its record set to 0, which needs a bound cache
                // service. The rows are redrawn only after a change.
                case 18: // reset playback position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // A bound cache service deletes directly; otherwise AudioCacheService is started
                // with a DELETE intent for the uri.
                case 19: { // delete cached file
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null) {
                            if (cacheService != null)
                                cacheService.deleteCache(selectedTrack.uri);
                            else {
                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", selectedTrack.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Cancels a running lookup with interruption and drops the service reference; unbinding and
     * receiver removal already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request code 50 returns from the write-settings screen. With access granted and a stored
     * request, the storage step follows: ringtone on row 4 continues as
     * requestStoragePermission(1, 4). Without access the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * pendingTrackIndex still holds the row stored by requestStoragePermission when this result
     * arrives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, and only
                // PERMISSION_GRANTED in the first slot runs the action. The pending values are
                // cleared for every request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the list scroll position so restoreScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        resumedFromConfig = false;
    }

    /**
     * Reads the player type, binds the audio service with a START intent for player type 3 unless
     * a bind is done or under way, registers each receiver only when null, binds the cache
     * service, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // One receiver covers state, title text, position, track change and error broadcasts
            // from the audio service.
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
        if (ringtoneReceiver == null) {
            // SetRingtoneService reports both success and errors on these actions.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Loaded, not loaded, saved, expanded and error results from the playlist manager all
            // go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257200.PlaylistManager.broadcast.ERROR");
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
            // Status, downloaded, deleted and loaded broadcasts from the cache each cause a row
            // redraw.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters the four receivers, stops the progress loop and the
     * blinker, drops cached views and collapses the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257200_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            // serviceBinding is reset here too, otherwise the next onStart would skip the bind.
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
        // The progress loop is posted again by updateNowPlayingUi after a restart.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The blinker is started again from onServiceConnected after a restart.
        if (blinker != null) {
            blinker.stop();
        }
        // The time text is made visible so it is not left hidden in the middle of a blink.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Dropping these makes the next refresh look the views up again and rewrite the title from
        // the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Stages a playlist with this activity's path, modes and owner, built without addTracks, in
     * the manager, then sends EXPAND with the resource array ids, the file name and a
     * save-after-expanding flag, and starts the refresh spinner. The answer is PLAYLIST_EXPANDED
     * or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lanlevan.podcast.Radio257200.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257200_PlaylistManager.class);
        String folder = "Radio257200";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = folder + "/" + "radio_playlist_964184_650123_257200";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio257200_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257200_track_files);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257200_track_titles);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257200_track_descriptions);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257200_track_types);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257200_playlist.json");
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use with this activity as listener and the radio row layout, or
     * swaps the playlist into the existing one, then restores the scroll. The auto-play check
     * needs both a playlist and a service; otherwise onServiceConnected handles the request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio257200));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // This parses as isStopped() || (isPaused() && !samePlaylist). Auto-play fires while
            // the service is stopped, or when it is paused on some other playlist. A service
            // that is playing, or paused on this playlist, is left alone.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            // Cleared whether or not the track played, so the launch request gets exactly one
            // attempt.
            autoPlayTrack = -1;
        }
        else {
            // Without a specific track, only a pending generic request plays row 0, under the same
            // service condition.
            if (!autoPlayPending) {
                return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * The shared "com.lanlevan.podcast.AudioActivity" file holds the shuffle and repeat modes,
     * unlike the activity-private file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, to the activity-private preferences; commit writes synchronously before
     * onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int savePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savePosition == RecyclerView.NO_POSITION) {
                savePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savePosition);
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
     * Scrolls to the saved row, or row 0 when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The playlist is staged in the manager's static slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257200.PlaylistManager.action.SAVE", null, this, Radio257200_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257200_playlist.json");
        Radio257200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the audio service, keeping its current track and state.
    private void synchronizePlaylists(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches the activity's playlist, no index is
                // remapped; a different playlist in the service makes the method return without
                // handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    // The index is recomputed when the service's own index does not point at its
                    // current item: the item is looked up in the new list by indexOf, then by uri.
                    // An item at row 3 of the new list gives index 3; not found gives -1.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = currentPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 leaves the new playlist's own current index in place.
                    if (currentPlaylist.isValidIndex(currentIndex)) {
                        currentPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's player state is copied so rows show the right play or pause state.
                currentPlaylist.playerState = audioService.getState();
            }
            // With no service playlist this step still runs, so the service simply receives the
            // new one.
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Only expandable playlists act here: ads are reset, an EXPANDED status triggers a new
     * expansion, a SAVED status a load with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257200_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
     * Writes the dialog, lookup and refresh state read back in onCreate; the scroll offset is read
     * from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scroller = infoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                scrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Updates both the activity's playlist and the service's playlist, then stores the mode in the
     * "com.lanlevan.podcast.AudioActivity" preferences under PLAYLIST_MODE. A null or empty toast
     * shows nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A saved mode wins; valueOf throws for a name that is not a ShuffleMode. Without one, the
     * playlist's mode, then the service's, then SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the service and the playlist and stores it under REPEAT_MODE; a null or
     * empty toast shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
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
     * The share item is shown as a toolbar action when enabled and removed otherwise. The refresh
     * item stays only when refreshNeeded, and a spinner deferred by showRefreshItem starts here
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // The inner check repeats the outer one, so the icon is always set once the item
                // is found.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them; repeat items count as
     * handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257200.this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackName = audioService.getNowPlayingText();
                    // The service's no_track text counts as no track, so the shared text falls
                    // back to the uri or the app name.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, trackName);
                    }
                    else {
                        trackName = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackName.length() > 0)
                            trackName += " ";
                        trackName += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's selected row supplies the share
                    // text.
                    trackName = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist, with player type 3.
     * Previous and next go to the service when it is on this playlist; otherwise only the local
     * selection moves and the rows are redrawn.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService == null)
                    return;
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio257200.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            else if (id == R.id.pause) {
                if (audioService == null)
                    return;
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio257200.this, audioService.getClass());
                startService(pauseIntent);
            }
            else if (id == R.id.stop) {
                if (audioService == null)
                    return;
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257200.this, audioService.getClass());
                startService(stopIntent);
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio257200.this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio257200.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, using the stored or fallback mode as the current
                // one.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null or missing mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, that it is not a live stream,
     * and telephony for ringtones, with a toast for each failure. It then starts
     * SetRingtoneService with the item, playlist folder and type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Can't set ringtone for WiFi device.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without the menu item the spinner cannot start, so refreshInProgress is set and
     * onCreateOptionsMenu starts it later.
     */
    private void showRefreshItem() {
        boolean didBegin = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            didBegin = true;
        }
        refreshInProgress = !didBegin;
    }

    /**
     * Also clears refreshInProgress, so a spinner deferred earlier is not started later.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Empty text shows nothing; otherwise the single reused toast gets the new text.
     */
    private void showToast(String text) {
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

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; back or a touch
     * outside goes to the cancel listener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while playing this playlist, and the play button shows in every
     * other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playbackPaused = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playbackPaused ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playbackPaused ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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
     * Registered in onStart for the cache's status, downloaded, deleted and loaded broadcasts.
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
     * Broadcasts from a service playing another playlist are ignored, so this screen only follows
     * its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean onPlaylist = isPlayingThisPlaylist();
            if (!onPlaylist)
                return;
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);
                switch (state) {
                    // Preparing shows the new title, the pause button, a steady time text and a
                    // zeroed seek bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show playing state, so every state change redraws them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    // While the service is stopped, new text blanks the title unless it already
                    // reads no_track: stopped with title "Song A" gives "".
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
                // No-op
            }
            else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Adopts playlists delivered by the manager. LOADED and EXPANDED both take the manager's
     * playlist, reset repeat to OFF, apply the shuffle mode, sync the service and redraw; only
     * LOADED also saves and restarts the blinker, and only EXPANDED hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentPlaylist;
                boolean updateService = false;
                // Decided before the field is replaced, so it compares the service with the old
                // playlist: a service with no playlist or with the same one gets the new list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
                currentPlaylist = Radio257200_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    synchronizePlaylists(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.lanlevan.podcast.Radio257200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist leads straight to an expansion from the resource arrays.
                expandPlaylist();
            }
            else if ("com.lanlevan.podcast.Radio257200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist currentPlaylist;
                boolean updateService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
                currentPlaylist = Radio257200_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    synchronizePlaylists(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            }
            else if (!"com.lanlevan.podcast.Radio257200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanlevan.podcast.Radio257200.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws on a name outside PlaylistStatus; only ERROR_EXPANDING hides
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

}
