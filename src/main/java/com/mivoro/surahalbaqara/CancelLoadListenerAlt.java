package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class CancelLoadListenerAlt implements DialogInterface.OnCancelListener {
    final Audio102061 activity;

    CancelLoadListenerAlt(Audio102061 activity) {
        this.activity = activity;
    }

    /**
     * Does nothing unless a track info task exists.
     */
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.trackInfoTask != null) {
            // true lets the running task be interrupted. The two cleanup calls and removal of
            // dialog 3 follow, only in this case.
            this.activity.trackInfoTask.cancel(true);
            Audio102061.access$5300(this.activity);
            Audio102061.access$5000(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
