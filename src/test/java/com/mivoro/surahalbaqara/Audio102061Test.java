package com.mivoro.surahalbaqara;

/** Audio102061's jobs, as the launcher opens it: its playlist lists a playlist file, so its manager expands it. */
public class Audio102061Test extends ScreenJobsTest {
    public Audio102061Test() {
        super(Audio102061.class);
    }
}
