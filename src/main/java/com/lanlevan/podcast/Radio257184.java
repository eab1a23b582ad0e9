/*
 * Shows a radio playlist as a list and lets the user play it through a bound AudioService, and
 * download its tracks through a bound AudioCacheService. The playlist is either built directly
 * from four resource arrays or, when it is expandable, loaded or expanded by
 * Radio257184_PlaylistManager, whose broadcasts replace the playlist field, sync it into the audio
 * service and redraw the list. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it, so the service fields are only dependable between those two calls.
 * Audio broadcasts, a one-second progressRunnable chain and a BlinkTimer keep the title, time
 * text, seek bar and play/pause buttons current. Click, context-menu and options-menu handlers
 * turn user actions into service intents for play, pause, stop, download, delete, share and
 * ringtone setting, with permission dialogs in front of the ringtone path.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, which refreshPlaylistView creates with this as
 * both listeners.
 */
public class Radio257184 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Found in onCreate and never cleared; several handlers call recyclerView.getAdapter() without
	 * a null check, so it has to exist before any broadcast or menu command arrives.
	 */
	protected RecyclerView				recyclerView;
	protected LinearLayoutManager		layoutManager;

	/**
	 * The playlist on screen. It is replaced when the playlist manager reports a load or an
	 * expansion, and by the service's own equal playlist object when the service connects.
	 */
	private Playlist					playlist;
	/**
	 * Looked up only in the Stopped branch of the state receiver and set back to null in onStop;
	 * while it is null, position updates reach only the time text.
	 */
	private SeekBar						seekBar;
	/**
	 * Found lazily by setTimeText and kept across stops; the blink timer and progressRunnable both
	 * act on it.
	 */
	private TextView					timeCurrentView;
	/**
	 * Set back to null by playTrack and onStop so the next setTrackTitle looks it up again;
	 * updateNowPlayingUi only writes the title while this is null.
	 */
	private TextView					trackTitleView;
	private ImageButton					playButton, pauseButton, stopButton;
	/**
	 * The last text passed to setTrackTitle, even when no view was found; it is saved in the
	 * instance state and compared with the no_track string to decide whether a stop blanks the
	 * title.
	 */
	private String						statusText;
	private CacheSyncTask				cacheTask;
	private View						trackInfoView;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean						retainingConfig;
	private Toast						toast					= null;


	/**
	 * Both statics are set once in the static block; activityHelper answers isParentReachable.
	 */
	private static boolean						enabled;
	private static AndromoActivity.ParentChecker	activityHelper;


	/**
	 * The track-info fields hold what dialog 2 shows. showTrackInfo or the asset fallback fills
	 * them, onPrepareDialog reads them, and they are carried across recreation in the saved
	 * instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The running metadata task behind progress dialog 3; cancelled when that dialog is cancelled
	 * or the activity is destroyed, and cleared when showTrackInfo runs.
	 */
	MetadataTask			pendingTask;
	/**
	 * The item whose info dialog 3 is fetching. It is set before showDialog(3) and saved as a
	 * parcelable, so a recreated activity reopens the query through onPrepareDialog.
	 */
	AudioItem				pendingItem;
	/**
	 * Compared with a stream uri by isNewHtml; a uri equal to it skips the stream query. Saved and
	 * restored under the key "LastBad7Html".
	 */
	volatile String			lastBadHtml;
	/**
	 * True while dialog 2 should be on screen; its OK button and its cancel listener set it back
	 * to false.
	 */
	boolean					showingTrackInfo;

	/**
	 * Set by onCreateOptionsMenu only when needRefresh holds; while it is null, the spinner
	 * methods only record refreshPending.
	 */
	private MenuItem		refreshMenuItem;
	/**
	 * Remembers a spinner start asked for before the menu existed; onCreateOptionsMenu replays it
	 * and it is saved in the instance state.
	 */
	private boolean			refreshPending;
	/**
	 * Decides whether the options menu keeps its refresh item; set when the playlist turns out to
	 * be expandable.
	 */
	private boolean			needRefresh;
	private boolean			playlistExpandable;
	/**
	 * -1 until onCreate resolves it through AppUtils; used for the fallback share text.
	 */
	int						appNameResId				= -1;
	private PlayerType		playerType				= PlayerType.STREAM;

	/**
	 * -1 in both fields means no ringtone request is in flight. The type is the menu command 1, 2
	 * or 3, not a RingtoneManager constant, and it survives the permission dialogs until the
	 * request is handled or declined.
	 */
	private int				pendingRingtoneType		= -1;
	private int				pendingTrackIndex			= -1;

	/**
	 * The toolbar swatch color last reported to onToolbarSwatchReady, also used as the controls
	 * background.
	 */
	private int				toolbarColor;
	/**
	 * Obtained in onCreate; every receiver is registered on it in onStart and unregistered from it
	 * in onStop.
	 */
	private LocalBroadcastManager	broadcastManager;
	private AudioServiceReceiver		audioReceiver;
	private PlaylistManagerReceiver		playlistReceiver;
	private SetRingtoneReceiver			ringtoneReceiver;
	private AudioCacheServiceReceiver	cacheReceiver;

	/**
	 * ARGB white with alpha 0xdf (223 of 255), kept as the control color when no toolbar theme
	 * resolves; applyToolbarColors overwrites both fields.
	 */
	private int				savedColor				= 0xdfffffff;
	private int				controlTint				= 0xdfffffff;

	/**
	 * With the three ringtone flags false, onCreateItemContextMenu adds none of those entries and
	 * onContextItemSelected ignores their commands; only sharing is on.
	 */
	private boolean			ringtoneAllowed			= false;
	private boolean			notificationAllowed		= false;
	private boolean			alarmAllowed			= false;
	private boolean			shareAllowed			= true;
	private boolean			showShareItem			= true;

	/**
	 * The visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean			blinkVisible			= false;
	/**
	 * Created with the activity, so the runnables posted from task callbacks and from
	 * onPrepareDialog run on the main looper.
	 */
	final private Handler	handler					= new Handler();

	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int				lastRotation	= -1;

	// Toggles the visibility of the current time text
	private BlinkTimer		blinkTimer				= new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick shows the view when blinkVisible is set and hides it otherwise, then flips
			// the flag, so two ticks make one on-off cycle. The null check covers ticks that
			// arrive before setTimeText has found the view.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	
	/**
	 * Runs once per class load, so every instance shares one ParentChecker and enabled starts
	 * true.
	 */
	static
	{
		activityHelper = new AndromoActivity.ParentChecker();
		enabled = true;
	}


	/**
	 * Registered in onStart for the manager's five broadcasts; LOADED and EXPANDED install the new
	 * playlist, NOT_LOADED falls back to expansion, and ERROR can stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lanlevan.podcast.Radio257184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the field is replaced, because afterwards isSamePlaylist would
				// compare against the new object. A service with no playlist at all counts as
				// playing this one.
				boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// A loaded playlist always starts with repeat OFF, while shuffle comes back from
				// the stored preference through getPlaylistMode.
				Playlist.RepeatMode		rpt		= Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode	shuf	= getPlaylistMode();
				Playlist	pl		= Radio257184_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = rpt;
					playlist.shuffleMode = shuf;
					// syncPlayer runs before the list is redrawn so the playlist's current index
					// already points at the service's track.
					syncPlayer(playlist);

					refreshPlaylistView();
					// Writes the freshly loaded playlist back through the manager's SAVE action.
					savePlaylistToFile();

					// Hand the audio service the playlist only if the user was playing this playlist
					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// A paused session resumes its blinking time display once the playlist is
					// back.
					if (audioService != null && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.lanlevan.podcast.Radio257184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, the list is rebuilt by expansion, which
				// also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.lanlevan.podcast.Radio257184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Unlike LOADED, this branch does not save, because expandPlaylist already asks
				// the manager to save after expanding, and it stops the spinner even when no
				// playlist came back.
				boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode		rpt		= Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode	shuf	= getPlaylistMode();
				Playlist	pl		= Radio257184_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = rpt;
					playlist.shuffleMode = shuf;
					syncPlayer(playlist);

					refreshPlaylistView();

					// Hand the audio service the playlist only if the user was playing this playlist
					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.lanlevan.podcast.Radio257184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.lanlevan.podcast.Radio257184.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.lanlevan.podcast.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The status extra must hold the name of a PlaylistStatus constant; only
					// ERROR_EXPANDING stops the spinner, other statuses leave the UI unchanged.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
					switch (playlistStatus)
					{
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
	 * Registered in onStart for the two SetRingtoneService broadcasts that follow the intent sent
	 * by setRingtoneFromItem.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.lanlevan.podcast.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/**
	 * Registered in onStart for the cache's status-change, downloaded, deleted and loaded
	 * broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every row shows its track's cache record, so any change redraws them all.
			if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}


	/**
	 * Registered in onStart for the audio service's state, position, now-playing-text, track and
	 * error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped unless the service is on this activity's playlist, so
			// playback started from another screen leaves this UI alone.
			if (!isPlayingPlaylist())
				return;
			if ("com.lanlevan.podcast.broadcast.STATE_CHANGED".equals(action))
			{
				String	stateStr		= intent.getStringExtra("com.lanlevan.podcast.extra.STATE");
				intent.getIntExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlayerState constant.
				switch (AudioService.PlayerState.valueOf(stateStr))
				{
                    case Preparing:
                        // Preparing already shows the pause button, stops the blinking and resets
                        // the time and seek bar to the start of the track.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

					case Stopped:
						// The Stopped branch is the only place that looks the seek bar up.
						if (seekBar == null)							
							seekBar = (SeekBar)findViewById(R.id.seekbar);							
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Paused shows the play button and starts the time display blinking until
						// the next Preparing, Playing or Stopped state.
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					default:
						break;
				}

				// Any state change redraws every row, since each row shows its item's playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.lanlevan.podcast.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)						
				{
					// The same position drives the seek bar and the formatted time; with no seek
					// bar only the time moves.
					int	sliderPosition	= intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					seekBar.setProgress(sliderPosition);
					setTimeText(TimeFormatter.format(sliderPosition));
				}
				else
				{
					int	sliderPosition	= intent.getIntExtra("com.lanlevan.podcast.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(sliderPosition));
				}
			}
			else if ("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.lanlevan.podcast.extra.NOW_PLAYING_TEXT");
				// Empty text turns into no_track. Non-empty text that arrives while the service is
				// stopped is blanked, unless the title already reads no_track, which matches what
				// the Stopped branch does.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
					nowPlaying = "";
				setTrackTitle(nowPlaying);
			}
			else if ("com.lanlevan.podcast.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.lanlevan.podcast.broadcast.ERROR".equals(action))
			{
				// An error replaces the title only when the message extra is present.
				String msg = intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}


	public Radio257184()
	{
		super();
	}


	/**
	 * Builds the share text for one item. For title "Song", album "A", no artist and year "2000"
	 * the text is "Song (A, 2000)", and a shareable uri is appended after a space. With no title
	 * the uri alone is used.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null && item.title != null && item.title.length() > 0)						
		{
			nowPlaying = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			// Inside the parentheses the present parts are joined with ", " in the order album,
			// artist, year; when none is present no parentheses are added.
			if (hasAlbum || hasArtist || hasYear)
			{
				nowPlaying += " (";
				if (hasAlbum)
				{
					nowPlaying += album;
					if (hasArtist)
					{
						nowPlaying += ", " + artist;
						if (hasYear)
							nowPlaying += ", " + year;
					} else if (hasYear)
						nowPlaying += ", " + year;
				}
				else if (hasArtist)
				{
					nowPlaying += artist;
					if (hasYear)
						nowPlaying += ", " + year;
				}
				else if (hasYear)
					nowPlaying += year;
				nowPlaying += ")";
			}
			if (item.hasShareableUri())
			{
				if (nowPlaying.length() > 0)
					nowPlaying += " ";
				nowPlaying += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0)
			nowPlaying = item.uri;
		// Every path goes through listening_to, so an item with neither title nor uri still yields
		// the format applied to an empty string.
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}


	/**
	 * Set on connect and set back to null only in onDestroy, so after onStop it can still point at
	 * the last service while serviceBound is false.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop; it keeps onStart from binding a second time while
	 * a connection is on its way.
	 */
	private boolean serviceBinding = false;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is this app's ServiceBinder; its reference can yield null, and the null
			// checks below allow for that.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// Brings the controls up to date from the service as soon as it is reachable, then
			// resumes the blink for a paused session.
			updateNowPlayingUi();
			if (audioService != null && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			// Make sure the audio service is using our playlist
			if (playlist != null && audioService != null)
			{

				Playlist aplaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes ours without starting playback;
				// otherwise ours is kept only for comparison.
				if (aplaylist == null || aplaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					// If the audio service playlist is already equal to the current playlist
					// but with a different object id, then use the service playlist.
					if (playlist.isSamePlaylist(aplaylist))
					{
						// Adopting the service's object means later changes to the index or modes
						// reach the player directly; the adapter is switched to it as well.
						playlist = aplaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(aplaylist);
					}
				}

				// A track number from the launching intent wins over autoPlayPending, which would
				// play the first track; both are cleared so each request runs once.
				if (autoPlayTrack < 0)
				{
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
				else
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
			}
		}


		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	
	/**
	 * True only when the service's playlist is the same playlist as ours by isSamePlaylist, not
	 * necessarily the same object.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean isPlayingPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return isPlayingPlaylist;
	}


	/**
	 * The pause button shows only while playing and on this playlist; in every other case the play
	 * button shows. The buttons are looked up lazily because this can run before onCreate found
	 * them.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playingPlaylistTrack = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingPlaylistTrack)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingPlaylistTrack)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing unless the service is connected and on this playlist. Without a track the time
	 * reads 0:00; a position of -1 also reads 0:00.
	 */
	private void updateNowPlayingUi()
	{
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is rewritten only after playTrack or onStop cleared the view, or
                // before the first lookup.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int posn = audioService.getPosition();
                if (posn != -1)
                {
                    setTimeText(TimeFormatter.format(posn));
                } else
                {
                    setTimeText("0:00");
                }

                // This starts the 1-second progress ticks. progressRunnable reposts itself only
                // while the service is still playing. Any ticks already posted are removed first,
                // so only one chain runs.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    if (seekBar != null)
                        seekBar.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	/**
	 * Connects to the cache service and points it at the shared "audio_cache.dat", then passes
	 * this activity's own cache file name to requestMergeAndDelete.
	 */
	private ServiceConnection cacheConnection		= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio257184_cache.dat");
		}


		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// cacheBinding is dropped together with the connection.
			cacheBinding = null;
		}
	};
	/**
	 * Set on connect and cleared on disconnect or in onStop; audioCacheService itself is not
	 * cleared, so callers check the reference rather than this flag.
	 */
	private boolean							cacheBound	= false;

	private AudioCacheService				audioCacheService;
	private CacheBinding									cacheBinding;


	/**
	 * Returns "radio_event".
	 */
	static private String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * The builder's empty playlist, with the fixed path, shuffle from preferences and repeat OFF,
	 * is installed in the manager before the EXPAND intent, which carries the four track resource
	 * arrays and the file name to save to. The spinner starts here and the EXPANDED or ERROR
	 * broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.lanlevan.podcast.Radio257184.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257184_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio257184/radio_playlist_964184_650123_257184";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio257184_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257184_track_files);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257184_track_titles);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257184_track_descriptions);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257184_track_types);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257184_playlist.json");
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();												
	}

	
	/**
	 * The playlist index is set first so the service receives the playlist already on the chosen
	 * track. Nothing is started when the adapter has no item at that position or the service is
	 * not connected, though the index still moves.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = (AudioItem)adapter.getItem(position);
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the view makes the following updateNowPlayingUi rewrite the title for the
			// new track.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				// If the service is not bound yet, the play intent doubles as the bind intent and
				// onServiceConnected refreshes the UI.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlayingUi();
		}
	}

	
	/**
	 * Applies the repeat mode to the service and to our playlist, stores its name under
	 * "REPEAT_MODE" and shows the optional toast. Only getPrefs is written, not the activity's own
	 * preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		// The mode is persisted in the "com.lanlevan.podcast.AudioActivity" preferences, not in
		// this activity's own preferences. commit writes it synchronously.
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}


	/**
	 * Changes our playlist and the service's playlist, which may be the same object, then stores
	 * the name under "PLAYLIST_MODE" where getPlaylistMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode order, String toastMsg)
	{
		if (playlist != null)
			playlist.shuffleMode = order;
		Playlist	pl		= null;
		if (audioService != null)
			pl = audioService.getPlaylist();
		if (pl != null)
			pl.shuffleMode = order;
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}


	private SharedPreferences getPrefs()
	{
		// One preference file shared under the name "com.lanlevan.podcast.AudioActivity", distinct
		// from getPreferences used by savePlaybackState.
		SharedPreferences settings = getSharedPreferences("com.lanlevan.podcast.AudioActivity", Context.MODE_PRIVATE);
		return settings;
	}


	/**
	 * A stored name wins and must match a ShuffleMode constant. Without one the mode falls back to
	 * our playlist's, then to the service's, then to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode pMode = null;
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (storedMode != null)
			pMode = Playlist.ShuffleMode.valueOf(storedMode);
		if (pMode == null)
		{
			if (playlist != null)
				pMode = playlist.shuffleMode;
			else if (audioService != null)
				pMode = audioService.getShuffleMode(); 		
			else
				pMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return pMode;
		
	}
	/**
	 * Both autoplay fields are consumed by onServiceConnected or refreshPlaylistView, whichever
	 * can act first; a track of -1 means none was requested.
	 */
	private boolean autoPlayPending;
	private int		autoPlayTrack		= -1;
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
	 * and current track, in the activity's own preferences. Nothing is stored before the layout
	 * manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", index);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}


	/**
	 * Only the list position is read back; it defaults to row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	
	/**
	 * Before Android M there is no per-app write-settings grant, so it always reports true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}


	/**
	 * Only a telephony manager reporting PHONE_TYPE_NONE counts as no radio; a missing manager
	 * counts as having one.
	 */
	private boolean hasPhoneRadio()
	{
		boolean hasPhone = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			hasPhone = false;

		return hasPhone;
	}


	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * that the service's path for the name exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}


	// Makes the audio service use the given playlist, keeping the track it is currently on
	private void syncPlayer(Playlist pl)
	{
		// A service playlist that matches ours leaves the index alone, and one that is a different
		// playlist makes the method return without replacing it. For the same playlist in another
		// form, the index follows the service's current item: if it sits at 2 in the service but
		// its uri is at 4 in pl, pl moves to 4.
		if (audioService != null && pl != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(pl))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or points at a different item than the one
					// actually playing, the item is searched in pl by identity and then by uri.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = pl.indexOf(current);
							if (index == -1)
								index = pl.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					// An index that is still -1 or out of range leaves pl's own index as it was.
					if (pl.isValidIndex(index))
						pl.setCurrentIndex(index);
				}
				pl.playerState = audioService.getState();
			}
			// The service takes pl even when it had no playlist, in which case neither index nor
			// state are copied.
			audioService.setPlaylist(pl);
			audioService.playerType = 3;
		}
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257184_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


    @Override
    protected boolean getHandleCustomWindowColor()
    {

        return false;
    }


	/**
	 * The parent class names come from the resource array activity_000_classes.
	 */
	@Override
	public String[] getParentClassNamesArray()										
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Each tick copies the service position to the seek bar or, without one, to the time text, and
	 * reposts itself after one second only while the service is playing. onStop removes ticks from
	 * both views, and updateNowPlayingUi starts a new chain.
	 */
	private Runnable progressRunnable = new Runnable()
	{
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int posn = audioService.getPosition();
                    if (posn != -1)
                    {
                        seekBar.setProgress(posn);
                        setTimeText(TimeFormatter.format(posn));
                    } else
                    {
                        seekBar.setProgress(posn);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else
                {
                    int posn = audioService.getPosition();
                    if (posn != -1)
                    {
                        setTimeText(TimeFormatter.format(posn));
                    } else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
	};


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared ParentChecker about this activity with the "material" key.
		return activityHelper.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes from requestWriteSettings. The permission is checked again rather
		// than trusting the result code; when it is granted the stored type and track are retried,
		// otherwise the pending request is dropped.
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						requestSetRingtone(pendingRingtoneType, pendingTrackIndex);
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play gives the service our playlist and its current index, or 0 without a
				// playlist. With no connected service the click does nothing.
				if (audioService != null)				
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)				
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on another playlist, previous and next only move our
				// playlist's current index and redraw the rows.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(Radio257184.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(Radio257184.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)								
			{
				// Any mode other than SEQUENTIAL counts as on, so a click turns it to SEQUENTIAL.
				Playlist.ShuffleMode pMode = getPlaylistMode();
				if (pMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// A click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}


	/**
	 * Commands 1 to 4 and 6 come from onCreateItemContextMenu, the others from the adapter.
	 * Unknown commands go to super, while every handled command returns true even when its checks
	 * left nothing to do.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu and the adapter put the row position in the item id and the command in the group
		// id.
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION)
		{
			int cmd = item.getGroupId();
			// Command 6 only records the item and opens progress dialog 3; onPrepareDialog then
			// starts the query.
			if (cmd == 6)						// Show track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(3);
					}
				}
			}
			else
			{
				// The menu command number is kept as the pending ringtone type and later reused as
				// the permission request code.
				switch (cmd)
				{
					case 1:					// Ringtone
						// Without a write-settings grant, requestWriteSettings shows the
						// system-settings prompt and onActivityResult resumes the request.
						if (!ringtoneAllowed)
							break;
						if (canWriteSettings())
							requestSetRingtone(1, position);
						else
							requestWriteSettings(1, position);
						break;

					case 2:					// Notification
						if (!notificationAllowed)
							break;
						if (canWriteSettings())
							requestSetRingtone(2, position);
						else
							requestWriteSettings(2, position);
						break;

					case 3:					// Alarm
						if (!alarmAllowed)
							break;
						if (canWriteSettings())
							requestSetRingtone(3, position);
						else
							requestWriteSettings(3, position);
						break;

					case 4:					// Share
					{
						// Shares the item's text built by getNowPlayingText, falling back to the
						// app name; a missing item or playlist only toasts.
						if (!shareAllowed)
							break;
						String desc = "";
						int toastResId = -1;
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								desc = getNowPlayingText(audioItem);
								if (desc.length() == 0)
									desc = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
							}
							else
								toastResId = R.string.error_could_not_get_selected_item;
						}
						else
							toastResId = R.string.error_no_playlist;
						if (shareIntent != null)
							startActivity(shareIntent);
						else if (toastResId != -1)
							Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
						break;
					}

					case 16:
						// Pause and stop act only on the item the service is currently on within
						// this playlist.
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrent(position))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;

					case 17:
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrent(position))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;

					// Builds a deferred PLAY intent with playlist id, manager prefix, optional
					// title and a pending reload of the saved playlist file, and hands it to the
					// cache so playback can start once the download finishes. Each PendingIntent
					// gets its own RequestCodes value because intents differing only in extras
					// would otherwise share one PendingIntent.
					case 11:					// Download and play
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								int requestCode = RequestCodes.next();
								Playlist pl = playlist;
								String title = audioItem.title;
								Intent intent = new Intent("com.lanlevan.podcast.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.lanlevan.podcast.extra.TRACK_INDEX", position);
								intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
								if (pl != null)
									intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_ID", pl.id);
								intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_MANAGER_PREFIX", Radio257184_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									intent.putExtra("com.lanlevan.podcast.extra.TITLE", title);
								Intent playlistIntent = Radio257184_PlaylistManager.createLoadIntent(this, "Radio257184_playlist.json");
								intent.putExtra("com.lanlevan.podcast.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
								PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (serviceIntent != null)
								{
									// A bound cache service takes the download directly; otherwise
									// a DOWNLOAD intent with AUTOPLAY true carries the same
									// pending play intent.
									if (audioCacheService != null)
										audioCacheService.enqueueDownload(audioItem.uri, false, true, serviceIntent);
									else
									{
										intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", true);
										intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY_INTENT", serviceIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
						break;
					}

					// The same download path without autoplay; live streams and items that are not
					// downloadable are skipped.
					case 12:					// Download
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService == null)
								{
									Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.lanlevan.podcast.extra.AUTOPLAY", false);
									startService(intent);
								}
								else
									audioCacheService.startDownload(audioItem.uri);
							}
						}
						break;
					}

					case 13:
					{
						// Cancelling a download needs the bound cache service; without it the
						// command does nothing.
						if (playlist != null && audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
								audioCacheService.cancelDownload(audioItem.uri);
						}
						break;
					}

					case 18:					// Restart
					{
						if (audioService != null && playlist != null)
						{
							boolean positionReset = false;
							// The current track is rewound in the player as well as having its
							// stored position reset to 0.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.resetPosition();
								if (audioCacheService != null)
									audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
								positionReset = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
								positionReset = true;					
							}
							// The list is redrawn only when a position was actually reset. That
							// needs the cache service, or the current track.
							if (positionReset)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						break;
					}

					case 19:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// Deletion goes through the bound service when present, else
								// through a DELETE intent to the cache service.
								if (audioCacheService == null)
								{
									Intent intent = new Intent("com.lanlevan.podcast.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.lanlevan.podcast.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
								else
									audioCacheService.deleteCache(audioItem.uri);
							}
						}
						break;
					}

					// Both commands play the item at that position.
					case 14:
					case 15:
					{
						playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					}

					default:
						return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257184_activity_title);

		// The stub becomes the radio_controls layout; NO_ID lets the inflated root keep the id
		// from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflateView = stub.inflate();
			if (inflateView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending		= false;

		if (appNameResId == -1)
			appNameResId = AppUtils.getAppNameResId(this);

		// Restores dialog and refresh state; the keys must match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");						
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog that was showing or a query that was running makes the playlist load with a
			// maximum age of 0.
			trackInfoPending = showingTrackInfo || (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}		

		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so a recreation such as a rotation does not
		// restart a track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack		= intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}				

		autoPlayPending			= false;
		// While the manager is already loading or expanding, no new request starts; the playlist
		// arrives through its broadcast and the spinner is restored if it is expanding.
		if (!Radio257184_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257184_track_types, R.array.Radio257184_track_files);										
			if (playlistExpandable)
			{
				needRefresh			= true;
				// 86400000 ms is 24 hours.
				loadPlaylist(trackInfoPending || showingTrackInfo ? 0 : 86400000);
			} else
			{
				// A playlist that cannot expand is built directly from the resource arrays without
				// the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio257184/radio_playlist_964184_650123_257184";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio257184_track_files, R.array.Radio257184_track_titles, R.array.Radio257184_track_descriptions, R.array.Radio257184_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else
		{
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257184_track_types, R.array.Radio257184_track_files);				
			}
			if (Radio257184_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: this runs once per id until removeDialog discards it, while onPrepareDialog
	 * runs on every showDialog. Id 2 is the track-info dialog and id 3 the progress dialog shown
	 * during a query.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case 3:
		{
			ProgressDialog progressDialog;
			dialog = progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling the progress dialog stops the query and removes the dialog so the
					// next request builds a fresh one; with no task running nothing happens.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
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


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareItem)
		{
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item stays only for expandable playlists; a spinner request made before the
		// menu existed is replayed here.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);
	}


	/**
	 * Cancels any metadata query and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		// Refresh saves the scroll position first, so restoreListPosition can scroll back once the
		// expanded list arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
		{
			String desc = "";
			// With a track in the service, for example now-playing text "Song", the text becomes
			// listening_to applied to "Song", plus a space and the uri when it is shareable. This
			// uses the service's track even when it is on another playlist.
			if (audioService != null && audioService.hasTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					desc = nowPlaying;
					desc = getString(R.string.listening_to, desc);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri())
				{
					String url = currentItem.uri;
					if (desc.length() > 0)
						desc += " ";
					desc += url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				desc = getNowPlayingText(currentItem);
			}
			if (desc.length() == 0)
				desc = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
			startActivity(shareIntent);
			handled = true;
		}
		break;

		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(order, null);
		}
			break;


		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(order, null);
		}
			break;


		// This item only shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;


		// The repeat items need a playlist; without one they fall through to super.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;


		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;


		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null)				
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onPause()
	{
		super.onPause();
		// State is saved on every pause so the list position survives leaving the screen.
		savePlaybackState();
		retainingConfig = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fills dialog 2 from the track-info fields. Artist, album, year, shoutcast and
		// description each show their heading, line and text only when not empty, and an empty
		// title shows track_has_no_title.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));				

				View infoView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}						
				infoView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}						
				infoView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}						

				infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}						

				infoView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new description text has
							// been laid out; the stored offset comes from onSaveInstanceState.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}						
			}
		}
		else if (id == 3)
		{
			if (pendingItem != null)
			{
				// Live streams query the stream unless its uri equals lastBadHtml, in which case
				// the dialog shows empty stream info at once.
				if (pendingItem.type.isLiveStream())
				{
					if (isNewHtml(pendingItem.uri))
					{
						final AudioItem item = pendingItem;
						pendingItem = item;
						StreamInfoTask.ResultListener cb = new Radio257184ResultListener(this, item);
						StreamInfoTask task = new StreamInfoTask(cb);
						pendingTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(pendingItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					final AudioItem item = pendingItem;
					pendingItem = item;
					TrackInfoCallback cb = new Radio257184TrackInfoCallback(this, item);

					// Asset items read metadata from the packaged file; other items query their
					// uri through RemoteInfoTask.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(cb);
						pendingTask = task;
						try
						{
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
							// folder uses the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the dialog falls back to the item's
							// own title, artist, album, year and description. The swap is posted
							// to the handler rather than done inside onPrepareDialog.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										showingTrackInfo = true;
										trackInfoTitle = item.title;
										trackInfoArtist = item.artist;
										trackInfoAlbum = item.album;
										trackInfoYear = item.year;								
										trackInfoDescription = item.description;									
										trackInfoScrollY = 0;
										showDialog(2);
										isNewHtml(null);
									}
								});
							}
							return;
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(cb);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item, such as after cancellation, the progress dialog is
				// removed and a query-failed toast is shown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							Toast.makeText(Radio257184.this, getString(R.string.audio_query_failed, ""), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}


	/**
	 * True only for a non-null string that differs from lastBadHtml; null is never new.
	 */
	private boolean isNewHtml(String html)
	{
		boolean isNewHtml = false;
		if (html != null)
		{
			if (!html.equals(lastBadHtml)) 
				isNewHtml = true;
		}
		return isNewHtml;
	}


	/**
	 * Clears the pending query, then on the main looper swaps the progress dialog for dialog 2.
	 * Artist, album and year are blanked because only the title, description and stream details
	 * apply here.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// The empty marker is compared by identity, so only the ShoutcastInfo.empty()
					// instance or null counts as no stream info.
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String nl = System.getProperty("line.separator");
						// Title "Station" with song "Tune" gives "Station", two line separators,
						// then "Tune".
						if (info.getSongTitle().length() > 0)						
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						else
							trackInfoTitle = item.title;						
						// Five lines follow: online or offline status, where status 0 means
						// offline, then current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = 
							getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + nl +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + 
							getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
							getString(R.string.metadata_bitrate, info.bitrate);								
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the file on disk and with the player, off
	 * the main thread, returning whether any record changed so onPostExecute can redraw. The
	 * activity field must be set before execute, since doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
	{
		Radio257184 activity;

		@Override
		protected final Boolean doInBackground(Object... args)
		{
			boolean anyToSync = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Network state is read once per run; a queued item starts downloading only while
				// it is connected.
				boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item makes isSameAs false
                    // for every entry.
                    AudioItem item = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
						AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String fromUri = playlistItem.uri;
						boolean isNowPlaying = playlistItem.isSameAs(item);
                        if (activity.audioCacheService.isCached(fromUri))
                        {						
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							// Saved entries without an available file are marked unsaved.
							if (cacheItem.saved)
							{							
								boolean cachedOnSdCard = activity.isCachedFileAvailable(cacheItem.fileName);
								if (!cachedOnSdCard)
								{
									activity.audioCacheService.setItemSaved(fromUri, false);
									anyToSync = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded record that was not yet saved becomes saved if its
								// file exists and drops back to NONE if not; both count as a
								// change.
								boolean cachedOnSdCard = activity.isCachedFileAvailable(cacheItem.fileName);
								if (cachedOnSdCard)
									activity.audioCacheService.setItemSaved(fromUri, true);
								else
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								anyToSync = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (networkAvailable && state == CacheItem.CacheState.QUEUED)
							{
								// Live streams and items that are not downloadable stay queued.
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
									activity.audioCacheService.startDownload(playlistItem.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isNowPlaying))
							{
								// Set the playing or streaming state to stopped
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								anyToSync = true;
							}
                        }
						// Update even if the cache didn't have this item so the item set to playing is correct
						if (playingPlaylist && isNowPlaying)
						{
							// The item actually playing is marked STREAMING, PLAYING or PAUSED;
							// when the player is in none of these its record is left alone and no
							// change is counted.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused())
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
							else
								continue;
							anyToSync = true;
						}
                    }
                } else
                {
                    // Without the audio service only file presence is reconciled; playback states
                    // are not touched.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String fromUri = playlistItem.uri;
                        if (activity.audioCacheService.isCached(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.saved)
                            {
                                boolean cachedOnSdCard;
                                cachedOnSdCard = activity.isCachedFileAvailable(cacheItem.fileName);
								if (!cachedOnSdCard)
                                {
                                    activity.audioCacheService.setItemSaved(fromUri, false);
                                    anyToSync = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cachedOnSdCard;
                                cachedOnSdCard = activity.isCachedFileAvailable(cacheItem.fileName);
								if (cachedOnSdCard)
									activity.audioCacheService.setItemSaved(fromUri, true);
								else
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								anyToSync = true;
                            }
                        }
                    }
                }
			}
			return anyToSync;
		}


		@Override
		protected final void onCancelled()
		{
		}


		@Override
		protected final void onPostExecute(Boolean anyToSync)
		{
			// A cancelled task or a run with no changes leaves the list as drawn.
			if (!isCancelled() && anyToSync && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the ringtone command numbers passed by requestSetRingtone; a
		// grant sets the sound for the stored track. The pending request is cleared for every
		// request code, granted or not.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * The manager answers with a LOADED or NOT_LOADED broadcast; maxAgeMillis is passed through as
	 * the file's maximum age.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.lanlevan.podcast.Radio257184.PlaylistManager.action.LOAD", null, this, Radio257184_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257184_playlist.json");
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED status loads with a 24-hour maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus playlistStatus = Radio257184_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000);
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
			// Writes the keys onCreate reads; the track-info scroll offset is read live from the
			// dialog only while it is showing, otherwise the last stored offset is kept.
			super.onSaveInstanceState(savedInstanceState);
			if (pendingItem != null)
				savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

			savedInstanceState.putString("LastBad7Html", lastBadHtml);		
			savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
			if (showingTrackInfo && trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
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

			savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
			savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
			savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
			savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	public void onStart()
	{
			super.onStart();

			playerType = PodcastPreferences.getPlayerType(this);

			// The bind intent carries player type 3; serviceBinding stops a second bind when
			// onStart runs again before onStop.
			if (!serviceBound && !serviceBinding)
			{
				serviceBinding = true;
				Intent intent = new Intent("com.lanlevan.podcast.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.lanlevan.podcast.extra.PLAYER_TYPE", 3);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}

			// Each receiver is created and registered only when its field is null, and onStop
			// nulls them, so no receiver is registered twice.
			if (audioReceiver == null)
			{
				IntentFilter	filter	= new IntentFilter("com.lanlevan.podcast.broadcast.STATE_CHANGED");
				filter.addAction("com.lanlevan.podcast.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.lanlevan.podcast.broadcast.POSITION_CHANGED");
				filter.addAction("com.lanlevan.podcast.broadcast.TRACK_CHANGED");
				filter.addAction("com.lanlevan.podcast.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				audioReceiver = new AudioServiceReceiver();
				if (audioReceiver != null)
					broadcastManager.registerReceiver(audioReceiver, filter);
			}
			if (ringtoneReceiver == null)
			{
				IntentFilter	filter	= new IntentFilter("com.lanlevan.podcast.SetRingtoneService.RINGTONE_SET");
				filter.addAction("com.lanlevan.podcast.SetRingtoneService.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				ringtoneReceiver = new SetRingtoneReceiver();
				if (ringtoneReceiver != null)
					broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
			if (playlistReceiver == null)
			{
				IntentFilter	filter	= new IntentFilter("com.lanlevan.podcast.Radio257184.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("com.lanlevan.podcast.Radio257184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("com.lanlevan.podcast.Radio257184.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("com.lanlevan.podcast.Radio257184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("com.lanlevan.podcast.Radio257184.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				playlistReceiver = new PlaylistManagerReceiver();
				if (playlistReceiver != null)
					broadcastManager.registerReceiver(playlistReceiver, filter);
			}
			// Bound so that downloads go into the shared "audio_cache.dat", whose records the rows
			// show; the cache's broadcasts redraw the rows.
			if (!cacheBound)
				bindService(new Intent("com.lanlevan.podcast.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			if (cacheReceiver == null)
			{
				IntentFilter	filter	= new IntentFilter("com.lanlevan.podcast.AudioCache.broadcast.STATUS_CHANGE");
				filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DOWNLOADED");
				filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.DELETED");
				filter.addAction("com.lanlevan.podcast.AudioCache.broadcast.LOADED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				cacheReceiver = new AudioCacheServiceReceiver();
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
			// With no service connected this does nothing; onServiceConnected runs it again once
			// the bind completes.
			updateNowPlayingUi();
	}


	@Override
	public void onStop()
	{
			super.onStop();

			// The playlist is saved only when the manager is not already saving or expanding it.
			if (playlistExpandable && !Radio257184_PlaylistManager.isSavingOrExpanding(this))
				savePlaylistToFile();

			if (cacheTask != null)
			{
				cacheTask.cancel(true);
				cacheTask = null;
			}

			// Unbinding resets both flags so the next onStart binds again.
			if (serviceBound)
			{
				unbindService(audioConnection);
				serviceBound = false;
				serviceBinding = false;
			}

			if (cacheBound)
			{
				unbindService(cacheConnection);
				cacheBound = false;
			}
			if (cacheReceiver != null)
			{
				broadcastManager.unregisterReceiver(cacheReceiver);
				cacheReceiver = null;
			}

			if (audioReceiver != null)
			{
				broadcastManager.unregisterReceiver(audioReceiver);
				audioReceiver = null;
			}
			if (ringtoneReceiver != null)
			{
				broadcastManager.unregisterReceiver(ringtoneReceiver);
				ringtoneReceiver = null;
			}
			if (playlistReceiver != null)
			{
				broadcastManager.unregisterReceiver(playlistReceiver);
				playlistReceiver = null;
			}
			// The progress ticks are removed; onStart and the service reconnect post them again.
			if (timeCurrentView != null)
				timeCurrentView.removeCallbacks(progressRunnable);
			if (seekBar != null)
				seekBar.removeCallbacks(progressRunnable);
			// The blinking stops; it starts again on the service reconnect when still paused.
			if (blinkTimer != null)
				blinkTimer.stop();
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
			// Views are forgotten so the next start looks them up again, which also lets
			// updateNowPlayingUi rewrite the title.
			trackTitleView	= null;
			seekBar			= null;						

			stopRefreshSpinner();
	}


	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int textRgb)
	{
		// A swatch of -1 leaves the controls background as it is; the text color is applied either
		// way.
		if (swatchRgb != -1)
		{
			toolbarColor = swatchRgb;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null)
				controlsView.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textRgb);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/**
	 * With textRgb -1 the text color comes from the toolbar theme, if one resolves, and savedColor
	 * otherwise keeps its last value. That color tints the play, pause and stop icons and the
	 * title and time text.
	 */
	private void applyToolbarColors(int textRgb)
	{
		if (textRgb == -1)
		{
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				textRgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				savedColor = textRgb;
			}
		} else
			savedColor = textRgb;

		controlTint = savedColor;

		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), savedColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(savedColor, android.graphics.PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(savedColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(savedColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(savedColor);

		view = (ImageView)findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(savedColor, android.graphics.PorterDuff.Mode.SRC_IN);
	}


	/**
	 * The adapter is created once and afterwards only given the new playlist. A requested autoplay
	 * runs only when the service is stopped, or paused on another playlist, and the request is
	 * cleared either way; without a connected service it waits for onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257184));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}


	/**
	 * The manager's SAVE action writes whatever playlist is installed as current, so ours is
	 * installed first.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.lanlevan.podcast.Radio257184.PlaylistManager.action.SAVE", null, this, Radio257184_PlaylistManager.class);
		intent.putExtra("com.lanlevan.podcast.PlaylistManager.extra.FILENAME", "Radio257184_playlist.json");
		Radio257184_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for ringtones only, a phone radio; each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex))
					audioItem = playlist.getItem(itemIndex);
				if (audioItem != null)
				{
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Radio257184.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else
                    {
						if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	
	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
		{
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
                throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	
	/**
	 * Type is the menu command: 1 ringtone, 2 notification, 3 alarm. Command 3 maps to
	 * RingtoneManager.TYPE_ALARM, whose value is 4, so the two numberings differ. Without storage
	 * permission the type doubles as the permission request code, optionally after a rationale
	 * dialog; with it the sound is set at once and the pending request is cleared.
	 */
	private void requestSetRingtone(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingRingtoneType when the
								// button is pressed.
								ActivityCompat.requestPermissions(Radio257184.this, new String[]
									{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}				
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		} else
		{
			switch (type)
			{
				case 1:
					// Set as Ringtone
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					// Set as Notification Sound
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					// Set as Alarm Sound
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	
	/**
	 * Records the request, then offers the system write-settings screen for this package with
	 * request code 50; onActivityResult resumes from there. A negative answer or a cancel drops
	 * the request.
	 */
	private void requestWriteSettings(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lanlevan.podcast"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}				
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}


	/**
	 * One listener serves both buttons, so its switch on whichButton tells OK from Cancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}


	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}


	/**
	 * statusText is recorded even when the view is missing, so the text still survives in the
	 * saved instance state.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}


	/**
	 * Each entry carries the command in its group id and the row position in its item id, which
	 * onContextItemSelected reads back. An invalid position adds nothing, and the ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasPhoneRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }


	/**
	 * Expands the refresh item's action view; before the menu exists it only sets refreshPending
	 * for onCreateOptionsMenu to replay.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else
			refreshPending = true;
	}


	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshPending = false;
	}


	// Reuses one toast so a new message replaces the one currently shown
	private void showToast(String msg)
	{
		// An empty or null message shows nothing.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}


	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0)
		{
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
}
