/*
 * Robolectric tests of ActivityHistoryModel against two fake share targets registered for a
 * text/plain ACTION_SEND intent. They cover ranking after choices, a listener that vetoes a
 * choice, and a new instance reading the saved file back. Each test uses its own history name, so
 * instances and files from different tests do not mix.
 */
package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ActivityHistoryModelTest {
    private final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");

    @Before
    public void targets() {
        // Packages "a" and "b" are added in that order, so with no history index 0 is a and index
        // 1 is b.
        for (String pkg : new String[] {"a", "b"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Share";
            shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(send, info);
        }
    }

    private ActivityHistoryModel model(String name) {
        ActivityHistoryModel model = ActivityHistoryModel.getInstance(Host.app(), name);
        model.setIntent(send);
        return model;
    }

    private static String top(ActivityHistoryModel model) {
        return model.getDefaultActivity().activityInfo.packageName;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all, and calls Host.idle on
     * each pass so the background read and its posted notification can run. It fails if the
     * condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void choosingRecordsAndRanksByDecayedWeight() {
        ActivityHistoryModel model = model("share_rank");
        assertEquals("a", top(model));
        assertEquals("b.Share", model.chooseActivity(1).getComponent().getClassName());
        model.chooseActivity(0);
        model.chooseActivity(1);
        // From the newest, each match counts 0.95 times the last: a has 1, b 0.95 + 0.9025.
        assertEquals("b", top(model));
        model.chooseActivity(1);
        // Now a has 1 + 0.95 and b 0.9025 + 0.857375.
        assertEquals("a", top(model));
    }

    @Test
    public void listenerCancelsTheChoice() {
        ActivityHistoryModel model = model("share_cancel");
        model.setListener(() -> true);
        // When the listener returns true, chooseActivity returns null and the choice of b is not
        // counted, so a stays on top.
        assertEquals(null, model.chooseActivity(1));
        assertEquals("a", top(model));
    }

    @Test
    public void newModelOnTheFileReadsTheHistoryBack() throws InterruptedException {
        model("share_file").chooseActivity(1);
        // "share_file.xml" gets its own instance on the same file, read after the write is done.
        ActivityHistoryModel reread = model("share_file.xml");
        // A count of two with b on top shows that the reread instance loaded the earlier choice of
        // b from the file.
        await(() -> reread.getActivityCount() == 2 && "b".equals(top(reread)));
        assertTrue(new File(Host.app().getFilesDir(), "share_file.xml").length() > 0);
    }
}
