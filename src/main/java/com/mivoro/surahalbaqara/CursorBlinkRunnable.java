/*
 * Blinks the current-time view by flipping its visibility on each run, with listLoaded as the
 * blink phase. It does nothing while the view is null.
 */
package com.mivoro.surahalbaqara;

import android.view.View;

final class CursorBlinkRunnable implements Runnable {
    CursorBlinkRunnable(Audio102065 audio102065) {
        this.activity = audio102065;
    }

    public final void run() {
        if(activity.currentTimeView != null) {
			if(activity.listLoaded)
				activity.currentTimeView.setVisibility(View.VISIBLE);
			else
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			// Flipped after use, so consecutive runs alternate between visible and invisible.
			activity.listLoaded = !activity.listLoaded;
        }
    }

    final Audio102065 activity;
}
