package com.mivoro.surahalbaqara;

/** Audio102058's jobs, as the launcher opens it: its playlist is built from its arrays, not expanded. */
public class Audio102058Test extends ScreenJobsTest {
    public Audio102058Test() {
        super(Audio102058.class);
    }
}
