/*
 * Lets Robolectric's media player prepare the station's URLs and any bundled asset, then walks
 * every activity in the manifest except home. Each page gets its own fresh home. The test waits
 * for the page's rows, taps the second one and waits for AudioService to report Playing. It then
 * taps the repeat and shuffle indicators, collecting the toasts each tap shows.
 */
package com.lanlevan.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Every station page of the home screen opens, lists its tracks, plays the one tapped, and steps
 * through its repeat and shuffle modes.
 * -Dpages=RadioNNNNNN,... limits it to those pages.
 */
@RunWith(RobolectricTestRunner.class)
public class StationPagesTest {
    @Test
    public void eachPageOpensFromHomePlaysATappedTrackAndStepsThroughItsModes() throws Exception {
        station.StationServer.start();
        for (String url : Arrays.asList("stream", "files/track1.mp3", "files/track2.mp3")) {
            // ShadowMediaPlayer prepares only data sources it has info for; each URL gets a 60000
            // ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8157/" + url),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Assets reach the player as file descriptors, and this maps every one to the single key
        // "asset", so all of them share the 5000 ms info below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(5000, 0));

        // With no property, "" splits to [""], and only.contains("") then admits every page;
        // -Dpages=Radio257181 gives just that page.
        List<String> only = Arrays.asList(System.getProperty("pages", "").split(","));
        List<String> opened = new ArrayList<String>();
        Activity home = Pages.home();
        for (ActivityInfo activity : home.getPackageManager().getPackageInfo(home.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            // The short class name, as Pages.open takes it, for example "Radio257181".
            String page = activity.name.substring(activity.name.lastIndexOf('.') + 1);
            if (activity.name.equals(HomeActivity.class.getName()) || !(only.contains(page) || only.contains(""))) {
                continue;
            }
            try {
                final Activity screen = Pages.open(Pages.home(), page).get();
                final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
                Pages.waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // More than one item and child means a row exists at index 1 to tap.
                        return list.getAdapter() != null && list.getAdapter().getItemCount() > 1 && list.getChildCount() > 1;
                    }
                });
                list.getChildAt(1).performClick();
                final AudioService service = Pages.service(AudioService.class);
                assertEquals(page, AudioService.PlayerState.Playing, Pages.waitFor(new Callable<AudioService.PlayerState>() {
                    @Override
                    public AudioService.PlayerState call() {
                        // Anything other than Playing gives null, so the wait goes on.
                        return service.getState() == AudioService.PlayerState.Playing ? service.getState() : null;
                    }
                }));
                // Each indicator steps through all of its modes.
                assertEquals(new HashSet<String>(Arrays.asList(screen.getString(R.string.repeating_current_song),
                        screen.getString(R.string.repeating_all_songs), screen.getString(R.string.repeat_is_off))),
                        toasts(screen, R.id.indicator_repeat, 3));
                assertEquals(new HashSet<String>(Arrays.asList(screen.getString(R.string.audio_shuffle_is_on),
                        screen.getString(R.string.audio_shuffle_is_off))), toasts(screen, R.id.indicator_shuffle, 2));
            } catch (AssertionError e) {
                // Prefixes the page's name, so a failure says which page it was.
                throw new AssertionError(page + ": " + e.getMessage(), e);
            }
            opened.add(page);
        }
        // Fails if the filter matched no page, instead of passing with nothing checked.
        assertTrue("No page opened", !opened.isEmpty());
    }

    /** The messages that tapping the indicator this many times shows. */
    private static Set<String> toasts(Activity screen, int indicator, int taps) throws Exception {
        Set<String> shown = new HashSet<String>();
        for (int i = 0; i < taps; i++) {
            screen.findViewById(indicator).performClick();
            // Runs the services the tap started, so the toast they show is the latest one read
            // next.
            Pages.runServices();
            shown.add(ShadowToast.getTextOfLatestToast());
        }
        return shown;
    }
}
