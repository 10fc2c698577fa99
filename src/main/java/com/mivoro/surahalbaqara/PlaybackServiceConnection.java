package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/// <summary>
/// Service connection for the AudioService. On connect it stores the
/// service reference, refreshes the player UI, either adopts the service's
/// matching playlist or hands the activity's playlist to the service, and
/// then runs the general UI sync.
/// </summary>
final class PlaybackServiceConnection implements ServiceConnection {
    /**
     * Activity whose service fields, playlist and UI this connection updates; one connection
     * serves one activity instance.
     */
    final Audio102059 audioActivity;

    PlaybackServiceConnection(Audio102059 audioActivity) {
        this.audioActivity = audioActivity;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioService, or the casts throw
        // ClassCastException.
        audioActivity.audioService = (AudioService)((ServiceBinder)service).getService();
        audioActivity.serviceBound = true;
        // Runs after the service reference and bound flag are stored.
        audioActivity.updateSeekBar();

        // For a paused service the current time starts blinking as soon as the activity binds.
        if (audioActivity.audioService.getState() == PlayerState.Paused)
            audioActivity.progressTicker.start();

        // If the activity already has a playlist loaded, try to restore it.
        if (audioActivity.playlist != null && audioActivity.audioService != null) {
            Playlist active = audioActivity.audioService.getPlaylist();
            // A missing or empty service playlist counts as none, so the activity's own playlist
            // is handed over instead.
            if (active != null && active.size() != 0) {
                // Check if the service's playlist matches the current one
                if (audioActivity.playlist.matches(active)) {
                    // Both sides now hold the service's Playlist instance, so the adapter is
                    // pointed at it as well.
                    audioActivity.playlist = active;
                    audioActivity.audioService.refresh();
                    audioActivity.audioService.setAutoResume(Audio102059.getAutoResume());

                    var adapter = (PlaylistAdapter)audioActivity.getListAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(active);
                }
            } else {
                // Hand the activity's playlist to the service
                audioActivity.audioService.setPlaylist(audioActivity.playlist);
                audioActivity.audioService.refresh();
                audioActivity.audioService.setAutoResume(Audio102059.getAutoResume());
            }

            // Selection and list position are restored only when flagged and only when the
            // activity had a playlist.
            if (audioActivity.needsSelectionRestore) {
                Audio102059.playFirstTrack(audioActivity);
                Audio102059.clearNeedsSelectionRestore(audioActivity);
            }
        }

        // Re-sync the shared UI state after any rebinding/restoration.
        Audio102059.updateModeIcons(audioActivity);
    }

    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its old reference, so check serviceBound
        // rather than null.
        audioActivity.serviceBound = false;
    }
}
