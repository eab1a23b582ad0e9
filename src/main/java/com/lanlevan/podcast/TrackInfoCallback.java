/*
 * A single-method interface, so an anonymous class or lambda can receive the tags.
 */
package com.lanlevan.podcast;

/**
 * Receives the tags that an {@link AssetInfoTask} or {@link RemoteInfoTask} read, on the UI
 * thread. The info is never null; a file that could not be read gives one with no values.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
