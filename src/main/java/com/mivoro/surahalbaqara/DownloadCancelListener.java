/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, matching what
 * DownloadOkListener does on a button press.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnCancelListener
{
    final Audio102062 activity;
    
    DownloadCancelListener(final Audio102062 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
