package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to AudioService for Audio102057: hands the service this playlist, or takes the
 * service's own copy of it, then brings the controls up to date.
 */
final class PlayerConnection implements ServiceConnection {
    final Audio102057 activity;

    PlayerConnection(Audio102057 audio) {
        this.activity = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder; any other type makes this cast throw.
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.blinkCurrentTime();
        }
        if (!(this.activity.playlist == null || this.activity.audioService == null)) {
            Playlist playerPlaylist = this.activity.audioService.getPlaylist();
            // A missing or empty service playlist takes the activity's playlist; autoResume says
            // whether the service resumes its saved position.
            if (playerPlaylist == null || playerPlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(Audio102057.autoResume);
            } else if (this.activity.playlist.matches(playerPlaylist)) {
                this.activity.playlist = playerPlaylist;
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(Audio102057.autoResume);
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playerPlaylist);
                }
            }
            // The list position is restored only after the playlists are settled.
            if (this.activity.needsListRefresh) {
                this.activity.playTrack(0);
                this.activity.needsListRefresh = false;
            }
        }
        // Controls are updated even when the activity has no playlist.
        this.activity.updateIndicators();
    }

    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService still holds its reference.
        this.activity.serviceBound = false;
    }
}
