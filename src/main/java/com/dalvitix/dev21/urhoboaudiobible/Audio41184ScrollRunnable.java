/*
 * Scrolls the given ScrollView back to the activity's trackInfoScrollY, reading the value when run
 * rather than when constructed.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class Audio41184ScrollRunnable implements Runnable {
  final Audio41184 activity;
  final ScrollView scrollContent;

  Audio41184ScrollRunnable(Audio41184 activity, ScrollView scrollContent) {
    this.activity = activity;
    this.scrollContent = scrollContent;
  }

  @Override
  public final void run() {
    this.scrollContent.scrollTo(0, this.activity.trackInfoScrollY);
  }
}
