/*
 * Drives the Radio257181 page and its playlist manager under Robolectric, with the local station
 * server serving the remote playlist's tracks. Robolectric only records the services a page
 * starts, so runPlaylistManager takes each queued start for the manager and runs it on the test
 * thread. It returns the request action and stored status each run ends in. Between runs it idles
 * the main looper so the page can answer broadcasts and queue its next request. Pages opened
 * through open are kept in one list that @After tears down.
 */
package com.lanlevan.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /** The live stream, the remote playlist's two tracks in its place, and the asset. */
    private static final List<String> TRACKS = Arrays.asList(
            "Station 257181 live", "Track one", "Track two", "Station 257181 jingle");

    /**
     * Every page opened through open, so closePages can take it down even when an assertion fails
     * mid-test. A test that destroys a page itself must clear this list so the page isn't
     * destroyed twice.
     */
    private final List<ActivityController<? extends Activity>> pages =
            new ArrayList<ActivityController<? extends Activity>>();

    @Before
    public void startStation() throws Exception {
        // The page's remote playlist and its tracks are fetched from this server, so it must be
        // listening before any page opens; later calls return at once.
        station.StationServer.start();
        // The support library's LocalBroadcastManager is a static singleton, which outlives each
        // test's application here: pages left open by earlier tests would still hear this test's
        // playlist broadcasts and answer them. A new application starts with a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The receiver is null because the field is static; with it null, the next getInstance
        // builds a manager on this test's application.
        instance.set(null, null);
    }

    @After
    public void closePages() {
        for (ActivityController<? extends Activity> page : pages) {
            // Walks each page back down its lifecycle in order, so its teardown code runs before
            // the next test starts.
            page.pause().stop().destroy();
        }
    }

    private ActivityController<? extends Activity> open(Activity home) throws Exception {
        ActivityController<? extends Activity> page = Pages.open(home, "Radio257181");
        // Recorded before the page is returned, so cleanup covers it even if the caller's next
        // assertion throws.
        pages.add(page);
        return page;
    }

    @Test
    public void pageListsItsTracksWithTheRemotePlaylistExpanded() throws Exception {
        Activity home = Pages.home();
        Activity page = open(home).get();

        // No saved list yet: the load finds none, and the page has the playlist expanded and saved.
        assertEquals(Arrays.asList("LOAD NOT_FOUND", "EXPAND SAVED"), runPlaylistManager());
        // Row order is checked as well as content: the live stream comes first, then the expanded
        // playlist's two tracks, then the asset.
        assertEquals(TRACKS, rows(page));
    }

    @Test
    public void savedListIsLoadedAgainAndRefreshReloadsIt() throws Exception {
        Activity home = Pages.home();
        ActivityController<? extends Activity> first = open(home);
        // This run's load finds nothing, then the expand saves the playlist, leaving a saved list
        // for the page opened below.
        runPlaylistManager();
        first.pause().stop().destroy();
        // This page is already destroyed, so it is dropped from the list that closePages would
        // destroy again.
        pages.clear();
        // Runs any request still queued, so the next call records only those of the page opened
        // below.
        runPlaylistManager();

        // Opened again, the page shows the saved list, with no need to fetch the playlist file.
        Activity page = open(home).get();
        // No EXPAND in the result means the playlist file was not fetched; the loaded list is
        // saved back.
        assertEquals(Arrays.asList("LOAD FRESH", "SAVE SAVED"), runPlaylistManager());
        assertEquals(TRACKS, rows(page));
        // Row 1 is "Track one"; its item object is kept so the refresh below can be told apart
        // from keeping the loaded items.
        Object loaded = adapter(page).getItem(1);

        Toolbar toolbar = (Toolbar) Pages.find(page.getWindow().getDecorView(), Toolbar.class);
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh));
        // Fires the refresh menu item as a tap would, without laying out the menu.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        // A refresh sends only an expand, which refetches the playlist and ends with the list
        // saved.
        assertEquals(Arrays.asList("EXPAND SAVED"), runPlaylistManager());
        assertEquals(TRACKS, rows(page));
        // Reference inequality: the same title in a new item object shows the list was rebuilt
        // from the fetch.
        assertTrue("the list was fetched anew", adapter(page).getItem(1) != loaded);
    }

    @Test
    public void damagedSavedListFailsToLoadAndIsRebuiltFromTheStation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is private to the app, and this name is the saved-list file the load reads.
        FileOutputStream out = app.openFileOutput("Radio257181_playlist.json", 0);
        // The JSON stops after the array opens, so parsing fails: the load ends in ERROR_LOADING
        // and an expand rebuilds the list.
        out.write("{\"saved\": 1, \"tracks\": [".getBytes("UTF-8"));
        out.close();

        Activity page = open(Pages.home()).get();
        assertEquals(Arrays.asList("LOAD ERROR_LOADING", "EXPAND SAVED"), runPlaylistManager());
        assertEquals(TRACKS, rows(page));
    }

    /**
     * Runs the playlist manager for each request the page sent it, one at a time as its worker
     * thread would, with the page's answers to its broadcasts in between, until no request is left.
     * Returns each request's action and the status it ended in.
     */
    private static List<String> runPlaylistManager() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> done = new ArrayList<String>();
        // At most ten requests are run; any beyond that stay queued, so a page that keeps sending
        // requests cannot loop forever.
        for (int round = 0; round < 10; round++) {
            // Lets the page handle the last broadcast first, since its answer may queue the next
            // request.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Starts of other services are taken off the queue and dropped, so only the manager's
            // requests are run.
            while (intent != null && !Radio257181_PlaylistManager.class.getName()
                    .equals(intent.getComponent().getClassName())) {
                intent = shadowOf(app).getNextStartedService();
            }
            if (intent == null) {
                break;
            }
            // handleIntent runs the request to completion on this thread, so the status read next
            // is final.
            Robolectric.buildIntentService(Radio257181_PlaylistManager.class, intent).create().handleIntent().destroy();
            String action = intent.getAction();
            // Keeps the part after the last dot, so an action ending in ".LOAD" is recorded as
            // "LOAD", followed by the stored status.
            done.add(action.substring(action.lastIndexOf('.') + 1) + " "
                    + Radio257181_PlaylistManager.getStoredStatus(app));
        }
        // Delivers the last request's broadcasts, so the page has updated its list before rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    private static PlaylistAdapter adapter(Activity page) {
        return (PlaylistAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter();
    }

    /** The titles the track list shows, laid out as on a phone screen. */
    private static List<String> rows(Activity page) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // Without a measure and layout the RecyclerView binds no children. Only rows that fit in
        // 1080 by 1920 are laid out and returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
