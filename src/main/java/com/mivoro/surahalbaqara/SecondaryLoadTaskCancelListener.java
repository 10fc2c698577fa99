/*
 * When the loading dialog is cancelled, this cancels the player's running info task, clears
 * pendingItem and removes dialog 3. With no task it does nothing.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class SecondaryLoadTaskCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio102064 player;

    SecondaryLoadTaskCancelListener(Audio102064 audioplayer)
    {
        player = audioplayer;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        if (player.infoTask != null)
        {
            player.infoTask.cancel(true);
            player.infoTask = null;
            player.pendingItem = null;
            player.removeDialog(3);
        }
    }
}
