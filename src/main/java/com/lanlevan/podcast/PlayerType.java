/*
 * Lists the ways pages play tracks; only streaming exists.
 */
package com.lanlevan.podcast;

/**
 * How a page's tracks are played. The pages stream them, which is also what they assume until
 * PodcastPreferences has been read.
 */
public enum PlayerType {
    STREAM
}
