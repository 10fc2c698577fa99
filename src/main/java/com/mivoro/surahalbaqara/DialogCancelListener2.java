/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, for example with the
 * back key.
 */
package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    DialogCancelListener2(Audio102065 audio102065) { 
        this.activity = audio102065; 
    }
    
    public final void onCancel(final DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
    
    final Audio102065 activity;
}
