package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Window;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActionBarHelperTest {

    /** Joins the helper as every playlist screen does: last in onOptionsItemSelected, dialog 0 is About. */
    public static class Screen extends SherlockListActivity {
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }

        @Override
        protected Dialog onCreateDialog(int id) {
            return id == 0 ? AboutDialogs.createAboutDialog(this) : null;
        }
    }

    private Screen screen;

    @Before
    public void open() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void homeFinishesTheScreen() {
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aboutItemShowsTheAboutDialog() {
        assertTrue(screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.about, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.about_dialog_title, screen.getString(R.string.app_name)),
                shadowOf(dialog).getTitle().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void unknownItemIsLeftToTheScreen() {
        assertFalse(ActionBarHelper.handleOptionsItem(screen, new MenuItemWrapper(new RoboMenuItem(R.id.refresh))));
        assertFalse(screen.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
