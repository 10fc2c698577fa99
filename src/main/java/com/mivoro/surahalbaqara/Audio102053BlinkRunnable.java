/*
 * Toggles currentTimeView between shown and hidden on each run, using pendingRestore as the phase
 * flag.
 */
package com.mivoro.surahalbaqara;

final class Audio102053BlinkRunnable
    implements Runnable
{
    final Audio102053 audio;

    Audio102053BlinkRunnable(Audio102053 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        // While the view is null nothing changes, not even the flag.
        if(audio.currentTimeView != null)
        {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE; the flag is flipped afterwards, so true
            // shows the view now and hides it on the next run.
            if(audio.pendingRestore)
                audio.currentTimeView.setVisibility(0);
            else
                audio.currentTimeView.setVisibility(4);
            Audio102053 audio1 = audio;
            boolean flag;
            if(!audio.pendingRestore)
                flag = true;
            else
                flag = false;
            audio1.pendingRestore = flag;
        }
    }
}
