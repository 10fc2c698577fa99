package com.mivoro.surahalbaqara;

/** How a playlist's tracks are loaded. */
public enum PlaylistLoadMode {
    AUTOMATIC
}
