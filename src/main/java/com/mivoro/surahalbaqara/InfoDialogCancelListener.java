package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

/**
 * Cancelling stops infoTask, allowing it to be interrupted, and closes dialog 3. With no task,
 * nothing happens.
 */
final class InfoDialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    final Audio102054 audio;

    InfoDialogCancelListener(Audio102054 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(audio.infoTask != null)
        {
            audio.infoTask.cancel(true);
            audio.infoTask = null;
            audio.pendingItem = null;
            audio.removeDialog(3);
        }
    }
}
