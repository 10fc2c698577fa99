/*
 * Reconciles each playlist item's cache record with the audio service on a background thread, then
 * redraws the list if anything changed. With a bound service, it resets stale downloaded flags,
 * starts allowed queued downloads, stops stale playing or streaming marks, and writes the current
 * item's live state. Without one, only the downloaded flags are checked. Cancellation ends either
 * loop before the next item.
 */
package com.mivoro.surahalbaqara;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheRefreshTask extends AsyncTask {
	/**
	 * Has to be set before execute; the background code reads it without checking for null.
	 */
	Audio102064 activity;

	@Override
	protected final Object doInBackground(final Object[] params) {
		AudioCacheService cacheService = activity.cacheService;
		boolean hasChanges = false;

		// Missing playlist or cache service means no work and a false result.
		if (activity.playlist != null && cacheService != null) {
			final boolean isConnected = ConnectionState.isConnected();
			final boolean autoCache = ConnectionState.canDownload();

			if (activity.audioService != null) {
				final boolean isActivePlaylist = activity.playlist
						.matches(activity.audioService.getPlaylist());
				// An empty item is used when the service plays another playlist. isActiveItem is
				// only acted on together with isActivePlaylist, so that case never counts as
				// current.
				final AudioItem activeItem = isActivePlaylist ? activity.audioService
						.getCurrentItem()
						: AudioItem.empty();

				final int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					final AudioItem item = activity.playlist.getItem(i);

					if (item != null) {
						final String id = item.getUri();
						final boolean isActiveItem = item.isSameAs(activeItem);

						// Items without a cache record skip the flag, download and stop steps, but
						// can still get a live state below.
						if (cacheService.hasItem(id)) {
							final CacheItem cacheItem = cacheService
									.getItem(id);

							// reset the downloaded flag unless connected and the item is in use
							if (cacheItem.isDownloaded()
									&& !(isConnected && activity.isCached(id))) {
								cacheService.setDownloaded(id,
										false);
								hasChanges = true;
							}

							final CacheState status = cacheItem.getState();

							// Downloads start only for queued, downloadable, non-live items while
							// downloading is allowed. This step leaves hasChanges unchanged.
							if (autoCache && status == CacheState.QUEUED) {
								if (item.isDownloadable()
										&& !item.getTrackType().isLiveStream())
									cacheService.downloadAudio(item
													.getUri(), false, false);
							} else if (status == CacheState.PLAYING
									|| status == CacheState.STREAMING) {
								// Stops a stale playing or streaming mark on any item that isn't
								// the service's current one in this playlist.
								if (!isActivePlaylist
										|| !isActiveItem) {
									cacheService.setStatus(id,
											CacheState.STOPPED);
									hasChanges = true;
								}
							}
						}

						// Placed after the stop step so the current item's record reflects whether
						// the service streams, plays or is paused. Any other service state leaves
						// the record untouched.
						if (isActivePlaylist && isActiveItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService.setStatus(id,
											CacheState.STREAMING);
									hasChanges = true;
								} else {
									cacheService.setStatus(id,
											CacheState.PLAYING);
									hasChanges = true;
								}
							} else if (activity.audioService.isPaused()) {
								cacheService.setStatus(id,
										CacheState.PAUSED);
								hasChanges = true;
							}
						}
					}
				}
			} else {
				// Without an audio service, only downloaded flags are reset; queued downloads and
				// play states stay as they are.
				final int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					final AudioItem item = activity.playlist.getItem(i);

					if (item != null) {
						final String cacheId = item.getUri();

						if (cacheService.hasItem(cacheId)) {
							if (cacheService.getItem(cacheId)
									.isDownloaded()
									&& !(isConnected && activity.isCached(cacheId))) {
								cacheService.setDownloaded(
										cacheId, false);
								hasChanges = true;
							}
						}
					}
				}
			}
		}

		// Boxed into a Boolean for the raw AsyncTask result; onPostExecute unboxes it.
		return new Boolean(hasChanges);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(final Object result) {
		final Boolean hasChanges = (Boolean) result;
		// Rechecks cancellation, since it can happen after the background work ends, and notifies
		// the adapter only on change.
		if (!isCancelled() && hasChanges) {
			final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
