/*
 * On dialog cancel, cancels a running pendingTask, clears it and pendingItem, and removes dialog
 * 3.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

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
        // With no pending task the callback does nothing, and dialog 3 stays.
        if(audio.pendingTask != null)
        {
            audio.pendingTask.cancel(true);
            audio.pendingTask = null;
            audio.pendingItem = null;
            audio.removeDialog(3);
        }
    }
}
