package com.mivoro.surahalbaqara;

/** Screen 102054's jobs, as the launcher opens it. */
public class Audio102054Test extends ScreenJobsTest {
    public Audio102054Test() {
        super(Audio102054.class);
    }
}
