/*
 * Clears the owner's showingTrackInfo flag when the attached dialog is cancelled, for example by
 * the back key.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class Audio102051CancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio102051 audio;

    Audio102051CancelListener(Audio102051 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }
}
