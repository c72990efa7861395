/*
 * Forwards a click on any view to About35463.openLink with the URL fixed when this listener was
 * built.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class AboutLinkClickListener2 implements View.OnClickListener
{
	final About35463 about;
	final String url;

	AboutLinkClickListener2(About35463 ab, String u)
	{
		about = ab;
		url = u;
	}
	
	@Override
	public final void onClick(View v)
	{
        	about.openLink(url); 
	}
	
}
