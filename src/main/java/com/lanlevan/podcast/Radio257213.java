/*
 * An Android screen that lists a radio playlist in a RecyclerView under a bar of play, pause and
 * stop controls, and drives playback through a bound AudioService by sending it action intents.
 * The playlist either comes straight from resource arrays or, when those arrays mark it as
 * expandable, is loaded, expanded and saved as "Radio257213_playlist.json" by the
 * Radio257213_PlaylistManager service, whose answers come back as local broadcasts. Each start
 * binds AudioService and AudioCacheService and registers four local receivers, and each stop
 * unbinds, unregisters and saves the playlist again. The playlist field is handed to the service
 * only when the service has none or holds the same list, and isPlayingThisPlaylist gates most UI
 * updates. Long-pressing a row offers track info, sharing and setting a track as a system sound;
 * track info shows progress dialog 3 while a task reads metadata, then info dialog 2.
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
import android.media.MediaMetadataRetriever;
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
 * Acts as its own listener three ways: control button clicks arrive in onClick, row taps in
 * onItemClick, and row long-presses in onCreateItemContextMenu, whose entries come back through
 * onContextItemSelected.
 */
public class Radio257213 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	///////////////
	// VARIABLES //
	///////////////
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledFlag = true;
    /**
     * Resource id of the app name, used for the fallback share text and in error toasts.
     */
    int appNameResId = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * the no_track string.
     */
    private String statusText;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Sound request being set up: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles as the
	 * runtime-permission request code, so onRequestPermissionsResult can turn it back into a
	 * RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist row position of the track to set. The caller passes the row as the
	 * second argument. -1 means nothing is pending.
	 */
	private int pendingTrackPosition = -1;
    private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Initial tint until applyThemeColor, called from onCreate, replaces it; it colours the
	 * controls, the title and the time text.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set by the connection callback; serviceBindRequested stops onStart from
	 * binding twice before that callback arrives. onStop clears both so the next start binds
	 * again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate both the entries added to the row context menu and the matching actions in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady
     * remembers a spinner request made before that menu item existed. Both are saved in the
     * instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
    private boolean audioCacheServiceBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private CacheBinding cacheHelper;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * chooses between loading and building from resources, and turns on saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Row to play once the service is ready, taken from the launch intent extra "AutoPlayTrack";
     * -1 means none. Whichever of onServiceConnected and refreshPlaylistView sees it first with a
     * service and a playlist consumes it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks for row 0 to be played once the service is ready; a pending autoPlayTrackIndex wins
     * over it.
     */
    private boolean playFirstOnConnect;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    /**
     * Flipped on each blink tick. It starts false, so the first tick hides the time and the second
     * shows it again.
     */
    private boolean blinkVisible = false;
	/**
	 * Blinks the elapsed time while paused: started on the Paused state and after a reconnect to a
	 * paused service, and stopped, with the view forced VISIBLE, on Playing, Preparing, Stopped
	 * and in onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * One tick of the once-a-second progress loop: it reads the service position into the seek bar
	 * and time text, then posts itself again one second later only while the service still plays,
	 * so the loop ends on its own after a pause or stop. It posts on the seek bar when there is
	 * one, otherwise on the time view; onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override 
		public void run() {
			String result;
			int position;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					// A position of -1 means the service has none, and the text then shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						result = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(position);
						result = "0:00";
					}
					setCurrentTimeText(result);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
				else {
					position = audioService.getPosition();
					if (position != -1) {
						result = TimeFormatter.format(position);
					}
					else {
						result = "0:00";
					}
					setCurrentTimeText(result);
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Built while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection playServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // We've bound to AudioService, cast the IBinder and get the service instance
	    	ServiceBinder binder = (ServiceBinder) service;
	        // The binder only yields the service through serviceRef.get(), so audioService can
	        // still be null here and every use below checks for it.
	        audioService = (AudioService) binder.serviceRef.get();
	        serviceBound = true;
	        updateNowPlayingUi();
	        if (audioService != null) {
				// A service paused on this playlist when the activity reconnects restarts the
				// blinking it showed before onStop.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
	        }
	        // The service keeps a playlist that differs from this one untouched, so a station
	        // playing from elsewhere keeps playing. Player type 3 is the value this screen sends
	        // on every call to the service.
	        if (playlist != null && audioService != null) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	// make sure we update the service if there is no playlist or if the playlist has changed
	        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 3;
					audioService.setAutoStart(false);
	        	}
	        	else {
		        	// Adopting the service's instance keeps the rows and the current index in step
		        	// with what actually plays.
		        	if (playlist.isSamePlaylist(servicePlaylist)) {
		        		// adopt the service's playlist
		        		playlist = servicePlaylist;
		        		audioService.playerType = 3;
						audioService.setAutoStart(false);
		        		// The adapter can still be null when the playlist manager has not
		        		// delivered a playlist yet.
		        		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.setPlaylist(servicePlaylist);
		        		}
		        	}
	        	}
	        	// Consumed here so refreshPlaylistView does not start the same track again.
	        	if (autoPlayTrackIndex >= 0) {
	        		playTrack(autoPlayTrackIndex);
	        		autoPlayTrackIndex = -1;
	        		playFirstOnConnect = false;
	        	}
	        	else if (playFirstOnConnect) {
	        		playTrack(0);
	        		playFirstOnConnect = false;
	        	}
	        }        
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	serviceBound = false;
	    }
	};
	/**
	 * Once bound, the cache service is switched to the shared "audio_cache.dat" and asked to fold
	 * this screen's own "Radio257213_cache.dat" into it and delete that file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheServiceBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio257213_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheServiceBound = false;
			cacheHelper = null;
		}
	};
	/**
	 * A stream uri that isNewHtml rejects: while it equals this value, stream info lookups are
	 * skipped. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Text shown by track info dialog 2; the showTrackInfo methods fill it, onPrepareDialog reads
	 * it, and it survives re-creation through the saved state.
	 */
	String trackInfoTitle,
	trackInfoAlbum, 
	trackInfoArtist, 
	trackInfoYear,
	trackInfoShoutcast,
	trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, saved while the dialog shows and
     * re-applied after its text is set.
     */
    int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Row whose info is being fetched; it is non-null only while progress dialog 3 is pending, and
	 * it is saved as a Parcelable so the lookup restarts after re-creation.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Raw MetadataTask reference, so each execute call below passes a typed array.
	 */
	MetadataTask trackInfoTask;
	/**
	 * True from the moment dialog 2 is shown until the user presses OK or cancels it.
	 */
	boolean showingTrackInfo;

	////////////////
	// OVERRIDDEN //
	////////////////
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257213_activity_title);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        // The parent screen counts as reachable only when the shared checker accepts this activity
        // for "material".
        return navigationChecker.isReachable(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	@Override
	public void onClick(View view) {
        // Returns at once on a null view.
        if (view == null) {
		    return;
        }
		int id = view.getId();
        if (id == R.id.play) {
            // Play always hands the activity's playlist to the service first, so tapping play
            // takes over a service that was playing another list. The track index defaults to 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int selectedIndex = 0;
                if (playlist != null) {
                    selectedIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", selectedIndex);
                playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop are plain service intents and do nothing before the service is bound.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
		else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist it moves the track itself. Otherwise only the
            // local cursor moves and the rows are redrawn, and nothing starts playing.
            if (audioService != null && isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
        }
        else if (id == R.id.next) {
            if (audioService != null && isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
        }
		else if (id == R.id.indicator_shuffle) {
			// getPlaybackMode reads the saved preference first, so the toggle flips the mode the
			// user last chose: SEQUENTIAL goes to SHUFFLE, anything else to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaybackMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
			// current mode counts as OFF, so the first tap turns on ONE_TRACK.
			Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu adds each entry with the playlist position as item id and the action
        // as group id. So itemPosition is a row index and groupId picks the action.
        int itemPosition = item.getItemId();
        // An item id of -1 cannot be a row position, so the menu item goes to the superclass.
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent serviceIntent;
        AudioItem audioItem;
        PendingIntent autoplayIntent, playlistLoadIntent;
        // Group ids used as actions: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
        // 11 download and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
        // stop, 18 reset progress, 19 delete from cache.
        switch(groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // Setting a system sound takes two grants in order: first write access to
                    // system settings, checked here, then storage access, checked by
                    // checkPermissionAndSetSound. Without the first, the user is sent to the
                    // settings screen and the flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        this.checkPermissionAndSetSound(1, itemPosition);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemPosition);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        this.checkPermissionAndSetSound(2, itemPosition);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemPosition);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        this.checkPermissionAndSetSound(3, itemPosition);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemPosition);
                    }

                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        // Shares the long-pressed row, not the track that is playing.
                        AudioItem sharedItem = playlist.getItem(itemPosition);
                        if (sharedItem != null) {
                            String nowPlaying = buildNowPlayingText(sharedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemPosition);
                    // Only downloadable items that are not live streams can be fetched.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Every RequestCodes.next() call gives a new code, so the play
                        // PendingIntent and the load PendingIntent below do not share a request
                        // code.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257213_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that loads
                        // "Radio257213_playlist.json", along with the playlist id and the
                        // manager's action prefix.
                        Intent loadIntent = Radio257213_PlaylistManager.createLoadIntent(this, "Radio257213_playlist.json");
                        playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                        // The play intent is wrapped as a PendingIntent and handed over with the
                        // download, with autoplay set true, so playback can begin once the file
                        // arrives.
                        autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts the service with the same uri, autoplay flag
                            // and PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                serviceIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                audioItem = this.playlist != null? this.playlist.getItem(itemPosition) : null;
                // Same checks as download and play, but the request carries no autoplay.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(audioItem.uri);
                    }
                    else {
                        serviceIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);
                    }

                }

                break;
            }
            case 13: {
                // Cancelling a download works only while the cache service is bound. There is no
                // intent fallback here.
                if (this.playlist != null && audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemPosition);
                    if (audioItem != null) {
                       this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }
            case 14:
            case 15: {
                playTrack(itemPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only when the long-pressed row is the service's current
                    // track on this same playlist.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemPosition)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }

                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemPosition)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }

                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean hasChanged = false;
                    // On the playing row the service position is reset as well; on any other row
                    // only the cached progress is set to 0, and only when the cache service is
                    // bound. Rows are redrawn only when something changed.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemPosition)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemPosition), 0);
                        }
                        hasChanged = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemPosition), 0);
                        hasChanged = true;
                    }

                    if (hasChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 19: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                           // Deletes the cached copy directly, or through a DELETE intent when the
                           // cache service is not bound.
                           this.audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            serviceIntent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
                            this.startService(serviceIntent);
                        }
                    }
                }

                break;
            }
            case 6: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        // showDialog(3) leads to onPrepareDialog, which starts the metadata task
                        // for this item.
                        this.gettingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
	    // The share action is pinned to the toolbar with its own icon; when it is disabled, the
	    // item is removed from the menu.
	    if (this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
	    else {
	    	menu.removeItem(R.id.share);
	    }
        // The refresh item exists only for expandable playlists. A spinner asked for before the
        // menu was built starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	    	case R.id.refresh:
                {
                    this.saveScrollPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
	    	case R.id.stop:
	    		if (audioService != null) {
	                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(stopIntent);
	    		}
	    		handled = true;
	    		break;
            case R.id.share:
                {
                    // Share text in order of preference: the service's now-playing text plus the
                    // shareable uri of its current item; otherwise the local current row;
                    // otherwise "listening to" with the app name.
                    String nowPlaying = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as a title.
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri()) {
                            if (nowPlaying.length() > 0) nowPlaying += " ";
                            nowPlaying += currentItem.uri;
                        }
                    }
                    else if (playlist != null) {
                        // An index of -1 means no current row, so the text stays empty and the
                        // app-name fallback applies.
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
			// The shuffle entries leave handled false, so the result returned comes from the
			// superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                // This entry shows only the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
			case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
	    }
	    return handled || super.onOptionsItemSelected(item);
	}
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. The header falls back to a generic title when the row has no
        // item, and the track info entry is added only when it has one.
        if (this.playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    	    } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
            // The ringtone entry also needs a phone-capable device; hasPhoneService counts a
            // missing telephony service as one.
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
    	}
    }
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	///////////////////////
	// LIFECYCLE METHODS //
	///////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Order matters: the controls stub is inflated before the buttons are looked up, and the
	    // recycler gets its layout manager before any playlist can reach refreshPlaylistView.
	    super.onCreate(savedInstanceState);
		// get an instance of the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Radio257213_activity_title);
        // The controls live in a ViewStub that is filled with radio_controls; a failed inflate
        // hides the stub.
        ViewStub playbackControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (playbackControlsView != null) {
            playbackControlsView.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id set in the inflated layout instead of replacing it.
            playbackControlsView.setInflatedId(View.NO_ID);
            View inflatedControls = playbackControlsView.inflate();
            if (inflatedControls == null) {
                playbackControlsView.setVisibility(View.GONE);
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
        // Fixed size tells RecyclerView that item changes never resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appNameResId is resolved only once; -1 means not resolved yet.
        if (this.appNameResId == -1) {
    	    this.appNameResId = AppUtils.getAppNameResId(this);
    	}
		// True when a track info lookup was pending at save time, so the playlist is loaded with
		// no age allowance to resume it.
		boolean fromSavedState = false;
    	if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		// The key spelling must match the one written in onSaveInstanceState.
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                fromSavedState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line even before the service reconnects.
            if (this.statusText != null) this.setTrackTitle(statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, never on re-creation, so rotating the screen
        // does not restart the track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }        
		this.playFirstOnConnect = false;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON and
        // arrives later via PlaylistManagerReceiver; a plain one is built here from the resource
        // arrays and shown at once.
        if (!Radio257213_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257213_track_types, R.array.Radio257213_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the age passed to the manager.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || fromSavedState) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Built with the same path, source, repeat OFF and saved shuffle mode as
                // expandPlaylist uses, so the playlists compare alike.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257213/radio_playlist_964184_650123_257213";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio257213_track_files,
                        R.array.Radio257213_track_titles, R.array.Radio257213_track_descriptions,
                        R.array.Radio257213_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy, so the flags are recomputed only on a fresh launch, the
            // spinner is shown if it is expanding, and the playlist arrives through the receiver.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257213_track_types, R.array.Radio257213_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Radio257213_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor for the toolbar theme's text colour.
        this.applyThemeColor(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the indeterminate progress shown while metadata loads; dialog 2 is the track
		// info view.
		Dialog dialog;
		switch (id) {
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// handler onCancel so task gets cancelled
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the task and removes dialog 3, so the next
						// showDialog(3) builds a fresh one and onPrepareDialog starts a new
						// lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
                            gettingTrackInfoItem = null;
							Radio257213.this.removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			case 2:
		 		LayoutInflater factory = LayoutInflater.from(this);
		        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
		        // can read its scroll.
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
		        dialog = new android.support.v7.app.AlertDialog.Builder(this).
	    			setCancelable(true).
	    			setView(trackInfoView).
	    			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						/**
						 * This method will be invoked when a button in the dialog is clicked.
						 * 
						 * @param dialog the dialog that received the click
						 * @param which the button that was clicked (ex.
						 *            {@link DialogInterface#BUTTON_POSITIVE}) or the position of
						 *            the item clicked
						 */
						@Override
						public void onClick(DialogInterface dialog, int which) {
				    		showingTrackInfo = false;
						}
					}).
	    			setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
				    		showingTrackInfo = false;
						}
					}).
	    			create();
		        break;
	        default:
	        	dialog = super.onCreateDialog(id);
	        	break;
		}
	    return dialog;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    // Fills the info dialog: the title falls back to track_has_no_title, and every other
	    // section (heading, divider line and text) is hidden entirely when its value is null or
	    // empty.
	    if (id == 2 && showingTrackInfo && trackInfoView != null) {
	        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	        if (textView != null) {
		        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		        	textView.setText(trackInfoTitle);		        	
		        }
		        else {
		        	textView.setText(getString(R.string.track_has_no_title));
		        }
	        }
	        
	        View sepLineLayout = trackInfoView.findViewById(R.id.artist_heading);
	        View sepLineStroke = trackInfoView.findViewById(R.id.artist_line);
	        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        if (sepLineLayout != null) sepLineLayout.setVisibility(View.VISIBLE);
		        if (sepLineStroke != null) sepLineStroke.setVisibility(View.VISIBLE);
		        if (textView != null) {
		        	textView.setText(trackInfoArtist);
		        	textView.setVisibility(View.VISIBLE);
		        }
	        }
	        else {
		        if (sepLineLayout != null) sepLineLayout.setVisibility(View.GONE);
		        if (sepLineStroke != null) sepLineStroke.setVisibility(View.GONE);
		        if (textView != null) textView.setVisibility(View.GONE);	        	
	        }
	        
	        sepLineLayout = trackInfoView.findViewById(R.id.album_heading);
	        sepLineStroke = trackInfoView.findViewById(R.id.album_line);
	        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        if (sepLineLayout != null) sepLineLayout.setVisibility(View.VISIBLE);
		        if (sepLineStroke != null) sepLineStroke.setVisibility(View.VISIBLE);
		        if (textView != null) {
		        	textView.setText(trackInfoAlbum);
		        	textView.setVisibility(View.VISIBLE);
		        }
	        }
	        else {
		        if (sepLineLayout != null) sepLineLayout.setVisibility(View.GONE);
		        if (sepLineStroke != null) sepLineStroke.setVisibility(View.GONE);
		        if (textView != null) textView.setVisibility(View.GONE);	        	
	        }
	        
	        sepLineLayout = trackInfoView.findViewById(R.id.year_heading);
	        sepLineStroke = trackInfoView.findViewById(R.id.year_line);
	        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
	        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        if (sepLineLayout != null) sepLineLayout.setVisibility(View.VISIBLE);
		        if (sepLineStroke != null) sepLineStroke.setVisibility(View.VISIBLE);
		        if (textView != null) {
		        	textView.setText(trackInfoYear);
		        	textView.setVisibility(View.VISIBLE);
		        }
	        }
	        else {
		        if (sepLineLayout != null) sepLineLayout.setVisibility(View.GONE);
		        if (sepLineStroke != null) sepLineStroke.setVisibility(View.GONE);
		        if (textView != null) textView.setVisibility(View.GONE);	        	
	        }

	        sepLineLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
	        sepLineStroke = trackInfoView.findViewById(R.id.shoutcast_line);
	        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            if (sepLineLayout != null) sepLineLayout.setVisibility(View.VISIBLE);
	            if (sepLineStroke != null) sepLineStroke.setVisibility(View.VISIBLE);
	            if (textView != null) {
		            textView.setText(trackInfoShoutcast);
		            textView.setVisibility(View.VISIBLE);
	            }
	        }
	        else {
		        if (sepLineLayout != null) sepLineLayout.setVisibility(View.GONE);
		        if (sepLineStroke != null) sepLineStroke.setVisibility(View.GONE);
		        if (textView != null) textView.setVisibility(View.GONE);	        	
	        }
	        
	        sepLineLayout = trackInfoView.findViewById(R.id.description_heading);
	        sepLineStroke = trackInfoView.findViewById(R.id.description_line);
	        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
	        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        if (sepLineLayout != null) sepLineLayout.setVisibility(View.VISIBLE);
		        if (sepLineStroke != null) sepLineStroke.setVisibility(View.VISIBLE);
		        if (textView != null) {
		        	textView.setText(trackInfoDescription);
		        	textView.setVisibility(View.VISIBLE);
		        	// scroll after the dialog text has been set
			        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			        if (scrollView != null) {
			        	// Posted so the scroll applies after the new text has been laid out.
			        	scrollView.post(new Runnable() { 
			        	    public void run() { 
			        	    	scrollView.scrollTo(0, trackInfoScrollY); 
			        	    } 
			        	});
			        }
		        }
	        }
	        else {
		        if (sepLineLayout != null) sepLineLayout.setVisibility(View.GONE);
		        if (sepLineStroke != null) sepLineStroke.setVisibility(View.GONE);
		        if (textView != null) textView.setVisibility(View.GONE);	        	
	        }
	    }
	    else if (id == 3 && gettingTrackInfoItem != null) {
	    	final AudioItem audioItem = gettingTrackInfoItem;
	    	if (audioItem.type.isLiveStream()) {
	    	    if (isNewHtml(audioItem.uri)) {
		    		gettingTrackInfoItem = audioItem;
			    	StreamInfoTask.ResultListener listener = new Radio257213ResultListener(this, audioItem);
	    			trackInfoTask = new StreamInfoTask(listener);
	    			// A String array, as the task reads it: through the raw trackInfoTask a lone
	    			// uri would arrive in an Object array.
	    			trackInfoTask.execute(new String[]{audioItem.uri});
	    	    }
	    	    else {
	    	    	showTrackInfo(audioItem, ShoutcastInfo.empty());				
	    	    }
	        }
	        else {
	        	gettingTrackInfoItem = audioItem;
	        	TrackInfoCallback listener = new Radio257213TrackInfoCallback(this, audioItem);
		        if (audioItem.isAsset()) {
	        		trackInfoTask = new AssetInfoTask(listener);
		        	try {
			        	String srcPath = audioItem.uri;
		        		String baseFolder = playlist != null ? playlist.folder : null;
		        		// Asset paths are relative to the playlist folder; for example folder
		        		// "music" and uri "a.mp3" open "music/a.mp3".
		        		if (baseFolder != null && !"".equals(baseFolder)) {
			        		srcPath = baseFolder + "/" + srcPath;
		        		}
		        		AssetFileDescriptor fd = getAssets().openFd(srcPath);
						trackInfoTask.execute(new AssetFileDescriptor[]{fd});
					}
					catch (IOException e) {
						// If the asset cannot be opened, the pending state is cleared, and
						// removing dialog 3 and showing the error toast are posted to run after
						// the current dialog call returns.
						e.printStackTrace();
			    		trackInfoTask = null;
                        gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Radio257213.this.removeDialog(3);
									Toast.makeText(Radio257213.this, getString(R.string.error_could_not_regain_access, audioItem.title, AppUtils.getAppName(Radio257213.this, Radio257213.this.appNameResId)), Toast.LENGTH_LONG).show();
								}
							});
						}
					}		        	
		        }
		        else {
	        		trackInfoTask = new RemoteInfoTask(listener);        		
	        		trackInfoTask.execute(new String[]{audioItem.uri});
		        }
	        }
	    }
	    else if (id == 3) {
	        if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// nothing to look up, so drop the progress dialog
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
						}
						gettingTrackInfoItem = null;
						Radio257213.this.removeDialog(3);
					}
	    		});
	        }
	    }
	}
	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so it is restored when refreshPlaylistView
		// next runs.
		this.saveScrollPosition();
	    this.retainingInstance = false;
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    // Marks that a configuration change is keeping this instance; onPause clears the flag.
	    this.retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  	// save the state of the track info dialog
	    super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
    		savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
	    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
	    // The scroll is read only while the info dialog shows; otherwise no value is written and
	    // onCreate falls back to 0.
	    if (showingTrackInfo && trackInfoView != null) {
	        final View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	// update the trackInfoScrollY for restoration
	        	trackInfoScrollY = scrollView.getScrollY();
	    		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
	    }
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	    // not used
	}
	@Override
	protected void onRestart() {
	    super.onRestart();
        // When the user comes back to an expandable playlist: an EXPANDED status expands again, a
        // SAVED status reloads the file with the 24-hour age, and other statuses do nothing.
        if (this.playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio257213_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); //24 hours
            }
        }
	}
	@Override
	public void onStart() {		
        super.onStart();
    	playerMode = PodcastPreferences.getPlayerType(this);
        // if we're binding for the first time, automatically start AudioService
		Intent intent;
	    // Binds only once per start cycle; onServiceConnected then completes the hand-over.
	    if (!this.serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
            intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
	        bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
	    }
	    // Each receiver is registered only when its field is null, and onStop unregisters it and
	    // nulls the field, so each start cycle registers one of each.
	    if (audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanlevan.podcast.broadcast.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
	    }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
        // show; the cache's broadcasts redraw the rows.
        if (!this.audioCacheServiceBound) {
            bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // audioService keeps its reference across onStop, so the UI can refresh here before the
        // new connection arrives.
        this.updateNowPlayingUi();
	}
	@Override
	public void onStop() {
		super.onStop();
        // Saves the expandable playlist unless the manager is already saving or expanding it.
        if (this.playlistIsExpandable && !Radio257213_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
        // Unbinding the play connection does not stop playback that was started with startService.
        if (this.serviceBound) {
            // Detach our existing connection.
            unbindService(playServiceConnection);
            this.serviceBound = false;
		    this.serviceBindRequested = false;
        }
        if (this.audioCacheServiceBound) {
            unbindService(cacheServiceConnection);
            this.audioCacheServiceBound = false;
        }
        if (this.audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress loop stops here; updateNowPlayingUi posts it again on the next start.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // The blinking stops; onServiceConnected starts it again after a restart while paused.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // These views are nulled so they are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
	}
	@Override
	public void onDestroy() {
        // Any running metadata task is cancelled, since its callbacks would post to a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The request code says which sound was asked for, and pendingTrackPosition says which
		// row. Both pending fields are cleared afterwards, whether or not permission was granted.
		switch (requestCode) {
			case 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// pendingTrackPosition is the row position saved by checkPermissionAndSetSound.
					// The RingtoneManager type comes from the request code.
					setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		this.pendingRequestCode = -1;
		this.pendingTrackPosition = -1;
	}
    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int secondaryColor) {
		// A swatch of -1 means none: the controls background is tinted only when a swatch is
		// given, while the tint colours are always re-applied from secondaryColor.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			// only need to apply to controls if set
			LinearLayout playbackControlsView = (LinearLayout) this.findViewById(R.id.music_controls);
			if (playbackControlsView != null) {
				playbackControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(secondaryColor);
	}

	///////////////////////
	// RECEIVERS & TASKS //
	///////////////////////
	public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every service broadcast is ignored while the service plays another playlist, so this
         * screen does not mirror a different list's playback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
            if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action)) {
            	String state = intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
        		intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
        		
        		// valueOf throws when the state name is missing or unknown.
        		AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState) {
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
					// Preparing shows the new title, shows pause, stops any blink and zeroes the
					// bar and the time.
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
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// The seek bar is looked up again here because onStop nulls it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// A stopped player clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
    			// Rows are redrawn on every state change so the per-row play markers follow the
    			// service.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
            }
        	else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action)) {
        		// handle position changed updates here
            	if (seekBar != null) {
            		// The seek position goes to both the bar and the time text; it defaults to 0
            		// when the extra is missing.
            		int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(pos);
               		setCurrentTimeText(TimeFormatter.format(pos));    		
            	}
            	else {
            		int pos = intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
            		setCurrentTimeText(TimeFormatter.format(pos));
            	}
        	}
        	else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; new text arriving while the player is
				// stopped and a real title is shown clears the line to "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null && audioService.getState() ==
						AudioService.PlayerState.Stopped && statusText != null &&
						!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
        	}
        	else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action)) {
        		// not yet used
        	}
        	else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action)) {
        		// Service errors replace the title line; a null message is ignored.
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
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		// not used
        	}
        	else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action)) {
        		// not used
        	}
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the old list: the
                // service gets the new list only if it had none or held this same one.
                boolean handToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // Whatever the manager loaded gets repeat forced to OFF and shuffle from the saved
                // preference before it is shown and saved again.
                Playlist newPlaylist = Radio257213_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if (("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if (("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {

            }
            else if (("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same hand-over rule as a load; an expand also stops the spinner, even when no
                // playlist was produced.
                boolean handToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio257213_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if (("com.lanlevan.podcast.Radio257213.PlaylistManager.broadcast.ERROR").equals(action)) {
                // The status extra is read under the generic PlaylistManager prefix; only
                // ERROR_EXPANDING stops the spinner.
                String errorStatusString = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
                if (errorStatusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
	/**
	 * Background pass that reconciles each row's cache record with the files on disk and with the
	 * player, returning a Boolean for whether anything changed. Raw AsyncTask, so the result comes
	 * back as an Object.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257213 owner;

		@Override
		protected Object doInBackground(Object[] args) {
			boolean hasChanged = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Checked once per run, so queued downloads resume only if a connection was
				// present when the pass began.
				boolean isDownloadingAllowed = NetworkState.isConnected();
	        	if (owner.audioService != null) {
		    		boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty(), and
					// isCurrentItem is only ever used together with isSamePlaylist below.
					AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int cnt = owner.playlist.size();
					for (int i = 0; i < cnt; i++) {
						if (isCancelled()) break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (owner.audioCacheService.isCached(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								 // A record marked in cache is unmarked when its file is gone or
								 // has no name.
								 if (cacheItem.saved) {
									// check that the cached file still exists
									boolean isItemInCache = owner.audioCacheService != null && cacheItem.fileName != null &&
				                            cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (!isItemInCache) {
										hasChanged = true;
										owner.audioCacheService.setItemSaved(url, false);
									}
								}
								else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
									// check that the cached file still exists
									boolean isItemInCache = owner.audioCacheService != null && cacheItem.fileName != null &&
				                            cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (isItemInCache) {
										owner.audioCacheService.setItemSaved(url, true);
									}
									else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									hasChanged = true;
								}
							 	CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are resubmitted only while
								// NetworkState.isConnected() allows it, and only for remote,
								// non-live rows.
								if (isDownloadingAllowed && CacheItem.CacheState.QUEUED == state) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri);
									}
								}
								// reset playing and streaming states of all but the current track
								else if (CacheItem.CacheState.PLAYING == state || CacheItem.CacheState.STREAMING == state) {
									if (!isSamePlaylist ||	!isCurrentItem) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										hasChanged = true;
									}
								}
							}
							// mirror the player's state onto the current track
							if (isSamePlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									hasChanged = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									hasChanged = true;
								}
							}
						}
					}
				}
	        	else {
					int cnt = owner.playlist.size();
					for (int i = 0; i < cnt; i++) {
						if (isCancelled()) break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.audioCacheService.isCached(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								if (cacheItem.saved) {
									boolean isItemInCache = owner.audioCacheService != null && cacheItem.fileName != null &&
				                            cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (!isItemInCache) {
										owner.audioCacheService.setItemSaved(url, false);
										hasChanged = true;
									}
								}
								else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
									// check that the cached file still exists
									boolean isItemInCache = owner.audioCacheService != null && cacheItem.fileName != null &&
				                            cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (isItemInCache) {
										owner.audioCacheService.setItemSaved(url, true);
									}
									else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									hasChanged = true;
								}
							}
						}
					}
	        	}
			}

			return hasChanged;
		}
		@Override
		protected final void onPostExecute(Object result) {
			boolean hasChanged;
			if (result == null) {
				hasChanged = false;
			}
			else {
				hasChanged = ((Boolean) result).booleanValue();
			}
			if (!isCancelled() && hasChanged) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override
        protected void onCancelled() {
        }
	}

	/**
	 * Clears the task and the pending item at once, then posts the UI work to the main-thread
	 * handler. A real ShoutcastInfo adds the song title after two line separators and a status and
	 * listener block; otherwise only the item title is shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // remove the metadata retriever task
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (Radio257213.this.handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
			        String newline = System.getProperty("line.separator");
			        // Compared by reference against the shared empty instance.
			        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			        	if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
			        	}
			        	else {
			    			trackInfoTitle = audioItem.title;
			        	}
			        	// Any non-zero status reads as online.
			        	String online = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			    		trackInfoShoutcast = online + newline +
							getString(R.string.metadata_current_listeners, (shoutcastInfo.currentListeners), (shoutcastInfo.uniqueListeners)) + newline +
							getString(R.string.metadata_peak_listeners, (shoutcastInfo.peakListeners)) + newline +
							getString(R.string.metadata_max_listeners, (shoutcastInfo.maxListeners)) + newline +
							getString(R.string.metadata_bitrate, (shoutcastInfo.bitrate));
			    		trackInfoArtist = "";
			    		trackInfoAlbum = "";
			    		trackInfoYear = "";
			        }
			        // handle HTTP stream
			        else {
			        	trackInfoTitle = audioItem.title;
			    		trackInfoShoutcast = "";
			    		trackInfoArtist = "";
			    		trackInfoAlbum = "";
			    		trackInfoYear = "";
			        }
			        trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					Radio257213.this.showingTrackInfo = true;
		    		Radio257213.this.showDialog(2);
		    		isNewHtml(audioItem.uri);			
				}
			});
		}
	}
	/**
	 * Turns retriever metadata into dialog text. Duration decides success: Integer.parseInt throws
	 * NumberFormatException on a null or non-numeric value, which gives duration_unknown and
	 * leaves artist, album and year empty, while the slot below the title then shows the uri.
	 */
	void showTrackInfo(final AudioItem audioItem, final MediaMetadataRetriever metadata) {
		// clear the current metadata task
        trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (Radio257213.this.handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
			        String duration;
			        boolean success = false;
			        if (metadata != null) {
			        	try {
			        		int dur = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			        		duration = TimeFormatter.format(dur);
			        		success = true;
			        	}
			        	catch (NumberFormatException ex) {
			        		duration = getString(R.string.metadata_duration_unknown);
			        	}
			        	trackInfoTitle = audioItem.title;
			        	// Year shows only when positive; a missing year gives 0, which leaves the
			        	// year text empty.
			        	int year = 
			        		success ? (metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) != null ? Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)) : 0) : 0;
			            // Artist falls back to the album artist, then to empty.
			            trackInfoArtist = 
			            	success ? (metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : 
			            		(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST) != null ? metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST) : "")) : "";
			            trackInfoAlbum = 
			            	success ? (metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) != null ? metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) : "") : "";
			            trackInfoYear = success ? (year > 0 ? getString(R.string.metadata_year, (year)) : "") : "";
			    		if (success) {
			    			trackInfoShoutcast = getString(R.string.metadata_duration, duration);
			    		}
			    		else {
			    			trackInfoShoutcast = getString(R.string.metadata_locator, audioItem.uri);
			    		}
			        }
			        else {
			            // Without a retriever, the title line shows the uri and the other fields
			            // stay empty.
			            trackInfoTitle = getString(R.string.metadata_locator, audioItem.uri);
			    		trackInfoShoutcast = getString(R.string.metadata_locator, "");
			    		trackInfoArtist = "";
			    		trackInfoAlbum = "";
			    		trackInfoYear = "";
			        }
			        trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					Radio257213.this.showingTrackInfo = true;
		    		Radio257213.this.showDialog(2);
		    		isNewHtml(audioItem.uri);			    	
				}
			});
		}		
	}
    /**
     * The playlist is published through the manager's static slot before the service is started,
     * so the SAVE action has it to write out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257213.PlaylistManager.action.SAVE", null, this, Radio257213_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257213_playlist.json");
        Radio257213_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }
	
	////////////////////
	// HELPER METHODS //
	////////////////////
	private void saveScrollPosition() {
		// Stores the first fully visible row (NO_POSITION becomes 0) together with the playlist's
		// player state and current index in this activity's private preferences; commit writes
		// synchronously.
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						ed.putString("playerState", this.playlist.playerState.name());
						ed.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}				
		}
	}
    /**
     * Only the row index is read back; with no saved value the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
	/**
	 * -1 picks the toolbar theme's text colour; if the theme attribute does not resolve,
	 * accentColor keeps its last value. secondaryColor is derived from the accent through the
	 * toolbar theme, but only the accent tints the controls.
	 */
	private void applyThemeColor(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				accentColor = swatchColor;
			}

		}
		else {
			accentColor = swatchColor;
		}
		secondaryColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
			secondaryColor = ThemeUtils.getAccentColor(themedContext, accentColor);
		}
		// update the control tints
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingText = (TextView) findViewById(R.id.track_title);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}
    /**
     * The manager answers with the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257213.PlaylistManager.action.LOAD", null, this, Radio257213_PlaylistManager.class);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257213_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Builds "listening to" text. For example, title "Show", album "A", artist "B" and year "2001"
     * give "Show (A, B, 2001)"; artist "B" alone gives "Show (B)". A shareable uri is appended
     * after a space, and with no title the uri stands alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album,
                        artist = audioItem.artist,
                        year = audioItem.year;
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
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            }
            else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }
    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Records the pending sound and row, then makes sure storage access is granted. If it is
     * already granted, the sound is set at once and the pending state cleared; otherwise the
     * system request, with or without a rationale dialog first, resumes in
     * onRequestPermissionsResult.
     */
    private void checkPermissionAndSetSound(int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio257213.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										Radio257213.this.pendingRequestCode = -1;
										Radio257213.this.pendingTrackPosition = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Radio257213.this.pendingRequestCode = -1;
								Radio257213.this.pendingTrackPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
        }
		else {
			switch (requestCode) {
				case 1:
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackPosition = -1;
		}
    }
    /**
     * Keeps the pending sound and row, and after confirmation opens the system screen that grants
     * this package write access to settings; the answer arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionsIntent.setData(Uri.parse("package:com.lanlevan.podcast"));
								Radio257213.this.startActivityForResult(permissionsIntent, 50);
								break;
							default:
								Radio257213.this.pendingRequestCode = -1;
								Radio257213.this.pendingTrackPosition = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio257213.this.pendingRequestCode = -1;
						Radio257213.this.pendingTrackPosition = -1;
					}
				});
    }
	/**
	 * One click listener serves both buttons and tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings screen resumes the storage-permission step if access was
		// granted and a request is still pending; otherwise the pending state is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					checkPermissionAndSetSound(pendingRequestCode, pendingTrackPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Before Android M no special grant is needed, so the result is true.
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
	 * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and a phone-capable device for ringtones. It then hands the item, the playlist folder and
	 * the sound type to SetRingtoneService; each failure shows its own toast instead.
	 */
	private void setTrackAsSound(int selectedItemIndex, int soundType) {
		if (isStorageMounted()) {
			AudioItem item = null;
			if (this.playlist != null) {
	         	if (this.playlist.isValidIndex(selectedItemIndex)) {
	        		item = this.playlist.getItem(selectedItemIndex);
	     		}
	        	if (item != null) {
	        		if (item.type.isLiveStream()) {
	     				Toast.makeText(Radio257213.this, 
	     						getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 
	     						Toast.LENGTH_LONG).show();
	     				return;
	     			}
	        		if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
	     				Toast.makeText(this, 
	     						R.string.unable_to_set_ringtone_on_wifi, 
	     						Toast.LENGTH_LONG).show();
	     				return;
	        		}
	        		else {
	        			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(serviceIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Only the three RingtoneManager types used here map to names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int rid;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				rid = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				rid = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(rid);
	}
	/**
	 * The mode is saved under "PLAYLIST_MODE" in the app preferences, where getPlaybackMode reads
	 * it first, so it also survives playlist reloads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// this method changes both the local playlist and the service's playlist
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Saved under "REPEAT_MODE"; the playlist load and expand handlers still reset repeat to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// this method changes both the AudioService and the local playlist
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Pause shows only while playing this same playlist; otherwise play shows. Buttons missing
	 * from the layout are skipped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && this.isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False with no service or no playlist; otherwise Playlist.isSamePlaylist decides.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}
	/**
	 * Before the menu is built refreshMenuItem is null, so the request is kept in
	 * startProgressWhenReady and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
	}
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
	}
	/**
	 * Reuses one Toast so a quick second message replaces the first instead of queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	/**
	 * statusText is updated even when the view is missing, so saved state and the Stopped checks
	 * still see the latest text.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * Creates the adapter on first use, passing this activity as all three listeners, and later
	 * only swaps its playlist. The scroll is restored after that, then any pending auto-play runs.
	 */
	private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
        	adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257213);
            this.recyclerView.setAdapter(adapter);
        }
        else {
    		adapter = this.recyclerView.getAdapter();
    		if (adapter != null) {
    			((PlaylistAdapter)  adapter).setPlaylist(this.playlist);
    		}
        }
		this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist): auto-play never
                // interrupts a track that is playing, nor a pause on this same list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(autoPlayTrackIndex);
                }
                // The pending row is consumed even when it was not played.
                autoPlayTrackIndex = -1;
            }
            else if (playFirstOnConnect) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            else {
                return;
            }
            playFirstOnConnect = false;
        }
	}

	/**
	 * False for a null uri or for the uri stored in lastBadHtml.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}
	/**
	 * Seeds the manager with an empty playlist carrying this screen's path and settings, then
	 * passes the resource array ids to fill it, asking for a save afterwards; the
	 * PLAYLIST_EXPANDED broadcast delivers the result.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.lanlevan.podcast.Radio257213.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257213_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257213/radio_playlist_964184_650123_257213";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio257213_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257213_track_files);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257213_track_titles);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257213_track_descriptions);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257213_track_types);
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257213_playlist.json");
        intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
	/**
	 * Moves the local cursor, then resolves the item through the adapter, so nothing is sent when
	 * there is no adapter or the index has no item. The service is given this playlist before the
	 * PLAY intent so the index refers to it.
	 */
	private void playTrack(int selectedItemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(selectedItemIndex);
        }
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem item = adapter != null ? adapter.getItem(selectedItemIndex) : null;
		if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", selectedItemIndex);
                startService(intent);
                // Nulled so the next updateNowPlayingUi looks the title view up and writes the new
                // track's text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // If not yet bound, binds with the same intent; onServiceConnected then
                    // updates the UI.
                    bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
		}
	}
	/**
	 * Returns early, leaving the service untouched, when it plays a list that is neither the
	 * current one nor the new one. Otherwise the service's current track is carried into the new
	 * list, its player state is copied, and the new list is given to the service.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept while its item is still the service's current
					// item. If not, the item is searched for in the new list, first as an item and
					// then by uri; for example, a track at index 4 that moved to index 2 is found
					// at 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}
	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
    }
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
    private SharedPreferences getAppPreferences() {
    	return getSharedPreferences("com.lanlevan.podcast.AudioActivity", MODE_PRIVATE);
    }
	/**
	 * Looks in order at the saved "PLAYLIST_MODE", the local playlist, the service and then
	 * SEQUENTIAL. valueOf throws on a saved name that is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
		}
		return shuffleMode;
	}
    /**
     * Acts only when the service plays this playlist. The title is written only when the title
     * view is not cached yet, which is the case after onStop and playTrack. The time shows "0:00"
     * without a track, and the buttons follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getPosition();
                    String result;
                    if (pos != -1) {
                        result = TimeFormatter.format(pos);
                    }
                    else {
                        result = "0:00";
                    }
                    setCurrentTimeText(result);
                    // Starts the once-a-second progress loop one second from now. An earlier post
                    // is removed first, so only one loop runs.
                    if (this.audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(this.progressUpdater);
                            if (this.seekBar != null) {
                                this.seekBar.removeCallbacks(this.progressUpdater);
                            }
                            currentTimeView.postDelayed(this.progressUpdater, 1000L);
                        }
                    }
                }
                else {
                    this.setCurrentTimeText("0:00");
                }
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }
}
