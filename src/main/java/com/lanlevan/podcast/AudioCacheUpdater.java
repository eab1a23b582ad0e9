/*
 * Marks one key as downloaded in a given cache file, on the IntentService's queue and in the
 * foreground, as AudioCacheSaver does. It prefers the map registered under the file name, so the
 * copy in memory and the file agree. Otherwise it reads the file, or starts an empty map when
 * there is none, and changes and writes that copy without registering it.
 */
package com.lanlevan.podcast;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being the current one: KEY
 * becomes saved and DOWNLOADED in the cache file AUDIO_CACHE_FILENAME, in its registered map if
 * it has one, else in the file itself. The result broadcast carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.lanlevan.podcast.extra.";
    /**
     * Differs from AudioCacheSaver's id, so each service shows its own notification.
     */
    static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** AudioCacheService starts it with startForegroundService, which needs startForeground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(fileName);
        String result = "SAVED";
        try {
            AudioCacheMap items = AudioCacheService.getCache(fileName);
            if (items == null) {
                items = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // saved is set before the status, because setStatus tells the status listener at once,
            // and the listener should find the record already saved.
            items.setSaved(key, true);
            items.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            items.write(file);
        } catch (IOException | JSONException | IllegalArgumentException error) {
            error.printStackTrace();
            result = "ERROR";
        }
        Intent local = new Intent("com.lanlevan.podcast.AudioCacheUpdater.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so receivers get KEY and AUDIO_CACHE_FILENAME back
        // under the same names.
        local.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
