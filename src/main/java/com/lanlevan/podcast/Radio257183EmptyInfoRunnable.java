/*
 * Shows dialog 2 for an item using only its title and description, after dismissing dialog 3,
 * calling cancelTrackInfoLookup and calling updatePlaybackUi. Artist, album, year and Shoutcast
 * text are all blanked.
 */
package com.lanlevan.podcast;

final class Radio257183EmptyInfoRunnable
    implements Runnable
{

    final Radio257183 activity;
    final AudioItem item;

    Radio257183EmptyInfoRunnable(Radio257183 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.updatePlaybackUi();
        activity.trackInfoTitle = item.title;
        // A chained assignment, so all three fields end up holding the same empty string.
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
