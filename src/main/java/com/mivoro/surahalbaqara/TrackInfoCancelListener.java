/*
 * Clears Audio102054's showingTrackInfo flag when the user cancels the track info dialog instead
 * of pressing its button.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class TrackInfoCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio102054 audio;

    TrackInfoCancelListener(Audio102054 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }
}
