/*
 * Runs a radio playlist screen. It lists the tracks in a RecyclerView, plays them through a bound
 * AudioService, and handles per-track downloads and cache records through a bound
 * AudioCacheService. The playlist is either built directly from four resource arrays or, when
 * expandable, loaded, expanded and saved by Radio257225_PlaylistManager; each result arrives as a
 * local broadcast that replaces the shared playlist field. onStart binds both services and
 * registers four local receivers, which keep the controls, title text, time text and rows in step
 * with the service; onStop saves the list, unbinds and unregisters them. Context-menu groups carry
 * per-track actions, and a set-ringtone action waiting on a permission is remembered in
 * pendingType and pendingIndex until it runs or is dropped.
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
 * Acts as the click listener for the player buttons, and as the row-click and row-context-menu
 * callback for the PlaylistAdapter, which receives this activity in setupList.
 */
public class Radio257225 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Fetched in onCreate. onStart and onStop register and unregister every local receiver through
     * it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The refresh menu item, kept only when needRefresh was true when the menu was built. While it
     * is null, startRefreshAnimation can only record the request in refreshPending.
     */
    private MenuItem refreshItem;
    private boolean showShareAction = true;
    /**
     * Records a refresh animation requested before the menu item existed. onCreateOptionsMenu
     * replays it once refreshItem is found. It is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept. onCreate sets it only for
     * expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays must be expanded by the playlist manager. It selects the load
     * path in onCreate, the resync in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog (id 2) should be on screen. The dialog's OK and cancel
     * handlers clear it, and onSaveInstanceState stores it so a recreated activity knows the
     * dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The view inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset, so both depend on onCreateDialog(2) having run first.
     */
    private View trackInfoView;
    /**
     * The list shown in the rows. PlaylistManagerReceiver and onServiceConnected can replace it
     * (the latter with the service's own object when the ids match), so code should read the field
     * again rather than keep an older reference.
     */
    private Playlist playlist;

    /**
     * Resolved once in onCreate. The share actions use it to put the app name in the text when no
     * track text is available.
     */
    int appNameId = -1;
    
    private int toolbarColor;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a set-sound action waiting for a
     * permission, or -1 when nothing is waiting. It doubles as the permission request code.
     */
    private int pendingType = -1;
    /**
     * List position paired with pendingType. Both are always written and cleared together.
     */
    private int pendingIndex = -1;
    /**
     * One Toast is reused, so a second message replaces the text of the first instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop buttons and colour for the title and time text.
     * applyThemeColors replaces it.
     */
    private int primaryColor = -536870913;
    /**
     * Accent colour taken from the toolbar theme. When the theme has none it equals primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * The last text set as the track title. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * True between onServiceConnected and either unbinding in onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called for the player, so onStart and playTrack do not bind
     * twice before the connection arrives. onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Used to restore the saved row in restoreScrollPosition and to read the first fully visible
     * row in saveScrollPosition.
     */
    protected LinearLayoutManager layoutManager;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private TextView titleView;
    private TextView timeView;

    /**
     * These four flags control both which context-menu entries appear and whether the matching
     * handlers in onContextItemSelected act. Ringtone also needs hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most methods check
     * it for null, because playback calls arrive before and after binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    
    /**
     * The bound cache service, or null before it connects. The download and delete actions fall
     * back to start intents while it is null.
     */
    private AudioCacheService cacheService;

    private CacheBinding serviceTask;
    /**
     * Set in cacheConnection.onServiceConnected. onStart binds only while it is false, and onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Visibility that the next blinker tick will apply to the time text. It flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that constructed it. openTrackInfo and
     * onPrepareDialog post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick alternates the time text between visible and invisible, which makes the time blink
     * while playback is paused. Stopping it leaves the last visibility in place, which is why
     * every stop below also sets VISIBLE.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Cancelled and cleared in onStop, so a sync pass does not outlive the visible activity.
     */
    private Radio257225.CacheSyncTask cacheTask;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState stores it, and
     * onPrepareDialog scrolls back to it after recreation. openTrackInfo resets it to 0 for a new
     * track.
     */
    int scrollY;
    /**
     * Texts shown by dialog 2. Each section of the dialog is hidden when its field is null or
     * empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as a parcelable, so a recreated
     * activity can restart the fetch in onPrepareDialog(3).
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask infoTask;
    /**
     * A stream uri compared in isNotLastBadHtml. When the item's uri equals it, no stream query is
     * started and empty info is shown instead. It is volatile, so a write from another thread is
     * seen here.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. setupList or
     * onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the list and the service are both ready. onCreate sets it
     * false.
     */
    private boolean autoPlayFirst;

    private static boolean enabled = true;
    /**
     * Shared by all instances. isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True after onRetainCustomNonConfigurationInstance and false again after onPause.
     */
    private boolean configRetained;

    /**
     * Found in onCreate. Several handlers call getAdapter on it without a null check, so they rely
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * Builds the share text for one item. The title comes first; any of album, artist and year
     * that are non-empty follow in parentheses, comma separated, and the uri is appended when the
     * item has a shareable one. With no title the uri alone is used. Example: title "Song", album
     * empty, artist "Band", year "1999" gives "Song (Band, 1999)". The result always goes through
     * the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                boolean haveAlbum = false;
                String album = audioItem.album;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                boolean haveArtist = false;
                String artist = audioItem.artist;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                boolean haveYear = false;
                String year = audioItem.year;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays as it is.
                if (haveAlbum || haveArtist || haveYear) {
                    String details = track + " (";
                    if (haveAlbum) {
                        details += album;
                        if (haveArtist) {
                            details += ", " + artist;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    else {
                        if (haveArtist) {
                            details += artist;
                            if (haveYear) {
                                details += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            details += year;
                        }
                    }
                    details += ")";
                    track = details;
                }
                nowPlayingText = track;
                // A single space separates the uri from the title text.
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                // Without a title there are no details to show, so only a non-empty uri is used.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // A null item or empty fields reach this line with an empty argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * typeRingtone is the context-menu group: 1 ringtone, 2 notification, 3 alarm. It is mapped to
     * the RingtoneManager types only when the action starts. The group also serves as the
     * permission request code, so onRequestPermissionsResult can tell which action was waiting.
     * pendingType and pendingIndex stay set until the dialog is dismissed or the result arrives,
     * and are cleared at once when permission is already held.
     */
    private void requestStorageThenSet(int typeRingtone, int index) {
        // Recorded first, so the dialog listeners and onRequestPermissionsResult can find the
        // waiting action after this method returns.
        this.pendingType = typeRingtone;
        this.pendingIndex = index;

        // Checked at every call, because the user can revoke the permission in system settings
        // between calls.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                                               android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showChoiceDialog passes this one listener to both buttons. OK requests
                        // the permission with pendingType as the request code; Cancel falls
                        // through to default and drops the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // yes
                                ActivityCompat.requestPermissions(Radio257225.this,
                                                                  new String[]{android.Manifest
                                                                          .permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                
                String message = getString(R.string.file_save_permission_request);
                
                // Dismissing with back or a tap outside the dialog drops the pending action, as
                // Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                
                // Returns immediately; the request, if any, happens later in the OK handler.
                showChoiceDialog(message, listener, cancelListener);
            }
            else {
                // no explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{android.Manifest
                                                          .permission.WRITE_EXTERNAL_STORAGE},
                                                  typeRingtone);
            }
        }
        else {
            // Group 3 (alarm) maps to TYPE_ALARM here.
            switch (typeRingtone) {
                // Menu group 1 maps to TYPE_RINGTONE and group 2 to TYPE_NOTIFICATION.
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action has already been started, so nothing is left waiting for a result.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Lower-cases the type name and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four track resource
     * arrays. The builder's playlist goes into the manager's static slot before startService. The
     * outcome comes back as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        // kick off the service to expand the playlist
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257225.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257225_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Must be the same path the local playlist uses in onCreate.
        builder.path = "Radio257225/radio_playlist_964184_650123_257225";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the stored preference; repeat starts at OFF, as it does for the local
        // list.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id that the service and receivers compare with isSamePlaylist.
        // It must match the id used when building the local list in onCreate.
        builder.id = getClass().getName();
        // Placed in the static slot before the service is started, so it is there when the EXPAND
        // intent arrives.
        Radio257225_PlaylistManager.setCurrentPlaylist(builder.build());
        
        // Resource ids rather than contents are sent; the service reads the arrays itself.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257225_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257225_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257225_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257225_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257225_playlist.json");
        // Asks the manager to also save the expanded list to the file named above, the same one
        // that loadPlaylist and savePlaylist use.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only sets refreshPending, and onCreateOptionsMenu
        // starts the animation later.
        startRefreshAnimation();
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package with request code 50. onActivityResult(50) checks canWrite again and, if it passes,
     * continues with requestStorageThenSet using the saved pendingType and pendingIndex. Cancel or
     * dismissal drops the action.
     */
    private void requestWriteSettings(int typeRingtone, int index) {
        this.pendingType = typeRingtone;
        this.pendingIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // yes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri has to name this app's package, or the settings screen
                        // opens for a different app.
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        
        String message = getString(R.string.write_settings_permission_request);
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        
        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * Preferences file shared by name with other screens (com.lanlevan.podcast.AudioActivity). It
     * holds PLAYLIST_MODE and REPEAT_MODE. Scroll state is kept elsewhere, in getPreferences,
     * which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com" + '.' + "lanlevan" + '.' + "podcast" + '.' + "AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in this order: the saved PLAYLIST_MODE, the current playlist's mode,
     * the service's mode, then SEQUENTIAL. A saved name that matches no ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // The stored value is what setShuffleMode wrote with mode.name().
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
     * Scrolls to the row saved under listIndex, or to row 0 when nothing was saved. setupList
     * calls it after every adapter change.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int visiblePos = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visiblePos);
            }
        }
    }

    /**
     * NO_POSITION means no row is fully visible (an empty list, or a row taller than the view), and
     * it is stored as 0. The player state and current index are saved next to the scroll row. commit
     * writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Only a fully visible row counts, so the restored list starts with a whole row at the
            // top.
            int visiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePos == RecyclerView.NO_POSITION) visiblePos = 0;
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePos);
                    
                    // The player state and current index are written only when a playlist exists;
                    // the listIndex entry is written either way.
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
     * Binds the current playlist to the list: the adapter is created on the first call and given
     * the new playlist on later calls. Scroll is then restored and any waiting autoplay request
     * runs. Autoplay starts a track only if the service is stopped, or paused on a different
     * playlist, so a paused track from this list is not restarted. The request is consumed either
     * way; if the service is not bound yet, it stays set for onServiceConnected.
     */
    private void setupList() {

        // Returns without a view when called before onCreate has found the RecyclerView.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context, item-click listener and context-menu
            // listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257225);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        restoreScrollPosition();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // samePlaylist compares playlist ids with the service's current list.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)
                        ) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so a later setupList call from a playlist
                // broadcast does not start playback.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Sets the mode on the activity's and the service's playlist objects, which may be the same
     * object, and stores it so getPlaylistMode returns it from now on. A toast appears only for
     * non-empty text; the menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by constant name; getPlaylistMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sends the repeat mode to the service through its setter, sets it on the local playlist and
     * stores it as REPEAT_MODE. Playlists arriving through PlaylistManagerReceiver are set back to
     * OFF there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
        
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart by its
     * which argument; the cancel listener covers back-press and outside-tap dismissal.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Exactly one of play and pause is visible when both buttons exist. Pause shows only when
     * active is true and the service holds this activity's playlist. Buttons missing from the
     * layout are looked up again on the next call.
     */
    private void updatePlayButtons(boolean active) {
        final boolean playingNow = active && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playingNow) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * From API 23 changing system sounds needs the WRITE_SETTINGS grant, checked with
     * Settings.System.canWrite. Earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only a device reporting PHONE_TYPE_NONE, such
     * as a wifi-only tablet, returns false, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types are accepted; anything else throws
     * IllegalArgumentException. Callers must turn menu group 3 into TYPE_ALARM before calling.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        // The string is a display name used inside the failure toasts of startSetRingtone.
        return getString(resId);
    }

    /**
     * True when the service is bound, a playlist exists and the service's playlist has the same
     * id. It does not check whether audio is actually playing. Receivers and buttons use it to
     * ignore events that belong to another playlist's session.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null uri counts as bad, so onPrepareDialog shows empty stream info instead of starting a
     * query.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Empty or null text is ignored. The Toast is created once and then only has its text
     * replaced.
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
     * A value of -1 means: take the text colour of the toolbar theme; any other value is used as
     * given. If the theme attribute resolves to 0 on the -1 path, primaryColor keeps its previous
     * value. onCreate calls this with -1, and onToolbarSwatchReady calls it with the swatch's body
     * text colour.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int sharedThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (sharedThemeResId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, sharedThemeResId));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        
        // The secondary colour starts equal to the primary, so it stays valid when the theme
        // lookup below finds nothing.
        secondaryColor = this.primaryColor;

        int sharedThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (sharedThemeResId != 0) {
            // The accent colour is read from the toolbar-themed context, with this.primaryColor
            // passed alongside the themed context.
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, sharedThemeResId),
                    this.primaryColor);
        }
        
        // The views are looked up on every call, because the controls come from a ViewStub that
        // may not have inflated.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only or removed storage fails the check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The checks run in this order: storage mounted, playlist present, valid index, not a live
     * stream, and for a ringtone a phone radio. Each failure shows its own toast. Only when all pass
     * is the item handed to SetRingtoneService with the playlist folder.
     */
    private void startSetRingtone(int position, int type) {
        boolean mounted = isStorageMounted();

        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean telephony = hasTelephony();
                        if (!telephony && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service receives the item itself, the playlist folder and the
                            // RingtoneManager type. It reports back with RINGTONE_SET or ERROR
                            // broadcasts, which SetRingtoneReceiver is registered for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise it records the request in
     * refreshPending, so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared as well, so a menu rebuilt later does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Places the current playlist in the manager's static slot and asks the manager to write
     * Radio257225_playlist.json, the file loadPlaylist reads back. It is called after each
     * PLAYLIST_LOADED and from onStop.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257225.PlaylistManager.action.SAVE",
                null,
                this,
                Radio257225_PlaylistManager.class);
                
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257225_playlist.json");
        Radio257225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks index as current, gives the service this playlist and sends a PLAY intent carrying
     * TRACK_INDEX. No intent is sent when the adapter has no item at index or the service is not
     * bound yet; the current index is still moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Relies on onCreate having set recyclerView.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // 3 is the same player type that the other play paths here send.
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so that the next refreshNowPlaying reads the new title from the service
                // instead of keeping the old one.
                titleView = null;
                // If the player is not bound yet, it is bound with the same intent, and
                // onServiceConnected refreshes the display; otherwise the display is refreshed at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshNowPlaying();
                }
            }
        }
    }

    /**
     * Redraws the title, the time and the buttons from the service, but only when the service
     * holds this playlist. The title is read again only when titleView is null, which playTrack
     * and onStop arrange. A position of -1 shows 0:00. While playing, one progressUpdater chain is
     * started one second later.
     */
    private void refreshNowPlaying() {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    // A non-null titleView means the title is already current, so the service is
                    // not asked again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else setTimeText("0:00");

                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            // Removed from both views first, because progressUpdater reposts
                            // itself on either one; without this, each refresh would add a
                            // parallel chain.
                            timeView.removeCallbacks(progressUpdater);
                            if (seekBar != null) {
                                seekBar.removeCallbacks(progressUpdater);
                            }
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Looks up the view lazily, so it works before and after the controls stub is inflated.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so the text survives recreation through
        // onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Fills the track-info fields and swaps progress dialog 3 for info dialog 2. The task and
     * pending item are cleared at once; the UI work is posted to handler. Non-empty Shoutcast info
     * adds the song title below the item title after a blank line, and builds a status, listeners,
     * peak, maximum and bitrate block; otherwise only the title is used. Artist, album and year
     * are blanked, so onPrepareDialog hides those sections.
     */
    void openTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removed rather than dismissed, so the next showDialog(3) builds a new
                    // progress dialog.
                    removeDialog(3);

                    String text;
                    String sep = System.getProperty("line.separator");
                    // Compared with empty() by reference, so only that shared instance counts as
                    // no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String name = info.getSongTitle();
                        // Example: item "Station", song "Tune" gives "Station", a blank line, then
                        // "Tune". With an empty song title the item title stands alone.
                        if (name.length() > 0) {
                            text = item.title + sep + sep + info.getSongTitle();
                        }
                        else {
                            text = item.title;
                        }
                        trackTitle = text;

                        // A non-zero status is shown as online, zero as offline.
                        text = getString(info.status != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                          + sep +
                                          getString(R.string.metadata_current_listeners, info.currentListeners,
                                                  info.uniqueListeners)
                                          + sep +
                                          getString(R.string.metadata_peak_listeners, info.peakListeners)
                                          + sep +
                                          getString(R.string.metadata_max_listeners, info.maxListeners)
                                          + sep +
                                          getString(R.string.metadata_bitrate, info.bitrate)
                                ;
                    }
                    else {
                        trackTitle = item.title;
                        text = "";
                    }

                    trackShoutcast = text;

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A new track starts at the top of the dialog, not at the offset saved for the
                    // previous one.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    // Brings the service's playlist in line with a newly loaded one and hands it to the service
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing until the service is bound and a loaded list exists. When the service has
        // no list yet, the loaded list is simply handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // matches and isSamePlaylist differ: the first asks whether both are the same list,
                // the second only whether they share an id. The index has to be carried over only
                // when the service's copy is a different list with our id.
                if (!serviceList.matches(playlist)) {
                    // Returning here leaves the service on its own, unrelated playlist.
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the playing item is looked up in the loaded list,
                    // first as an item and then by uri. Example: the service's index is 4 but it
                    // plays the item now at 2 in the loaded list, so the loaded list's index
                    // becomes 2.
                    int newIndex = serviceList.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(
                                    serviceList.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = loadedPlaylist.indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves that list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's player state onto the loaded list whenever the service had
                // a list of the same id, even when no index was carried over.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached unless the service's list belongs to another playlist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Each run copies the service position to the seek bar and the time text and, while playing,
     * posts itself again after 1000 ms, so the chain ends on its own once playback stops. It posts
     * on seekBar when that exists and on timeView otherwise; refreshNowPlaying checks timeView
     * before the first post.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // An unbound service ends the chain without reposting.
            if (audioService == null) return;
            
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                    setTimeText(TimeFormatter.format(seekPosition));
                else setTimeText("0:00");
                
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;

        playTrack(index);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry names the action and its item id carries the list position;
     * onContextItemSelected reads both back. The info entry needs an existing item, the ringtone
     * entry also needs telephony, and the others depend only on their allowed flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The header shows the track title when the item exists, and a generic title
                // otherwise.
                menu.setHeaderTitle(audioItem.title);
                
                // info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                
            }
            else {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257225_activity_title);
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
     * Class names read from a shared resource array, returned to the base activity.
     */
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
     * Request 50 is the write-settings screen opened by requestWriteSettings. The result code is
     * not consulted; canWriteSettings is checked again instead. If access now exists and an action
     * is waiting, the flow moves on to the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStorageThenSet(pendingType, pendingIndex);
                    }
                }
                else {
                    // Without the grant the waiting action is dropped.
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        // Every request code, including 50, is still passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands this playlist to the service and sends its current index (0
                        // when there is no playlist), so the service switches to this list even if
                        // it was playing another one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                // Pause and stop are sent to whatever the service is playing, with no check that
                // it is this playlist.
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                // When the service is on another playlist, previous and next only move this list's
                // current index and redraw the rows; nothing starts playing.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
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
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(),
                                 null, this, audioService.getClass()));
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
                    break;

                // Toggles on getPlaylistMode, so a stored preference decides the current state
                // even if the playlist object says otherwise.
                case R.id.indicator_shuffle:
                {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or a null mode counts as OFF, so the first tap turns on single-track repeat.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the list position (the second argument to menu.add in
        // onCreateItemContextMenu), and the group id selects the action. -1 means no position and goes
        // to super.
        final int position = item.getItemId();
        final Context context = this;

        if (position != -1) {
            // Groups 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 act on downloads,
            // playback and cached progress for the same position.
            switch (item.getGroupId()) {
                // Groups 1 to 3 go straight to the storage step when system settings are writable;
                // otherwise they first pass through the write-settings screen. Both paths record
                // the group and position.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                // Shares the chosen row's text through a plain-text ACTION_SEND chooser.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // Falls back to the app name when the built text is empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppUtils.getAppName(context, appNameId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(context,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3. onPrepareDialog(3) then starts the
                // fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download, then play. A PLAY intent for this position, playlist id, manager
                // prefix and title is wrapped in a PendingIntent, together with a second
                // PendingIntent that loads the saved playlist file, and both go to the cache
                // service with the download. Live streams and items that cannot be downloaded are
                // skipped without a message.
                case 11:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.next.
                                // With flags 0, an existing PendingIntent with the same code and
                                // an equal intent would be returned instead of a new one.
                                int requestCode = RequestCodes.next();

                                Playlist playlist = this.playlist;
                                String trackTitle = audioItem.title;
                                String filename = "Radio257225_playlist.json";

                                Intent autoPlayIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null,
                                        context, AudioService.class);
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                // The manager prefix and the load intent travel with the PLAY
                                // request, presumably so the player can reload the playlist if
                                // this activity no longer exists.
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio257225_PlaylistManager.getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    autoPlayIntent.putExtra("com.lanlevan.podcast.extra.TITLE", trackTitle);
                                }

                                Intent playlistLoadIntent = Radio257225_PlaylistManager.createLoadIntent(context,
                                        filename);
                                autoPlayIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent,
                                                0));

                                PendingIntent autoPlayPendingIntent
                                                   = PendingIntent.getService(context, requestCode, autoPlayIntent, 0);

                                if (autoPlayPendingIntent != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // a DOWNLOAD intent carries the same uri, autoplay flag and
                                    // PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.uri, false, true,
                                                autoPlayPendingIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                        intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT",
                                                autoPlayPendingIntent);
                                        context.startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(context,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                    break;

                // A plain download with autoplay off. It has the same live-stream and downloadable
                // checks as group 11.
                case 12:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri);
                                    }
                                    else {
                                        Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; with none bound, nothing is sent.
                case 13:
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                    break;

                case 14:
                {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                    break;

                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when this position is the current track of the list the
                // service is playing, so pausing from another row does nothing.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets listening progress. For the track the service is on, the player position
                // is reset and the cached progress set to 0; for any other row only the cached
                // progress is zeroed, and only when the cache service is bound. Rows are redrawn
                // only if something changed.
                case 18:
                {
                    boolean saveChanges = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getItemKey(position), 0);
                            }
                            saveChanges = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(
                                    playlist.getItemKey(position), 0);
                            saveChanges = true;
                        }

                        if (saveChanges) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                    break;

                // Deletes the cached file, directly when the cache service is bound and through a
                // DELETE intent otherwise.
                case 19:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI",
                                        audioItem.uri);
                                context.startService(intent);
                            }
                            else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group, including ones whose guard skipped the action, consumes the
            // selection.
            return true;
        }
        // An item id of -1 carries no position and is left to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * The order of steps matters. The controls stub is inflated before the buttons are looked up,
     * and saved state is read before the playlist is chosen, because an open or pending track-info
     * dialog changes the load age. The playlist then comes one of three ways: wait for a busy
     * manager's broadcast, send a LOAD request for an expandable list, or build a local list and
     * bind it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257225_activity_title);

        // NO_ID keeps the id from the controls layout on the inflated view. The stub goes
        // before the buttons are looked up, so they are found in the inflated layout.
        ViewStub controlLayoutStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlLayoutStub != null) {
            controlLayoutStub.setLayoutResource(R.layout.radio_controls);
            controlLayoutStub.setInflatedId(View.NO_ID);
            View stubView = controlLayoutStub.inflate();
            if (stubView == null) {
                controlLayoutStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)(findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)(findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)(findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter updates skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameResId(this);
        }

        boolean needRestoreInfo = false;
        
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the key written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch was running when the activity was recreated, so the playlist load below uses
            // a maximum age of 0.
            if (pendingItem != null) needRestoreInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Autoplay is read only on a fresh launch, so rotating the screen does not start the track
        // again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast delivers the list.
        if (!Radio257225_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257225_track_types,
                    R.array.Radio257225_track_files);

            if (playlistExpandable) {
                // need to get the playlist from the service
                needRefresh = true;
                // Passed as MAX_AGE_MILLISECS: 0 when the track-info dialog is showing or being
                // fetched, and 86400000 ms (one day) otherwise.
                loadPlaylist(showingTrackInfo || needRestoreInfo ? 0L : 86400000L);
            }
            else {
                // build a local playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257225/radio_playlist_964184_650123_257225";
                // Builds the track list from the same four arrays that expandPlaylist sends to the
                // manager.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio257225_track_files,
                                     R.array.Radio257225_track_titles,
                                     R.array.Radio257225_track_descriptions,
                                     R.array.Radio257225_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Same id as in expandPlaylist. isSamePlaylist matches against the service's playlist
                // depend on both builders using the class name.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // The local list is ready, so it is bound at once instead of waiting for a
                // broadcast.
                setupList();
            }
        }
        else {
            // wait for Radio257225_PlaylistManager to send us the playlist
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation both flags keep the values
                // restored from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257225_track_types,
                        R.array.Radio257225_track_files);
            }
            if (Radio257225_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info around a freshly inflated view, kept in trackInfoView for
     * onPrepareDialog to fill. Dialog 3 is the indeterminate progress shown while info is fetched.
     * Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds a new one. With no task running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // showShareAction is true unless changed, so the share action is pinned to the toolbar.
        if (showShareAction) {
            MenuItem shareToMenu = menu.findItem(R.id.share);
            if (shareToMenu != null) {
                shareToMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareToMenu != null) {
                    shareToMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareToMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; replaying refreshPending starts an
        // animation requested before the menu existed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding and unregistering
     * happen in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final Context context = this;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Prefers whatever the service is playing, even from another playlist: its now-playing
            // text, skipped when it equals the no_track placeholder, followed by the current
            // item's shareable uri. Without a service track, this list's current item is used. If
            // both give nothing, the text names the app.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(context, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The scroll row is saved first, so setupList returns to it after the expanded list
            // arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(context, R.string
                        .no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Saving here covers leaving the screen as well as rotation, since onPause runs in both
        // cases.
        saveScrollPosition();
        configRetained = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the title
     * (track_has_no_title when empty), and for each of artist, album, year, Shoutcast and
     * description it shows the heading, divider and text only when that text is non-empty. For
     * dialog 3 it starts the right metadata task for pendingItem, or removes the dialog when there
     * is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            // Skipped when the dialog was not opened through openTrackInfo, which leaves the view
            // as it was last filled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackTitle != null && trackTitle.length() > 0) ?
                                          trackTitle : getString(R.string.track_has_no_title));
                }
    
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
    
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
    
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
    
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
    
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        
                        // scroll
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known; scrolling earlier would be clamped.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
    
                }
                else {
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
        }
        else if (id == 3) {
            // Without pendingItem, for instance when the item was dropped before the dialog was
            // restored, the progress dialog is removed instead of waiting for ever.
            if (pendingItem != null) {
                final AudioItem audioItem = pendingItem;
                if (audioItem.type.isLiveStream()) {
                    // Live streams are queried for Shoutcast statistics unless their uri is the
                    // one marked in lastBadHtml.
                    if (isNotLastBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        Radio257225$ShoutcastListener callback = new Radio257225$ShoutcastListener(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        // Goes straight to the info dialog with no statistics block.
                        openTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = audioItem;
                    Radio257225$TrackInfoListener callback = new Radio257225$TrackInfoListener(this, audioItem);

                    // Asset tracks are read from an asset file descriptor, and other tracks
                    // through a remote fetch of the uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        String assetFile;

                        try {
                            assetFile = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset name.
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        }
                        catch (IOException ex) {
                            // On failure the info dialog still opens, with only the title and
                            // description.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackTitle = audioItem.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";

                                        if (audioItem.description != null) {
                                            trackDescription = audioItem.description;
                                        }

                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by requestStorageThenSet; group 3 becomes
     * TYPE_ALARM. An empty grantResults means the request was interrupted and is treated as
     * denied. Pending state is cleared whatever the outcome, and other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /*
         * Handle results from the permission request
         */
        switch (requestCode) {
            case (1): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case (2): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case (3): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // After the activity returns from the background, an expandable list is synced again from
        // the manager's status: EXPANDED triggers a new expansion, SAVED a load with a one-day
        // maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio257225_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that a configuration change is in progress; onPause clears the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saved only while a fetch is pending; onCreate uses its presence to restart the fetch and
        // to load with age 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is up; otherwise no offset is
        // stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * bindRequested guards against binding again while an earlier bind is still pending. The four
     * local receivers are registered once per start and dropped in onStop, so each broadcast is
     * handled once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies when the screen returns.
        playerSource = PodcastPreferences.getPlayerType(this);

        // Skips the bind while a previous bind is still waiting for its connection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 3 match what the play paths send.
            Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Any cache status, download, delete or load event makes the rows redraw.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            // The joined action names must equal the literals the receiver compares, for example
            // "com.lanlevan.podcast.broadcast.STATE_CHANGED".
            IntentFilter filter = new IntentFilter("com" + '.' + "lanlevan" + '.' + "podcast" + '.' + "broadcast" + '.' + "STATE_CHANGED");
            filter.addAction("com" + '.' + "lanlevan" + '.' + "podcast" + '.' + "broadcast" + '.' + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com" + '.' + "lanlevan" + '.' + "podcast" + '.' + "broadcast" + '.' + "POSITION_CHANGED");
            filter.addAction("com" + '.' + "lanlevan" + '.' + "podcast" + '.' + "broadcast" + '.' + "TRACK_CHANGED");
            filter.addAction("com" + '.' + "lanlevan" + '.' + "podcast" + '.' + "broadcast" + '.' + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listens for the results of SetRingtoneService started by startSetRingtone.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com" + '.' + "lanlevan" + '.' + "podcast" + '.' + "SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Every action here uses this playlist's own manager prefix, so broadcasts for other
        // screens' playlists are not received.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Draws the current state if the service is already bound; otherwise onServiceConnected
        // does it.
        refreshNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // same file are not started.
        if (playlistExpandable &&
                !Radio257225_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is cleared together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // Cleared so the next refreshNowPlaying reads the title again; seekBar is found again by
        // the Stopped handler.
        titleView = null;
        seekBar = null;
        // Also clears refreshPending, so a menu rebuilt after returning does not resume an old
        // animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        // -1 means no toolbar colour was found, so the controls keep their background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The body text colour is always passed on, so -1 makes applyThemeColors use the theme's
        // colour.
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
        
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's static
     * playlist, set repeat to OFF and shuffle to the stored mode, bring the service in line and
     * rebind the rows. LOADED additionally saves, refreshes the display and restarts the blinker
     * when paused. NOT_LOADED falls back to expanding; an ERROR with ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean keepServicePlaylist;
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: the service takes the
                // new list when it has none or was on a list with the same id.
                keepServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The list is read from the manager's static slot, not from the broadcast intent.
                Playlist loadedPlaylist = Radio257225_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    updateServicePlaylist(playlist);

                    setupList();
                    // Writes the loaded list back to the same file, including the index that
                    // updateServicePlaylist may have changed.
                    savePlaylist();

                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlaying();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                keepServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio257225_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    updateServicePlaylist(playlist);

                    setupList();

                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops even when no list arrived, so the animation never stays on after an
                // expansion.
                stopRefreshAnimation();

            } else if ("com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257225.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the controls from the player's broadcasts, but only while the service holds this
     * playlist. STATE_CHANGED updates the buttons, time, blinker and title and then redraws the
     * rows; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf throw NullPointerException; an unknown name
                // throws IllegalArgumentException.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            // While a track is preparing, the title is taken from the service and
                            // the time is reset to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    case Playing: {
                        refreshNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Paused is the only state that starts the blinker; every other state stops it
                    // and leaves the time visible.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    case Stopped: {
                        if (seekBar == null) {
                            // The seek bar is looked up only here; progressUpdater and the
                            // position handler use it once it is found.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it is null or already the no_track
                        // text.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        }
                        else {
                            setTrackTitle("");
                        }
                    }
                    default:
                    break;
                }
                // Rows are redrawn after every state change so that each row's play state matches
                // the service.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // When stopped, new text is shown only if the title was null or no_track;
                    // otherwise the title is cleared. Empty or missing text becomes no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        }
                        else {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    /**
     * Takes the service from the binder's reference. If the service has no list or an empty one,
     * it is given this playlist. If its list has the same id, this activity adopts the service's
     * object, so both share one index and state. A list with a different id is left alone. Then
     * any waiting autoplay runs, without the stopped-or-paused check that setupList applies.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshNowPlaying();
            // Restores the blinking time when returning to a paused track of this playlist.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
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
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService still points at the old instance.
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service, switches it to the shared audio_cache.dat file, and then
     * passes this screen's own cache file name to requestMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio257225" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            cacheBound = false;
            // Also clears serviceTask along with the bound flag.
            serviceTask = null;
        }
    };

    /**
     * Background pass that makes the cache records agree with the playlist and the player. A saved
     * item loses its saved mark when its file is missing. A downloaded, unsaved item is marked
     * saved when its file exists, and reset to NONE otherwise.
     * Queued items start downloading when a network is up. PLAYING or STREAMING is reset to
     * STOPPED on every item except the one playing. The playing item is marked STREAMING, PLAYING
     * or PAUSED. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields without a null
         * check.
         */
        Radio257225 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per pass; queued downloads start only when the network was up at that
                // moment.
                boolean networkEnabled = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is used, so no row counts as the
                    // playing item.
                    AudioItem nowPlaying = samePlaylist ?
                                                   activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel(true) ends the
                    // loop at the next row.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean playingAudioItem = item.isSameAs(nowPlaying);
                            if (activity.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A saved mark needs a file name that is non-empty and exists on
                                // disk; otherwise the mark is removed.
                                if (cacheItem.saved) {
                                    boolean fileExists = activity.cacheService != null &&
                                                                   cacheItem.fileName != null &&
                                                                   cacheItem.fileName.length() > 0 &&
                                                                   new File(activity.cacheService
                                                                                   .getCachedFilePath(
                                                                                           cacheItem
                                                                                                   .fileName))
                                                                           .exists();


                                    // cached and saved
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        itemChanged = true;
                                    }
                                }
                                else {
                                    // cached but not marked saved
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

                                    }
                                    else {
                                        boolean fileExists = activity.cacheService !=
                                                                               null &&
                                                                       cacheItem.fileName != null &&
                                                                       cacheItem.fileName.length() >
                                                                               0 &&
                                                                       new File(activity
                                                                                       .cacheService
                                                                                       .getCachedFilePath(
                                                                                               cacheItem
                                                                                                       .fileName))
                                                                               .exists();

                                        // A downloaded item whose file exists becomes saved;
                                        // without the file its status goes back to NONE. Either
                                        // way the record changed.
                                        if (fileExists) {
                                            activity.cacheService.setItemSaved(
                                                    fromUri,
                                                    true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(
                                                    fromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        itemChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items that can be downloaded, and are not live streams,
                                // are started while the network is up; starting one is not counted
                                // as a change.
                                if (networkEnabled &&
                                            cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                                 cacheState == CacheItem.CacheState.STREAMING) {
                                    // Clears PLAYING or STREAMING left on rows that are no longer
                                    // the playing item, for example after the service switched
                                    // tracks.
                                    if (!samePlaylist || !playingAudioItem) {
                                        activity.cacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            // The playing item's status is written on every pass while it plays or
                            // is paused, and each write counts as a change, so the rows are
                            // redrawn.
                            if (samePlaylist && playingAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                fromUri,

                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                                fromUri,

                                                CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            fromUri,

                                            CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the saved marks are checked; no playback status
                    // is touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.saved) {
                                    // cached and saved
                                    boolean fileExists = activity.cacheService != null &&
                                                               cacheItem.fileName != null &&
                                                               cacheItem.fileName.length() > 0 &&
                                                               new File(activity
                                                                               .cacheService
                                                                               .getCachedFilePath
                                                                                       (cacheItem
                                                                                                .fileName))
                                                                       .exists();

                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        itemChanged = true;
                                    }
                                }
                                else {
                                    // cached but not marked saved
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

                                    }
                                    else {
                                        boolean fileExists = activity.cacheService !=
                                                                           null &&
                                                                   cacheItem.fileName != null &&
                                                                   cacheItem.fileName.length() >
                                                                           0 &&
                                                                   new File(activity.cacheService
                                                                                   .getCachedFilePath(
                                                                                           cacheItem
                                                                                                   .fileName))
                                                                           .exists();

                                        if (fileExists) {
                                            activity.cacheService.setItemSaved(fromUri, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(
                                                    fromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
            }
            // A missing playlist or cache service returns false, so onPostExecute redraws nothing.
            return itemChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so the adapter can be updated here.
            Boolean itemChanged = (Boolean) result;
            
            // A cancelled pass does not redraw, even if it changed records before stopping.
            if (!isCancelled() &&
                    itemChanged &&
                    activity.recyclerView != null) {
                PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load Radio257225_playlist.json. The answer arrives as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257225.PlaylistManager.action.LOAD", null,
                this, Radio257225_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257225_playlist.json");
        // maxAge is in milliseconds; onCreate passes 0 or one day, and onRestart passes one day.
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
}
