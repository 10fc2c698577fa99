/*
 * Presents loaded track details on Audio102058. It removes dialog 3, fills the fields through
 * setTrackInfo from the item and the loaded track, scrolls to the top, flags the dialog as
 * showing, shows dialog 2, and finally calls hasChangedHtml with the item's uri.
 */
package com.mivoro.surahalbaqara;

final class PlayTrackWithInfoRunnable implements Runnable {
    final Audio102058 activity;
    final AudioItem item;
    final LoadedTrack info;

    PlayTrackWithInfoRunnable(Audio102058 audio, AudioItem item, LoadedTrack trackInfo) {
        this.activity = audio;
        this.item = item;
        this.info = trackInfo;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.setTrackInfo(this.item, this.info);
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        this.activity.hasChangedHtml(this.item.getUri());
    }
}
