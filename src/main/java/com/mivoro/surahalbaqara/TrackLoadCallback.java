/*
 * Passes a loaded track to fetchTrackInfo for the same item; on failure it records the failing
 * source as lastHtml.
 */
package com.mivoro.surahalbaqara;

final class TrackLoadCallback implements LoadCallback
{
    final Audio102062 audio;
    final AudioItem item;
    
    TrackLoadCallback(final Audio102062 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final LoadedTrack loadedTrack) {
        this.audio.fetchTrackInfo(this.item, loadedTrack);
    }
    
    @Override
    public final void onError(final String source, final int code) {
        final String message = "onError: " + code + " for: " + source;
        // Only codes -3 and -1 store the source; any other code leaves lastHtml unchanged.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastHtml = source;
                break;
            default:
                break;
        }
    }
}
