package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;

import android.view.View;

/** Audio102050's jobs, as the launcher opens it: its playlist is built from its arrays, not expanded. */
public class Audio102050Test extends ScreenJobsTest {
    public Audio102050Test() {
        super(Audio102050.class);
    }

    /** This screen guards the state name: a broadcast without it is dropped and the controls stay as they were. */
    @Override
    protected void checkMissingStateExtra(Runnable deliver) {
        deliver.run();
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
