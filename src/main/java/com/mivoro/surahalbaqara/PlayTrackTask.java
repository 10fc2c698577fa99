/*
 * Swaps dialog 3 for dialog 2 on the activity, after filling the track info fields from the
 * resolved track.
 */
package com.mivoro.surahalbaqara;

final class PlayTrackTask implements Runnable {
    final Audio102061 activity;
    final AudioItem item;
    final LoadedTrack resolved;

    PlayTrackTask(Audio102061 activity, AudioItem audioItem, LoadedTrack loadedTrack) {
        this.activity = activity;
        this.item = audioItem;
        this.resolved = loadedTrack;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The resolved track is applied before the info dialog is shown.
        activity.fillTrackInfo(this.item, this.resolved);
        // The scroll offset resets to 0 and showingTrackInfo is set before showDialog, so a later
        // scroll restore starts at the top and the flag already reads true.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
