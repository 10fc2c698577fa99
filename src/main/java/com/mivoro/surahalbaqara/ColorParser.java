package com.mivoro.surahalbaqara;

import android.graphics.Color;

/** Parses "#rrggbb" or "#aarrggbb"; a bad string throws IllegalArgumentException. */
final class ColorParser {

    private ColorParser() {
    }

    static int parse(String color) {
        return Color.parseColor(color);
    }
}
