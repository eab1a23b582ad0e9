/*
 * Handles each load request on the IntentService's queue, one at a time. The request's file name
 * picks a file in the app's private files, AudioCacheMap.read parses it at the default cache size,
 * and AudioCacheService.putCache registers the result. The broadcast action then ends in LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.lanlevan.podcast;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and publishes the map in
 * AudioCacheService's registry under that name before it broadcasts LOADED, where the service
 * picks it up. MERGE_AND_DELETE is passed back on every result.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.lanlevan.podcast.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(fileName);
        String result;
        // A missing file is reported apart from a broken one, so a receiver can tell "nothing
        // saved yet" from a failed read.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(fileName, AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize()));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException error) {
                error.printStackTrace();
                result = "ERROR";
            }
        }
        Intent local = new Intent("com.lanlevan.podcast.AudioCacheLoader.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA + "FILENAME", fileName);
        // Defaults to false when the request did not set it.
        local.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
