/*
 * Turns the player service's broadcasts into updates of the list screen's controls. Each intent is
 * dispatched on its action string. Nothing happens unless the activity reports that the service is
 * playing the same playlist it shows. A state change sets the title, the play/pause buttons, the
 * seek bar and the blinking of the current time, then has the list adapter redraw its rows.
 * Position, now-playing text and error broadcasts each touch one field of the activity.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio102051$AudioServiceReceiver extends BroadcastReceiver {
	final Audio102051 activity;
	
	/**
	 * Every branch reads and writes the activity's fields and helpers directly. The activity
	 * registers this receiver in onStart and unregisters it in onStop, so it only runs while the
	 * screen is started.
	 */
	public Audio102051$AudioServiceReceiver(final Audio102051 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Only react to the player when it is playing the playlist shown here.
		if (activity.isPlayingPlaylist()) {
			if ("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED".equals(action)) {
				String playState = intent.getStringExtra("com.mivoro.surahalbaqara.extra.STATE");
				int playerType = intent.getIntExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlayerState constant, because
				// Enum.valueOf throws for a missing or unknown name.
				switch (PlayerState.valueOf(playState)) {
				case Preparing:
					if (activity.audioService != null) {
						// Show the new track soon because it's irritating
						// to the user to wait for it after clicking a track
						// in the playlist.
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					
					// Preparing counts as playing for the buttons, so the pause button shows while
					// the track loads. The seek bar and the current time restart from zero for the
					// new track.
					activity.updatePlayButtons(true);
					activity.stopBlinking();
					
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					break;
				case Stopped:
					activity.resetSeekBar();

					activity.updatePlayButtons(false);
					activity.stopBlinking();

					// A stopped player clears the title unless it already reads the no_track
					// string, so "No track" stays on screen.
					if (activity.statusText != null &&
							!activity.statusText.equals(
									activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					activity.updateSeekBar();
					
					activity.updatePlayButtons(true);
					activity.stopBlinking();
					break;
				case Paused:
					activity.updatePlayButtons(false);
					activity.startBlinking();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change, including states that fall to the
				// default branch.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position is used both as the seek bar's progress and, formatted, as the
					// current-time label, so both stay in the same units.
					int seekPosition = intent.getIntExtra("com.mivoro.surahalbaqara.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to the no_track string. Any other text is
				// replaced by an empty string when the player is stopped and the screen isn't
				// already showing "No track".
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null) {
						if (activity.audioService.getState() == PlayerState.Stopped) {
							// Hide the status text if we're stopped and
							// we're not currently showing "No track"
							if (activity.statusText != null) {
								if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
									text = "";
								}
							}
							
						}
					}
				}
				
				activity.setTrackTitle(text);
			} else if ("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivoro.surahalbaqara.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.mivoro.surahalbaqara.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the current title unchanged.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
