/*
 * Resets showingTrackInfo on Audio102061 when any dialog button is pressed; the which argument is
 * ignored.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class DialogClickListenerAlt implements DialogInterface.OnClickListener {
    final Audio102061 activity;

    DialogClickListenerAlt(Audio102061 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
