/*
 * Receives track metadata for one AudioItem and hands it to the Audio102063 player. It closes
 * dialog 3, clears pendingItem and infoTask, and fills every info* field. Only then does it show
 * dialog 2, so the dialog reads values that are already set.
 */
package com.mivoro.surahalbaqara;

final class AudioTrackInfoCallback
    implements TrackInfoListener
{

    final AudioItem item;
    final Audio102063 audioPlayer;

    AudioTrackInfoCallback(Audio102063 audioplayer, AudioItem audioitem)
    {
        audioPlayer = audioplayer;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioPlayer.removeDialog(3);
        audioPlayer.pendingItem = null;
        audioPlayer.infoTitle = item.getTitle();
        // A null TrackInfo still opens the dialog. Artist, album and year become empty strings,
        // while title and description still come from the item.
        if (trackinfo != null)
        {
            audioPlayer.infoArtist = trackinfo.getArtist();
            audioPlayer.infoAlbum = trackinfo.getAlbum();
            audioPlayer.infoYear = trackinfo.getYear();
        } else
        {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoYear = "";
        }
        audioPlayer.infoComment = "";
        audioPlayer.infoDescription = item.getDescription();
        audioPlayer.infoScrollY = 0;
        audioPlayer.infoDialogVisible = true;
        audioPlayer.infoTask = null;
        audioPlayer.showDialog(2);
    }
}
