/*
 * Links Audio102061 to its playback service once it is bound. On connect it stores the service,
 * updates the seek bar, starts the time blink if the player is paused, and then reconciles
 * playlists. A playlist handed over or matched is followed by a service refresh and an auto-resume
 * value taken from the static Audio102061.autoResume. Mode indicators are updated last, whether or
 * not a playlist was present.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {
    final Audio102061 activity;

    PlaybackServiceConnection2(Audio102061 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceConnected = true;
        this.activity.updateSeekBar();
        Audio102061 owner = this.activity;
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.blinkCurrentTime();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // An empty or absent service playlist receives the activity's playlist. A matching one
            // replaces both the activity's copy and the adapter's. A non-empty one that does not
            // match is left alone, with no handover and no refresh.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                AudioService audioService = this.activity.audioService;
                Audio102061 tagOwner = this.activity;
                audioService.setAutoResume(Audio102061.autoResume);
            } else if (this.activity.playlist.matches(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.refresh();
                AudioService audioService = this.activity.audioService;
                Audio102061 tagOwner = this.activity;
                audioService.setAutoResume(Audio102061.autoResume);
                Audio102061 logOwner = this.activity;
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            Audio102061 tagOwner = this.activity;
            // Playback starts on connect only when needsInitialSync was requested, and only with a
            // playlist present.
            if (this.activity.needsInitialSync) {
                this.activity.refreshListAdapter(this.activity.getListView());
            }
        }
        this.activity.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; audioService still holds its last reference.
        this.activity.serviceConnected = false;
    }
}
