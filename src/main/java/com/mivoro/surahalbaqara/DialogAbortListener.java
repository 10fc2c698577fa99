/*
 * When its dialog is cancelled, it stops a running task with cancel(true) and forgets both the
 * task and the pending item. It then removes dialog 3. With no task running, it does nothing.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class DialogAbortListener implements DialogInterface.OnCancelListener {

    DialogAbortListener(Audio102065 audio102065) {
        activity = audio102065;
    }

    public final void onCancel(final DialogInterface dialog) {
        if(activity.currentTask != null) {
            activity.currentTask.cancel(true);
            // Clearing the fields lets later code see that no lookup is in progress.
            activity.currentTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }

    final Audio102065 activity;
}
