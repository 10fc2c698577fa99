/*
 * Closes dialog 3 and opens dialog 2 for the item's loaded track info on Audio102063, resetting
 * its scroll offset and marking the info dialog as visible.
 */
package com.mivoro.surahalbaqara;

final class DownloadStartRunnable2 implements Runnable
{
    final Audio102063 activity;
    final AudioItem item;
    final LoadedTrack info;
    
    DownloadStartRunnable2(final Audio102063 activity, final AudioItem item, final LoadedTrack info) {
        this.activity = activity;
        this.item = item;
        this.info = info;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.setTrackInfo(this.item, this.info);
        // Zero starts the info view at the top rather than where an earlier dialog left it.
        this.activity.infoScrollY = 0;
        this.activity.infoDialogVisible = true;
        this.activity.showDialog(2);
        // The title is set from the item's uri after the dialog is requested.
        this.activity.setTrackTitle(this.item.getUri());
    }
}
