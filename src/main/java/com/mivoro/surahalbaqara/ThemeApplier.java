package com.mivoro.surahalbaqara;

import android.app.Activity;

/**
 * Applies the system theme at the end of a screen's onCreate. The screens take their theme from
 * the manifest, which the system sets before onCreate, so nothing is left to change here.
 */
final class ThemeApplier {

    private ThemeApplier() {
    }

    static void apply(Activity activity) {
    }
}
