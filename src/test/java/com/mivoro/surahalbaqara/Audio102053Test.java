package com.mivoro.surahalbaqara;

/** Audio102053's jobs, as the launcher opens it: its playlist is built from its arrays, not expanded. */
public class Audio102053Test extends ScreenJobsTest {
    public Audio102053Test() {
        super(Audio102053.class);
    }
}
