/*
 * One mutable record per cached track: its file name, partial-download path, saved flag, playback
 * position and a state that covers both download and playback phases. The fields are public and
 * start empty, false, 0 or NONE, so a fresh record means no file and no activity.
 */
package com.lanlevan.podcast;

/**
 * One record of the audio cache, keyed by the track's uri in AudioCacheMap. The pages read its
 * fields directly and change it only through the cache service.
 */
public class CacheItem {
    /**
     * The download states come from the cache service, the playback states (PLAYING, STREAMING,
     * PAUSED, STOPPED) from the pages, which mirror the player into the record of each row.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** Name of the cached file inside the cache directory; AudioCacheMap.getFilePath turns it into a path. */
    public String fileName = "";
    /**
     * Starts at NONE, so the record from empty() reports neither a download nor playback.
     */
    public CacheState state = CacheState.NONE;
    /** True once the whole file is in the cache directory. */
    public boolean saved;
    /** Playback position kept for the track; the restart action sets it back to 0. */
    public int progress;
    /** Where the download is written until it is complete. */
    public String partialFilePath = "";

    /** A record with no file, used where a lookup must not give null. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
