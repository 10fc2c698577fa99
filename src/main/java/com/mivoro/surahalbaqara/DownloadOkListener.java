/*
 * Clears showingTrackInfo on any button click, since which is ignored, matching
 * DownloadCancelListener's handling of a cancel.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class DownloadOkListener implements DialogInterface.OnClickListener
{
    final Audio102062 activity;
    
    DownloadOkListener(final Audio102062 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.activity.showingTrackInfo = false;
    }
}
