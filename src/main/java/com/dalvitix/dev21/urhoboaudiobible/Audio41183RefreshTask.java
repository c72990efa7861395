/*
 * Reconciles the activity's current playlist with the cache service off the UI thread. Loaded
 * flags are cleared unless the item is pinned and pinning is allowed. Queued items are downloaded
 * when allowed. Stale playback marks go back to STOPPED, and the service's current item gets its
 * live status. The Boolean result tells onPostExecute whether the list adapter must redraw.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio41183RefreshTask extends AsyncTask<Object, Void, Object>
{
	/**
	 * Set this before execute(); doInBackground reads it without a null check.
	 */
	Audio41183 activity;
	
	@Override
	protected final Object doInBackground(Object[] dunno)
	{
		// Returning false here means nothing changed, so no redraw happens.
		if(activity.currentPlaylist == null || activity.audioCacheService == null)
			return new Boolean(false);
		boolean cacheUpdated = false;
		boolean isPinningAllowed = NetworkUtil.canKeepCached();
		boolean isPreCachingAllowed = NetworkUtil.canDownload();
		if(activity.audioService != null)
		{
			boolean isThisServicePlayback = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
			// isItemPlaybackItem is only acted on together with isThisServicePlayback, so the
			// empty placeholder never counts as the current item.
			AudioItem playbackItem = isThisServicePlayback ? activity.audioService.getCurrentItem() : AudioItem.empty();
			int theCount = activity.currentPlaylist.size();
			// The size is read once and cancellation is checked on every pass, so a cancelled task
			// exits early.
			for(int i = 0; i < theCount && !isCancelled(); i++)
			{
				final AudioItem item = activity.currentPlaylist.getItem(i);
				if(item == null)
					continue;
				final String itemName = item.getUri();
				final boolean isItemPlaybackItem = item.isSameAs(playbackItem);
				if(activity.audioCacheService.hasItem(itemName))
				{
					final CacheItem cacheitem = activity.audioCacheService.getItem(itemName);
					if(cacheitem.isLoaded())
					{
						// Pinned items keep their cached flag, but only while storage is readable.
						if(!(isPinningAllowed && activity.isCachePinned(itemName)))
						{
							activity.audioCacheService.setLoaded(itemName, false);
							cacheUpdated = true;
						}
					}
					final CacheStatus cacheStatus = cacheitem.getStatus();
					// Only QUEUED, downloadable, non-live items download, and only while
					// NetworkUtil allows downloading.
					if(isPreCachingAllowed && cacheStatus == CacheStatus.QUEUED)
					{
						if(item.isDownloadable() && !item.getType().isLiveStream())
							activity.audioCacheService.download(item.getUri(), false, false);
					}
					else if(cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING || cacheStatus == CacheStatus.PAUSED)
					{
						// Any other item still marked PLAYING, STREAMING or PAUSED is set back to STOPPED.
						if(!isThisServicePlayback || !isItemPlaybackItem)
						{
							// For example, if the service plays a different playlist, every
							// PLAYING, STREAMING or PAUSED item here becomes STOPPED.
							activity.audioCacheService.setStatus(itemName, CacheStatus.STOPPED);
							cacheUpdated = true;
						}
					}
				}
				// This applies even when hasItem found no record. Playing plus streaming gives
				// STREAMING, playing gives PLAYING, paused gives PAUSED, and otherwise the status
				// is unchanged.
				if(isThisServicePlayback && isItemPlaybackItem)
				{
					if(activity.audioService.isPlaying())
					{
						if(activity.audioService.isStreaming())
						{
							activity.audioCacheService.setStatus(itemName, CacheStatus.STREAMING);
							cacheUpdated = true;
						}
						else
						{
							activity.audioCacheService.setStatus(itemName, CacheStatus.PLAYING);
							cacheUpdated = true;
						}
					}
					else if(activity.audioService.isPaused())
					{
						activity.audioCacheService.setStatus(itemName, CacheStatus.PAUSED);
						cacheUpdated = true;
					}
				}
			}
		}
		else
		{
			// With no audio service, only the loaded flags are reconciled.
			int theCount = activity.currentPlaylist.size();
			for(int i = 0; i < theCount && !isCancelled(); i++)
			{
				final AudioItem item = activity.currentPlaylist.getItem(i);
				if(item == null)
					continue;
				final String itemName = item.getUri();
				if(activity.audioCacheService.hasItem(itemName))
				{
					if(activity.audioCacheService.getItem(itemName).isLoaded())
					{
						if(!(isPinningAllowed && activity.isCachePinned(itemName)))
						{
							activity.audioCacheService.setLoaded(itemName, false);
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
		// Cancelled tasks, and passes that changed nothing, leave the list as it is.
		if(!isCancelled() && (Boolean)isCacheUpdated)
		{
			BaseAdapter ui = (BaseAdapter)activity.getListAdapter();
			if(ui != null)
				ui.notifyDataSetChanged();
		}
		return;
	}
}
