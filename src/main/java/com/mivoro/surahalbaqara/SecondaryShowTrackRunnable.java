/*
 * Finishes a track-info load for Audio102051 by passing the item and its loaded result to
 * activity.setTrackInfo.
 */
package com.mivoro.surahalbaqara;

/**
 * Applies the loaded metadata and swaps dialog 3 for dialog 2.
 */
final class SecondaryShowTrackRunnable implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.setTrackInfo(item, result);
        // Resetting the scroll offset to 0 opens the new dialog at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    SecondaryShowTrackRunnable(Audio102051 activity, AudioItem audioItem, LoadedTrack loadedTrack) {
        this.activity = activity;
        item = audioItem;
        result = loadedTrack;
    }

    final Audio102051 activity;
    final AudioItem item;
    final LoadedTrack result;
}
