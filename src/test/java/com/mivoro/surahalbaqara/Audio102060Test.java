package com.mivoro.surahalbaqara;

/** Audio102060's jobs, as the launcher opens it: its own playlist, built from its arrays, through its own helpers. */
public class Audio102060Test extends ScreenJobsTest {
    public Audio102060Test() {
        super(Audio102060.class);
    }
}
