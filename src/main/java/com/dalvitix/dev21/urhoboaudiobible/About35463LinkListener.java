/*
 * Click handler that hands its fixed link string to the activity's openLink, so each linked view
 * needs its own instance.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class About35463LinkListener implements View.OnClickListener {
  final About35463 activity;
  final String link;

  About35463LinkListener(About35463 activity, String link) {
    this.activity = activity;
    this.link = link;
  }

  @Override
  public final void onClick(View view) {
    this.activity.openLink(this.link);
  }

}
