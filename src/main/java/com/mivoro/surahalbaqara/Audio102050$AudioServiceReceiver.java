/*
 * Turns audio-service broadcasts into updates of the list activity's title, seek bar, time label,
 * play and pause buttons and list rows. Every broadcast is dropped unless the activity's playlist
 * matches the one the service holds, so a service busy with another playlist leaves this screen
 * alone. A state change is parsed and handled per state, a position change moves the seek bar, and
 * a now-playing change or an error message rewrites the title. The activity creates and registers
 * this receiver in onStart and unregisters it in onStop.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio102050$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The owning activity; its package-private fields are read directly, and audioService, seekBar
     * and statusText may be null when a broadcast arrives.
     */
    final Audio102050 activity;
    
    public Audio102050$AudioServiceReceiver(Audio102050 activity) {
        this.activity = activity;
    }

    /**
     * Returns null for a missing extra or an unknown name so the broadcast is ignored instead of
     * throwing. valueOf is case-sensitive: "Paused" gives Paused, while "paused" or "" gives null.
     */
    private static PlayerState parseState(String stateString) {
        if (stateString == null) {
            return null;
        }
        try {
            return PlayerState.valueOf(stateString);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Same test as isPlayingPlaylist: the service must be bound and its playlist must match
		// the activity's.
		if (activity.isPlayingPlaylist()) {
		    if ("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED".equals(action)) {
		        String stateString = intent.getStringExtra("com.mivoro.surahalbaqara.extra.STATE");
                intent.getIntExtra(
                        "com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 
                        0);
                PlayerState state = parseState(stateString);
                // An unparseable state ends handling before the list is redrawn.
                if (state == null) {
                    return;
                }
                switch (state) {
                // Preparing passes true so the pause button shows, takes the title from the
                // service and rewinds the seek bar and time label for the new track.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopPositionBlink();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime(
                            "0:00");
                    break;
                // Stopped rewinds the seek bar, shows the play button and stops blinking; the
                // title is blanked unless it already holds the "No track" string.
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopPositionBlink();
                    if (
                        activity.statusText != null
                        && !(activity.statusText.equals(
                                activity.getString(R.string.no_track)))
                    ) {
                        // Replace old status text so the "No track" message is not
                        // out of synch with actual status.
                        activity.setTrackTitle("");
                    }
                    break;
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopPositionBlink();
                    break;
                // Paused is the only state that starts the blinking of the current-time label; the
                // other handled states stop it.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startPositionBlink();
                    break;
                default:
                    break;
        		}
                
                // Rows are redrawn after every recognised state so per-track markers follow the
                // service.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
		    }
            else if ("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position falls back to 0 when the extra is missing; nothing happens
                    // until updateSeekBar has found the seek bar.
                    int seekPosition = intent.getIntExtra(
                            "com.mivoro.surahalbaqara.extra.SEEK_POSITION",
                            0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(
                            TimeFormatter.format(seekPosition));
                }
            }
		    else if ("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes the "No track" string; real text becomes an empty
                // title while the service is stopped and the title is not already that
                // placeholder.
                String nowPlayingText = intent.getStringExtra("com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT");
                if (
                    nowPlayingText == null
                    || nowPlayingText.length() == 0
                ) {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                else if (
                    activity.audioService != null
                    && activity.audioService.getState() == PlayerState.Stopped
                    && activity.statusText != null
                    && !(activity.statusText.equals(
                            activity.getString(R.string.no_track)))
                ) {
                    // Replace old status text so the "No track" message is not
                    // out of synch with actual status.
                    nowPlayingText = "";
                }
                activity.setTrackTitle(nowPlayingText);
            }
            else if ("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            }
            else if ("com.mivoro.surahalbaqara.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivoro.surahalbaqara.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
		}
	}
}
