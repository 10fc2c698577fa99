package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class PrimaryCancelTaskListener implements DialogInterface.OnCancelListener {

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Without a download task, cancelling does nothing more. Otherwise the task is cancelled
        // with interruption allowed, and dialog 3 is removed.
        if (activity.downloadTask != null) {
            activity.downloadTask.cancel(true);
            Audio102050.resetTrackInfo(activity);
            Audio102050.clearTrackInfo(activity);
            activity.removeDialog(3);
        }
    }

    PrimaryCancelTaskListener(Audio102050 activity) {
        this.activity = activity;
    }

    final Audio102050 activity;
}
