/*
 * Handles binding to the AudioService for the Audio102064 player. It stores the service, refreshes
 * the controls and reconciles the two playlists. An empty service adopts the player's playlist,
 * and a matching one replaces the player's copy and the adapter's. It then refreshes the list if
 * pendingStart is set and updates the mode indicators. On disconnect only audioServiceBound is
 * cleared.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection3
    implements ServiceConnection
{

    final Audio102064 player;

    PlaybackServiceConnection3(Audio102064 audioplayer)
    {
        player = audioplayer;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must be a ServiceBinder that wraps an AudioService, or the cast throws.
        player.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        player.audioServiceBound = true;
        player.refreshControls();
        Audio102064 audioplayer6 = player;
        // A service that is already paused starts the elapsed-time blink at once.
        if (player.audioService.getState() == PlayerState.Paused)
        {
            player.blinkCurrentTime();
        }
        if (player.playlist != null && player.audioService != null)
        {
            Playlist playlist1 = player.audioService.getPlaylist();
            // A service with no playlist, or an empty one, is given the player's playlist,
            // refreshed, and set to the static autoResume value.
            if (playlist1 == null || playlist1.size() == 0)
            {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.refresh();
                AudioService audioservice2 = player.audioService;
                Audio102064 audioplayer5 = player;
                audioservice2.setAutoResume(Audio102064.autoResume);
            } else
            if (player.playlist.matches(playlist1))
            {
                // When both playlists match, the service's instance is kept, so the player, its
                // adapter and the service all refer to one Playlist object.
                player.playlist = playlist1;
                player.audioService.refresh();
                AudioService audioservice1 = player.audioService;
                Audio102064 audioplayer4 = player;
                audioservice1.setAutoResume(Audio102064.autoResume);
                Audio102064 audioplayer3 = player;
                PlaylistAdapter playlistadapter1 = (PlaylistAdapter)player.getListAdapter();
                if (playlistadapter1 != null)
                {
                    playlistadapter1.setPlaylist(playlist1);
                }
            }
            // A service holding a different non-empty playlist is left alone, and the player keeps
            // its own playlist.
            Audio102064 audioplayer2 = player;
            if (player.pendingStart)
            {
                player.refreshListAdapter(player.getListView());
            }
        }
        player.updateModeIndicators();
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag is cleared; audioService still holds its last reference.
        player.audioServiceBound = false;
    }
}
