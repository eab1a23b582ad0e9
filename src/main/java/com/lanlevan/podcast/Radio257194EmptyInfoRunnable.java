/*
 * Runnable used by Radio257194 when an AudioItem has no track info to show. It releases
 * metadataTask and pendingTrackInfoItem, then fills the same fields as the callback path, so
 * dialog 2 shows the item's own title and description.
 */
package com.lanlevan.podcast;

final class Radio257194EmptyInfoRunnable implements Runnable {
    final Radio257194 radio;
    final AudioItem item;
    
    Radio257194EmptyInfoRunnable(Radio257194 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * Fallback that shows only the item's title and description, with every other track-info field
     * blank, after removing dialog 3.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        
        radio.metadataTask = null;
        
        radio.pendingTrackInfoItem = null;
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // A zero trackInfoScrollY keeps an earlier item's offset from carrying over.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
