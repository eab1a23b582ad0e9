/*
 * Holds one playlist entry's address, text fields and kind, and answers the questions the player
 * and pages ask of it: whether it can be downloaded, shared or played from assets, and whether two
 * items are the same track. TrackType maps the names used in resource arrays to kinds. The
 * Parcelable code writes and reads the fields in one fixed order.
 */
package com.lanlevan.podcast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a live stream, a remote audio file, an audio file shipped in the app's
 * assets, or a remote playlist file that PlaylistBuilder expands into its tracks. It is
 * Parcelable so a page can keep the track whose info it is fetching across recreation and hand a
 * track to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track the pages' track_types arrays name. A page's array holds the name given
     * to each constant, one for each entry of its track_files array.
     */
    public enum TrackType {
        /** A live stream, for example a Shoutcast station: it has no end, so it is never cached. */
        LIVE_STREAM("stream"),
        /** An audio file on the web. */
        REMOTE_FILE("remote"),
        /** An audio file under the app's assets, named relative to the playlist's folder. */
        ASSET("asset"),
        /** A remote playlist file (M3U or PLS) that stands for the tracks it lists. */
        PLAYLIST("playlist");

        /**
         * The text a track_types entry must hold. Only the parcel uses the constant's own enum
         * name.
         */
        final String resourceName;

        TrackType(String resourceName) {
            this.resourceName = resourceName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track_types entry. Case and surrounding blanks are ignored, since the arrays are
         * typed by hand; any other name throws IllegalArgumentException.
         */
        static TrackType fromResourceName(String name) {
            // Example: " Stream " matches LIVE_STREAM, because the input is trimmed and case is
            // ignored.
            for (TrackType type : values()) {
                if (type.resourceName.equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + name);
        }
    }

    /**
     * Empty strings, not nulls, for uri, title and description, so text shown from it needs no
     * null check.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, TrackType.REMOTE_FILE);

    /** A web address, or the asset's file name for ASSET tracks. */
    public final String uri;
    public final String title;
    public final String description;
    /** Null unless the playlist file named them. */
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, String artist, String album, String year,
                     TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The type travels by its enum name, so valueOf needs the constant's exact name, not its
        // resource name.
        type = TrackType.valueOf(in.readString());
    }

    /**
     * The one item that stands for "no track", so callers need no null checks. It matches no real
     * item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or they are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls. Example: areSame(null, item) is false, while two separately
        // built items with the same type, uri and title give true.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same kind, same address and same title: the same track even in another playlist object. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals counts two nulls as equal. Description, artist, album and year play no
        // part.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only remote files can be downloaded into the cache; streams never end and assets are local. */
    public boolean isDownloadable() {
        // A null or empty address cannot be fetched, so it is ruled out even for a remote file.
        return type == TrackType.REMOTE_FILE && uri != null && uri.length() > 0;
    }

    /** A web address is worth sharing; an asset's name means nothing outside the app. */
    public boolean hasShareableUri() {
        return type != TrackType.ASSET && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
