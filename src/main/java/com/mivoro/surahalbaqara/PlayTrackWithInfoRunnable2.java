/*
 * Presents loaded track details on Audio102059 through its static helpers. It removes dialog 3,
 * sets the fields from the item and the loaded track, clears the saved scroll, marks the dialog
 * shown, opens dialog 2, and then calls hasNewBadHtml with the item's uri.
 */
package com.mivoro.surahalbaqara;

final class PlayTrackWithInfoRunnable2 implements Runnable {
    final Audio102059 activity;
    final AudioItem item;
    final LoadedTrack info;

    PlayTrackWithInfoRunnable2(Audio102059 audio, AudioItem item, LoadedTrack trackInfo) {
        this.activity = audio;
        this.item = item;
        this.info = trackInfo;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio102059.setTrackInfo(this.activity, this.item, this.info);
        Audio102059.clearTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Audio102059.hasNewBadHtml(this.activity, this.item.getUri());
    }
}
