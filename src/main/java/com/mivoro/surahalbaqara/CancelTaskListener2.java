package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    final Audio102058 activity;

    CancelTaskListener2(Audio102058 audio) {
        this.activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.currentTask != null) {
            this.activity.currentTask.cancel(true);
            Audio102058.clearTrackTask(this.activity);
            Audio102058.resetTrackInfoState(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
