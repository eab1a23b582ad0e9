/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService supplies the per-track download records the rows display. The
 * playlist comes either from Radio257222_PlaylistManager, which loads, expands and saves it and
 * answers with local broadcasts, or straight from the track resource arrays. Each new playlist is
 * reconciled with the one the service already holds. onStart binds both services and registers
 * four broadcast receivers, and onStop undoes each of these. The long-press actions handled here
 * cover track info through managed dialogs, cache control, sharing, and setting a track as a
 * system sound after the write-settings and storage permission steps.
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
 * Listens for clicks on the play, pause and stop buttons through onClick, for row taps through
 * onItemClick, and builds each row's long-press menu through onCreateItemContextMenu.
 */
public class Radio257222 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Activity-result code for the system write-settings screen; it is kept apart from the
     * permission request codes 1 to 3 so onActivityResult can tell the two kinds of reply apart.
     */
    private static final int REQUEST_CHECK_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Permission request codes, one per sound type. The same value is kept in
     * permissionRequestCode while a request is open, and it is mapped back to a RingtoneManager
     * type in onRequestPermissionsResult and saveAudioWithPermission.
     */
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;

    /**
     * Context-menu group ids: the group id names the action and the item id carries the playlist
     * position, so onContextItemSelected switches on the group and every value here must be
     * distinct. They share numbers with the request codes above, which live in a separate
     * namespace.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_AUDIO_ITEM_SHARE = 4;
    private static final int MENU_AUDIO_ITEM_PLAY_OFFLINE = 11;
    private static final int MENU_AUDIO_ITEM_CACHE_DOWNLOAD = 12;
    private static final int MENU_AUDIO_ITEM_CACHE_CANCEL = 13;
    private static final int MENU_AUDIO_ITEM_PLAY = 14;
    private static final int MENU_AUDIO_ITEM_RESUME = 15;
    private static final int MENU_AUDIO_ITEM_PAUSE = 16;
    private static final int MENU_AUDIO_ITEM_STOP = 17;
    private static final int MENU_AUDIO_ITEM_RESET = 18;
    private static final int MENU_AUDIO_ITEM_CACHE_DELETE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog each
     * time showDialog runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra whenever this screen
     * hands its playlist to the service or starts it.
     */
    private static final int PLAYER_TYPE_SAVED_PLAYLIST = 3;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so both check it for null first.
     */
    private View trackInfoView;

    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate fills it from AppUtils.getAppNameResId; the share actions fall back to the
     * app name it refers to.
     */
    int stationNameRes = -1;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Set in onCreate; every receiver registered on it in onStart is unregistered from it in
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop, so a running pass stops at its next isCancelled check and
     * its result does not redraw the rows.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The pending sound request (1, 2 or 3) and the playlist position it applies to, both -1 when
     * none. They carry the request across the write-settings screen and the permission dialog, and
     * every ending path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of stacking another.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set from onToolbarSwatchReady only when it reports a swatch other than -1; it paints the
     * music-controls bar.
     */
    private int toolbarSwatchColor;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; a disconnect only
     * clears audioServiceBound, so this reference can outlive the binding.
     */
    private AudioService audioService;
    /**
     * audioServiceBound is true from connection until onStop or a disconnect. bindRequested stops
     * onStart from issuing a second bind while one is pending, and onStop resets it together with
     * the unbind.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    /**
     * Bound cache service and its flag, set in cacheServiceConnection and cleared in onStop or on
     * disconnect.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Feature switches for the context menu; each is checked both when the menu is built and again
     * when its choice is handled. Ringtone, notification and alarm start off, share starts on.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * When true the toolbar share action is always shown with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Contents of the track-info dialog, kept in fields so onSaveInstanceState can save them and
     * onCreate restore them, which lets the dialog reappear after rotation with the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * showingTrackInfo is true while the info dialog is up; pendingTrackInfoItem and trackInfoTask
     * describe a lookup in progress and are cleared when it ends or is cancelled.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * A stream uri whose lookup is skipped: onPrepareDialog shows empty stream info when the
     * item's uri equals it. volatile makes a write from any thread visible to the UI thread's read
     * in isNotLastBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * From Playlist.isExpandable over the track resources; when true the playlist goes through
     * Radio257222_PlaylistManager in onCreate, is reloaded or re-expanded in onRestart and saved
     * in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Request to play track 0 once both the service and the playlist are ready; onServiceConnected
     * or refreshPlaylistView, whichever sees both first, acts on it and clears it.
     */
    private boolean startPlaybackPending;

    private boolean configChanging;

    protected RecyclerView recyclerView;

    /**
     * refreshMenuItem exists only when refreshNeeded kept the refresh entry in the menu.
     * progressPending records a spinner request made before the menu existed, so
     * onCreateOptionsMenu can start it; both flags survive rotation through the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshNeeded;

    /**
     * The playlist on screen. It is replaced by each loaded or expanded playlist or built from
     * resources in onCreate, and onServiceConnected may swap it for the service's own instance so
     * both sides change one object.
     */
    private Playlist playlist;

    private CacheBinding serviceHandle;

    /**
     * Views looked up lazily by findViewById. onStop clears seekBar and trackTitleView so they are
     * found again, and updatePlaybackUi uses a null trackTitleView as the cue to rewrite the
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    /**
     * Last text shown as the track title; it is kept even when the view is missing, saved across
     * rotation, and compared with R.string.no_track to decide whether a stop clears it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Next visibility the blink runnable applies to the current-time text.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that created it; used to move dialog
     * work out of lookup callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play when this screen opens, read from the AutoPlayTrack extra on a fresh start; -1
     * means none, and each consumer resets it so it plays at most once.
     */
    private int autoPlayTrack = -1;


    /**
     * Builds the share text for one item. A titled item gives the title, a bracketed list of
     * whichever of album, artist and year are non-empty, then the uri when hasShareableUri allows;
     * an untitled item gives its uri, and a null item an empty string. The result always goes
     * through R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String songInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, album Best, artist Band and no year give Song (Best, Band);
                // with only an artist Band it gives Song (Band); with none of the three no
                // brackets are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                songInfo = title;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    songInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, songInfo);
    }

    /**
     * Runs each time the audio service binds. It refreshes the controls, restarts the blinking
     * time when paused on this playlist, reconciles the two playlists, and then plays any track
     * requested at launch.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public @Override
        void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            // Later steps check audioService for null, since the reference held by the binder may
            // yield nothing.
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            audioServiceBound = true;

            // Runs before the playlists are reconciled, so it reflects the service's state as
            // found.
            updatePlaybackUi();

            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    // Paused on this playlist: blink the time text, as the Paused state broadcast
                    // does.
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // An empty service is given this playlist with auto-start turned off. A service
                // holding some other playlist is left alone.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_SAVED_PLAYLIST;
                    audioService.setAutoStart(false);

                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Same playlist: adopt the service's instance so its current index and state
                    // are the ones shown, and point the adapter at it.
                    playlist = audioServicePlaylist;
                    audioService.playerType = PLAYER_TYPE_SAVED_PLAYLIST;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A launch-time track wins over startPlaybackPending, and both are cleared so the
                // play happens once. This runs only when the playlist already exists; otherwise
                // refreshPlaylistView handles the same flags when the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        public @Override
        void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }

    };

    /**
     * On binding, the cache service is switched to the shared audio_cache.dat first and then asked
     * to merge and delete Radio257222_cache.dat; a disconnect clears the bound flag and
     * serviceHandle.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public @Override
        void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257222_cache.dat");
        }

        public @Override
        void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHandle = null;
        }

    };

    /**
     * Each tick applies timeBlinkVisible and then flips it, so the time text alternates between
     * shown and hidden. It is started for a paused track and stopped for every other state and in
     * onStop, where each stop is paired with making the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public @Override
        void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }

    });

    /**
     * Shows the service's position every second while it plays. Each run reposts itself only while
     * isPlaying is true, so the loop ends by itself on pause or stop, and -1 means no position and
     * shows 0:00. The repost goes to the seek bar when there is one, else to the time view, and
     * updatePlaybackUi and onStop remove it from both so only one chain runs.
     */
    private Runnable progressUpdater = new Runnable() {
        public @Override
        void run() {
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
     * Reply from the system write-settings screen. If writing is now allowed and a request is
     * pending, the next step asks for storage permission with the saved request and position;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    saveAudioWithPermission(permissionRequestCode, pendingItemIndex);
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
     * Second step of setting a sound. It needs WRITE_EXTERNAL_STORAGE. requestCode picks ringtone,
     * notification or alarm, and itemIndex carries the playlist index chosen in the context menu.
     * Both are kept in fields so the asynchronous permission result can finish the job.
     */
    private void saveAudioWithPermission(final int requestCode, final int itemIndex) {
        // Saved before any branch, because the rationale dialog and the permission result answer
        // later and need both values.
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system wants an explanation first; only the positive button goes on to the real
            // request, reusing the saved request code so onRequestPermissionsResult knows the
            // sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public @Override
                            void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257222.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // The negative button, or any other, abandons the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public @Override
                            void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale without a button also abandons it.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so ask directly; the answer arrives in
                // onRequestPermissionsResult with this requestCode.
                ActivityCompat.requestPermissions(Radio257222.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: map the request code to a RingtoneManager type and finish now, then
            // clear the pending request.
            switch (requestCode) {
                case REQUEST_WRITE_PERMISSION_RINGTONE:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_PERMISSION_ALARM:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Radio257222_PlaylistManager to load Radio257222_playlist.json, passing the maximum age
     * in milliseconds. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxFileAgeMilliSecs) {
        Intent loadIntent = new Intent("com.lanlevan.podcast.Radio257222.PlaylistManager.action.LOAD", null, this,
                Radio257222_PlaylistManager.class);
        loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257222_playlist.json");
        loadIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Finishes a track-info lookup. Task and pending item are cleared at once, and the dialog work
     * is posted to handler: close the progress dialog, fill the info fields, reset the scroll to
     * the top and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public @Override
                void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String newLine = System.getProperty("line.separator");
                    // Stream info counts only when it is not the ShoutcastInfo.empty() instance,
                    // compared by reference. With a non-empty song title the title becomes the
                    // item title, two line separators and the song, so Morning Show plus Tune
                    // shows Morning Show, a blank line, then Tune.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // One line each: online or offline from status being non-zero, current and
                        // unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Zero so the new dialog opens at the top instead of at an older saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    // The track-info callbacks Radio257222TrackInfoCallback and Radio257222EmptyInfoRunnable end the lookup with these, as showTrackInfo
    // does: no task, no pending track, the dialog scrolled to its top.
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences, which
     * savePlaybackState uses for the scroll row.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in order: the saved PLAYLIST_MODE, then the playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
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
     * Loaded and expanded playlists always start with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatModeForLoad() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different object, then persists it so getShuffleMode returns it next time; commit writes
     * synchronously. The toast appears only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }


        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for repeat: the service gets it through setRepeatMode, the local playlist
     * directly, and REPEAT_MODE is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back and touches outside the dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when running is true and the service holds this playlist, otherwise play;
     * so a service playing another screen's playlist still shows play here. The buttons are looked
     * up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean running) {
        final boolean isPlaying = running && isCurrentPlaylistPlaying();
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

    /**
     * False for a null uri and for the uri stored in lastBadHtml, true otherwise.
     */
    private boolean isNotLastBadHtml(String uri) {
        boolean status = false;
        if (uri != null) {
            status = !uri.equals(lastBadHtml);
        }
        return status;
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file present at the path
     * the service reports for it.
     */
    private boolean isCacheFileOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * First step when the app may not write system settings. The request and position are saved
     * and a rationale is shown; its positive button opens the system write-settings screen with
     * result code 50, which onActivityResult picks up, and any other answer clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public @Override
                    void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionRequestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri tells the settings screen which app's
                                // permission to show.
                                permissionRequestIntent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                startActivityForResult(permissionRequestIntent, REQUEST_CHECK_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public @Override
                    void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's text color; if the theme attribute does not resolve,
     * accentColor keeps its previous value. secondaryColor is then derived from the accent through
     * the toolbar theme. The accent tints the play, pause and stop icons with SRC_IN, which keeps
     * each icon's shape and replaces its color, and colors the title and time text.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeType = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeType != 0) {
                int labelColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeType));
                themeColor = labelColor;
                accentColor = labelColor;
            }
        } else {
            accentColor = themeColor;
        }
        secondaryColor = accentColor;
        int themeType = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeType != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeType), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and callers here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeNameResId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-null item, not a
     * live stream, and for a ringtone a device with telephony. Each failure shows a long toast and
     * stops; success starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAudioAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        final boolean deviceHasTelephony = hasTelephony();
                        if (!deviceHasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        final boolean deviceHasTelephony = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return deviceHasTelephony;
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Acts only when the service holds this playlist. With a track it shows the position and,
     * while playing, restarts the progress loop after removing it from both views so only one
     * chain runs; without a track it shows 0:00. The title is written only when trackTitleView is
     * null, the state playTrack and onStop leave it in.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            if (seekBar != null) {
                                seekBar.removeCallbacks(progressUpdater);
                            }
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the track current, hands this playlist to the service with auto-start off, and starts
     * the service with the play action and TRACK_INDEX; startService keeps the service running
     * once this screen unbinds. Without a service, or with no adapter item at that index, only the
     * current index changes.
     */
    private void playTrack(int trackIndex) {
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_SAVED_PLAYLIST;
                audioService.setAutoStart(false);
                final String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Cleared so the next updatePlaybackUi writes the new track's title.
                trackTitleView = null;
                // If not yet bound, bind with the same intent and let onServiceConnected refresh
                // the controls; otherwise refresh them now.
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whatever its state, paused and stopped
     * included; callers check the state themselves.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean currentPlaylistPlaying = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return currentPlaylistPlaying;
    }

    /**
     * statusText is stored even when the view is missing, so rotation keeps the text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll row. A launch-time track or startPlaybackPending plays only when the service is
     * stopped, or paused on another playlist. Example: autoPlayTrack 2 while the service is paused
     * on this playlist plays nothing, and the flag is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257222));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean playTrack = false;
            int trackIndex = -1;
            if (autoPlayTrack >= 0) {
                trackIndex = autoPlayTrack;
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                playTrack = (audioService.isStopped())
                        || (audioService.isPaused() && !isSamePlaylist);
                autoPlayTrack = -1;
            } else {
                if (startPlaybackPending) {
                    trackIndex = 0;
                    final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    playTrack = (audioService.isStopped())
                            || (audioService.isPaused() && !isSamePlaylist);
                }
            }
            if (playTrack) {
                playTrack(trackIndex);
            }
            startPlaybackPending = false;
        }
    }

    // Carries the service's current track and player state over to a freshly loaded playlist.
    private void mergeWithServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded playlist. When the service has no playlist,
        // the loaded one is handed over with no index or state copied.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist no longer matches the one shown, it must at least be
                // the same playlist as the loaded one, or the service keeps its own and is given
                // nothing.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing; otherwise the current item is searched in the loaded list by
                    // item, then by uri. Example: the service plays an item at 4 that the loaded
                    // list holds at 3, so 3 becomes current; an item not found gives -1 and no
                    // index is set.
                    int newIndex = audioServicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = loadedPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied in every case that reaches here.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = PLAYER_TYPE_SAVED_PLAYLIST;
        }
    }

    /**
     * Re-expands the playlist from resources through the manager. An empty playlist with the same
     * path and id as onCreate's built playlist is handed over through setLoadedPlaylist, and the
     * intent names the four resource arrays and asks for a save afterwards. The reply is
     * PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lanlevan.podcast.Radio257222.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257222_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257222/radio_playlist_964184_650123_257222";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257222_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257222_track_files);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257222_track_titles);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257222_track_descriptions);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257222_track_types);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257222_playlist.json");
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Stored in this activity's own preferences, separate from getAppPreferences. With no fully
     * visible row, NO_POSITION, row 0 is stored.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The player state name and current index are stored alongside the scroll
                        // row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads only listIndex, defaulting to row 0, and scrolls there; nothing happens before the
     * layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shares what is currently playing with other apps.
     */
    private void shareAudioPosition() {
        String shareText = "";
        // With a track in the service, the text is its now-playing line, unless that is empty or
        // the no_track text, followed by a shareable uri. Otherwise the playlist's current item is
        // described through describeItem, and an empty result falls back to the app name.
        if (audioService != null && audioService.hasTrack()) {
            final String nowPlayingString = audioService.getNowPlayingText();
            if (nowPlayingString != null
                    && nowPlayingString.length() > 0
                    && !nowPlayingString.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlayingString);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasShareableUri()) {
                if (shareText.length() > 0) {
                    shareText = shareText + " ";
                }
                shareText = shareText + currentItem.uri;
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = describeItem(currentItem);
            }
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, AppUtils.getAppName(this, stationNameRes));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
    }

    /**
     * Maps the request code back to a sound type and continues with the saved position when the
     * first result is granted. grantResults is empty when the request was interrupted, hence the
     * length check. Every path clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * If the menu has not been built yet, the request is kept in progressPending and
     * onCreateOptionsMenu starts the spinner when it finds the refresh item.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Background pass that makes each playlist item's cache record agree with the disk and with
     * the player. It reads everything through the activity field, which must be set before
     * execute, returns whether any record changed, and stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257222 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The network check is read once, so the whole pass sees a single network state.
                final boolean isConnected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // item, so no row here is treated as now playing.
                    final AudioItem nowPlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isNowPlaying = item.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // An entry counts as on disk only when the cache file exists.
                                    // A saved entry that fails this check loses its saved flag.
                                    boolean cached = activity.isCacheFileOnDisk(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record not yet marked saved becomes saved when
                                    // its file exists and drops back to NONE when it does not;
                                    // either way a change is reported.
                                    boolean cached = activity.isCacheFileOnDisk(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item is started only when a network is connected, and
                                // never for live streams or items that cannot be downloaded.
                                if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record left in a playing or streaming state is stopped
                                    // unless it belongs to the track the service is on.
                                    if (!isCurrentPlaylist || !isNowPlaying) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The now-playing item takes the live state: streaming or playing
                            // while it plays, paused when paused. Any other player state, such as
                            // stopped, leaves the record alone.
                            if (isCurrentPlaylist && isNowPlaying) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    boolean cached = activity.isCacheFileOnDisk(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = activity.isCacheFileOnDisk(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }
            return changed;
        }


        @Override
        protected final void onPostExecute(Object result) {
            // The rows redraw only when something changed and the task was not cancelled.
            final Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Applies playlist manager replies: LOADED and EXPANDED install the new playlist, NOT_LOADED
     * falls back to expanding from resources, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public @Override
        void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since it compares the service's
                // playlist with the old one: true when the service has none or holds this screen's
                // playlist.
                final boolean playPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257222_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The new playlist gets repeat OFF and the saved shuffle mode before merging,
                    // so the service receives it with those settings.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is handed back to the manager for saving.
                    savePlaylist();
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_SAVED_PLAYLIST;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio257222_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    // No save here, since expandPlaylist already asked for one after expanding.
                    refreshPlaylistView();
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_SAVED_PLAYLIST;
                    }
                }
                // Stopped even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.lanlevan.podcast.Radio257222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257222.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errorStatus = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public @Override
        void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors audio service broadcasts onto the controls. Every broadcast is ignored unless the
     * service holds this playlist, so another screen's playback never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public @Override
        void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing: show the new title and the pause button, stop blinking, and reset
                    // the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());

                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: reset the position, show play, stop blinking, and clear a real
                    // track title; an absent title or the no_track text is left as is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updatePlaybackUi restarts the one-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused: show play and blink the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    default:
                        break;
                }
                // The rows redraw after any state change so each shows its track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped, a title that is already a real track
                // is blanked instead, matching the Stopped case.
                String newNowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                if (newNowPlayingText != null && newNowPlayingText.length() != 0) {
                    if (audioService != null) {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                newNowPlayingText = "";
                            }
                        }
                    }
                } else {
                    newNowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(newNowPlayingText);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Registered in onStart for the cache's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public @Override
        void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves dialog, title and menu state; onCreate reads it back, so every key here must match the
     * key read there. The scroll offset is taken live from the info dialog only while it is
     * showing.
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The group id carries the action and the item id the row position, which
     * onContextItemSelected reads back. Track info is offered only for an existing item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Radio257222.MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Radio257222.MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Radio257222.MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Radio257222.MENU_AUDIO_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 goes to the
        // superclass. Each handled group returns true even when its checks stopped it from acting.
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Set before showDialog because onPrepareDialog reads it to start the
                            // lookup.
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_ALARM_SOUND: {
                    if (alarmEnabled) {
                        // Two steps: if the app may not write settings, the system screen comes
                        // first and onActivityResult continues; then the storage permission.
                        if (canWriteSettings()) {
                            saveAudioWithPermission(REQUEST_WRITE_PERMISSION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, index);
                        }
                    }
                    break;
                }
                case MENU_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveAudioWithPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case MENU_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveAudioWithPermission(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                        }
                    }
                    break;
                }
                case MENU_AUDIO_ITEM_SHARE: {
                    if (shareEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String itemDescription = describeItem(item);
                                if (itemDescription.length() == 0) {
                                    itemDescription = getString(R.string.listening_to, AppUtils.getAppName(this, stationNameRes));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                }
                case MENU_AUDIO_ITEM_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // A bound cache service deletes directly; otherwise the DELETE action
                            // is sent to a started service with the item's uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_AUDIO_ITEM_CACHE_CANCEL: {
                    // Cancelling needs the bound service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case MENU_AUDIO_ITEM_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Only downloadable, non-live items can be cached.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_AUDIO_ITEM_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // If this row is the service's current track, the player position is reset
                        // too; in both cases the stored progress under the item's key goes to 0,
                        // which needs the cache service. The rows redraw only when something was
                        // reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = PLAYER_TYPE_SAVED_PLAYLIST;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_AUDIO_ITEM_STOP: {
                    if (audioService != null && playlist != null) {
                        // Stop and pause act only on the service's current track of this same
                        // playlist.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrent(index)) {
                                audioService.playerType = PLAYER_TYPE_SAVED_PLAYLIST;
                                audioService.setAutoStart(false);
                                final String action = audioService.getStopAction();
                                Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_AUDIO_ITEM_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrent(index)) {
                                audioService.playerType = PLAYER_TYPE_SAVED_PLAYLIST;
                                audioService.setAutoStart(false);
                                final String action = audioService.getPauseAction();
                                Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_AUDIO_ITEM_PLAY_OFFLINE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Downloads the item with a PendingIntent that starts playback at this
                            // index of this playlist, carrying another PendingIntent that loads
                            // Radio257222_playlist.json. Each gets its own code from
                            // RequestCodes.next(), since two PendingIntents with the same code and
                            // equal intents would be one.
                            final int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            final String playTitle = item.title;
                            Intent serviceIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", PLAYER_TYPE_SAVED_PLAYLIST);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257222_PlaylistManager.getActionPrefix());
                            if (playTitle != null && !playTitle.isEmpty()) {
                                serviceIntent.putExtra("com.lanlevan.podcast.extra.TITLE", playTitle);
                            }
                            Intent loadIntent = Radio257222_PlaylistManager.createLoadIntent(this, "Radio257222_playlist.json");
                            serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (playIntent != null) {
                                // A bound service enqueues directly; otherwise a DOWNLOAD action
                                // with AUTOPLAY true and the play intent goes to a started
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Play and resume both go through playTrack.
                case MENU_AUDIO_ITEM_PLAY:
                case MENU_AUDIO_ITEM_RESUME: {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257222_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 leaves the controls bar background as it is; rgbColor then goes to
     * applyThemeColor, where -1 means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int rgbColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(rgbColor);
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    /**
     * Sets up views, restores dialog and menu state, then gets a playlist: if the manager is
     * already loading or expanding it waits for that reply, if the tracks need expanding it asks
     * for a load, and otherwise it builds the playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257222_activity_title);

        // The control bar is a ViewStub filled with radio_controls; NO_ID lets the inflated view
        // keep the id it has in that layout, and a failed inflation hides the stub.
        ViewStub controlView = (ViewStub)findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.radio_controls);
            controlView.setInflatedId(View.NO_ID);

            View inflatedView = controlView.inflate();
            if (inflatedView == null) {
                controlView.setVisibility(View.GONE);
            }

        }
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
        // audio_main must contain R.id.recycler, since it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameRes == -1) {
            stationNameRes = AppUtils.getAppNameResId(this);
        }

        // showedMetadata becomes true when either the info dialog or a lookup was active before
        // rotation.
        boolean showedMetadata = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showedMetadata = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showedMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is pushed back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so a rotation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // The manager is already busy, so no second request is sent and its reply reaches the
        // receiver registered in onStart. Expandability is recomputed only on a fresh start, since
        // the bundle restored it otherwise.
        if (Radio257222_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257222_track_types, R.array.Radio257222_track_files);
            }
            if (Radio257222_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257222_track_types, R.array.Radio257222_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is 86400000 ms, that is 24 hours, or 0 when a track-info dialog
                // was up before rotation.
                loadPlaylist((!showingTrackInfo && !showedMetadata)
                        ? 86400000L
                        : 0L);
            } else {
                // Tracks that need no expanding are built here with the same path, source, modes
                // and id as expandPlaylist, and shown at once without a round trip through the
                // manager.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257222/radio_playlist_964184_650123_257222";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Radio257222_track_files,
                        R.array.Radio257222_track_titles,
                        R.array.Radio257222_track_descriptions,
                        R.array.Radio257222_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);

    }

    /**
     * Managed dialogs. The info dialog clears showingTrackInfo on OK or cancel, so it is not
     * restored after rotation. Cancelling the progress dialog cancels the running lookup and
     * removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public @Override
                            void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public @Override
                            void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public @Override
                    void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;

    }

    /**
     * Runs on each showDialog. For the info dialog it fills the title and shows each of artist,
     * album, year, stream info and description with its heading and line only when non-empty. For
     * the progress dialog it starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                } else {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows track_has_no_title.
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable, after the text
                            // has been laid out, so the saved trackInfoScrollY can be reached.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public @Override
                                    void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    MetadataTask newTask;
                    // Live streams use StreamInfoTask unless the uri equals lastBadHtml, in which
                    // case empty stream info is shown at once.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNotLastBadHtml(pendingItem.uri)) {
                            pendingTrackInfoItem = pendingItem;
                            newTask = new StreamInfoTask(new Radio257222ResultListener(this, pendingItem));
                            trackInfoTask = newTask;
                            newTask.execute(new String[] {pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoCallback listener = new Radio257222TrackInfoCallback(this, pendingItem);
                        // Assets are opened by file descriptor, prefixed by the playlist folder
                        // when there is one. Example: folder Radio257222 and uri a.mp3 open
                        // Radio257222/a.mp3; a null or empty folder opens a.mp3.
                        if (pendingItem.isAsset()) {
                            newTask = new AssetInfoTask(listener);
                            trackInfoTask = newTask;
                            try {
                                String audioUrl = pendingItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                audioUrl = (playlistFolder == null || "".equals(playlistFolder))
                                        ? audioUrl
                                        : playlistFolder + "/" + audioUrl;
                                AssetFileDescriptor afd = getAssets().openFd(audioUrl);
                                newTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                // openFd failing clears the lookup and posts closing the progress
                                // dialog and showing info without stream data.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public @Override
                                        void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                        }

                                    });
                                }
                            }
                        } else {
                            // Other items are read from their uri by RemoteInfoTask.
                            newTask = new RemoteInfoTask(listener);
                            trackInfoTask = newTask;
                            newTask.execute(new String[] {pendingItem.uri});
                        }
                    }
                } else {
                    // No item to look up: the progress dialog is closed in a posted runnable,
                    // after showDialog has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public @Override
                            void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Share is forced into the toolbar with an icon when showShareAction is set, else removed. The
     * refresh entry stays only when refreshNeeded, and a spinner requested earlier starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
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

    /**
     * Repeat choices need a playlist. Shuffle choices leave handled false, so the superclass also
     * receives them. Refresh saves the scroll row, then re-expands.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                shareAudioPosition();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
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
        }
        return (handled) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    public @Override
    Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll row is saved every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Back from stopped with an expandable playlist: an expanded one is expanded again and a saved
     * one reloaded with the 24-hour limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257222_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The playlist is passed to the manager through setLoadedPlaylist before the SAVE intent,
     * which names the file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lanlevan.podcast.Radio257222.PlaylistManager.action.SAVE", null, this,
                Radio257222_PlaylistManager.class);
        saveIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257222_playlist.json");
        Radio257222_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Binds the audio service once, guarded by both flags, registers each receiver only while its
     * field is null, binds the cache service, and refreshes the controls. If the audio binding has
     * not connected yet, updatePlaybackUi does nothing and onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", PLAYER_TYPE_SAVED_PLAYLIST);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.Radio257222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanlevan.podcast.Radio257222.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache pass, unbinds both services, unregisters all four receivers, and stops the
     * progress loop and blinking. bindRequested is reset with the unbind so the next onStart binds
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257222_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop and the blinking stop here; onStart and onServiceConnected start them
        // again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared so the next start looks the views up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The lookup is cancelled before the activity goes away, and the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play starts the service on this playlist at its current index, or 0 without a
            // playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_SAVED_PLAYLIST;
                    final String action = audioService.getPlayAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    serviceIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", PLAYER_TYPE_SAVED_PLAYLIST);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    final String action = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Prev and next go to the service only when it holds this playlist; otherwise they
            // move this playlist's current index and redraw the rows without playing.
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    final String action = audioService.getPreviousAction();
                    Intent prevIntent = new Intent(action, null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    final String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles against the mode getShuffleMode reports, which prefers the saved
                // preference.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or mode as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                break;
        }
    }

}
