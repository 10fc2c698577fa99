package com.mivoro.surahalbaqara;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    TrackInfoOkListener(Audio102066 audio102066) { 
        this.activity = audio102066; 
    }
    
    public final void onClick(final DialogInterface dialog, int which) {
        // Every button using this listener clears the flag; which is ignored.
        activity.showingTrackInfo = false;
    }
    
    final Audio102066 activity;
}
