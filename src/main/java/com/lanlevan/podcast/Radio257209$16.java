package com.lanlevan.podcast;

final class Radio257209$16 implements TrackInfoCallback {
	final Radio257209 radio;
    
    final AudioItem item;

    Radio257209$16(Radio257209 activity, AudioItem ai) {
        radio = activity;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // A null TrackInfo still opens dialog 2, with title, artist and album blanked so earlier
        // values don't show.
        radio.removeDialog(3);
        Radio257209.access$5200(radio);
        radio.infoStationName = item.name;
        if (ti != null) {
            radio.infoTitle = ti.title;
            radio.infoArtist = ti.artist;
            radio.infoAlbum = ti.album;
        } else {
            radio.infoAlbum = "";
            radio.infoArtist = "";
            radio.infoTitle = "";
        }
        radio.infoComment = "";
        // Station name and URL always come from the item, not from the TrackInfo.
        radio.infoUrl = item.url;
        Radio257209.access$5000(radio);
        radio.infoUpdated = true;
        Radio257209.access$5400(radio);
        radio.showDialog(2);
    }
}
