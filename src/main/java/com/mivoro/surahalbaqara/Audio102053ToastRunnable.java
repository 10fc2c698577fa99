/*
 * Removes dialog 3 and shows the unable_to_get_track_info message; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivoro.surahalbaqara;

import android.widget.Toast;

final class Audio102053ToastRunnable
    implements Runnable
{

    final Audio102053 audio;

    Audio102053ToastRunnable(Audio102053 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
