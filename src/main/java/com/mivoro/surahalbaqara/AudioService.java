package com.mivoro.surahalbaqara;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player every screen binds. It holds the playlist a screen hands it and plays that playlist's
 * tracks with a MediaPlayer: a packaged file from the playlist's asset folder, any other track by
 * its URL. Screens start it with the play, pause, stop, next and previous actions, and it tells
 * them of its state, position, now-playing text, track changes and errors by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String ACTION_PLAY = "com.mivoro.surahalbaqara.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivoro.surahalbaqara.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivoro.surahalbaqara.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivoro.surahalbaqara.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivoro.surahalbaqara.audio.action.PREVIOUS";

    public static final String BROADCAST_STATE_CHANGED = "com.mivoro.surahalbaqara.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivoro.surahalbaqara.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivoro.surahalbaqara.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivoro.surahalbaqara.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivoro.surahalbaqara.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.mivoro.surahalbaqara.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivoro.surahalbaqara.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.mivoro.surahalbaqara.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivoro.surahalbaqara.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivoro.surahalbaqara.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivoro.surahalbaqara.extra.ERROR_MESSAGE";

    /** How often the position is sent while playing. */
    static final int POSITION_INTERVAL_MS = 1000;

    private final Handler handler = new Handler();
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            sendPosition(getPosition());
            handler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    private boolean autoResume;
    private int resumePosition;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            move(true);
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            move(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The screen's own instance: the service and the screen share its index, order and repeat mode. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Sends the state and the now-playing text again, for the screen that has just handed its playlist. */
    public void refresh() {
        sendState();
        sendNowPlayingText();
    }

    /** Whether a track that is played again starts where it was stopped. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** Where the current track starts when it is played again with auto-resume. */
    public void setResumePosition(int ms) {
        resumePosition = ms;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** Preparing, playing or paused. */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    /** No current track. */
    public boolean isIdle() {
        return currentItem == null;
    }

    /** Playing from the network rather than from the package. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** A track is loaded and prepared, so its duration is known. */
    public boolean hasTrack() {
        return player != null && state != PlayerState.Preparing;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track's length in ms, or -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The position in ms, or -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    public PlayOrder getPlayOrder() {
        return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    /**
     * Plays the playlist's track at index, or with no current track the first in play order; the
     * paused current track resumes, a preparing or playing one goes on.
     */
    private void play(int index) {
        if (playlist != null && !playlist.isValidIndex(index) && !playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.next(AdvanceMode.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (player != null && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            load(item);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (hasTrack()) {
            resumePosition = player.getCurrentPosition();
        }
        release();
        setState(PlayerState.Stopped);
    }

    /** Next or previous by the playlist's play order and repeat mode; at an end that does not wrap, nothing changes. */
    private void move(boolean forward) {
        int index = playlist.getCurrentIndex();
        if (forward) {
            playlist.next(AdvanceMode.MANUAL);
        } else {
            playlist.previous();
        }
        if (playlist.getCurrentIndex() != index) {
            load(playlist.getCurrentItem());
        }
    }

    private void load(AudioItem item) {
        release();
        if (!AudioItem.isSameTrack(item, currentItem)) {
            resumePosition = 0;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.getFolder();
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.getUri());
            }
            nowPlayingText = item.getTitle();
            sendNowPlayingText();
            sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (autoResume && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /** A finished track advances: ONE_TRACK plays it again, OFF stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioItem next = null;
        if (playlist != null) {
            playlist.next(AdvanceMode.AUTOMATIC);
            next = playlist.getCurrentItem();
        }
        if (next != null) {
            load(next);
        } else {
            release();
            currentItem = null;
            nowPlayingText = "";
            sendNowPlayingText();
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    private void fail(String message) {
        release();
        setState(PlayerState.Stopped);
        sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void release() {
        handler.removeCallbacks(positionUpdate);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        handler.removeCallbacks(positionUpdate);
        if (state == PlayerState.Playing) {
            positionUpdate.run();
        }
        sendState();
    }

    private void sendState() {
        sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void sendPosition(int ms) {
        sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
    }

    private void sendNowPlayingText() {
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }
}
