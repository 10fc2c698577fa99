package com.mivoro.surahalbaqara;

/** The kind of player the activities ask for. */
public enum PlayerType {
    STREAM
}
