/*
 * Handles each save request on the IntentService's queue while in the foreground. onStartCommand
 * shows a quiet sync notification before handing the intent to the queue, and onHandleIntent
 * writes the registered map through AudioCacheMap.write.
 */
package com.lanlevan.podcast;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published in its registry under FILENAME to that file in
 * the app's private files, and broadcasts SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.lanlevan.podcast.extra.";
    /** Apart from the download notification's id, so ending this one leaves that one shown. */
    static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** AudioCacheService starts it with startForegroundService, which needs startForeground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start, before super queues the intent. The foreground ends when the
        // IntentService stops itself after its queue empties.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // A name with no registered map gives ERROR, as does a failed write.
        AudioCacheMap items = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (items != null) {
            try {
                // write holds the map's lock, so changes the service makes on the main thread wait
                // until the file is written.
                items.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException | JSONException error) {
                error.printStackTrace();
            }
        }
        Intent local = new Intent("com.lanlevan.podcast.AudioCacheSaver.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
