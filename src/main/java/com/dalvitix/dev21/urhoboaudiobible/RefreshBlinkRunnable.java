/*
 * Each run shows or hides the current-time view according to blinkVisible, then inverts the flag,
 * so repeated runs make the time blink; nothing happens while the view is null.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class RefreshBlinkRunnable implements Runnable {
	RefreshBlinkRunnable(Audio41199 activity) {
		this.activity = activity;
	}

	public final void run() {
		if (this.activity.currentTimeView != null) {
			if (this.activity.blinkVisible) {
				this.activity.currentTimeView.setVisibility(0);
			} else {
				this.activity.currentTimeView.setVisibility(4);
			}

			Audio41199 owner = this.activity;
			boolean visible;
			if (!this.activity.blinkVisible) {
				visible = true;
			} else {
				visible = false;
			}

			owner.blinkVisible = visible;
		}

	}

	final Audio41199 activity;
}
