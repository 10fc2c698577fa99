/*
 * Takes fetched tag data for an item on Audio102058 and displays it. It removes dialog 3, clears
 * gettingTrackInfo and trackInfoTask, sets the title, artist, album, year and description, empties
 * shoutcast, zeroes the scroll, and shows dialog 2.
 */
package com.mivoro.surahalbaqara;

final class TrackInfoCallback2 implements TrackInfoListener {
    final Audio102058 activity;
    final AudioItem item;

    TrackInfoCallback2(Audio102058 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // When info is null, artist, album and year become empty strings, and the dialog still
        // shows the title and description.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoTask = null;
        this.activity.showDialog(2);
    }
}
