/*
 * Clears Audio102058's showingTrackInfo flag whenever the dialog it is attached to is cancelled,
 * for example with back.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class CancelDialogListener2 implements DialogInterface.OnCancelListener {
    final Audio102058 activity;

    CancelDialogListener2(Audio102058 audio) {
        this.activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
