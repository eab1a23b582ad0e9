/*
 * Immutable value that StreamInfoTask builds from the status page's seven fields, in the order
 * they appear. empty() always returns the same instance, so pages can test for "no info" with ==.
 * A parsed result of all zeros and an empty title is still a distinct object.
 */
package com.lanlevan.podcast;

/**
 * A Shoutcast station's status, as its server reports it on the v1 status page (/7.html): the
 * listener counts, whether the stream is up (status 0 is offline), its bitrate in kbps and the
 * song now playing.
 */
public final class ShoutcastInfo {

    /** Stands for "no station info": pages compare against this instance to show only the basics. */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Unlike the public int fields, the title is read only through getSongTitle.
     */
    private final String songTitle;

    /**
     * Package-private, so only code in this package, such as StreamInfoTask's parser, builds
     * instances; the arguments are stored unchecked.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; empty, never null, when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
