/*
 * Swaps dialog 3 for dialog 2, setting the activity's track info fields, scroll and shown flag
 * first, then passes the item's uri to differsFromLastHtml.
 */
package com.mivoro.surahalbaqara;

/**
 * Shows the loaded track info of an Audio102057 item in the track info dialog.
 */
final class PlayTrackWithInfoRunnable3 implements Runnable {
    final Audio102057 activity;
    final AudioItem item;
    final LoadedTrack info;

    PlayTrackWithInfoRunnable3(Audio102057 audio, AudioItem item, LoadedTrack trackInfo) {
        this.activity = audio;
        this.item = item;
        this.info = trackInfo;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.updateTrackInfo(this.item, this.info);
        // The scroll is reset before showDialog so a new item's info opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        this.activity.differsFromLastHtml(this.item.getUri());
    }
}
