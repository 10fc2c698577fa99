package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

/// <summary>
/// Click listener for the track-info dialog's button. Clears the
/// showingTrackInfo flag when the dialog is confirmed by the user.
/// </summary>
final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio102059 audioActivity;

    DialogClickListener(Audio102059 audioActivity) {
        this.audioActivity = audioActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag, since which is ignored; cancels go to DialogDismissListener.
        audioActivity.showingTrackInfo = false;
    }
}
