package com.mivoro.surahalbaqara;

/** The player's state; broadcast and stored by name, so the names stay as they are. */
public enum PlayerState {
    Preparing, Stopped, Playing, Paused
}
