package com.mivoro.surahalbaqara;

/**
 * Closes dialog 3, fills the info fields from the loaded track and shows dialog 2.
 */
final class TrackLoadFinishTask
    implements Runnable
{

    final AudioItem item;
    final Audio102064 player;
    final LoadedTrack loadResult;

    TrackLoadFinishTask(Audio102064 audioplayer, AudioItem audioitem, LoadedTrack loadedtrack)
    {
        player = audioplayer;
        item = audioitem;
        loadResult = loadedtrack;
    }

    public final void run()
    {
        player.removeDialog(3);
        player.fillTrackInfo(item, loadResult);
        player.infoScrollY = 0;
        player.infoDialogVisible = true;
        player.showDialog(2);
    }
}
