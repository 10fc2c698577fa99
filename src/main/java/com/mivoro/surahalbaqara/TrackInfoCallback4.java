/*
 * Receives looked-up details for an item, closes dialog 3, clears the pending lookup, fills the
 * activity's track-info fields and opens dialog 2.
 */
package com.mivoro.surahalbaqara;

final class TrackInfoCallback4 implements TrackInfoListener
{
    final Audio102062 audio;
    final AudioItem item;
    
    TrackInfoCallback4(final Audio102062 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.getArtist();
            this.audio.trackInfoAlbum = trackInfo.getAlbum();
            this.audio.trackInfoYear = trackInfo.getYear();
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every call.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.scrollY = 0;
        this.audio.showingTrackInfo = true;
        // With the task cleared, a later cancel through CancelTrackInfoListener finds no task and
        // does nothing.
        this.audio.trackInfoTask = null;
        this.audio.showDialog(2);
    }
}
