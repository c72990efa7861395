/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be obtained.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class Audio41184TrackInfoToast implements Runnable {
  final Audio41184 activity;

  Audio41184TrackInfoToast(Audio41184 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
