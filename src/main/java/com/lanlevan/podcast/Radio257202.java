/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, controls playback by sending
 * action intents to AudioService, and manages downloads through AudioCacheService; it binds to
 * both services in onStart and unbinds in onStop. A playlist that is not expandable is built
 * directly from resource arrays. An expandable one is loaded or expanded by
 * Radio257202_PlaylistManager, which hands the result back through a static slot and local
 * broadcasts that PlaylistManagerReceiver consumes. Service broadcasts and a self-reposting
 * runnable keep the title, time, buttons and rows current. Track details load in background tasks
 * behind a progress dialog and appear in a details dialog whose fields survive recreation through
 * the saved bundle.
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
 * Acts as the click listener for the play, pause and stop buttons wired in onCreate. refreshList
 * passes this activity three times to PlaylistAdapter, so row taps arrive in onItemClick and row
 * menus are built in onCreateItemContextMenu.
 */
public class Radio257202 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks the id as not yet looked up. onCreate fills it once with AppUtils.getAppNameResId,
     * and both share paths use it to name the app when no track text is available.
     */
    int appNameResId = -1;
    /**
     * The trackInfo fields below hold what dialog 2 displays. onPrepareDialog reads them each time
     * the dialog is shown, and onSaveInstanceState and onCreate carry them across recreation, so a
     * dialog reopened after rotation shows the same text and scroll offset. showingTrackInfo is
     * true from the moment dialog 2 is requested until its OK button or cancel.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose status could not be read. isNewHtml compares against it,
     * so dialog 3 skips the network for that stream and shows empty status instead. It is volatile
     * because task callback code writes it while the UI thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched; non-null marks a pending fetch. It is saved under
     * "GettingTrackInfo", and onCreate uses its presence to pass a max age of 0 to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. It is cancelled with interruption when dialog 3 is cancelled and
     * in onDestroy, and set back to null once a callback delivers or cancels.
     */
    MetadataTask trackInfoTask;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    /**
     * Set in audioConnection.onServiceConnected from the binder and cleared only in onDestroy.
     * Most handlers test it for null before sending commands, so actions taken before the service
     * connects are dropped.
     */
    private AudioService audioService;
    /**
     * audioBound follows the connection callbacks. bindRequested covers the gap between
     * bindService and onServiceConnected, so a second onStart in that gap does not bind again.
     * onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * The list the adapter shows. It can be replaced by the service's own instance on connect, or
     * by the playlist the manager loads or expands, so code must read the field again rather than
     * keep a copy.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Menu item whose action view shows refresh progress. It is null until onCreateOptionsMenu
     * runs, and also null when the refresh action is removed. progressWhenReady records a start
     * request made while it was null, and onCreateOptionsMenu replays that request.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps the refresh menu item and is set whenever the playlist is
     * expandable. playlistExpandable also decides whether onStop saves the playlist and onRestart
     * reloads it. Both flags are kept in the saved instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 once; onCreate sets it false.
     */
    private boolean autoPlayFirst;
    private SeekBar seekBar;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Reused by showToast, which sets new text on this same object, so quick repeated mode changes
     * go through one toast.
     */
    private Toast toast = null;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding cacheBinding;
    /**
     * themeColor tints the controls and alternateColor holds the accent derived from it.
     * applyToolbarColor overwrites both; these starting values remain only when the toolbar theme
     * attribute cannot be resolved.
     */
    private int themeColor = 0xdfffffff;
    private int alternateColor = 0xdfffffff;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * These flags gate both the entries added to a row's context menu and the handling of their
     * selections, so a disabled entry does nothing even if its group id arrives.
     */
    private boolean ringtoneMenu = false;
    private boolean notificationSoundMenu = false;
    private boolean alarmSoundMenu = false;
    private boolean shareMenu = true;
    /**
     * Decides whether the share item stays in the options menu, where it is always shown as an
     * action.
     */
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the time view; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper. It is
     * used to move dialog changes out of dialog and task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is read
     * only on a fresh launch and reset to -1 once refreshList or onServiceConnected acts on it, so
     * autoplay happens at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text put in the title view. It is saved as "StatusText", restored in onCreate, and
     * compared with the no_track string by the Stopped handling.
     */
    private String statusText;
    /**
     * While playback is paused the timer toggles the time view between visible and invisible on
     * each tick, so the view blinks. stopBlinking and onStop stop it and leave the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service position, then reposts itself after
     * 1000 ms only while the service reports playing, so the loop ends by itself when playback
     * pauses or stops. It posts on the seek bar if one is cached and on the time view otherwise.
     * onStop and updateUi remove it from both views, so only one loop runs at a time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int currentPosition;
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    // -1 from getPosition means no position is known; that case shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Hold the chosen ringtone type (the menu group, 1 to 3) and the track while the user passes
     * through the permission dialogs or the system settings screen; -1 in either means nothing is
     * pending. Every outcome clears them again.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static boolean enabled = true;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, so only a real row
     * starts playback.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Example: sharing row 5 adds an item with group 4 and id 5.
     * With no playlist or an invalid position, no entries are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices that report a phone type.
        if (ringtoneMenu && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257202_activity_title);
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

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system settings
     * screen. If writing is now allowed and a choice is pending, the ringtone flow resumes at the
     * storage permission step; otherwise the pending choice is dropped. Every result still reaches
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        int position;
        if (v != null) {
            int id = v.getId();
            Intent playIntent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this activity's playlist before the play action, so it
                    // plays from this list even if it held another. The index sent is the
                    // playlist's current one, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The intent targets the service's own class and action string, and
                    // startService delivers it to the service as a command.
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    position = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    String event = getEventName();
                    String category = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else {
                playIntent = null;
                if (id == R.id.prev) {
                    // isCurrentPlaylistPlaying only checks that the service holds this same
                    // playlist. If it does, the service changes tracks. If not, only the local
                    // cursor moves and the rows are redrawn so the highlight follows, without
                    // starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        playIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(playIntent);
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
                    if (isCurrentPlaylistPlaying()) {
                        playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    } else {
                        if (playlist != null) {
                            // MANUAL is the advance reason passed for a user's next tap.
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
                    // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so taps
                    // alternate between the two. setShuffleMode also stores the choice and shows
                    // the toast.
                    if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                    // mode counts as OFF, so a tap sets ONE_TRACK on the service and in the
                    // preferences only.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
                            : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. An id of -1 marks items
     * not built for a row, and those go to super. Unknown groups also go to super, while every
     * handled group returns true, even when its flag turned the action off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int action = item.getGroupId();
        switch (action) {
            // Groups 1 to 3 first need permission to write system settings. If it is missing, a
            // dialog offers the system settings screen and the flow resumes in onActivityResult.
            // Otherwise setRingtoneWithPermission continues with the storage permission.
            case 1: {
                if (ringtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenu) {
                    AudioItem audioItem;
                    int errorResId;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // getNowPlayingText formats the item's title, details and shareable
                            // uri into the listening_to string; the app name is used instead when
                            // that text is empty.
                            String title = getNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this,
                                        appNameResId));
                            }
                            // ACTION_SEND with plain text lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            if (intent != null) {
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                                startActivity(intent);
                            }
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Track info: the item is stored before showDialog(3) because onPrepareDialog for that
            // dialog reads trackInfoItem to choose and start the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Both groups start playback of the row the same way a row tap does.
            case 14:
            case 15: {
                playTrack(trackIndex);
                String event = getEventName();
                String category = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds, so a menu on another row or list sends nothing. Auto start is turned
            // off before the command is sent.
            case 16: {
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService
                                .getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService
                                .getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets the saved progress for the row's item key to 0 in the cache records. For the
            // service's current track, the playback position is reset as well and the rows are
            // always redrawn. For any other track, the reset and redraw happen only when the cache
            // service is bound.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                            }
                            boolean changed = true;
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                                boolean changed = true;
                                if (changed) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Download without playback, only for downloadable items that are not live streams.
            // When the cache service is not bound yet, the request goes out as a DOWNLOAD intent
            // that also starts the service; otherwise the bound service starts the download
            // directly.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13:
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the cached copy: through a DELETE intent when the cache service is unbound,
            // or through the bound service otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Download then play. The play command is wrapped in a PendingIntent and handed to the
            // cache side as its autoplay intent. It carries the track index, playlist id, manager
            // action prefix and title, plus a second PendingIntent from createLoadIntent for this
            // playlist's JSON file.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Extras are not part of PendingIntent matching, so a fresh request code
                        // from RequestCodes.next keeps a later request from getting back an
                        // earlier PendingIntent that holds another track's extras.
                        int requestId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257202_PlaylistManager.getActionPrefix());
                        // The title extra is added only for a non-null, non-empty title.
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        }
                        String filename = "Radio257202_playlist.json";
                        Intent loadIntent = Radio257202_PlaylistManager.createLoadIntent(this, filename);
                        int loadRequestId = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestId,
                                loadIntent, 0);
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId,
                                intent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                // AUTOPLAY true, together with the PendingIntent, asks for
                                // playback after downloading. The bound path passes the same
                                // intent to enqueueDownload.
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            } else {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true,
                                        playPendingIntent);
                            }
                            String event = getEventName();
                            String category = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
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

    /**
     * Inflates the controls, wires the buttons and list, and restores saved dialog and progress
     * state. It then obtains the playlist: built directly from resource arrays when not
     * expandable, requested from the manager service when expandable, or left to arrive by
     * broadcast when the manager is already busy. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257202_activity_title);
        // Inflate the proper music controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is chosen before inflate, because a ViewStub can be inflated
            // only once.
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View buttonView = stub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no space.
            if (buttonView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after inflation because they live in the stub's layout. A
        // layout without one of them leaves that control unwired.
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
        // Fixed size lets RecyclerView skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Keys here must match those written in onSaveInstanceState. A restored title is shown at
        // once, so the control bar is not blank while waiting for the service.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack is read only on a fresh launch, so recreating the activity does not start
        // playback again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent
                    .getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager service is idle, an expandable playlist is requested from it with a
        // one-day max age (24*60*60*1000 = 86,400,000 ms), or 0 when a track-info dialog was
        // showing or being fetched. A fixed list is built here and shown at once.
        if (!Radio257202_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257202_track_types, R.array.Radio257202_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long loadMaxAgeMilliseconds = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    loadMaxAgeMilliseconds = 0;
                }
                loadPlaylist(loadMaxAgeMilliseconds);
            } else {
                // This is a static list, never expandable.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio257202/radio_playlist_964184_650123_257202";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio257202_track_files,
                        R.array.Radio257202_track_titles,
                        R.array.Radio257202_track_descriptions,
                        R.array.Radio257202_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved preference; repeat always starts OFF.
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, so the id stays the same across
                // launches.
                String id = getClass().getName();
                resourceBuilder.id = id;
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else { // Loading or expanding
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257202_track_types, R.array.Radio257202_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If we're still expanding, show the progress bar.
            if (Radio257202_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ftaLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ftaLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the progress dialog shown while they load;
     * other ids go to super. onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so state saved afterwards
                            // no longer asks for the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the running fetch and clears the
                    // pending item. removeDialog discards the dialog, so the next showDialog(3)
                    // builds a new one and onPrepareDialog starts a new fetch.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * The share item is kept, as an always-shown action, only when showShareAction is set. The
     * refresh item is kept only when the playlist needs a refresh action, and a progress request
     * made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ftaLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ftaLayout);
    }

    /**
     * Cancels any metadata task so its callbacks stop filling the fields, then drops the pending
     * item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether super also sees the item. The shuffle entries leave it false, so
     * super's result is returned for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The list position is saved first, so refreshList's restoreListPosition returns to
            // the same row when the expanded playlist arrives.
            case R.id.refresh: {
                handled = true;
                saveListPosition();
                expandPlaylist();
                String event = getEventName();
                String category = getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            // Prefers the service's now-playing text, unless it is empty or the no_track string,
            // followed by the current item's shareable uri. Without a service track, it formats
            // the local current item. Example: now playing "Song" with a shareable uri gives
            // listening_to("Song"), a space, then the uri. An empty result falls back to the app
            // name.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = getNowPlayingText(audioItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this,
                            appNameResId));
                }
                Intent intent = null;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (intent != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(intent);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                Intent stopIntent;
                handled = true;
                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the scroll row and player state even if the process ends after the
     * activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Called before each showing of a managed dialog. For dialog 2 it copies the trackInfo fields
     * into the view, hiding each section whose value is null or empty. For dialog 3 it starts the
     * fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title;
                            // A null or empty title is replaced with track_has_no_title, so the
                            // heading is never blank.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }
                        // Each section is a heading, a divider line and a text view, shown or
                        // hidden together; GONE makes hidden sections take no space. The same
                        // pattern repeats for album, year, stream status and description.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView section1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (section1 != null) {
                                section1.setText(trackInfoArtist);
                                section1.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (section1 != null) {
                                section1.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        section1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (section1 != null) {
                                section1.setText(trackInfoAlbum);
                                section1.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (section1 != null) {
                                section1.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        section1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (section1 != null) {
                                section1.setText(trackInfoYear);
                                section1.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (section1 != null) {
                                section1.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        section1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (section1 != null) {
                                section1.setText(trackInfoShoutcast);
                                section1.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (section1 != null) {
                                section1.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        section1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (section1 != null) {
                                section1.setText(trackInfoDescription);
                                section1.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted runnable that
                                // runs after the view has laid out the new text. Scrolling before
                                // layout would be clamped to the old content height.
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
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
                            if (section1 != null) {
                                section1.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // A live stream fetches status from its uri unless that uri is the last one that
            // failed; in that case the dialog opens at once with empty status. Other items read
            // tags, from the asset file for bundled items and from the uri otherwise.
            case 3: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            StreamInfoTask.ResultListener metadataTaskListener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(ShoutcastInfo result) {
                                    // instanceof also turns a null result into
                                    // ShoutcastInfo.empty(), so showTrackInfo always receives an
                                    // object.
                                    showTrackInfo(audioItem, result instanceof ShoutcastInfo
                                            ? (ShoutcastInfo) result : ShoutcastInfo.empty());
                                }

                                // Storing the uri makes the next request for this stream skip the
                                // network. onResult follows with the empty info, which shows the
                                // dialog.
                                @Override
                                public void onError(String url, int code) {
                                    // Remember the stream whose status page could not be read.
                                    lastBadHtml = audioItem.uri;
                                }

                                // Cancellation clears the pending state, so the saved state no
                                // longer records a fetch in progress.
                                public void onTaskCancelled(Object result) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(metadataTaskListener);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoCallback metadataTaskListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // Delegates to TrackInfoLoadedCallback, which fills the fields
                                // from the item and the tags and shows dialog 2.
                                new TrackInfoLoadedCallback(Radio257202.this, audioItem).onTrackInfo(result);
                            }

                            // A failed tag read still opens the dialog, with title and description
                            // only.
                            public void onTaskError(Object result) {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }

                            public void onTaskCancelled(Object result) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                            }
                        };
                        // Asset paths are relative to the playlist folder when one is set.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder uses the uri as it is.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataTaskListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                                break;
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataTaskListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed, again after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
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
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type passed to requestPermissions. Codes 1 and 2 keep their
     * value, while 3 becomes 4 because setRingtone and getRingtoneTypeName use 4 for the alarm
     * sound. The pending data is cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear permission request data.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * An expandable playlist is refreshed on return from the background. The manager's saved
     * status chooses a fresh expansion (EXPANDED) or a reload of the saved file with a one-day max
     * age (SAVED); other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257202_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                    loadPlaylist(maxAgeMilliseconds);
                }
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
     * Marks that a configuration change is under way; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the dialog's live
     * scroll view only while the dialog is showing; otherwise no offset is written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds the audio service with a START action, registers the
     * receivers, binds the cache service and refreshes the controls. Each step is guarded by its
     * own flag or null field, and onStop undoes each one, so start and stop stay balanced.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first is still connecting.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only while their field is null. onStop unregisters them and sets
        // the fields back to null, so each start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.lanlevan.podcast.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.lanlevan.podcast.Radio257202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.lanlevan.podcast.Radio257202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.lanlevan.podcast.Radio257202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.lanlevan.podcast.Radio257202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.lanlevan.podcast.Radio257202.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }
        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
        }
        // Before the service connects this does nothing; onServiceConnected calls it again.
        updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds both services, unregisters all receivers and stops the
     * progress and blink loops; no broadcasts reach this screen again until the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio257202_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress loop is posted again by updateUi after a restart.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The blinker is started again from onServiceConnected after a restart.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Dropping the cached views makes the next use look them up again. A null trackTitleView
        // also lets updateUi rewrite the title after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 in primaryColor means no swatch colour, so the bottom bar keeps its background. The
     * accent, which may also be -1, is passed on for the control tint.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)" and leaves out the empty parts. Example: title "Song",
     * no album, artist "Band", year "1999" gives "Song (Band, 1999)". Remote items add a space
     * and the uri. Without a title, only the uri is used. The result always goes through the
     * listening_to format, even when empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String shareText = "";
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                shareText = text;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Another example: title "Song", album "Live", no artist and year "2001" give
                // "Song (Live, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    shareText += " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            shareText += artist;
                            if (hasYear) {
                                shareText += ", " + year;
                            }
                        } else if (hasYear) {
                            shareText += year;
                        }
                    }
                    shareText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Stores the pending choice, then checks WRITE_EXTERNAL_STORAGE. If it is granted, setRingtone
     * runs at once with the type mapped (3 becomes 4) and the pending data is cleared. Otherwise
     * the system request is made, after a rationale dialog when the platform asks for one, with
     * the type as request code so onRequestPermissionsResult can map it back.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // Save permission request data.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // tapped; it still holds the type stored above unless
                                        // another request replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Radio257202.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear permission request data.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear permission request data.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1: {
                    setRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, 4);
                    break;
                }
            }
            // Clear permission request data.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON file, passing the max age. The answer comes
     * back as the broadcasts handled by PlaylistManagerReceiver, which takes the playlist from
     * Radio257202_PlaylistManager.getLoadedPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257202.PlaylistManager.action.LOAD", null, this,
                Radio257202_PlaylistManager.class);
        String filename = "Radio257202_playlist.json";
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
    }

    /**
     * Clears the pending fetch state at once, then posts the dialog work, so the dialog calls run
     * on the main thread whatever thread the caller is on. The posted step removes the progress
     * dialog, fills the fields, resets the scroll to the top and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    populateTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With status info, the title gains the current song after a blank line, and the status text
     * lists online or offline, listeners, peak, maximum and bitrate, one per line. Example: item
     * "Station" and song "Tune" give "Station", two line separators, then "Tune". Without info,
     * the title alone is used and the status is empty. Artist, album and year are always cleared,
     * so those sections stay hidden.
     */
    private void populateTrackInfo(AudioItem audioItem,
                                   ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null &&
                shoutcastInfo != ShoutcastInfo.empty()) {
            String lineEnd = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineEnd + lineEnd + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Any non-zero status counts as online.
            shoutcastText = getString(shoutcastInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineEnd + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners) + lineEnd + getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners) + lineEnd + getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners) + lineEnd +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = shoutcastText;

        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be different
     * objects, then stores its name under PLAYLIST_MODE for getPlaylistOrder to read back. commit
     * writes synchronously. The toast appears only for a non-empty message; the options menu
     * passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Works like setShuffleMode, but the service is told through setRepeatMode and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Back or outside
     * taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this
                ).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        confirmDialog.show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows. Button lookups are cached for later calls.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaylistPlaying = playing;
        currentPlaylistPlaying &= isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(currentPlaylistPlaying ?
                    View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(currentPlaylistPlaying ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from the last failing one; null counts as not new.
     * Example: after stream A fails, A gives false and B gives true.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the pending choice and offers the system write-settings screen for this package. OK
     * opens that screen for a result with code 50, which onActivityResult checks. Cancel, back or
     * any other button clears the pending data.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Save permission request data.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider
                                        .Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                String packageName = "package:com.lanlevan.podcast";
                                intent.setData(Uri.parse(packageName));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear permission request data.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear permission request data.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A null or empty message shows nothing. The toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text colour of the toolbar theme; if the theme attribute does not resolve,
     * themeColor keeps its previous value. Any other argument becomes themeColor directly.
     * alternateColor is the theme's accent, or themeColor when there is no theme. Play, pause,
     * stop, title and time are tinted with themeColor.
     */
    private void applyToolbarColor(int fallbackColor) {
        if (fallbackColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                fallbackColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = fallbackColor;
            }
        } else {
            themeColor = fallbackColor;
        }
        alternateColor = themeColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            alternateColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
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
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone for type 1. Each failure shows a toast naming the problem, and types 2 and 4 do not
     * need a phone. On success SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneCapable = hasPhone();
                        boolean showMessage = false;
                        if (!phoneCapable && type == 1) {
                            showMessage = true;
                        }
                        if (showMessage) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    int errorResId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
            } else {
                int errorResId = R.string.error_no_playlist;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use and keeps it.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter at the same index. The
     * service command is sent only when the adapter has an item there and the service is known.
     * Afterwards the title view is dropped so updateUi rewrites the title; if the binding was
     * lost, the same play intent is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                        .getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (audioBound) {
                    updateUi();
                } else {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the saved state and the Stopped
     * checks see it even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the ringtone type codes 1, 2 and 4 that setRingtone uses. Any other value, such
     * as menu group 3, throws IllegalArgumentException, so callers must map 3 to 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + '_' +
                "event";
    }

    /**
     * Builds a playlist with the same path, source, modes and id as the fixed list in onCreate,
     * without adding tracks, and places it in the manager's static slot before sending EXPAND. The
     * intent carries the resource array ids for files, titles, descriptions and types, plus the
     * file to save into afterwards. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257202.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257202_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio257202/radio_playlist_964184_650123_257202";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        String id = getClass().getName();
        playlistBuilder.id = id;
        Playlist playlist = playlistBuilder.build();
        Radio257202_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257202_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257202_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257202_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257202_track_types);
        String filename = "Radio257202_playlist.json";
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll row. Autoplay runs only when both the playlist and the service exist; otherwise
     * the pending request stays for onServiceConnected.
     */
    private void refreshList() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257202));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean isPlaying;
            boolean isCurrentPlaylist;
            if (autoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false and nothing
                // restarts; stopped gives true whatever the list.
                isPlaying = audioService.isStopped() || audioService.isPaused() &&
                        !isCurrentPlaylist;
                if (isPlaying) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it played.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                isPlaying = audioService.isStopped() || audioService.isPaused() &&
                        !isCurrentPlaylist;
                if (isPlaying) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The file name is fixed, not per activity, so the saved shuffle and repeat modes are shared
     * by every screen that opens this name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Tries the saved preference first, then the local playlist's mode, then the service's, then
     * SEQUENTIAL. setShuffleMode stores the value as mode.name(), so valueOf maps it back to the
     * same constant.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * getPreferences is private to this activity class; with nothing saved, the list scrolls to
     * row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only once the time view is known, and leaves the view visible after stopping.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this one, whether or
     * not audio is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) no runtime grant was needed to write settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Zeros the seek bar and the time text when the player stops.
     */
    private void resetProgressUi() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Without a TelephonyManager the device is treated as having a phone; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item is not in the menu yet, the request is remembered and
     * onCreateOptionsMenu expands the item later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a later menu creation does not start progress.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * True only when the bound service maps the path to a file that exists. A null or empty path,
     * or no bound service, gives false.
     */
    private boolean isFileCached(String filePath) {
        boolean result = false;
        if (audioCacheService != null &&
                filePath != null &&
                filePath.length() > 0) {
            String cachepath = audioCacheService.getCachedFilePath(filePath);
            File cacheFile = new File(cachepath);
            if (cacheFile.exists()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only when no title
     * view is cached, so onStop and playTrack force a rewrite by clearing that field. The time
     * shows the service position, or 0:00 without a track, and the play and pause buttons follow
     * the playing state.
     */
    private void updateUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            int currentPosition;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second progress loop only while playing, dropping any loop
                // already posted. The loop stops itself once playback ends.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        if (seekBar != null) {
                            seekBar.removeCallbacks(progressUpdater);
                        }
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Stores the service and refreshes the controls, starting the blink if the service is paused
     * on this playlist. It then reconciles playlists: an empty service gets this list, a service
     * holding the same playlist hands its instance to this screen and the adapter so both share
     * one object, and a different playlist is left alone. Finally any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceRef.get();
            audioBound = true;
            updateUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared index file and given this page's own
     * cache file to merge and delete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257202_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent, which names the
     * JSON file to write.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257202.PlaylistManager.action.SAVE", null, this,
                Radio257202_PlaylistManager.class);
        String filename = "Radio257202_playlist.json";
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", filename);
        Radio257202_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service the playlist just loaded or expanded. If the service's list does not match
     * the local one and is not the same playlist as the new one, nothing changes. For the same
     * playlist, the playing track is located in the new list by item, then by uri, so the cursor
     * follows it: an item playing at index 3 becomes index 4 after one insertion before it. The
     * service's state is copied over.
     */
    private void syncPlaylist(Playlist savedPlaylist) {
        if (audioService != null && savedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(savedPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item the
                    // service is playing.
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = savedPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex =
                                        savedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (savedPlaylist.isValidIndex(currentTrackIndex)) {
                        savedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                savedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(savedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist, so another screen's playback
     * leaves these controls alone. State changes update the buttons, blink and title and redraw
     * the rows; position updates move the seek bar and time; text changes set the title; errors
     * show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String argStateStr = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                int playerType = intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(argStateStr);
                switch (state) {
                    // Preparing shows the pause button at once and zeroes the progress before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped clears the title unless it already shows the no_track text.
                    case Stopped:
                        resetProgressUi();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked while the service is
                // stopped, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    /**
     * Registered in onStart for the status, downloaded, deleted and loaded broadcasts of the cache
     * service.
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
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService and
     * removed in onStop; neither action changes the screen.
     */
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
     * Background pass that brings the cache service's records in line with the files on disk and
     * restarts queued downloads under the current network rules. The radio field must be set before execute(), because
     * doInBackground reads it without a null check. The result is a Boolean that tells
     * onPostExecute whether the list must be redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio257202 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            boolean hasChange = false;
            if (playlist != null &&
                    radio.audioCacheService != null) {
                // The flag is read once per run, so a network change during the loop takes
                // effect on the next run.
                boolean downloadingEnabled = NetworkState.isConnected();
                // With a service, the loop also keeps playback marks in the records; without one,
                // only the saved flags are checked against the disk.
                if (radio.audioService != null) {
                    boolean isPlaylistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // For a list the service is not playing, the empty item makes isSameAs false
                    // for every row.
                    AudioItem currentItem = isPlaylistPlaying ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numTracks = radio.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem listItem = radio.playlist.getItem(i);
                        if (listItem == null) {
                            continue;
                        }
                        String listItemUri = listItem.uri;
                        boolean isCurrentTrack = listItem.isSameAs(currentItem);
                        if (radio.audioCacheService.isCached(listItemUri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(listItemUri);
                            if (cacheItem.saved) {
                                // An item marked cached loses the mark when its file is gone
                                // from disk.
                                if (!radio.isFileCached(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemSaved(listItemUri, false);
                                    hasChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (radio.isFileCached(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemSaved(listItemUri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(listItemUri,
                                            CacheItem.CacheState.NONE);
                                }
                                hasChange = true;
                            }
                            CacheItem.CacheState listItemState = cacheItem.state;
                            // Queued downloadable, non-live items start downloading only when the
                            // network flag was on.
                            if (downloadingEnabled && listItemState == CacheItem.CacheState.QUEUED) {
                                boolean downloadable = listItem.isDownloadable();
                                boolean isLiveStream = listItem.type.isLiveStream();
                                if (downloadable && !isLiveStream) {
                                    radio.audioCacheService.startDownload(listItem.uri);
                                }
                            } else if ((listItemState == CacheItem.CacheState.PLAYING ||
                                    listItemState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistPlaying || !isCurrentTrack)) {
                                radio.audioCacheService.setItemStatus(listItemUri,
                                        CacheItem.CacheState.STOPPED);
                                hasChange = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; in any other state the record is left
                        // as it is.
                        if (isPlaylistPlaying && isCurrentTrack) {
                            CacheItem.CacheState newState;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            radio.audioCacheService.setItemStatus(listItemUri, newState);
                            hasChange = true;
                        }
                    }
                } else {
                    int numTracks = radio.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem listItem = radio.playlist.getItem(i);
                        if (listItem == null) {
                            continue;
                        }
                        String listItemUri = listItem.uri;
                        if (radio.audioCacheService.isCached(listItemUri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(listItemUri);
                            // Same saved-flag checks as above, but a row whose record needs no
                            // change is skipped, so it does not set hasChange.
                            if (cacheItem.saved) {
                                if (radio.isFileCached(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setItemSaved(listItemUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (radio.isFileCached(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemSaved(listItemUri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(listItemUri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            hasChange = true;
                        }
                    }
                }
            }
            return hasChange;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task does
            // not redraw.
            Boolean hasChange = (Boolean) result;
            if (!isCancelled()) {
                if (hasChange) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the local one, takes
     * OFF repeat and the saved shuffle mode, is synced into the service and shown; a loaded one is
     * also saved again. A failed load starts an expansion, and an expansion error stops the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is on this playlist is decided before the field is replaced,
                // by comparison with the old list; a service with no playlist counts as being on
                // it.
                boolean isCurrentPlaylist = false;
                if (audioService == null) {
                } else {
                    if (audioService.getPlaylist() == null) {
                        isCurrentPlaylist = true;
                    } else {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            isCurrentPlaylist = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist restoredPlaylist = Radio257202_PlaylistManager.getLoadedPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    // The loaded list is written back through the manager right away.
                    savePlaylistToFile();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()
                                && audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so the playlist is rebuilt by expanding it from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257202.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService == null) {
                } else {
                    if (audioService.getPlaylist() == null) {
                        isCurrentPlaylist = true;
                    } else {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            isCurrentPlaylist = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist expandedPlaylist = Radio257202_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    // No save here, because the EXPAND intent already asked the manager to save
                    // after expanding.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when no expanded playlist could be read.
                stopRefreshProgress();
            } else if ("com.lanlevan.podcast.Radio257202.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257202.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the activity and the item so that a stream status result can be shown for that item
     * through showTrackInfo, which posts the dialog work itself; an error only updates
     * lastBadHtml.
     */
    static final class ShoutcastResultListener
      implements StreamInfoTask.ResultListener
    {
      final Radio257202 radio;
      final AudioItem item;

      ShoutcastResultListener(Radio257202 radio, AudioItem item)
      {
        this.radio = radio;
        this.item = item;
      }

      // Shoutcast track info results
      @Override
      public final void onResult(ShoutcastInfo trackInfo)
      {
        // Pass the Shoutcast track info on to the activity
        radio.showTrackInfo(item, trackInfo);
      }

      // The failed stream's url with its error code; kept for codes -3 and -1
      @Override
      public final void onError(String html, int httpStatusCode)
      {
        if (httpStatusCode == -3 || httpStatusCode == -1)
        {
          radio.lastBadHtml = html;
        }
      }
    }

    /**
     * Shows the details dialog with the item's title and description, and empty artist, album,
     * year and status. It calls removeDialog and showDialog directly, so it must run on the main
     * thread.
     */
    static final class ShowTrackInfoRunnable
      implements Runnable
    {
      final Radio257202 radio;
      final AudioItem item;

      ShowTrackInfoRunnable(Radio257202 radio, AudioItem item)
      {
        this.radio = radio;
        this.item = item;
      }

      @Override
      public final void run()
      {
        // Kill "loading track info" dialog
        radio.removeDialog(3);

        radio.trackInfoTask = null;

        radio.trackInfoItem = null;

        // Set radio activity variables for dialog box to reference
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        radio.showDialog(2); // Show "Track Info" Dialog
      }
    }

    /**
     * Removes the progress dialog and shows a long toast instead of the details; it must run on
     * the main thread.
     */
    static final class TrackInfoErrorRunnable
      implements Runnable
    {
      final Radio257202 radio;

      TrackInfoErrorRunnable(Radio257202 radio)
      {
        this.radio = radio;
      }

      @Override
      public final void run()
      {
        // Kill "loading track info" dialog
        radio.removeDialog(3);

        // Popup error message when track info is unavailable
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }

    /**
     * Fills the fields from the item and the tags, then swaps the progress dialog for dialog 2. A
     * null result leaves artist, album and year empty, so their sections hide. It calls the dialog
     * methods directly, so onTrackInfo must be invoked on the main thread.
     */
    static final class TrackInfoLoadedCallback
      implements TrackInfoCallback
    {
      final Radio257202 radio;
      final AudioItem item;

      TrackInfoLoadedCallback(Radio257202 radio, AudioItem item)
      {
        this.radio = radio;
        this.item = item;
      }

      // Track info callback
      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
        // Kill "loading track info" dialog
        radio.removeDialog(3);
        radio.trackInfoTask = null;

        // Set radio activity variables for dialog box to reference
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
          radio.trackInfoArtist = trackInfo.artist;
          radio.trackInfoAlbum = trackInfo.album;
          radio.trackInfoYear = trackInfo.year;
        }
        else
        {
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        radio.trackInfoItem = null;

        radio.showDialog(2); // Show "Track Info" Dialog
      }
    }
}
