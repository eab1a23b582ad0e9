/*
 * Runs a radio-style audio screen. It shows a playlist, built from resource arrays, in a
 * RecyclerView and turns taps into play, pause, stop, skip and download intents for a bound
 * AudioService and AudioCacheService. It redraws the controls and rows from the local broadcasts
 * that those services and the playlist manager send back. onStart binds both services and
 * registers four receivers, and onStop undoes all of it, so the service handles and receivers are
 * live only between those two calls. An expandable playlist is loaded, expanded and saved in the
 * background by Radio257199_PlaylistManager, and its broadcasts pass the result over through
 * getLastPlaylist. Track details come from background tasks started by a progress dialog and
 * appear in a second managed dialog, while setting a sound goes through write-settings and storage
 * permission steps before SetRingtoneService starts.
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
 * Also serves as the click listener for the transport, shuffle and repeat views and as the
 * row-click and context-menu listener of its PlaylistAdapter, so taps and long presses all come
 * back here as playlist positions.
 */
public class Radio257199 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * In-process broadcast hub, obtained in onCreate before onStart registers the four receivers
     * on it and before onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The list behind the rows. onCreate, the playlist manager broadcasts or onServiceConnected
     * (which adopts the service's copy) can replace it, so any reference kept elsewhere may go
     * stale.
     */
    private Playlist playlist;

    /**
     * Cancelled and cleared in onStop; the task checks isCancelled on each track, so cancelling
     * ends its loop early.
     */
    private Radio257199.CacheSyncTask cacheSyncTask;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Keys into this activity's private preferences, written by saveListState;
     * restoreScrollPosition reads back only LIST_INDEX_KEY.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Track info related variables.
    private View trackInfoView;
    /**
     * Managed dialog ids are the keys for showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog, so this value and GETTING_TRACK_INFO_DIALOG (3) must stay distinct.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Scroll offset of the open track info dialog, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * Texts for the dialog sections; onPrepareDialog hides a section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Bundle keys for the track info state that onSaveInstanceState writes and onCreate reads
     * back.
     */
    static final String LAST_BAD_7_HTML = "LastBad7Html";
    static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Item whose details are being fetched. It is set before the progress dialog is shown and
     * cleared when the info is shown or the fetch is cancelled, and it is saved so a recreated
     * activity can fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    MetadataTask metadataTask;
    /**
     * Declared volatile, so a read here sees the latest write from any thread; isNewFailedHtml
     * compares stream URIs against it.
     */
    volatile String lastFailedHtml;
    static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
     * fills the view only while it is set.
     */
    boolean showingTrackInfo;

    // Threading and progress spooling stuff.
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the ones from showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    // ID used for sharing.
    int appId = -1;

    // Saved state key for current status text.
    static final String STATUS_TEXT = "StatusText";

    // Playlist related variables.
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Whether the track arrays describe a playlist that the playlist manager must expand; it
     * enables loading and saving the JSON file in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests to start track 0 once both the playlist and the service exist; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;
    /**
     * onRetainCustomNonConfigurationInstance sets this to true during a configuration change, and
     * onPause sets it back to false.
     */
    private boolean configChanging;
    /**
     * Track to start, or -1 for none. It is read from the launch intent and consumed by whichever
     * of refreshPlaylistAdapter and onServiceConnected first sees both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;

    // Icons and status.
    private boolean needRefreshAction;
    /**
     * Refresh action item kept from onCreateOptionsMenu so the progress view can be expanded or
     * collapsed later; it is null when the menu lacks a refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * honours it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text given to setTrackTitle, saved across recreation and compared with the no_track
     * string by the service receiver.
     */
    private String statusText;

    // Permission handling.
    private int pendingRequestCode = -1;
    /**
     * Action and track position waiting on the write-settings screen or the storage permission
     * prompt; -1 in both means nothing is pending.
     */
    private int pendingRequestExtra = -1;
    /**
     * Result code of the system write-settings screen, handled in onActivityResult; the three
     * codes below serve as both permission request codes and action selectors.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";

    // Sound types passed to the ringtone service.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Sound type extra for SetRingtoneService; getSoundTypeName maps each one to a display name
     * and rejects any other value.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Context menu groups.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu groups name the action, while each item's id carries the playlist position it
     * applies to.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ALT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    // Display and orientation
    private int displayRotation = -1;

    private static boolean firstLaunch = true;

    // Menu items.
    static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Found lazily by findViewById and cached; both onCreate and updatePlayPauseButtons fill them
     * in when they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private CacheBinding cacheBinding;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the old text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Color for the control icons and texts, replaced by applyToolbarColors.
     */
    private int themeColor = 0xdfffffff;
    private int accentColorOverlay = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBinding is set before bindService and serviceBound in onServiceConnected; onStart
     * checks both so it never asks to bind while a bind is already under way or done.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Switches for the row context menu entries; only share starts enabled.
     */
    private boolean ringtoneOption = false;
    private boolean notificationOption = false;
    private boolean alarmOption = false;
    private boolean shareOption = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time blinks
     * while the state is Paused; stopping the timer is followed by forcing the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * Refreshes the seek bar and time text from the service's position and reposts itself after
     * 1000 ms while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 from the service is shown as 0:00 instead of being
                    // formatted.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Once playback pauses or stops the loop ends; updateNowPlayingUi restarts it
                    // after removing any loop already posted.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar the loop is posted on the time view instead, which is why
                    // onStop and updateNowPlayingUi remove callbacks from both views.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "A", artist "B" and an
     * empty year give "Song (A, B)", and a shareable item then gets a space and its uri. An item
     * with no title falls back to its uri alone, and the result is wrapped in the listening_to
     * string.
     */
    private String describeNowPlaying(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                nowPlaying = title;
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Untitled item: the uri alone is used, and the empty string remains when it is
                // also missing.
                String urlText = item.uri;
                if (urlText != null && urlText.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Formatting happens even for a null item or an empty description, so the returned string
        // comes from the listening_to resource in every case.
        String text = getString(R.string.listening_to, nowPlaying);
        return text;
    }

    /**
     * Applies the shuffle mode to the shown playlist and to the service's playlist, which may be a
     * different object, stores it for getPlaylistMode and shows the toast when the text is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioList = null;
        if (audioService != null) {
            audioList = audioService.getPlaylist();
        }
        if (audioList != null) {
            audioList.shuffleMode = mode;
        }

        SharedPreferences appState = getAudioPrefs();
        if (appState != null) {
            SharedPreferences.Editor editor = appState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value right away.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat. The service takes the mode through setRepeatMode,
     * and the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences appState = getAudioPrefs();
        if (appState != null) {
            SharedPreferences.Editor editor = appState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows pause while playing and play otherwise. Play wins whenever the service's playlist is
     * not this one, even if the service is playing something else.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlayingCurrentPlaylist();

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
     * True when the service holds the same playlist as this screen, according to isSamePlaylist;
     * it does not check whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {

        if (audioService == null || playlist == null) {
            return false;
        }

        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }

        return false;
    }

    /**
     * Records the text in statusText before touching the view, so the value is saved even when the
     * title view is missing from the layout.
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
     * Picks the control color and tints the transport icons and texts. An argument of -1 takes the
     * theme path; as an ARGB int, -1 is also opaque white.
     */
    private void applyToolbarColors(int accentColor) {

        // A real accent color wins. Otherwise the text color of the configured toolbar theme is
        // used, and without such a theme the previous themeColor stays.
        if (accentColor != -1) {
            themeColor = accentColor;
        } else {
            // Take the control color from the toolbar theme, if one is configured.
            int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
            }

        }

        // The overlay defaults to themeColor and is replaced by the toolbar theme's accent when
        // that theme exists.
        accentColorOverlay = themeColor;
        int resourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            // A separate toolbar theme has been configured.
            accentColorOverlay = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resourceId), themeColor);
        }

        // SRC_IN keeps each icon's shape and paints it entirely in themeColor.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it to Radio257199_playlist.json. The result arrives as a PLAYLIST_EXPANDED broadcast, and
     * the refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent("com.lanlevan.podcast.Radio257199.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257199_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio257199/radio_playlist_964184_650123_257199";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // The template playlist is handed over statically before the service starts; it carries
        // the id, the stored shuffle mode and repeat OFF.
        Radio257199_PlaylistManager.setLastPlaylist(builder.build());
        plIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257199_track_files);
        plIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257199_track_titles);
        plIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257199_track_descriptions);
        plIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257199_track_types);
        plIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257199_playlist.json");
        plIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);
        showRefreshItem();
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the position is valid,
     * the track is not a live stream and, for ringtones, the device has telephony. Each failure
     * shows its own toast and stops.
     */
    private void setAsSound(int position, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs phone hardware; notification and alarm
                        // sounds pass on devices with PHONE_TYPE_NONE.
                        if (!isPhoneCapable() && type == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The item and the playlist folder go to the service, so it can find
                            // the audio whether the item is an asset in a folder or not.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RINGTONE_TYPE_RINGTONE, _NOTIFICATION and _ALARM to their display strings and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        if (type != RINGTONE_TYPE_ALARM) {
            switch (type) {
                case RINGTONE_TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED only, so read-only media count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Defaults to true when no TelephonyManager is returned; only an explicit PHONE_TYPE_NONE
     * makes it false.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneCapable = false;
            }
        }
        return phoneCapable;
    }

    /**
     * Puts the current playlist into the rows, creating the adapter on first use, then restores
     * the saved scroll position and handles any pending autoplay. It returns at once when no
     * RecyclerView is set.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context and as both listener roles, so row taps and long
            // presses reach onItemClick and onCreateItemContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257199));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has the new list, so the saved first-visible index is applied to
        // the new rows.
        restoreScrollPosition();

        // Without a bound service the autoplay fields stay set, so onServiceConnected can act on
        // them once the service arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean newList = !playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND new list): a
                // stopped player always starts, but a paused one starts only when it holds a
                // different playlist.
                if (audioService.isStopped() || audioService.isPaused() && newList) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not play started, so the requested track is tried once only.
                autoPlayTrack = -1;
            } else
            if (autoPlayPending) {
                boolean newList = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && newList) {
                    playTrack(0);
                }
            } else {
                // No autoplay request: nothing to reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands the current playlist over statically, then asks the manager service to write it to
     * Radio257199_playlist.json.
     */
    private void savePlaylist() {
        Intent plIntent = new Intent("com.lanlevan.podcast.Radio257199.PlaylistManager.action.SAVE", null, this,
                Radio257199_PlaylistManager.class);
        plIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257199_playlist.json");
        Radio257199_PlaylistManager.setLastPlaylist(playlist);
        startService(plIntent);
    }

    /**
     * Called with the fetched stream info, or with null or the empty info. It posts its work to
     * handler so the dialog calls run on the main thread whichever thread calls it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Cleared first so a later onSaveInstanceState no longer saves the finished fetch.
        pendingItem = null;
        metadataTask = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Dropping the progress dialog instead of dismissing it makes the next
                            // showDialog call build a fresh one, which runs onPrepareDialog and a
                            // new fetch again.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            String allInfo = "";
                            // A null info or the object from ShoutcastInfo.empty() leaves only the
                            // item's own title and an empty stream section.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String separator = System.getProperty("line.separator");
                                // Example: item "Station" and song "Tune" give "Station", two line
                                // separators, then "Tune".
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // A non-zero status counts as online.
                                String onlineStatus = getString(info.status != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline);
                                allInfo =
                                  onlineStatus + separator +
                                  getString(R.string.metadata_current_listeners, info.currentListeners,
                                          info.uniqueListeners) + separator +
                                  getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                  getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                  getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // Emptied so no text from an earlier track shows, which also hides
                            // those three sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = allInfo;
                            trackInfoDescription = item.description;
                            // A new dialog opens at the top; only a recreation restores a non-zero
                            // offset.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);

                            isNewFailedHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Asks the manager service to load Radio257199_playlist.json with the given maximum age. The
     * reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {

        Intent plIntent = new Intent("com.lanlevan.podcast.Radio257199.PlaylistManager.action.LOAD", null,
                this, Radio257199_PlaylistManager.class);
        plIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257199_playlist.json");
        plIntent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(plIntent);
    }

    /**
     * True when the url is non-null and differs from lastFailedHtml. A null url returns false, so
     * the stream fetch is skipped and empty info is shown instead.
     */
    private boolean isNewFailedHtml(String url) {
        if (url == null || url.equals(lastFailedHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping its current track and state.
     */
    private void setPlaylistFromLoad(Playlist newPlaylist) {

        // Gives the loaded list to the service while keeping its position. If the service's list
        // no longer matches the old local list and is not the same playlist as the new one, the
        // method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list still matches the old local list, the index search below
                // is skipped and only the player state is copied.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's index is kept only when its item equals the service's current
                    // item. Example: index 3 holding the current item stays 3; otherwise the
                    // current item is searched in the new list, first as an item, then by its uri.
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copied so the rows show the service's playing or paused state against the new
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the new list then keeps its own index
            // and state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Fetched before any receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257199_activity_title);

        // The controls stub is filled with the radio control layout; without a stub the screen has
        // no transport controls, and the button lookups below return null.
        ViewStub stub =
                (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null) {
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
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the result is used without a null check;
        // setHasFixedSize says row changes never resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up while still at the -1 default; the share texts use it as the fallback app
        // name.
        if (appId == -1) {
            appId = AppUtils.getAppNameResId(this);
        }

        // Restore the saved state (if any).
        boolean gettingTrackInfo = false;
        // Restores the dialog fields, status text and refresh flags saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastFailedHtml = savedInstanceState.getString( LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pendingItem means a fetch was running, which the playlist load choice below
            // takes into account.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Shown at once, before the service connects and may replace it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // The intent may name a track to autoplay once the playlist is loaded.
        Intent intent = getIntent();
        // Read only on a fresh start, so a recreated activity does not start the track a second
        // time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is busy, its broadcast will deliver the list. Otherwise an expandable
        // list is loaded from file if stale, and a plain one is built here from the resource
        // arrays.
        if (!Radio257199_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257199_track_types,
                    R.array.Radio257199_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; the L suffix keeps the product a
                // long.
                long maxAge = 24 * 60 * 60 * 1000L;
                // If we're restoring state with a track info dialog active, don't bother
                // reloading the playlist right now.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // A fixed list needs no manager: it is built synchronously and shown, with repeat
                // OFF and the stored shuffle mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio257199/radio_playlist_964184_650123_257199";
                Playlist.PlaylistBuilder arrayBuilder = builder.addTracks(this,
                        R.array.Radio257199_track_files,
                        R.array.Radio257199_track_titles,
                        R.array.Radio257199_track_descriptions,
                        R.array.Radio257199_track_types);
                arrayBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                arrayBuilder.shuffleMode = getPlaylistMode();
                arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
                arrayBuilder.ownerClassName = this.getClass().getName();
                playlist = arrayBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags, since a restored bundle already supplied
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257199_track_types,
                        R.array.Radio257199_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257199_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads, if appropriate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation at creation time, stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default control colors.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the content goes in
     * onPrepareDialog, which runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            // Indeterminate progress dialog while the metadata is fetched; its preparation starts
            // the fetch.
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the task, forgets the item and removes the
                                // dialog, so the next request builds and prepares it from scratch.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the metadata fetch for
     * pendingItem, depending on which dialog is being shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled when the flag is off or the view was never inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String trackTitle;
                        // Null and empty titles both show the track_has_no_title string.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            trackTitle = getString(R.string.track_has_no_title);
                        } else {
                            trackTitle = trackInfoTitle;
                        }
                        tv.setText(trackTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream, description) follows one rule:
                    // its heading, line and text are visible only for a non-empty value and GONE
                    // otherwise, so no empty heading shows.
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs on a later message, after the
                            // description text has been set and had a chance to lay out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                break;

            // A restored pendingItem means the progress dialog can start a new fetch after
            // recreation.
            case GETTING_TRACK_INFO_DIALOG:
                if (pendingItem != null) {
                    // Live streams use StreamInfoTask on their uri unless that uri is the one
                    // stored as the last failure, in which case empty info is shown at once.
                    if (pendingItem.type.isLiveStream()) {
                        boolean newContent = isNewFailedHtml(pendingItem.uri);
                        if (newContent) {
                            // Not previously failed, try to get real data.
                            TrackLoadListener listener = new TrackLoadListener(this, pendingItem);
                            metadataTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) metadataTask).execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        TrackInfoCallback callback = new TrackInfoCallbackAdapter(this, pendingItem);
                        // Assets are opened here on the UI thread and only the descriptor goes to
                        // the task; other items have their uri fetched by RemoteInfoTask.
                        if (pendingItem.isAsset()) {
                            metadataTask = new AssetInfoTask(callback);
                            try {
                                String assetName = pendingItem.uri;
                                // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a
                                // null or empty folder opens the uri as given.
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    assetName = folderName + "/" + assetName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                ((AssetInfoTask) metadataTask).execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On an open failure, the item is kept locally and both fields are
                                // cleared before posting, so ApplyTrackInfoTask gets the item
                                // while no fetch remains pending.
                                AudioItem failedItem = pendingItem;
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ApplyTrackInfoTask(this, failedItem));
                                }
                            }
                        } else {
                            metadataTask = new RemoteInfoTask(callback);
                            ((RemoteInfoTask) metadataTask).execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // Shown with no pending item, such as after a cancelled fetch; an error task
                    // is posted instead.
                    if (handler != null) {
                        handler.post(new ShowTrackInfoErrorTask(this));
                    }
                }
                break;

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is forced to show as an action with the share icon; otherwise it is
        // removed from the menu.
        if (shareVisible) {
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

        // The refresh item exists only for expandable playlists. A progress request made before
        // the menu existed is applied now, through showRefreshItem.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass overload that takes the inflater; its result becomes this
        // method's result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that set handled stop here; the rest, shuffle included, also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first, so the reloaded rows scroll back to it when
            // refreshPlaylistAdapter runs.
            case R.id.refresh:
                // Save the list position before the playlist is refreshed.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The stop intent goes to the service's own class, whatever subclass is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Repeat choices are handled only when a playlist exists; without one the item falls
            // through to the superclass.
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

            // handled stays false here, so the superclass also receives these two items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Builds plain-text share content with a priority order: the service's now-playing
            // text plus a shareable uri, then the playlist's current item, then the app name.
            case R.id.share:
                Intent share = new Intent(Intent.ACTION_SEND);

                String nowPlaying = "";
                // The now-playing text is skipped when it equals the no_track string, so "nothing
                // playing" is never shared.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }

                // Last resort: the listening_to string formatted with the app name found through
                // appId.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }

                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the first visible row and the playlist's state each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Runs only when the activity is recreated for a configuration change, so configChanging is
     * true only from then until a later onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only the write-settings screen's result is handled here. If the permission was granted and a
     * request is pending, the storage step continues; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    requestRingtoneAccess(pendingRequestCode, pendingRequestExtra);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returning to a stopped activity refreshes an expandable playlist: an expanded one is
     * expanded again, and a saved one is reloaded when over 24 hours old.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            // Any other status leaves the current list alone.
            PlaylistStatus playlistStatus = Radio257199_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;  // 24 hours in milliseconds
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Get the current player type from preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure our service is running and get a handle to it.
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService, so a second onStart before onServiceConnected does not
            // bind again.
            serviceBinding = true;
            Intent startIntent = new Intent("com.lanlevan.podcast.audio.action.START",
                    null, this, AudioService.class);
            // The start intent carries player type 3, the same value written to
            // audioService.playerType elsewhere in this activity.
            startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize local audio broadcast receiver and register it.
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters it and nulls the field, so no receiver is registered twice.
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

        // Initialize set ringtone broadcast receiver and register it.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Initialize playlist manager broadcast receiver and register it.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.ERROR");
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

        // Refreshes the controls when a service handle from an earlier connection is still set; a
        // new connection refreshes them again in onServiceConnected.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio257199_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so the next onStart binds again.
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver field is nulled so the next onStart creates and registers a new one.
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // A null trackTitleView makes updateNowPlayingUi reload the title from the service after a
        // restart; the seek bar reference is dropped too.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the deferred request.
        hideRefreshItem();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the fetch, dialog and menu state that onCreate reads back; keys are written even when
     * their values are null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a running fetch is saved, so a restored activity can tell from the key alone
        // whether a fetch was under way.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastFailedHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last known offset stays in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View sview = trackInfoView.findViewById(R.id.scrollview);
            if (sview != null) {
                trackInfoScrollY = sview.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared checker with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity classes come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257199_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A light color of -1 keeps the controls' background; the vibrant color goes to
     * applyToolbarColors, where -1 selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int vibrantColor) {
        if (lightVibrantColor != -1) {
            toolbarColor = lightVibrantColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show ads, if appropriate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Row tap; playTrack sets the playlist's index, gives the list to the service and starts that
     * position.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            // Negative positions don't refer to a track.
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu is built only for a valid position; each entry uses the position as its item id and
     * the action as its group, for onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row's item could be read; otherwise the
                // header uses the generic title.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneOption && isPhoneCapable()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOption) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOption) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOption) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu, and the group picks the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 is left to the superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {

            // Stores the item and shows the progress dialog, whose preparation starts the fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_ALT:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Stop and pause act only when this row is the service's current track in this same
            // playlist; other rows are ignored.
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Ringtone, notification and alarm share one path: the write-settings permission
            // first, then the storage permission, then setAsSound.
            case MENU_GROUP_RINGTONE:
                if (ringtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(SET_RINGTONE_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsAccess(SET_RINGTONE_REQUEST_CODE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationOption) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(SET_NOTIFICATION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsAccess(SET_NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmOption) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(SET_ALARM_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsAccess(SET_ALARM_REQUEST_CODE, index);
                    }
                }
                break;

            // Per-row share uses describeNowPlaying for the chosen item rather than the service's
            // current track.
            case MENU_GROUP_SHARE:
                if (shareOption) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = describeNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            // The current track has its service position reset, and its cache progress too when
            // the cache is bound. Any other track has its cache progress reset only when the cache
            // is bound, and the rows redraw only when something changed.
            case MENU_GROUP_RESET_PROGRESS:
                int trackIndex = index;
                if (audioService != null && playlist != null) {
                    boolean needToClear = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        // It's the current track.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            String key = playlist.getItemKey(index);
                            cacheService.setItemProgress(key, 0);
                        }
                        needToClear = true;
                    } else
                    if (cacheService != null) {
                        String key = playlist.getItemKey(index);
                        cacheService.setItemProgress(key, 0);
                        needToClear = true;
                    }

                    if (needToClear) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Live streams and non-downloadable items are skipped. When the cache service is not
            // bound, the download is started through an intent with autoplay off.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Queues a download whose completion starts playback through a PendingIntent that
            // carries the play request and a way to reload the playlist file.
            case MENU_GROUP_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code. Otherwise getService with
                        // flags 0 could return an existing PendingIntent for an equal intent, with
                        // its old extras such as the track index.
                        int broadcastCode = RequestCodes.next();
                        String title = audioItem.title;

                        Intent intent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257199_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257199_PlaylistManager.createLoadIntent(this,
                                "Radio257199_playlist.json");
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio257199.this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent cacheAutoPlay = PendingIntent.getService(Radio257199.this, broadcastCode,
                                intent, 0);
                        // A null PendingIntent shows the error toast and queues nothing.
                        if (cacheAutoPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, cacheAutoPlay);
                            } else {
                                intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", cacheAutoPlay);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // the cache is not bound.
            case MENU_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Cancels the metadata fetch and drops the service reference before the superclass tears down
     * the activity.
     */
    @Override
    public void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the action and position, then asks the user to open the system write-settings page;
     * the answer comes back through onActivityResult with SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsAccess(final int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingRequestExtra = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: scheme opens the settings page for this app's own
                            // package.
                            intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                            startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or any other button clears the pending request, so
                            // onActivityResult has nothing to resume.
                            pendingRequestCode = -1;
                            pendingRequestExtra = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
            });
    }

    /**
     * Before Android 6.0 (M) the write-settings permission is granted at install time, so this
     * returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Each code maps to its sound type and applies it to the stored position only if the first
     * result is granted. The pending pair is cleared afterwards in every case, including the
     * superclass case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {

            case SET_RINGTONE_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestExtra, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestExtra, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestExtra, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }
    /**
     * Second step after write-settings. With storage permission already granted, the sound is set
     * at once; otherwise a rationale dialog may come first, and the system prompt answers through
     * onRequestPermissionsResult.
     */
    private void requestRingtoneAccess(int code, final int position) {

        pendingRequestCode = code;
        pendingRequestExtra = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode at click time, which still
                                        // holds the code stored at the start of this method.
                                        ActivityCompat.requestPermissions(Radio257199.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Permission has already been granted.
            switch (code) {
                case SET_RINGTONE_REQUEST_CODE:
                    setAsSound(position, RINGTONE_TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_REQUEST_CODE:
                    setAsSound(position, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_REQUEST_CODE:
                    setAsSound(position, RINGTONE_TYPE_ALARM);
                    break;
            }
            // Cleared only on the granted path, since the other paths still wait for an answer.
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * The same listener handles OK and Cancel and switches on the button; dismissing without a
     * button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With no refresh item yet, the request is stored so onCreateOptionsMenu can show the progress
     * when the menu is built.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a progress request made before the menu existed does
     * not come back.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index in this activity's private preferences.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleTrack == RecyclerView.NO_POSITION) {
                firstVisibleTrack = 0;
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleTrack);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row; 0 is used when nothing was saved.
     */
    private void restoreScrollPosition() {

        SharedPreferences appState = getPreferences(MODE_PRIVATE);
        if (appState != null) {
            int listIndex = appState.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Update the time view and playing/paused text views.
     */
    private void updateNowPlayingUi() {

        // If service is bound and playing current playlist, update views.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // Only when the service has a track: the title, time and progress loop are updated;
            // otherwise the time shows 0:00.
            if (audioService.hasTrack()) {
                // Set track data.
                if (trackTitleView == null) {
                    // A null title view acts as the signal to take the title from the service;
                    // playTrack and onStop null it for that reason.
                    this.setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Starts the 1000 ms progress loop, dropping any loop already posted.
                        currentTimeView.removeCallbacks(progressUpdater);
                        if (seekBar != null) {
                            seekBar.removeCallbacks(progressUpdater);
                        }
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Update play/pause buttons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Set the time text.
     * @param text format is n:ss
     */
    private void setTimeText(String text) {
        // The time view is found on first use and cached; progressUpdater depends on this lookup
        // for its fallback branch.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Display requested message as a Toast text message.
     *
     * @param message text to show
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            // Create toast for showing user messages.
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
     * Handle the music control buttons.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist.
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    // Start playing the playlist's current track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    // Pause playing audio.
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    // Stop playing audio.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (view.getId() == R.id.prev) {
                // While the service plays this list, skipping goes to the service; otherwise only
                // the local cursor moves and the rows redraw, and nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    // Skip to the previous track.
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (view.getId() == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Skip to the next track.
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                // Shuffle toggles against the stored mode from getPlaylistMode, not the playlist's
                // field, so both stay in step through setShuffleMode.
                if (view.getId() == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Turn on shuffle mode.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        // Turn off shuffle mode.
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else
                if (view.getId() == R.id.indicator_repeat) {
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when
                    // there is no playlist or it has no mode.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    if (playlist != null && playlist.repeatMode != null) {
                        repeatMode = playlist.repeatMode;
                    }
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
                    }
                }
            }
        }
    }

    /**
     * Get the shuffle mode. If none is set, fall back to the current playlist's mode, then the
     * audio service's mode, then sequential.
     *
     * @return the shuffle mode to use
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        // The stored name must be a ShuffleMode constant; valueOf throws IllegalArgumentException
        // for any other string.
        Playlist.ShuffleMode mode = null;
        SharedPreferences appState = getAudioPrefs();
        String storedMode = appState != null ? appState.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else
            if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getAudioPrefs() {

        // Preferences file shared by the shuffle and repeat mode writers and by getPlaylistMode;
        // its name does not depend on this class.
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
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
     * Background pass that brings the cache records of the playlist's tracks in line with the
     * cached files and, when possible, the service's state. It returns whether anything changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services are read; it must be set before execute, since
         * doInBackground dereferences it.
         */
        Radio257199 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Bring the cache states of the playlist's tracks in line with the cached files
            // and the audio service's state.
            Boolean restoredTracks = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per pass; it decides whether QUEUED tracks restart their download.
                boolean isInternetAvailable = NetworkState.isConnected();

                if (activity.audioService != null) {

                    // Fine-grained update for when the audio service is around.
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a list the service does not hold, the current item is AudioItem.empty(),
                    // so no track counts as current.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check all tracks in the playlist against the cache.
                    int tracksInList = activity.playlist.size();
                    // isCancelled is checked before each track, so a cancel from onStop ends the
                    // pass between tracks.
                    for (int trackIndex = 0; (trackIndex < tracksInList) && !isCancelled(); trackIndex++) {
                        AudioItem nearbyTrack = activity.playlist.getItem(trackIndex);
                        if (nearbyTrack != null) {
                            String filename = nearbyTrack.uri;
                            boolean isCurrentTrack = nearbyTrack.isSameAs(currentItem);

                            // Check each track in the playlist to see if we need to change states.
                            CacheItem item;
                            // Only tracks with a cache record are checked against the file system;
                            // the current-track update below runs for every track.
                            if (activity.cacheService.isCached(filename)) {
                                item = activity.cacheService.getCacheItem(filename);
                                // An entry marked available loses the flag when the cached file
                                // name is empty or when the file is gone.
                                if (item.saved) {
                                    // Clear the flag if the cached file can't be used.
                                    if (!(activity.cacheService != null &&
                                                    item.fileName != null &&
                                                    item.fileName.length() > 0 &&
                                                    (new File(activity.cacheService.getCachedFilePath(item.fileName)).exists())
                                            )
                                    ) {
                                        // A record marked saved whose file name is empty, or whose
                                        // file is gone from the cache path, loses the saved mark.
                                        activity.cacheService.setItemSaved(filename, false);
                                        restoredTracks = true;
                                    }
                                } else {
                                    // A downloaded item depends on its file's existence in the cache.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If the item is supposed to be cached, but it's not available,
                                        // change it to NONE.
                                        if (!(activity.cacheService != null &&
                                                        item.fileName != null &&
                                                        item.fileName.length() > 0 &&
                                                        (new File(activity.cacheService.getCachedFilePath(item.fileName)).exists())
                                                )
                                        ) {
                                            // DOWNLOADED with no usable file drops back to NONE,
                                            // while a present file is marked saved; both count as
                                            // a change.
                                            activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        } else {
                                            // The file exists, so the downloaded entry is marked
                                            // usable again.
                                            activity.cacheService.setItemSaved(filename, true);
                                        }
                                        restoredTracks = true;
                                    }
                                }

                                // Restart queued downloads and reset stale playing states.
                                CacheItem.CacheState state = item.state;
                                // QUEUED tracks restart only with a network connection and only
                                // for downloadable, non-live items. PLAYING or STREAMING records
                                // that are not this list's current track become STOPPED.
                                if (isInternetAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (nearbyTrack.isDownloadable() && !nearbyTrack.type.isLiveStream()) {
                                        activity.cacheService.startDownload(nearbyTrack.uri);
                                    }
                                } else
                                if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // It's playing or streaming, but are we supposed to be?
                                    if (!isCurrentList || !isCurrentTrack) {
                                        // This track is not the current track.
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        restoredTracks = true;
                                    }
                                }
                            }

                            // If this is the current track and it's playing or paused, update its state.
                            if (isCurrentList && isCurrentTrack) {
                                // The current track's record is set from the live service:
                                // STREAMING or PLAYING while playing, PAUSED while paused; a
                                // stopped player leaves it as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    restoredTracks = true;
                                } else
                                if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    restoredTracks = true;
                                }
                            }
                        }
                    }
                } else {
                    // Coarse-grained update for when we don't have the audio service.
                    int tracksInList = activity.playlist.size();
                    // Without a service only the file checks run, since no current track or
                    // playing state can be known.
                    for (int trackIndex = 0; (trackIndex < tracksInList) && !isCancelled(); trackIndex++) {
                        AudioItem nearbyTrack = activity.playlist.getItem(trackIndex);
                        if (nearbyTrack != null) {
                            String filename = nearbyTrack.uri;

                            // Check each track in the playlist to see if we need to change states.
                            CacheItem item;
                            if (activity.cacheService.isCached(filename)) {
                                item = activity.cacheService.getCacheItem(filename);
                                if (item.saved) {
                                    // Clear the flag if the cached file can't be used.
                                    if (!(activity.cacheService != null &&
                                                    item.fileName != null &&
                                                    item.fileName.length() > 0 &&
                                                    (new File(activity.cacheService.getCachedFilePath(item.fileName)).exists())
                                            )
                                    ) {
                                        activity.cacheService.setItemSaved(filename, false);
                                        restoredTracks = true;
                                    }
                                } else {
                                    // A downloaded item depends on its file's existence in the cache.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If the item is supposed to be cached, but it's not available,
                                        // change it to NONE.
                                        if (!(activity.cacheService != null &&
                                                        item.fileName != null &&
                                                        item.fileName.length() > 0 &&
                                                        (new File(activity.cacheService.getCachedFilePath(item.fileName)).exists())
                                                )
                                        ) {
                                            activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setItemSaved(filename, true);
                                        }
                                        restoredTracks = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed for AsyncTask's Object result and unboxed again in onPostExecute.
            return restoredTracks;
        }

        /**
         * Runs on the UI thread; redraws the rows only if the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean restoredTracks = (Boolean)result;
            if (!isCancelled() && restoredTracks) {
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
     * Handles the playlist manager's replies. A loaded or expanded list replaces the shown one, a
     * missing file triggers expansion, and an expansion error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // newList is true when the service has no playlist or holds the same playlist as
                // the list shown before this load; in those cases the service is given the loaded
                // list below.
                boolean newList = false;
                if (audioService != null) {
                    newList = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // A loaded list always starts with repeat OFF and takes the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist audioList = Radio257199_PlaylistManager.getLastPlaylist();
                if (audioList != null) {
                    playlist = audioList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service first, so any autoplay in refreshPlaylistAdapter compares
                    // against the service's updated list.
                    setPlaylistFromLoad(playlist);
                    refreshPlaylistAdapter();
                    // Writes the loaded list back to file, saving the repeat and shuffle modes
                    // just applied.
                    savePlaylist();

                    // Reset service playlist to match the loaded playlist.
                    if (newList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Blink the time display while paused.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // A restored paused player starts the time display blinking.
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else
            if ("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No file, or one too old: the list is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else
            if ("com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newList = false;
                if (audioService != null) {
                    newList = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist audioList = Radio257199_PlaylistManager.getLastPlaylist();
                if (audioList != null) {
                    playlist = audioList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromLoad(playlist);
                    refreshPlaylistAdapter();

                    // Reset service playlist to match the loaded playlist.
                    if (newList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no expanded list was available, so the progress never stays on.
                hideRefreshItem();
            } else
            if (!"com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanlevan.podcast.Radio257199.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; only ERROR_EXPANDING collapses the refresh progress.
                String statusText = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /**
     * Moves the playlist's index to the position and, when the adapter has an item there and the
     * service is bound, gives the list to the service and sends its play action for that index.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
        // The adapter is cast to PlaylistAdapter, so any other adapter type would throw
        // ClassCastException here.
        AudioItem audioItem = audioAdapter != null ? (AudioItem) audioAdapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulled so updateNowPlayingUi takes the new title from the service.
                trackTitleView = null;
                // If the service handle remains after an unbind, it binds again with the play
                // intent; otherwise the controls refresh at once.
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        // Stores the service, refreshes the controls, starts the blink for a paused player on this
        // list, syncs playlists and then runs any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The handle comes from serviceRef.get() on the binder, and the code below checks it
            // for null before use.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // If possible, synchronize the audio service's playlist with the current playlist.
            // Then start play if the autoplay flag is set.
            if (playlist != null && audioService != null) {
                Playlist serviceList =  audioService.getPlaylist();
                // An empty or missing service list receives this one; the same playlist in the
                // service replaces the local object with the service's copy, with its index and
                // state.
                if (serviceList == null || serviceList.size() == 0) {
                    // Set the audio service's playlist to match the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else
                if (playlist.isSamePlaylist(serviceList)) {
                    // Adopt the service's copy of the same playlist.
                    playlist = serviceList;
                    // The adapter is pointed at the adopted copy, so rows show the service's
                    // position without a new load.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // If the autoplay flag is set, start play.
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack wins over autoPlayPending, and both are cleared so
                    // refreshPlaylistAdapter does not start play a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound changes here; serviceBinding and the audioService handle stay as
            // they were until onStop or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Stores the service and marks it bound, then switches it to the shared cache file.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Select the shared cache file and request a merge of this activity's cache.
            cacheService.switchToCache("audio_cache.dat");
            // Asks the service to merge the records of this activity's own cache file, named after
            // the class.
            cacheService.requestMergeAndDelete("Radio257199_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Listener for broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are acted on only while the service holds this screen's playlist; at
            // other times they are dropped.
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {

                    // Update set of playing/paused icons, and finally list view.
                    String stateText = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                    intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlayerState constant; valueOf throws for other
                    // strings and for null.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                    switch (state) {

                        // Preparing shows pause, stops the blink with the time visible, and resets
                        // the bar and time to zero before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // Playing refreshes the time and restarts the progress loop through
                        // updateNowPlayingUi.
                        case Playing:
                            updateNowPlayingUi();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused keeps the last time and makes it blink.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // The seek bar is looked up here if needed, since onStop cleared it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Stopping clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            // Ignore other events for now.
                            break;
                    }

                    // Every state change redraws the rows, so each row's playing marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes from the broadcast itself rather than the service,
                    // defaulting to 0 when the extra is missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else
                if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Set the service's now playing text.
                    String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked while the service is
                    // stopped and the title holds text other than no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else
                if (!"com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED never enters this branch, so only ERROR does; a null message
                    // leaves the title unchanged.
                    String errorText = intent.getStringExtra( "com.lanlevan.podcast.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Listener for broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the cache's status, download, delete and load broadcasts and
         * unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
