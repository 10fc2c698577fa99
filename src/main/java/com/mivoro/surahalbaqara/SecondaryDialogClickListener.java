/*
 * Clears infoDialogVisible on a click of any dialog button, since the button index is ignored.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class SecondaryDialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final Audio102064 player;

    SecondaryDialogClickListener(Audio102064 audioplayer)
    {
        player = audioplayer;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        player.infoDialogVisible = false;
    }
}
