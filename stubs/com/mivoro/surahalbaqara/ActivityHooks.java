/*
 * Stand-in for the screens' ad and analytics glue (an outside ad service, not rebuilt here).
 * Every hook only lets the screens' lifecycle calls run: no screen uses a result, and no ad
 * view is added to the content layout.
 */
package com.mivoro.surahalbaqara;

import android.app.Activity;
import android.widget.LinearLayout;

final class ActivityHooks {

    private ActivityHooks() {
    }

    static void onCreate(Activity activity, LinearLayout contentLayout) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }

    static void onRestart() {
    }
}
