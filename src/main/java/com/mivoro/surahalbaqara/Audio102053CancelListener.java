/*
 * Clears the owner's showingTrackInfo flag when the attached dialog is cancelled, for example by
 * the back key.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class Audio102053CancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio102053 audio;

    Audio102053CancelListener(Audio102053 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }
}
