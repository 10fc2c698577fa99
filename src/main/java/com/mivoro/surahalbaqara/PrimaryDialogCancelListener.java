/*
 * Clears the activity's showingTrackInfo flag when the track-info dialog is cancelled rather than
 * closed by a button.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class PrimaryDialogCancelListener implements DialogInterface.OnCancelListener {

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

    PrimaryDialogCancelListener(Audio102050 activity) {
        this.activity = activity;
    }

    final Audio102050 activity;
}
