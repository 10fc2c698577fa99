/*
 * Clears showingTrackInfo for any button press on the dialog, because the which argument is
 * ignored.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class PrimaryDialogClickListener implements DialogInterface.OnClickListener{

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }

    PrimaryDialogClickListener(Audio102050 activity) {
        this.activity = activity;
    }

    final Audio102050 activity;
}
