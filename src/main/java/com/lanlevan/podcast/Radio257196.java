/*
 * Shows a playlist of audio tracks in a list with play, pause and stop controls and keeps it in
 * step with a bound AudioService that does the playback, plus a bound AudioCacheService that holds
 * download records. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by the Radio257196_PlaylistManager service. That service answers with local
 * broadcasts, which PlaylistManagerReceiver uses to swap in the new playlist, sync it with the
 * player service and refresh the adapter. onStart binds both services and registers the receivers,
 * and onStop undoes each of those steps, stops the progress loop and blink timer and saves state,
 * so the two must stay paired. Context-menu actions set sounds through SetRingtoneService after
 * storage and write-settings permission checks, share tracks, fetch track info in background tasks
 * for a dialog, and drive cache downloads.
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

import com.lanlevan.podcast.CacheItem.CacheState;
import com.lanlevan.podcast.Playlist.AdvanceReason;
import com.lanlevan.podcast.Playlist.PlaylistBuilder;
import com.lanlevan.podcast.Playlist.PlaylistSource;
import com.lanlevan.podcast.Playlist.RepeatMode;
import com.lanlevan.podcast.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both listeners that
 * refreshPlaylistAdapter hands to PlaylistAdapter, so row taps land in onItemClick and row menus
 * in onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio257196 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The list's playlist, null until built in onCreate or delivered by the playlist manager.
     * onServiceConnected may replace it with the service's own equivalent instance, so the current
     * index and player state then come from the service.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and the receivers can compare it with the no_track text.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * "Radio".toLowerCase() gives "radio", so the result is always "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Set when startRefreshSpinner runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item only while
     * this is set, and it survives rotation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean shareEnabled = true;

    /**
     * These three flags gate both the context-menu entries in onCreateItemContextMenu and the
     * matching groups 1 to 3 in onContextItemSelected.
     */
    private boolean notificationSoundEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once and the
     * share actions pass it to AppUtils.getAppName.
     */
    int appNameResId = -1;
    /**
     * -1 in either pending field means no sound request is waiting. The two values survive the
     * permission dialogs and the system settings screen, so onRequestPermissionsResult and
     * onActivityResult can finish the request they belong to.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Remembers the request, then asks the user first. OK opens the system screen that grants
     * write-settings access for this package and returns through onActivityResult with code 50.
     * Cancel, the negative button or dismissing the dialog clears both pending values, so nothing
     * resumes later.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                        // 50 must match the case in onActivityResult, which retries the sound
                        // request when access was granted.
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Starts as STREAM and is reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColor when a color is passed in or the toolbar theme resolves;
     * otherwise it keeps this starting value.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time before the connection arrives;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private boolean shareMenuVisible = true;

    /**
     * Runs after write-settings access is known. Without storage permission it stores the request
     * and either shows a rationale dialog or asks the system at once, using the request type 1 to
     * 3 as the permission request code so onRequestPermissionsResult can tell them apart; the work
     * then resumes there. With permission it starts the sound job right away and clears the
     * pending values.
     */
    private void setSoundFromTrack(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The pending type (1, 2 or 3) is the request code, matching the
                                // cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio257196.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
                return;
            }
            // Same coding as the rationale path: ringtoneType becomes the request code and the
            // method returns, leaving the pending values for the result callback.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            return;
        }

        // Request types 1-3 map to the ringtone, notification and alarm sound types 1, 2 and 4.
        switch (ringtoneType) {
            case 1:
                startSetRingtone(trackIndex, 1);
                break;
            case 2:
                startSetRingtone(trackIndex, 2);
                break;
            case 3:
                startSetRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared only on the granted path; the other paths leave them for the dialog or
        // permission callbacks.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queuing behind it. A
     * null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * A color of -1 means "take it from the toolbar theme"; if that theme attribute does not
     * resolve either, textColor keeps its previous value. The accent color starts as the text
     * color and is replaced by the themed accent when the theme resolves. The text color then
     * tints the play, pause and stop icons and colors the title and time text; views missing from
     * the layout are skipped.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // Fallback accent when no toolbar theme resolves: the same as the text color.
        accentColor = textColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN draws the icon's shape in the given color, keeping its alpha.
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty. Title "Song", artist "A" and year "1999" give "Song (A, 1999)". Items with
     * a web address also get " " plus the address.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty for a null item or an item with neither title nor address, so the result is
        // listening_to formatted with an empty name.
        String itemName = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // The address is appended after the title part, separated by one space, only when
                // the item says it can be shared.
                if (item.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                itemName = name;
            } else {
                // Untitled items fall back to their address alone, without artist, album or year.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemName = item.uri;
                }
            }
        }
        // The name is passed as the format argument of the listening_to resource.
        String text = getString(R.string.listening_to, itemName);
        return text;
    }
    /**
     * Connection to the player service. On connect it takes the service from the binder's
     * serviceRef, marks the binding, redraws the now-playing area and resumes the paused-state
     * blink. It then reconciles playlists and plays any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder myBinder = (ServiceBinder) serviceBinder;
            //noinspection unchecked
            audioService = (AudioService)myBinder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            // The service keeps its playlist across activities. An empty service playlist receives
            // ours, and an equivalent one replaces ours so the current index and state come from
            // the service. setAutoStart(false) keeps binding from starting playback.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A specific track from the launch intent wins over the plain auto-play flag,
                // which plays track 0. Both are reset here so a later reconnect does not start
                // playback again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Plays a row by position. The index is set on the local playlist, but the item is fetched
     * from the adapter, so nothing is sent unless the adapter has an item there and the service is
     * connected. The play request goes through startService so playback does not depend on the
     * binding, and the track index travels as an extra.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updateNowPlayingUi call setTrackTitle
            // again, because that method only sets the title when the view reference is null.
            trackTitleView = null;

            // If the binding was lost, binding again with the play intent lets onServiceConnected
            // redraw the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }
    /**
     * Gate for most UI updates: false when the service is not connected, when there is no
     * playlist, or when the service holds a different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each tick flips the time text between visible and invisible. blinkVisible starts false, so
     * the first tick hides the text and the second shows it again; BlinkTimer decides the timing.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the time text visible, so stopping never leaves it hidden mid-blink. Nothing happens
     * while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onStop clears the seekBar field, so the view is looked up again here; the progress goes to 0
     * and the time to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * the saved instance state.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * The playlist object is handed over through the manager's static setCurrentPlaylist; the
     * intent only carries the SAVE action and the file name. The same file name is used by load
     * and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257196.PlaylistManager.action.SAVE", null,
                                      this, Radio257196_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                             "Radio257196_playlist.json");
        Radio257196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver. maxAge is in milliseconds: callers pass 0 or 86400000, which is 24
     * × 60 × 60 × 1000, one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257196.PlaylistManager.action.LOAD", null,
                                         this, Radio257196_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257196_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners and the radio
     * row layout; later calls just give the existing adapter the current playlist. The saved
     * scroll position is then restored, and a pending auto-play request is carried out if the
     * service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257196));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A pending track request is consumed here whether or not it plays, so it cannot fire
            // twice.
            if (pendingAutoPlayTrack >= 0) {
                boolean autoPlayThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // && binds tighter than ||. A stopped service always plays the pending track, and
                // a paused one plays it only when it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !autoPlayThisPlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean selectedThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || audioService.isPaused() && !selectedThisPlaylist) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }
    /**
     * These preferences are shared by name with other audio activities. List position and track
     * state go to this activity's own getPreferences instead.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Writes the mode to both the local playlist and the service's playlist, because they can be
     * different objects. The mode is also stored under PLAYLIST_MODE, which getShuffleMode reads
     * before anything else. commit writes synchronously; an empty or null message shows no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter and the local playlist through its field;
     * the name is stored under REPEAT_MODE in the shared settings.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisibleIndex);
            }
        }
    }

    /**
     * Does nothing until the layout manager exists. When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION and 0 is stored instead. Player
     * state and current track are written only when a playlist exists.
     */
    private void saveListState() {
        // save the index of the first visible list item, and the details of the
        // current track and player state.
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Starts false, so the blink's first tick hides the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the activity's main thread, so runnables posted here, such as the track-info
     * work, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One-second progress loop. Each run reads the service's position, updates the seek bar and
     * time text, and posts itself again only while the service reports playing, so pause or stop
     * ends the loop. A position of -1 shows "0:00". It posts on the seek bar when one exists and
     * otherwise on the time view, which is why removals clear both views.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * The incoming flag is ANDed with isPlayingThisPlaylist, so while the service plays another
     * playlist this screen shows the play button. Exactly one of play and pause is visible
     * whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Acts only when the service is connected and holds this playlist. With a track loaded, it
     * sets the title only if the title view reference was cleared, shows the position (or "0:00"
     * for -1), and restarts the progress loop while playing. Without a track, only the time is
     * reset. The buttons follow the service's playing state either way.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    String currentText = "0:00";
                    if (currentTime != -1) {
                        currentText = TimeFormatter.format(currentTime);
                    }
                    setTimeText(currentText);
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Pending copies are removed from both views before posting, so only one
                        // progress loop runs at a time.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        if (seekBar != null) {
                            seekBar.removeCallbacks(progressUpdater);
                        }
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Looks the view up lazily, because onStop and playTrack can leave it unset; a layout without
     * a time view makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    /**
     * Set by cacheServiceConnection while bound. CacheSyncTask reads it from its background
     * thread, and the download and delete menu actions use it when present and fall back to
     * service intents when absent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding cacheBinding;
    /**
     * A running cache sync, if any; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection to the cache service. On connect it marks the binding, calls switchToCache with
     * the shared "audio_cache.dat" and requestMergeAndDelete with this activity's own
     * "Radio257196_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder myBinder = (ServiceBinder) serviceBinder;
            //noinspection unchecked
            audioCacheService = (AudioCacheService) myBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257196_cache.dat");
        }

        // Clears the flags only; audioCacheService keeps its last reference.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Applies player broadcasts to this screen. Every broadcast is ignored unless the service
     * holds this playlist. STATE_CHANGED must carry a name of an AudioService.PlayerState
     * constant, because valueOf throws for null or unknown names, and it ends by redrawing every
     * row so the current-track marking follows the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                switch (state) {
                    // Playing redraws the now-playing area, restarts the progress loop through
                    // updateNowPlayingUi, shows pause and ends any blink.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing counts as playing for the buttons; the title is taken from the
                    // service, and the progress resets for the new track.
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
                    // Paused shows play and starts the blink, which onServiceConnected and
                    // PlaylistManagerReceiver also resume after rebinding or reloading.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets progress and blanks the title, unless the title already shows
                    // the no_track text, which stays on screen.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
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
                // The position defaults to 0 when the extra is missing and is shown with
                // TimeFormatter even without a seek bar.
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setTimeText(TimeFormatter.format(trackPosition));
                } else {
                    int trackPosition = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(trackPosition));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while the service is stopped is blanked, unless the title already shows
                // no_track. Example: stopped with title "Song A", new text "Song B" gives an empty
                // title.
                String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Obtained in onCreate; every receiver here registers and unregisters through it, so they only
     * get broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered in onStart for STATUS_CHANGE, DOWNLOADED, DELETED and LOADED from the cache
     * service, and removed in onStop.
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

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * removed in onStop.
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
     * startSetRingtone refuses to run unless this reports the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE returns false, which hides the ringtone menu entry and blocks ringtone
     * requests.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23 (M) write-settings access is a user setting checked with
     * Settings.System.canWrite; on older versions the method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live-stream item and,
     * for the ringtone type 1, telephony. Each failed check shows a long toast and stops. When all
     * pass, the item, the playlist folder and the type go to SetRingtoneService. The type must be
     * 1, 2 or 4, because getSoundTypeName throws for any other value on the failure paths.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String notice = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String notice;
                    notice = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone (type 1) needs telephony; notification and alarm sounds skip
                // this check.
                if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                setSoundIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
                setSoundIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setSoundIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setSoundIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the system sound types 1, 2 and 4, not the 1 to 3 request codes. A request code of 3
     * passed here throws IllegalArgumentException, which is why callers map 3 to 4 first.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing the service's place.
     * If the service holds another playlist that differs from this one, it is left alone. If it
     * holds an equivalent one, the current track is found in the new list (by item, then by
     * address) and made current, and the service's player state is copied. Both callers assign the
     * field first, so playlist and newPlaylist are the same object when this runs.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Relocation is skipped when the service's playlist already matches the activity's
                // playlist; only the player state is copied then.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is playing a different playlist, so the method returns without
                    // giving the new one to the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while its item there is the one
                    // being played. Example: the service plays item X, its index points elsewhere,
                    // and X sits at position 3 in the new list, so 3 becomes current.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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
                    // A -1 or out-of-range result leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies the playlist manager's answers. LOADED and EXPANDED both take the manager's static
     * current playlist, force repeat to OFF with the saved shuffle mode, sync it with the service
     * and refresh the list. A failed load starts an expansion, and an expansion error only stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist; it is also true when the service has no playlist, and false without a
                // service.
                boolean selectedThisPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257196_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist is saved back at once under the same file name.
                    savePlaylist();
                    if (selectedThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Redraws the now-playing area and resumes the blink when the service is
                    // paused on this playlist.
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays,
                // which also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean selectedThisPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio257196_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (selectedThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returns no playlist.
                stopRefreshSpinner();
            } else if ("com.lanlevan.podcast.Radio257196.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Only ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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

    /**
     * Builds an empty playlist with the same id, source, modes and owner used in onCreate and
     * hands it to the manager through the static setter. The intent carries only resource ids of
     * the files, titles, descriptions and types arrays, the file name and a flag to save
     * afterwards. The EXPANDED broadcast later delivers the filled playlist, and the spinner runs
     * until that answer or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lanlevan.podcast.Radio257196.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257196_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Radio257196/radio_playlist_964184_650123_257196";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Radio257196_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257196_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257196_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257196_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257196_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME",
                "Radio257196_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean delay = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }
        startProgressWhenReady = delay;
    }

    /**
     * Also clears the deferred-start flag, so a menu created later does not show a spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Decides between load-or-expand through the playlist manager and building the playlist
     * directly; onStop saves and onRestart reloads only while it is true, and it survives rotation
     * through the saved state.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;

    /**
     * Track to auto-play, read from the launch intent's AutoPlayTrack extra on a fresh create; -1
     * means none. Whichever of onServiceConnected and refreshPlaylistAdapter first sees both a
     * playlist and a service consumes it.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Sets up the controls and list, restores dialog and status state after rotation, then obtains
     * a playlist in one of three ways. If the manager is not busy, an expandable playlist is
     * loaded, and a fixed one is built from resource arrays and shown at once. If the manager is
     * busy, this waits for its broadcast and shows the spinner while expanding. Volume keys, ads
     * and colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257196_activity_title);

        // The controls are inflated from radio_controls into the stub; an inflation that returns
        // null hides the stub instead.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);

            // View.NO_ID makes the inflated root keep the id given in its own layout file.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that content changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name is looked up once and then kept for the share text.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        // True when the saved state held an item whose info was still being fetched, which makes
        // the playlist load with a max age of 0.
        boolean showingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingDialog = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh create, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        boolean loadingPlaylist = Radio257196_PlaylistManager.isLoading(this);
        if (!loadingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257196_track_types, R.array.Radio257196_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 when a track-info dialog was showing or being fetched, otherwise 86400000 ms,
                // one day.
                long maxAge = showingTrackInfo || showingDialog ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the tracks come straight from the four resource arrays,
                // with repeat OFF and the saved shuffle mode, and the list is shown at once.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Radio257196/radio_playlist_964184_650123_257196";
                PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio257196_track_files,
                        R.array.Radio257196_track_titles,
                        R.array.Radio257196_track_descriptions,
                        R.array.Radio257196_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After rotation the saved flags are kept; only a fresh create recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257196_track_types, R.array.Radio257196_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257196_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the text color from the toolbar theme;
        // onToolbarSwatchReady later passes the swatch's text color.
        applyThemeColor(-1);

    }

    /**
     * The same "Radio" text is the source of getAnalyticsEventName.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257196_activity_title);
    }

    /**
     * Class names come from the activity_000_classes string array.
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the static checker shared by all instances, with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when sharing is hidden.
     * The refresh item is kept and remembered only for expandable playlists, and a spinner
     * deferred by startRefreshSpinner starts here. The base class's three-argument overload
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle choices change the mode but leave handled false, so the base class still receives
     * them. Repeat choices need a playlist. Refresh stores the list position and expands the
     * playlist again. Share builds its text from the service when it has a track, otherwise from
     * the playlist's current item, and finally falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Text from the service: listening_to with the now-playing text, unless that text
                // is empty or no_track, plus the item's address when it can be shared.
                String shareBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareBody += getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (shareBody.length() > 0) {
                                shareBody += " ";
                            }
                            shareBody += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Without a service track, the playlist's current item is used only when an
                    // index is set; -1 leaves the text empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareBody = buildNowPlayingText(currentItem);
                    }
                }
                // Fallback when nothing gave text, for example no service track and no current
                // index: listening_to with the app name.
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play gives the playlist to the service and sends a play request for the current index, or 0
     * without a playlist. Pause and stop only send requests when the service is connected.
     * Previous and next go to the service only while it plays this playlist; otherwise they move
     * the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = 0;
                    if (playlist != null) {
                        currentTrackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                    startService(intent);getAnalyticsEventName();getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from getShuffleMode, which reads the stored preference first, so the
                // toggle follows the saved mode even when the playlist's field differs.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there
                // is no playlist or no mode.
                RepeatMode repeatMode = RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Stores the dialog, status and menu state that onCreate reads back under the same keys. The
     * dialog's scroll offset is taken from the live scroll view only while the info dialog is
     * showing; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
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
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and track state on every pause so a restart or reload can scroll
     * back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Undoes onStart. The playlist is saved unless a save is already running, the cache sync is
     * cancelled, both services are unbound and all four receivers are unregistered. View
     * references are then cleared so the next start looks them up again, and the spinner
     * collapses, which also drops any deferred start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257196_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // onStart and onServiceConnected post the progress loop again, and onServiceConnected
        // starts blinking again when the service is paused.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Reloads the player type, binds the player service with a START intent and player type 3,
     * registers the receivers, binds the cache service and redraws the now-playing area. Each step
     * is guarded so a repeated onStart does not bind or register twice; BIND_AUTO_CREATE creates a
     * service that is not yet running.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The requested flag covers the gap between bindService and onServiceConnected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop sets the
        // fields back to null, keeping register and unregister calls paired.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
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
            IntentFilter setRingtoneFilter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.lanlevan.podcast.Radio257196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.lanlevan.podcast.Radio257196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.lanlevan.podcast.Radio257196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.lanlevan.podcast.Radio257196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.lanlevan.podcast.Radio257196.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        // When the connection is not back yet this does nothing; onServiceConnected redraws again
        // later.
        updateNowPlayingUi();
    }

    /**
     * Only expandable playlists are refreshed. The manager's stored status picks the step:
     * EXPANDED expands again, SAVED reloads with a one-day max age, and any other status leaves
     * the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Refresh the ad when we re-enter the
            // activity.
            AdManager.reset();

            PlaylistStatus status = Radio257196_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The text color is always passed
     * on, and -1 there means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Contents of the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog shows
     * them, and they survive rotation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Root of the info dialog's layout, created in onCreateDialog; onSaveInstanceState reads the
     * scroll view's offset from it.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched; non-null while the progress dialog (id 3) is up, and
     * cleared when the fetch ends or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Address compared by isNewFailure; a live stream with this address is not fetched again and
     * gets empty stream info instead.
     */
    volatile String lastFailedUrl;

    /**
     * Id 2 builds the info dialog around a layout kept in trackInfoView; OK and cancel both clear
     * showingTrackInfo so it is not reshown after rotation. Id 3 builds an indeterminate progress
     * dialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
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
            }
            break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Runs on each showDialog. Id 2 fills the info dialog; each section's heading, line and text
     * are hidden together when its field is empty. Id 3 starts the fetch for gettingTrackInfoItem,
     * so every showing of the progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText = "";
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable, after the
                            // description has been laid out, so the saved offset is not cut off by
                            // a shorter content height.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams get stream info unless their address is the last one that failed. Asset
            // files are opened from the assets folder, and other tracks are read remotely. Results
            // return through the listener objects, and without an item an error toast is posted
            // instead.
            case 3:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Only fetch the Shoutcast info again if this url is not the one that failed last.
                        boolean newFailure = isNewFailure(item.uri);
                        if (newFailure) {
                            // Start getting the Shoutcast info.
                            gettingTrackInfoItem = item;
                            StreamInfoTask.ResultListener listener = new Radio257196ResultListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            // Show empty Shoutcast info so track info can still be displayed.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoCallback listener = new Radio257196TrackInfoCallback(this, item);
                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String trackUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetUrl = trackUrl;
                                if (folder != null && !"".equals(folder)) {
                                    // The playlist folder is prefixed to the asset path: folder
                                    // "music" and track "a.mp3" give "music/a.mp3". A null or
                                    // empty folder uses the track address alone.
                                    assetUrl = folder + "/" + trackUrl;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetUrl);
                                assetTask.execute(assetFileDescriptor);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio257196EmptyInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio257196ErrorToastRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null address counts as an old failure, so no fetch starts for it. Example: lastFailedUrl
     * "x" and address "x" give false, and address "y" gives true.
     */
    private boolean isNewFailure(String fetchedUrl) {
        boolean newFailure = true;
        if (fetchedUrl == null || fetchedUrl.equals(lastFailedUrl)) {
            newFailure = false;
        }
        return newFailure;
    }
    /**
     * Clears the fetch state, then posts the dialog work to the main-thread handler, because
     * callers can arrive from task callbacks. Info counts as empty only when it is the very object
     * returned by ShoutcastInfo.empty(), since the test compares references. Artist, album and
     * year are blanked, so those sections are hidden.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = "";
                    String shoutcast = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        title = item.title;
                        String descriptionText = info.getSongTitle();
                        if (descriptionText.length() > 0) {
                            // The song title goes below the track title after two line separators;
                            // an empty song title leaves the track title alone.
                            title += br + br + descriptionText;
                        }
                        // A status of 0 shows the offline text; any other value shows online. Each
                        // stream field sits on its own line.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + br;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);getAnalyticsEventName();getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Only valid positions get entries; track info appears only
     * for a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;

        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                int trackInfoGroup = 6;
                menu.add(trackInfoGroup, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11
     * to 13 download or cancel, 14 and 15 play, 16 to 18 pause, stop or rewind the current track,
     * and 19 deletes the cached file. Other groups, and items without a position, go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // The group number (1, 2 or 3) is passed on as the request type. Without
                // write-settings access the request waits for the settings screen; with it,
                // storage permission is checked next.
                case 1:
                    if (ringtoneEnabled) {
                        boolean hasWritePermission = canWriteSettings();
                        if (hasWritePermission) {
                            setSoundFromTrack(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        boolean hasWritePermission = canWriteSettings();
                        if (hasWritePermission) {
                            setSoundFromTrack(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        boolean hasWritePermission = canWriteSettings();
                        if (hasWritePermission) {
                            setSoundFromTrack(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Shares the tapped row's text built by buildNowPlayingText, not the service's
                // current track; missing playlists and items show long toasts.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String shareBody = buildNowPlayingText(track);
                                if (shareBody.length() == 0) {
                                    shareBody = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                shareIntent = intent;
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
                }
                break;
                // The item is stored before showDialog(3), because onPrepareDialog reads it to
                // start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            gettingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play for a downloadable, non-live track. A PLAY intent carrying
                // the index, player type, playlist id, manager prefix and title is wrapped in a
                // PendingIntent, together with a second PendingIntent that reloads the saved
                // playlist. The cache service queues the download, either directly or through a
                // DOWNLOAD intent with AUTOPLAY, and fires the play intent when it is done.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // RequestCodes.next gives each PendingIntent its own request code, so
                            // the load and play PendingIntents are not merged with each other or
                            // with earlier ones.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257196_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio257196_PlaylistManager.createLoadIntent(this,
                                    "Radio257196_playlist.json");
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the bound cache service starts it directly; without a binding a
                // DOWNLOAD intent with AUTOPLAY false is sent instead.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.startDownload(track.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();getActivityTitleForAnalytics();
                    break;
                // Pause and stop (17) act only when the service holds this playlist and this row
                // is its current track; autostart is turned off before the request is sent.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // The rows are redrawn only when a position was actually reset.
                        boolean changed = false;
                        // The player is rewound to the start only when this track is the service's
                        // current one. The cache entry is reset in either case, when a cache
                        // service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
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
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(track.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // Every listed group sets handled, so the base class sees only items whose id is -1.
        return handled || super.onContextItemSelected(item);
    }


    /**
     * Background check of cache records against files on disk and the player's state. activity
     * must be assigned before execute, because doInBackground reads its fields from the worker
     * thread. The result is a Boolean that is true when any record changed, and onPostExecute then
     * redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257196 activity;

        @Override
        protected void onPostExecute(Object arg) {
            Boolean synced = (Boolean) arg;
            if (!isCancelled()) {
                if (synced && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Returns false at once without a playlist or cache service. Otherwise it walks every
         * track; with a player service it also fixes playing and streaming states and starts
         * queued downloads, and without one it only checks files. Example: an unsaved DOWNLOADED
         * record whose file exists becomes saved, and a saved record whose file is gone becomes
         * unsaved; both count as changes.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean synced = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            } else {
                // The network state is read once, before the loop, and decides whether queued
                // downloads start.
                boolean onlineState = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean streamingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = streamingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked once per track, so onStop's cancel(true) ends the walk at the
                        // next track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            boolean trackChanged = false;
                            String trackUrl = track.uri;
                            // currentItem is AudioItem.empty() when the service plays another
                            // playlist, so isCurrentTrack is false for every track then.
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            boolean trackCached = activity.audioCacheService.isCached(trackUrl);
                            if (trackCached) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(trackUrl);
                                boolean isSaved = cachedItem.saved;
                                if (!isSaved) {
                                    if (cachedItem.state == CacheState.DOWNLOADED) {
                                        boolean existsLocally = false;
                                        // Without the file, existsLocally stays false, so unsaved
                                        // downloaded items drop to NONE and saved items are marked
                                        // unsaved.
                                        if (activity.audioCacheService != null &&
                                                cachedItem.fileName != null &&
                                                cachedItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getCachedFilePath(cachedItem.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                existsLocally = true;
                                            }
                                        }
                                        if (existsLocally) {
                                            activity.audioCacheService.setItemSaved(trackUrl, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(trackUrl, CacheState.NONE);
                                        }
                                        trackChanged = true;
                                    }
                                } else {
                                    boolean existsLocally = false;
                                    if (activity.audioCacheService != null &&
                                            cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getCachedFilePath(cachedItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            existsLocally = true;
                                        }
                                    }
                                    if (!existsLocally) {
                                        activity.audioCacheService.setItemSaved(trackUrl, false);
                                        trackChanged = true;
                                    }
                                }
                                CacheState itemState = cachedItem.state;
                                if (onlineState && itemState == CacheState.QUEUED) {
                                    // Start downloads that are still queued.
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if (itemState == CacheState.PLAYING ||
                                        itemState == CacheState.STREAMING) {
                                    if (!streamingThisPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheState.STOPPED);
                                        trackChanged = true;
                                    }
                                }
                            }
                            // The current track's record then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and untouched otherwise.
                            if (streamingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheState state = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(trackUrl, state);
                                    trackChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheState.PAUSED);
                                    trackChanged = true;
                                }
                            }
                            if (trackChanged) {
                                synced = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            boolean trackChanged = false;
                            String trackUrl = track.uri;
                            boolean trackCached = activity.audioCacheService.isCached(trackUrl);
                            if (trackCached) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(trackUrl);
                                boolean isSaved = cachedItem.saved;
                                if (!isSaved) {
                                    if (cachedItem.state == CacheState.DOWNLOADED) {
                                        boolean existsLocally = false;
                                        if (activity.audioCacheService != null &&
                                                cachedItem.fileName != null &&
                                                cachedItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getCachedFilePath(cachedItem.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                existsLocally = true;
                                            }
                                        }
                                        if (existsLocally) {
                                            activity.audioCacheService.setItemSaved(trackUrl, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(trackUrl, CacheState.NONE);
                                        }
                                        trackChanged = true;
                                    }
                                } else {
                                    boolean existsLocally = false;
                                    if (activity.audioCacheService != null &&
                                            cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getCachedFilePath(cachedItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            existsLocally = true;
                                        }
                                    }
                                    if (!existsLocally) {
                                        activity.audioCacheService.setItemSaved(trackUrl, false);
                                        trackChanged = true;
                                    }
                                }
                                if (trackChanged) {
                                    synced = true;
                                }
                            }
                        }
                    }
                }
            }
            return synced;
        }
    }

    /**
     * The stored PLAYLIST_MODE preference wins; without it the mode comes from the playlist, then
     * from the service, and finally defaults to SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffleMode = ShuffleMode.valueOf(savedMode);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();

    }

    /**
     * The request codes are the types 1 to 3 sent by setSoundFromTrack and map to the sound types
     * 1, 2 and 4. The sound starts only if the first result was granted, using the remembered
     * track index. The pending values are cleared whatever the code, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Code 50 comes back from the write-settings screen. Access is judged by canWriteSettings, not
     * by resultCode. On success the stored request restarts at setSoundFromTrack, which checks
     * storage permission next; otherwise the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        switch (requestCode) {
            case 50:
                // Return from Android authorization activity.
                // Retry if authorization has been granted.
                if (canWriteSettings()) {
                    // Both pending values must still be set; a request already cleared by a dialog
                    // does not resume.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setSoundFromTrack(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
