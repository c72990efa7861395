/*
 * Opens the link fixed at construction through About35463.openLink whenever the view is clicked.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class LinkClickListener implements android.view.View.OnClickListener {
    LinkClickListener(About35463 about, String s) {
        this.about = about;
        link = s;
    }

    @Override
    public final void onClick(View view) {
        about.openLink(link);
    }

    final About35463 about;
    final String link;
}
