/*
 * Binding callbacks for the player service. On connect it stores the service and marks it bound,
 * updates the seek bar, starts the controls animation when the player is Paused, reconciles the
 * player's playlist with the screen's, and finally updates the mode indicators. On disconnect it
 * only clears serviceBound and keeps the audioService reference.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio102053PlayerConnection
    implements ServiceConnection
{
    final Audio102053 audio;

    Audio102053PlayerConnection(Audio102053 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        audio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        // Checked right after binding, so a player paused before the screen connected shows the
        // animation at once.
        if(audio.audioService.getState() == PlayerState.Paused)
            audio.startControlsAnimation();
        // Without a playlist of its own the screen skips the playlist step and only the mode
        // indicators are updated.
        if(audio.playlist != null && audio.audioService != null)
        {
            Playlist playlist = audio.audioService.getPlaylist();
            // A non-empty player playlist that matches ours (same id) replaces ours, and the adapter is
            // updated. An empty or null one receives our playlist instead.
            if(playlist != null && playlist.size() != 0)
            {
                // A non-empty player playlist that does not match ours is left alone: neither side
                // changes and refresh is not called.
                if(audio.playlist.matches(playlist))
                {
                    audio.playlist = playlist;
                    audio.audioService.refresh();
                    // Both adopting branches call refresh and then setAutoResume with the static
                    // Audio102053.autoResume.
                    audio.audioService.setAutoResume(Audio102053.autoResume);
                    PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(playlist);
                }
            } else
            {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(Audio102053.autoResume);
            }
            if(audio.needsPlaylistRefresh)
            {
            }
        }
        audio.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // audioService is not cleared here, so checks that only test it for null still find the
        // old service.
        audio.serviceBound = false;
    }
}
