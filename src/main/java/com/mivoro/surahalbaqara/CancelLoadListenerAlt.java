/*
 * On cancelling the loading dialog, this cancels the stored info task and nulls infoTask and
 * pendingItem on Audio102061.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class CancelLoadListenerAlt implements DialogInterface.OnCancelListener {
    final Audio102061 activity;

    CancelLoadListenerAlt(Audio102061 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Nothing happens when no info task is stored, so dialog 3 is not removed in that case.
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            this.activity.infoTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }
}
