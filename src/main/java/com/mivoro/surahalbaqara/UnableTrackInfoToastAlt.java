/*
 * Removes dialog 3 from Audio102061 and shows the track-info failure message as a long toast,
 * duration 1.
 */
package com.mivoro.surahalbaqara;

import android.widget.Toast;

final class UnableTrackInfoToastAlt implements Runnable {
    final Audio102061 activity;

    UnableTrackInfoToastAlt(Audio102061 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
