/*
 * Checks the Track info dialog. For the live stream, the dialog shows the station's status, taken
 * from the local server's fixed figures. For the bundled jingle, it shows the file's tags, and the
 * station block is hidden. A second test points StreamInfoTask at a closed port and expects an
 * error code, then the shared empty result.
 */
package com.lanlevan.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Before
    public void startStation() throws Exception {
        StationServer.start();
    }

    @Test
    public void trackInfoShowsTheStationStatusOfTheStreamAndTheTagsOfAFile() throws Exception {
        Activity home = Pages.home();
        Activity page = Pages.open(home, "Radio257181").get();

        // The live row's info pulls the station's status line from /7.html on the local server.
        Dialog dialog = trackInfo(page, "Station 257181 live");
        String title = text(dialog, R.id.title_text);
        // The title starts with the row's title and ends with the song the server reports.
        assertTrue(title, title.startsWith("Station 257181 live") && title.endsWith(StationServer.SONG_TITLE));
        String station = text(dialog, R.id.shoutcast_text);
        assertTrue(station, station.contains(page.getString(R.string.metadata_status_online)));
        // The listener line is filled with the server's figures, 12 current and 9 unique.
        assertTrue(station, station.contains(page.getString(R.string.metadata_current_listeners,
                StationServer.CURRENT_LISTENERS, StationServer.UNIQUE_LISTENERS)));
        assertTrue(station, station.contains(page.getString(R.string.metadata_bitrate, StationServer.BITRATE)));
        // button1 is the dialog's positive button; the idle below lets the dismissal finish.
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();

        // Robolectric prepares a page's dialog only when it first builds it, so the file's info is
        // asked for on the page opened anew.
        page = Pages.open(home, "Radio257181").get();
        dialog = trackInfo(page, "Station 257181 jingle");
        // These are the tags stored in the asset file itself.
        assertEquals("Lantern Song", text(dialog, R.id.title_text));
        assertEquals("The Quay Players", text(dialog, R.id.artist_text));
        assertEquals("Night Harbour", text(dialog, R.id.album_text));
        assertEquals("2018", text(dialog, R.id.year_text));
        // A file has no station status, so its station block is gone rather than empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anUnreachableStationGivesAnErrorAndNoStatus() throws Exception {
        final List<Object> heard = new ArrayList<Object>();
        new StreamInfoTask(new StreamInfoTask.ResultListener() {
            @Override
            public void onResult(ShoutcastInfo shoutcastInfo) {
                heard.add(shoutcastInfo);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(code);
            }
        }).execute("http://localhost:1/stream");
        Pages.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both callbacks must arrive: the error first, then a result.
                return heard.size() == 2;
            }
        });
        // A network error (-2) is not one the page remembers, and the dialog still gets a result.
        assertEquals(-2, heard.get(0));
        // assertSame: the very instance empty() returns, not an equal copy.
        assertSame(ShoutcastInfo.empty(), heard.get(1));
    }

    /** Long-presses the track's row, chooses Track info, and waits for the info dialog. */
    private static Dialog trackInfo(final Activity page, final String track) throws Exception {
        Pages.choose(page, track, R.string.audio_context_menu_track_info);
        return Pages.waitFor(new Callable<Dialog>() {
            @Override
            public Dialog call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a showing dialog that has the info layout's title view counts; until then
                // the wait goes on.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                        ? dialog : null;
            }
        });
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
