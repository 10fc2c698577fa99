package com.mivoro.surahalbaqara;

/** Audio102057's jobs, as the launcher opens it: its playlist file is expanded by its manager. */
public class Audio102057Test extends ScreenJobsTest {
    public Audio102057Test() {
        super(Audio102057.class);
    }
}
