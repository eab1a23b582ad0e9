/*
 * Declares what a bound client may ask of the audio cache: queueing, starting and cancelling
 * downloads, deleting entries, updating a record's progress, saved flag and state, and looking up
 * a record or its file paths, all keyed by the track's uri. A listener hears each state change of
 * a record.
 */
package com.lanlevan.podcast;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. Keys are the tracks' uris; AudioCacheService
 * implements it for its current cache file.
 */
public interface CacheBinding {
    /** Told of every change of a record's state, on the thread that made it. */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean startDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String key);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.CacheState state);

    void setItemSaved(String key, boolean saved);

    void setItemStatus(String key, CacheItem.CacheState status);

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    boolean isFileCached(String key);

    String getCachedFilePath(String key);

    String getPartialFilePath(String key);

    /**
     * Takes a file name rather than a uri key, unlike the other methods.
     */
    void requestMergeAndDelete(String fileName);
}
