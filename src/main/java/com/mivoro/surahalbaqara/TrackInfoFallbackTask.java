/*
 * Opens the info dialog without track metadata. It closes dialog 3 and clears pendingItem and
 * infoTask. It takes title and description from the item, blanks artist, album, year and comment,
 * resets the scroll to the top, and shows dialog 2.
 */
package com.mivoro.surahalbaqara;

final class TrackInfoFallbackTask
    implements Runnable
{

    final AudioItem item;
    final Audio102063 audioPlayer;

    TrackInfoFallbackTask(Audio102063 audioplayer, AudioItem audioitem)
    {
        audioPlayer = audioplayer;
        item = audioitem;
    }

    public final void run()
    {
        audioPlayer.removeDialog(3);
        audioPlayer.pendingItem = null;
        audioPlayer.infoTask = null;
        audioPlayer.infoTitle = item.getTitle();
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoYear = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoDescription = item.getDescription();
        audioPlayer.infoScrollY = 0;
        audioPlayer.infoDialogVisible = true;
        // Every field is set before showDialog, so the dialog reads only current values.
        audioPlayer.showDialog(2);
    }
}
