/*
 * Makes the current-time view blink: each run shows or hides it according to loadingFlag and then
 * inverts that flag.
 */
package com.mivoro.surahalbaqara;

final class BlinkRunnable3 implements Runnable
{
    final Audio102062 activity;
    
    BlinkRunnable3(final Audio102062 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // A missing view leaves loadingFlag untouched, so blinking resumes in step once a view
        // exists.
        if (this.activity.currentTimeView != null) {
            if (this.activity.loadingFlag) {
                this.activity.currentTimeView.setVisibility(0);
            }
            else {
                this.activity.currentTimeView.setVisibility(4);
            }
            this.activity.loadingFlag = !this.activity.loadingFlag;
        }
    }
}
