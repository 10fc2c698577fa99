/*
 * Fills Audio102050's track info fields through applyTrackInfo, then resets the scroll and raises
 * the shown flag before dialog 2 appears.
 */
package com.mivoro.surahalbaqara;

/**
 * Applies the loaded metadata and swaps dialog 3 for dialog 2.
 */
final class PrimaryTrackInfoResultRunnable implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.applyTrackInfo(item, result);
        // Cleared before showDialog(2) so the new info starts at the top, not at an earlier
        // scroll.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    PrimaryTrackInfoResultRunnable(Audio102050 activity, AudioItem audioItem, LoadedTrack loadedTrack) {
        this.activity = activity;
        item = audioItem;
        result = loadedTrack;
    }

    final Audio102050 activity;
    final AudioItem item;
    final LoadedTrack result;
}
