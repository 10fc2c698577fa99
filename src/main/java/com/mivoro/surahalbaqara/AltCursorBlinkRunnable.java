/*
 * Blinks the current-time view each time it runs, using bindingDone as the blink phase. It does
 * nothing while that view is null.
 */
package com.mivoro.surahalbaqara;

import android.view.View;

final class AltCursorBlinkRunnable implements Runnable {
	AltCursorBlinkRunnable(final Audio102066 activity) {
		this.activity = activity;
	}

	public final void run() {
		if (activity.timeCurrentView != null) {
			if (activity.bindingDone)
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			else
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			// Flipping the flag after setting visibility makes the next run show the opposite
			// state.
			activity.bindingDone = !activity.bindingDone;
		}
	}

	final Audio102066 activity;
}
