/*
 * Clears Audio102054's showingTrackInfo flag when a button of the track info dialog is clicked;
 * which button was pressed is ignored.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class TrackInfoOkListener
    implements android.content.DialogInterface.OnClickListener
{

    final Audio102054 audio;

    TrackInfoOkListener(Audio102054 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.showingTrackInfo = false;
    }
}
