/*
 * Any dialog button click clears Audio102058's showingTrackInfo flag, whichever button was
 * pressed.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class ClickDismissListener2 implements DialogInterface.OnClickListener {
    final Audio102058 activity;

    ClickDismissListener2(Audio102058 audio) {
        this.activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
