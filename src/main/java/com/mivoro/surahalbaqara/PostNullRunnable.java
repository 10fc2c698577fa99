/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivoro.surahalbaqara;

import android.widget.Toast;

final class PostNullRunnable implements Runnable {
    PostNullRunnable(Audio102066 audio102066) { 
        this.activity = audio102066; 
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio102066 activity;
}
