/*
 * When the dialog is cancelled, this interrupts Audio102057's running currentTask, forgets that
 * task and pendingItem, and removes dialog 3. Nothing happens if no task is running.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio102057 activity;

    CancelTaskListener(Audio102057 audio) {
        this.activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.currentTask != null) {
            this.activity.currentTask.cancel(true);
            this.activity.currentTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }
}
