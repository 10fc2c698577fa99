package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

/// <summary>
/// Cancel listener for the loading progress dialog. If a load task is
/// running, it cancels the task, clears the loading state, hides the
/// progress UI and removes the progress dialog.
/// </summary>
final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio102059 audioActivity;

    TaskCancelListener(Audio102059 audioActivity) {
        this.audioActivity = audioActivity;
    }

    public final void onCancel(DialogInterface dialog) {
        // With no trackInfoTask, nothing here clears the progress UI or dialog 3.
        if (audioActivity.trackInfoTask != null) {
            // cancel(true) may interrupt the background thread; the state is reset at once without
            // waiting for it to stop.
            audioActivity.trackInfoTask.cancel(true);
            Audio102059.clearTrackInfoTask(audioActivity);
            Audio102059.clearPendingTrackInfoItem(audioActivity);
            audioActivity.removeDialog(3);
        }
    }
}
