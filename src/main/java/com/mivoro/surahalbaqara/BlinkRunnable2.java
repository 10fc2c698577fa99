package com.mivoro.surahalbaqara;

/// <summary>
/// Toggles the visibility of the current time text view each time it runs,
/// creating a blinking effect.
/// </summary>
final class BlinkRunnable2 implements Runnable {
    final Audio102059 audioActivity;

    BlinkRunnable2(Audio102059 audioActivity) {
        this.audioActivity = audioActivity;
    }

    /**
     * Does nothing while timeCurrent is null.
     */
    public final void run() {
        if (audioActivity.timeCurrent != null) {
            if (audioActivity.expandingPlaylist)
                audioActivity.timeCurrent.setVisibility(android.view.View.VISIBLE);
            else
                audioActivity.timeCurrent.setVisibility(android.view.View.INVISIBLE);
            // Flipping after each run alternates VISIBLE and INVISIBLE; INVISIBLE keeps the view's
            // layout space.
            audioActivity.expandingPlaylist = !audioActivity.expandingPlaylist;
        }
    }
}
