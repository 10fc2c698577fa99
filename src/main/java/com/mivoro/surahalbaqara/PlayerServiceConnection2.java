/*
 * Wires Audio102058 to the audio service once binding completes. It stores the service, refreshes
 * the playback UI, starts controlsAnimator when playback is paused, and reconciles playlists. A
 * missing or empty service playlist is replaced with the activity's; a matching one is adopted by
 * the activity and its adapter, so both use the service's object. The shuffle and repeat
 * indicators are refreshed last, whether or not any playlist work ran.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {
    final Audio102058 activity;

    PlayerServiceConnection2(Audio102058 audio) {
        this.activity = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.bound = true;
        this.activity.updatePlayback();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.controlsAnimator.start();
        }
        if (!(this.activity.playlist == null || this.activity.audioService == null)) {
            Playlist playerPlaylist = this.activity.audioService.getPlaylist();
            if (playerPlaylist == null || playerPlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(Audio102058.autoResume);
            } else if (this.activity.playlist.matches(playerPlaylist)) {
                this.activity.playlist = playerPlaylist;
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(Audio102058.autoResume);
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playerPlaylist);
                }
            }
            // A pending start runs only after the playlist is in place: it plays index 0, then the
            // flag is cleared so a later reconnect does not replay it.
            if (this.activity.pendingScroll) {
                this.activity.playTrack(0);
                this.activity.pendingScroll = false;
            }
        }
        this.activity.updateShuffleIndicator(this.activity.getPlayOrder());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; audioService still holds its last reference.
        this.activity.bound = false;
    }
}
