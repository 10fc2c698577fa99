/*
 * Receives fetched track info for one item and shows it in dialog 2 after removing dialog 3. Title
 * and description come from the item, the rest from the TrackInfo; the scroll returns to the top
 * and pendingItem and pendingTask are cleared.
 */
package com.mivoro.surahalbaqara;

final class Audio102053InfoCallback
    implements TrackInfoListener
{
    final Audio102053 audio;
    final AudioItem item;

    Audio102053InfoCallback(Audio102053 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.getTitle();
        // A null TrackInfo still opens the dialog, with artist, album and year as empty strings.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.getArtist();
            audio.trackInfoAlbum = trackinfo.getAlbum();
            audio.trackInfoYear = trackinfo.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTask = null;
        audio.showDialog(2);
    }
}
