/*
 * On dialog cancel, this interrupts Audio102058's trackInfoTask, forgets it and gettingTrackInfo,
 * and removes dialog 3. If no task is set, the cancel has no effect.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    final Audio102058 activity;

    CancelTaskListener2(Audio102058 audio) {
        this.activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.trackInfoTask = null;
            this.activity.gettingTrackInfo = null;
            this.activity.removeDialog(3);
        }
    }
}
