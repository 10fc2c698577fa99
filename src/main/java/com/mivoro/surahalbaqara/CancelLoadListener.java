/*
 * When the loading dialog is cancelled, this stops the pending track-info task with cancel(true)
 * and clears the activity's task and pending item.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
    final Audio102060 activity;

    CancelLoadListener(Audio102060 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            Audio102060.clearTrackInfoTask(this.activity);
            Audio102060.clearPendingTrackInfoItem(this.activity);
            // Dialog id 3 is removed only if a task existed; with no stored task, cancelling does
            // nothing here.
            this.activity.removeDialog(3);
        }
    }
}
