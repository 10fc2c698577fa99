/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * Audio102064 player.
 */
package com.mivoro.surahalbaqara;

import android.widget.Toast;

final class SecondaryTrackInfoErrorToast
    implements Runnable
{

    final Audio102064 player;

    SecondaryTrackInfoErrorToast(Audio102064 audioplayer)
    {
        player = audioplayer;
    }

    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
