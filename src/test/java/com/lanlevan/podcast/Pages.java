/*
 * home starts the launcher and clears the service table; open finds a page's row by walking the
 * manifest's activities in the order the home list shows them, then builds whatever activity that
 * click started. runServices drains the started-service queue: an IntentService gets a fresh
 * instance for each intent, and any other service reaches the single instance that service() keeps
 * in the static running map, found by binding with the HOST category. waitFor repeats runServices
 * with short sleeps until a condition holds, and choose relies on it to reach a row's context
 * menu.
 */
package com.lanlevan.podcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Opens screens as a user does: the launcher activity, then a page tapped on its list; and plays
 * Android's part for the services that the app starts.
 */
final class Pages {
    /** The services that the host keeps running, as Android keeps a started service. */
    private static final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    /**
     * Start ids rise across calls and home does not reset them, so each onStartCommand gets a new
     * one, as on a device.
     */
    private static int startId;
    /**
     * Tags the host's own bind intents so that runServices can tell them from the app's.
     */
    private static final String HOST = "com.lanlevan.podcast.test.HOST";

    private Pages() {
    }

    /** Starts the manifest's launcher activity and returns it, set up and visible. */
    static Activity home() throws Exception {
        // Each test runs in a new application, so instances kept from an earlier one are dropped.
        running.clear();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start, resume and makes the window visible.
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    /** Taps the page whose class has this simple name on the home list, and starts what it opens. */
    static ActivityController<? extends Activity> open(Activity home, String page) throws Exception {
        // The home list shows the manifest's activities in their order, less itself.
        ListView list = (ListView) home.findViewById(android.R.id.list);
        int position = 0;
        for (ActivityInfo activity : home.getPackageManager().getPackageInfo(home.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            if (activity.name.endsWith("." + page)) {
                // The click comes before the index advances, so the matched activity gets its own
                // row; if several names match, each is clicked.
                list.performItemClick(null, position, position);
            }
            if (!activity.name.equals(home.getClass().getName())) {
                position++;
            }
        }
        // The click only records the intent it started; the activity is built from it here.
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next == null) {
            throw new IllegalArgumentException("No page " + page + " on the home screen");
        }
        // Returns the controller rather than the activity, so the caller can take the page through
        // its lifecycle.
        return Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
    }

    /**
     * Hands each intent that the app started to its service, with the app's answers on the main
     * thread in between, until none is left. An IntentService handles each intent in an instance of
     * its own; another service gets onStartCommand on the instance that the pages bind.
     */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs pending main-thread work first, which may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class);
            if (started.hasCategory(HOST)) {
                // Robolectric lists the host's own bindings among the started services.
                continue;
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent()
                        .destroy();
            } else {
                // The same instance that the pages bind, so their fields see the command's effect.
                service(type).onStartCommand(started, 0, ++startId);
            }
            // Runs what the service posted before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The running instance of a service: the host binds it as Android's started state keeps it
     * alive, so it is the one that the pages bind; a service with no binder gets one instance.
     */
    static <T extends Service> T service(final Class<T> type) {
        // Bound once per type until home clears the map; later calls reuse the entry.
        if (!running.containsKey(type)) {
            Application app = RuntimeEnvironment.getApplication();
            app.bindService(new Intent(app, type).addCategory(HOST), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // Only a ServiceBinder yields the instance, through the service object its
                    // serviceRef holds.
                    if (binder instanceof ServiceBinder) {
                        running.put(type, (Service) ((ServiceBinder<?>) binder).serviceRef.get());
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    running.remove(type);
                }
            }, Context.BIND_AUTO_CREATE);
            // The connection is delivered on the main looper, so idling it runs onServiceConnected
            // before the map is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (!running.containsKey(type)) {
                // No ServiceBinder came back, so an unbound instance is built and kept instead.
                running.put(type, Robolectric.buildService(type).create().get());
            }
        }
        return type.cast(running.get(type));
    }

    /**
     * Runs the services and the main looper until the answer is there (not null, not false): the
     * app's background work runs on threads of its own.
     */
    static <T> T waitFor(Callable<T> answer) throws Exception {
        // At most 500 rounds of runServices and a 20 ms sleep, roughly ten seconds plus the
        // services' own time.
        for (int i = 0; i < 500; i++) {
            runServices();
            T value = answer.call();
            // A Boolean answer ends the wait on true; an answer of any other type ends it once it
            // is not null.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }

    /** Long-presses the track's row in the page's list and chooses the entry from its context menu. */
    static void choose(Activity page, final String track, int entry) throws Exception {
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        View row = waitFor(new Callable<View>() {
            @Override
            public View call() {
                // A tall list shows every row, as a scrolled one would.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                // Laid out on every try, so rows bound after the playlist arrives are found.
                list.layout(0, 0, 1080, 1920);
                ArrayList<View> found = new ArrayList<View>();
                // Matches any text that contains the track name, ignoring case; the first match
                // wins.
                list.findViewsWithText(found, track, View.FIND_VIEWS_WITH_TEXT);
                if (found.isEmpty()) {
                    return null;
                }
                View view = found.get(0);
                // Climbs from the matching text view to the list's direct child, which is the row.
                while (view.getParent() != list) {
                    view = (View) view.getParent();
                }
                return view;
            }
        });
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is taken to be the latest dialog, an AlertDialog.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = page.getString(entry);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(menu.getAdapter().getItem(i).toString())) {
                // Clicks by position with no view and the position as id, then runs the listener's
                // posted work.
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No " + label + " for " + track);
    }

    /** The first view of this type in the tree, depth first, or null. */
    static View find(View view, Class<?> type) {
        // The root itself is checked first, so it is returned when it already has the type.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
