/*
 * When the loading dialog is cancelled, this cancels the player's running info task, forgets the
 * pending item and removes dialog 3. With no task running it does nothing.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class LoadTaskCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio102063 player;

    LoadTaskCancelListener(Audio102063 audioplayer)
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
