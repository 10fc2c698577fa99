package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

/**
 * Cancelling stops pendingTask, allowing it to be interrupted, and closes dialog 3. With no task,
 * nothing happens.
 */
final class Audio102053CancelTaskListener
    implements android.content.DialogInterface.OnCancelListener
{
    final Audio102053 audio;

    Audio102053CancelTaskListener(Audio102053 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(audio.pendingTask != null)
        {
            audio.pendingTask.cancel(true);
            Audio102053.access$5300(audio);
            Audio102053.access$5000(audio);
            audio.removeDialog(3);
        }
    }
}
