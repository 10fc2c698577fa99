/*
 * Applies playlist manager broadcasts to an Audio102060 screen. A loaded or expanded playlist is
 * taken from Audio102060_PlaylistManager, given the screen's repeat mode and play order, handed to
 * the audio service and shown in the list, while a failed load starts an expansion instead.
 * Expansion and its error end the progress display, and only a load saves the playlist.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102060$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio102060 activity;

	public Audio102060$PlaylistManagerReceiver(Audio102060 activity) {
		this.activity = activity;
	}
	

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean serviceRunning = false;
        String action = intent.getAction();
        
        if ("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Evaluated before activity.playlist is replaced, so it compares against the screen's
            // old playlist: true when the service is bound and has no playlist or one matching it.
            serviceRunning = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			// Read before the swap so the new playlist keeps the modes the screen already had.
			RepeatMode repeatMode = activity.getRepeatMode();
    		PlayOrder playOrder = activity.getPlaylistMode();

        	Playlist newPlaylist = Audio102060_PlaylistManager.getCurrentPlaylist();
        	if (newPlaylist != null) {
    			activity.playlist = newPlaylist;
    	        activity.playlist.setRepeatMode(repeatMode);
    			activity.playlist.setPlayOrder(playOrder);

    			Audio102060.transferPlaylistToService(activity, activity.playlist);
    			Audio102060.refreshListAdapter(activity, activity.getListView());

            	Audio102060.updateModeIcons(activity);

            	// The loaded playlist is saved here; the expanded path skips this step.
            	activity.savePlaylist();
            	if (serviceRunning) {
    				activity.audioService.setPlaylist(activity.playlist);
        			activity.audioService.refresh();
            	}
            	activity.updateSeekBar();

            	// A paused track playing here restarts the ticker, as a Paused state broadcast
            	// would.
            	if (activity.audioService != null && activity.isPlayingHere() && activity.audioService.getState() == PlayerState.Paused) {
        			if (activity.progressTicker != null) {
        				activity.progressTicker.start();
        			}
            	}
        	}
        } else if ("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	//expand the playlist
        	activity.expandPlaylist();
        } else if ("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            
            // Same test as on the load path, again taken before the playlist is replaced.
            serviceRunning = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
    		PlayOrder playOrder = activity.getPlaylistMode();

        	Playlist newPlaylist = Audio102060_PlaylistManager.getCurrentPlaylist();
        	if (newPlaylist != null) {
    	    	activity.playlist = newPlaylist;
    	        activity.playlist.setRepeatMode(repeatMode);
    			activity.playlist.setPlayOrder(playOrder);

    			Audio102060.transferPlaylistToService(activity, activity.playlist);
            	Audio102060.refreshListAdapter(activity, activity.getListView());

            	Audio102060.updateModeIcons(activity);
 
            	if (serviceRunning) {
            		activity.audioService.setPlaylist(activity.playlist);
    				activity.audioService.refresh();
            	}
			}

        	// Progress is hidden even when no new playlist is available, so a missing playlist
        	// does not leave it showing.
        	activity.hideProgress();
        } else if ("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	//Nothing to do once the playlist is saved.
        } else if ("com.mivoro.surahalbaqara.Audio102060.PlaylistManager.broadcast.ERROR".equals(action)) {
        	String status = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS");
        	if (status != null) {
        		// Only ERROR_EXPANDING ends the progress display; other error statuses leave the
        		// screen as it is.
        		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
        		switch(playlistStatus) {
        			case ERROR_EXPANDING:
            			activity.hideProgress();
        				break;
        			default:
        				break;
        		}
        	}
        }
	}
}
