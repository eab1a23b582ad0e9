/*
 * Runs a radio playlist screen: rows in a RecyclerView, play, pause and stop controls, and a bound
 * AudioService that does the actual playback. The playlist is either built directly from resource
 * arrays in onCreate or loaded and expanded by Radio257203_PlaylistManager, whose broadcasts
 * replace the playlist field, sync it into the service and rebind the adapter. onStart binds the
 * audio and cache services and registers four local receivers, and onStop undoes all of it and
 * saves the playlist, so both lifecycle methods must stay paired. Player state reaches the screen
 * through AudioServiceReceiver broadcasts and a progress runnable that posts itself again once a
 * second while playing. Row context menus lead to track info dialogs 2 and 3, sharing, cache
 * downloads, and setting a track as a ringtone through a write-settings step followed by a storage
 * permission step.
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
 * The activity is its own click listener for the control buttons, and it receives the adapter's
 * row click and row context-menu callbacks, so every user action passes through onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Radio257203 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One static checker shared by all instances; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * -1 until onCreate resolves it through AppUtils.getAppNameResId; the share actions use it to
     * build a fallback "listening to" text from the app name.
     */
    int appNameResId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart, so a preference changed on another
     * screen is picked up when this one becomes visible again.
     */
    private PlayerType streamingMode;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string before blanking the
     * title.
     */
    private String statusText;
    /**
     * Set only when onToolbarSwatchReady gets a color other than -1; that color then becomes the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * Created in onCreate from R.id.recycler; many methods call getAdapter on it without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; most methods treat
     * null as meaning there is no player to talk to.
     */
    private AudioService audioService;
    /**
     * Set when a bindService call is issued and cleared in onStop, so onStart does not bind a
     * second time while a connection is still pending.
     */
    private boolean serviceBinding;
    /**
     * The ringtone, notification and alarm flags start false and the share flag starts true; the
     * context menu adds an entry and onContextItemSelected acts on it only while its flag is set.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; onCreate sets it when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * calls showRefreshItem again when this is true.
     */
    private boolean startProgressWhenReady;
    /**
     * The visibility the next blink tick applies to the time label; it flips after every tick.
     */
    private boolean blinkVisible;

    /**
     * When set and no explicit track is pending, track 0 is played once the playlist and the
     * service are both present.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. Whichever of onServiceConnected and refreshAdapter first runs with both a
     * playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack;
    private CacheBinding cacheServiceConnection;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop, so a running reconciliation does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Tint for the play, pause and stop icons and the title and time text. The constructor's
     * constant is only a starting value; applyToolbarColors replaces it from the swatch or the
     * theme.
     */
    private int themeColorOverride;
    /**
     * Accent color derived from the toolbar theme, with themeColorOverride as the fallback when
     * the theme attribute is missing.
     */
    private int resolvedToolbarColor;
    /**
     * Request code 1 to 3, or -1 when nothing is pending; pendingPermissionTrack holds the track
     * index.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrack;

    /**
     * Created in the constructor, which runs on the main thread for an activity, so runnables
     * posted to it run on the main thread; track info results use it to touch dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand; then
     * the playlist comes back through PlaylistManagerReceiver and is saved to a file on onRestart
     * and onStop.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed;
     * showRefreshItem and hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean audioCacheBound;

    /**
     * trackInfoTitle through trackInfoDescription hold the contents of track info dialog 2.
     * applyTrackInfo fills them, onCreate restores them from the saved bundle, and onPrepareDialog
     * hides every section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; null
     * until dialog 2 has been created once.
     */
    private View trackInfoView;
    /**
     * The running fetch behind progress dialog 3; cancelled with interruption when that dialog is
     * cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of a stream whose status page could not be read; isNewBadHtml returns false for it, so
     * no new stream info fetch is started for that URI. Declared volatile, so a write made on
     * another thread is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. It is written to the saved bundle, so a fetch interrupted
     * by recreation is restarted when dialog 3 is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * Vertical scroll of the description in dialog 2, saved while the dialog shows and applied by
     * a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible; both of its dismiss paths clear it, so a restore
     * does not reopen a dialog the user closed.
     */
    boolean showingTrackInfo;

    /**
     * Views below are found lazily with findViewById; onStop sets trackTitleView and seekBar back
     * to null, which makes the next lookup fetch the view again.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Built in the constructor; syncPlayerUi posts it, and it posts itself again only while the
     * service reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Blinks the time label while this playlist is paused; stopped in onStop and restarted from
     * onServiceConnected or the Paused broadcast.
     */
    private BlinkTimer blinkController;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack only binds
     * when it is false.
     */
    private boolean serviceBound;
    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast toast;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private TextView trackTitleView;

    private ServiceConnection playerServiceConnection;
    private ServiceConnection cacheConnection;

    /**
     * Sets the defaults and builds the two service connections and the two runnables; views,
     * receivers and the playlist wait for onCreate and onStart.
     */
    public Radio257203() {
        this.appNameResId = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
        this.streamingMode = PlayerType.STREAM;
        this.toast = null;
        // Starting tint; resolvedToolbarColor begins equal to it until applyToolbarColors resolves
        // both.
        this.themeColorOverride = -536870913;
        this.resolvedToolbarColor = this.themeColorOverride;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.blinkVisible = false;
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Connection to AudioService: on connect it hands over or adopts the playlist and runs any
        // pending autoplay.
        this.playerServiceConnection = new ServiceConnection() {

            // The service object is reached through the binder's serviceRef reference, so
            // audioService can still be null below and each use is checked.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio257203.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio257203.this.serviceBound = true;
                // Refreshes title, time and buttons first; syncPlayerUi does nothing unless the
                // service is already on this playlist.
                Radio257203.this.syncPlayerUi();
                // onStop stops the blinker, so a paused session of this playlist restarts it here
                // after a rebind.
                if (Radio257203.this.audioService != null && Radio257203.this.isPlayingThisPlaylist() && Radio257203.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if (Radio257203.this.blinkController != null) {
                        Radio257203.this.blinkController.start();
                    }
                }
                if (Radio257203.this.playlist != null && Radio257203.this.audioService != null) {
                    final Playlist playlist = Radio257203.this.audioService.getPlaylist();
                    // A service with a non-empty playlist keeps it: the screen adopts the
                    // service's instance only when it is the same playlist, otherwise playback of
                    // the other list continues untouched. An empty or missing service playlist is
                    // replaced by this screen's.
                    if (playlist != null && playlist.size() != 0) {
                        if (Radio257203.this.playlist.isSamePlaylist(playlist)) {
                            // After adoption the activity and the service hold the same Playlist
                            // object, so the service's current index and player state show in the
                            // rows.
                            Radio257203.this.playlist = playlist;
                            // The same player type value 3 is written everywhere this screen hands
                            // a playlist to the service or starts it.
                            Radio257203.this.audioService.playerType = 3;
                            Radio257203.this.audioService.setAutoStart(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio257203.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Radio257203.this.audioService.setPlaylist(Radio257203.this.playlist);
                        Radio257203.this.audioService.playerType = 3;
                        Radio257203.this.audioService.setAutoStart(false);
                    }
                    // An explicit track from the intent wins over the pending flag; both are
                    // cleared afterwards, so autoplay happens at most once per launch.
                    if (Radio257203.this.autoPlayTrack >= 0) {
                        Radio257203.this.playTrack(Radio257203.this.autoPlayTrack);
                        Radio257203.this.autoPlayTrack = -1;
                        Radio257203.this.autoPlayPending = false;
                    } else if (Radio257203.this.autoPlayPending) {
                        Radio257203.this.playTrack(0);
                        Radio257203.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference, so later null
                // checks on it still pass.
                Radio257203.this.serviceBound = false;
            }
        };
        // Connection to AudioCacheService, whose records the rows display.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio257203.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio257203.this.audioCacheBound = true;
                // The service is first switched to the shared "audio_cache.dat" file, then given
                // this screen's own cache file name for requestMergeAndDelete, so that request is
                // made against the shared file.
                Radio257203.this.audioCacheService.switchToCache("audio_cache.dat");
                Radio257203.this.audioCacheService.requestMergeAndDelete("Radio257203_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Cleared so onStart binds again next time; cacheServiceConnection is reset with
                // it.
                Radio257203.this.audioCacheBound = false;
                Radio257203.this.cacheServiceConnection = null;
            }
        };
        // Each tick flips the time label between VISIBLE and INVISIBLE. INVISIBLE keeps
        // the view's space, so the controls do not shift while it blinks.
        this.blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio257203.this.timeCurrentView != null) {
                    final TextView timeView = Radio257203.this.timeCurrentView;
                    int visibility;
                    // Example: with blinkVisible false the label goes INVISIBLE and the flag
                    // becomes true, so the next tick, one interval later, makes it VISIBLE again.
                    if (Radio257203.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    timeView.setVisibility(visibility);
                    Radio257203.this.blinkVisible = !Radio257203.this.blinkVisible;
                }
            }
        });
        // Reads the service position once per run and shows it. When a seek bar is present the
        // runnable posts itself on the seek bar, otherwise on the time label; either way it stops
        // reposting as soon as the service is no longer playing.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio257203.this.audioService != null) {
                    if (Radio257203.this.seekBar != null) {
                        // -1 means the service has no position; the label then shows "0:00" while
                        // the seek bar receives the value as given.
                        final int position = Radio257203.this.audioService.getPosition();
                        if (position != -1) {
                            Radio257203.this.seekBar.setProgress(position);
                            Radio257203.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio257203.this.seekBar.setProgress(position);
                            Radio257203.this.setCurrentTimeText("0:00");
                        }
                        if (Radio257203.this.audioService.isPlaying()) {
                            // One second between updates; removing the callbacks from both views
                            // in syncPlayerUi and onStop cancels a pending run whichever view it
                            // was posted on.
                            Radio257203.this.seekBar.postDelayed(this, 1000L);
                        }
                    } else {
                        final int position = Radio257203.this.audioService.getPosition();
                        if (position != -1) {
                            Radio257203.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio257203.this.setCurrentTimeText("0:00");
                        }
                        if (Radio257203.this.audioService.isPlaying()) {
                            Radio257203.this.timeCurrentView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a shareable URI is then appended after a space. Without a title the
     * URI alone is used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String text = title;
                // Parentheses appear only when at least one of artist, album and year is
                // non-empty; a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    text = details + ")";
                }
                shareText = text;
                // hasShareableUri decides whether the link is included, so items it rejects are
                // shared by name only.
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    shareText = text + audioItem.uri;
                }
            } else {
                // No usable title: the URI is shared as is, and a null or empty URI leaves an
                // empty argument.
                shareText = "";
                if (audioItem.uri != null) {
                    shareText = "";
                    if (audioItem.uri.length() > 0) {
                        shareText = audioItem.uri;
                    }
                }
            }
        }
        // A null item also reaches this line, giving listening_to with an empty argument.
        return this.getString(R.string.listening_to, shareText);
    }

    /**
     * requestCode is 1 ringtone, 2 notification or 3 alarm. Both it and trackIndex
     * go into the pending fields, so the answer can finish the job when it arrives later through
     * the rationale dialog or onRequestPermissionsResult. A value of -1 in either field means
     * nothing is pending.
     */
    private void checkStoragePermissionThenSave(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        // The storage permission is checked only after canWriteSettings has passed in
        // onContextItemSelected or onActivityResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog's positive button requests the permission with
                // pendingPermissionRequest as the request code, so onRequestPermissionsResult gets
                // the same code 1 to 3.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any outcome other than the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio257203.this.pendingPermissionRequest = -1;
                                Radio257203.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257203.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio257203.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio257203.this.pendingPermissionRequest = -1;
                                Radio257203.this.pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio257203.this.pendingPermissionRequest = -1;
                        Radio257203.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown straight away.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held, so the sound is set now.
            switch (requestCode) {
                // The code-to-type mapping here must match the one in onRequestPermissionsResult:
                // 1 ringtone, 2 notification, 3 alarm.
                case 3:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case 1:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }
            // Cleared only on this path; the request paths leave the fields set until the dialog
            // or permission result clears them.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's playlist file. maxAgeMillis is the maximum
     * accepted age and is passed through unchanged.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        // The action string carries this screen's prefix, so the answer comes back as one of the
        // PlaylistManager broadcasts PlaylistManagerReceiver listens for.
        final Intent intent = new Intent("com.lanlevan.podcast.Radio257203.PlaylistManager.action.LOAD", null, this, Radio257203_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257203_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a track info fetch. The pending fields are cleared at once, so a save made after this
     * point does not restart the fetch. The dialog work is posted to the main handler, so it runs
     * on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem pendingTrackItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTrackItem = null;
        this.trackInfoTask = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog goes first, the fields are filled next,
                    // and only then showDialog(2), whose onPrepareDialog reads those fields.
                    Radio257203.this.removeDialog(3);
                    Radio257203.this.applyTrackInfo(pendingTrackItem, shoutcastInfo);
                    // A new track starts at the top of its description instead of the previous
                    // track's scroll position.
                    Radio257203.this.trackInfoScrollY = 0;
                    Radio257203.this.showingTrackInfo = true;
                    Radio257203.this.showDialog(2);
                    Radio257203.this.isNewBadHtml(pendingTrackItem.uri);
                }
            });
        }
    }

    /**
     * The activity's playlist and the service's playlist can be different objects, so both are
     * updated. The mode is also saved under "PLAYLIST_MODE", which getPlaybackShuffleMode reads
     * first, so it survives reloads that build a new playlist.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences playerPreferences = this.getPlayerPreferences();
        if (playerPreferences != null) {
            final SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu items pass null, so only the shuffle indicator button shows a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service is updated through setRepeatMode and the local playlist directly. The mode is
     * saved under "REPEAT_MODE", but PlaylistManagerReceiver sets a freshly loaded playlist back
     * to OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences playerPreferences = this.getPlayerPreferences();
        if (playerPreferences != null) {
            final SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog 2 fields for a track. Only the exact instance returned by
     * ShoutcastInfo.empty() or null counts as no station data. Example: title "Radio X" with song
     * title "Tune" becomes "Radio X", a blank line, then "Tune", followed by five station lines
     * for status, listeners, peak, maximum and bitrate.
     */
    private void applyTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        } else {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = audioItem.title;
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = this.trackInfoTitle + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            }
            // A status of 0 reads as offline and any other value as online.
            shoutcastText = this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        // Artist, album and year are always cleared here, so those sections of dialog 2 stay
        // hidden for items shown through this method.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which argument;
     * back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when playing is true and the service is on this playlist; otherwise play
     * shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        // The buttons are looked up lazily because broadcasts and service callbacks can arrive
        // before or after the controls stub has been inflated.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static with the activity passed in, because CacheSyncTask calls it from its background
     * thread. It is false when the cache service is not bound or the name is null or empty;
     * otherwise it checks that the path the service reports exists on disk.
     */
    private static boolean isFileCached(final Radio257203 activity, final String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI different from lastBadHtml; with lastBadHtml still null every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request, then asks the user to allow writing system settings. The
     * positive button opens the system screen for this package with request code 50, which
     * onActivityResult handles by continuing with the storage permission check.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionTrack) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionTrack = pendingPermissionTrack;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        Radio257203.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio257203.this.pendingPermissionRequest = -1;
                        Radio257203.this.pendingPermissionTrack = -1;
                        break;
                    }
                    default:
                        Radio257203.this.pendingPermissionRequest = -1;
                        Radio257203.this.pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio257203.this.pendingPermissionRequest = -1;
                Radio257203.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Makes a newly loaded playlist agree with what the service is playing. If the service's list
     * is neither this screen's old list nor the same playlist as the new one, the method returns
     * without touching the service. Otherwise the new list takes the service's current index, or
     * the position of the current item found by item and then by URI, and the service's player
     * state, and is then handed to the service.
     */
    private void syncPlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Example: the service's index is 4, but its item at 4 is no longer the
                    // current item; the current item is found at position 2 of the new list, so
                    // the new list's index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            // Reached also when the service has no playlist, so an idle service gets the new list
            // directly.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared short toast is retargeted and shown
     * again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * fromTheme -1 means there is no swatch color: the text color of the toolbar_theme attribute
     * is used instead, and if that attribute is missing the previous tint stays. The accent is
     * resolved separately with the tint as its fallback. The tint is then applied to five control
     * views, each skipped when absent.
     */
    private void applyToolbarColors(int fromTheme) {
        if (fromTheme != -1) {
            this.themeColorOverride = fromTheme;
        } else {
            fromTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (fromTheme != 0) {
                this.themeColorOverride = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, fromTheme));
            }
        }
        this.resolvedToolbarColor = this.themeColorOverride;
        // The attribute is looked up again here because the argument variable was overwritten
        // above; this lookup feeds only the accent color.
        fromTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (fromTheme != 0) {
            this.resolvedToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, fromTheme), this.themeColorOverride);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColorOverride, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColorOverride, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColorOverride);
        }
        final TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColorOverride);
        }
        final ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.themeColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ringtoneType is a RingtoneManager type. Checks run in order: storage mounted, a playlist, a
     * valid index, not a live stream, and for TYPE_RINGTONE a phone radio. Each failure shows a
     * long toast; only a full pass starts SetRingtoneService.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        // Checks run in a fixed order, so with storage unmounted the user sees that message even
        // if the track is also a live stream.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                // The item, the playlist's folder and the type travel in the intent; the result
                // comes back as a SetRingtoneService broadcast to SetRingtoneReceiver.
                intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing time view, for example before the controls are inflated, makes this a no-op.
     */
    private void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * The index is set on the playlist first, so the service receives it already positioned.
     * trackTitleView is nulled so that syncPlayerUi, which writes the title only when that view is
     * not cached, shows the new track's title. When there is no binding yet, the play intent
     * doubles as the bind intent, with BIND_AUTO_CREATE.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // The item is taken from the adapter, so nothing happens before the adapter exists, when
        // it yields no item for the index, or while no service reference is held.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(currentIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.syncPlayerUi();
            }
        }
    }

    /**
     * The text is kept in statusText even when the title view is missing, so it still reaches the
     * saved state.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
        }
        return name;
    }

    /**
     * "Radio".toLowerCase() gives "radio", so the result is "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A descriptor
     * with the same path and id used in onCreate, and the current shuffle mode, is registered as
     * the manager's current playlist before the service starts, then the manager is told to expand
     * and save to the JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lanlevan.podcast.Radio257203.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257203_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio257203/radio_playlist_964184_650123_257203";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaybackShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Radio257203_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257203_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257203_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257203_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257203_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257203_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position and runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257203));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // Autoplay must not interrupt this playlist: it starts only when the service is
            // stopped, or paused on another playlist. Example: service paused on this same
            // playlist, so nothing plays, but autoPlayTrack is still cleared.
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With nothing pending the method returns before the flag is touched.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean matches2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches2)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A fixed preferences file name, not this class's name, so any code opening that name reads
     * and writes the same shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; valueOf throws IllegalArgumentException for a stored name that is
     * not a ShuffleMode constant. Without a saved value the mode falls back to the playlist, then
     * to the service, then to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences playerPreferences = this.getPlayerPreferences();
        final String savedMode = playerPreferences != null ? playerPreferences.getString("PLAYLIST_MODE", null) : null;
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
     * Uses the activity's own preferences, so the saved row is per screen; with nothing saved it
     * scrolls to row 0.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Nothing is saved before the layout manager exists. When no row is fully visible, 0 is
     * stored, so a restore never scrolls to NO_POSITION.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible;
            if ((firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // Player state and current index are stored only when a playlist exists;
                        // the scroll row is stored either way.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Gate for the service's broadcasts and for syncPlayerUi: updates about another screen's
     * playlist never reach these controls.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API level 23 (M) the permission is granted at install time, so this is always
        // true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A null TelephonyManager counts as available. PHONE_TYPE_NONE means no phone radio, and
     * then setting a ringtone is refused.
     */
    private boolean isPhoneAvailable() {
        // "phone" is the name behind Context.TELEPHONY_SERVICE.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so only fully mounted, writable
        // storage passes.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present its action view is expanded now; otherwise the request is stored
     * in startProgressWhenReady and replayed by onCreateOptionsMenu. Example: called from onCreate
     * before the menu exists, the flag becomes true and the spinner appears once the menu is
     * built.
     */
    private void showRefreshItem() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Also drops any stored request, so a menu built later does not start a spinner that was
     * already cancelled.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is written only when
     * trackTitleView is null, which happens after onStop or playTrack, so a title already on
     * screen is left alone.
     */
    private void syncPlayerUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                this.setCurrentTimeText(timeText);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // The updater is removed from both views before posting, so calls from
                    // onStart, onServiceConnected and broadcasts leave a single pending copy
                    // instead of several.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    if (this.seekBar != null) {
                        this.seekBar.removeCallbacks(this.progressUpdater);
                    }
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            // Called even without a track, so the buttons always match the service's playing flag.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager saves the playlist set through setCurrentPlaylist, so that call must come before
     * startService.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.lanlevan.podcast.Radio257203.PlaylistManager.action.SAVE", null, this, Radio257203_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257203_playlist.json");
        Radio257203_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id selects the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row position, which onContextItemSelected reads
     * back. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
        if (this.ringtoneMenuEnabled && this.isPhoneAvailable()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257203_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio257203.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 comes from requestWriteSettingsPermission. If writing settings is now
        // allowed and both pending fields are set, the storage step runs next; if still refused,
        // the request is dropped. The superclass sees every result either way.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.checkStoragePermissionThenSave(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control button handler. Next and previous go to the service when it plays this playlist;
     * otherwise they only move the local playlist's index and redraw the rows, so the chosen track
     * plays on the next Play.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands this playlist to the service first, so Play also takes over from
                // another screen's playlist; without a bound service the button does nothing.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                if (this.playlist != null) {
                    // Without a playlist the track index falls back to 0.
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else {
            // The current mode comes from getPlaybackShuffleMode, so the saved preference decides:
            // SEQUENTIAL turns shuffle on and any other mode turns it off.
            if (id == R.id.indicator_shuffle) {
                if (this.getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF. The button cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF; example: ONE_TRACK shows "repeating all
                // songs" and becomes ALL_TRACKS.
                final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts on a row menu choice. Item id -1 goes straight to the superclass; otherwise the group
     * id picks the action and the item id is the row index. Every group this switch handles
     * returns true, even when a guard inside does nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 opens progress dialog 3; its onPrepareDialog starts the fetch for
        // pendingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
        } else {
            switch (groupId) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // The two-step chain: the write-settings permission first, then the
                        // storage permission, then setAsRingtone.
                        if (this.canWriteSettings()) {
                            this.checkStoragePermissionThenSave(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermissionThenSave(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermissionThenSave(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item2 = this.playlist.getItem(itemId);
                            if (item2 != null) {
                                // The text falls back to the app name only when it is empty.
                                String nowPlayingText = this.buildNowPlayingText(item2);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Download and then play. A PendingIntent wraps a play intent with the track
                // index, playlist id, manager action prefix and a nested PendingIntent that
                // reloads the playlist file, and it goes to the cache service directly when bound
                // or inside a DOWNLOAD intent otherwise. The two separate request codes keep the
                // two PendingIntents distinct.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item3 = this.playlist.getItem(itemId);
                        // Live streams and items that are not downloadable are skipped, since
                        // there is no file to cache.
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            final String title = item3.title;
                            final Intent intent2 = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                            intent2.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemId);
                            intent2.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent2.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent2.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257203_PlaylistManager.actionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent2.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                            }
                            final Intent loadIntent = Radio257203_PlaylistManager.createLoadIntent(this, "Radio257203_playlist.json");
                            intent2.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent2, 0);
                            if (autoPlayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(item3.uri, false, true, autoPlayIntent);
                                } else {
                                    final Intent intent3 = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.lanlevan.podcast.extra.FROM_URI", item3.uri);
                                    intent3.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    intent3.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(intent3);
                                }
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                break;
                            }
                            // A null PendingIntent from getService ends the action with an error
                            // toast.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    break;
                }
                // Download only: the same check as above, with autoplay false when the request
                // goes through an intent.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item4 = this.playlist.getItem(itemId);
                        if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item4.uri);
                                break;
                            }
                            final Intent intent4 = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.lanlevan.podcast.extra.FROM_URI", item4.uri);
                            intent4.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            this.startService(intent4);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item5 = this.playlist.getItem(itemId);
                        if (item5 != null) {
                            this.audioCacheService.cancelDownload(item5.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop from a row act only on the row that is the current item of the
                // service's playlist, so a menu on another row cannot stop playback.
                case 16: {
                    if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrent(itemId)) {
                        break;
                    }
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                case 17: {
                    if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrent(itemId)) {
                        break;
                    }
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                // Resets the item's saved progress to 0. When this playlist is playing and canAct
                // allows it, playback is reset as well. changed records whether anything changed,
                // and the list is redrawn only in that case.
                case 18: {
                    boolean changed = false;
                    resetProgress: {
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                this.audioService.resetPosition();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                                }
                                changed = true;
                                break resetProgress;
                            }
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                                changed = true;
                                break resetProgress;
                            }
                        }
                        changed = false;
                    }
                    if (!changed) {
                        break;
                    }
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    break;
                }
                // Deleting the cached file goes through a DELETE intent when the cache service is
                // not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item6 = this.playlist.getItem(itemId);
                        if (item6 != null) {
                            if (this.audioCacheService == null) {
                                final Intent intent5 = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent5.putExtra("com.lanlevan.podcast.extra.FROM_URI", item6.uri);
                                this.startService(intent5);
                                break;
                            }
                            this.audioCacheService.deleteCache(item6.uri);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order: controls stub, button listeners, recycler and layout
     * manager, saved state, launch autoplay extra, then the playlist source. The recycler must
     * exist before refreshAdapter runs at the end of this method.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // setContentView is overridden below and supplies audio_main; this method only uses views
        // from it.
        this.setToolbarTitle(R.string.Radio257203_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            // If the stub yields no view, it is hidden so no empty space remains.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; later recreations keep the value only if the field survived.
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        // fetchPending is true when a track-info fetch was in flight at save time. onPrepareDialog
        // for dialog 3 then restarts it.
        boolean fetchPending;
        // Restores everything onSaveInstanceState wrote, with the same keys; the title is shown at
        // once when a status text was saved.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            fetchPending = (this.pendingTrackItem != null);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            fetchPending = false;
        }
        final Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so rotating the screen does not start
        // the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the playlist, and the spinner is shown if an expansion is running.
        if (!Radio257203_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257203_track_types, R.array.Radio257203_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // With a track info dialog showing or a fetch pending, the load gets a maximum age
                // of 0 instead of a day (86,400,000 ms is 24 hours).
                if (this.showingTrackInfo || fetchPending) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }
                this.startPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays,
                // with the same path and id expandPlaylist uses.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257203/radio_playlist_964184_650123_257203";
                final Playlist.PlaylistBuilder withResources = builder.addTracks(this, R.array.Radio257203_track_files, R.array.Radio257203_track_titles, R.array.Radio257203_track_descriptions, R.array.Radio257203_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getPlaybackShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshAdapter();
            }
        } else {
            // After recreation the flags come from the bundle, so they are recomputed only on a
            // fresh start.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257203_track_types, R.array.Radio257203_track_files);
            }
            if (Radio257203_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the name behind Context.WINDOW_SERVICE.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch color yet, so the tint comes from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info from an inflated view and dialog 3 is the indeterminate progress
     * dialog shown while the info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later restore does not reopen
                // the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio257203.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio257203.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                        // With no task running the dialog is only dismissed.
                        if (Radio257203.this.trackInfoTask != null) {
                            Radio257203.this.trackInfoTask.cancel(true);
                            Radio257203.this.trackInfoTask = null;
                            Radio257203.this.pendingTrackItem = null;
                            Radio257203.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is always an action button. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and false along with the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and drops the pending item. The instance state has already been saved by
     * now, so a fetch in progress is still restarted after recreation.
     */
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

    /**
     * Options menu handler. handled stays true for items processed here; false sends the item on
     * to the superclass, which also happens for the two shuffle items and for repeat items when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // The scroll position and playlist state are saved before expanding, so
                // refreshAdapter can restore them once the expanded list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The service's text is preferred; the no_track placeholder is not shared, but the
                // current item's link can still be appended. Without a service track, the
                // playlist's current item is used through buildNowPlayingText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String nowPlayingText;
                // Empty text is replaced by "listening to" with the app name.
                if ((nowPlayingText = shareText).length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                // This menu item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving on every pause keeps the scroll row, player state and current index up to date for
     * refreshAdapter and restoreScrollPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it shows; dialog 3 starts the fetch
     * that later fills them.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections (artist, album, year, station, description) shows its
            // heading, divider line and text together when its string is non-empty and hides all
            // three otherwise, so an empty section leaves no gap.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    } else {
                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio257203.this.trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // Live streams: a URI not recorded in lastBadHtml starts a StreamInfoTask; a
                // recorded one goes straight to dialog 2 with no station data.
                if (pendingTrackItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        // Shows the station's status, or the track alone once the status page
                        // fails; a server with no status page is remembered in lastBadHtml.
                        final StreamInfoTask.ResultListener streamResult = new Radio257203ResultListener(this, pendingTrackItem);
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamResult);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(pendingTrackItem.uri);
                        return;
                    }
                    this.showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                // Shows the file's tags with the track's title and description.
                final TrackInfoCallback taskResult = new Radio257203TrackInfoCallback(this, pendingTrackItem);
                // Assets are read from a file descriptor; the playlist folder, when non-empty, is
                // prefixed. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                if (pendingTrackItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(taskResult);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String assetPath = pendingTrackItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetInfoTask.execute(this.getAssets().openFd(assetPath));
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the fetch is dropped and dialog 3 is
                        // removed by a post, after this method returns.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio257203.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched from its URI by RemoteInfoTask.
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskResult);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(pendingTrackItem.uri);
                return;
            }
            // With no pending item, such as after a restore that had nothing to fetch, dialog 3 is
            // removed by a post instead of staying up empty.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio257203.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. A result
     * counts as granted when its first entry is PERMISSION_GRANTED; an empty array counts as denied. The pending
     * fields are cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 3: {
                // Only the first result is checked because a single permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable playlist re-reads the manager's status:
     * EXPANDED expands again and SAVED loads the file with a one-day maximum age. Other statuses
     * start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Radio257203_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads, with identical spelling. The scroll offset of dialog 2 is
     * captured only while that dialog shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with a START intent unless already bound or binding, registers each
     * of the four receivers once, binds the cache service, then refreshes the controls. onStop
     * reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read before binding, so the value is current when the service connects.
        this.streamingMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!this.audioCacheBound) {
            // Not guarded by a binding flag, so a bind issued before the connection arrives can be
            // issued again by a quick stop and start.
            this.bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter4.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            intentFilter4.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            intentFilter4.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter4);
        }
        // Uses whatever service reference is still held; onServiceConnected calls it again once
        // the new binding is up.
        this.syncPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers, and stops the updater and the
     * blinker.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio257203_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioCacheBound) {
            this.unbindService(this.cacheConnection);
            this.audioCacheBound = false;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The progress updater is posted again by syncPlayerUi after a restart.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // The blinker is started again from onServiceConnected after a restart.
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
        // The blinker may have left the label invisible, so it is shown again before the screen is
        // hidden.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Clearing the cached views makes syncPlayerUi rewrite the title and look the seek bar up
        // again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * A toolbarColor of -1 means there is no swatch color, so the controls background keeps its
     * color. swatchColor goes to applyToolbarColors, where -1 also means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The swatch color is passed even when it is -1, in which case applyToolbarColors resolves
        // the tint from the theme.
        this.applyToolbarColors(swatchColor);
    }

    /**
     * Empty override, so the superclass's onUserLeaveHint logic does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler, and the content ad layout
        // that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, force repeat OFF and the saved shuffle mode, sync it with the service
     * and rebind the adapter. NOT_LOADED falls back to expanding from resources. SAVED needs no
     * action, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the service adopts the new
                // list only if it held no playlist or the old one of this screen.
                final boolean serviceAdopts = Radio257203.this.audioService != null && (Radio257203.this.audioService.getPlaylist() == null || Radio257203.this.audioService.getPlaylist().isSamePlaylist(Radio257203.this.playlist));
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio257203.this.getPlaybackShuffleMode();
                final Playlist currentPlaylist = Radio257203_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio257203.this.playlist = currentPlaylist;
                    Radio257203.this.playlist.repeatMode = off;
                    Radio257203.this.playlist.shuffleMode = shuffleMode;
                    Radio257203.this.syncPlaylist(Radio257203.this.playlist);
                    Radio257203.this.refreshAdapter();
                    // A freshly loaded list is written back to the file at once.
                    Radio257203.this.savePlaylistToFile();
                    if (serviceAdopts) {
                        Radio257203.this.audioService.setPlaylist(Radio257203.this.playlist);
                        Radio257203.this.audioService.playerType = 3;
                    }
                    Radio257203.this.syncPlayerUi();
                    // If the service is paused on this playlist, the blinker is restarted so the
                    // paused state shows.
                    if (Radio257203.this.audioService != null && Radio257203.this.isPlayingThisPlaylist() && Radio257203.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Radio257203.this.blinkController != null) {
                            Radio257203.this.blinkController.start();
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio257203.this.expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean matches = Radio257203.this.audioService != null && (Radio257203.this.audioService.getPlaylist() == null || Radio257203.this.audioService.getPlaylist().isSamePlaylist(Radio257203.this.playlist));
                final Playlist.RepeatMode off2 = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode2 = Radio257203.this.getPlaybackShuffleMode();
                final Playlist currentPlaylist2 = Radio257203_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Radio257203.this.playlist = currentPlaylist2;
                    Radio257203.this.playlist.repeatMode = off2;
                    Radio257203.this.playlist.shuffleMode = shuffleMode2;
                    Radio257203.this.syncPlaylist(Radio257203.this.playlist);
                    Radio257203.this.refreshAdapter();
                    if (matches) {
                        Radio257203.this.audioService.setPlaylist(Radio257203.this.playlist);
                        Radio257203.this.audioService.playerType = 3;
                    }
                }
                // Hidden even when the manager returned no playlist, so the spinner never stays on
                // after an expansion.
                Radio257203.this.hideRefreshItem();
            } else if (!"com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lanlevan.podcast.Radio257203.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Radio257203.this.hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Translates the player service's broadcasts into control updates; every broadcast is ignored
     * while the service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio257203.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button early, stops blinking and resets the time,
                    // so the controls react before playback begins.
                    case Preparing: {
                        if (Radio257203.this.audioService != null) {
                            Radio257203.this.setTrackTitle(Radio257203.this.audioService.getNowPlayingText());
                        }
                        Radio257203.this.updatePlayPauseButtons(true);
                        if (Radio257203.this.blinkController != null && Radio257203.this.timeCurrentView != null) {
                            Radio257203.this.blinkController.stop();
                            Radio257203.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio257203.this.seekBar != null) {
                            Radio257203.this.seekBar.setProgress(0);
                        }
                        Radio257203.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // syncPlayerUi also restarts the once-a-second updater.
                        Radio257203.this.syncPlayerUi();
                        Radio257203.this.updatePlayPauseButtons(true);
                        if (Radio257203.this.blinkController != null && Radio257203.this.timeCurrentView != null) {
                            Radio257203.this.blinkController.stop();
                            Radio257203.this.timeCurrentView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        if (Radio257203.this.seekBar == null) {
                            Radio257203.this.seekBar = (SeekBar) Radio257203.this.findViewById(R.id.seekbar);
                        }
                        if (Radio257203.this.seekBar != null) {
                            Radio257203.this.seekBar.setProgress(0);
                        }
                        Radio257203.this.setCurrentTimeText("0:00");
                        Radio257203.this.updatePlayPauseButtons(false);
                        if (Radio257203.this.blinkController != null && Radio257203.this.timeCurrentView != null) {
                            Radio257203.this.blinkController.stop();
                            Radio257203.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (Radio257203.this.statusText != null && !Radio257203.this.statusText.equals(Radio257203.this.getString(R.string.no_track))) {
                            Radio257203.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Paused: {
                        Radio257203.this.updatePlayPauseButtons(false);
                        if (Radio257203.this.blinkController != null) {
                            Radio257203.this.blinkController.start();
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Row redraws follow every state change, so the current row's indicator follows
                // the service.
                final RecyclerView.Adapter adapter = Radio257203.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio257203.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    final int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    Radio257203.this.seekBar.setProgress(position);
                    Radio257203.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio257203.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0)));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; non-empty text is blanked while
                // stopped, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = Radio257203.this.getString(R.string.no_track);
                } else if (Radio257203.this.audioService != null && Radio257203.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio257203.this.statusText != null && !Radio257203.this.statusText.equals(Radio257203.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio257203.this.setTrackTitle(text);
            } else if (!"com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio257203.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (Radio257203.this.recyclerView != null && Radio257203.this.recyclerView.getAdapter() != null) {
                Radio257203.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk in the background and, when a service is
     * bound, with what it plays. The activity field must be set before execute. doInBackground
     * returns whether any record changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257203 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service the task returns false and the rows are
            // left as they are.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean online = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem current;
                    if (matches) {
                        current = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service is on another playlist, matches alone decides both
                        // later checks, so the placeholder's comparison result does not matter.
                        current = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (this.activity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // A saved item keeps its saved flag only with its file
                                    // present; otherwise the flag is cleared.
                                    if (!Radio257203.isFileCached(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (Radio257203.isFileCached(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while online and only when
                                // downloadable and not live.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the service;
                            // a service that is neither playing nor paused leaves the row
                            // untouched.
                            if (matches && isCurrent) {
                                final AudioCacheService audioCacheService = this.activity.audioCacheService;
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the saved and downloaded records are
                    // reconciled; play states are left alone.
                    final int size2 = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size2 && !this.isCancelled(); ++j) {
                        final AudioItem item2 = this.activity.playlist.getItem(j);
                        if (item2 != null) {
                            final String uri2 = item2.uri;
                            if (this.activity.audioCacheService.isCached(uri2)) {
                                final CacheItem cacheItem2 = this.activity.audioCacheService.getCacheItem(uri2);
                                if (cacheItem2.saved) {
                                    if (Radio257203.isFileCached(this.activity, cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(uri2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (Radio257203.isFileCached(this.activity, cacheItem2.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(uri2, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the two updates above, since the other
                                // cases continue.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Empty, so a cancelled task makes no changes to the screen.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            // The Boolean from doInBackground is unboxed here, and the rows are redrawn only if
            // the task was not cancelled.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
