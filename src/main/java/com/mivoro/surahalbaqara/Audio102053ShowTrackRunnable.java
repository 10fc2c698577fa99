/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast left empty.
 */
package com.mivoro.surahalbaqara;

final class Audio102053ShowTrackRunnable
    implements Runnable
{
    final Audio102053 audio;
    final AudioItem item;

    Audio102053ShowTrackRunnable(Audio102053 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and pendingItem and pendingTask cleared first, so no pending lookup
        // remains when dialog 2 opens at scroll position 0.
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.pendingTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
