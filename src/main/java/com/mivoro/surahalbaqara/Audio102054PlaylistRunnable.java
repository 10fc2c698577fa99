/*
 * Runs with the item and track it was built with; setTrackInfo fills the dialog fields, then the
 * scroll is reset to 0 and showingTrackInfo set before dialog 2 opens.
 */
package com.mivoro.surahalbaqara;

/**
 * Closes dialog 3, applies the loaded track and opens dialog 2.
 */
final class Audio102054PlaylistRunnable
    implements Runnable
{

    final Audio102054 audio;
    final AudioItem item;
    final LoadedTrack track;

    Audio102054PlaylistRunnable(Audio102054 audio1, AudioItem audioitem, LoadedTrack loadedtrack)
    {
        audio = audio1;
        item = audioitem;
        track = loadedtrack;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.setTrackInfo(item, track);
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
