/*
 * Applies Audio102057_PlaylistManager results to the activity. Loaded and expanded broadcasts take
 * the manager's static current playlist, reapply the repeat mode and play order kept in
 * preferences, hand the playlist to the service, and rebuild the list and indicators. Only the
 * loaded path also saves the playlist and refreshes the seek bar. A not-loaded broadcast starts an
 * expansion instead. A finished expansion or an expand error hides the refresh spinner, while
 * PLAYLIST_SAVED is received but takes no action.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio102057$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio102057 activity;

    public Audio102057$PlaylistManagerReceiver(Audio102057 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if ("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is computed before the playlist field is replaced. The service may take the new
            // list only if it has no playlist or its playlist matches the old one.
            boolean canSyncService = activity.audioService != null &&
                (activity.audioService.getPlaylist() == null
                 || activity.audioService.getPlaylist().matches(activity.playlist));
            
            // The modes come from preferences rather than from the loaded data, so the user's
            // shuffle and repeat choices survive a reload.
            final RepeatMode loadedRepeatMode = activity.getRepeatMode();
            final PlayOrder loadedOrder = activity.getPlaylistMode();
            
            final Playlist p = Audio102057_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager leaves the activity's playlist and views untouched.
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(loadedRepeatMode);
                activity.playlist.setPlayOrder(loadedOrder);
                
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                // Hands the fresh playlist back to the manager's SAVE action.
                activity.savePlaylist();
                
                if (canSyncService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                
                activity.updateSeekBar();
                
                // When the service holds this playlist paused, the time label resumes blinking
                // after the seek bar is rebuilt.
                if (activity.audioService != null &&
                    activity.isPlayingPlaylist() &&
                    activity.audioService.getState() == PlayerState.Paused)
                {
                    activity.blinkCurrentTime();
                }
            }
        } else if ("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean canSyncService = activity.audioService != null &&
                (activity.audioService.getPlaylist() == null
                 || activity.audioService.getPlaylist().matches(activity.playlist));
            
            final RepeatMode loadedRepeatMode = activity.getRepeatMode();
            final PlayOrder loadedOrder = activity.getPlaylistMode();
            
            final Playlist p = Audio102057_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(loadedRepeatMode);
                activity.playlist.setPlayOrder(loadedOrder);
                
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                if (canSyncService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when no playlist came back, so the spinner never stays up after an
            // expansion broadcast.
            activity.hideRefreshProgress();
        } else if (!"com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                   && "com.mivoro.surahalbaqara.Audio102057.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusName = intent.getStringExtra("com.mivoro.surahalbaqara.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws if the STATUS extra names no PlaylistStatus constant.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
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
