/*
 * Load callback for one item: a loaded track is passed to postTrackInfo together with that item,
 * and errors only record their message.
 */
package com.mivoro.surahalbaqara;

final class Audio102051PlayerCallback implements LoadCallback
{
    final Audio102051 audio;
    final AudioItem item;

    Audio102051PlayerCallback(Audio102051 audio1, AudioItem audioitem)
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
        // Only codes -3 and -1 store the message in lastBadHtml; every other code is ignored.
        switch(i)
        {
        case -3:
        case -1:
            audio.lastBadHtml = s;
            break;
        default:
            break;
        }
    }
}
