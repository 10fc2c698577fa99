/*
 * Clears showingTrackInfo when any button of its dialog is clicked; the value of which is ignored.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
    DialogOkListener(Audio102065 audio102065) { 
        this.activity = audio102065; 
    }
    
    public final void onClick(final DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
    
    final Audio102065 activity;
}
