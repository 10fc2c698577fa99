package com.mivoro.surahalbaqara;

import android.widget.Toast;

/// <summary>
/// Runnable that removes the progress dialog and shows a brief
/// "unable to get track info" message.
/// </summary>
final class TrackInfoErrorToast implements Runnable {
    final Audio102059 audioActivity;

    TrackInfoErrorToast(Audio102059 audioActivity) {
        this.audioActivity = audioActivity;
    }

    public final void run() {
        // Only the loading dialog is removed; progress and load state are left as they are.
        audioActivity.removeDialog(3);
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
