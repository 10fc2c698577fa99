/*
 * Reports a failed track-info lookup by removing dialog 3 and showing an error toast.
 */
package com.mivoro.surahalbaqara;

import android.widget.Toast;

final class PrimaryTrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    PrimaryTrackInfoErrorRunnable(Audio102050 activity) {
        this.activity = activity;
    }

    final Audio102050 activity;
}
