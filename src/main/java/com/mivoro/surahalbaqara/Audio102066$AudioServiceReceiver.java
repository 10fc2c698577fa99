/*
 * Updates the activity's playback controls from the playback service's broadcasts. STATE_CHANGED
 * sets buttons, time and seek bar for the new player state and then redraws the list.
 * POSITION_CHANGED moves the seek bar and time label, NOW_PLAYING_TEXT_CHANGED and ERROR set the
 * title, and TRACK_CHANGED is accepted with no effect. The receiver reads and writes the
 * activity's package-visible fields (seekBar, statusText, audioService) directly. The activity
 * registers it in onStart and unregisters it in onStop.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio102066$AudioServiceReceiver extends BroadcastReceiver {

final Audio102066 activity;

public Audio102066$AudioServiceReceiver(Audio102066 activity) {
	this.activity = activity;
}

@Override
public void onReceive(Context context, Intent intent){
	String action = intent.getAction();
	
	boolean canDoAction = true;
	
	// Broadcasts are ignored when the activity's list is not the playlist the service holds, so
	// another playlist's progress never moves this seek bar.
	if (!activity.isPlayingPlaylist()) {
		canDoAction = false;
	}
	
	if (canDoAction) {
		BaseAdapter adapter;
		if ("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivoro.surahalbaqara.extra.STATE");
			
			// Enum.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException when the STATE extra is missing.
			PlayerState type = PlayerState.valueOf(state);
			
			switch (type)
			{
			// Preparing shows the upcoming title, the pause button and a zeroed seek bar and time
			// before any position broadcast arrives.
			case Preparing:
				if (activity.audioService != null) {
					String statusInfo = activity.audioService.getNowPlayingText();
		        	activity.setTrackTitle(statusInfo);
				}
				activity.updatePlayPauseButtons(true);
				activity.showCurrentTime();
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setCurrentTimeText("0:00");
				break;
			case Stopped:
				activity.resetSeekBar();
				activity.updatePlayPauseButtons(false);
				activity.showCurrentTime();
				// On stop the title is blanked unless it already shows the no_track text;
				// NOW_PLAYING_TEXT_CHANGED below follows the same rule.
				if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
		        	activity.setTrackTitle("");
		        }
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
			default:
				break;
			}
	        
			// The list is redrawn after every state change so rows bound to the playlist are
			// rebound with the new state.
			adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED".equals(action)) {
			// Sent by the service when the media player's position changed
			if (activity.seekBar != null) {
				// The position is in the same unit as the seek bar maximum that updateSeekBar
				// takes from getDuration; a missing extra gives 0.
				int currentPosition = intent.getIntExtra("com.mivoro.surahalbaqara.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(currentPosition);
				activity.setCurrentTimeText(TimeFormatter.format(currentPosition));
		    }
		} else if ("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Sent by the service when the text to display in the status bar changes
			String extra = intent.getStringExtra("com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT");
			// Null or empty text falls back to the no_track string.
			if (extra == null || extra.length() == 0) {
				extra = activity.getString(R.string.no_track);
			} else {
				// While stopped, blank the title unless it already shows the no-track text
			  AudioService svc = activity.audioService;
			  if ((svc != null) && (svc.getState() == PlayerState.Stopped) && (activity.statusText != null)
			    && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
			    extra = "";
			  }
			}
			activity.setTrackTitle(extra);
		} else if ("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED".equals(action)) {
			// Nothing to do when the track changes
		} else if ("com.mivoro.surahalbaqara.broadcast.ERROR".equals(action)) {
			// A missing error message leaves the current title in place.
			String displayMessage = intent.getStringExtra("com.mivoro.surahalbaqara.extra.ERROR_MESSAGE");
			if (displayMessage != null) {
				activity.setTrackTitle(displayMessage);
			}
		}
	}
}
}
