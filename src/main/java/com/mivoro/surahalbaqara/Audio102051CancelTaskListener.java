/*
 * On dialog cancel, cancels a running downloadTask, clears it and pendingItem, and removes dialog
 * 3.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class Audio102051CancelTaskListener
    implements android.content.DialogInterface.OnCancelListener
{
    final Audio102051 audio;

    Audio102051CancelTaskListener(Audio102051 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // With no task running the callback does nothing, so dialog 3 is not removed here.
        if(audio.downloadTask != null)
        {
            audio.downloadTask.cancel(true);
            audio.downloadTask = null;
            audio.pendingItem = null;
            audio.removeDialog(3);
        }
    }
}
