/*
 * Exercises the Radio257181 page's long-press entries. Share sends a text with the track's title
 * and station URL. Each sound entry makes the page start a service that stores the track's bytes
 * in that sound type's shared folder and sets it as the default. The live stream is refused with a
 * toast. A separate test starts the ringtone service directly on a file the station lacks, then
 * waits for its local error broadcast.
 */
package com.lanlevan.podcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

    @Before
    public void setUp() throws Exception {
        // Track one and the missing file are fetched from this server on port 8157.
        StationServer.start();
        // Shared storage is reported as mounted, since setSound checks that each copy lies in a
        // shared media folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric lets the app write system settings; the storage permission is granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void shareSendsTheTrackAndTheSoundsAreSetButNotFromTheLiveStream() throws Exception {
        Activity page = Pages.open(Pages.home(), "Radio257181").get();
        // The page is built with its three sound entries off; they are on here as in a page built
        // with them.
        ReflectionHelpers.setField(page, "ringtoneEnabled", true);
        ReflectionHelpers.setField(page, "notificationEnabled", true);
        ReflectionHelpers.setField(page, "alarmEnabled", true);

        // Long-presses the "Track one" row and picks Share from its menu.
        Pages.choose(page, "Track one", R.string.audio_context_menu_share);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The expected text is the listening_to string filled with the title, a space, and the
        // file's URL on the local station.
        assertEquals(page.getString(R.string.listening_to, "Track one http://localhost:8157/files/track1.mp3"),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // The jingle row plays this bundled asset, and Track one is the file the station serves at
        // /files/track1.mp3, so each copy can be compared byte for byte.
        byte[] jingle = page.getAssets().open("radio257181_track.mp3").readAllBytes();
        byte[] trackOne = Files.readAllBytes(new File("stubs/station/files/track1.mp3").toPath());
        // Each type has its own default and folder, so the jingle is set twice, as ringtone and as
        // alarm, and checked apart each time.
        setSound(page, "Station 257181 jingle", R.string.audio_context_menu_ringtone,
                RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, jingle);
        setSound(page, "Track one", R.string.audio_context_menu_notification_sound,
                RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, trackOne);
        setSound(page, "Station 257181 jingle", R.string.audio_context_menu_alarm_sound,
                RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, jingle);

        Pages.choose(page, "Station 257181 live", R.string.audio_context_menu_ringtone);
        // The toast names the kind of sound that was refused, here the ringtone string.
        assertEquals(page.getString(R.string.unable_to_set_live_stream, page.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeFetchedReportsAnErrorAndLeavesTheRingtone() throws Exception {
        // The receiver fills this list, and the wait below polls it.
        final List<String> heard = new ArrayList<String>();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.lanlevan.podcast.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        // The station has no missing.mp3 under its files folder and answers 404, so the download
        // fails.
        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.AUDIO_ITEM", new AudioItem(
                "http://localhost:8157/files/missing.mp3", "Missing", "", null, null, null,
                AudioItem.TrackType.REMOTE_FILE));
        intent.putExtra("com.lanlevan.podcast.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        context.startService(intent);
        Pages.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !heard.isEmpty();
            }
        });
        // A null default means the failed download set no ringtone; Robolectric starts each test
        // with fresh settings.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Chooses the sound entry on the track, runs the service the page starts, and checks that the
     * type's default is a copy of the track's bytes in the type's shared folder.
     */
    private static void setSound(final Activity page, String track, int entry, final int type, String folder,
                                 byte[] bytes) throws Exception {
        Pages.choose(page, track, entry);
        // The callable gives null until the service has set the type's default.
        Uri sound = Pages.waitFor(new Callable<Uri>() {
            @Override
            public Uri call() {
                return RingtoneManager.getActualDefaultRingtoneUri(page, type);
            }
        });
        // Both the stream and the cursor are closed when the checks end, whether they pass or
        // fail.
        try (InputStream in = page.getContentResolver().openInputStream(sound);
             Cursor row = page.getContentResolver().query(sound,
                     new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertArrayEquals(bytes, in.readAllBytes());
            assertTrue(row.moveToFirst());
            // The path is the failure message, so a wrong folder shows where the copy went.
            assertTrue(row.getString(0), row.getString(0).startsWith(folder));
        }
    }
}
