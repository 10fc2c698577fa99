/*
 * Shows dialog 2 for an item using only its title and description. It first removes dialog 3,
 * clears pendingItem and currentTask, blanks the artist, album, year and shoutcast fields, and
 * resets the scroll to the top, so nothing from an earlier track carries over.
 */
package com.mivoro.surahalbaqara;

final class PlayTrackRunnable implements Runnable {
    final Audio102057 activity;
    final AudioItem item;

    PlayTrackRunnable(Audio102057 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.currentTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
