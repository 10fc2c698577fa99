/*
 * Builds the list rows, then maps each tapped position back to the same order: first the screens,
 * then the two store links.
 */
package com.mivoro.surahalbaqara;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;
import java.util.List;

/** The launcher: one row per playlist screen, then the two store links. */
public class Main extends SherlockListActivity {
    /**
     * Array order is row order; a screen's index here is its list position.
     */
    private static final Class<?>[] SCREENS = {
            Audio102050.class,
            Audio102051.class,
            Audio102053.class,
            Audio102054.class,
            Audio102057.class,
            Audio102058.class,
            Audio102059.class,
            Audio102060.class,
            Audio102061.class,
            Audio102062.class,
            Audio102063.class,
            Audio102064.class,
            Audio102065.class,
            Audio102066.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> rows = new ArrayList<CharSequence>();
        for (Class<?> screen : SCREENS) {
            try {
                // The row text is the activity's manifest label. A screen the package manager
                // cannot find falls back to its class's simple name.
                rows.add(getPackageManager().getActivityInfo(new ComponentName(this, screen), 0).loadLabel(getPackageManager()));
            } catch (PackageManager.NameNotFoundException e) {
                rows.add(screen.getSimpleName());
            }
        }
        // These two rows must stay last and in this order, since onListItemClick picks the store
        // by position.
        rows.add(getString(R.string.Market82651_sublink));
        rows.add(getString(R.string.Market95876_sublink));
        setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // With the 14 screens, positions 0–13 open screens, 14 opens Market82651, and 15 opens
        // Market95876.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else if (position == SCREENS.length) {
            new Market82651().runIntent(this);
        } else {
            new Market95876().runIntent(this);
        }
    }
}
