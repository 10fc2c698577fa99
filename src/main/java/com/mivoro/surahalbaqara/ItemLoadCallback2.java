/*
 * Passes a successfully loaded track for the given item to the activity's onTrackInfoReady. On
 * error codes -1 and -3, it stores the error text in lastHtml.
 */
package com.mivoro.surahalbaqara;

final class ItemLoadCallback2 implements LoadCallback {
	ItemLoadCallback2(Audio102065 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void onLoaded(final LoadedTrack loadedTrack) {
		activity.onTrackInfoReady(item, loadedTrack);
	}

	public final void onError(final String textHtml, final int code) {
		final String status = "onError: " + code + " for: " + textHtml;
		switch (code) {
		// Any other error code leaves the activity unchanged.
		default:
			break;
		case -1:
			activity.lastHtml = textHtml;
			break;
		case -3:
			activity.lastHtml = textHtml;
			break;
		}
	}

	final Audio102065 activity;
	final AudioItem item;
}
