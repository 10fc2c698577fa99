package com.mivoro.surahalbaqara;

/**
 * Closes dialog 3, applies the loaded track, opens dialog 2, then hands the item's key to
 * access$4100.
 */
final class Audio102053PlaylistRunnable
    implements Runnable
{

    final Audio102053 audio;
    final AudioItem item;
    final LoadedTrack track;

    Audio102053PlaylistRunnable(Audio102053 audio1, AudioItem audioitem, LoadedTrack loadedtrack)
    {
        audio = audio1;
        item = audioitem;
        track = loadedtrack;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio102053.access$3200(audio, item, track);
        Audio102053.access$4600(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Audio102053.access$4100(audio, item.getUri());
    }
}
