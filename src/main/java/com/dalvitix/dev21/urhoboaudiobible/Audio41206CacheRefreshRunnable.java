/*
 * Calls reset() and then reload() on the refresher's target, in that order, each time it runs.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41206CacheRefreshRunnable implements Runnable
{
	final CacheRefresher loader;
	
	Audio41206CacheRefreshRunnable(CacheRefresher loader)
	{
		this.loader = loader;
	}
	
	@Override
	public final void run()
	{
		loader.target.reset();
		loader.target.reload();
	}
}
