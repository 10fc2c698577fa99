package com.mivoro.surahalbaqara;

/** Audio102064's jobs, as the launcher opens it: its playlist is built from its arrays, not expanded. */
public class Audio102064Test extends ScreenJobsTest {
    public Audio102064Test() {
        super(Audio102064.class);
    }
}
