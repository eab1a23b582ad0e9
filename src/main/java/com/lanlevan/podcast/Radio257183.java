/*
 * Runs a radio playlist screen: tracks in a RecyclerView, playback controls, a per-track context
 * menu and a track-info dialog. Playback goes through a bound AudioService and downloads through a
 * bound AudioCacheService. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes all of it. The playlist is either built from resource arrays in
 * onCreate or loaded, expanded and saved by Radio257183_PlaylistManager; that result arrives by
 * broadcast and replaces the playlist field the controls and menus read. Ringtone, notification
 * and alarm actions pass a write-settings check and a storage permission request before
 * SetRingtoneService is started.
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
 * The activity plays three listener roles. It handles its own control buttons, and
 * refreshPlaylistView passes it three times to the PlaylistAdapter constructor, so row clicks and
 * row context menus come back here as well.
 */
public class Radio257183 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this screen. isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean flagEnabled = true;

    /**
     * Holds the refresh menu item only while needRefreshAction is true. onCreateOptionsMenu sets
     * it and otherwise clears it, and the refresh animation helpers expand or collapse it when it
     * is non-null.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu then
     * starts the animation once the refresh item has been found. The flag is also saved and
     * restored with the instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Background colour taken from the toolbar swatch. onToolbarSwatchReady applies it to the
     * music controls container.
     */
    private int toolbarColor;
    /**
     * -1 means the app name resource id has not been read yet; onCreate reads it.
     */
    int appNameResId = -1;

    /**
     * The playlist shown in the list. It can be replaced in three ways: by the service's own
     * instance when onServiceConnected finds the same playlist, by the manager's result in the
     * playlist broadcasts, or by a build from resources in onCreate.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index waiting for a ringtone-type action while permissions are requested; -1 means
     * none. It pairs with pendingPermissionType, and both are reset to -1 once the request is
     * granted, refused or cancelled.
     */
    private int pendingItemIndex = -1;
    /**
     * Holds one of RINGTONE_SUBMENU, NOTIFICATION_SUBMENU or ALARM_SUBMENU. The same value is used
     * as the storage permission request code, which is how onRequestPermissionsResult knows which
     * sound type to set.
     */
    private int pendingPermissionType = -1;

    /**
     * Starts as STREAM but is overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Colours are ARGB. 0xDFFFFFFF is white with alpha 0xDF, which is 223 of 255.
     * applyToolbarColor replaces both values from the toolbar theme or from the swatch.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int derivedToolbarColor = 0xDFFFFFFF;

    /**
     * 86,400,000 ms is 24 hours (86,400,000 / 1000 / 3600 = 24). It is passed as the maximum age
     * in LOAD requests to the playlist manager.
     */
    private static final long CACHE_REFRESH_MS = 86400000;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids for the legacy managed dialogs: showDialog picks one, onCreateDialog builds it and
     * onPrepareDialog fills or starts it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding covers the gap between
     * bindService and that callback, so onStart does not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared when it disconnects or is unbound in onStop.
     * While the reference is null, cache actions fall back to starting AudioCacheService with an
     * intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It decides whether onCreate loads through the manager and whether onRestart and onStop
     * reload or save.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string by the service receiver.
     */
    private String statusText;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * read only on a fresh launch and consumed once, by whichever of refreshPlaylistView or
     * onServiceConnected first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Flipped on each blinker tick, so the current-time text alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation read in onCreate; -1 until then or when no default display is returned.
     */
    private int rotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean configRetained;
    /**
     * onStop cancels this task if one is set and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // components for metadata (track info) display
    private final Handler handler = new Handler();
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled, in
     * onDestroy and in cancelTrackInfoLookup, and cleared when a result, error or cancellation
     * arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so that a recreated
     * activity still knows which track the progress dialog belongs to.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track-info dialog is up. The OK button and cancel both clear it, and onCreate
     * uses it to pass a maximum age of 0 instead of 24 hours to loadPlaylist.
     */
    boolean showingTrackInfo;
    private CacheBinding cacheStatus;
    /**
     * Cached lazily. playTrack and onStop null it, because updatePlaybackUi writes the title only
     * when this reference is null, so clearing it forces the next refresh to show the service's
     * now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Each tick toggles the current-time view between visible and invisible. The Paused broadcast
     * and service reconnects start it. Preparing, Playing and Stopped stop it and force the view
     * visible again, so the text is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // track metadata (track info) display
    private View trackInfoView;
    /**
     * Texts shown in the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them
     * and onSaveInstanceState stores each one, so an open dialog keeps its content across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured on save and reapplied by a
     * posted scrollTo after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Volatile because it may be touched off the main thread. isUnseenTrackInfo skips the stream
     * lookup for a URL equal to it.
     */
    volatile String lastBadHtml;

    // current views
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. The progress loop is posted on it when no seek bar
     * is known.
     */
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Returns "radio_event": the lower-cased prefix followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. For example, title
     * "Song", artist "A", no album and year "1999" gives "Song (A, 1999)", followed by a space and
     * the URI when the item has a shareable URI. A null item formats an empty title into the
     * string.
     */
    private String describeNowPlaying(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty. Present parts are joined with ", " in the order artist, album, year.
                if (haveArtist || haveAlbum || haveYear) {
                    String extraInfo = title + " (";
                    if (haveArtist) {
                        extraInfo += artist;
                        if (haveAlbum) {
                            extraInfo += ", " + album;
                        }
                        if (haveYear) {
                            extraInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        extraInfo += album;
                        if (haveYear) {
                            extraInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        extraInfo += year;
                    }
                    extraInfo += ")";
                    title = extraInfo;
                }
                // The URI is appended even when no extra info was added, so "Song" with a
                // shareable URI becomes "Song " plus the URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackTitle = title;
            } else {
                // With no title the URI stands in for it; if the URI is empty too, the formatted
                // string gets an empty title.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as a row with no adapter position, are ignored before anything is
        // played.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The menu item's group id encodes the action and its item id carries the track index.
        // That is how onContextItemSelected recovers both without keeping any state.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        // A null item still gets a generic header and the sound and share actions, but no
        // track-info entry.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_OPTION, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry appears only on devices with a phone radio, matching the check
        // setRingtone makes for TYPE_RINGTONE.
        if (ringtoneEnabled) {
            if (hasTelephony())
                menu.add(RINGTONE_SUBMENU, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_SUBMENU, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_SUBMENU, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_SUBMENU, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids for the context menu actions. RINGTONE_SUBMENU, NOTIFICATION_SUBMENU and
     * ALARM_SUBMENU also serve as permission request codes and as pendingPermissionType values, so
     * changing them changes the permission flow too.
     */
    private static final int DOWNLOAD_AND_PLAY_SUBMENU = 11;
    private static final int DOWNLOAD_SUBMENU = 12;
    private static final int CANCEL_DOWNLOAD_SUBMENU = 13;
    private static final int PLAY_TRACK_SUBMENU = 14;
    private static final int PLAY_TRACK_ALT_SUBMENU = 15;
    private static final int PAUSE_SUBMENU = 16;
    private static final int STOP_SUBMENU = 17;
    private static final int STOP_AND_RESET_SUBMENU = 18;
    private static final int DELETE_SUBMENU = 19;
    private static final int TRACK_INFO_OPTION = 6;
    private static final int RINGTONE_SUBMENU = 1;
    private static final int NOTIFICATION_SUBMENU = 2;
    private static final int ALARM_SUBMENU = 3;
    private static final int SHARE_SUBMENU = 4;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index stored by onCreateItemContextMenu; -1 means the item came
        // from elsewhere and goes to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        // Every group handled here returns true, even when its guard fails and nothing happens.
        // Only unknown groups reach the superclass.
        switch (item.getGroupId()) {
            case PAUSE_SUBMENU:
                // Pause and stop act only when the service holds this same playlist and the chosen
                // row is its current track. Otherwise the selection is consumed silently.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case STOP_SUBMENU:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case STOP_AND_RESET_SUBMENU:
                // Resetting works in two ways. For the service's current track it rewinds the
                // service and zeroes the cached progress. For any other track it only zeroes the
                // cached progress, which needs a bound cache service. Rows are redrawn only when
                // one of these happened.
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                        }
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case PLAY_TRACK_SUBMENU:
            case PLAY_TRACK_ALT_SUBMENU:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case DOWNLOAD_AND_PLAY_SUBMENU: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Downloads are refused for items that are not downloadable and for live
                    // streams, as in DOWNLOAD_SUBMENU.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayPendingIntent;
                        Playlist startPlaylist = playlist;
                        String startTrackTitle = audioItem.title;
                        // The download carries a pending PLAY request for AudioService: the track
                        // index, player type, playlist id, manager action prefix, optional title,
                        // and a nested pending LOAD request for Radio257183_playlist.json.
                        Intent autoplayIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemIndex);
                        autoplayIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (startPlaylist != null)
                            autoplayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", startPlaylist.id);
                        autoplayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257183_PlaylistManager.getActionPrefix());
                        if (startTrackTitle != null && !startTrackTitle.isEmpty())
                            autoplayIntent.putExtra("com.lanlevan.podcast.extra.TITLE", startTrackTitle);
                        Intent loadIntent = Radio257183_PlaylistManager.createLoadIntent(this, "Radio257183_playlist.json");
                        autoplayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // A bound cache service takes the download directly. Otherwise the
                            // same request is sent as a DOWNLOAD intent that starts
                            // AudioCacheService with the URI, the autoplay flag and the pending
                            // PLAY intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio257183.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case DELETE_SUBMENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Deletion follows the same pattern: a direct call when the cache service
                        // is bound, a DELETE intent otherwise.
                        if (audioCacheService != null)
                            audioCacheService.deleteCache(audioItem.uri);
                        else {
                            Intent cacheDeleteIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_SUBMENU:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case DOWNLOAD_SUBMENU: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.startDownload(audioItem.uri);
                        else {
                            Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

            case TRACK_INFO_OPTION:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // The item is stored first, because onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO reads pendingTrackItem to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case RINGTONE_SUBMENU:
                // Setting a sound is a two-stage flow. When system settings are not writable the
                // user is sent to the write-settings screen first, and onActivityResult resumes
                // with the storage permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_SUBMENU, itemIndex);
                    } else
                        requestSettingsPermission(RINGTONE_SUBMENU, itemIndex);
                }
                break;

            case NOTIFICATION_SUBMENU:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_SUBMENU, itemIndex);
                    } else
                        requestSettingsPermission(NOTIFICATION_SUBMENU, itemIndex);
                }
                break;

            case ALARM_SUBMENU:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_SUBMENU, itemIndex);
                    } else
                        requestSettingsPermission(ALARM_SUBMENU, itemIndex);
                }
                break;

            case SHARE_SUBMENU:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // describeNowPlaying wraps its text in listening_to, and the app-name
                            // fallback uses the same string with the app name as its argument.
                            String extraText = describeNowPlaying(audioItem);
                            if (extraText.length() == 0)
                                extraText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    // The share sheet opens only when an item was found; the other paths end at
                    // their error toast.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257183_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is left to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes a pending sound request only if
        // settings are now writable and both pending values are set. Otherwise both are cleared.
        // Before Android 6.0 canWriteSettings reports true.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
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
        if (v != null)
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play gives the service this playlist before asking it to play the
                        // current index, or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service holds this playlist, previous and next go to the service.
                    // Otherwise only the local selection moves and the rows are redrawn, without
                    // starting playback.
                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between the two modes, starting from the mode
                    // getPlaylistMode reports, which puts the saved preference first.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist
                    // the current mode counts as OFF, so the next mode is ONE_TRACK, applied to
                    // the service and the preferences.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here because the service receivers registered in onStart use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(Radio257183.this);
        setToolbarTitle(R.string.Radio257183_activity_title);

        // inflate the radio controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedViews = viewStub.inflate();
            if (inflatedViews == null)
                viewStub.setVisibility(View.GONE);
        }

        // The buttons exist only after the stub is inflated, which is why they are looked up here
        // and not earlier.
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

        // The audio_main layout must contain R.id.recycler; the calls below use it without a null
        // check, and playTrack reads its adapter too.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio257183.this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is read only once; share fallbacks pass it to AppUtils.getAppName.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(Radio257183.this);

        // Becomes true when an info dialog was showing or a lookup was pending. In that case
        // loadPlaylist is asked for a maximum age of 0 instead of 24 hours.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            // The "GettingTrackInfo" key holds the item saved by onSaveInstanceState; its presence
            // also marks a pending lookup.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again at once, before any service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch. A recreated activity keeps -1, so it does not
        // start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every create; only the shown autoplay paths set it back to false after use.
        autoPlayPending = false;

        // When the manager is idle there are two paths. An expandable playlist is requested
        // through LOAD, and the reply arrives as a broadcast. A plain playlist is built here from
        // the four resource arrays, under a fixed id, and shown at once.
        if (!Radio257183_PlaylistManager.isLoadingOrExpanding(Radio257183.this)) {
            playlistExpandable = Playlist.isExpandable(Radio257183.this,
                    R.array.Radio257183_track_types, R.array.Radio257183_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? CACHE_REFRESH_MS : 0);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Radio257183.this);
                playlistBuilder.id = "Radio257183/radio_playlist_964184_650123_257183";
                playlistBuilder = playlistBuilder.addTracks(Radio257183.this,
                        R.array.Radio257183_track_files, R.array.Radio257183_track_titles,
                        R.array.Radio257183_track_descriptions, R.array.Radio257183_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is sent and its result arrives
            // through the receiver registered in onStart. The expandable flag is recomputed only
            // on a fresh launch, since a restore brings the saved one.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio257183.this,
                        R.array.Radio257183_track_types, R.array.Radio257183_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the refresh animation, or defers it until the
            // options menu exists.
            if (Radio257183_PlaylistManager.isExpanding(Radio257183.this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(Radio257183.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Precedence is the saved "PLAYLIST_MODE" preference, then the local playlist, then the
     * service, then SEQUENTIAL. applyShuffleMode stores the value with name(), so valueOf reads it
     * back.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ret = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                ret = dlg;
                dlg.setMessage(this.getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and drops the dialog, so
                // the next request builds a fresh one. Nothing happens when no task is set.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                ret = super.onCreateDialog(id);
                break;
        }
        return ret;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows track_has_no_title instead.
                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView fieldView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description each follow one rule: a
                    // non-empty value shows its heading, divider line and text, and an empty or
                    // null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (fieldView != null) {
                            fieldView.setText(trackInfoArtist);
                            fieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (fieldView != null)
                            fieldView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    fieldView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (fieldView != null) {
                            fieldView.setText(trackInfoAlbum);
                            fieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (fieldView != null)
                            fieldView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    fieldView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (fieldView != null) {
                            fieldView.setText(trackInfoYear);
                            fieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (fieldView != null)
                            fieldView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    fieldView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (fieldView != null) {
                            fieldView.setText(trackInfoShoutcast);
                            fieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (fieldView != null)
                            fieldView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    fieldView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        // A layout without the description text view ends preparation here, before
                        // the scroll position is restored.
                        if (fieldView == null)
                            return;
                        fieldView.setText(trackInfoDescription);
                        fieldView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // otherwise scrollTo could be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (fieldView != null)
                            fieldView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The lookup starts from the item stored before showDialog. Without one, the
                // progress dialog is removed on the next handler turn.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams are queried for stream status only when their URL differs from
                    // lastBadHtml. Otherwise the dialog opens at once with empty stream info.
                    if (trackItem.type.isLiveStream()) {
                        String url = trackItem.uri;
                        if (isUnseenTrackInfo(url)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(trackItem, shoutcastInfo);
                                }

                                // On a stream error the task and pending item are cleared, and
                                // only the progress dialog is removed; no info dialog follows.
                                @Override
                                public void onError(String html, int code) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                new Radio257183TrackInfoCallback(Radio257183.this, trackItem).onTrackInfo(trackInfo);
                            }

                            public void onTrackInfoCancelled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Non-stream items are read through an asset descriptor when packaged, or
                        // fetched from their URI otherwise. Both report through the same listener.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // The playlist folder is prefixed when set: folder "music" and URI
                                // "a.mp3" open "music/a.mp3", while an empty or null folder opens
                                // "a.mp3".
                                AssetFileDescriptor afd = getAssets().openFd((playlist != null && playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" : "") + trackItem.uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The menu exists now, so an animation requested earlier by startRefreshAnimation can
            // start.
            if (startProgressWhenReady)
                startRefreshAnimation();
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Radio257183.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped so neither outlives the
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The repeat, share, current-track, refresh and stop items return true. The shuffle items
        // apply their mode but leave handled false, so they also reach
        // super.onOptionsItemSelected, as do repeat items when there is no playlist.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio257183.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Sharing prefers the service's now-playing text and URI whenever the service has
                // a track, even from another playlist. The local current item is used only when
                // the service has none.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem serviceTrackItem = audioService.getCurrentItem();
                    if (serviceTrackItem != null) {
                        if (serviceTrackItem.hasShareableUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += serviceTrackItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeNowPlaying(audioItem);
                    }
                }
                // With nothing to describe, the share text names the app.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it after the expansion.
                saveScrollState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void applyToolbarColor(int textColor) {
        // -1 reads the text colour from the toolbar theme, keeping the previous value when the
        // theme attribute does not resolve. Any other value is used as given. The accent colour is
        // derived from the theme with that text colour.
        int themeId;
        if (textColor == -1) {
            themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarTextColor = textColor;
        }
        derivedToolbarColor = toolbarTextColor;
        themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            derivedToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the text colour.
            buttonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        buttonView = (ImageView) findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The mode goes to the service, the local playlist and the "REPEAT_MODE" preference. commit
     * writes synchronously before any toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service's playlist is updated as its own object, since it may differ from the local one
     * when the service plays another list.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceCurrentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceCurrentPlaylist != null)
            serviceCurrentPlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons call the same listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void setRingtoneWithPermission(int ringtoneType, final int itemIndex) {
        // The pending values are recorded first because the dialog and permission callbacks resume
        // from them.
        pendingPermissionType = ringtoneType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user confirms, with
            // pendingPermissionType as the request code. Refusing or cancelling clears both
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257183.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveClick, cancelClick);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // With storage permission granted, the menu group maps to a RingtoneManager type. For
            // example, ALARM_SUBMENU becomes TYPE_ALARM before the pending values are cleared.
            switch (ringtoneType) {
                case RINGTONE_SUBMENU:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ALARM_SUBMENU:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case NOTIFICATION_SUBMENU:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the menu group stored as pendingPermissionType, and the track comes
        // from pendingItemIndex. An empty grantResults array, as after an interrupted request,
        // sets nothing.
        switch (requestCode) {
            case RINGTONE_SUBMENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SUBMENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SUBMENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Both pending values are cleared on every outcome, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on return. EXPANDED triggers a new expansion from
        // resources, SAVED triggers a load with the 24-hour maximum age, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257183_PlaylistManager.readStatus(Radio257183.this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_REFRESH_MS);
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
     * Binding uses BIND_AUTO_CREATE, so the service is created if needed. Each of the four local
     * receivers is registered only when its field is null. onStop unregisters them and nulls the
     * fields, so a repeated onStart never registers one twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is reread on each start, so changes made elsewhere apply when
        // the screen returns.
        playerType = PodcastPreferences.getPlayerType(Radio257183.this);

        // serviceBinding blocks a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, Radio257183.this, AudioService.class);
            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Receives the service's state, now-playing text, position, track and error
            // broadcasts. AudioServiceReceiver ignores them unless the service holds this
            // playlist.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // The manager's load, not-loaded, saved, expanded and error broadcasts deliver
            // playlist results to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            // Status changes, downloads, deletions and loads from the cache service each redraw
            // all rows.
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // On a restart the reference from the earlier connection lets the controls refresh before
        // the new connection arrives. On a first start audioService is null and nothing changes.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreScrollPosition can bring it back.
        saveScrollState();
        configRetained = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key written here is read back in onCreate; the pending item is stored only when one
        // exists.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing, and is stored under
        // "TrackInfoScrollY".
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio257183_PlaylistManager.isSavingOrExpanding(Radio257183.this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so the next onStart binds again. The audioService reference itself
        // is kept until onDestroy.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and its field nulled, which lets the next onStart register
        // a new one.
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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
        // The progress loop is removed; onStart and the service reconnect post it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        // The blinking stops; it starts again on the service reconnect when still paused.
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        // Clearing the cached title forces updatePlaybackUi to write it again on the next start.
        // Nulling seekBar means a Stopped broadcast must look it up again.
        trackTitleView = null;
        seekBar = null;
        // The refresh animation is collapsed and any deferred start is dropped.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means the swatch gave no background colour, and the controls keep their current one.
        // The text colour is always passed on to applyToolbarColor.
        if (backgroundColor != -1) {
            LinearLayout controlsView;
            toolbarColor = backgroundColor;
            controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        // The adapter is created once, with this activity in all three listener roles. Later calls
        // only swap its playlist, so the RecyclerView keeps the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257183));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean servicePlaylistEqualsMine = false;
            // A requested track plays when the service is stopped, or paused on a different
            // playlist. For example, with autoPlayTrack 2 and the service paused on this playlist,
            // nothing plays, yet the request is cleared. Without a service the request waits for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                servicePlaylistEqualsMine = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!servicePlaylistEqualsMine)
                        playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }
            // The pending flag plays track 0 under the same stopped-or-paused rules.
            if (autoPlayPending) {
                servicePlaylistEqualsMine = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!servicePlaylistEqualsMine)
                        playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat preferences live in this named file, apart from the activity-private
        // preferences used for scroll position.
        return Radio257183.this.getSharedPreferences("com.lanlevan.podcast.AudioActivity", MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        int listIndex;
        // Uses the activity's own preferences file; with no saved value the list scrolls to the
        // top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0. The
            // playlist's player state and current index are saved alongside.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lanlevan.podcast.Radio257183.PlaylistManager.action.SAVE", null, Radio257183.this, Radio257183_PlaylistManager.class);
        saveIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257183_playlist.json");
        // The playlist reaches the manager through its static holder before the SAVE intent starts
        // it.
        Radio257183_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void applyPlaylistTo(Playlist newPlaylist) {
        // At both call sites newPlaylist is the playlist field itself, already replaced. When the
        // service holds no playlist, the new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match, the list is kept only if it is the
                // same playlist. The service's current track is then looked up in the new list, by
                // item and then by URI. For example, a track that was at index 4 and now sits at 6
                // makes 6 current.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's player state, so rows show the right playing or
                // paused status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True whenever the service holds this playlist, whatever the player state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is checked through the adapter. If the adapter has no item at that index or the
        // service is not connected, nothing is sent to the service, though the local index has
        // already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio257183.this, audioService.getClass());
            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view lets updatePlaybackUi write the new track's title.
            trackTitleView = null;
            // If the service is not bound, the play intent also binds it, and onServiceConnected
            // refreshes the controls. When bound, they are refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257183.PlaylistManager.action.LOAD", null, Radio257183.this, Radio257183_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257183_playlist.json");
        // The manager receives a maximum age for the saved file: 24 hours by default, or 0 from
        // onCreate when track info was showing or pending.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void loadPlaylistFromResources() {
        Intent expandIntent = new Intent("com.lanlevan.podcast.Radio257183.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257183_PlaylistManager.class);
        // The manager is given a playlist with the fixed id and saved shuffle mode, built without
        // addTracks. The EXPAND request supplies the four resource array ids, and the result comes
        // back as PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Radio257183.this);
        playlistBuilder.id = "Radio257183/radio_playlist_964184_650123_257183";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio257183_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257183_track_files);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257183_track_titles);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257183_track_descriptions);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257183_track_types);
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257183_playlist.json");
        expandIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    void updatePlaybackUi() {
        // Only a service holding this playlist updates the controls; otherwise they keep their
        // last state.
        if (audioService != null && isPlayingThisPlaylist()) {
            int seekPosition;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seekPosition = audioService.getPosition();
                // A position of -1 means none is known and shows "0:00".
                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Any loop already posted is removed first, so only one runs.
                        currentTimeView.removeCallbacks(progressUpdater);
                        if (seekBar != null)
                            seekBar.removeCallbacks(progressUpdater);
                        // The progress loop is scheduled to start one second from now. It keeps
                        // reposting itself only while the service is playing.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else
                setCurrentTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The play and pause buttons swap visibility, and they count as playing only when the
        // service holds this playlist; the stop button is left alone.
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else
                playButton.setVisibility(View.VISIBLE);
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

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded even when the view is missing, so it can still be saved and
        // restored.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String getRingtoneTypeLabel(int audioType) {
        int id = -1;
        switch (audioType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used here have labels; any other type
                // throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
        return getString(id);
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present. PHONE_TYPE_NONE, typical of
        // Wi-Fi-only devices, counts as absent.
        return telMgr == null || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Write-settings access is checked only on Android 6.0 and later; older systems always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestSettingsPermission(int ringtoneType, final int itemIndex) {
        pendingPermissionType = ringtoneType;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system screen where this package can be allowed to modify
                        // settings; the answer returns through onActivityResult with
                        // WRITE_SETTINGS_REQUEST.
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    }
                    break;

                    // default is placed with BUTTON_NEGATIVE, so any choice other than OK clears
                    // the pending request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveClick, cancelClick);
    }

    private void setRingtone(int itemIndex, int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, index valid, not a
        // live stream, and telephony present, the last only for TYPE_RINGTONE. Each failure shows
        // its own toast and nothing is started.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type. Its RINGTONE_SET and ERROR broadcasts are registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                    intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name; the names must match
                    // AudioService.PlayerState.
                    switch (AudioService.PlayerState.valueOf(value)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (currentTimeView != null && blinker != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (currentTimeView != null && blinker != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopping clears the title unless it already shows the no-track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            // updatePlaybackUi restarts the progress loop, then the pause button
                            // is shown and blinking stops.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (currentTimeView != null && blinker != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                    }
                    // Every state change redraws the rows, so per-row playing status follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track placeholder. A non-empty text is blanked
                    // while the service is stopped and the title is not the placeholder, which
                    // keeps a stopped screen empty.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                    // Error messages replace the title; a broadcast without a message changes
                    // nothing.
                    if (message != null) {
                        setTrackTitle(message);
                    }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag starts true whenever a service is connected, and stays true when the
                // service holds no playlist. So a bound service with no list is also given the new
                // one.
                boolean servicePlaylistEqualsMine = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null)
                        servicePlaylistEqualsMine = servicePlaylist.isSamePlaylist(playlist);
                }
                // A loaded playlist always gets repeat OFF and the shuffle mode from
                // getPlaylistMode, whatever the saved file held.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Radio257183_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    applyPlaylistTo(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (servicePlaylistEqualsMine) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service starts the blinker again, matching what a fresh connection
                    // does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, the playlist is built again from resources and
                // expanded.
                loadPlaylistFromResources();
            } else if ("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, but without saving and without
                // refreshing the controls; the refresh animation stops at the end.
                boolean servicePlaylistEqualsMine = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null)
                        servicePlaylistEqualsMine = servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Radio257183_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    applyPlaylistTo(playlist);
                    refreshPlaylistView();
                    if (servicePlaylistEqualsMine) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257183.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (value != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes
                    // anything: it stops the refresh animation.
                    status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run shows the service position and schedules the next run in one second, but
            // only while the service is still playing, so pausing or stopping ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" and is also passed to the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on the seek bar when there is one, otherwise on the time view.
                        // onStop removes it from both.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef; every later use checks audioService
            // for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist starts the blinker at once.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is the same playlist replaces the local one, so
                // both share the current index and state. An empty or missing service list
                // receives the local playlist. A different non-empty list is left playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A pending autoplay runs here once the service exists, and is then cleared so
                // refreshPlaylistView does not repeat it.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The switch to audio_cache.dat comes first, so the merge-and-delete request for
            // Radio257183_cache.dat is issued while the service is on the shared file.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257183_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Reconciles each track's cache record with the files on disk and with the service's playback
     * state, off the main thread. The activity field must be set before execute, because
     * doInBackground uses it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257183 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean ret = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads are started only while a network is connected.
                boolean requestDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean serviceSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used for
                    // comparison, so no track here counts as the service track.
                    AudioItem serviceTrackItem = serviceSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null)
                            continue;
                        String trackName = trackItem.uri;
                        boolean isServiceTrack = trackItem.isSameAs(serviceTrackItem);
                        if (activity.audioCacheService.isCached(trackName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackName);
                            // A saved record with a missing file is marked unsaved. A DOWNLOADED
                            // record is marked saved when its file exists, or reset to NONE when
                            // not; either DOWNLOADED case counts as a change.
                            if (cacheItem.saved) {
                                // A saved entry keeps its flag only when its cached file name is
                                // non-empty and exists. Otherwise it is marked unsaved.
                                boolean cachedFileExists = activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                if (!cachedFileExists) {
                                    activity.audioCacheService.setItemSaved(trackName, false);
                                    ret = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                if (cachedFileExists) {
                                    activity.audioCacheService.setItemSaved(trackName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackName, CacheItem.CacheState.NONE);
                                }
                                ret = true;
                            }
                            // The state comes from the record read before the updates above, so a
                            // record just reset to NONE is judged by its old state.
                            CacheItem.CacheState status = cacheItem.state;
                            if (requestDownload && status == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(trackItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!serviceSamePlaylist || !isServiceTrack)) {
                                activity.audioCacheService.setItemStatus(trackName, CacheItem.CacheState.STOPPED);
                                ret = true;
                            }
                        }
                        // The service's track takes STREAMING, PLAYING or PAUSED from the service.
                        // When the service is none of these, the record is left unchanged.
                        if (serviceSamePlaylist && isServiceTrack) {
                            CacheItem.CacheState serviceStatus = CacheItem.CacheState.NONE;
                            if (activity.audioService.isPlaying()) {
                                serviceStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                serviceStatus = CacheItem.CacheState.PAUSED;
                            } else
                                continue;
                            activity.audioCacheService.setItemStatus(trackName, serviceStatus);
                            ret = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run, and any other state is skipped.
                    // A change is reported only when a record was actually updated.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null)
                            continue;
                        String trackName = trackItem.uri;
                        if (activity.audioCacheService.isCached(trackName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackName);
                            if (cacheItem.saved) {
                                boolean cachedFileExists = activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                if (cachedFileExists)
                                    continue;
                                activity.audioCacheService.setItemSaved(trackName, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                                if (cachedFileExists) {
                                    activity.audioCacheService.setItemSaved(trackName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackName, CacheItem.CacheState.NONE);
                                }
                            } else
                                continue;
                            ret = true;
                        }
                    }
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task redraws nothing.
            Boolean statusUpdated = (Boolean) result;
            if (isCancelled())
                return;
            if (statusUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isUnseenTrackInfo(String url) {
        // A null URL or one equal to lastBadHtml counts as seen, and its stream lookup is skipped.
        return (url != null && !url.equals(lastBadHtml));
    }

    private void startRefreshAnimation() {
        boolean needProgress = true;
        // When the refresh item exists its action view is expanded now. Otherwise the start is
        // deferred to onCreateOptionsMenu through startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }
        startProgressWhenReady = needProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /** Ends the info lookup: a running task is cancelled and no track waits for its info. */
    void cancelTrackInfoLookup() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The task and pending item are cleared at once. The dialog work is posted, so callbacks
        // from other threads still touch views on the handler's thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    // Artist, album and year are emptied, so their dialog sections stay hidden for
                    // this track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    String shoutcastText = "";
                    // Any info other than the ShoutcastInfo.empty() reference adds stream details.
                    // A song title is appended after a blank line, so "Station" and "A - B" become
                    // "Station", an empty line, then "A - B". A non-zero status shows online, and
                    // the listener counts and bitrate follow, one per line.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + shoutcastInfo.getSongTitle();
                        int statusId = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastText = getString(statusId) + eol

                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;
                    // The scroll resets to the top for new content, and showingTrackInfo marks the
                    // dialog as open for onPrepareDialog and onSaveInstanceState.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isUnseenTrackInfo(item.uri);
                }
            });
        }
    }

}
