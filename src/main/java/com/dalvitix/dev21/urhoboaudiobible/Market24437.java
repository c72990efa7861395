/*
 * Opens the app's store link in the first store that applies, checked in order: Amazon, then
 * Samsung Apps, then Google Play. Each branch builds a store URI plus a web fallback, hands both
 * to MarketUtils.openLink and logs the event. The screen is tracked afterwards whichever branch
 * ran.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Context;
import android.widget.Toast;

public class Market24437
{
	@SuppressWarnings("unused")
	public void runIntent(Context context)
	{
		Context applicationContext = context.getApplicationContext();
		String applink = applicationContext.getResources().getString(R.string.Market24437_sublink);
		// Never assigned, so every event is logged with a null label.
		String linkLabel = null;

		if (MarketUtils.isAmazon()) // Check our Amazon version first
		{
			String app = MarketUtils.getAmazonAppId(applink);
			if (app.length() > 0)
			{
				String uri = "amzn://apps/" + app;
				String fallback = "http://www.amazon.com/gp/mas/dl/" + app;
				MarketUtils.openLink(context, uri, fallback);
				
				Analytics.trackEvent("Market", uri, linkLabel);
				Analytics.logEvent("Market", "Amazon", linkLabel);
				Analytics.dispatch();
			}
			else
			{
				// An empty Amazon id opens nothing and logs no Market event.
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketUtils.isSamsung()) // Check our Samsung Apps version next
		{
			String uri = MarketUtils.getSamsungAppId(context, applink);
			// A null or empty Samsung URI does nothing and logs no Market event.
			if (uri != null && !uri.equals(""))
			{
				MarketUtils.openLink(context, uri, uri);
				
				Analytics.trackEvent("Market", uri, linkLabel);
				Analytics.logEvent("Market", "Samsung Apps", linkLabel);
				Analytics.dispatch();
			}
		}
		else // Google Play is our last choice.
		{
			String uri = "market://" + applink;
			
			String fallback;
			
			// "details?" and "developer?" links live under the store's "apps/" path.
			if (applink.startsWith("details?") || applink.startsWith("developer?")) {
				fallback = "http://play.google.com/store/apps/" + applink;
			}
			else {
				fallback = "http://play.google.com/store/" + applink;
			}
			
			MarketUtils.openLink(context, uri, fallback);
			
			Analytics.trackEvent("Market", uri, linkLabel);
			Analytics.logEvent("Market", "Google Play", linkLabel);
			Analytics.dispatch();
		}

		Analytics.trackScreen("Market");
		Analytics.dispatch();
	}
}
