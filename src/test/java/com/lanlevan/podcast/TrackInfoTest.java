package com.lanlevan.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

        Dialog dialog = trackInfo(page, "Station 257181 live");
        String title = text(dialog, R.id.title_text);
        assertTrue(title, title.startsWith("Station 257181 live") && title.endsWith(StationServer.SONG_TITLE));
        String station = text(dialog, R.id.shoutcast_text);
        assertTrue(station, station.contains(page.getString(R.string.metadata_status_online)));
        assertTrue(station, station.contains(page.getString(R.string.metadata_current_listeners,
                StationServer.CURRENT_LISTENERS, StationServer.UNIQUE_LISTENERS)));
        assertTrue(station, station.contains(page.getString(R.string.metadata_bitrate, StationServer.BITRATE)));
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();

        // Robolectric prepares a page's dialog only when it first builds it, so the file's info is
        // asked for on the page opened anew.
        page = Pages.open(home, "Radio257181").get();
        dialog = trackInfo(page, "Station 257181 jingle");
        assertEquals("Lantern Song", text(dialog, R.id.title_text));
        assertEquals("The Quay Players", text(dialog, R.id.artist_text));
        assertEquals("Night Harbour", text(dialog, R.id.album_text));
        assertEquals("2018", text(dialog, R.id.year_text));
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
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.size() == 2;
            }
        });
        // A network error (-2) is not one the page remembers, and the dialog still gets a result.
        assertEquals(-2, heard.get(0));
        assertSame(ShoutcastInfo.empty(), heard.get(1));
    }

    /** Long-presses the track's row, chooses Track info, and waits for the info dialog. */
    private static Dialog trackInfo(final Activity page, final String track) throws Exception {
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        View row = waitFor(new Callable<View>() {
            @Override
            public View call() {
                // Laid out as on a phone screen, so the list has its rows.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                ArrayList<View> found = new ArrayList<View>();
                list.findViewsWithText(found, track, View.FIND_VIEWS_WITH_TEXT);
                return found.isEmpty() ? null : rowOf(list, found.get(0));
            }
        });
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = page.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        return waitFor(new Callable<Dialog>() {
            @Override
            public Dialog call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                        ? dialog : null;
            }
        });
    }

    private static View rowOf(RecyclerView list, View view) {
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper, and the playlist manager with the intents the page sends it, until
     * the answer is there: the playlist and the track info are loaded in the background.
     */
    private static <T> T waitFor(Callable<T> answer) throws Exception {
        for (int i = 0; i < 500; i++) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName()
                    .equals(Radio257181_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio257181_PlaylistManager.class, started).create().handleIntent()
                        .destroy();
            }
            ShadowLooper.idleMainLooper();
            T value = answer.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }
}
