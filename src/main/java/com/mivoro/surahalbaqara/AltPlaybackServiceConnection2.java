package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlaybackServiceConnection2 implements ServiceConnection {
	AltPlaybackServiceConnection2(Audio102066 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceStarted = true;
		activity.updateSeekBar();
		if (activity.audioService.getState() == PlayerState.Paused)
			activity.blinkCurrentTime();
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist activePlaylist = activity.audioService
					.getPlaylist();
			// An empty or absent service playlist receives this activity's playlist; a non-empty
			// copy of the same playlist replaces the activity's playlist and the adapter's contents.
			if (activePlaylist != null && activePlaylist.size() != 0) { 
				// list is not 0
				if (activity.playlist.matches(activePlaylist)) {
					// the service holds this playlist, adopt its instance
					activity.playlist = activePlaylist;
					// Whenever a playlist is swapped in either direction, playback is started,
					// then the saved index applied.
					activity.audioService.refresh();
					activity.audioService.setAutoResume(
							Audio102066.autoResume);
					final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}
			} else {
				// list is 0, add our own playlist into service
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(
						Audio102066.autoResume);
			}
			// The list refreshes only when needsListRefresh is set and this activity
			// has a playlist.
			if(activity.needsListRefresh) {
				activity.updateListAdapter(activity.getListView());
			}
		}
		// Runs on every connect, even without a playlist.
		activity.updateIndicators();
	}

	public final void onServiceDisconnected(final ComponentName name) {
		activity.serviceStarted = false;
	}

	final Audio102066 activity;
}
