package com.mivoro.surahalbaqara;

/**
 * Closes dialog 3, fills the info fields from the loaded track and shows dialog 2; the item URL is
 * passed on only after the dialog is shown.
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
        Audio102064.access$3200(player, item, loadResult);
        Audio102064.access$4600(player);
        player.infoDialogVisible = true;
        player.showDialog(2);
        Audio102064.access$4100(player, item.getUri());
    }
}
