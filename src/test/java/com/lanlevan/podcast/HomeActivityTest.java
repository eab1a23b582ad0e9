package com.lanlevan.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void launcherListsTheStationPages() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanlevan.podcast");
        assertNotNull(launch);
        HomeActivity home = (HomeActivity) Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        int pages = home.getPackageManager().getPackageInfo(home.getPackageName(),
                android.content.pm.PackageManager.GET_ACTIVITIES).activities.length - 1;
        assertEquals(pages, list.getAdapter().getCount());
    }
}
