/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast; the activity's
 * fetch fields stay untouched.
 */
package com.mivoro.surahalbaqara;

import android.widget.Toast;

final class ShowInfoErrorRunnable2 implements Runnable {
    final Audio102058 activity;

    ShowInfoErrorRunnable2(Audio102058 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
