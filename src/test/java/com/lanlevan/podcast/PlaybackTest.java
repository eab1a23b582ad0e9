/*
 * Plays the Radio257181 page's list through the shadow media player: each source gets a fixed
 * duration, clicks go through the views, and time moves only when play advances the main looper,
 * so positions and track ends are exact. Each action is followed by Pages.runServices so that
 * AudioService has handled the command before the checks read its state and the page's views.
 */
package com.lanlevan.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Sources played from the local server on port 8157; openPage gives each of them media info.
     */
    private static final String STREAM = "http://localhost:8157/stream";
    private static final String TRACK_ONE = "http://localhost:8157/files/track1.mp3";
    private static final String TRACK_TWO = "http://localhost:8157/files/track2.mp3";
    /** Robolectric names a file-descriptor source by its descriptor; the asset's is named here. */
    private static final String JINGLE = "radio257181_track.mp3";

    private Activity page;
    private AudioService service;

    @Before
    public void openPage() throws Exception {
        station.StationServer.start();
        // MediaInfo takes the duration in ms and the preparation delay: the stream lasts an hour,
        // each track a minute, and all prepare at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_ONE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_TWO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every file-descriptor source is named JINGLE, so an asset opened by descriptor uses the
        // jingle's five-second info.
        DataSource.setFileDescriptorTransform((fd, offset) -> JINGLE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JINGLE), new ShadowMediaPlayer.MediaInfo(5000, 0));

        page = Pages.open(Pages.home(), "Radio257181").get();
        Pages.runServices();
        // The page's private audioService field, read so that the checks see the service the page
        // itself talks to.
        service = ReflectionHelpers.getField(page, "audioService");
    }

    @Test
    public void tappedTrackPlaysAndTheControlsWork() throws Exception {
        tap("Track one");
        assertEquals("Track one", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        // 2100 ms shows as 0:02 because the formatter drops the partial second.
        play(2100);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // Two seconds while paused must not move the position.
        int pausedAt = service.getPosition();
        play(2000);
        assertEquals(pausedAt, service.getPosition());

        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Stop resets both the time text and the seek bar to the start.
        assertEquals("0:00", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        assertEquals(0, seekBar.getProgress());

        // Play starts the list's current track again, and the seek bar follows it.
        click(R.id.play);
        // 1100 ms is just past one second, so the one-second update has shown 0:01.
        play(1100);
        assertEquals("Track one", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() > 0);

        click(R.id.next);
        assertEquals("Track two", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        click(R.id.prev);
        assertEquals("Track one", text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void atTheEndRepeatAllWrapsToTheFirstTrackAndRepeatOffStops() throws Exception {
        // clickMenuItem returns true when the page handled the item.
        assertTrue(shadowOf(page).clickMenuItem(R.id.repeat_mode_all));
        tap("Station 257181 jingle");
        // 5100 ms passes the jingle's 5000 ms end, so the repeat mode decides what follows.
        play(5100);
        // Repeat all wraps past the last entry to the list's first, the live stream.
        assertEquals("Station 257181 live", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        assertTrue(shadowOf(page).clickMenuItem(R.id.repeat_mode_off));
        tap("Station 257181 jingle");
        play(5100);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Repeat off stops without moving on, leaving the index at 3 on the finished jingle.
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackThatCannotBePlayedStopsWithAMessage() throws Exception {
        // The shadow player throws this exception when track two's source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK_TWO), new IOException("unreachable"));
        tap("Track two");
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // The title view shows the error message, with the track's name, in place of the title.
        assertEquals(page.getString(R.string.error_playing_track, "Track two"), text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    /**
     * Unlike Pages.choose it does not poll: the row must already be in the list, or found.get(0)
     * throws.
     */
    private void tap(String track) throws Exception {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ArrayList<View> found = new ArrayList<View>();
        list.findViewsWithText(found, track, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        Pages.runServices();
    }

    private void click(int id) throws Exception {
        page.findViewById(id).performClick();
        Pages.runServices();
    }

    /** Lets playback run on for this long, with the page's one-second updates. */
    private static void play(long millis) {
        // idleFor moves the main looper's clock forward, running every one-second update and
        // shadow player event due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
