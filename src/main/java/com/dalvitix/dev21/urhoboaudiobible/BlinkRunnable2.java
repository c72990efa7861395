/*
 * Each run applies blinkVisible to blinkView and then flips it, so repeated runs alternate visible
 * and invisible; with no view nothing changes.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class BlinkRunnable2
	implements Runnable
{
	final Audio41186 host;
	
	BlinkRunnable2(Audio41186 host) {
		this.host = host;
	}
	
	public final void run() {
		if (host.blinkView != null) {
			if (host.blinkVisible) {
				host.blinkView.setVisibility(View.VISIBLE);
			}
			else {
				host.blinkView.setVisibility(View.INVISIBLE);
			}
			
			host.blinkVisible = !host.blinkVisible;
		}
	}
}
