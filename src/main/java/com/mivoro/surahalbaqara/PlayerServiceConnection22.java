/*
 * Handles the player service binding for Audio102063. On connect it stores the service, updates
 * the seek bar and indicators, and reconciles playlists. If the service holds a non-empty playlist
 * matching the activity's, the activity and its adapter adopt the service's instance. A
 * non-matching one is left untouched. If the service has none or an empty one, it receives the
 * activity's playlist. Both adopting paths refresh the service and apply the shared static
 * autoResume setting.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection22 implements ServiceConnection
{
    final Audio102063 activity;
    
    PlayerServiceConnection22(final Audio102063 activity) {
        this.activity = activity;
    }
    
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        // Time controls are hidden only for the Paused state, after the seek bar has been updated.
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.hideTimeControls();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            final Playlist current = this.activity.audioService.getPlaylist();
            // A non-empty playlist that does not match is neither replaced nor refreshed, and the
            // adapter keeps its current playlist.
            if (current != null && current.size() != 0) {
                if (this.activity.playlist.matches(current)) {
                    this.activity.playlist = current;
                    this.activity.audioService.refresh();
                    this.activity.audioService.setAutoResume(Audio102063.autoResume);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.activity.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(current);
                    }
                }
            }
            else {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(Audio102063.autoResume);
            }
            // The list refresh consumes the one-shot flag and may start track 0.
            if (this.activity.needsInitialSeek) {
                this.activity.updateList(this.activity.getListView());
            }
        }
        this.activity.updateIndicators();
    }
    
    public final void onServiceDisconnected(final ComponentName componentName) {
        // Only the bound flag is cleared; audioService keeps its last reference.
        this.activity.serviceBound = false;
    }
}
