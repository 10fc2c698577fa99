/*
 * Decides once whether home-as-up applies and caches the answer. The result is true unless
 * initiator is "none" and no action bar is found.
 */
package com.mivoro.surahalbaqara;

import android.app.Activity;

public final class HomeUpHelper {
    private boolean homeUpChecked;
    private boolean homeUpResult;

    public final boolean shouldUseHomeAsUp(Activity activity, String initiator) {
        // Later calls return the cached value and ignore their arguments, even a different
        // activity or initiator.
        if (!this.homeUpChecked) {
            boolean result = false;
            if (!"none".equals(initiator) || ActionBarHelper.getActionBar(activity) != null) {
                result = true;
            }
            this.homeUpResult = result;
            this.homeUpChecked = true;
        }
        return this.homeUpResult;
    }
}
