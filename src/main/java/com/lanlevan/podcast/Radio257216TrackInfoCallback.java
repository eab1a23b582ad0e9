/*
 * Turns the end of a track-info lookup for one item into the track-info screen of Radio257216.
 * Dialog 3 goes and the owner's trackInfoTask is dropped. The trackInfo fields take the item's
 * title and description plus any fetched artist, album and year, then dialog 2 opens. Owner and
 * item are fixed at construction, so each lookup needs its own callback.
 */
package com.lanlevan.podcast;

final class Radio257216TrackInfoCallback implements TrackInfoCallback
{
    final Radio257216 owner;
    final AudioItem item;

    Radio257216TrackInfoCallback(Radio257216 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;

        // Title and description always come from the item. Artist, album and year are blanked when
        // no info arrived, so values from an earlier item never show.
        this.owner.trackInfoTitle = this.item.title;

        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // A tag lookup carries no Shoutcast data, so that field is emptied on both paths.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;

        // The flag is set before dialog 2 is shown.
        this.owner.showingTrackInfo = true;

        this.owner.pendingTrackInfoItem = null;
        this.owner.showDialog(2);
    }
}
