package com.lanlevan.podcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens screens as a user does: the launcher activity, then a page tapped on its list. */
final class Pages {
    private Pages() {
    }

    /** Starts the manifest's launcher activity and returns it, set up and visible. */
    static Activity home() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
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
                list.performItemClick(null, position, position);
            }
            if (!activity.name.equals(home.getClass().getName())) {
                position++;
            }
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next == null) {
            throw new IllegalArgumentException("No page " + page + " on the home screen");
        }
        return Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
    }
}
