package com.mivoro.surahalbaqara;

/** Audio102062's jobs, as the launcher opens it: its playlist is built from its arrays, not expanded. */
public class Audio102062Test extends ScreenJobsTest {
    public Audio102062Test() {
        super(Audio102062.class);
    }
}
