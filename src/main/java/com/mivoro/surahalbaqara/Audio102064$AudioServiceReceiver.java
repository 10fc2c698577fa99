/*
 * Mirrors broadcasts from the playback service onto an Audio102064's controls. Nothing happens
 * unless activity.canSeek() is true; after that, the intent action picks a branch. State changes
 * update the title, play/pause buttons, time display and seek bar, then redraw the list. Position
 * changes move the seek bar and time text, now-playing text changes set the title, and errors show
 * their message. The handlers read the activity's audioService, seekBar and statusText fields
 * directly, and check each one for null before use.
 */
package com.mivoro.surahalbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio102064$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once by the constructor; every branch of onReceive works through this activity.
     */
    final Audio102064 activity;

    public Audio102064$AudioServiceReceiver(Audio102064 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // only react when the service is playing the playlist shown here
        if (activity.canSeek()) {
            if ("com.mivoro.surahalbaqara.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivoro.surahalbaqara.extra.STATE");
                // The STATE extra must hold the exact name of a PlayerState constant, because
                // valueOf throws on null or on any other string.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    // A new track is starting, so the seek bar and the time text both restart from
                    // zero; the title is taken from the service only when it is bound.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.showCurrentTime();
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setTimeText("0:00");
                        break;
                    // The title is cleared only when it is not already the no_track string, so
                    // that message stays visible.
                    case Stopped:
                        activity.resetProgress();
                        activity.updatePlayPauseButtons(false);
                        activity.showCurrentTime();
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        activity.refreshControls();
                        activity.updatePlayPauseButtons(true);
                        activity.showCurrentTime();
                        break;
                    // While paused, the time display blinks rather than being shown steadily.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.blinkCurrentTime();
                        break;
                    default:
                        break;
                }
                // This runs after every state, including unlisted ones, so list rows that depend
                // on playback state redraw.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position defaults to 0 when the extra is absent; the same value drives
                    // both the bar and the formatted time.
                    int position = intent.getIntExtra("com.mivoro.surahalbaqara.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped, unless the title already
                // shows no_track. Null or empty text is replaced with the no_track string.
                if (s != null && s.length() != 0) {
                    if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(s);
            } else if ("com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivoro.surahalbaqara.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title untouched.
                String s = intent.getStringExtra("com.mivoro.surahalbaqara.extra.ERROR_MESSAGE");
                if (s != null) {
                    activity.setTrackTitle(s);
                }
            }
        }
    }

}
