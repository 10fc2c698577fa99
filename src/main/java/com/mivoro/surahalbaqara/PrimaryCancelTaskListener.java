/*
 * Cancels an in-flight track-info load when its dialog is cancelled. It drops the loader and
 * pending item, then removes dialog 3. If no loader exists, nothing happens.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class PrimaryCancelTaskListener implements DialogInterface.OnCancelListener {

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoLoader = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }

    PrimaryCancelTaskListener(Audio102050 activity) {
        this.activity = activity;
    }

    final Audio102050 activity;
}
