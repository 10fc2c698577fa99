/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivoro.surahalbaqara;

import android.widget.Toast;

final class NoItemPoster
    implements Runnable
{

    final Audio102054 audio;

    NoItemPoster(Audio102054 audio1)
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
