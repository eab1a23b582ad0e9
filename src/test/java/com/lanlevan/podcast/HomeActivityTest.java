/*
 * Checks that the launcher lists one row for each manifest activity other than itself, in manifest
 * order.
 */
package com.lanlevan.podcast;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void launcherListsTheStationPages() throws Exception {
        Activity home = Pages.home();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // All activities from the package info, less one for the launcher, which its own list
        // leaves out.
        int pages = home.getPackageManager().getPackageInfo(home.getPackageName(),
                android.content.pm.PackageManager.GET_ACTIVITIES).activities.length - 1;
        // Counts rows through the adapter rather than the views, so rows off screen count too.
        assertEquals(pages, list.getAdapter().getCount());
        // By their titles, in the manifest's order: Radio257181 first.
        assertEquals(home.getString(R.string.Radio257181_activity_title), list.getAdapter().getItem(0).toString());
    }
}
