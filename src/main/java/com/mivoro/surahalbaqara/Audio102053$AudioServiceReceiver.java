/*
 * Copies playback broadcasts from the audio service into the owning list screen, but only while
 * that service is playing the screen's own playlist. Broadcasts about any other playlist fall
 * through without effect. The action string picks the branch. State changes drive the play/pause
 * buttons, the seek bar, the blinking time display and a list redraw. Position broadcasts move the
 * seek bar and the current time. Now-playing text and error broadcasts rewrite the track title.
 * The receiver reads and writes the activity's package-visible fields directly, so it must be
 * built with the activity it updates.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio102053$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Set once by the constructor and dereferenced by every branch, so it must not be null.
	 */
	final Audio102053 activity;
	
	public Audio102053$AudioServiceReceiver(Audio102053 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (this.activity.isPlayingOurPlaylist()) {
			// AudioService is playing our playlist
			if ("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivoro.surahalbaqara.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState constant, and NullPointerException when the extra is missing.
				final PlayerState state = PlayerState.valueOf(stateName);

				switch (state) {
					case Preparing:
						// We're preparing for playback: show the controls
						if (this.activity.audioService != null) {
							this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
						}
						
						this.activity.updatePlayPauseButtons(true);
						this.activity.stopControlsAnimation();

			    		if (this.activity.seekBar != null) {
			    			this.activity.seekBar.setProgress(0);
			    		}

			    		this.activity.setCurrentTimeText("0:00");
						break;

					case Playing:
						// Playback successfully started: update the displays
						this.activity.updateSeekBar();
						this.activity.updatePlayPauseButtons(true);
						this.activity.stopControlsAnimation();
						break;

					case Paused:
						// Playback has been paused: animate the controls
						this.activity.updatePlayPauseButtons(false);
						this.activity.startControlsAnimation();
						break;

					case Stopped:
						// The AudioService has stopped: clear the displays
						this.activity.resetSeekBar();
						this.activity.updatePlayPauseButtons(false);
						this.activity.stopControlsAnimation();

						// The title is cleared only when it holds real text. A null title, or one
						// already showing the no-track string, is left alone.
						if (!((this.activity.statusText == null) || this.activity.statusText.equals(this.activity.getString(R.string.no_track)))) {
							this.activity.setTrackTitle("");
						}
						
						break;
					default:
						break;
					}

				// Runs after every state, handled or not, so the list rows redraw with the new
				// play state.
				final BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();

				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED".equals(action)) {
				if (this.activity.seekBar != null) {
					final int position = intent.getIntExtra("com.mivoro.surahalbaqara.extra.SEEK_POSITION", 0);

					// Update the SeekBar for this position
					this.activity.seekBar.setProgress(position);
					// The same integer feeds both the seek bar and TimeFormatter, so it must share
					// a unit with the seek bar's max, which updateSeekBar sets from getDuration.
					this.activity.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT");

				// Missing or empty text falls back to the no-track string. Non-empty text is
				// replaced by an empty title when the service is stopped and a real title is
				// showing.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = this.activity.getString(R.string.no_track);
				} else {
					if ((this.activity.audioService != null) && (this.activity.audioService.getState() == PlayerState.Stopped)) {
						if ((this.activity.statusText != null) && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
							// The player is stopped: clear the old text
							nowPlayingText = "";
						}
					}
				}
				
				this.activity.setTrackTitle(nowPlayingText);
			} else if ("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("com.mivoro.surahalbaqara.broadcast.ERROR".equals(action)) {
				// Display the playback error message
				final String error = intent.getStringExtra("com.mivoro.surahalbaqara.extra.ERROR_MESSAGE");
				
				// A broadcast without a message leaves the current title untouched.
				if (error != null) {
					this.activity.setTrackTitle(error);
				}
			}
		}
	}
}
