package com.dalvitix.dev21.urhoboaudiobible;

/** Custom About text. The app has none, so the About dialog keeps its custom_text view hidden. */
final class AboutContent {

    private AboutContent() {
    }

    static void load() {
    }
}
