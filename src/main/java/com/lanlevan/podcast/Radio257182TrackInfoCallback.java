/*
 * Handles a finished track-info lookup for one item. It dismisses dialog 3, clears currentLoader
 * and pendingItem, copies artist, album and year from the result or blanks them on null, then
 * shows dialog 2.
 */
package com.lanlevan.podcast;

final class Radio257182TrackInfoCallback
    implements TrackInfoCallback
{

    Radio257182TrackInfoCallback(Radio257182 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.currentLoader = null;
        radio.trackInfoTitle = item.title;
        // A null result gives empty strings, so the fields never hold null and never keep an
        // earlier track's values.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }

    final Radio257182 radio;
    final AudioItem item;
}
