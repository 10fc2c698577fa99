/*
 * Passes the outcome of loading one audio item back to the activity that asked for it, showing the
 * loaded track's info for that item.
 */
package com.mivoro.surahalbaqara;

final class AltItemLoadCallback implements LoadCallback {
	AltItemLoadCallback(Audio102066 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void onLoaded(final LoadedTrack loadedTrack) {
		activity.showTrackInfo(item, loadedTrack);
	}

	public final void onError(final String textHtml, final int code) {
		// Only codes -1 and -3 keep the HTML in lastBadHtml; other codes are dropped.
		switch (code) {
		// Putting the default case first does not change matching, because a switch picks cases by
		// value and not by order.
		default:
			break;
		case -1:
			activity.lastBadHtml = textHtml;
			break;
		case -3:
			activity.lastBadHtml = textHtml;
			break;
		}
	}

	final Audio102066 activity;
	final AudioItem item;
}
