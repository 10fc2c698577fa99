/*
 * Replaces dialog 3 with dialog 2 for the given item's loaded track info, starting the info view
 * scrolled to the top.
 */
package com.mivoro.surahalbaqara;

final class DownloadStartRunnable implements Runnable
{
    final Audio102062 audio;
    final AudioItem item;
    final LoadedTrack info;
    
    DownloadStartRunnable(final Audio102062 audio, final AudioItem item, final LoadedTrack info) {
        this.audio = audio;
        this.item = item;
        this.info = info;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.setTrackInfo(this.item, this.info);
        // ScrollToPositionRunnable4 scrolls to scrollY, so zero puts the info view at its top.
        this.audio.scrollY = 0;
        // The flag and track info are set before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        this.audio.setTrackTitle(this.item.getUri());
    }
}
