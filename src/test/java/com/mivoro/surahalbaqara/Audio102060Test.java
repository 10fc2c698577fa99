package com.mivoro.surahalbaqara;

public class Audio102060Test extends ScreenJobsTest {
    public Audio102060Test() {
        super(Audio102060.class);
    }
}
