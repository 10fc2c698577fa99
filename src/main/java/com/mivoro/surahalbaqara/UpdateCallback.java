package com.mivoro.surahalbaqara;

/**
 * Each run flips resumePending and shows or hides the time label, so repeated runs make it blink.
 * Visibility 4 is INVISIBLE, which keeps the label's space.
 */
final class UpdateCallback
    implements Runnable
{
    final Audio102054 audio;

    UpdateCallback(Audio102054 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        // Does nothing while the label does not exist.
        if(audio.timeCurrentView != null)
        {
            if(audio.resumePending)
                audio.timeCurrentView.setVisibility(0);
            else
                audio.timeCurrentView.setVisibility(4);
            audio.resumePending = !audio.resumePending;
        }
    }
}
