/*
 * Runnable that closes dialog 3 on a Radio257216 and clears trackInfoTask and
 * pendingTrackInfoItem. It fills the track-info fields from the item alone and opens dialog 2.
 */
package com.lanlevan.podcast;

final class Radio257216EmptyInfoRunnable
        implements Runnable
{
    final Radio257216 owner;
    final AudioItem item;

    Radio257216EmptyInfoRunnable(Radio257216 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;

        // Without a lookup result the dialog shows only the item's title and description, and
        // every looked-up field is cleared first.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Scroll resets to 0 so the dialog starts at the top.
        this.owner.trackInfoScrollY = 0;

        // The flag is set before showDialog(2) is called.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
