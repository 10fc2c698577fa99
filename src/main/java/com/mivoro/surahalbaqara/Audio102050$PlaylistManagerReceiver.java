/*
 * Applies playlist-manager broadcasts to the list activity. A completed load or expansion takes
 * the playlist the manager holds statically, gives it the saved shuffle and repeat modes, hands it
 * to the audio service and refreshes the list, icons and seek bar. A failed load starts an
 * expansion instead, and an ERROR_EXPANDING status hides the refresh progress. The activity
 * registers this receiver in onStart and unregisters it in onStop.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102050$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio102050 activity;
    
    public Audio102050$PlaylistManagerReceiver(Audio102050 activity) {
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean bound;
		RepeatMode repeatMode;
		PlayOrder playOrder;
		Playlist newPlaylist;
		
		String action = intent.getAction();
	    if (
	        "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
	    ) {
	        // Computed before activity.playlist is replaced because it compares the service's
	        // playlist with the old one: true when the service has no playlist or its playlist
	        // matches the old one.
	        bound = activity.audioService != null
                && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().matches(activity.playlist));
	        
	        // The saved preference modes override whatever the new playlist carries, so it follows
	        // the user's current shuffle and repeat choices.
	        repeatMode = activity.getRepeatMode();
	        playOrder = activity.getPlaylistMode();
	        
	        newPlaylist = Audio102050_PlaylistManager.getCurrentPlaylist();
	        // A null result keeps the old playlist and leaves the screen untouched.
	        if (newPlaylist != null) {
	            activity.playlist = newPlaylist;
	            activity.playlist.setRepeatMode(repeatMode);
	            activity.playlist.setPlayOrder(playOrder);
	            
	            activity.syncServicePlaylist(activity.playlist);
	            
	            activity.refreshListAdapter(activity.getListView());
	            activity.updateShuffleIcon(activity.getPlaylistMode());
	            activity.updateRepeatIcon(activity.getRepeatMode());
	            // Only the load path saves here; the expansion request already asks the manager to
	            // save after expanding.
	            activity.savePlaylist();
	            
	            // syncServicePlaylist returns early when the service plays a playlist that does
	            // not match the new one; a service that held no playlist or the old one still gets
	            // the new playlist here.
	            if (bound) {
	                activity.audioService.setPlaylist(activity.playlist);
	                activity.audioService.refresh();
	            }
	    
	            activity.updateSeekBar();
	    
	            // Resumes the paused-position blink when the service is paused on this playlist.
	            if (
	                activity.audioService != null
	                && activity.isPlayingPlaylist()
	                && activity.audioService.getState() == PlayerState.Paused
	            ) {
	                activity.startPositionBlink();
	            }
	        }
	    }
	    else if (
	        "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)
	    ) {
	        // No stored playlist could be loaded, so expandPlaylist asks the manager to build it
	        // from the resource arrays and shows the refresh progress.
	        activity.expandPlaylist();
		}
	    else if (
		    "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)
	    ) {
	        bound = activity.audioService != null
	                && (activity.audioService.getPlaylist() == null
	                        || activity.audioService.getPlaylist().matches(activity.playlist));
	        
	        repeatMode = activity.getRepeatMode();
	        playOrder = activity.getPlaylistMode();
	        
	        newPlaylist = Audio102050_PlaylistManager.getCurrentPlaylist();
	        if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                
                activity.syncServicePlaylist(activity.playlist);
                
                activity.refreshListAdapter(activity.getListView());
                activity.updateShuffleIcon(activity.getPlaylistMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                
                if (bound) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            
            // Progress is hidden even when no playlist came back.
            activity.hideRefreshProgress();
	    }
	    else if (
	        "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	    ) {
	        // Nothing to do once the playlist is saved
	    }
        else if (
            "com.mivoro.surahalbaqara.Audio102050.PlaylistManager.broadcast.ERROR".equals(action)
        ) {
            String playlistStatusError = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS");
            if (playlistStatusError != null) {
                PlaylistStatus playlistStatus;
                try {
                    // An unknown status name ends handling without any change.
                    playlistStatus = PlaylistStatus.valueOf(playlistStatusError);
                }
                catch (IllegalArgumentException e) {
                    return;
                }
                switch (playlistStatus) {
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
