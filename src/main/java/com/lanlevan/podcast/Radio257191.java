/*
 * Lists the tracks of one playlist in a RecyclerView and drives their playback through a bound
 * AudioService, mirroring the service's state in the title, elapsed time, seek bar and play/pause
 * buttons. The playlist is either built directly from the Radio257191 resource arrays or, when
 * those arrays are expandable, loaded or expanded by Radio257191_PlaylistManager, whose local
 * broadcasts replace the playlist field and push it into the service. A bound AudioCacheService
 * keeps the download records the rows display, and its broadcasts redraw the list. Long-pressing a
 * row opens a menu for playback, downloads, sharing, a track-info dialog fed by background tasks,
 * and setting a sound, which first passes write-settings and storage permission steps. Bindings
 * and receivers are made in onStart and released in onStop, and audioService, cacheService and
 * playlist are the shared state that the handlers, receivers and CacheSyncTask read.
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

public class Radio257191 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean retainDefault = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity and the string
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last palette color from onToolbarSwatchReady; it is replaced only when that color is not -1,
     * and it paints the music_controls background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    /**
     * Service instance read from the binder's serviceRef in onServiceConnected; null before the
     * first connection and after onDestroy, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache onServiceConnected until onStop unbinds or the service disconnects;
     * onStart binds the cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * Cache service instance; while it is null the download and delete actions fall back to
     * starting AudioCacheService with intents that carry the uri as an extra.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask infoTask;
    /**
     * Layout of dialog 2, inflated in onCreateDialog, filled in onPrepareDialog and read for its
     * scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * These trackInfo fields hold what dialog 2 shows. showTrackInfo or MetadataCallback writes
     * them before showDialog(2), and onSaveInstanceState and onCreate carry them across recreation
     * under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo"; a non-null value after restore makes onCreate pass a max age of 0 to
     * loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed, and cleared by the callbacks when a result arrives.
     */
    MetadataTask currentTask;
    /**
     * Uri of the last live stream whose info came back null or empty. onPrepareDialog skips a new
     * fetch for that same uri and shows the item with empty info; the value survives recreation
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set by Playlist.isExpandable over the track types and files arrays. When true the playlist
     * comes from the manager, is saved back in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist are present;
     * onServiceConnected or refreshPlaylistView clears it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu; null before the menu exists or when the refresh
     * item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the action later; saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it survives recreation as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel listeners clear it,
     * and onPrepareDialog fills the view only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * List shown by the adapter. The manager broadcasts replace it wholesale, and
     * onServiceConnected may swap in the very instance the service holds.
     */
    private Playlist playlist;
    private CacheBinding streamProbe;
    /**
     * Looked up only when a Stopped state arrives and nulled in onStop; progressUpdater and the
     * position broadcast update only the time text while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate stores the app name resource id, which the share actions use for their
     * fallback text.
     */
    int defaultStringRes = -1;
    /**
     * Menu code (1, 2 or 3) and list position of a sound request waiting for a permission answer;
     * -1 in both means nothing is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyToolbarTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the palette text color.
     */
    private int themeColor = -536870913;
    private int actionColor = -536870913;
    /**
     * serviceBound follows the audio connection callbacks. serviceBindRequested stops onStart from
     * binding a second time while a bind is in flight; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context menu entries and the matching selections; ringtone,
     * notification and alarm start off and share starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility flag flipped by each blinker tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so runnables posted to it from the task callbacks run on the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both the service and the playlist
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; the
            // code below tests the result for null before using it.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Brings title, time and buttons in line with whatever the service is already doing,
            // before the playlists are reconciled.
            syncPlayerUi();
            // onStop stops the blinker, so a track of this list that is still paused has to start
            // blinking again after reconnecting.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // If the service already holds a non-empty list that isSamePlaylist as ours, the
            // activity adopts the service's instance so both share one current index and state; if
            // the service holds an empty list or none, it gets ours. A different non-empty list in
            // the service is left alone, for example another screen's list that is still playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio257191.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio257191.this.playlist = servicePlaylist;
                        // playerType 3 and setAutoStart(false) are set together here, as in
                        // playTrack and the context menu commands.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio257191.this.recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(Radio257191.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An index from the launch intent wins over autoPlayPending; both are cleared so
                // that a later reconnect does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            // The service is pointed at the shared "audio_cache.dat" first, and
            // "Radio257191_cache.dat" is then passed to requestMergeAndDelete.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio257191_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            streamProbe = null;
        }
    };
    // Makes the current time blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view; blinkState starts false, so the first tick hides it
            // and the second shows it again. Stopping the blinker does not restore visibility,
            // which is why each stop site in this class sets VISIBLE itself.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, writing the position to the seek bar and
     * time text. It reposts itself on the seek bar when there is one, otherwise on the time view,
     * and stops rescheduling as soon as isPlaying is false; syncPlayerUi starts the chain again. A
     * position of -1 means none and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the literal, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is taken from the
     * service only while trackTitleView is unset, which playTrack and onStop arrange by nulling
     * it.
     */
    private void syncPlayerUi() {
        if (    audioService != null &&
                isPlayingThisPlaylist() == true)
        {
            if (audioService.hasTrack() == true) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int msecs = audioService.getPosition();
                String timeText = msecs != -1
                    ? TimeFormatter.format(msecs)
                    : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying() == true) {
                    if (currentTimeView != null) {
                        // Pending callbacks are removed from both views before posting, so only
                        // one polling chain runs however often this is called.
                        currentTimeView.removeCallbacks(progressUpdater);
                        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            // Example: the service paused on this list gives isPlaying false, so the play button
            // shows and pause hides.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Scrolls to the "listIndex" that savePlaylistState wrote into this activity's own
     * preferences, or to row 0 on a first run.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state name and current index. commit writes synchronously, so the
     * values are stored before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when both the service and our list exist and the service's list isSamePlaylist as
     * ours; a service playing another list gives false.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Caches the title view lookup; statusText changes even when the view is missing, so a later
     * save and restore still has the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Caches the time view lookup the same way; the text is dropped if the layout has no
     * time_current view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when on is true and the
     * service plays this list; for example, on is true while another screen's list plays, yet play
     * shows here.
     */
    private void updatePlayPauseButtons(boolean on) {
        boolean showPause = (on == true && isPlayingThisPlaylist() == true);

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause == true ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause == true ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the cache
     * service maps the file name to a path, which is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
            new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Builds share text. Album, artist and year follow the title in brackets, skipping empty ones:
     * "Song (Album, Artist, Year)", or "Song (Artist)" when album and year are empty. The url
     * follows after a space when hasShareableUri holds. Without a title, only the url is used. The
     * result is always passed through listening_to.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "A" and year "1999" give "Song (A,
                // 1999)"; with only a year the result is "Song (1999)".
                if (hasAlbum == true || hasArtist == true || hasYear == true) {
                    title += " (";
                    if (hasAlbum == true) {
                        title += album;
                        if (hasArtist == true) title += ", " + artist;
                        if (hasYear == true) title += ", " + year;
                    }
                    else if (hasArtist == true) {
                        title += artist;
                        if (hasYear == true) title += ", " + year;
                    }
                    else if (hasYear == true) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // The uri is joined to the bracketed title with one space, and only for items
                // whose hasShareableUri holds.
                if (item.hasShareableUri() == true) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else {
                // Without a title the uri is used as is, even when hasShareableUri is false; with
                // neither, text stays empty and only the listening_to wording remains.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * for type 1 a phone; the first failure shows a toast and stops. type is the sound type 1, 2
     * or 4 here, not the menu code.
     */
    private void setAsRingtone(int pos, int type) {
        if (isStorageMounted() == true) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream() == false) {
                        if (hasPhone() == true || type != 1) {
                            // Get the path to the folder with all the audio resources
                            String folder = playlist.folder;

                            // The item, the playlist folder and the type travel to
                            // SetRingtoneService as extras; the outcome comes back as the
                            // SetRingtoneService broadcasts registered in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // getRingtoneTypeName accepts only 1, 2 and 4 and throws for anything
                        // else, so the type must already be converted from the menu code.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of setting a sound, reached once canWriteSettings holds. type is the menu code
     * 1, 2 or 3 (ringtone, notification, alarm) and doubles as the permission request code. pos is
     * the list position. Both wait in pendingPermRequest and pendingItemIndex until the answer
     * arrives.
     */
    private void requestRingtonePermission(int type, int pos) {
        // Stored before any branch, because the rationale dialog and onRequestPermissionsResult
        // read these fields rather than the arguments.
        pendingPermRequest = type;
        pendingItemIndex = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, the request is made only after the user accepts
            // the dialog, with pendingPermRequest as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onPositive= new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // default falls through to the negative case, so any button other than
                            // positive drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257191.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermRequest);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, onPositive, onCancel);
            }
            else {
                // No rationale needed: the system prompt opens at once and its answer reaches
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(Radio257191.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            // Permission already held, so the action runs now. Menu code 3 becomes sound type 4:
            // requestRingtonePermission(3, 7) calls setAsRingtone(7, 4), whose messages name the
            // alarm sound.
            switch (type) {
                case 1: {
                    setAsRingtone(pos, 1);
                    break;
                }
                case 2: {
                    setAsRingtone(pos, 2);
                    break;
                }
                case 3: {
                    setAsRingtone(pos, 4);
                    break;
                }
            }

            // Cleared here on the immediate path; the other paths clear them when the dialog or
            // permission answer arrives.
            pendingPermRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";

        if (type == 1) {
            name = getString(R.string.ringtone);
        }
        else if (type == 2) {
            name = getString(R.string.notification_sound);
        }
        else if (type == 4) {
            name = getString(R.string.alarm_sound);
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Marks the index as current in our playlist first, so the service receives a list already
     * pointing at the chosen track. The item comes from the adapter; without it, or without a
     * service, nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                // The play action carries TRACK_INDEX; startService delivers it whether or not the
                // binding is alive, and the same intent is used to bind again.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces the next syncPlayerUi to read the title from the service again.
                trackTitleView = null;

                // After a disconnect the service reference is still set but serviceBound is false,
                // so the connection is rebuilt and onServiceConnected refreshes the controls.
                if (serviceBound == false) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Starts a fresh expansion of the track arrays. The manager's current playlist is set to one
     * built without addTracks, carrying this activity's folder, shuffle mode and class name as id,
     * and the EXPAND intent passes the resource array ids, the file name and SAVE_AFTER_EXPANDING
     * true. The refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * collapses it.
     */
    private void loadNewPlaylist() {
        Intent intent =
            new Intent("com.lanlevan.podcast.Radio257191.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257191_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Radio257191/radio_playlist_964184_650123_257191";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio257191_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257191_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257191_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257191_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257191_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257191_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to read "Radio257191_playlist.json" with the given maximum age; it answers
     * with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver falls back to
     * loadNewPlaylist. onRestart passes one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
            new Intent("com.lanlevan.podcast.Radio257191.PlaylistManager.action.LOAD", null, this,
                Radio257191_PlaylistManager.class);

        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257191_playlist.json");
        intent.putExtra(
            "com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to write is handed over through
     * the manager's static current playlist first.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
            "com.lanlevan.podcast.Radio257191.PlaylistManager.action.SAVE", null, this,
            Radio257191_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257191_playlist.json");
        Radio257191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, then restores the saved scroll
     * position. A pending auto-play starts only if the service is stopped, or is paused on a
     * different playlist, so a track paused in this list isn't restarted.
     */
    private void refreshPlaylistView() {
        if (recycler == null) return;

        // The adapter receives this activity as its click and context menu listener and the row
        // layout; later calls only swap its list.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio257191));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved row is restored after every swap as well as after the first fill.
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                boolean samePlaylist = false;

                // Example: launched with AutoPlayTrack 2 while the service is paused on this same
                // list, isStopped is false and the paused list matches, so nothing plays, yet
                // autoPlayTrack still drops to -1.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                    if (audioService.isStopped() == true || (audioService.isPaused() == true && samePlaylist == false)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending == true) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                    if (audioService.isStopped() == true || (audioService.isPaused() == true && samePlaylist == false)) {
                        playTrack(0);
                    }
                }
                else {
                    // With no auto-play request, autoPlayPending is left as it is.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves a freshly loaded list into the service while keeping the service's place in it.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's list does not match ours but is the same playlist as the
                // loaded one, the current index is carried over: the service's own index is kept
                // if it still points at the playing item, otherwise the item is looked up in the
                // loaded list by identity, then by uri. Example: service index -1 with the current
                // item at position 2 of the loaded list gives index 2. A list that neither matches
                // nor is the same playlist leaves the service untouched.
                if (servicePlaylist.matches(playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(loaded) == false) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index) == true) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's player state whenever the service had a
                // list; with no service list it is handed over as loaded.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the result is
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step when canWriteSettings fails. The positive button opens the system's
     * write-settings screen for this package with request code 50. onActivityResult then continues
     * with the same request and position.
     */
    private void requestWriteSettingsPermission(int request, int pos) {
        // Stored first, since onActivityResult continues from these fields after the settings
        // screen closes.
        pendingPermRequest = request;
        pendingItemIndex = pos;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // default falls through, so only the positive button opens the settings
                    // screen.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent;

                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package; request code 50 is what
                        // onActivityResult matches to resume the flow.
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, onPositive, onCancel);
    }

    /**
     * One click listener serves both buttons and tells them apart by which; the cancel listener
     * covers dismissal by the back key, which fires neither button.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener onPositive,
        DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onPositive)
            .setNegativeButton(android.R.string.cancel, onPositive)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * A named preferences file, separate from the activity's getPreferences file that holds the
     * list position; the shuffle and repeat modes are stored here.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
            "com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the mode comes from the current playlist, then from
     * the service, and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (stored != null) mode = Playlist.ShuffleMode.valueOf(stored);

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to our list and to the service's list, which may be the same object, stores
     * its name as PLAYLIST_MODE, and shows the message only when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
     * name is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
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
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row at once through playTrack.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos >= 0) {
            playTrack(pos);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu item ids carry the row position and group ids the action, so onContextItemSelected must
     * use the same group numbers. An invalid position gets no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        final int GROUP_RINGTONE = 1;
        final int GROUP_NOTIFICATION = 2;
        final int GROUP_ALARM = 3;
        final int GROUP_SHARE = 4;
        final int GROUP_TRACK_INFO = 6;

        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);

            // Track info is offered only when the item exists, and the ringtone entry also
            // requires hasPhone.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed == true && hasPhone() == true) {
                menu.add(GROUP_RINGTONE, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed == true) {
                menu.add(GROUP_NOTIFICATION, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed == true) {
                menu.add(GROUP_ALARM, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed == true) {
                menu.add(GROUP_SHARE, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id is the list position (see onCreateItemContextMenu) and the group id selects the
     * action. An id of -1 goes to the superclass. Group numbers must match those used when the
     * menu is built.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int GROUP_RINGTONE = 1;
        final int GROUP_NOTIFICATION = 2;
        final int GROUP_ALARM = 3;
        final int GROUP_SHARE = 4;
        final int GROUP_TRACK_INFO = 6;
        final int GROUP_DOWNLOAD_AND_PLAY = 11;
        final int GROUP_DOWNLOAD = 12;
        final int GROUP_STOP_DOWNLOAD = 13;
        final int GROUP_PLAY = 14;
        final int GROUP_PLAY_WITHOUT_CACHING = 15;
        final int GROUP_PAUSE = 16;
        final int GROUP_STOP = 17;
        final int GROUP_FORGET = 18;
        final int GROUP_DELETE_FROM_CACHE = 19;

        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();

            if (groupId != GROUP_TRACK_INFO) {
                switch (groupId) {
                    // Each sound entry runs in two steps: without write-settings access the
                    // settings dialog comes first and onActivityResult resumes with the storage
                    // step; with access the storage step starts at once.
                    case GROUP_RINGTONE: {
                        if (ringtoneAllowed == true) {
                            if (canWriteSettings() == true) {
                                requestRingtonePermission(1, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    }
                    case GROUP_NOTIFICATION: {
                        if (notificationAllowed == true) {
                            if (canWriteSettings() == true) {
                                requestRingtonePermission(2, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    }
                    case GROUP_ALARM: {
                        if (alarmAllowed == true) {
                            if (canWriteSettings() == true) {
                                requestRingtonePermission(3, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    }
                    case GROUP_SHARE: {
                        Intent intent = null;

                        // The share text falls back to the app name when describeItem gives an
                        // empty string, and goes out as plain text through ACTION_SEND.
                        if (shareAllowed == true) {
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = describeItem(selected);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultStringRes));
                                    }
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(
                                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(
                                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    // Live streams and non-downloadable items are ignored. The cache service gets
                    // a PendingIntent that starts AudioService playing this row with PLAYER_TYPE
                    // 3, the playlist id, the manager's action prefix and a second PendingIntent
                    // that reloads "Radio257191_playlist.json"; each PendingIntent takes its own
                    // code from RequestCodes.next(). A bound cache service takes the request
                    // directly; otherwise the same data goes to AudioCacheService in a DOWNLOAD
                    // intent.
                    case GROUP_DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() &&
                                selected.type.isLiveStream() == false)
                            {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = selected.title;
                                Intent playIntent =
                                    new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                                }
                                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257191_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio257191_PlaylistManager.createLoadIntent(this,
                                    "Radio257191_playlist.json");
                                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pending =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pending != null) {
                                    boolean startPlayback = true;
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(selected.uri, false, startPlayback, pending);
                                    }
                                    else {
                                        Intent cacheIntent =
                                            new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", selected.uri);
                                        cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", startPlayback);
                                        cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", pending);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case GROUP_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() &&
                                selected.type.isLiveStream() == false)
                            {
                                String uri = selected.uri;

                                // Plain download without playback: a bound service is told
                                // startDownload, an unbound one gets a DOWNLOAD intent with
                                // AUTOPLAY false.
                                boolean startPlayback = false;

                                if (cacheService == null) {
                                    Intent cacheIntent =
                                        new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", uri);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", startPlayback);
                                    startService(cacheIntent);
                                }
                                else {
                                    cacheService.startDownload(uri);
                                }
                            }
                        }
                        break;
                    }
                    case GROUP_STOP_DOWNLOAD: {
                        // Stopping a download needs the bound cache service; without it the
                        // selection does nothing.
                        if (playlist != null && cacheService != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                cacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    }
                    // Both play entries go through playTrack alike.
                    case GROUP_PLAY:
                    case GROUP_PLAY_WITHOUT_CACHING: {
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case GROUP_PAUSE: {
                        // Pause and stop act only when the row is the current track of the list
                        // the service holds, so playback of another list is left alone.
                        if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    }
                    case GROUP_STOP: {
                        if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    }
                    // Forget resets the item's stored progress to 0. If the track belongs to the
                    // list the service is playing and is controllable, the service's position is
                    // reset too. Rows are redrawn only when something changed.
                    case GROUP_FORGET: {
                        if (audioService != null && playlist != null) {
                            boolean refresh = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPosition();
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                                }
                                refresh = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                                refresh = true;
                            }
                            if (refresh) {
                                RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    // Deleting goes through the bound cache service, or through a DELETE intent
                    // carrying the uri when it is unbound.
                    case GROUP_DELETE_FROM_CACHE: {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String uri = selected.uri;
                                if (cacheService == null) {
                                    Intent cacheIntent =
                                        new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", uri);
                                    startService(cacheIntent);
                                }
                                else {
                                    cacheService.deleteCache(uri);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        // Unknown groups return the superclass answer directly.
                        return super.onContextItemSelected(item);
                    }
                }
            }
            else if (playlist != null) {
                // Track info: the item is stored and progress dialog 3 shown; onPrepareDialog
                // starts the fetch from pendingItem.
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            // Every recognised group returns true, including those whose conditions failed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Expands the refresh item's action view; if the menu isn't built yet, the request waits in
     * startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action and drops any waiting request, so a later menu creation does not expand
     * it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * False for a null uri or for one equal to lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean result = url != null && !url.equals(lastBadHtml);
        return result;
    }

    /**
     * Clears the running task and pending item, then posts the dialog work to the handler. Info
     * counts only when it is not ShoutcastInfo.empty(), compared by identity. A non-empty song
     * title goes two line breaks below the item title, so "Station" and "Tune" give "Station", a
     * blank line, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines in order: online or offline (status 0 means offline), current
                        // and unique listeners, peak, maximum and bitrate, each separated by the
                        // platform line separator.
                        shoutcast =
                            getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                    info.bitrate)
                        ;
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // A stream has no tags, so artist, album and year are blanked and their
                    // sections hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Receives the status of a live stream for the track info dialog
    private final class StreamInfoHandler implements StreamInfoTask.ResultListener {
        private final AudioItem item;

        StreamInfoHandler(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onResult(ShoutcastInfo info) {
            // A null or empty answer records the uri, so reopening its info skips the network and
            // shows the title alone.
            if (info == null || info == ShoutcastInfo.empty()) {
                lastBadHtml = item.uri;
            }
            showTrackInfo(item, info);
        }

        // A failed fetch is followed by onResult with the empty info, which records the url.
        @Override
        public void onError(String url, int code) {
        }
    }

    // Receives the tags read from a file for the track info dialog
    private final class MetadataCallback implements TrackInfoCallback {
        private final AudioItem item;

        MetadataCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // The task is cleared at once; the dialog swap is posted to the handler.
            currentTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // A missing or empty tag title falls back to the item title; missing info
                        // gives empty album, artist and year, and null tag values hide their
                        // sections just like empty ones.
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                            ? info.title
                            : item.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    // Shows what is known about an asset whose tags could not be read
    private final class AssetErrorRunnable implements Runnable {
        private final AudioItem item;

        AssetErrorRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            removeDialog(3);
            // Null info makes showTrackInfo show only the item title and description.
            showTrackInfo(item, null);
        }
    }

    private final class NoTrackRunnable implements Runnable {
        @Override
        public final void run() {
            // Closes progress dialog 3 when onPrepareDialog finds no pending item.
            removeDialog(3);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int textColor) {
        // -1 means take the text color from the toolbar theme attribute; if that attribute is
        // unset, themeColor keeps its previous value. The accent is then resolved against the same
        // theme with themeColor as fallback, play, pause and stop are tinted and the title and
        // time recolored.
        if (textColor == -1) {
            int toolbarRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarRes));
                themeColor = textColor;
            }
        }
        else {
            themeColor = textColor;
        }
        actionColor = themeColor;
        int toolbarRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarRes != 0) {
            actionColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarRes), themeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * The callbacks from the system
     */

    @SuppressWarnings("deprecation")
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int textColor) {
        // -1 leaves toolbarColor and the controls' background unchanged; the text colors are
        // applied either way.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        // Take care of the controls and text
        applyToolbarTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // After the superclass, loads the content ad into contentAdLayout again.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. If access is now granted and a request is
        // waiting, the storage permission step continues with it; otherwise the waiting request is
        // dropped. Every result also reaches the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingPermRequest, pendingItemIndex);
                }
            }
            else {
                pendingPermRequest = -1;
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu codes from requestRingtonePermission, and 3 maps
        // to sound type 4. Any other code goes to the superclass. pendingItemIndex holds the list
        // position stored when the request began.
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the prompt is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those passed to the superclass.
        pendingPermRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // broadcastManager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257191_activity_title);

        // The controls stub is replaced by radio_controls; NO_ID keeps the inflated view's own id,
        // and the stub is hidden if inflation gives nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }

        // The buttons are cached here and reused by updatePlayPauseButtons.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recycler is used without a null check, so the audio_main layout must contain it.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recycler.setLayoutManager(layoutManager);

        if (defaultStringRes == -1) {
            defaultStringRes = AppUtils.getAppNameResId(this);
        }

        boolean needToLoadMetadata = false;
        // Restores the dialog and refresh state written by onSaveInstanceState; the keys must
        // match exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needToLoadMetadata = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back at once shows it before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is still loading or expanding, no new request is made; its broadcast
        // delivers the list to PlaylistManagerReceiver.
        boolean stillExpanding = Radio257191_PlaylistManager.isLoadingOrExpanding(this);
        if (stillExpanding == false) {
            int typesRes = R.array.Radio257191_track_types;
            int assetsRes = R.array.Radio257191_track_files;
            playlistExpandable = Playlist.isExpandable(this, typesRes, assetsRes);

            if (playlistExpandable == true) {
                needRefreshAction = true;
                // A normal start accepts a saved list up to one day old (1000 * 60 * 60 * 24 =
                // 86,400,000 ms); while track info is shown or pending, 0 is passed instead.
                boolean needFullLoad = !showingTrackInfo && !needToLoadMetadata;
                long age = needFullLoad ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylist(age);
            }
            else {
                // Non-expandable arrays are turned into the list right here, so the adapter fills
                // at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = "Radio257191/radio_playlist_964184_650123_257191";
                builder = builder.addTracks(
                        this,
                        R.array.Radio257191_track_files,
                        R.array.Radio257191_track_titles,
                        R.array.Radio257191_track_descriptions,
                        R.array.Radio257191_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start during a manager run the flags are recomputed; after recreation the
            // restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257191_track_types,
                    R.array.Radio257191_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Radio257191_PlaylistManager.isExpanding(this);
            // Only a running expansion expands the refresh action; a plain load does not.
            if (expanding) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Current display rotation, kept in rotation.
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme resolve the text color from the theme until a palette color
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is read from the preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bound only once per start; the START intent carries PLAYER_TYPE 3, the same value later
        // assigned to audioService.playerType.
        if (serviceBound == false && serviceBindRequested == false) {
            // Bind to the audio service
            Intent serviceIntent = new Intent("com.lanlevan.podcast.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);

            serviceBindRequested = true;
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered with the local broadcast manager only while its
        // field is null, so repeated starts do not register twice; onStop unregisters and nulls
        // them.
        if (audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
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
            IntentFilter filter;

            filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lanlevan.podcast.Radio257191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257191.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (cacheBound == false) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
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
        // The service may still be known from an earlier start, so the controls are refreshed now
        // instead of waiting for the connection.
        syncPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are saved on every pause; restoreListPosition
        // reads the position back.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancels a running info task with interruption, then drops the pending item and the
        // service reference.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written back to its file unless the manager is still saving or
        // expanding.
        if (playlistExpandable == true) {
            boolean stillExpanding = Radio257191_PlaylistManager.isSavingOrExpanding(this);
            if (stillExpanding == false) {
                savePlaylistToFile();
            }
        }

        if (infoTask != null) { infoTask.cancel(true); infoTask = null; }

        // Disconnect from the audio service
        if (serviceBound == true) {
            // Unbinding clears both flags, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound == true) {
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

        // The progress polling is posted again by onStart and onServiceConnected, and the pause
        // blink resumes from onServiceConnected.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropping the cached title view makes syncPlayerUi take the title from the service after
        // the next start; the seek bar is looked up again on the next Stopped state.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and cancels any waiting request.
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when set, so a missing key restores as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while dialog 2 shows and its view exists; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo == true && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a non-configuration instance is requested; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded, and the ad manager is reset in that case: an
        // EXPANDED status triggers a fresh expansion, a SAVED one a load of a file up to one day
        // old, and any other status nothing.
        if (playlistExpandable == true) {
            AdManager.reset();

            PlaylistStatus status = Radio257191_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadNewPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action with the share icon, or removed when
        // shareMenuVisible is false.
        if (shareMenuVisible == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only while needRefreshAction holds; a request made before the
        // menu existed is applied here.
        if (needRefreshAction == true) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Repeat choices need a playlist; without one handled stays false and the superclass
            // gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            // Shuffle choices apply with or without a playlist and leave handled false, so the
            // superclass also sees them.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.stop: {
                // handled becomes true even when there is no service to stop.
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is replaced, and the expansion
                // rebuilds the list from the resource arrays.
                savePlaylistState();
                loadNewPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // The service is preferred: its now-playing text unless empty or equal to
                // no_track, then a space and the current item's uri when shareable. Example:
                // "Song" with a shareable item gives listening_to("Song") followed by the uri.
                // Without a service track the playlist's current item goes through describeItem,
                // and an empty result uses the app name.
                String shareContents = "";
                if (audioService != null && audioService.hasTrack() == true) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                        track.equals(getString(R.string.no_track)) == false)
                    {
                        shareContents = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri() == true) {
                        if (shareContents.length() > 0) shareContents += " ";
                        shareContents += currentItem.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareContents = describeItem(currentItem);
                }

                if (shareContents.length() == 0) {
                    shareContents = getString(R.string.listening_to,
                        AppUtils.getAppName(this, defaultStringRes));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareContents);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        // Items left unhandled go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio257191_activity_title); }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            // Dialog 2 holds the track info layout; both of its closing paths clear
            // showingTrackInfo so the dialog is not filled again after recreation.
            case 2 : {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Dialog 3 waits for track info; cancelling it stops a running task, drops the pending
            // item and removes the dialog.
            case 3 : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog alertDialog) {
        super.onPrepareDialog(id, alertDialog);
        // Each of artist, album, year, station info and description shows its heading, divider and
        // text only when non-empty; an empty title shows track_has_no_title instead.
        if (id == 2) {
            if (showingTrackInfo == true && trackInfoView != null) {
                TextView view = null;
                View labelView = null;
                View lineView = null;

                view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);

                    view.setText(title);
                }

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the offset saved across recreation.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The fetch for pendingItem depends on its kind: asset files go to AssetInfoTask and
            // other files to RemoteInfoTask, both reporting through MetadataCallback; live streams
            // go to StreamInfoTask unless the uri was the last failure.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream() == false) {
                    pendingItem = item;
                    MetadataCallback listener = new MetadataCallback(item);
                    if (item.isAsset() == true) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            // Example: uri "a.mp3" with the folder
                            // "Radio257191/radio_playlist_964184_650123_257191" opens
                            // "Radio257191/radio_playlist_964184_650123_257191/a.mp3" in the
                            // assets; an empty folder leaves the uri unchanged.
                            String path = item.uri;
                            String assetFolder = playlist != null
                                ? playlist.folder
                                : "Radio257191/radio_playlist_964184_650123_257191";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and
                            // AssetErrorRunnable shows the title and description instead.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        currentTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                else {
                    final boolean differentBad = isDifferentFromLastBad(item.uri);
                    if (differentBad == true) {
                        pendingItem = item;
                        StreamInfoHandler listener = new StreamInfoHandler(item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        // A stream that failed last time is shown at once with empty info, without
                        // another request.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
            }
            else {
                // No pending item, so a posted NoTrackRunnable closes the progress dialog.
                if (handler != null) {
                    handler.post(new NoTrackRunnable());
                }
            }
        }
    }

    private boolean hasPhone() {
        // Assumes a phone when no TelephonyManager is available; otherwise PHONE_TYPE_NONE counts
        // as no phone.
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr != null) {
            result = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or missing storage fails the check.
        String state = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                // Play hands our list to the service and starts its current index, or 0 without a
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                        new Intent(audioService.getPlayAction(), null, Radio257191.this,
                            audioService.getClass());
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (v.getId() == R.id.prev) {
                // With the service on this list, previous and next are sent as service actions;
                // otherwise only our list's current index moves and the rows are redrawn, with
                // nothing played.
                if (isPlayingThisPlaylist() == true) {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (v.getId() == R.id.next) {
                if (isPlayingThisPlaylist() == true) {
                    Intent intent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (v.getId() == R.id.indicator_shuffle) {
                // Shuffle toggles from what getPlaylistMode reports, so a stored mode decides the
                // next state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                }
                else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            }
            else if (v.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no list or mode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) mode = playlist.repeatMode;
                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, msg);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, msg);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, msg);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (recycler != null && recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    // This broadcast receiver will receive broadcasts from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String title;
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this list, so another list's
            // playback does not move these controls.
            if (isPlayingThisPlaylist() == false) return;
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the bar and time.
                    case Preparing: {
                        if (audioService != null) {
                            title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // Stopped resets bar and time, shows play, stops the blink and blanks the
                        // title unless it already reads no_track.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (statusText.equals(noTrack) == false) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra, default 0, updates the bar when there is one and the
                // time text in every case.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while the service is stopped, any other incoming
                // text blanks the title unless the title already reads no_track.
                title = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null)
                {
                    String noTrack = getString(R.string.no_track);
                    if (statusText.equals(noTrack) == false) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if (!"com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action) &&
                "com.lanlevan.podcast.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; TRACK_CHANGED takes no branch of its own.
                title = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced; a service holding no list
                // also counts as playing this one.
                boolean playingThisPlaylist =
                    audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat resets to OFF on each load, and shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio257191_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is reconciled first, then the rows are refilled, which may start
                    // an auto-play, and then the list is written back to its file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();

                    if (playingThisPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // A paused track of this list starts blinking again.
                    if (audioService != null && isPlayingThisPlaylist() == true) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.lanlevan.podcast.Radio257191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from the resource arrays instead.
                loadNewPlaylist();
            }
            else if ("com.lanlevan.podcast.Radio257191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but nothing is saved here and the refresh action
                // collapses at the end, even when no list arrived.
                boolean playingThisPlaylist =
                    audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio257191_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playingThisPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.lanlevan.podcast.Radio257191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.lanlevan.podcast.Radio257191.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING gets a reaction, collapsing the refresh action;
                // PLAYLIST_SAVED and other statuses change nothing.
                String statusString = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                        }
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Radio257191 owner;

        /**
         * Walks every item until cancelled and returns whether any cache entry changed. A saved
         * entry keeps its flag only while its file exists. A DOWNLOADED entry
         * becomes saved under the same condition and otherwise goes back to NONE. owner must be
         * set before execute.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            // The walk reads owner's playlist, cacheService and audioService from the background
            // thread; owner must be set, as the class comment requires.
            boolean dataSetChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                int itemCount;
                String url;

                // Network state is sampled once for the whole walk.
                boolean isConnected = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for its
                    // current item.
                    AudioItem current = sameList == true ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean isSameTrack = item.isSameAs(current);
                            if (owner.cacheService.isCached(url)) {
                                CacheItem cache = owner.cacheService.getCacheItem(url);
                                if (cache.saved) {
                                    if (owner.cachedFileExists(cache.fileName) == false) {
                                        owner.cacheService.setItemSaved(url, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.cachedFileExists(cache.fileName)) {
                                        owner.cacheService.setItemSaved(url, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                // Queued downloads start only while connected, and only for
                                // downloadable items that are not live streams.
                                if (isConnected == true && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() == true && item.type.isLiveStream() == false) {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (sameList == false || isSameTrack == false))
                                {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the record is
                            // left as it is.
                            if (sameList && isSameTrack) {
                                CacheItem.CacheState status;
                                if (owner.audioService.isPlaying() == true) {
                                    status = owner.audioService.isStreaming() == true
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                }
                                else if (owner.audioService.isPaused() == true) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                owner.cacheService.setItemStatus(url, status);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the saved and downloaded checks run.
                    itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (owner.cacheService.isCached(url)) {
                                CacheItem cache = owner.cacheService.getCacheItem(url);
                                if (cache.saved) {
                                    if (owner.cachedFileExists(cache.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemSaved(url, false);
                                }
                                else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.cachedFileExists(cache.fileName)) {
                                        owner.cacheService.setItemSaved(url, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            return dataSetChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Result of doInBackground; the rows are redrawn only when something changed and the
            // task was not cancelled.
            Boolean dataSetChanged = (Boolean)result;
            if (isCancelled() == false && dataSetChanged == true && owner.recycler != null) {
                RecyclerView.Adapter<?> adapter = owner.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
