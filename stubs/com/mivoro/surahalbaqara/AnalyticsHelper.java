/*
 * Stand-in for an outside analytics service, which is not rebuilt here: the About dialog's
 * tracking call runs and records nothing.
 */
package com.mivoro.surahalbaqara;

final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    static void trackAboutDialog() {
    }
}
