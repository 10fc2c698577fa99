package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

/**
 * Cancelling the wait dialog stops infoTask and interrupts it if it is running; with no task,
 * nothing happens at all.
 */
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
            Audio102064.access$5300(player);
            Audio102064.access$5000(player);
            player.removeDialog(3);
        }
    }
}
