/*
 * Clears infoDialogVisible on a click of any dialog button; the button index is ignored.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class PlaybackDialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final Audio102063 player;

    PlaybackDialogClickListener(Audio102063 audioplayer)
    {
        player = audioplayer;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        player.infoDialogVisible = false;
    }
}
