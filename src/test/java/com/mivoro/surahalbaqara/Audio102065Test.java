package com.mivoro.surahalbaqara;

/** Audio102065's jobs, as the launcher opens it: its playlist names a playlist file, so its manager expands it. */
public class Audio102065Test extends ScreenJobsTest {
    public Audio102065Test() {
        super(Audio102065.class);
    }
}
