/*
 * Reconciles each item of the player's playlist with its cache record on a background thread and
 * reports whether anything changed. The loaded flag is cleared unless pinning is allowed and the
 * item is pinned. Queued items start downloading when downloads are allowed. Stale PLAYING,
 * STREAMING or PAUSED marks are reset to STOPPED, and the service's current item gets its live
 * status. A true result makes onPostExecute redraw the list adapter on the UI thread.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio41182RefreshTask extends AsyncTask<Object, Void, Object>
{
	/**
	 * Must be assigned before execute(), because doInBackground dereferences it without a null
	 * check.
	 */
	Audio41182 player;

	@Override
	protected final Object doInBackground(Object[] dunno)
	{
		// Without a playlist or a cache service there is nothing to reconcile, so false skips the
		// adapter redraw.
		if(player.playlist == null || player.audioCacheService == null)
			return new Boolean(false);
		boolean cacheUpdated = false;
		boolean isPinningAllowed = NetworkUtil.canKeepCached();
		boolean isPreCachingAllowed = NetworkUtil.canDownload();
		if(player.audioService != null)
		{
			boolean isThisServicePlayback = player.playlist.matches(player.audioService.getPlaylist());
			// The empty placeholder is only ever used together with isThisServicePlayback, which
			// is false in that case, so it can never mark an item as current.
			AudioItem playbackItem = isThisServicePlayback ? player.audioService.getCurrentItem() : AudioItem.empty();
			int theCount = player.playlist.size();
			// Cancellation is checked on every pass, so a cancelled task stops partway through the
			// playlist.
			for(int i = 0; i < theCount && !isCancelled(); i++)
			{
				final AudioItem item = player.playlist.getItem(i);
				if(item == null)
					continue;
				final String itemName = item.getUri();
				final boolean isItemPlaybackItem = item.isSameAs(playbackItem);
				if(player.audioCacheService.hasItem(itemName))
				{
					final CacheItem cacheitem = player.audioCacheService.getItem(itemName);
					if(cacheitem.isLoaded())
					{
						// Pinned items keep their cached flag, but only while storage is readable.
						if(!(isPinningAllowed && player.isCachePinned(itemName)))
						{
							player.audioCacheService.setLoaded(itemName, false);
							cacheUpdated = true;
						}
					}
					final CacheStatus cacheStatus = cacheitem.getStatus();
					// Downloads start only for QUEUED items that are downloadable and not live
					// streams, and only when NetworkUtil allows downloading.
					if(isPreCachingAllowed && cacheStatus == CacheStatus.QUEUED)
					{
						if(item.isDownloadable() && !item.getType().isLiveStream())
							player.audioCacheService.download(item.getUri(), false, false);
					}
					else if(cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING || cacheStatus == CacheStatus.PAUSED)
					{
						// A leftover PLAYING, STREAMING or PAUSED mark on any item the service is not
						// playing is reset to STOPPED.
						if(!isThisServicePlayback || !isItemPlaybackItem)
						{
							player.audioCacheService.setStatus(itemName, CacheStatus.STOPPED);
							cacheUpdated = true;
						}
					}
				}
				// This step runs whether or not hasItem found a record. Playing and streaming
				// gives STREAMING, playing alone gives PLAYING, and paused gives PAUSED; any other
				// state leaves the status as it is.
				if(isThisServicePlayback && isItemPlaybackItem)
				{
					if(player.audioService.isPlaying())
					{
						if(player.audioService.isStreaming())
						{
							player.audioCacheService.setStatus(itemName, CacheStatus.STREAMING);
							cacheUpdated = true;
						}
						else
						{
							player.audioCacheService.setStatus(itemName, CacheStatus.PLAYING);
							cacheUpdated = true;
						}
					}
					else if(player.audioService.isPaused())
					{
						player.audioCacheService.setStatus(itemName, CacheStatus.PAUSED);
						cacheUpdated = true;
					}
				}
			}
		}
		else
		{
			// With no audio service bound, only loaded flags are reconciled; statuses and
			// downloads are left alone.
			int theCount = player.playlist.size();
			for(int i = 0; i < theCount && !isCancelled(); i++)
			{
				final AudioItem item = player.playlist.getItem(i);
				if(item == null)
					continue;
				final String itemName = item.getUri();
				if(player.audioCacheService.hasItem(itemName))
				{
					if(player.audioCacheService.getItem(itemName).isLoaded())
					{
						if(!(isPinningAllowed && player.isCachePinned(itemName)))
						{
							player.audioCacheService.setLoaded(itemName, false);
							cacheUpdated = true;
						}
					}
				}
			}
		}
		return new Boolean(cacheUpdated);
	}

	@Override
	protected final void onCancelled()
	{
		return;
	}

	@Override
	protected final void onPostExecute(final Object isCacheUpdated)
	{
		// The adapter is redrawn only if the task was not cancelled and at least one record
		// changed.
		if(!isCancelled() && (Boolean)isCacheUpdated)
		{
			BaseAdapter ui = (BaseAdapter)player.getListAdapter();
			if(ui != null)
				ui.notifyDataSetChanged();
		}
		return;
	}
}
