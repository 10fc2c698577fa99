/*
 * Applies Audio102054_PlaylistManager's broadcasts to the activity. LOADED and EXPANDED take the
 * playlist from the manager's static holder, apply the stored repeat mode and play order, hand it
 * to the service, and redraw the list and indicator icons. LOADED also saves the playlist and
 * refreshes the seek bar, while EXPANDED hides the progress spinner. NOT_LOADED falls back to
 * expanding from resources, and an ERROR carrying status ERROR_EXPANDING hides the spinner.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102054$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio102054 activity;

    public Audio102054$PlaylistManagerReceiver(final Audio102054 activity) {
        super();
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is decided before activity.playlist is replaced, so it compares the service
            // with the old playlist. A service that holds no playlist counts as a match.
            boolean isServicePlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist intentPlaylist = Audio102054_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the holder leaves the activity unchanged.
            if (intentPlaylist != null) {
                activity.playlist = intentPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());

                // Update shuffle and repeat indicators
                activity.updateShuffleIcon(activity.getPlaylistMode());
                activity.updateRepeatIcon(activity.getRepeatMode());

                activity.savePlaylist();
                // Uses the check made against the old playlist, so a service on the previous copy
                // is switched to the new one even when syncServicePlaylist left it alone.
                if (isServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();
                // A paused service on this playlist restarts the progressUpdater, the same step
                // the service receiver takes on a Paused state.
                if (activity.audioService != null && activity.isServicePlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
                    if (activity.progressUpdater != null) {
                        activity.progressUpdater.start();
                    }
                }
            }
        } else if ("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing could be loaded, so the playlist is rebuilt from the resource arrays; the
            // answer comes back as PLAYLIST_EXPANDED.
            activity.expandPlaylist ();
        } else if ("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isServicePlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist intentPlaylist = Audio102054_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                activity.playlist = intentPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());

                // Update shuffle and repeat indicators
                activity.updateShuffleIcon(activity.getPlaylistMode());
                activity.updateRepeatIcon(activity.getRepeatMode());

                if (isServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            activity.hideProgress();
        } else if ("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("com.mivoro.surahalbaqara.Audio102054.PlaylistManager.broadcast.ERROR".equals(action)) {
            // An unknown status name makes valueOf throw. Only ERROR_EXPANDING has an effect.
            String status = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS");
            if (status != null) {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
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
