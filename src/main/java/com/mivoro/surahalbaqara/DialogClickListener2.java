/*
 * Resets the activity's infoDialogShown flag when any dialog button is pressed; which button was
 * pressed is not checked.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
    final Audio102060 activity;

    DialogClickListener2(Audio102060 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.infoDialogShown = false;
    }
}
