/*
 * Shows looked-up track information in dialog 2 after closing dialog 3, taking title and
 * description from the item and artist, album and year from the info.
 */
package com.lanlevan.podcast;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
   final Radio257197 radio;
   final AudioItem item;
   
   TrackInfoLoadedCallback(Radio257197 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.trackInfoTitle = item.title;
      // A null info still opens the dialog, with artist, album and year left blank.
      if (info != null)
      {
         radio.trackInfoArtist = info.artist;
         radio.trackInfoAlbum = info.album;
         radio.trackInfoYear = info.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.trackInfoItem = null;
      radio.showDialog(2);
   }
}
