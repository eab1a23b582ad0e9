/*
 * An immutable set of four tag strings, set once by the package-private constructor and read
 * through public final fields; nothing checks or trims the values.
 */
package com.lanlevan.podcast;

/**
 * The tags of an audio file. Each value is null when the file does not carry it, or when the
 * file could not be read at all.
 */
public final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
