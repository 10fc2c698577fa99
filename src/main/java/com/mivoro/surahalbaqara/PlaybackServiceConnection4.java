package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection4 implements ServiceConnection {
	PlaybackServiceConnection4(Audio102065 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.progressTicker.start();
		}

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
					activity.audioService.setAutoResume(Audio102065
							.autoResume);
					final PlaylistAdapter adapter = (PlaylistAdapter) activity
							.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(activePlaylist);
				}
			} else {
				// list is 0, add our own playlist into service
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(Audio102065
						.autoResume);
			}
			// The list refreshes only when needsRefresh is set and this activity has a
			// playlist.
			if (activity.needsRefresh) {
				activity.refreshListAdapter(activity.getListView());
			}
		}

		// Runs on every connect, even without a playlist.
		Audio102065.onServiceReady(activity);
	}

	public final void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}

	final Audio102065 activity;
}
