/*
 * Opens the Radio257181 page from home and checks that its toolbar carries the page title, sits
 * above the list, and that its up button starts the home activity and finishes the page.
 */
package com.lanlevan.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void homeOpensThePageWhoseToolbarLeadsUpToHome() throws Exception {
        Activity home = Pages.home();
        String title = home.getString(R.string.Radio257181_activity_title);
        Activity page = Pages.open(home, "Radio257181").get();
        // Runs work the page posted while opening, before its toolbar and list positions are read.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = (Toolbar) Pages.find(page.getWindow().getDecorView(), Toolbar.class);
        assertNotNull(toolbar);
        assertEquals(title, toolbar.getTitle().toString());

        // The list starts below the toolbar, not under it.
        int[] toolbarAt = new int[2];
        int[] listAt = new int[2];
        toolbar.getLocationInWindow(toolbarAt);
        page.findViewById(R.id.recycler).getLocationInWindow(listAt);
        assertTrue(toolbar.getHeight() > 0);
        // In window coordinates, the list's top must be at or below the toolbar's bottom edge.
        assertTrue(listAt[1] >= toolbarAt[1] + toolbar.getHeight());

        // Up, the toolbar's navigation button, goes back to the home screen.
        ArrayList<View> up = new ArrayList<View>();
        // The navigation button is found by its content description, which must match exactly one
        // view.
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, up.size());
        up.get(0).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        // Up must start the home activity itself and finish this page, not just go back.
        assertEquals(home.getClass().getName(), next.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
