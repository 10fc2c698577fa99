/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is taken
 * from Audio102066_PlaylistManager.getCurrentPlaylist and given the repeat and shuffle modes that
 * are stored when the broadcast arrives. It is then synced to the service and shown in the list; a
 * load is also saved back and updates the seek bar. PLAYLIST_NOT_LOADED falls back to
 * expandPlaylist, and an expansion result or an ERROR_EXPANDING status hides the refresh spinner.
 * needsRefreshAudioService is worked out before the playlist field is replaced and decides whether
 * the service is handed the new playlist as well.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102066$PlaylistManagerReceiver extends BroadcastReceiver {

final Audio102066 activity;

public Audio102066$PlaylistManagerReceiver(Audio102066 activity) {
	this.activity = activity;
}

@Override
public void onReceive(Context context, Intent intent){
	boolean needsRefreshAudioService = true;
	Audio102066 localActivity = activity;
	
	String action = intent.getAction();
	
	if ("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// Only hand the new playlist to a service that is idle or already playing this playlist
		if (localActivity.audioService == null || localActivity.audioService.getPlaylist() != null
				&& !localActivity.audioService.getPlaylist().matches(localActivity.playlist)) {
			// The && binds first, so the flag turns false when there is no service, or when the
			// service holds a playlist that does not match the old one. Example: the service plays
			// playlist P and the old list does not match P, so the service keeps P. A service with
			// a null playlist leaves the flag true.
			needsRefreshAudioService = false;
		}
		
		// Shuffle mode may have been changed while we were reloading the playlist
		RepeatMode repeatMode = localActivity.getRepeatMode();
		PlayOrder playOrder = localActivity.getShuffleMode();
		
		// The manager hands the playlist over through its static slot, not through the intent.
		Playlist newPlaylist = Audio102066_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
			localActivity.playlist = newPlaylist;
			localActivity.playlist.setRepeatMode(repeatMode);
			localActivity.playlist.setPlayOrder(playOrder);
			
			// syncServicePlaylist runs first, so the service's current track and state are copied
			// into the new playlist before the list is redrawn.
			localActivity.syncServicePlaylist(localActivity.playlist);
			localActivity.updateListAdapter(localActivity.getListView());
			localActivity.updateIndicators();
			// The saved file then carries the modes that were just applied.
			localActivity.savePlaylist();
			
			if (needsRefreshAudioService) {
	            localActivity.audioService.setPlaylist(localActivity.playlist);
	            localActivity.audioService.refresh();
			}
	        
			localActivity.updateSeekBar();
			
	        // A paused service that is playing this playlist makes the time blink, as a Paused
	        // state broadcast would.
	        if (localActivity.audioService != null && localActivity.isPlayingPlaylist()
	        		&& localActivity.audioService.getState() == PlayerState.Paused) {
	            localActivity.blinkCurrentTime();
	        }
		}
	} else if ("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		// With no stored playlist, the playlist is rebuilt with expandPlaylist, which also shows
		// the spinner.
		localActivity.expandPlaylist();
	} else if ("com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		// Same rule as for a load. No save follows because expandPlaylist already asked the
		// manager to save after expanding.
		if (localActivity.audioService == null || localActivity.audioService.getPlaylist() != null
				&& !localActivity.audioService.getPlaylist().matches(localActivity.playlist)) {
			needsRefreshAudioService = false;
		}
		
		RepeatMode repeatMode = localActivity.getRepeatMode();
		PlayOrder playOrder = localActivity.getShuffleMode();
		
		Playlist newPlaylist = Audio102066_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
			localActivity.playlist = newPlaylist;
			localActivity.playlist.setRepeatMode(repeatMode);
			localActivity.playlist.setPlayOrder(playOrder);
			
			localActivity.syncServicePlaylist(localActivity.playlist);
			localActivity.updateListAdapter(localActivity.getListView());
			localActivity.updateIndicators();
			
			if (needsRefreshAudioService) {
	            localActivity.audioService.setPlaylist(localActivity.playlist);
	            localActivity.audioService.refresh();
			}
		}
		
		// The spinner is hidden even when no playlist came back.
		localActivity.hideProgressIndicator();
	} else if (!"com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			&& "com.mivoro.surahalbaqara.Audio102066.PlaylistManager.broadcast.ERROR".equals(action)) {
	    // Taken together, the condition only passes for ERROR, so PLAYLIST_SAVED gets no handling;
	    // a missing STATUS extra is also ignored.
	    String status = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS");
	    if (status != null) {
	        // valueOf throws for a name PlaylistStatus lacks; only ERROR_EXPANDING hides the
	        // spinner.
	        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	        switch (playlistStatus) {
	        case ERROR_EXPANDING:
	            localActivity.hideProgressIndicator();
	            break;
	        default:
	            break;
	        }
	    }
	}
}
}
