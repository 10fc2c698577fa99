package com.mivoro.surahalbaqara;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start (README): opens the launcher under Robolectric, with the host helper, and prints the rows it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launcher() {
        Host.install();
        ListAdapter rows = Robolectric.buildActivity(Main.class).setup().get().getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("row " + i + ": " + rows.getItem(i));
        }
    }
}
