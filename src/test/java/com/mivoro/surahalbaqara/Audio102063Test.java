package com.mivoro.surahalbaqara;

/** Audio102063's jobs, as the launcher opens it: its playlist lists a playlist file, so its manager expands it. */
public class Audio102063Test extends ScreenJobsTest {
    public Audio102063Test() {
        super(Audio102063.class);
    }
}
