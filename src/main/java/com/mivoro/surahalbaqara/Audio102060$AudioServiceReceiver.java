/*
 * Updates an Audio102060 screen from the audio service's broadcasts, but only while that screen is
 * the one playing. State changes drive the play/pause control, seek bar, elapsed time and progress
 * ticker, and then redraw the list; position, now-playing text and error broadcasts update the
 * seek bar and time or the title line.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio102060$AudioServiceReceiver extends BroadcastReceiver {
	final Audio102060 activity;

	public Audio102060$AudioServiceReceiver(Audio102060 activity) {
		this.activity = activity;
	}
	

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        
        // Every broadcast is dropped while isPlayingHere is false, so a screen that is not playing
        // keeps its controls as they are.
        if (activity.isPlayingHere() == false) {
        	return;
        }
        
        if ("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED".equals(action)) {
        	String stateName = intent.getStringExtra("com.mivoro.surahalbaqara.extra.STATE");
        	int playerTypeInt = intent.getIntExtra("com.mivoro.surahalbaqara.extra.PLAYER_TYPE", 0);
        	PlayerState playerState = PlayerState.valueOf(stateName);
        	switch(playerState) {
        		// Preparing shows the playing state ahead of playback, takes the title from the
        		// service when bound, and resets the seek bar and time to 0:00.
        		case Preparing:
        			if (activity.audioService != null) {
                		activity.setTrackTitle(activity.audioService.getNowPlayingText());
        			}
                	Audio102060.showPlayPauseState(activity, true);
                	if (activity.progressTicker != null && activity.timeCurrent != null) {
            			activity.progressTicker.stop();
            			activity.timeCurrent.setVisibility(View.VISIBLE);
                	}

        			if (activity.seekBar != null) {
                		activity.seekBar.setProgress(0);
                	}
                	activity.setTimeCurrent("0:00");
                	break;
        		case Stopped:
                	// The seek bar is looked up again if missing, so a stop still resets it to
                	// zero.
                	if (activity.seekBar == null) {
                		activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                	}
        			if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
        			}
                	activity.setTimeCurrent("0:00");
        			Audio102060.showPlayPauseState(activity, false);
                	if (activity.progressTicker != null && activity.timeCurrent != null) {
            			activity.progressTicker.stop();
            			activity.timeCurrent.setVisibility(View.VISIBLE);
                	}
                	// A stop blanks the title unless it already reads the no_track text, so that
                	// message stays.
                	if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    	activity.setTrackTitle("");
                    }
        			break;
        		case Playing:
                	activity.updateSeekBar();
        			Audio102060.showPlayPauseState(activity, true);
        			if (activity.progressTicker != null && activity.timeCurrent != null) {
            			activity.progressTicker.stop();
            			activity.timeCurrent.setVisibility(View.VISIBLE);
        			}
        			break;
        		case Paused:
        			Audio102060.showPlayPauseState(activity, false);
        			// Paused is the only state that starts the ticker; Preparing, Stopped and
        			// Playing stop it and make timeCurrent visible again.
        			if (activity.progressTicker != null) {
            			activity.progressTicker.start();
        			}
        			break;
        		default:
        			break;
        	}
        	// The list is redrawn after every state broadcast, so its rows follow the new state.
        	BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        	if (adapter != null) {
        		adapter.notifyDataSetChanged();
        	}
        } else if ("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED".equals(action)) {
        	if (activity.seekBar != null) {
            	// One position value sets both the seek bar and the formatted elapsed time.
            	int seekPosition = intent.getIntExtra("com.mivoro.surahalbaqara.extra.SEEK_POSITION", 0);
            	activity.seekBar.setProgress(seekPosition);
            	activity.setTimeCurrent(TimeFormatter.format(seekPosition));
        	}
        } else if ("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	String statusText = intent.getStringExtra("com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT");
        	// Missing or empty text shows no_track; while the service is stopped, other text
        	// becomes an empty title unless the current title is null or already the no_track
        	// text.
        	if (statusText == null || statusText.length() == 0) {
           		statusText = activity.getString(R.string.no_track);
        	} else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
        		if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                	statusText = "";
                }
        	}
       		activity.setTrackTitle(statusText);
        } else if ("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED".equals(action)) {
        	//Track changes need no update here.
        } else if ("com.mivoro.surahalbaqara.broadcast.ERROR".equals(action)) {
        	String message = intent.getStringExtra("com.mivoro.surahalbaqara.extra.ERROR_MESSAGE");
        	// An error without a message leaves the title unchanged.
        	if (message != null) {
        		activity.setTrackTitle(message);
        	}
        }
	}
}
