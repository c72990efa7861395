/*
 * Forwards a click on its view to the About35463 screen, which opens the page string fixed at
 * construction.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class AboutLinkClickListener
	implements View.OnClickListener 
{
	final About35463 about;
	final String page;
	
	AboutLinkClickListener(About35463 about, String page) {
		this.about = about;
		this.page = page;
	}
	
	public final void onClick(View v) {
		about.openLink(page);
	}
}
