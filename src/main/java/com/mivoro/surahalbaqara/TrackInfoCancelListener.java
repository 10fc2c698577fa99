package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    TrackInfoCancelListener(Audio102066 audio102066) { 
        this.activity = audio102066; 
    }
    
    public final void onCancel(final DialogInterface dialog) {
        // Cancelling clears the flag just as the OK button does.
        activity.showingTrackInfo = false;
    }
    
    final Audio102066 activity;
}
