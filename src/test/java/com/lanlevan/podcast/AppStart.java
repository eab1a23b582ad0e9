/*
 * One Robolectric test that serves as the app's start command: it opens a screen the way the Pages
 * helpers do, lets it run for a fixed time, then dumps that screen as text and as a PNG. The
 * -Dsettle property sets the running time in milliseconds, 3000 by default.
 */
package com.lanlevan.podcast;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as Android would: the manifest's launcher activity, then
 * the page named by -Dpage (its class's simple name) tapped on the home list. Prints the screen's
 * visible text and writes target/screen.png. The station server stand-in serves the pages' streams
 * and files meanwhile. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        station.StationServer.start();
        Activity screen = Pages.home();
        String page = System.getProperty("page", "");
        if (!page.isEmpty()) {
            // The controller from open has already run setup, so get() yields the visible page.
            screen = Pages.open(screen, page).get();
        }
        // What the page started settles: a short while with its services run, as on a device.
        final long settled = System.currentTimeMillis() + Long.getLong("settle", 3000);
        // The callable turns true only once the deadline passes, so waitFor keeps running services
        // and the looper until then; its 500 tries of 20 ms give up after about ten seconds, so a
        // larger settle ends in its timeout.
        Pages.waitFor(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > settled;
            }
        });
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getTitle());
        printText(root);
        // The decor view has its size from setup; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory; FileOutputStream fails if the target directory
        // does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
    }

    private static void printText(View view) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
