/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, so a failed
 * lookup ends the wait with a message.
 */
package com.mivoro.surahalbaqara;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio102065 audio102065) { 
        this.activity = audio102065; 
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio102065 activity;
}
