/*
 * Fills the page's track-info fields from the item alone, with artist, album, year and Shoutcast
 * text left blank, then shows dialog 2. It clears currentLoader and pendingItem first, so no
 * lookup stays recorded against the page.
 */
package com.lanlevan.podcast;

final class Radio257182EmptyInfoRunnable
    implements Runnable
{

    Radio257182EmptyInfoRunnable(Radio257182 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.currentLoader = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio257182 radio;
    final AudioItem item;
}
