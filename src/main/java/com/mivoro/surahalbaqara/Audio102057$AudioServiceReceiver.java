/*
 * Turns AudioService broadcasts into updates on the Audio102057 screen passed to the constructor,
 * working directly on the activity's package-private fields and methods. A broadcast is dropped
 * whenever the service is not playing the activity's own playlist. State changes switch the
 * play/pause buttons, seek bar, time label and title, and then redraw the list. Position changes
 * move the seek bar and time label, now-playing text changes set the title, and error broadcasts
 * show their message as the title.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio102057$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio102057 activity;

    public Audio102057$AudioServiceReceiver(Audio102057 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // isPlayingPlaylist is false while the service is unbound or holds a different playlist,
        // so in either case nothing on this screen changes.
        if (!activity.isPlayingPlaylist()) {
            return; }
        if ("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED".equals(action)) {
            final String stateName = intent.getStringExtra("com.mivoro.surahalbaqara.extra.STATE");
            
            // valueOf throws on a null or unknown name, so the STATE extra must carry the exact
            // name of a PlayerState constant.
            final PlayerState state = PlayerState.valueOf(stateName);
            switch (state) {
                // A new track is starting, so the title comes from the service, the buttons switch
                // to their playing form and both progress and time go back to zero.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.showCurrentTime();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                    
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.showCurrentTime();
                    break;
                    
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.blinkCurrentTime();
                    break;
                    
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.showCurrentTime();
                    // The title is cleared unless statusText is null or already holds the no_track
                    // string.
                    if (activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track))) 
                    {
                        activity.setTrackTitle("");
                    }
                    break;
                    
                default:
                    break;
            }
            
            // The list is redrawn after every state broadcast, whichever case ran, so the row
            // indicators follow the player.
            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            
        } else if ("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.seekBar != null) {
                // A missing extra gives 0, and the same value drives both the seek bar and the
                // formatted time label.
                final int position = intent.getIntExtra("com.mivoro.surahalbaqara.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                activity.setCurrentTime(TimeFormatter.format(position));
            }
            
        } else if ("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT");
            
            // Null or empty text becomes no_track. Text that arrives while the service is stopped
            // is blanked, unless the title is still null or already reads no_track.
            if (text == null || text.length() == 0) {
                text = activity.getString(R.string.no_track);
            } else if (activity.audioService != null &&
                       activity.audioService.getState() == PlayerState.Stopped && 
                       activity.statusText != null &&
                       !activity.statusText.equals(activity.getString(R.string.no_track)))
            {
                text = "";
            }
            activity.setTrackTitle(text);
            
        } else if (!"com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED".equals(action)
                   && "com.mivoro.surahalbaqara.broadcast.ERROR".equals(action)) {
            final String message = intent.getStringExtra("com.mivoro.surahalbaqara.extra.ERROR_MESSAGE");
            // A null message leaves the current title as it is.
            if (message != null) {
                activity.setTrackTitle(message);
            }
        }
    }
}
