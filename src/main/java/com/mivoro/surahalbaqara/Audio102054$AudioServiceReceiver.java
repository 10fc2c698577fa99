/*
 * Turns the audio service's broadcasts into updates on the Audio102054 screen: player state
 * changes, seek position, now-playing text and errors. Each broadcast is dropped unless the
 * activity's playlist matches the one the service holds, so a service playing some other playlist
 * leaves this screen untouched. State changes drive the play/pause buttons, the seek bar, the
 * elapsed-time text and the progressUpdater, then redraw the track list. The receiver reads and
 * writes the activity's package-visible fields directly and calls its helpers. The activity
 * registers it in onStart and unregisters it in onStop.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio102054$AudioServiceReceiver extends BroadcastReceiver {
    final Audio102054 activity;

    public Audio102054$AudioServiceReceiver(final Audio102054 activity) {
        super();
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every action below is ignored unless the service's playlist matches this activity's
        // playlist.
        if (activity.isServicePlayingPlaylist()) {
            if ("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivoro.surahalbaqara.extra.STATE");
                // A missing or unrecognised state extra makes valueOf throw, so the service must
                // always send a PlayerState constant name.
                PlayerState playerState = PlayerState.valueOf(state);
                switch(playerState) {
                    // Preparing refreshes the title from the service, shows Pause, and resets the
                    // seek bar and the elapsed time to 0:00 before the new track starts.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        // Every state except Paused stops the progressUpdater and forces the
                        // elapsed-time view visible. The step is skipped while timeCurrentView is
                        // still null, which lasts until setCurrentTime first looks the view up.
                        if (activity.progressUpdater != null && activity.timeCurrentView != null) {
                            activity.progressUpdater.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so a Stopped broadcast that arrives
                        // after a restart looks the bar up again here.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressUpdater != null && activity.timeCurrentView != null) {
                            activity.progressUpdater.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A real track title is cleared on stop, but the no_track placeholder is
                        // left in place.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressUpdater != null && activity.timeCurrentView != null) {
                            activity.progressUpdater.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused is the only state that starts the progressUpdater.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressUpdater != null) {
                            activity.progressUpdater.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state broadcast, including states that match no case
                // above.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing position defaults to 0. Nothing happens while seekBar is null.
                    int position = intent.getIntExtra("com.mivoro.surahalbaqara.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // while the service is stopped and a real title is showing; for example, a stopped
                // service that sends "X" while the title reads "Listening to X" leaves an empty
                // title.
                if (displayText == null || displayText.length() == 0) {
                    displayText = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            displayText = "";
                        }
                    }
                }
                activity.setTrackTitle(displayText);
            } else if ("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.mivoro.surahalbaqara.broadcast.ERROR".equals(action)) {
                // An error replaces the title only when a message is supplied.
                String displayText = intent.getStringExtra("com.mivoro.surahalbaqara.extra.ERROR_MESSAGE");
                if (displayText != null) {
                    activity.setTrackTitle(displayText);
                }
            }
        }
	}
}
