/*
 * Reacts to broadcasts from the playlist manager. The loaded and expanded branches both adopt
 * Audio102064_PlaylistManager.getCurrentPlaylist() into activity.playlist, keeping the activity's
 * current repeat mode and play order. They then sync the service and refresh the list and mode
 * indicators. Only the loaded branch also saves the playlist and refreshes the controls. When
 * nothing loaded, expansion is requested instead; the progress indicator is hidden when an
 * expanded broadcast arrives or when an error reports ERROR_EXPANDING.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102064$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio102064 activity;

    public Audio102064$PlaylistManagerReceiver(Audio102064 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays true unless the check below clears it. Because && binds tighter than ||, it is
        // cleared when the service is unbound or holds a non-null playlist that does not match the
        // activity's current one. This also keeps the later audioService calls from running on
        // null.
        boolean resume = true;
        String action = intent.getAction();
        if ("com.mivoro.surahalbaqara.Audio102064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // only hand the new playlist to the service if it isn't playing a different kind of playlist
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().matches(activity.playlist)) {
                resume = false;
            }
            // The modes are read before activity.playlist is replaced, so the new playlist
            // inherits them.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio102064_PlaylistManager.getCurrentPlaylist();
            // With no current playlist, nothing changes and the controls are not refreshed.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                activity.updateModeIndicators();
                // Only the loaded branch persists the playlist; the expanded branch does not.
                activity.savePlaylist();
                if (resume) {
                    // The service gets the new playlist only when it was unbound-safe and
                    // compatible. Otherwise it keeps playing what it had.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.refreshControls();
                // Re-applies the paused look after refreshControls, matching what the service
                // receiver does on Paused.
                if (activity.audioService != null && activity.canSeek()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    activity.blinkCurrentTime();
                }
            }
        } else if ("com.mivoro.surahalbaqara.Audio102064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // nothing could be loaded, so expand the playlist from the resources
            activity.expandPlaylist();
        } else if ("com.mivoro.surahalbaqara.Audio102064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().matches(activity.playlist)) {
                resume = false;
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio102064_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                activity.updateModeIndicators();
                if (resume) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // This runs even when no playlist was returned, so the indicator never stays up after
            // expansion finishes.
            activity.hideProgressIndicator();
        } else if ("com.mivoro.surahalbaqara.Audio102064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivoro.surahalbaqara.Audio102064.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // The status name must match a PlaylistStatus constant, or valueOf throws; a null
                // status skips the switch entirely.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    // ERROR_EXPANDING is the only status acted on; every other error is ignored.
                    case ERROR_EXPANDING:
                        // unable to expand playlist
                        activity.hideProgressIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
