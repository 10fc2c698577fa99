/*
 * Resets showingTrackInfo on Audio102061 when the info dialog is cancelled, such as by the back
 * key, so it no longer reads as showing.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class DialogCancelListenerAlt implements DialogInterface.OnCancelListener {
    final Audio102061 activity;

    DialogCancelListenerAlt(Audio102061 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
