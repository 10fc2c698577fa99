/*
 * Opens the list screen through Robolectric and checks its last two rows: their labels come from
 * two string resources, and a click on each starts an activity whose data string is checked.
 * click() clicks a row and returns the next activity the app started.
 */
package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main main;
    private ListView list;

    @Before
    public void open() {
        Host.install();
        // setup() takes the activity through create, start and resume, so the list and its adapter
        // are already filled.
        main = Robolectric.buildActivity(Main.class).setup().get();
        list = main.getListView();
    }

    private Intent click(int position) {
        list.performItemClick(null, position, position);
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void showsEveryRow() {
        int count = list.getAdapter().getCount();
        assertEquals(main.getString(R.string.Market82651_sublink), list.getAdapter().getItem(count - 2).toString());
        assertEquals(main.getString(R.string.Market95876_sublink), list.getAdapter().getItem(count - 1).toString());
    }

    @Test
    public void storeRowOpensMarketLinkOrWebFallback() {
        int count = list.getAdapter().getCount();
        // With no activity registered for market links, this row's click opens a web address.
        assertEquals("http://play.google.com/store/apps/details?id=com.example.placeholder.one",
                click(count - 2).getDataString());

        // Registers an activity that handles ACTION_VIEW on the market scheme; after that, the
        // other row's click carries a market link.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Open");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(store, market);
        assertEquals("market://developer?id=Placeholder", click(count - 1).getDataString());
    }
}
