/*
 * On dialog cancel, stops a running track-info task with interruption, forgets the pending item,
 * and removes dialog 3.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener
{
    final Audio102062 activity;
    
    CancelTrackInfoListener(final Audio102062 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // If no task is running the cancel does nothing, and dialog 3 is not removed.
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.trackInfoTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }
}
