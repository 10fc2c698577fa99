package com.mivoro.surahalbaqara;

/**
 * Who moves a playlist to its next track: the user (MANUAL), or the end of a track (AUTOMATIC), which
 * repeats a track in RepeatMode.ONE_TRACK and stops after the last one in RepeatMode.OFF.
 */
public enum AdvanceMode {
    MANUAL, AUTOMATIC
}
