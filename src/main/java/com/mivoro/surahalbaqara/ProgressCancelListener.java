/*
 * Cancels Audio102066's track info task when the dialog it listens on is cancelled, interrupting
 * the task if it is running, then clears the task and pending item and removes dialog 3.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {

    ProgressCancelListener(Audio102066 audio102066) {
        activity = audio102066;
    }

    public final void onCancel(final DialogInterface dialog) {
        // Without a current task, cancelling leaves dialog 3 and the track info untouched.
        if(activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            activity.removeDialog(3);
        }
    }

    final Audio102066 activity;
}
