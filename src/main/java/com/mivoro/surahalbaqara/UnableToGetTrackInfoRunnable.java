/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivoro.surahalbaqara;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio102062 activity;
    
    UnableToGetTrackInfoRunnable(final Audio102062 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
