/*
 * Shows an item's title and description in dialog 2 after closing dialog 3. It clears the pending
 * task and item, blanks the artist, album, year and Shoutcast fields, and resets the scroll.
 */
package com.lanlevan.podcast;

final class ShowTrackInfoRunnable implements Runnable
{
   final Radio257197 radio;
   final AudioItem item;
   
   ShowTrackInfoRunnable(Radio257197 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.trackInfoItem = null;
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
}
