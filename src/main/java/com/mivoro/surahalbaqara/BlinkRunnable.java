package com.mivoro.surahalbaqara;

final class BlinkRunnable implements Runnable {
    final Audio102058 activity;

    BlinkRunnable(Audio102058 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkVisible) {
                this.activity.currentTimeView.setVisibility(0);
            } else {
                this.activity.currentTimeView.setVisibility(4);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
