/*
 * Resets the activity's infoDialogShown flag when the info dialog is cancelled, such as by the
 * back key, so it no longer reads as showing.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio102060 activity;

    DialogCancelListener(Audio102060 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.infoDialogShown = false;
    }
}
