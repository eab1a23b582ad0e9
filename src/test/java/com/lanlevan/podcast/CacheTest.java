/*
 * Drives the download cache end to end against the local server on port 8157: one test downloads a
 * track from a page's context menu, checks the file, the progress notification and the saved cache
 * record, then deletes it; the other starts the cache service directly on a missing file. It runs
 * started intents itself in runServices, routing AudioCacheService intents to the instance the
 * page holds and keeping one FileDownloader for the whole test. Every check polls through waitFor,
 * since the download and the cache file work happen off the main thread.
 */
package com.lanlevan.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Served from stubs/station/files/track1.mp3, whose length on disk is the size the test
     * expects.
     */
    private static final String TRACK_ONE = "http://localhost:8157/files/track1.mp3";

    /** FileDownloader is one long-lived service on a device; it is created once here too. */
    private ServiceController<FileDownloader> downloader;
    /**
     * The page whose controller is open; closePage takes it through pause, stop and destroy after
     * each test.
     */
    private ActivityController<? extends Activity> page;

    @Before
    public void startStation() throws Exception {
        // Started first so that the page's requests have a server to reach.
        station.StationServer.start();
        // Both outlive each test's application here; a new application starts without them.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    }

    @After
    public void closePage() {
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    @Test
    public void trackDownloadsIntoTheCacheWithProgressStaysCachedAndIsDeleted() throws Exception {
        Activity home = Pages.home();
        page = Pages.open(home, "Radio257181");
        final List<int[]> progress = watchProgress();

        choose("Track one", R.string.audio_context_menu_download);
        // Polls the laid-out row until its status text is the cached string, with runServices
        // moving the download along meanwhile.
        waitFor(status("Track one", R.string.track_status_cached));
        // The cache names its own file for the URL; its length must match the served file byte for
        // byte, and the .part file used while downloading must be gone.
        final File cached = new File(cacheService().getCachedFilePath(TRACK_ONE));
        long size = new File("stubs/station/files/track1.mp3").length();
        assertEquals(size, cached.length());
        assertFalse(new File(cached.getPath() + ".part").exists());
        // The last progress broadcast reports position and maximum both equal to the file's size
        // in bytes, so the bar ends full.
        int[] last = progress.get(progress.size() - 1);
        assertEquals(size, last[0]);
        assertEquals(size, last[1]);
        // Asked for a file that it holds, the service answers at once and shows no download.
        assertTrue(cacheService().startDownload(TRACK_ONE));
        assertTrue(shadowOf(cacheService()).isForegroundStopped());

        // Opened again after the app has gone, the page finds the record in the saved cache file.
        page.pause().stop().destroy();
        // Lets the services started by the page's teardown run, among them the work that writes
        // audio_cache.dat.
        runServices();
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat").exists());
        // Clearing the static registry makes the next page build its records from the file rather
        // than from memory.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        page = Pages.open(home, "Radio257181");
        waitFor(status("Track one", R.string.track_status_cached));

        // Deleting must remove the file and hide the status: status with 0 is true once the status
        // view is not visible.
        choose("Track one", R.string.audio_context_menu_delete_download);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !cached.exists() && status("Track one", 0).call();
            }
        });
    }

    @Test
    public void failedDownloadReportsItsError() throws Exception {
        // Collects each error broadcast's message; registered before the service exists so that
        // none is missed.
        final List<String> errors = new ArrayList<String>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.lanlevan.podcast.extra.ERROR_MESSAGE"));
            }
        }, filter("com.lanlevan.podcast.AudioCache.broadcast.ERROR"));
        String missing = "http://localhost:8157/files/missing.mp3";
        // The intent carries the download action and the FROM_URI extra; the service is started
        // directly, with no page open.
        Intent download = new Intent("com.lanlevan.podcast.AudioCache.action.DOWNLOAD", null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        download.putExtra("com.lanlevan.podcast.extra.FROM_URI", missing);
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, as a first start
        // would.
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class, download)
                .create().startCommand(0, 1).get();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !errors.isEmpty();
            }
        });
        // The message must name the server's 404, and it is also the assertion's failure text.
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        // After the failure the record stays in the ERROR state, the file is not counted as cached
        // and no .part file is left.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
        assertFalse(service.isFileCached(missing));
        assertFalse(new File(service.getCachedFilePath(missing) + ".part").exists());
    }

    /** The app's local broadcasts all carry the default category. */
    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private AudioCacheService cacheService() {
        // Reads the page's private field by name, so renaming that field breaks every test that
        // uses it.
        return ReflectionHelpers.getField(page.get(), "audioCacheService");
    }

    /**
     * Records each download progress as the notification shows it: its position and its maximum.
     * Registered after the cache service's receiver, so it reads the notification just updated.
     */
    private List<int[]> watchProgress() {
        final List<int[]> progress = new ArrayList<int[]>();
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification posted under R.id.audio_download_notification and copies
                // its progress extras.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(new int[]{shown.extras.getInt(Notification.EXTRA_PROGRESS),
                        shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
            }
        }, filter("com.lanlevan.podcast.FileDownloader.broadcast.PROGRESS"));
        return progress;
    }

    /** Long-presses the track's row and picks the entry from its context menu. */
    private void choose(String track, int entry) throws Exception {
        // Rows appear only after the playlist has loaded, so the row is polled for first.
        View row = waitFor(new Callable<View>() {
            @Override
            public View call() {
                return row(track);
            }
        });
        row.performLongClick();
        // Runs the long press's posted work so that the context-menu dialog exists before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        // The context menu is taken to be the latest dialog, an AlertDialog; its entries are
        // matched by their label text.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = page.get().getString(entry);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No " + label + " for " + track);
    }

    /** The row of the track, laid out as on a phone screen, or null while the list lacks it. */
    private View row(String track) {
        RecyclerView list = (RecyclerView) page.get().findViewById(R.id.recycler);
        // Measures and lays out the list at 1080 by 1920 on every call so the RecyclerView binds
        // rows for the current data; only rows within that screen are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Compares the whole title exactly, where Pages.choose matches any text containing the
            // name.
            if (track.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** True once the track's row shows this status, or none for 0. */
    private Callable<Boolean> status(final String track, final int status) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = row(track);
                if (row == null) {
                    return false;
                }
                TextView shown = (TextView) row.findViewById(R.id.row_status);
                // Status 0 accepts a hidden or gone status view; any other status needs a visible
                // view showing exactly that string.
                return status == 0 ? shown.getVisibility() != View.VISIBLE
                        : shown.getVisibility() == View.VISIBLE && page.get().getString(status).equals(shown.getText().toString());
            }
        };
    }

    /**
     * Runs the services the app starts, as Android would, and the main looper, until the answer is
     * there: the playlist, the download, and the cache file's save and load run in the background.
     */
    private <T> T waitFor(Callable<T> answer) throws Exception {
        for (int i = 0; i < 500; i++) {
            runServices();
            T value = answer.call();
            // Any non-null answer other than Boolean.FALSE ends the wait, so a Callable<View> ends
            // on the first view found.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }

    private void runServices() throws Exception {
        ShadowLooper.idleMainLooper();
        // Takes started intents one at a time until none remain, including those started while
        // earlier ones were handled.
        for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); started != null;
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            String name = started.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class, started).create();
                }
                // Each later intent reaches that same controller through withIntent before
                // startCommand.
                downloader.withIntent(started).startCommand(0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Cache intents go to the instance the page bound; without a page, or for an
                // intent with no action, the intent is dropped.
                AudioCacheService service = page != null ? cacheService() : null;
                if (service != null && started.getAction() != null) {
                    service.onStartCommand(started, 0, 1);
                }
            } else if (!name.equals(AudioService.class.getName())) {
                // The playlist manager and the cache loader, saver and updater: one request each.
                Robolectric.buildIntentService(
                        Class.forName(name).asSubclass(android.app.IntentService.class), started)
                        .create().handleIntent().destroy();
            }
            // Runs what the service posted to the main thread before the next intent is taken.
            ShadowLooper.idleMainLooper();
        }
    }
}
