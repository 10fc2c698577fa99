package com.mivoro.surahalbaqara;

/** Audio102066's jobs, as the launcher opens it: its playlist is built from its arrays, not expanded. */
public class Audio102066Test extends ScreenJobsTest {
    public Audio102066Test() {
        super(Audio102066.class);
    }
}
