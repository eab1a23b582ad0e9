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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the control buttons and its own row click and row
 * context menu listener. refreshPlaylistAdapter passes it three times to the PlaylistAdapter
 * constructor, and onCreate attaches it to the play, pause and stop buttons, so every user action
 * on this screen ends up in one of the handler methods below.
 */
public class Radio257185 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean DEBUG = true;

    /** Parent checker used to work out where the Up button should go. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //==============================================================================================
    // private data members
    //==============================================================================================
    private int toolbarColor;

    /**
     * Holds -1 until onCreate reads the resource id through AppUtils. Both share paths pass it to
     * AppUtils.getAppName to build the fallback listening_to text when no track text could be
     * built.
     */
    int appNameResId = -1;

    /** Pending ringtone type (also used as the permission request code). */
    private int pendingRingtoneType = -1;

    /** Pending track index. */
    private int pendingTrackIndex = -1;

    /** Player mode. */
    private PlayerType playerMode = PlayerType.STREAM;

    /** Status toast. */
    private Toast statusToast = null;

    /**
     * Color for the play, pause and stop icons and for the title and time text. applyThemeColor
     * overwrites it with the color it receives, or with the toolbar theme's text color when it
     * receives -1. If neither is available it keeps its previous value, and that value is then
     * used for the tint.
     */
    private int iconColor = -536870913;
    /**
     * Derived in applyThemeColor: the toolbar theme's accent color, with iconColor passed as the
     * fallback, or iconColor itself when no toolbar theme attribute is declared.
     */
    private int titleColor = -536870913;

    /** Audio service. */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. onStop
     * calls unbindService only while it is true, and playTrack uses it to choose between binding
     * and syncing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bind while an earlier one is still pending. onStart and
     * playTrack set it when they bind, and onStop clears it only if the binding had completed.
     */
    private boolean serviceBindRequested = false;

    /** Audio cache service. */
    private AudioCacheService cacheService;
    /**
     * Set by the cache connection callbacks and cleared in onStop after unbinding; onStart binds
     * the cache service again only while it is false.
     */
    private boolean cacheBound;

    /** Broadcast receivers. */
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers a receiver when its field is null, and onStop unregisters it and sets the
     * field back to null, so a start after a stop registers a fresh instance and no receiver is
     * registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /** Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /** Cache notifier. */
    private CacheBinding cacheNotifier;

    /** Cache sync task. */
    private CacheSyncTask cacheSyncTask;

    /** Play, pause and stop buttons. */
    private ImageButton playButton;
    /**
     * Looked up lazily here, in onCreate and in updatePlayPauseButtons, which shows one of play
     * and pause and hides the other according to the playing state.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /** The progress bar and time view (may be null). */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText and not cleared in onStop. The progress updater posts
     * itself on this view, and the pause blinker toggles its visibility.
     */
    private TextView currentTimeView;

    /**
     * Cleared by playTrack and onStop. syncPlaybackUi writes the service's now-playing text only
     * while this is null, so clearing it is what makes the next sync refresh the title.
     */
    private TextView trackTitleView;

    /** Status text. */
    private String statusText;

    /** Playlist. */
    private Playlist playlist;

    /** Recycler view. */
    protected RecyclerView recyclerView;

    /** Layout manager. */
    protected LinearLayoutManager layoutManager;

    /** Refresh menu item. */
    private MenuItem refreshMenuItem;

    /** Set to {@code true} if the spinning refresh should start when the refresh button appears. */
    private boolean progressWhenReady;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It follows
     * playlistExpandable, is set in onCreate, and is kept in the saved instance state so a
     * recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;

    /** Set to {@code true} if playlist can be regenerated. */
    private boolean playlistExpandable;

    /** Set to {@code true} if the first track should be played once the playlist is ready. */
    private boolean autoPlayPending;

    /** Retaining config? */
    private boolean retainingConfig;

    /** Which context menu entries are offered. */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Of the four entry flags only sharing starts enabled. Each flag is checked twice: when the
     * row menu is built and again when its entry is handled.
     */
    private boolean shareAllowed = true;

    /** Share menu enabled? */
    private boolean shareMenuEnabled = true;

    /** Track info loading task. */
    MetadataTask trackInfoTask;

    /** Item for which track info is being loaded. */
    AudioItem trackInfoItem;

    /** Title (shows as header). */
    String trackTitle;

    /** Album (shows as header). */
    String trackAlbum;

    /** Artist (shows as header). */
    String trackArtist;

    /** Year (shows as header). */
    String trackYear;

    /** Shoutcast info (text block). */
    String trackShoutcast;

    /** Description (shows as a paragraph). */
    String trackDescription;

    /** Track info view used when showing track info. */
    private View trackInfoView;

    /** Scroll position of track info scrollview. */
    int trackInfoScrollY;

    /** State to track when showing track info. */
    boolean showingTrackInfo;

    /** Last stream address whose info could not be read. */
    volatile String lastBadHtml;

    /** Shared handler for background threads to communicate with us. */
    private final Handler uiHandler = new Handler();

    /** Last rotation. */
    private int lastRotation = -1;

    /** Auto play track (-1 means use default). */
    private int autoPlayTrack = -1;

    /** Service binder. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef. The
            // steps below test audioService for null before using it, which allows for that lookup
            // returning nothing.
            ServiceBinder srvcBinder = (ServiceBinder) binder;
            audioService = (AudioService) srvcBinder.serviceRef.get();
            serviceBound = true;

            // The controls are brought in line at once, so a screen that reconnects to a service
            // already playing this playlist shows the current title, time and pause button without
            // waiting for a broadcast.
            syncPlaybackUi();

            // A service paused on this playlist restarts the time blinker, which onStop had
            // stopped. isPlayingThisPlaylist already requires a non-null audioService.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // While the playlist manager is still loading, playlist is null and this whole block
            // is skipped; the PLAYLIST_LOADED handler then does the hand-off and the pending
            // autoplay through refreshPlaylistAdapter.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // If the service already holds a playlist, adopt its copy when it is
                // the same playlist as ours.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Taking the service's own object means the activity and the service share one
                    // playlist, so its current index and player state are the same on both sides,
                    // and the adapter is pointed at that same object. A service holding a
                    // different playlist is left alone and keeps it.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // Copy playlist to audio service immediately (because it's uninitialised).
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the starting intent wins over the generic autoplay
                // request. Both are cleared after use so a later reconnect does not start playback
                // again. For example, AutoPlayTrack 2 in the starting intent plays the third row,
                // because indexes are 0-based.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps the last reference it was given.
            serviceBound = false;
        }
    };

    /** Cache service binder. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder srvcBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) srvcBinder.serviceRef.get();
            cacheBound = true;

            // The cache is switched to the shared audio_cache.dat before requestMergeAndDelete is
            // issued for this screen's own cache file name. Both calls run on every connect,
            // including reconnects after onStop and onStart.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio257185_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheNotifier is dropped along with the bound flag; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheNotifier = null;
        }
    };

    /** Blinker for the current time. */
    private boolean timeVisible = false;
    /**
     * Each run of the runnable flips the time view's visibility. timeVisible starts false, so the
     * first run hides the time and the next shows it again. Paused and a paused reconnect start
     * the blinker; Preparing, Playing, Stopped and onStop stop it and force the view visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /** Progress updater. */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, shows it, and reposts itself one second later while the
        // service is still playing, so the loop ends on its own after a pause or stop. A position
        // of -1 means none and shows 0:00 in the text. seekBar is assigned only in the Stopped
        // broadcast branch and cleared in onStop, so the time view branch runs whenever no seek
        // bar has been found yet.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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
        }
    };

    /**
     * Builds a "now playing" string used in intents.
     * @param trackItem the {@code AudioItem}, or {@code null} if not known (no error occurs)
     * @return now playing string
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        // Builds the argument for the listening_to string: the title, then the non-empty album,
        // artist and year in parentheses joined by commas, then the address when the item reports
        // it as shareable. For title Song, album A, no artist and year 1999 the argument is Song
        // (A, 1999). An item without a title falls back to its address, and a null item gives an
        // empty argument.
        String trackMetadata = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays as it is; with only an artist, Song becomes Song
                // (Artist).
                if (hasAlbum || hasArtist || hasYear) {
                    String titlePart = trackTitle + " (";
                    if (hasAlbum) {
                        titlePart += trackAlbum;
                        if (hasArtist) {
                            titlePart += ", " + trackArtist;
                        }
                        if (hasYear) {
                            titlePart += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        titlePart += trackArtist;
                        if (hasYear) {
                            titlePart += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        titlePart += trackYear;
                    }
                    trackTitle = titlePart + ")";
                }

                // Some items also share their address.
                if (trackItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackItem.uri;
                }

                trackMetadata = trackTitle;
            } else {
                String trackUri = trackItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackMetadata = trackItem.uri;
                }
            }
        }

        // The metadata is formatted into the listening_to resource, so an empty argument still
        // yields that resource's own text rather than an empty string.
        return getString(R.string.listening_to, trackMetadata);
    }

    /**
     * Checks for permission to write to external storage.
     * @param pendingType pending sound type
     * @param pendingIndex pending track index
     */
    private void ensureStoragePermission(int pendingType, int pendingIndex) {
        // The type and index are stored first because the permission result arrives later, in
        // onRequestPermissionsResult, which reads pendingTrackIndex to know which row to use.
        pendingRingtoneType = pendingType;
        this.pendingTrackIndex = pendingIndex;

        // Without the permission there are two routes: an explanation dialog when the system says
        // a rationale should be shown, or a direct request. Both request with the type as request
        // code, so the result lands in the matching case 1, 2 or 3 of onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees the explanation,
                // try again to request the permission.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The same listener serves both dialog buttons. Anything but OK drops
                            // the pending request, so a later permission result cannot act on a
                            // stale type or row.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending pair stays set on this path, because
                                    // onRequestPermissionsResult still needs the row index once
                                    // the user answers the system prompt.
                                    ActivityCompat.requestPermissions(
                                        Radio257185.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType
                                    );
                                    break;
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
            }
        } else {
            // With the permission already held, the sound is set at once. Types 1, 2 and 3 map to
            // the ringtone, notification and alarm types, matching the context menu group ids and
            // the permission request codes; the pending pair is then reset to -1.
            switch (pendingType) {
                case 1:
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * onActivityResult override (handles changes to "write settings" permission).
     * @param requestCode request code
     * @param resultCode result code
     * @param data result {@code Intent}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the request code requestWriteSettingsPermission opens the system settings
        // screen with. resultCode is not used; the permission is checked again directly. When it
        // is now granted and a request is pending, the flow moves on to the storage permission
        // step; when it is still refused, the pending pair is dropped. Other codes go only to the
        // superclass.
        switch (requestCode) {
            case 50: // write settings request
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the playlist.
     * @param maxAge maximum age in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the JSON playlist, passing maxAge in
        // milliseconds under the MAX_AGE_MILLISECS extra. The outcome comes back as a local
        // broadcast: PLAYLIST_LOADED installs the playlist, and PLAYLIST_NOT_LOADED starts an
        // expansion instead. onCreate passes one day or 0, and onRestart one day.
        final Intent loadIntent = new Intent(
                "com.lanlevan.podcast.Radio257185.PlaylistManager.action.LOAD",
                null,
                this,
                Radio257185_PlaylistManager.class
        );
        loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257185_playlist.json");
        loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows streaming or file track metadata.
     * @param trackItem The {@code AudioItem} for which track info is needed.
     * @param shoutcastInfo The {@code ShoutcastInfo} if the track is a stream; may be null
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {

        // The fetch bookkeeping is cleared first because the task that called this has finished.
        // The dialog work is posted to uiHandler, which was created with the activity, so it runs
        // on the main thread whichever thread makes this call.
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog both dismisses the progress dialog and drops its managed
                    // instance, so the next showDialog(3) builds a fresh one.
                    Radio257185.this.removeDialog(3);

                    String shoutcastInfoText;
                    // A null info, or the instance returned by ShoutcastInfo.empty(), gives a
                    // plain title and no stream block; the comparison is by reference.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {

                        String sep = System.getProperty("line.separator");

                        // When the stream reports a song, the title becomes the item title, a
                        // blank line and then the song title, using the platform line separator;
                        // without a song it is the item title alone.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackTitle = trackItem.title
                                + sep
                                + sep
                                + shoutcastInfo.getSongTitle();
                        } else {
                            trackTitle = trackItem.title;
                        }
                        // The stream block lists online or offline (a non-zero status means
                        // online), then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        shoutcastInfoText = getString(
                                shoutcastInfo.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + sep
                            + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners)
                            + sep
                            + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)
                            + sep
                            + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners)
                            + sep
                            + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);

                    } else {
                        trackTitle = trackItem.title;
                        shoutcastInfoText = "";
                    }

                    // Stream info carries no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections. trackInfoScrollY is reset so the new
                    // text opens at the top.
                    trackShoutcast = shoutcastInfoText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Displays an "Are you sure" dialog.
     * @param message the message to display
     * @param clickListener the click listener to attach
     * @param cancelListener the cancel listener to attach
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by its which argument. The
        // cancel listener covers closing the dialog by back or by touching outside, so the callers
        // reset their pending state in that case too.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Updates the play/pause buttons.
     * @param playing if {@code true}, player is playing
     */
    private void updatePlayPauseButtons(boolean playing) {

        // A playing service only counts when it holds this screen's playlist, so playback started
        // from another screen shows the play button here.
        playing = playing && isPlayingThisPlaylist();

        // Play is shown and pause hidden when not playing, and the reverse when playing; views
        // missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets whether the cached file with the given name exists.
     * @param fileName cached file name
     * @return {@code true} if the file exists
     */
    private boolean isCachedFilePresent(String fileName) {
        // Short-circuits to false when the cache service is not bound or the name is null or
        // empty, so getCachedFilePath is asked only about real names.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Gets whether we have a new address to process.
     * @param html new address
     * @return {@code true} if the passed value is not {@code null} and doesn't match the last bad one
     */
    private boolean hasNewHtml(String html) {
        // Returns false for a null address and for the address whose stream info last failed.
        // onPrepareDialog uses it to skip a network read that failed before, and lastBadHtml is
        // kept in the saved instance state so this survives recreation.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Prompts for permission to modify system settings (ringtone, notification sound, alarm sound).
     * @param pendingType pending sound type
     * @param pendingIndex pending track index
     */
    private void requestWriteSettingsPermission(int pendingType, int pendingIndex) {
        // Stores the pending type and index, then asks for confirmation. OK opens the system
        // screen for modifying system settings for this package with request code 50, and
        // onActivityResult continues the flow from there; cancel or the negative button clears the
        // pending pair.
        pendingRingtoneType = pendingType;
        pendingTrackIndex = pendingIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent promptIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            promptIntent.setData(Uri.parse("package:com.lanlevan.podcast"));
                            Radio257185.this.startActivityForResult(promptIntent, 50);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track where possible.
     * @param newPlaylist the playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping it on the same track. At both call sites
        // the playlist field already equals newPlaylist, so matches compares the service's copy
        // with the new list. If they differ and are not the same playlist, the service keeps its
        // own list and nothing is handed over. If they differ but are the same playlist, the
        // current index is carried across. A service with no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while its item equals the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by address. For example, index 4 pointing at another
                    // item than the one playing, with that item at row 6 of the new list, gives 6;
                    // a miss gives -1, and an invalid index leaves the new list's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The player state is copied from the service whenever it held a list, whether or
                // not the lists matched.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows a transient message.
     * <p> Will not show empty or null messages.
     * @param message the message to show
     */
    private void showToast(String message) {
        // Empty and null messages are dropped. One Toast is created lazily and reused, each call
        // setting the new text on it and showing it again.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Applies the theme color to the player controls.
     * @param color the color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColor(int color) {
        // -1 means take the icon color from the toolbar theme's text color. If the toolbar theme
        // attribute is not declared, iconColor keeps whatever value it had, and that value is used
        // for the tint below.
        if (color == -1) {

            // Use the toolbar theme (if declared) for the icon color.
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                iconColor = color;
            }

        } else {
            iconColor = color;
        }

        // titleColor starts as the icon color and becomes the toolbar theme's accent color when a
        // toolbar theme exists, with iconColor passed as the fallback.
        titleColor = iconColor;
        int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            titleColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), iconColor);
        }

        ImageView imageView;

        // The icons are tinted with SRC_IN, which keeps each drawable's shape and paints it in
        // iconColor; views missing from the layout are skipped.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets an item as ringtone, notification sound, or alarm sound.
     * @param trackIndex index of track
     * @param type RingtoneManager type
     */
    private void setItemAsSound(int trackIndex, int type) {
        // Checks run in order: mounted external storage, a loaded playlist, a valid row, not a
        // live stream, and for ringtones a device with telephony. Each failure shows a long toast
        // and stops. Success hands the item, the playlist folder and the RingtoneManager type to
        // SetRingtoneService, whose result broadcasts are routed to SetRingtoneReceiver.
        boolean isExternalStorageWritable = isExternalStorageMounted();

        // Check for external storage (necessary for all sounds).
        if (isExternalStorageWritable) {

            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                // Set item as requested sound.
                if (item != null) {
                    // Note can't set live streams as ringtone, notification sound, or alarm sound.
                    if (item.type.isLiveStream()) {
                        // soundTypeLabel puts the sound type into the message. type is one of the
                        // three RingtoneManager constants here, because both callers map only the
                        // codes 1, 2 and 3.
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                soundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();

                        // Note can't set a ringtone on a device without telephony.
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    } else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svcIntent);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    soundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets a localized label for the given sound type.
     * @param type the {@code RingtoneManager} type constant ({@code TYPE_RINGTONE},
     *        {@code TYPE_NOTIFICATION} or {@code TYPE_ALARM})
     * @return the label
     * @throws IllegalArgumentException if the given type is not recognized
     */
    private String soundTypeLabel(int type) {
        // Throws for any other value; the callers in this class pass only TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Sets the text for the current time text view.
     * @param text text to set
     */
    private void setCurrentTimeText(String text) {

        // The view is looked up on first use and kept; if the layout lacks it, the call does
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the text for the track title view.
     * @param text text to set
     */
    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, because onSaveInstanceState stores
        // it and the Stopped and now-playing handlers compare it with the no_track text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gets the analytics event name for this activity.
     */
    private static String getAnalyticsEventName() {
        // Lower-cases Radio and appends _event, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Start playing the given track.
     * @param trackIndex 0-based index of track in the list of tracks
     */
    private void playTrack(int trackIndex) {
        // Moves this playlist to trackIndex first, so the playlist handed to the service already
        // points at the chosen row. Nothing is sent unless the adapter has an item there and the
        // service reference exists; the play action carries the row in TRACK_INDEX. Without a
        // service only the index moves, and the autoplay paths call this again after
        // onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so this works only once
        // refreshPlaylistAdapter has attached one.
        final AudioItem trackItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent svcIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            svcIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
            startService(svcIntent);

            // Clearing the title view makes the following syncPlaybackUi, here or in
            // onServiceConnected, write the service's now-playing text again.
            trackTitleView = null;

            // If the audio service isn't bound yet, bind it first.
            if (!serviceBound) {
                // The play intent is also used for binding; onServiceConnected then syncs the
                // controls and handles any pending autoplay.
                serviceBindRequested = true;
                bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Expands the playlist in the background and saves it afterwards.
     */
    private void expandPlaylist() {
        // Starts a background expansion of the playlist from resource arrays. The descriptor goes
        // to the manager through its static setCurrentPlaylist, and the intent names the files,
        // titles, descriptions and track types arrays plus the JSON file to save into afterwards.
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast with status
        // ERROR_EXPANDING arrives.
        Intent expandIntent = new Intent(
                "com.lanlevan.podcast.Radio257185.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257185_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257185/radio_playlist_964184_650123_257185";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id the directly built playlist in onCreate gets,
        // so lists from both routes carry the same identity.
        builder.id = getClass().getName();
        Radio257185_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257185_track_files);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257185_track_titles);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257185_track_descriptions);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257185_track_types);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257185_playlist.json");
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list and starts any pending auto play.
     */
    private void refreshPlaylistAdapter() {
        // Creates the adapter the first time and later only swaps its playlist, then restores the
        // saved scroll position. When playlist and service both exist, autoplay starts only if the
        // service is stopped or paused on another playlist, and autoPlayTrack is cleared whether
        // or not it played. Without the service, onServiceConnected takes over the pending
        // request.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257185));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. A service that is playing anything, or is paused on this list, is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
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
    }

    /**
     * Starts a refresh spinner (if the button is visible),
     * otherwise sets a flag to start it when the button is initialised.
     */
    private void startRefreshSpinner() {
        // The refresh item's action view is expanded to show the spinner. Before the options menu
        // exists the request is only remembered in progressWhenReady, which onCreateOptionsMenu
        // checks when it finds the item.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stops a refresh spinner (if the button is visible).
     */
    private void stopRefreshSpinner() {
        // The flag is cleared even without a menu item, so a later menu creation does not restart
        // a spinner that has already been stopped.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Gets the shared preferences holding the audio settings.
     * @return preferences (may be {@code null})
     */
    private SharedPreferences getAudioPreferences() {
        // A fixed preferences file name, separate from the activity's own getPreferences file,
        // holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences(
                "com.lanlevan.podcast.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Gets the shuffle mode to use.
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Order of precedence: the saved PLAYLIST_MODE name, then this playlist's mode, then the
        // service's, then SEQUENTIAL. valueOf throws IllegalArgumentException for a string that is
        // not a constant name; setShuffleMode writes the value with name(), so what it wrote reads
        // back.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the shuffle mode and remembers it.
     * @param mode the shuffle mode
     * @param message message to show (may be {@code null})
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to this playlist and to the service's playlist, which may be the same
        // object, and is saved with commit, which writes synchronously before returning.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode and remembers it.
     * @param mode the repeat mode
     * @param message message to show (may be {@code null})
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Same pattern as setShuffleMode, except that the service is told through setRepeatMode
        // rather than by editing its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition() {
        // Reads the row index savePlaybackState wrote to the activity's own preferences; 0, the
        // top of the list, when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list position and the playback state.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is fully visible and the layout
        // manager reports -1, plus the playlist's player state name and current index. Nothing is
        // written before the layout manager exists.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Gets whether the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // True when the service holds the same playlist as this screen, whatever its play state.
        // The controls, the broadcast handler and the previous and next buttons rely on it to
        // leave playback of other lists alone.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Gets whether system settings may be modified.
     */
    private boolean canWriteSettings() {
        // Modifying system settings needs a runtime grant from API 23 on; earlier versions allow
        // it outright.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Gets whether the device has telephony.
     */
    private boolean hasTelephony() {
        // A missing telephony service counts as telephony present; only PHONE_TYPE_NONE reports
        // none, which hides the ringtone entry and blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gets whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount or absent storage does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Brings the player controls in line with the audio service.
     */
    private void syncPlaybackUi() {
        // Acts only for this screen's playlist. The title is written only while trackTitleView is
        // null; setTrackTitleText then finds the view, so later syncs leave the title to the
        // now-playing broadcasts. While playing, the progress updater is restarted one second
        // later.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 means the service has no position and shows 0:00.
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Any updater already posted is removed first, so only one runs.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist in the background.
     */
    private void savePlaylist() {
        // The playlist goes to the manager through the same static slot expandPlaylist uses, then
        // the SAVE intent names the JSON file. The PLAYLIST_SAVED reply needs no action here.
        Intent saveIntent = new Intent(
                "com.lanlevan.podcast.Radio257185.PlaylistManager.action.SAVE",
                null,
                this,
                Radio257185_PlaylistManager.class);
        saveIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257185_playlist.json");
        Radio257185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    //==============================================================================================
    // implements PlaylistAdapter listeners
    //==============================================================================================

    /**
     * Handles item clicks in the list.
     * @param position position of item clicked
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other row plays at once through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for a list item.
     * @param menu the context menu
     * @param position position of the item
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as the group id and the row position as the item id, which
        // onContextItemSelected splits apart again. Group 6 is track info, offered only when the
        // row has an item; groups 1 to 3 are system sounds and 4 is share. The ringtone entry also
        // needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Gets the activity title for analytics.
     * @return activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257185_activity_title);
    }

    /**
     * Gets the activity type for analytics.
     * @return activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the parent class names.
     * @return class names as array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Not supported by this activity.
     * @return {@code false}
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gets whether parent is reachable.
     * @return {@code true} if parent is reachable
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @return always returns {@code true}
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //==============================================================================================
    // implements OnClickListener (button listener)
    //==============================================================================================

    /**
     * Handle button clicks.
     * @param view the button pressed
     */
    @Override
    public void onClick(View view) {

        // Play hands this playlist to the service and sends the play action for the playlist's
        // current row, or row 0 without a playlist; pause and stop only send their actions.
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS and back to OFF, each change with a toast.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent svcIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                svcIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                startService(svcIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent svcIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(svcIntent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent svcIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(svcIntent);
            }

        } else if (viewId == R.id.prev) {
            gotoPreviousTrack();

        } else if (viewId == R.id.next) {
            gotoNextTrack();

        } else if (viewId == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first press then selects
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                    R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                    R.string.repeating_all_songs));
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
     * Goes to the previous track in the playlist.
     */
    private void gotoPreviousTrack() {
        // With the service on this playlist the service is asked to move; otherwise only the local
        // current index moves and the rows are redrawn, without starting playback.
        if (isPlayingThisPlaylist()) {
            final Intent svcIntent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(svcIntent);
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
    }

    /**
     * Goes to the next track in the playlist.
     */
    private void gotoNextTrack() {
        // Mirrors gotoPreviousTrack, asking the playlist to advance with MANUAL as the reason when
        // the service is on another list.
        if (isPlayingThisPlaylist()) {
            final Intent svcIntent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(svcIntent);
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
    }

    /**
     * Handles a context menu selection.
     * @param item the selected item
     * @return {@code true} if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id the action, as set in
        // onCreateItemContextMenu; an item id of -1 goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 records the item and shows the progress dialog 3. onPrepareDialog for that id
        // starts the fetch, which later replaces the progress dialog with the info dialog 2.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    trackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 go through write settings first when that permission is missing, then
        // through storage. Both steps record the type and row, so the flow can resume from
        // onActivityResult or onRequestPermissionsResult.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String trackText = buildNowPlayingText(trackItem);
                            // An empty track text falls back to the listening_to line with the app
                            // name, the same fallback as the share options item.
                            String shareText = trackText.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId))
                                    : trackText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download and play: builds an AudioService PLAY intent carrying the row index, player
            // type, playlist id, the manager's action prefix and the title, plus a PendingIntent
            // that reloads this playlist from its JSON file. That intent is wrapped in a
            // PendingIntent and handed to the cache service, directly when bound, otherwise inside
            // a DOWNLOAD intent with AUTOPLAY set. Live streams and items that are not
            // downloadable are skipped.
            case 11:
                // Download and play.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent built here gets its own request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257185_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257185_PlaylistManager.createLoadIntent(this,
                                "Radio257185_playlist.json");
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the bound service starts the download directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY false starts the cache service.
            case 12:
                // Download.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.startDownload(trackItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; without it the request is dropped.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row the service is currently playing from this
            // playlist; on other rows they do nothing.
            case 16:
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track is rewound before its cache entry is reset. For other rows
                    // only the cache entry is reset, which needs a bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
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

            // Deletes the cached file, through the bound service or through a DELETE intent when
            // the service is not bound.
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(trackItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass, whose answer is returned instead of true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called when the activity is starting.
     * @param savedInstanceState saved state, or {@code null}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views first, then restores saved state, then obtains the playlist: from a
        // manager job already running, by a background load, or directly from resource arrays.
        // Service binding and receiver registration wait for onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257185_activity_title);

        // Replace the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio controls layout; NO_ID as inflated id lets the
            // inflated root keep the id from its own layout. If inflation yields nothing, the stub
            // is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up our control handlers.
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

        // Create the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the content layout must contain
        // R.id.recycler. A fixed size tells the RecyclerView that adapter changes do not alter its
        // own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            // -1 marks the app name resource as not yet read.
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Set if track info is being shown or loaded.
        boolean trackInfoPending;

        // Track info counts as pending when its dialog was showing or when a fetch was in flight
        // at save time, which the saved GettingTrackInfo item marks.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status line is written back to the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Detect auto play track sent from notifications.
        final Intent startingIntent = getIntent();
        // The autoplay track is read only on a fresh start, so recreation after a rotation does
        // not replay it.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // So far as we know don't need to auto-play.
        autoPlayPending = false;

        // A load or expansion that is already running is not started again; its result reaches the
        // playlist receiver registered in onStart. Expandability is recomputed only on a fresh
        // start, because the saved state already holds it otherwise.
        if (Radio257185_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257185_track_types,
                        R.array.Radio257185_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Reshow the spinner if expanding.
            if (Radio257185_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257185_track_types,
                    R.array.Radio257185_track_files);
            if (playlistExpandable) {
                // Reload at once while track info is involved, else accept a playlist up to a day old.
                needRefreshAction = true;
                // TimeUnit converts one day to 86,400,000 milliseconds.
                loadPlaylist((!showingTrackInfo && !trackInfoPending
                    ? TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)
                    : 0));

            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with the same path, source, modes and id as expandPlaylist uses, and
                // attached to the list at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257185/radio_playlist_964184_650123_257185";
                builder = builder.addTracks(
                    this,
                    R.array.Radio257185_track_files,
                    R.array.Radio257185_track_titles,
                    R.array.Radio257185_track_descriptions,
                    R.array.Radio257185_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Set initial volume control behavior.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Until the toolbar colors arrive in onToolbarSwatchReady, the controls take their color
        // from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates the track info dialogs.
     * @return dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 shows track info from the track fields, and 3 is the cancellable
        // progress dialog shown while info loads. The info view is kept in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach it.
        Dialog dialog;

        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog by OK or by cancelling clears
                            // showingTrackInfo, so a recreated activity does not treat the dialog
                            // as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and forgets it; removeDialog drops
                        // the managed instance so it is built afresh on the next request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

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
     * Initialize the contents of the Activity's standard options menu.
     * @param menu the options menu in which you place your items.
     * @return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar with its icon. The refresh item stays only
        // when needRefreshAction is set, and a spinner request made before the menu existed starts
        // now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * onDestroy() is called when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the pending item and the service reference before
        // the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when an options item is selected.
     * @param item selected item
     * @return {@code false} if the default action should be allowed to happen
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the list position and player state, then expands the playlist again. The
        // repeat items count as handled only with a playlist; unhandled items fall through to the
        // superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            case R.id.share:
                String trackInfo = "";
                // The service's now-playing text is preferred when it has a track; text equal to
                // no_track is left out, and a shareable address is appended after a space. Without
                // such a track, the playlist's current row is described instead. An empty result
                // falls back to the listening_to line with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null
                            && trackText.length() > 0
                            && !trackText.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo = trackInfo + currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = trackInfo.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId))
                        : trackInfo;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Turn off shuffle mode.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                // Turn on shuffle mode.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state when the activity is paused.
     */
    @Override
    public void onPause() {
        // Saving on pause keeps the list position and player state when the activity leaves the
        // foreground; the refresh action saves the same way before expanding.
        super.onPause();

        savePlaybackState();

        // retainingConfig is set by onRetainCustomNonConfigurationInstance and cleared at each
        // pause.
        retainingConfig = false;
    }

    /**
     * Prepares a dialog before it is shown.
     * @param id The ID supplied in showDialog(int).
     * @param dialog Dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 fills its views from the track fields; dialog 3 starts the fetch that later
        // produces those fields.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: { // track info
                // If showing track info, set fields in dialog view.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string.
                        titleText.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                    }

                    // Artist is optional; hide its heading and line when empty.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {

                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album is optional; hide its heading and line when empty.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {

                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year is optional; hide its heading and line when empty.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {

                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info is optional; hide its heading and line when empty.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {

                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description is optional; when shown, restore the scroll position.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {

                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // trackInfoScrollY is 0 for new info or the value saved in
                            // onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: { // getting track info
                // Live streams fetch stream status unless their address failed before, in which
                // case the dialog opens at once with the empty info. Other items read tag info
                // from a bundled asset or from a remote address. A null item removes the progress
                // dialog.
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (hasNewHtml(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    // showTrackInfo posts its work to uiHandler, so it may be
                                    // called from the task's callback.
                                    showTrackInfo(trackItem, info);
                                }

                                // onResult follows with the empty info, which shows the dialog.
                                @Override
                                public void onError(String html, int code) {
                                    // The failed address is remembered, so hasNewHtml rejects it
                                    // and the next request for this stream skips the network.
                                    lastBadHtml = trackItem.uri;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});

                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }

                    } else {
                        trackInfoItem = trackItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // The task has finished, so its bookkeeping is cleared before the
                                // UI work is posted to the main thread.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);

                                            // An empty tag title falls back to the playlist title;
                                            // album, artist and year come from the tags, and the
                                            // description from the playlist item.
                                            trackTitle = trackInfo.title != null && trackInfo.title.length() > 0
                                                    ? trackInfo.title : trackItem.title;
                                            trackAlbum = trackInfo.album;
                                            trackArtist = trackInfo.artist;
                                            trackYear = trackInfo.year;
                                            trackShoutcast = "";
                                            trackDescription = trackItem.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String trackFile = trackItem.uri;
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example folder music and file a.mp3 open music/a.mp3.
                                String trackBase = playlist != null ? playlist.folder : null;
                                if (trackBase != null && !"".equals(trackBase)) {
                                    trackFile = trackBase + "/" + trackFile;
                                }

                                // openFd throws IOException when the asset cannot be opened; the
                                // catch then shows the basic info with no stream data.
                                AssetFileDescriptor afd = getAssets().openFd(trackFile);
                                assetTask.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }

                        } else {
                            // Items that are neither assets nor live streams are read from their
                            // address by the remote task.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{trackItem.uri});
                        }
                    }

                } else if (uiHandler != null) {
                    // With no item to fetch, the progress dialog is removed through the handler.
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Called when your activity's options menu needs to be prepared.
     * @param menu the options menu in which you place your items.
     * @return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the result of the storage permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types ensureStoragePermission requested with. The
        // sound is set only when the first result is granted; an empty result array, as from an
        // interrupted request, does nothing. The pending pair is then reset for every code,
        // including those passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reloads or expands the playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed. The manager's stored status picks the step:
        // EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status
        // leaves the playlist as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
            }
        }
    }

    /**
     * Restore the saved instance state.
     * @param state saved instance state (may be {@code null})
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * User resumed activity.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Save instance state callback.
     * @return Object that could be used as nonconfig instance state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state.
     * @param state bundle in which to place your saved state
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        // The keys match those onCreate reads back. The track info item is stored only while a
        // fetch is in flight, which onCreate treats as pending track info. The scroll offset is
        // read from the live view only while the dialog shows; otherwise the key is left out and
        // onCreate reads 0.
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Reads the player mode, binds the audio service once, registers the local receivers that
        // are absent, binds the cache service and syncs the controls. onStop undoes each binding
        // and registration.
        super.onStart();

        // Make sure the player mode is correct.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then adopts or
            // hands over the playlist and starts any pending autoplay.
            Intent audioIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast listeners.
        if (audioReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent through it within this app's
            // process; the five actions cover state, now-playing text, position, track change and
            // errors.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanlevan.podcast.Radio257185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257185.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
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
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Bring the controls in line with the audio service.
        syncPlaybackUi();
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        // Saves the expandable playlist unless the manager is already saving or expanding, since
        // an expansion saves on its own. Then it cancels the sync task, unbinds both services,
        // unregisters the receivers, stops the updater and blinker, and drops view references so
        // the next start looks them up again.
        super.onStop();

        if (playlistExpandable && !Radio257185_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updater is removed; onStart and the service reconnect post it again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The blinking stops; it starts again on the service reconnect when still paused.
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        if (currentTimeView != null) {
            // The time view is forced visible so that stopping during a blink does not leave it
            // hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // A null title view makes the next syncPlaybackUi rewrite the title; seekBar is looked up
        // again only by the Stopped handler.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Colors the player controls once the toolbar colors are known.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 leaves the controls' background untouched; the foreground color is passed on to
        // applyThemeColor, where -1 selects the toolbar theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the view for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //==============================================================================================
    // SetRingtoneService broadcasts
    //==============================================================================================

    /**
     * Receives the results of setting a system sound.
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

    //==============================================================================================
    // PlaylistManager broadcasts
    //==============================================================================================

    /**
     * Receives playlist load, expand, save and error notifications.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // shouldAutoPlay is computed before the playlist field is replaced, so it compares the
            // service's list with the previous one; it is true when the service has none or the
            // same one. The loaded list gets repeat OFF and the saved shuffle mode, goes to the
            // service and the adapter, is saved back with those modes, and then the controls and
            // the blinker are synced. PLAYLIST_NOT_LOADED starts an expansion instead.
            if ("com.lanlevan.podcast.Radio257185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldAutoPlay =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static current-playlist slot, not in
                // the intent.
                Playlist newPlaylist = Radio257185_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Set current playlist and make sure the adapter is initialized.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    savePlaylist();

                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }

            } else if ("com.lanlevan.podcast.Radio257185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist if it could not be loaded.
                expandPlaylist();

            } else if ("com.lanlevan.podcast.Radio257185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except that the list is not saved here, and the spinner stops
                // whether or not a playlist arrived.
                boolean shouldAutoPlay =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio257185_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Set current playlist and make sure the adapter is initialized.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();

            } else if ("com.lanlevan.podcast.Radio257185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.

            } else if ("com.lanlevan.podcast.Radio257185.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; only ERROR_EXPANDING needs action, stopping
                // the spinner started by expandPlaylist.
                String status = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
                    switch (pstatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //==============================================================================================
    // AudioCacheService broadcasts
    //==============================================================================================

    /**
     * Defines the cache service receiver.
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

    //==============================================================================================
    // AudioService broadcasts
    //==============================================================================================

    /**
     * Receives state, position, now playing text and error notifications from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the Intent.
         * @param context the context in which this object lives
         * @param intent the incoming intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this screen's playlist. State
            // changes update buttons, title, time and blinker, then redraw every row; position
            // updates set the time and seek bar; an error message replaces the title.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);

                // The state extra carries an enum name, converted with valueOf.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // Preparing shows the pause button, stops the blinker and resets the time
                        // to 0:00 while the next track loads.
                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        // The seek bar is looked up only here, so it stays null until the first
                        // stop after each start.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;

                    case Playing:
                        // Playing restarts the progress updater through syncPlaybackUi.
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused starts the blinker; Preparing, Stopped and Playing stop it again.
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text shows no_track. Non-empty text is blanked while the service
                // is stopped and the title is not no_track, so a stopped player keeps an empty
                // title; for example, text Song arriving while stopped, with Song as the title,
                // gives an empty title.
                String npText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                if (npText != null && npText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        npText = "";
                    }
                } else {
                    npText = getString(R.string.no_track);
                }

                setTrackTitleText(npText);

            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }

    }

    /**
     * AsyncTask to sync the cache items with the playlist and the player state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground reads the playlist and both services through this reference, so it must
         * be set before execute. onStop cancels the task, and the loops stop at the next row once
         * cancelled.
         */
        Radio257185 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles each row's cache record with the files on disk and with the player. With
            // the audio service present it also restarts queued downloads and corrects the
            // playing, streaming and paused marks; without it, only the file checks run. The
            // Boolean result says whether any record changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {

                // The network flag is read once, so the whole pass works from one snapshot.
                boolean networkConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // isCurrentItem only matters together with isPlayingThisPlaylist, so the empty
                    // item used for other playlists does not change any outcome.
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int fileindex = 0; fileindex < playlistSize && !isCancelled(); fileindex++) {
                        AudioItem item = activity.playlist.getItem(fileindex);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // An available entry stays available only while its file is on
                                // disk. Otherwise it is marked unavailable.
                                if (cacheItem.saved) {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record not yet marked saved becomes saved when
                                    // its file exists, or falls back to NONE when it does not;
                                    // both count as a change.
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted while connected, except for
                                // items that are not downloadable and live streams.
                                if (networkConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // A playing or streaming mark on any row other than the
                                    // service's current item of this playlist becomes STOPPED.
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row of this playlist is marked STREAMING or PLAYING
                            // while the service plays, or PAUSED while it is paused; a stopped
                            // service leaves its mark unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service only check the downloaded files.
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int fileindex = 0; fileindex < playlistSize && !isCancelled(); fileindex++) {
                        AudioItem item = activity.playlist.getItem(fileindex);
                        if (item != null) {
                            String fromUri = item.uri;
                            // Same file checks as the branch above; continue skips rows whose
                            // record needs no change, so they do not count as changed.
                            if (activity.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.saved) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when something changed and the task was not cancelled; the
            // result is the Boolean boxed from doInBackground.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
