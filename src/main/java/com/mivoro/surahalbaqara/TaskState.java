package com.mivoro.surahalbaqara;

/** The state of a playlist file or expander task; the main thread sets CANCELLED to stop it. */
public enum TaskState {
    PENDING, RUNNING, FINISHED, CANCELLED, FAILED
}
