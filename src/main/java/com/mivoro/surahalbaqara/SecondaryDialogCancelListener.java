/*
 * Clears the player's infoDialogVisible flag when the dialog is cancelled, keeping the flag in
 * step with the screen.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class SecondaryDialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio102064 player;

    SecondaryDialogCancelListener(Audio102064 audioplayer)
    {
        player = audioplayer;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        player.infoDialogVisible = false;
    }
}
