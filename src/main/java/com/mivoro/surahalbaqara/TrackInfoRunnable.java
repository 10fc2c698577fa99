/*
 * Shows dialog 2 for an item with only its own title and description, blanking artist, album, year
 * and shoutcast after closing dialog 3 and dropping the pending item and task.
 */
package com.mivoro.surahalbaqara;

final class TrackInfoRunnable implements Runnable
{
    final Audio102062 audio;
    final AudioItem item;
    
    TrackInfoRunnable(final Audio102062 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingItem = null;
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        // Zero makes ScrollToPositionRunnable4 scroll the info view to the top.
        this.audio.scrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
