/*
 * Clears Audio102057's showingTrackInfo flag when any dialog button is clicked; which button was
 * clicked is ignored.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {
    final Audio102057 activity;

    ClickDismissListener(Audio102057 audio) {
        this.activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
