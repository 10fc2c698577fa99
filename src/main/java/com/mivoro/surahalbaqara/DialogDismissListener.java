package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

/// <summary>
/// Cancel listener for the track-info dialog. Resets the showingTrackInfo
/// flag when the dialog is cancelled.
/// </summary>
final class DialogDismissListener implements DialogInterface.OnCancelListener {
    final Audio102059 audioActivity;

    DialogDismissListener(Audio102059 audioActivity) {
        this.audioActivity = audioActivity;
    }

    public final void onCancel(DialogInterface dialog) {
        // A cancel (back key or outside touch) does not reach the click listener, so the flag is
        // cleared here too.
        audioActivity.showingTrackInfo = false;
    }
}
