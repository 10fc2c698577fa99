package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcast messages from the playlist manager service.
 *
 */
public class Audio102063$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio102063 activity;
	
	public Audio102063$PlaylistManagerReceiver(Audio102063 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// See if the service was playing the old playlist before it is replaced.
			boolean playingCurrentList = false;
    		// Checked before activity.playlist is replaced, because it compares against the old
    		// list. A service with no playlist also counts as playing it.
    		if (activity.audioService != null) {
    			if ((activity.audioService.getPlaylist() == null) || 
    					activity.audioService.getPlaylist().matches(activity.playlist)) {
    				playingCurrentList = true;
	        	}
        	}
    		
    		// Set the old playlist's settings onto the new playlist.
    		RepeatMode repeatMode = activity.getRepeatMode();
    		// Both modes come from the saved preferences, so the loaded list takes the user's
    		// settings rather than its own.
    		PlayOrder playOrder = activity.getPlaylistMode();
    		
	    	Playlist newPlaylist = Audio102063_PlaylistManager.getCurrentPlaylist();
	    	if (newPlaylist != null) {
		    	activity.playlist = newPlaylist;
		    	
		    	activity.playlist.setRepeatMode(repeatMode);
		    	activity.playlist.setPlayOrder(playOrder);
		    	
		    	// The playlist has been loaded, so tell the service.
		    	activity.syncServicePlaylist(activity.playlist);
		    	
	    		// Update the playlist UI.
	    		activity.updateList(activity.getListView());
	    		
	    		// Update the playlist mode and repeat mode displays.
				activity.updateIndicators();
				
			    // Save the playlist.
				activity.savePlaylist();
		    	
				// A service that was on the old list is switched to the new one, even where
				// syncServicePlaylist left it alone.
				if (playingCurrentList) {
		        	activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
	    		
				// Update the time indicators.
				activity.updateSeekBar();
				
				// If playback is paused, hide the time controls.
	            if (activity.audioService != null && activity.isPlayingPlaylist()) {
	            	// A paused player keeps its time controls hidden after the list is replaced.
	            	if (activity.audioService.getState() == PlayerState.Paused) {
	    				activity.hideTimeControls();
	            	}
	            }
	    	}
		} else if ("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Couldn't load the cached playlist.  Let expand handle it.
			activity.expandPlaylist();
		} else if ("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// See if the service was playing the old playlist before it is replaced.
			boolean playingCurrentList = false;
    		if (activity.audioService != null) {
    			if ((activity.audioService.getPlaylist() == null) || 
    					activity.audioService.getPlaylist().matches(activity.playlist)) {
    				playingCurrentList = true;
	        	}
        	}
    		
    		// Set the old playlist's settings onto the new playlist.
    		RepeatMode repeatMode = activity.getRepeatMode();
    		PlayOrder playOrder = activity.getPlaylistMode();
    		
	    	// Same steps as PLAYLIST_LOADED except savePlaylist, since the expand request already
	    	// asked the manager to save.
	    	Playlist newPlaylist = Audio102063_PlaylistManager.getCurrentPlaylist();
	    	if (newPlaylist != null) {
		    	activity.playlist = newPlaylist;
		    	
		    	activity.playlist.setRepeatMode(repeatMode);
		    	activity.playlist.setPlayOrder(playOrder);
		    	
		    	// The playlist has been expanded, so tell the service.
		    	activity.syncServicePlaylist(activity.playlist);
		    	
	    		// Update the playlist UI.
	    		activity.updateList(activity.getListView());
	    		
	    		// Update the playlist mode and repeat mode displays.
				activity.updateIndicators();
		    	
				if (playingCurrentList) {
		        	activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
	    	}
	    	
	    	// We are no longer expanding the playlist, so get rid of the refresh progress spinner.
    		activity.hideRefreshProgress();
		} else if ("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing is done when the playlist is saved.
		} else if ("com.mivoro.surahalbaqara.Audio102063.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusStr = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS");
			if (statusStr != null) {
				// valueOf throws for an unknown status. Only ERROR_EXPANDING gets a response,
				// which stops the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
