package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

/**
 * Click listener that hands its stored link to the About screen.
 */
final class AboutLinkClick implements View.OnClickListener {

    private final About35463 about;
    private final String url;

    AboutLinkClick(About35463 about, String url) {
        this.about = about;
        this.url = url;
    }

    /**
     * Every click opens the url given at construction; the clicked view is ignored.
     */
    @Override
    public void onClick(View v) {
        about.openLink(url);
    }
}
