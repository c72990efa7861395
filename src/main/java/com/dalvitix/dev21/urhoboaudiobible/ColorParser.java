package com.dalvitix.dev21.urhoboaudiobible;

import android.graphics.Color;

final class ColorParser {

    private ColorParser() {
    }

    /** "#rrggbb" or "#aarrggbb" (or a colour name); throws IllegalArgumentException otherwise. */
    static int parse(String color) {
        return Color.parseColor(color);
    }
}
