/*
 * Relays the audio service's broadcasts into the activity's screen. onReceive reads the intent
 * action and acts only while the service is playing this activity's playlist. It then updates the
 * seek bar, time labels, play/pause buttons and track title through the activity's methods and
 * package-visible fields. State changes also refresh the list adapter so rows redraw.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcast messages from the audio player service.
 *
 */
public class Audio102062$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Activity whose fields (audioService, seekBar, statusText) are read and written directly by
	 * onReceive.
	 */
	final Audio102062 activity;
	
	public Audio102062$AudioServiceReceiver(Audio102062 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts about another playlist are dropped, so these controls follow only this
		// activity's playlist.
		if (activity.isPlayingPlaylist()) {
			if ("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivoro.surahalbaqara.extra.STATE");
				// Enum valueOf throws if the state extra is missing or is not a PlayerState name.
				switch (PlayerState.valueOf(stateStr)) {
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.showTimeControls();
						
						break;
					case Stopped:
						activity.resetSeekBar();
				        
				        activity.updatePlayPauseButtons(false);
				        
						activity.showTimeControls();
						
						// The title is cleared only when it isn't already the no-track text, which
						// then stays shown.
						if (activity.statusText != null 
								&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						// Starts the auto-hide controller rather than hiding the controls at once;
						// showTimeControls stops it.
						activity.hideTimeControls();
						break;
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.showTimeControls();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						
						break;
					default:
						break;
				}
				
				// Runs after every state change so list rows redraw with the new player state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing position extra reads as 0, moving the bar to the start.
					int position = intent.getIntExtra("com.mivoro.surahalbaqara.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String followingStr = intent.getStringExtra("com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track string; non-empty text is blanked
				// while the service is stopped.
				if (followingStr != null && followingStr.length() != 0) {
					if (activity.audioService != null 
							&& activity.audioService.getState() == PlayerState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						// Audio is stopped, so the title is cleared.
						followingStr = "";
					}
				} else {
					followingStr = activity.getString(R.string.no_track);
				}

				activity.setTrackTitle(followingStr);
			} else if ("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivoro.surahalbaqara.broadcast.ERROR".equals(action)) {
				String followingStr = intent.getStringExtra("com.mivoro.surahalbaqara.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title unchanged.
				if (followingStr != null) {
					activity.setTrackTitle(followingStr);
				}
			}
		}
	}
}
