/*
 * Opens the asset's stream in doInBackground and passes it, with its length, to the inherited
 * readTags. The result, or a TrackInfo of nulls on failure, is then delivered to the callback.
 */
package com.lanlevan.podcast;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file shipped in the app's assets, from the descriptor the page
 * opened, and hands them to the callback on the UI thread.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, so each execute handles one file.
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            InputStream in = descriptor.createInputStream();
            try {
                return readTags(in, descriptor.getLength());
            } finally {
                // The stream is closed even when readTags throws.
                in.close();
            }
        } catch (IOException e) {
            // An unreadable file still ends the lookup, with no tags.
            e.printStackTrace();
            return new TrackInfo(null, null, null, null);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
