package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41185BlinkRunnable implements Runnable {
  final Audio41185 activity;

  Audio41185BlinkRunnable(Audio41185 activity) {
    this.activity = activity;
  }

  // Toggles the current-time view's visibility on each run.
  @Override
  public final void run() {
    // While the view is absent, nothing happens and pendingRelaunch keeps its value.
    if (this.activity.timeCurrentView != null) {
      // True makes the view visible. False hides it but keeps its layout space.
      if (this.activity.pendingRelaunch) {
        this.activity.timeCurrentView.setVisibility(0);
      } else {
        this.activity.timeCurrentView.setVisibility(4);
      }
      this.activity.pendingRelaunch = !this.activity.pendingRelaunch;
    }
  }

}
