package com.mivoro.surahalbaqara;

/**
 * Receives the result of loading one item and passes it on to the owning Audio102054 screen.
 */
final class StreamInfoCallback
    implements LoadCallback
{
    final Audio102054 audio;
    final AudioItem item;

    StreamInfoCallback(Audio102054 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedtrack)
    {
        audio.postTrackInfo(item, loadedtrack);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the failing string in lastHtml. Any other code does nothing.
        switch(i)
        {
        case -3:
        case -1:
            audio.lastHtml = s;
            break;
        default:
            break;
        }
    }
}
