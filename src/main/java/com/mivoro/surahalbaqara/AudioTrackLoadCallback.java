/*
 * Passes a finished track load for one AudioItem to the player's fetchTrackInfo. On failure it may
 * record the failing source in lastErrorSource.
 */
package com.mivoro.surahalbaqara;

final class AudioTrackLoadCallback
    implements LoadCallback
{

    final AudioItem item;
    final Audio102063 audioPlayer;

    AudioTrackLoadCallback(Audio102063 audioplayer, AudioItem audioitem)
    {
        audioPlayer = audioplayer;
        item = audioitem;
    }

    public final void onLoaded(LoadedTrack loadedtrack)
    {
        audioPlayer.fetchTrackInfo(item, loadedtrack);
    }

    public final void onError(String s, int i)
    {
        String s1 = (new StringBuilder("onError: ")).append(i).append(" for: ").append(s).toString();
        // Only error codes -3 and -1 store the source. Any other code leaves lastErrorSource as it
        // was.
        switch (i)
        {
        case -3: 
        case -1: 
            audioPlayer.lastErrorSource = s;
            break;
        }
    }
}
