/*
 * Reacts to the playlist manager's broadcasts for this screen. A loaded or expanded playlist is
 * read from the manager's static current playlist and given the saved repeat and play-order
 * preferences. It is then pushed to the audio service and shown in the list. A failed load starts
 * expansion of the built-in track list, and that expansion reports back here as PLAYLIST_EXPANDED.
 * The refresh spinner is hidden when expansion finishes, or when it fails with ERROR_EXPANDING.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102053$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio102053 activity;
	
	public Audio102053$PlaylistManagerReceiver(Audio102053 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Hand the service the new playlist if it has none or is playing ours
	    	boolean updatePlayer = false;
			
			// updatePlayer must be decided before activity.playlist is replaced below, because it
			// compares the service's playlist with the old one. It is true when the service holds
			// no playlist or holds one matching ours. With no service bound it stays false.
			if (this.activity.audioService != null) {
				if (this.activity.audioService.getPlaylist() != null) {
					if (this.activity.audioService.getPlaylist().matches(this.activity.playlist)) {
						updatePlayer = true;
					}
				} else {
					updatePlayer = true;
				}
			}
			
        	RepeatMode repeatMode = this.activity.getRepeatMode();
        	PlayOrder playMode = this.activity.getPlaylistMode();
			// Reads the playlist the manager published statically. When it is null, nothing on
			// screen changes.
			Playlist playlist = Audio102053_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null) {
            	this.activity.playlist = playlist;
            	this.activity.playlist.setRepeatMode(repeatMode);
            	this.activity.playlist.setPlayOrder(playMode);
            	// Lines up the service's current index and player state with the new playlist
            	// before the list is rebuilt.
            	this.activity.syncServicePlaylist(this.activity.playlist);

        		// Show the loaded tracks
            	this.activity.populateList(this.activity.getListView());
            	this.activity.updateModeIndicators();

	            // We've received a new playlist file, so save it
            	this.activity.savePlaylist();
            	
	            if (updatePlayer) {
            		// Reached only when updatePlayer is true, which required a non-null
            		// audioService above.
            		this.activity.audioService.setPlaylist(this.activity.playlist);
                	this.activity.audioService.refresh();
	            }
	            
	            this.activity.updateSeekBar();
	            
	            // If the track is paused, animate the controls
	            if ((this.activity.audioService != null) && this.activity.isPlayingOurPlaylist()
	            		&& (this.activity.audioService.getState() == PlayerState.Paused)) {
	            	this.activity.startControlsAnimation();
	            }
			}
		} else if ("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expand the built-in track list
			this.activity.expandPlaylist();
		} else if ("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	// Uses the same test as the loaded case: the service gets the expanded list only if it
        	// has no playlist or is playing ours.
        	boolean updatePlayer = false;

			if (this.activity.audioService != null) {
				if (this.activity.audioService.getPlaylist() != null) {
					if (this.activity.audioService.getPlaylist().matches(this.activity.playlist)) {
						updatePlayer = true;
					}
				} else {
					updatePlayer = true;
				}
			}

        	RepeatMode repeatMode = this.activity.getRepeatMode();
        	PlayOrder playMode = this.activity.getPlaylistMode();
			Playlist playlist = Audio102053_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null) {
				this.activity.playlist = playlist;
            	this.activity.playlist.setRepeatMode(repeatMode);
            	this.activity.playlist.setPlayOrder(playMode);
            	this.activity.syncServicePlaylist(this.activity.playlist);

        		// Show the expanded tracks
            	this.activity.populateList(this.activity.getListView());
            	this.activity.updateModeIndicators();

	            if (updatePlayer) {
	            	this.activity.audioService.setPlaylist(this.activity.playlist);
	                this.activity.audioService.refresh();
	            }
			}
			
			// Runs even when no playlist was published, so the spinner started by expandPlaylist
			// stops either way.
			this.activity.hideRefreshProgress();
		} else if ("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved
		} else if ("com.mivoro.surahalbaqara.Audio102053.PlaylistManager.broadcast.ERROR".equals(action)) {
			String playlistStatus = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS");
			
			if (playlistStatus != null) {
                // valueOf throws for a status name that is not a PlaylistStatus constant. Of all
                // statuses, only ERROR_EXPANDING has a visible effect.
                PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
				
				switch (status) {
				case ERROR_EXPANDING:
	                // Stop the refresh progress animation
					this.activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
