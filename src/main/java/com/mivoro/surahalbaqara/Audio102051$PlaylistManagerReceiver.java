/*
 * Applies the playlist manager's broadcasts to the list activity. A loaded or an expanded playlist
 * gets the repeat mode and play order stored by the activity, is synced with the player service
 * and is shown in the list. A load also saves the playlist and refreshes the seek bar and the
 * pause blinking. A failed load starts an expansion instead, and the end or failure of an
 * expansion hides the refresh spinner.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the manager's results. The playlist itself comes from
 * Audio102051_PlaylistManager.getCurrentPlaylist(), not from the intent.
 */
public class Audio102051$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio102051 activity;
	
	public Audio102051$PlaylistManagerReceiver(final Audio102051 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

			if ("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				RepeatMode repeatMode;
				PlayOrder playlistMode;
				// Computed before activity.playlist is replaced below, because it compares the
				// service's playlist with the old one. A bound service with no playlist also
				// counts as playing it.
				boolean playingPlaylist = (activity.audioService != null &&
									(activity.audioService.getPlaylist() == null ||
									activity.audioService.getPlaylist().matches(activity.playlist)));
				// The modes are read from preferences, so they override whatever the loaded
				// playlist carried.
				repeatMode = activity.getRepeatMode();
				playlistMode = activity.getPlaylistMode();
				
				Playlist p = Audio102051_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					activity.playlist = p;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playlistMode);

					// The sync runs before the list is refreshed, so the current index it restores
					// is what the rows show.
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateModeIndicators();
					// Writes the freshly loaded playlist back through the manager with the modes
					// just applied.
					activity.savePlaylist();

					if (playingPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					activity.updateSeekBar();
        			
        			// A paused track starts blinking again after the list is rebuilt.
        			if (activity.audioService != null && activity.isPlayingPlaylist()
        					&& activity.audioService.getState() == PlayerState.Paused) {
        				activity.startBlinking();
        			}
				}
			} else if ("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from the track resources. The
				// result comes back to this receiver as PLAYLIST_EXPANDED.
				activity.expandPlaylist();
			} else if ("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				RepeatMode repeatMode;
				PlayOrder playlistMode;
				boolean playingPlaylist = (activity.audioService != null &&
									(activity.audioService.getPlaylist() == null ||
									activity.audioService.getPlaylist().matches(activity.playlist)));
				repeatMode = activity.getRepeatMode();
				playlistMode = activity.getPlaylistMode();
				
				Playlist p = Audio102051_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					activity.playlist = p;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playlistMode);

					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateModeIndicators();

					if (playingPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}

				// The spinner is hidden even when the manager holds no playlist.
				activity.hideRefreshProgress();
			} else if ("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivoro.surahalbaqara.Audio102051.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// STATUS must be a PlaylistStatus name, because valueOf throws otherwise. Only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
	}
}
