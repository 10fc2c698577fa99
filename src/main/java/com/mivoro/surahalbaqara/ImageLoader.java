package com.mivoro.surahalbaqara;

import android.content.res.Resources;
import android.widget.ImageView;

/** Loads a screen's background image into its view; onDestroy clears it again. */
final class ImageLoader {

    private ImageLoader() {
    }

    @SuppressWarnings("deprecation")
    static void loadImage(ImageView imageView, Resources resources, int resId) {
        imageView.setImageDrawable(resources.getDrawable(resId));
    }
}
