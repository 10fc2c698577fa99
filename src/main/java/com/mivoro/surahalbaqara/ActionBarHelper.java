package com.mivoro.surahalbaqara;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar part every playlist screen shares: the theme index, the Up button, the bar's
 * title and the items of default_options_menu that no screen handles itself.
 */
final class ActionBarHelper {

    /** Dialog id of the About dialog in every screen's onCreateDialog. */
    static final int DIALOG_ABOUT = 0;

    private ActionBarHelper() {
    }

    /** The screens share one theme, index 0. It themes the bar and names the share fallback. */
    static int getThemeId(Context context) {
        return 0;
    }

    /** Only tested against null: the platform bar, which ABS uses on API 14 and up. */
    static Object getActionBar(Activity activity) {
        return activity.getActionBar();
    }

    static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Called in onCreate once the bar exists: the bar shows the screen title for the index. */
    static void applyTheme(Activity activity, ActionBar actionBar, int index) {
        actionBar.setTitle(getTitle(activity, index));
        updateTheme(actionBar, index);
    }

    /** Called in onStart with getSupportActionBar() as it is, so the bar may be null. */
    static void updateTheme(ActionBar actionBar, int index) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /** The screen title, shared when a track has no text of its own. */
    static String getTitle(Context context, int index) {
        if (context instanceof Activity) {
            return String.valueOf(((Activity) context).getTitle());
        }
        return context.getString(R.string.app_name);
    }

    /**
     * Up goes back to the launcher below the screen, and About shows dialog 0. Every other item
     * returns false, so it passes on to the superclass.
     */
    @SuppressWarnings("deprecation")
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            activity.finish();
            return true;
        case R.id.about:
            activity.showDialog(DIALOG_ABOUT);
            return true;
        default:
            return false;
        }
    }
}
