package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio102059's jobs, as the launcher opens it: its playlist is expanded from a playlist file by its manager. */
public class Audio102059Test extends ScreenJobsTest {
    public Audio102059Test() {
        super(Audio102059.class);
    }

    /** Cancelling the progress dialog cancels the track info fetch, so no info dialog follows. */
    @Test
    public void cancellingTrackInfoStopsItsFetch() {
        PausedExecutorService fetches = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        assertTrue(contextItem(liveStreamRow(), 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        Host.idle();
        fetches.runAll();
        Host.idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(((Audio102059) screen).trackInfoTask);
    }
}
