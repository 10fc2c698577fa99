package com.mivoro.surahalbaqara;

/** Screen 102051's jobs, as the launcher opens it. */
public class Audio102051Test extends ScreenJobsTest {
    public Audio102051Test() {
        super(Audio102051.class);
    }
}
