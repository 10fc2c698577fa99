package com.mivoro.surahalbaqara;

/** What a playlist does after a track, or after its last track. */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
