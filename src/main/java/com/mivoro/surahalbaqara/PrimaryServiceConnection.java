package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to the audio service and reconciles the two playlists. A non-empty
 * copy of the same playlist already held by the service wins over the activity's.
 */
final class PrimaryServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder)service;
        activity.audioService = (AudioService)binder.getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        // Only a paused player starts the blinking time. Other states skip it.
        if (activity.audioService.getState() == PlayerState.Paused)
            activity.startPositionBlink();
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // An absent or empty service playlist is seeded from the activity. Otherwise the
            // service's copy of the same playlist (same id) replaces the activity's and the list
            // adapter is repointed at it; another screen's playlist is left alone.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio102050.autoResume);
            } else if (activity.playlist.matches(servicePlaylist)) {
                activity.playlist = servicePlaylist;
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio102050.autoResume);
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }
            if (activity.pendingListRefresh) {
                activity.refreshListAdapter(activity.getListView());
            }
        }
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared. audioService keeps its last reference.
        activity.serviceBound = false;
    }

    PrimaryServiceConnection(Audio102050 activity) {
        this.activity = activity;
    }

    final Audio102050 activity;
}
