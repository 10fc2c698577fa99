package com.mivoro.surahalbaqara;

import android.content.Context;

/** The player settings a screen rereads on every onStart. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Streaming is the only player the app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
