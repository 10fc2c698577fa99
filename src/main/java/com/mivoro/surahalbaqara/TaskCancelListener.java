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
        // With no loadTask, nothing here clears the progress UI or dialog 3.
        if (audioActivity.loadTask != null) {
            // cancel(true) may interrupt the background thread; the state is reset at once without
            // waiting for it to stop.
            audioActivity.loadTask.cancel(true);
            Audio102059.resetLoadState(audioActivity);
            Audio102059.hideProgress(audioActivity);
            audioActivity.removeDialog(3);
        }
    }
}
