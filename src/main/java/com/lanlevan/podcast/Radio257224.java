/*
 * Shows one playlist screen for audio and controls playback through AudioService. The list is
 * either built here from resource arrays or loaded and expanded by Radio257224_PlaylistManager,
 * then shown in a RecyclerView through PlaylistAdapter. Play, pause, stop, previous and next are
 * sent as action intents that start AudioService. onStart binds to AudioService and
 * AudioCacheService and registers local broadcast receivers, and onStop saves an expandable list,
 * unbinds and unregisters, so the service fields and receivers are live only between those two
 * calls. Receivers for player state, cache changes and playlist manager results redraw the title,
 * time, seek bar, buttons and rows. Context menu actions set system sounds after permission steps,
 * share text, show track metadata dialogs and drive cache downloads.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons and the adapter's item-click
 * and context-menu listener, so button taps, row taps and row long-presses all come back into
 * onClick, onItemClick and onCreateItemContextMenu below. Most state is kept in instance fields
 * that the lifecycle methods, the service connections and the receivers read and write in turn.
 */
public class Radio257224 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /** Request a playlist load from the playlist manager service. */
    private void requestPlaylistLoad(long maxPlaylistAge) {
        // The LOAD action asks Radio257224_PlaylistManager to read the stored playlist; its answer
        // comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
        // PlaylistManagerReceiver handles. maxPlaylistAge is in milliseconds: onCreate and
        // onRestart pass 86400000, which is 24 hours, and onCreate passes 0 when track info is
        // being restored after a configuration change.
        Intent intent =
                new Intent("com.lanlevan.podcast.Radio257224.PlaylistManager.action.LOAD", null, this,
                        Radio257224_PlaylistManager.class);
        // The same JSON file name is used by savePlaylistToFile and expandPlaylistResources, so
        // loading, saving and expanding all act on one stored playlist for this screen.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257224_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /** Our application preferences. */
    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat choices are stored here under a fixed preferences name, apart from
        // the per-activity preferences that saveScrollPosition and restoreScrollPosition use; the
        // two stores hold different keys.
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }

    /** String resource of the app's name, used in the default share text. */
    int appNameResId = -1;

    /** The shuffle mode setting. */
    private Playlist.ShuffleMode getPlaylistModeSetting() {
        // The stored preference wins. With nothing stored the mode comes from this screen's
        // playlist, then from the audio service, and SEQUENTIAL is used when neither exists yet.
        Playlist.ShuffleMode localMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                // setShuffleMode stores mode.name(), which valueOf reads back; a stored string
                // that is not a ShuffleMode constant name makes valueOf throw
                // IllegalArgumentException.
                localMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (localMode == null) {
            if (this.playlist != null) {
                localMode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                localMode = audioService.getShuffleMode();
            } else {
                localMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return localMode;
    }

    private static boolean defaultEnabled = true;

    /** Put current view position into preferences. */
    private void saveScrollPosition() {
        // Nothing is saved until onCreate has made the layout manager, so a pause before layout
        // setup leaves the previous values in place.
        if (this.layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, which the layout manager returns
            // when no row is fully visible, is stored as 0 so restoreScrollPosition always gets a
            // real row index.
            int top = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    // The player state name and current track index are written only when a
                    // playlist exists; they go into the same preferences as the scroll index.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /** Get view position from preferences. */
    private void restoreScrollPosition() {
        // Reads back the row saved by saveScrollPosition, 0 when none was saved.
        // refreshPlaylistView calls this every time it attaches or updates the adapter, so a
        // reloaded or expanded list opens at the same row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int top = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(top);
            }
        }
    }

    /** The recyclerView for our list. */
    protected RecyclerView recyclerView;

    /** The layoutManager for our list. */
    protected LinearLayoutManager layoutManager;

    /** The playlist is dynamic and must be expanded at runtime. */
    private boolean playlistExpandable;

    /** The refresh/reload resources menu item. */
    private MenuItem refreshMenuItem;

    /** Start refresh spinner when we have one. */
    private boolean progressWhenReady;

    /** Show the refresh action. */
    private boolean needRefreshAction;

    /** Audio player service. */
    private AudioService audioService;

    /** Audio cache service. */
    private AudioCacheService cacheService;

    /** true if we have a successful binding to the cache service. */
    private boolean cacheBound;

    /**
     * Set to null in cacheConnection.onServiceDisconnected together with cacheBound being cleared.
     */
    private CacheBinding cacheBinding;

    /** Audio player receiver. */
    private Radio257224.AudioServiceReceiver audioReceiver;

    /** Ringtone setter receiver. */
    private Radio257224.SetRingtoneReceiver ringtoneReceiver;

    /** Audio cache receiver. */
    private Radio257224.AudioCacheServiceReceiver cacheReceiver;

    /** Playlist manager receiver. */
    private Radio257224.PlaylistManagerReceiver playlistReceiver;

    /** Local broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** Task that syncs cache states. */
    private Radio257224.CacheSyncTask cacheTask;

    /** Seekbar tracks position. */
    private SeekBar seekBar;

    /** Time will be updating when a playlist is playing. */
    private TextView timeCurrentView;

    /** Song's title. */
    private TextView trackTitleView;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /** Stop button. */
    private ImageButton stopButton;

    /** Current status text when not playing. */
    private String statusText;

    /** Current track info view. */
    private View trackInfoView;

    /** Last track info title. */
    String trackInfoTitle;

    /** Last track info album. */
    String trackInfoAlbum;

    /** Last track info artist. */
    String trackInfoArtist;

    /** Last track info year. */
    String trackInfoYear;

    /** Last track info shoutcast info. */
    String trackInfoShoutcast;

    /** Last track info description. */
    String trackInfoDescription;

    /** Last track info scroll view's scroll position. */
    int trackInfoScrollY;

    /** True/false to indicate if the trackInfo dialog is visible. */
    boolean showingTrackInfo;

    /** Item whose track info is being fetched (if any). */
    AudioItem trackInfoItem;

    /** The task that gets metadata for a playlist item. */
    MetadataTask metadataTask;

    /** Requests for runtime permission in progress. */
    private int pendingPermissionRequest = -1;

    /** The runtime permission is for the sound for this item index. */
    private int pendingItemIndex = -1;

    /** Last bad html uri (if any). */
    volatile String lastBadHtml;

    /** Current toolbar color. */
    private int toolbarColor;

    /** The playlist we're playing. */
    private Playlist playlist;

    /** If not -1, then play this track (index) when connected to audio service. */
    private int autoPlayTrack = -1;

    /** Play the first track once connected. */
    private boolean playFirstOnConnect;

    /** True when the instance is retained across a configuration change. */
    private boolean retainingInstance;

    /** Player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** The one and only toast. */
    private Toast toast = null;

    /** Toolbar's primary color. */
    private int primaryColor = -0x20000001;

    /** Toolbar's secondary color. */
    private int secondaryColor = -0x20000001;

    /** True if we are bound to the audio service. */
    private boolean audioBound = false;

    /** True while a bind to the audio service is requested or active. */
    private boolean bindRequested = false;

    /** Ringtone context menu option. */
    private boolean ringtoneMenuEnabled = false;

    /** Notification sound context menu option. */
    private boolean notificationMenuEnabled = false;

    /** Alarm sound context menu option. */
    private boolean alarmMenuEnabled = false;

    /** Share context menu option. */
    private boolean shareMenuEnabled = true;

    /** Share action in the options menu. */
    private boolean shareActionEnabled = true;

    /** Whether the time view is shown on the next blink. */
    private boolean blinkVisible = false;

    /** Handler for posting to the UI thread. */
    private final Handler handler = new Handler();

    /** Display rotation when created. */
    private int displayRotation = -1;

    /** Build the share text for an item. */
    private String buildTrackDescription(AudioItem audioItem) {
        // The result is always wrapped by the listening_to format string. The description part is
        // the title with optional details in parentheses and an optional URI, or the URI alone
        // when there is no title.
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Details are joined with commas in the order album, artist, year. For example
                // title Song, album A, no artist and year 1999 give Song (A, 1999); only artist B
                // gives Song (B); with none of the three the title stays bare with no parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    String descr = title + " (";
                    if (hasAlbum) {
                        descr = descr + album;
                        if (hasArtist) {
                            descr = descr + ", " + artist;
                        }
                        if (hasYear) {
                            descr = descr + ", " + year;
                        }
                    } else if (hasArtist) {
                        descr = descr + artist;
                        if (hasYear) {
                            descr = descr + ", " + year;
                        }
                    } else if (hasYear) {
                        descr = descr + year;
                    }
                    descr = descr + ")";
                    title = descr;
                }
                // When the item has a shareable URI it is appended after a single space, so the
                // shared text carries both the readable title and the address.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                description = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /** Check the storage permission and set the item's sound, or request the permission. */
    private void handlePermissionAndSet(int requestCode, int itemIndex) {
        // The request code and row index are stored first because the rationale dialog's listener
        // and onRequestPermissionsResult read them back later. Codes 1, 2 and 3 stand for
        // ringtone, notification and alarm sound, matching the context menu group ids.
        this.pendingPermissionRequest = requestCode;
        this.pendingItemIndex = itemIndex;
        boolean doRequest = false;
        // Without WRITE_EXTERNAL_STORAGE the permission is requested and the sound is set later
        // from onRequestPermissionsResult; with it already granted the sound is set straight away
        // in the else branch below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            doRequest = true;
        }
        if (doRequest) {
            // When the system says a rationale should be shown, a confirm dialog explains the need
            // first. OK requests the permission with the saved code; Cancel, any other button or
            // dismissing the dialog clears both pending values so a later result cannot act on a
            // stale row.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257224.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the permission is requested directly; the answer arrives
                // in onRequestPermissionsResult with this requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the sound type is picked from the code and applied now. An
            // unknown code does nothing, and the pending values are cleared in every case.
            switch (requestCode) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /** Ask the user to allow changing system settings. */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Changing a system sound needs the write settings grant, which on Android 6 and later is
        // given on a system settings screen instead of through a runtime permission request. The
        // code and row are stored so onActivityResult can continue with handlePermissionAndSet
        // when the user comes back.
        this.pendingPermissionRequest = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The settings screen is opened for this package with request code
                                // 50; onActivityResult matches that code, rechecks
                                // canWriteSettings and then continues with the storage permission
                                // step for the saved row.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                Radio257224.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /** Show a confirmation dialog with click and cancel listeners. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back presses and outside taps go to the cancel
        // listener instead, so callers pass both listeners to clear their pending state on every
        // way out.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /** Show the play or pause button depending upon audio state for current list. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service reports playing and holds this screen's
        // list; in every other case play shows, so playback from another screen never shows a
        // pause button here. When both views exist exactly one of them is visible.
        boolean showPause = (isPlaying && isCurrentPlaylistPlaying());
        // Button references are looked up on first use and kept, so this also works when called
        // before onCreate has stored them.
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
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** True if the uri differs from the last bad html uri. */
    private boolean isNewErrorHtml(String uri) {
        // A null URI never counts as new; any other URI is new unless it equals lastBadHtml.
        // onPrepareDialog uses this to choose between querying a live stream and showing empty
        // info at once.
        return (uri != null && !uri.equals(this.lastBadHtml));
    }

    /** Show track info dialog. */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The running metadata task and pending item are cleared first, so the wait dialog's
        // cancel listener has nothing left to cancel and onSaveInstanceState stores no fetch in
        // progress. The dialog work is posted to the handler, which was created on the main
        // thread, so it runs on the UI thread whichever thread calls this.
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String title;
                    String shoutcast;
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    // Shoutcast details are shown only for real results; the shared
                    // ShoutcastInfo.empty() object is compared by identity and means no data,
                    // giving just the item title and no shoutcast block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        // A non-empty song title from the stream goes below the item title,
                        // separated by one blank line built from two line separators.
                        if (songTitle.length() > 0) {
                            title = item.title;
                            title = title + lineSeparator + lineSeparator + songTitle;
                        } else {
                            title = item.title;
                        }
                        // Each statistic goes on its own line: online or offline depending on
                        // whether status is non-zero, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    // The fields are filled before showDialog so onPrepareDialog for
                    // DIALOG_TRACK_INFO can render them and onSaveInstanceState can keep them
                    // across rotation. Artist, album and year are set to empty strings, which
                    // hides those three sections, and the scroll position starts at the top.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /** Start an animation to indicate we are updating. */
    private void startRefreshSpinner() {
        // If the options menu has not been created yet there is no refresh item, so the request is
        // remembered in progressWhenReady and onCreateOptionsMenu starts the spinner once the item
        // exists.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /** Update done, stop the spinner. */
    private void stopRefreshSpinner() {
        // The pending flag is cleared even without a menu item, so a menu created later does not
        // start a spinner for work that has already finished.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /** Is this list the one loaded in the audio service? */
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds this screen's list, as judged by isSamePlaylist, whether or
        // not audio is actually playing; false when the service or the playlist is missing. Most
        // UI updates and all player broadcasts are gated on this.
        return (this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /** Connection to the audio player service. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is taken from the binder's serviceRef, giving direct method calls
            // on it from now on; audioBound records the live binding for onStop.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;
            // The controls are refreshed at once so time, title and buttons match a service that
            // may already be playing this list.
            updatePlaybackView();
            // A service that is paused on this list starts the blinking time display again, since
            // onStop stopped it.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this list, the service's copy replaces ours
                    // so the current index and player state come from the player, and the adapter
                    // is switched to that same object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same playerType value 3 and a disabled auto start are applied
                        // wherever this class hands a playlist to the service.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours, so later play
                    // commands refer to rows of this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A pending auto-play track from the launching intent takes priority over
                // play-first; both are cleared after use so the request fires only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
        }

        /** Called when the connection with the service is disconnected unexpectedly */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only audioBound is reset here.
            audioBound = false;
        }
    };

    /** The cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /** Service has been connected. */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the service is switched to the shared audio_cache.dat store and
            // requestMergeAndDelete is called with this screen's own cache file name, so the rows
            // read their download records from the shared store.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio257224_cache.dat");
        }

        /** Called when the connection with the service is disconnected unexpectedly. */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again, and keeps onStop from
            // unbinding a connection that is already gone.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /** Make the time view blink. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            // Each run applies blinkVisible and then inverts it, so successive runs alternate the
            // time view between visible and invisible. BlinkTimer schedules the runs; it is
            // started on Paused and stopped on Preparing, Playing, Stopped and in onStop, each
            // stop followed by making the view visible.
            @Override
            public void run() {
                if (Radio257224.this.timeCurrentView != null) {
                    Radio257224.this.timeCurrentView
                            .setVisibility(Radio257224.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Radio257224.this.blinkVisible = !Radio257224.this.blinkVisible;
                }
            }
    });

    /** (re)display the playback time as text. */
    private void setCurrentTimeText(String text) {
        // The time view is looked up on first use and kept until onStop; nothing happens when the
        // layout has no such view.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /** Make the playback view display the current playback time and track title. */
    private void updatePlaybackView() {
        // Nothing changes unless the service holds this list, so another screen's playback never
        // overwrites these controls.
        if (this.audioService != null && isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                // The title is only written when the title view reference is null, which
                // playTrackAt and onStop force; that refreshes the now-playing text after a new
                // track or a restart without rewriting it on every progress update.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPos = this.audioService.getPosition();
                // A position of -1 is shown as 0:00; any other value is formatted by
                // TimeFormatter.
                if (currentPos != -1) {
                    String positionText = TimeFormatter.format(currentPos);
                    setCurrentTimeText(positionText);
                } else {
                    setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        // Earlier posts of progressUpdater are removed from both views before one
                        // new post, so repeated calls never stack several one-second update loops.
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        if (this.seekBar != null) {
                            this.seekBar.removeCallbacks(this.progressUpdater);
                        }
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
            } else {
                // With no track loaded the time reads 0:00 but the buttons are still updated
                // below.
                setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /** Update current time and, if available, seek bar position. */
    private Runnable progressUpdater = new Runnable() {
        // Runs about once a second while playing. It reschedules itself only while isPlaying is
        // true, so the loop ends on its own when playback pauses or stops, and updatePlaybackView
        // starts it again when playback resumes or the screen returns.
        @Override
        public final void run() {
            if (Radio257224.this.audioService != null) {
                if (Radio257224.this.seekBar != null) {
                    int currentPos = Radio257224.this.audioService.getPosition();
                    if (currentPos != -1) {
                        Radio257224.this.seekBar.setProgress(currentPos);
                        String positionText = TimeFormatter.format(currentPos);
                        setCurrentTimeText(positionText);
                    } else {
                        // A position of -1 is passed to the seek bar unchanged, while the time
                        // text shows 0:00.
                        Radio257224.this.seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    if (Radio257224.this.audioService.isPlaying()) {
                        // The next tick is posted on the seek bar when one exists, otherwise on
                        // the time view; updatePlaybackView and onStop remove pending ticks from
                        // both views.
                        Radio257224.this.seekBar.postDelayed(Radio257224.this.progressUpdater, 1000L);
                    }
                } else {
                    int currentPos = Radio257224.this.audioService.getPosition();
                    if (currentPos != -1) {
                        String positionText = TimeFormatter.format(currentPos);
                        setCurrentTimeText(positionText);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (Radio257224.this.audioService.isPlaying()) {
                        Radio257224.this.timeCurrentView.postDelayed(Radio257224.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Tell a service that the playlist must be saved. */
    private void savePlaylistToFile() {
        // The playlist is handed to the manager through its static setLoadedPlaylist holder rather
        // than inside the intent; the SAVE action then writes it to the same JSON file that
        // requestPlaylistLoad reads.
        Intent intent =
                new Intent("com.lanlevan.podcast.Radio257224.PlaylistManager.action.SAVE", null, this,
                        Radio257224_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257224_playlist.json");
        Radio257224_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /** Set whether the current playlist is shuffled/sequential and remember it. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // The mode is written to this list, to the service's current list and to preferences, so
        // playback changes at once and getPlaylistModeSetting returns the choice after a restart
        // or reload.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty text skips the message; the options menu passes null, the shuffle
        // indicator passes a status text.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /** Show a toast message (replaces the one any already showing). */
    private void showToast(String msg) {
        // One Toast object is created once and reused, so a new message replaces the one on screen
        // instead of queueing behind it.
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /** Set the repeat mode in the service and playlist and remember it. */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Unlike shuffle, the service's mode is set through its setRepeatMode method rather than
        // on its playlist object; this list's mode and the REPEAT_MODE preference are updated as
        // well.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /** True if we may change system settings. */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); before that the write settings
        // permission is granted at install, so true is returned.
        boolean writePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writePermission = Settings.System.canWrite(this);
        }
        return writePermission;
    }

    /** Get the sound's user-facing name. */
    private String getSoundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so every caller here passes TYPE_ALARM, TYPE_NOTIFICATION or
        // TYPE_RINGTONE.
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /** Set the item as ringtone, notification or alarm sound. */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid row, item not a
        // live stream, and for ringtones a device with telephony. Each failure shows a long toast
        // and stops; only when all pass is SetRingtoneService started with the item, the playlist
        // folder and the sound type.
        if (isExternalStorageReady()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live stream items are refused with a message that names the sound type, for
                    // example ringtone or alarm sound.
                    if (item.type.isLiveStream()) {
                        String failMessage =
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String failMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        setIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String failMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Remember in our instance field and update the track title view's text. */
    private void setTrackTitle(String title) {
        // statusText keeps the text so onSaveInstanceState can store it and the Stopped and
        // NOW_PLAYING_TEXT_CHANGED handling can compare it with the no_track string.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /** True if external storage is mounted. */
    private static boolean isExternalStorageReady() {
        // Only the MEDIA_MOUNTED state counts; read-only mounts and removed or unmounted media
        // return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True if this phone supports telephony commands. */
    private boolean hasTelephony() {
        // A device reporting PHONE_TYPE_NONE has no telephony; when no TelephonyManager is
        // returned the device is treated as having telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Play the specified item from the current list. */
    private void playTrackAt(int index) {
        // The list's current index is moved first, so the rows and a later save reflect the chosen
        // track even when the service is not connected yet.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, which refreshPlaylistView gave this list; with no
            // adapter, no item or no connected service nothing is started.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            // The service is handed this list before the play intent, so the TRACK_INDEX extra
            // refers to a row of this list.
            audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent =
                    new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
            // Starting the service with its play action keeps it running apart from the binding,
            // which onStop ends; the track index travels as an extra.
            startService(intent);
            // Nulling the title view makes the next updatePlaybackView look it up again and write
            // the new now-playing text.
            this.trackTitleView = null;
            // Without a binding the same intent is used to bind, and onServiceConnected then
            // refreshes the controls; with a binding they are refreshed now.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackView();
            }
        }
    }

    /** Hand a loaded playlist to the audio service, keeping its current track and state. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Used when a reloaded or expanded playlist replaces ours: the new list takes over the
        // service's current track and player state and then becomes the service's playlist, so
        // playback carries on with the fresh list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match ours, the current index is carried over
                // only if the service list is the same playlist as the new one; for a different
                // playlist the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service list's current index is -1 or points at a different item than
                    // the one playing, the playing item is searched in the new list, first by item
                    // and then by URI; no playing item or no match leaves -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, whether or not
                // an index was carried over.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /** Save track info and UI state. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The in-flight metadata item is saved so it survives rotation; onCreate counts a saved
        // item as a track info request and loads an expandable playlist with age 0. All track info
        // texts, the title text and the refresh flags are saved too.
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while track info is showing;
        // otherwise no value is stored and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrolled = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrolled != null) {
                this.trackInfoScrollY = scrolled.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /** Remember that the instance is retained across a configuration change. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set only here, during a configuration change, and onPause resets it on the
        // next pause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Support a permission request for one of our item selection operations. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match those used by handlePermissionAndSet: a grant runs setItemAsSound
        // with the saved row, while a denial or an empty result from a cancelled request does
        // nothing. The pending values are cleared for every code, including ones passed to the
        // superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /** Continue a pending sound request after returning from the write settings screen. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write settings screen opened by requestWriteSettingsPermission. The
        // result code is not used; canWriteSettings is checked instead. With the grant the flow
        // goes on to the storage permission step for the saved row, otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1) {
                    handlePermissionAndSet(this.pendingPermissionRequest, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Handle a tap/click to play (or replay) an item. */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other index plays that row through playTrackAt.
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /** Restore our info about which activity this is and which view to return to when rotating, etc. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Build the context menu for a playlist row. */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each option's group id names the action (6 track info, 1 ringtone, 2 notification sound,
        // 3 alarm sound, 4 share) and its item id carries the row index; onContextItemSelected
        // reads both back. Rows outside the list get no options.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option also needs telephony, the same condition setItemAsSound checks
            // before setting a ringtone.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /** Handle an item selection in a context menu. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index put there by onCreateItemContextMenu; -1 marks an item that
        // carries no row and goes to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        boolean passToSuper = false;
        boolean refreshList = false;
        AudioItem audioItem = null;
        // Groups 1 to 6 are the options built above; groups 11 to 19 handle download with
        // autoplay, download, cancel, play, pause, stop, progress reset and cache delete for the
        // row. Any other group goes to the superclass; every handled group returns true, even when
        // its conditions stop it from acting.
        switch (menuItem.getGroupId()) {
            case 1: {
                // Each sound option rechecks its enabled flag, then needs the write settings grant
                // before the storage permission step runs.
                if (!this.ringtoneMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    handlePermissionAndSet(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
            case 2: {
                if (!this.notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    handlePermissionAndSet(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
            case 3: {
                if (!this.alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    handlePermissionAndSet(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
            case 4: {
                if (!this.shareMenuEnabled) {
                    break;
                }
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // The chosen row gets the same text as buildTrackDescription; an empty
                        // description falls back to the app name, and the text is sent as a plain
                        // text ACTION_SEND intent.
                        String description = this.buildTrackDescription(audioItem);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, this.appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
            case 6: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showing the wait dialog, because
                        // onPrepareDialog reads trackInfoItem to start the metadata fetch.
                        this.trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
            }
            break;
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                audioItem = this.playlist.getItem(index);
                // Download with autoplay applies only to downloadable items that are not live
                // streams.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent below gets its own request code from RequestCodes.next().
                int serviceRequestCode = RequestCodes.next();
                Playlist pl = this.playlist;
                String title = audioItem.title;
                // This play intent is what the cache is given to fire after the download; it
                // carries the track index, player type 3, playlist id, the manager's action prefix
                // and the title when there is one.
                intent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                if (pl != null) {
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", pl.id);
                }
                String actionPrefix = Radio257224_PlaylistManager.getActionPrefix();
                intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                }
                // A LOAD intent for this screen's playlist file is wrapped in a PendingIntent and
                // attached to the play intent as an extra.
                Intent loadIntent = Radio257224_PlaylistManager.createLoadIntent(this, "Radio257224_playlist.json");
                int requestCode = RequestCodes.next();
                PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
                intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                PendingIntent autoPlayIntent = PendingIntent.getService(this, serviceRequestCode, intent, 0);
                if (autoPlayIntent != null) {
                    // With a bound cache service the download is queued directly with the autoplay
                    // intent; otherwise the same request goes out as a DOWNLOAD intent to
                    // AudioCacheService with autoplay set.
                    if (this.cacheService != null) {
                        this.cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                    } else {
                        String path = audioItem.uri;
                        Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", path);
                        downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                    }
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                audioItem = this.playlist.getItem(index);
                // A plain download without autoplay, for downloadable non-live items; the bound
                // cache service is used when present, else a DOWNLOAD intent with autoplay false.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (this.cacheService != null) {
                        this.cacheService.startDownload(audioItem.uri);
                    } else {
                        String path = audioItem.uri;
                        intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", path);
                        intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
            case 13: {
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                if (this.playlist == null || this.cacheService == null) {
                    break;
                }
                audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    this.cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
            // Groups 14 and 15 both play the row, the same as tapping it.
            case 14:
            case 15: {
                this.playTrackAt(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;
            case 16: {
                // Pause and stop are sent only when the service holds this list and the row is
                // its current track.
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent =
                            new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: {
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent =
                            new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 18: {
                // Resetting progress: when the row is the service's current track of this list,
                // the player position is reset as well; for any other row only the cache record's
                // progress is set to 0. The rows are redrawn when the player was reset or a cache
                // record changed.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        // When this list is loaded, the track goes back to its start as well as
                        // the progress being reset to 0.
                        this.audioService.resetPosition();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                        }
                        refreshList = true;
                    } else {
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                            refreshList = true;
                        }
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    // With a bound cache service its deleteCache is called; otherwise a DELETE
                    // intent with the item URI is sent to AudioCacheService.
                    if (this.cacheService != null) {
                        this.cacheService.deleteCache(audioItem.uri);
                    } else {
                        String path = audioItem.uri;
                        intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", path);
                        startService(intent);
                    }
                }
            }
            break;
            default:
                passToSuper = true;
                break;
        }
        if (passToSuper) {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /** Nothing to do when the user leaves. */
    @Override
    protected void onUserLeaveHint() {
    }

    /** Initialize the contents of the Activity's standard options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with an icon when sharing is enabled and removed
        // otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist needs refreshing; its reference is what
        // startRefreshSpinner expands, and a spinner requested before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Handle options menu selections. */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items set reallyHandled to consume the event. Repeat items do so only with a playlist;
        // the shuffle items apply the mode but still pass the event on to the superclass.
        Playlist.ShuffleMode shuffleMode;
        boolean reallyHandled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                reallyHandled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                this.saveScrollPosition();
                this.expandPlaylistResources();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
            }
            reallyHandled = true;
            break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    reallyHandled = true;
                } else {
                    reallyHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    reallyHandled = true;
                } else {
                    reallyHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    reallyHandled = true;
                } else {
                    reallyHandled = false;
                }
                break;
            case R.id.share: {
                String description = "";
                // The text comes from the service's current track first, for whatever list it
                // plays. Next comes our list's current item. Last comes the station name. A title
                // equal to the no_track text is ignored. An item with a web address adds it after
                // a space.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    description = this.buildTrackDescription(audioItem);
                }
                // With neither a service track nor a current item of this list, the shared text
                // names the app instead.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppUtils.getAppName(this, this.appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
            }
            return true;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                reallyHandled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                reallyHandled = false;
                break;
            // Stop is sent to whatever the service is playing, not only to this list.
            case R.id.stop:
                reallyHandled = true;
                if (this.audioService != null) {
                    Intent intent =
                            new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }

        if (reallyHandled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /** Prepare the options menu. */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** Prepare to show a dialog for the given id. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Preparing the wait dialog starts the metadata fetch for trackInfoItem. The tasks are
        // given callback objects built with this activity and the item, and the failure paths here
        // call showTrackInfo, which removes the wait dialog and shows DIALOG_TRACK_INFO.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO_WAIT:
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    // Live streams are queried with StreamInfoTask unless the URI equals
                    // lastBadHtml, in which case empty info is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (this.isNewErrorHtml(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            StreamInfoTask.ResultListener callback = new Radio257224ResultListener(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            this.metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = audioItem;
                        TrackInfoCallback callback = new Radio257224TrackInfoCallback(this, audioItem);
                        // Asset items are read from the app's assets with AssetInfoTask. A
                        // non-empty playlist folder is joined with a slash, so folder music and
                        // uri a.mp3 open music/a.mp3.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.metadataTask = assetTask;
                            try {
                                String url = audioItem.uri;
                                if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                    url = this.playlist.folder + "/" + url;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ie) {
                                ie.printStackTrace();
                                this.metadataTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Every other item is fetched by URI with RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            this.metadataTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the wait dialog is removed on the next pass through
                    // the handler.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                            }
                        });
                    }
                }
                break;
            // Each optional section (artist, album, year, shoutcast, description) shows its
            // heading, divider and text only when its field is non-empty, and all three views are
            // hidden otherwise, so a field set to an empty string hides its block.
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String infoTitle;
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            infoTitle = this.trackInfoTitle;
                        } else {
                            // A missing or empty title is replaced by the track_has_no_title text,
                            // so the title line is never blank.
                            infoTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(infoTitle);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is posted to the scroll view, so it is
                            // applied after the new description text has been laid out.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio257224.this.trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Ids of the two managed dialogs; onCreateDialog builds each dialog and onPrepareDialog fills
     * it before it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /** Create the track info and please wait dialogs. */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                this.trackInfoView =
                        LayoutInflater.from(Radio257224.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                // OK and cancel both clear showingTrackInfo, so the scroll offset
                                // is no longer saved and the sections are not refilled.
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
            case DIALOG_TRACK_INFO_WAIT:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog cancels a running fetch and clears its item;
                        // removeDialog drops the dialog so the next request builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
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

    /** Set up views, restore state and load the playlist. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        super.setToolbarTitle(R.string.Radio257224_activity_title);
        // The control bar is a ViewStub filled with radio_controls; with NO_ID as inflated id the
        // inflated root keeps its own id, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are looked up once and wired to onClick.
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
        // recyclerView is used without a null check, so the layout set by setContentView must
        // contain the recycler id.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip relayouts when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean showInfo;
        // Restored state brings back the track info fields, the title text and the refresh flags;
        // a saved in-flight item also counts as showing info.
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showInfo = false;
        }
        Intent intent = getIntent();
        // Auto play is read from the launching intent only on a fresh start, so a restore after
        // rotation does not replay it.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnConnect = false;
        // When the manager is not busy, an expandable playlist is requested from it, while a fixed
        // one is built here from the resource arrays and shown at once. When the manager is busy,
        // only the flags are set and the list arrives by broadcast.
        if (!Radio257224_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257224_track_types,
                    R.array.Radio257224_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long playlistAge = 86400000L;
                if (showingTrackInfo || showInfo) {
                    // Restoring track info asks for age 0.
                    playlistAge = 0L;
                }
                requestPlaylistLoad(playlistAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The id is the same one expandPlaylistResources uses for the expanded list.
                playlistBuilder.id = "Radio257224/radio_playlist_964184_650123_257224";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio257224_track_files,
                        R.array.Radio257224_track_titles,
                        R.array.Radio257224_track_descriptions,
                        R.array.Radio257224_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistModeSetting();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                // The fixed list is shown immediately; a bound service may then auto play from it
                // in refreshPlaylistView.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257224_track_types,
                        R.array.Radio257224_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running keeps the spinner going across the restart.
            if (Radio257224_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means no title color yet, so applyToolbarColors takes it from the toolbar theme.
        applyToolbarColors(-1);
    }

    /** Attach the content ad once delayed ads load. */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Cancel the metadata task and drop references. */
    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled so it does not call back into a destroyed
        // activity's dialogs.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Save the list position when leaving. */
    @Override
    public void onPause() {
        // The scroll position and player state are saved on every pause; retainingInstance is
        // reset here.
        super.onPause();
        saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /** Reload or expand an expandable playlist depending on its state. */
    @Override
    protected void onRestart() {
        // For expandable lists an EXPANDED status starts a new expansion, a SAVED status starts a
        // load with a 24 hour limit, and any other status leaves the list as it is.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257224_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /** Handle playback button clicks. */
    @Override
    public void onClick(View button) {
        // Play hands the service this list and plays its current index, or 0 without a list; pause
        // and stop go to whatever the service is playing.
        if (button != null) {
            int id = button.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this list; otherwise
                // they just move this list's current index and redraw the rows.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator flips the stored setting between SEQUENTIAL and SHUFFLE
                // and shows a toast with the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                String status = getString(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, status);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
                // starts from OFF, so the first tap gives ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                }
                String status = null;
                switch (repeatMode) {
                    case ONE_TRACK:
                        status = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, status);
                        break;
                    case ALL_TRACKS:
                        status = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, status);
                        break;
                    case OFF:
                        status = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, status);
                         break;
                }
            }
        }
    }

    /** Receive status broadcasts from audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this screen's list, so the controls here
         * only follow their own playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button early, stops the blink with the time
                    // visible and resets the seek bar and time to zero.
                    case Preparing:
                        if (Radio257224.this.audioService != null) {
                            setTrackTitle(Radio257224.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (Radio257224.this.blinkTimer != null) {
                            if (Radio257224.this.timeCurrentView != null) {
                                Radio257224.this.blinkTimer.stop();
                                Radio257224.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Radio257224.this.seekBar != null) {
                            Radio257224.this.seekBar.setProgress(0);
                        }
                        Radio257224.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackView();
                        updatePlayPauseButtons(true);
                        if (Radio257224.this.blinkTimer != null) {
                            if (Radio257224.this.timeCurrentView != null) {
                                Radio257224.this.blinkTimer.stop();
                                Radio257224.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Radio257224.this.blinkTimer != null) {
                            Radio257224.this.blinkTimer.start();
                        }
                        break;
                    // Stopped resets the seek bar and time, shows play, stops the blink and blanks
                    // the title unless it already shows the no_track text.
                    case Stopped:
                        if (Radio257224.this.seekBar == null) {
                            Radio257224.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio257224.this.seekBar != null) {
                            Radio257224.this.seekBar.setProgress(0);
                        }
                        Radio257224.this.setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (Radio257224.this.blinkTimer != null) {
                            if (Radio257224.this.timeCurrentView != null) {
                                Radio257224.this.blinkTimer.stop();
                                Radio257224.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Radio257224.this.statusText != null && !Radio257224.this.statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new player state.
                RecyclerView.Adapter adapter = Radio257224.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows the reported seek position, and the seek bar too when one
                // has been found.
                if (Radio257224.this.seekBar == null) {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    Radio257224.this
                            .setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    Radio257224.this.seekBar.setProgress(seekPosition);
                    Radio257224.this
                            .setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; while the player is stopped, a real text is
                // blanked unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (Radio257224.this.audioService != null &&
                        Radio257224.this.audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (Radio257224.this.statusText != null && !Radio257224.this.statusText
                            .equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
                /* Nothing to do. */
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Receives audio cache service broadcasts. */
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
     * Receive status broadcasts from ringtone sound setter service.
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

    /** Receive status broadcasts from playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both take the manager's loaded playlist, set repeat OFF and the
            // stored shuffle mode, sync it into the service and show it. LOADED also saves it back
            // and refreshes the controls; EXPANDED stops the spinner even when nothing was loaded.
            String action = intent.getAction();
            boolean useLoaded = false;
            if ("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // useLoaded is computed before the playlist is replaced, so it compares the
                // service list with the old list: the new list goes to the service when the
                // service has none or holds the same playlist.
                useLoaded = (Radio257224.this.audioService != null &&
                        (Radio257224.this.audioService.getPlaylist() == null
                                || Radio257224.this.audioService.getPlaylist().isSamePlaylist(Radio257224.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                Playlist loaded = Radio257224_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio257224.this.playlist = loaded;
                    Radio257224.this.playlist.repeatMode = repeatMode;
                    Radio257224.this.playlist.shuffleMode = shuffleMode;
                    Radio257224.this.syncServicePlaylist(Radio257224.this.playlist);
                    Radio257224.this.refreshPlaylistView();
                    Radio257224.this.savePlaylistToFile();
                    if (useLoaded) {
                        Radio257224.this.audioService.setPlaylist(Radio257224.this.playlist);
                        Radio257224.this.audioService.playerType = 3;
                    }
                    updatePlaybackView();
                    if (Radio257224.this.audioService != null && isCurrentPlaylistPlaying()) {
                        if (Radio257224.this.audioService.getState() == AudioService.PlayerState.Paused) {
                            if (Radio257224.this.blinkTimer != null) {
                                Radio257224.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                Radio257224.this.expandPlaylistResources();
            } else if ("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                useLoaded = (Radio257224.this.audioService != null
                        && (Radio257224.this.audioService.getPlaylist() == null
                        || Radio257224.this.audioService.getPlaylist().isSamePlaylist(Radio257224.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                Playlist loaded = Radio257224_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio257224.this.playlist = loaded;
                    Radio257224.this.playlist.repeatMode = repeatMode;
                    Radio257224.this.playlist.shuffleMode = shuffleMode;
                    Radio257224.this.syncServicePlaylist(Radio257224.this.playlist);
                    Radio257224.this.refreshPlaylistView();
                    if (useLoaded) {
                        Radio257224.this.audioService.setPlaylist(Radio257224.this.playlist);
                        Radio257224.this.audioService.playerType = 3;
                    }
                }
                Radio257224.this.stopRefreshSpinner();
            } else if ("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* Nothing to do. */
            } else if ("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is handled, by stopping the spinner; the status string must
                // be a PlaylistStatus name or valueOf throws.
                String statusCode = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio257224.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Syncs cache item states with the playlist and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads radio's playlist and services on a worker thread and updates cache
         * records; onPostExecute redraws the rows on the main thread only when a record changed
         * and the task was not cancelled.
         */
        Radio257224 radio;

        /** Run operations in seperate task. */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean stateChanged = false;
            if (radio.playlist != null && radio.cacheService != null) {
                boolean isNetConnected = NetworkState.isConnected();
                if (radio.audioService != null) {
                    // Rows are compared with the service's current item only when the service
                    // holds this list; otherwise each row is compared with AudioItem.empty().
                    boolean isCurrentList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentList) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = radio.playlist.size();
                    // The loop checks isCancelled on each row, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (radio.cacheService.isCached(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                // A saved entry stays saved only while its cached file still
                                // exists.
                                if (cacheItem.saved) {
                                    boolean keepSaved = false;
                                    if (radio.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file =
                                                new File(radio.cacheService.getCachedFilePath(cacheItem.fileName));
                                        keepSaved = file.exists();
                                    } else {
                                        keepSaved = false;
                                    }
                                    if (!keepSaved) {
                                        radio.cacheService.setItemSaved(url, false);
                                        stateChanged = true;
                                    }
                                } else {
                                    // A finished download becomes saved when its file is present.
                                    // Otherwise it is reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepSaved = false;
                                        if (radio.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File file =
                                                    new File(radio.cacheService.getCachedFilePath(cacheItem.fileName));
                                            keepSaved = file.exists();
                                        } else {
                                            keepSaved = false;
                                        }
                                        if (keepSaved) {
                                            radio.cacheService.setItemSaved(url, true);
                                        } else {
                                            radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        stateChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only with a network connection, and only
                                // for downloadable items that are not live streams.
                                if (isNetConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        !isCurrentList) {
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        isCurrentList) {
                                    if (!isCurrentItem) {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        stateChanged = true;
                                    }
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as
                            // set above.
                            if (isCurrentList && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    stateChanged = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the saved-file checks run, and playback states
                    // are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.cacheService.isCached(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    boolean keepSaved = false;
                                    if (radio.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file =
                                                new File(radio.cacheService.getCachedFilePath(cacheItem.fileName));
                                        keepSaved = file.exists();
                                    } else {
                                        keepSaved = false;
                                    }
                                    if (!keepSaved) {
                                        radio.cacheService.setItemSaved(url, false);
                                        stateChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepSaved = false;
                                        if (radio.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File file =
                                                    new File(radio.cacheService.getCachedFilePath(cacheItem.fileName));
                                            keepSaved = file.exists();
                                        } else {
                                            keepSaved = false;
                                        }
                                        if (keepSaved) {
                                            radio.cacheService.setItemSaved(url, true);
                                        } else {
                                            radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
            }
            return stateChanged;
        }

        @Override
        protected final void onPostExecute(Object isChangedObj) {
            // The Boolean returned by doInBackground is unboxed here.
            Boolean changed = (Boolean) isChangedObj;
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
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

    /** Ask the playlist manager to expand the playlist resources. */
    private void expandPlaylistResources() {
        // A playlist with this screen's id, source, modes and owner but no tracks added is put in
        // the manager's static holder. The EXPAND action gets the resource array ids to fill it
        // from and saves it to the JSON file afterwards; the result arrives as PLAYLIST_EXPANDED
        // or ERROR, and the spinner runs until then.
        Intent intent =
                new Intent("com.lanlevan.podcast.Radio257224.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio257224_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio257224/radio_playlist_964184_650123_257224";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = Radio257224.this.getPlaylistModeSetting();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        Radio257224_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257224_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257224_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257224_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257224_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257224_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /** Show the playlist in the list and auto play if requested. */
    private void refreshPlaylistView() {
        // The adapter is created once and later only given new playlists, so the recycler keeps
        // its adapter and listeners across reloads.
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this, this, this.playlist,
                    R.layout.audio_list_row_radio257224);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        // Auto play and play-first need both a list and a connected service; otherwise
        // onServiceConnected handles them once the binding is made.
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto play runs only if the service is stopped, or paused on another list.
                // Either way the request is used up.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
                    playTrackAt(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
                this.playFirstOnConnect = false;
            } else if (this.playFirstOnConnect) {
                boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
                this.playFirstOnConnect = false;
            }
        }
    }

    /** Bind to the audio service and register receivers. */
    @Override
    public void onStart() {
        // Binding is requested once: bindRequested blocks a second bind while the first is
        // pending, and onStop clears both flags after unbinding.
        super.onStart();
        // The player type preference is read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when onStop has cleared it, so a start
        // without a stop does not register twice.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Radio257224.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lanlevan.podcast.Radio257224.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Radio257224.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!this.cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new Radio257224.AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        // The controls are refreshed for a service that is already connected; a new binding
        // refreshes them again from onServiceConnected.
        updatePlaybackView();
    }

    /** Save an expandable playlist, unbind from the audio service and unregister receivers. */
    @Override
    public void onStop() {
        // An expandable list is saved unless the manager is already saving or expanding it.
        super.onStop();
        if (this.playlistExpandable && !Radio257224_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // The cache sync task is cancelled so it stops touching services that are about to be
        // unbound.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.audioBound) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.bindRequested = false;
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
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The progress updater and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Cached view references are dropped so the next updates look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /** Set new toolbar colors. */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int textTitleColor) {
        // -1 means no new toolbar color; otherwise the control bar is painted with it. The title
        // color is passed on, where -1 means take it from the theme.
        if (newToolbarColor != -1) {
            this.toolbarColor = newToolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarColors(textTitleColor);
    }

    /** Apply new toolbar colors. */
    private void applyToolbarColors(int textTitleColor) {
        // When the toolbar theme cannot be resolved (themeId 0), primaryColor keeps its earlier
        // value.
        if (textTitleColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeId);
                textTitleColor = ThemeUtils.getTextColor(themeContext);
                this.primaryColor = textTitleColor;
            }
        } else {
            this.primaryColor = textTitleColor;
        }
        // secondaryColor starts equal to primaryColor and becomes the theme's accent color when a
        // toolbar theme exists.
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeId);
                this.secondaryColor = ThemeUtils.getAccentColor(themeContext, this.primaryColor);
        }
        // Play, pause, stop, the title and the time text all take the primary color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** No custom window color handling. */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** This is not a detail activity. */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the parent activity can be reached. */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /** Checks whether the parent activity is reachable. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Array of activity names in this flavor. */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Analytics event name. */
    private static String getAnalyticsEvent() {
        // Returns the lowercased type name with _event appended, which gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /** Return this activity's name for analytics tracking. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257224_activity_title);
    }

    /** Return this application's type. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /** Use the audio main layout. */
    @Override
    protected void setContentView() {
        // The base class calls this to set the layout; onCreate then looks up the recycler, the
        // control stub and the content ad layout by id in it.
        setContentView(R.layout.audio_main);
    }

}
