/*
 * Runs a radio playlist screen. The track list is either built at once from resource arrays or
 * loaded, expanded and saved through a playlist-manager service, then shown in a RecyclerView
 * through PlaylistAdapter. Playback goes through a bound AudioService and downloads through a
 * bound AudioCacheService. The activity sends both of them intents and direct calls, and hears
 * back through local broadcasts whose receivers update the title, elapsed time, play/pause buttons
 * and rows. onCreate builds the views and starts the load, onStart binds both services and
 * registers four receivers, and onStop saves the list, unbinds and unregisters, so those two steps
 * must stay paired. Row context menus put the action in the group id and the row index in the item
 * id; the actions cover ringtones behind two permission steps, sharing, a track info dialog and
 * cache work.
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
 * The adapter reaches this activity through the two PlaylistAdapter listener interfaces, and the
 * control buttons reach it through View.OnClickListener. refreshTrackList passes this object three
 * times to the adapter's constructor.
 */
public class Radio257193 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker appCheck = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * -1 means not yet resolved. onCreate replaces it with the app default only when it is still
     * -1, and the share fallbacks pass it to AppUtils.getAppName.
     */
    int appNameResId = -1;
    private Playlist playlist;
    private SeekBar progressBar;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Row to start playing automatically. It is read from the "AutoPlayTrack" extra only on a
     * fresh create, and refreshTrackList or onServiceConnected consume it and set it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onCreateOptionsMenu only when refreshNeeded holds. While it is null,
     * startRefreshSpinner can only record the request in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created once on first use and reused, so a quick series of toasts replaces the text instead
     * of queuing messages.
     */
    private Toast toast = null;
    /**
     * Cancelled and dropped in onStop. CacheSyncTask's doInBackground reads the activity's fields,
     * so it must not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheBinding bindingTask;
    /**
     * Starting ARGB tint for the controls. applyThemeColor overwrites it, and it is kept when the
     * theme gives no toolbar attribute.
     */
    private int controlColor = 0xdfffffff;
    private int controlColorAlt = 0xdfffffff;
    /**
     * True when the playlist can be expanded. onCreateOptionsMenu then keeps the refresh item;
     * otherwise the item is removed from the menu.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner later. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Result of Playlist.isExpandable on the resource arrays. It decides between the
     * manager-service path and the direct build, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    private int toolbarColor;
    /**
     * Flipped on every blink tick, so the time view alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the info dialog. showTrackInfo fills them,
     * onPrepareDialog shows each non-empty one, and they are saved and restored so the dialog
     * survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. A non-null value is saved as "GettingTrackInfo", and
     * onCreate then loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. Cancelling the progress dialog or onDestroy calls cancel(true) on
     * it, and showTrackInfo clears it when the result arrives.
     */
    MetadataTask loadTask;
    /**
     * True while the info dialog should be up. Both dialog buttons and cancelling clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The view inflated for the info dialog in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Reloaded from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound and serviceBinding together stop onStart from binding AudioService twice.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Handler() takes the Looper of the thread that constructs the activity, so posts from
     * metadata callbacks run the dialog work on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    /**
     * When true, refreshTrackList or onServiceConnected starts row 0. onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Formats the share text for one item through R.string.listening_to. With a title, the
     * non-empty album, artist and year follow in parentheses, album first: title "Song", album "",
     * artist "Band", year "1999" gives "Song (Band, 1999)". A shareable URI is then added after a
     * space. Without a title the URI alone is used, and a null item passes an empty string to the
     * format.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty. The chain below joins
                // the parts present with ", " in the order album, artist, year.
                boolean hasalbum = (album != null && album.length() > 0);
                boolean hasartist = (artist != null && artist.length() > 0);
                boolean hasyear = (year != null && year.length() > 0);
                if (hasalbum || hasartist || hasyear) {
                    String metadata = title + " (";
                    if (hasalbum) {
                        metadata += album;
                        if (hasartist) metadata += ", " + artist;
                        if (hasyear) metadata += ", " + year;
                    } else if (hasartist) {
                        metadata += artist;
                        if (hasyear) metadata += ", " + year;
                    } else if (hasyear) metadata += year;

                    metadata += ")";
                    title = metadata;
                }

                text = title;
                // Only a shareable URI is added, with a space in front when text already exists,
                // for example "Song (Band) " followed by the URI.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for ringtones; type 1, 2 or 3 selects ringtone, notification or
     * alarm. The type and row go into pendingRequestCode and pendingItemIndex so a later
     * permission result can finish the job. Without storage permission, the code asks for it,
     * after a rationale if Android wants one. With the permission, setRingtone runs at once.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        // The permission request uses type as its request code, so onRequestPermissionsResult can
        // pick the ringtone kind from cases 1 to 3.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener, as showPermissionRationale
                                // passes it for both buttons. Only BUTTON_POSITIVE asks again; any
                                // other button clears the pending pair.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257193.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: ask directly. The pending fields set above stay in place
                // for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: act now and clear the pending pair. A type outside 1 to 3
            // does nothing but still clears it.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Radio257193_PlaylistManager to load the saved playlist file, accepting it only within
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads on to expandPlaylist. Callers pass
     * 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257193.PlaylistManager.action.LOAD", null, this, Radio257193_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257193_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the metadata result for item. It clears the task and pending markers at once, then on
     * mainHandler removes the progress dialog, fills the trackInfo fields and shows the info
     * dialog. Within this class it is reached from onPrepareDialog with ShoutcastInfo.empty() as
     * info.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        loadTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Radio257193.DIALOG_GETTING_TRACK_INFO);
                    // The empty marker is compared by reference, so only the instance returned by
                    // ShoutcastInfo.empty() takes the title-only branch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lf = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // With a song title, it goes two line breaks below the item title, for
                        // example "Station" then a blank line then "Artist - Song". An empty song
                        // title leaves the item title alone.
                        trackInfoTitle = (title.length() > 0 ? item.title + lf + lf + title : item.title);
                        // A nonzero status reads as online and zero as offline. The current,
                        // unique, peak and max listener counts and the bitrate follow, each on its
                        // own line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lf
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lf
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lf
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lf
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections and only title, stream details and description can
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top of the dialog, not at any earlier saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio257193.DIALOG_SHOW_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when url is non-null and differs from lastBadHtml. For example, url "x" with
     * lastBadHtml null gives true, and url equal to lastBadHtml gives false. onPrepareDialog uses
     * it to decide whether a live stream's info is fetched or shown empty at once.
     */
    private boolean isNewBadHtml(String url) {
        return !(url == null || url.equals(lastBadHtml));
    }

    /**
     * Shows a message with OK and Cancel. Both buttons call positive, which tells them apart by
     * its which argument. Dismissing by back or outside touch calls cancel instead.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dlg = builder
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, positive)
            .setNegativeButton(android.R.string.cancel, positive)
            .setOnCancelListener(cancel)
            .create();
        dlg.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while starting is true and the
     * service holds this activity's playlist, so a playing service on another list still leaves
     * play visible. The buttons are found lazily and skipped when the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean starting) {
        boolean mine = starting && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(mine ? View.GONE : View.VISIBLE);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(mine ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the mode to the activity's list, to the service's list (which may be the same object)
     * and to the "PLAYLIST_MODE" preference that getPlaylistMode reads first. commit() writes
     * synchronously. The toast appears only for a non-empty message, so the options-menu paths,
     * which pass null, stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) pl.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Updates the service, then the local list, then stores "REPEAT_MODE". The builders and
     * PlaylistManagerReceiver in this class set RepeatMode.OFF on new lists without reading this
     * key.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Null or empty messages are ignored. The single toast is created on first use with empty text
     * and reused after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First permission step for ringtones on API 23 and higher. It stores the type and row, then
     * explains why it needs the permission. OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult case 50 checks canWriteSettings again and
     * carries on to setRingtoneWithPermission, and any other choice clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanlevan.podcast"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The time view is found on first use. onStop does not clear timeView, so it keeps the first
     * view found.
     */
    private void setTimeText(String text) {
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Sets the tint of play, pause and stop and the text color of title and time. A color of -1
     * means take the text color of the toolbar theme. When that theme attribute is missing,
     * controlColor keeps its earlier value. controlColorAlt gets the theme's accent color, falling
     * back to controlColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbar_theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
                color = controlColor;
            }
        } else {
            controlColor = color;
        }
        controlColorAlt = controlColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(controlColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(controlColor);

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for the ringtone type that hasTelephony() holds. SetRingtoneService then
     * receives the item, folder and type. Each failure shows a long toast.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                // An invalid index gives a null track, which falls through to the "could not get
                // selected item" toast.
                track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras. SetRingtoneService replies with RINGTONE_SET or ERROR
                        // broadcasts, which SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text first so it survives a missing view, then writes it to the title view, which
     * is found on first use.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Starts row index on the bound service. The playlist index moves first, and the adapter must
     * return an item for that index. Nothing happens while audioService is null. The play action
     * goes through startService so the service keeps running past the binding. trackTitleView is
     * cleared because updatePlaybackUi sets the title only when that view is null. Without a
     * binding, the code binds with the same intent, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Always returns "radio_event", the lower-cased "Radio" plus the suffix.
     */
    private static String getEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Set in onCreate from R.id.recycler. Many methods call trackList.getAdapter() without a null
     * check, so the layout must contain that view.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Builds an empty playlist with the same path, source, modes and id as the direct build in
     * onCreate. It becomes the manager's current playlist, and an EXPAND request with the four
     * resource array ids asks the manager to fill and then save it. The spinner started here stops
     * on PLAYLIST_EXPANDED or on an ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257193.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257193_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257193/radio_playlist_964184_650123_257193";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257193_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257193_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257193_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257193_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257193_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257193_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The SAVE intent carries only the file name, so the list to save goes first to
     * Radio257193_PlaylistManager.setCurrentPlaylist. The two steps must stay in this order.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257193.PlaylistManager.action.SAVE", null, this, Radio257193_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257193_playlist.json");
        Radio257193_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // True when the cache service knows a file path for the name and that file exists.
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When servicePlaylist is not the activity's very list, the position is carried
                // over from the service. When it is, pl keeps its index as it is.
                if (!servicePlaylist.matches(playlist)) {
                    // Here the service holds another object. If isSamePlaylist also fails, the
                    // method returns early, leaving the service's own playlist, state and player
                    // type alone.
                    if (!servicePlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the one playing.
                    // Otherwise the playing item is found in pl, first by indexOf and then by URI.
                    // For example, service index 4 holding item A while B plays gives B's position
                    // in pl.
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if (activeIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            activeIndex = pl.indexOf(currentItem);
                            if (activeIndex == -1)
                                activeIndex = pl.indexOfUri(currentItem.uri);
                        } else {
                            activeIndex = -1;
                        }
                    }
                    // -1 or any other out-of-range result leaves pl's own current index unchanged.
                    if (pl.isValidIndex(activeIndex))
                        pl.setCurrentIndex(activeIndex);
                }
                // The service's player state is copied in both branches, whenever the service
                // already had a playlist.
                pl.playerState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    /**
     * Ids for the deprecated showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * mechanism. Id 2 is the info dialog and id 3 the progress dialog shown while metadata loads.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String PLAYLIST_FILE_NAME = "Radio257193_playlist.json";
    /**
     * -1 in pendingRequestCode and pendingItemIndex means no ringtone request waits for a
     * permission. onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * volatile makes writes visible across threads without locking. It is saved and restored under
     * the key "LastBad7Html", which must match in both places.
     */
    volatile String lastBadHtml;

    /**
     * A negative index, such as RecyclerView's NO_POSITION of -1, is ignored; any other index goes
     * to playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the row index, which onContextItemSelected reads back. The info entry
     * appears only when the row has an item. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257193_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Class names of the parent activities come from the R.array.activity_000_classes resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return appCheck.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request waits, the ringtone flow goes on to its
     * storage-permission step. Otherwise the pending pair is cleared. super always runs
     * afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts its current index, or 0 without
     * a playlist. Prev and next go through the service only when it holds this list; otherwise
     * only the local index moves and the rows redraw. Without a playlist, prev and next show an
     * error toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                        intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles on the stored mode from getPlaylistMode: SEQUENTIAL becomes SHUFFLE,
                    // and any other mode becomes SEQUENTIAL.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing
                    // playlist or a null mode counts as OFF, so the first tap moves to ONE_TRACK.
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
                    }
                    break;
            }
        }
    }

    /**
     * Each group id selects an action and the item id is the row index; an index of -1 or an
     * unknown group goes to super. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 14 and 15
     * play, 16 and 17 pause or stop the current row, 18 resets progress, 19 deletes the cache, 12
     * downloads, 13 cancels and 11 downloads, then plays.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // On API 23 and higher, writing system settings needs its own grant first;
                        // below 23, canWriteSettings is always true and the flow goes straight to
                        // the storage step.
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String text = buildListeningText(track);
                                // If the built text is empty, the app name is shared in the same
                                // "listening to" format.
                                if (text.length() == 0) text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the metadata task.
                            pendingItem = track;
                            showDialog(Radio257193.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service holds this list and the row is its
                        // current one; on other rows it does nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;
                        // Resetting progress for a track in the list the service holds rewinds
                        // playback first. For other tracks only the stored progress goes back to
                        // 0.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                            cleared = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                                cleared = true;
                            }
                        }
                        if (cleared) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Without a bound cache service, the request travels as a startService
                            // intent; with one, the call goes directly.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(track.uri);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Only downloadable, non-live items can be downloaded; other rows return
                        // true without doing anything.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                                intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(track.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Separate request codes from RequestCodes keep the two PendingIntents
                            // apart from each other and from earlier ones. PendingIntents that
                            // differ only in extras would otherwise resolve to the same instance.
                            int requestCode = RequestCodes.next();
                            Playlist cachingPlaylist = playlist;
                            String title = track.title;
                            // This play intent is not sent now. It carries the row index, player
                            // type 3, playlist id, manager action prefix, title, and a
                            // PendingIntent that reloads the playlist file. Wrapped in a
                            // PendingIntent, it goes to the cache service as the action for
                            // autoplay.
                            Intent intent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", index);
                            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                            if (cachingPlaylist != null) {
                                intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", cachingPlaylist.id);
                            }
                            intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257193_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio257193_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // If no PendingIntent comes back, the code shows an error toast
                            // instead of downloading.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                                } else {
                                    // Without a bound service, the same request goes as a DOWNLOAD
                                    // intent with AUTOPLAY true and the wrapped play intent
                                    // attached.
                                    intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all four receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257193_activity_title);
        // The control bar is inflated from a stub. View.NO_ID leaves the id from the
        // inflated layout in place, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The list must exist in audio_main; setHasFixedSize tells RecyclerView that item changes
        // do not resize the list itself.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // An appNameResId set earlier is kept; otherwise the app default is used.
        if (appNameResId == -1) appNameResId = AppUtils.getAppNameResId(this);

        boolean trackInfoPending = false;
        // Restores the track info dialog state and the refresh flags. A pending track info fetch
        // sets trackInfoPending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title shows at once, before the service binds.
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // start the autoplay row again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // With the manager idle, an expandable list loads from its file: max age 0 while track
        // info is pending or showing, otherwise 24 hours. A list that cannot expand is built right
        // here.
        if (!Radio257193_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257193_track_types, R.array.Radio257193_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist((trackInfoPending || showingTrackInfo) ? 0L : 86400000L);
            } else {
                // When isExpandable is false, the list is built here synchronously from the
                // same resource arrays. It gets the same name, id and modes that expandPlaylist
                // uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257193/radio_playlist_964184_650123_257193";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio257193_track_files, R.array.Radio257193_track_titles, R.array.Radio257193_track_descriptions, R.array.Radio257193_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // The list already exists, so the rows show at once instead of waiting for a
                // broadcast.
                refreshTrackList();
            }
        } else {
            // The manager is busy, so its broadcast will bring the list. After a recreation, the
            // restored flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257193_track_types, R.array.Radio257193_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio257193_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // Starting colors come from the toolbar theme; onToolbarSwatchReady can replace them
        // later.
        applyThemeColor(-1);
    }

    /**
     * Called once per id until removeDialog. The info dialog keeps its inflated view in
     * trackInfoView, and OK or cancel clears showingTrackInfo. Cancelling the progress dialog
     * cancels loadTask, and removing the dialog makes the next showDialog build a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog1) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressdlg = new ProgressDialog(this);
                dialog = progressdlg;
                progressdlg.setMessage(this.getString(R.string.getting_track_info));
                progressdlg.setIndeterminate(true);
                progressdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(Radio257193.DIALOG_GETTING_TRACK_INFO);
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
     * The share item is forced into the toolbar with its icon when showShareAction holds, and
     * removed otherwise. The refresh item stays only when refreshNeeded holds, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata fetch and drops the service reference. Unbinding itself happens in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text, unless it is empty or equals
     * R.string.no_track, and adds a shareable URI. Without a service track, it uses the playlist's
     * current item. Refresh saves the scroll position, then expands. The shuffle options leave
     * handled false, so super also gets them. The repeat options need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    // For example, now-playing "Song" becomes the listening_to text with "Song";
                    // the no_track placeholder becomes "", so the fallback below applies.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, title);
                    else
                        title = "";

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (title.length() > 0) title += " ";
                        title += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = buildListeningText(currentItem);
                    }
                }

                // With no track text at all, the app name is shared instead.
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position, player state and current row every time the activity leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section (artist, album, year, stream
     * details, description) shows its heading, divider and text only when its string is non-empty.
     * For the progress dialog, it starts the fetch for pendingItem, or posts the dialog's removal
     * if there is none.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }


                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout, when the
                            // ScrollView has a height to scroll within.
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                return;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams go to StreamInfoTask unless isNewBadHtml is false; then the
                        // dialog shows the title alone through ShoutcastInfo.empty().
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ResultListener listener = new Radio257193ResultListener(this, item);
                            StreamInfoTask downloader = new StreamInfoTask(listener);
                            loadTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            this.showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Radio257193TrackInfoCallback(this, item);
                        // Packaged assets are read from an AssetFileDescriptor; other items go by
                        // URI to RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            loadTask = assetTask;
                            try {
                                String url = item.uri;
                                String foldername = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder becomes a path prefix: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (foldername != null && !"".equals(foldername)) {
                                    url = foldername + "/" + url;
                                }
                                assetTask.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                // When the asset cannot be opened, the removal and the empty info
                                // are posted, so they run after this onPrepareDialog call has
                                // returned.
                                if (mainHandler != null) mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Radio257193.DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            loadTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(Radio257193.DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission; a grant runs
     * setRingtone on the stored row. Denial, or an empty result array, does nothing. The pending
     * pair is cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable list, the manager's saved status decides: EXPANDED expands again, and
     * SAVED reloads with a 24-hour max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257193_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset comes from the live dialog only while
     * it shows; otherwise the stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same list;
     * most service-driven UI updates check it first.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 on; earlier versions count as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Binds AudioService with the START action unless bound or binding. Each receiver is
     * registered only while its field is null, matching onStop, which unregisters and clears it.
     * The cache service is bound too, and updatePlaybackUi then redraws from whatever service
     * reference remains.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257193.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!cacheServiceBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * A list is saved only when it is expandable and the manager is not saving or expanding. The
     * sync task is cancelled, both services unbound and all four receivers unregistered. The
     * progress loop and blink stop, with the time view left visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257193_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // restarts the blink when the service is paused.
        if (timeView != null) timeView.removeCallbacks(progressRunnable);
        if (progressBar != null) progressBar.removeCallbacks(progressRunnable);
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }

        // Clearing these makes later updates look the views up again and makes updatePlaybackUi
        // set the title afresh.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    /**
     * With the menu item present, the spinner starts now and no request is kept. Without it,
     * refreshSpinning stays true so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        boolean spinnerPending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinnerPending = false;
        } else {
            spinnerPending = true;
        }
        refreshSpinning = spinnerPending;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * A background of -1 leaves the control bar's color alone. The text color goes to
     * applyThemeColor, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Acts only when the service holds this list. The title is written only when trackTitleView is
     * null, as after playTrack or onStop. The time shows the position, or "0:00" when the position
     * is -1 or there is no track. While playing, one progress loop is posted a second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (!isPlayingPlaylist()) return;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Starts the one-second progress loop while playing, replacing any loop
                    // already posted.
                    timeView.removeCallbacks(progressRunnable);
                    if (progressBar != null) progressBar.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // isPlaying serves as the starting flag, so pause shows only while the service
            // actually plays this list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Takes the first available of: the stored "PLAYLIST_MODE", the playlist's mode, the service's
     * mode, SEQUENTIAL. An unrecognised stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode order = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    order = audioService.getShuffleMode();
                } else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return order;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "listIndex" from this activity's own preferences (0 if absent) and scrolls the list
     * there.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) listLayoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index, which can be -1.
     */
    private void saveListState() {
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * Creates the adapter once and afterwards only swaps its playlist. With the service bound,
     * autoPlayTrack or startPlaybackPending may start playback. It starts only if the service is
     * stopped, or paused on another list, and autoPlayTrack is cleared either way. With neither
     * request, the method returns before startPlaybackPending is reset.
     */
    private void refreshTrackList() {
        if (trackList == null) return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257193));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different list.
                // A paused track of this same list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Takes the service from the binder's serviceRef, marks it bound and redraws. If the service
     * has no tracks, it gets this list. If it holds the same list, the activity adopts that object
     * so both share one instance. A waiting autoplay row, or row 0, then starts without the
     * stopped or paused check that refreshTrackList makes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused service on this list makes the time view blink at once.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            // Adopt the service's playlist when it is the same list, otherwise hand ours over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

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

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Keeps the bound cache service, points it at "audio_cache.dat" and passes it
     * "Radio257193_cache.dat" through requestMergeAndDelete. audioCacheService is used here
     * without a null check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio257193_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            bindingTask = null;
        }
    };

    /**
     * Ignores every broadcast unless the service holds this list. Preparing and Playing show pause
     * and stop the blink, Paused shows play and blinks, and Stopped resets time and progress and
     * blanks a real title. Any state change redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
                intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    case Stopped:
                        if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null) progressBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A title other than the no_track placeholder is blanked; the placeholder
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Text that arrives while stopped is
                // blanked unless the current title is the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every row shows its track's cache record, so any change redraws them all.
            if (trackList != null && trackList.getAdapter() != null) {
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current list with repeat OFF and the stored
     * shuffle mode. They sync it with the service, refresh the rows and hand it to the service
     * when it had no list or the same one. LOADED also saves and redraws; EXPANDED stops the
     * spinner, even when no list came back. NOT_LOADED falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list. For example, a service on this list before the load
                // still gets the new list.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistMode();
                Playlist pl = Radio257193_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.lanlevan.podcast.Radio257193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lanlevan.podcast.Radio257193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistMode();
                Playlist pl = Radio257193_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.lanlevan.podcast.Radio257193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanlevan.podcast.Radio257193.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every second it shows the service position on the seek bar, if present, and in the time
     * view, with "0:00" for -1. It posts itself again only while the service plays, so pausing or
     * stopping ends the loop. onStop removes it from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressRunnable, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. Paused states start it, and the
     * other states and onStop stop it and set the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Brings each row's cache record in line with the files on disk and with the player. The
     * activity field must be set before execute, since doInBackground uses it without a null
     * check. Each loop checks isCancelled, and onPostExecute redraws only when something changed
     * and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257193 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean wifiIsAvailable = false;
            boolean changedSomething = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                wifiIsAvailable = NetworkState.isWifi();

                if (activity.audioService != null) {
                    final boolean sameList =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside this list, current is AudioItem.empty(), so isCurrent compares each
                    // item with that marker.
                    final AudioItem current =
                            sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A saved record whose file is gone loses its saved flag. An
                                // unsaved DOWNLOADED record becomes saved if its file exists, or
                                // returns to NONE if not.
                                if (cacheItem.saved) {
                                    // A file counts as available only when the cache service's
                                    // path for it exists. Otherwise the saved flag is dropped.
                                    boolean fileAvailable = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changedSomething = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = activity.cachedFileExists(cacheItem.fileName);
                                        if (fileAvailable)
                                            activity.audioCacheService.setItemSaved(url, true);
                                        else
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        changedSomething = true;
                                    }
                                }
                                // state comes from the cacheItem read at the start of this pass,
                                // before the status updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // On Wi-Fi, queued downloadable non-live items start downloading.
                                // Otherwise PLAYING or STREAMING marks on rows other than the
                                // service's current one go back to STOPPED.
                                if (wifiIsAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.startDownload(item.uri);
                                        }
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!sameList || !isCurrent)) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changedSomething = true;
                                    }
                                }
                            }
                            // The current row's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. This applies even to rows the
                            // cache did not know.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changedSomething = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changedSomething = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run; no play marks change.
                    final int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    boolean fileAvailable = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changedSomething = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = activity.cachedFileExists(cacheItem.fileName);
                                        if (fileAvailable)
                                            activity.audioCacheService.setItemSaved(url, true);
                                        else
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        changedSomething = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changedSomething;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so this cast matches what it returns.
            boolean changedSomething = (Boolean)result;
            if (!isCancelled() && changedSomething) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
