package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings each playlist item's cache flag and state in line with the audio
 * service. It returns true when the list needs redrawing.
 */
final class Audio41183RefreshTask extends AsyncTask<Object, Void, Object>
{
	Audio41183 activity;
	
	@Override
	protected final Object doInBackground(Object[] dunno)
	{
		// Without a playlist or a cache service it returns false, so the adapter is not touched.
		if(activity.currentPlaylist == null || activity.audioCacheService == null)
			return new Boolean(false);
		boolean cacheUpdated = false;
		boolean isPinningAllowed = PlaybackFlags.isPinningAllowed();
		boolean isPreCachingAllowed = PlaybackFlags.isPreCachingAllowed();
		if(activity.audioService != null)
		{
			// Only the playlist the service is playing may have items marked PLAYING, STREAMING or
			// PAUSED.
			boolean isThisServicePlayback = activity.currentPlaylist.isSame(activity.audioService.getPlaylist());
			// The match against the empty item never acts alone: both later checks also test
			// isThisServicePlayback.
			AudioItem playbackItem = isThisServicePlayback ? activity.audioService.getCurrentItem() : AudioItem.empty();
			int theCount = activity.currentPlaylist.size();
			// isCancelled is checked on each pass, so cancel() can stop a long playlist partway.
			for(int i = 0; i < theCount && !isCancelled(); i++)
			{
				final AudioItem item = activity.currentPlaylist.get(i);
				if(item == null)
					continue;
				final String itemName = item.getName();
				final boolean isItemPlaybackItem = item.matches(playbackItem);
				if(activity.audioCacheService.contains(itemName))
				{
					final CacheItem cacheitem = activity.audioCacheService.get(itemName);
					if(cacheitem.isCached())
					{
						// Pinned items keep their cached flag, but only while pinning is allowed.
						if(!(isPinningAllowed && activity.isCachePinned(itemName)))
						{
							activity.audioCacheService.setCached(itemName, false);
							cacheUpdated = true;
						}
					}
					final CacheState cacheStatus = cacheitem.getState();
					if(isPreCachingAllowed && cacheStatus == CacheState.QUEUED)
					{
						if(item.isCacheable() && !item.getCacheFile().exists())
							activity.audioCacheService.startCaching(item.getName(), false, false);
					}
					else if(cacheStatus == CacheState.PLAYING || cacheStatus == CacheState.STREAMING)
					{
						// Any other item still marked PLAYING or STREAMING is set back to STOPPED.
						if(!isThisServicePlayback || !isItemPlaybackItem)
						{
							activity.audioCacheService.setState(itemName, CacheState.STOPPED);
							cacheUpdated = true;
						}
					}
				}
				// This runs even when the cache has no entry for the item. If the service is
				// neither playing nor paused, the state stays as it is.
				if(isThisServicePlayback && isItemPlaybackItem)
				{
					if(activity.audioService.isPlaying())
					{
						if(activity.audioService.isStreaming())
						{
							activity.audioCacheService.setState(itemName, CacheState.STREAMING);
							cacheUpdated = true;
						}
						else
						{
							activity.audioCacheService.setState(itemName, CacheState.PLAYING);
							cacheUpdated = true;
						}
					}
					else if(activity.audioService.isPaused())
					{
						activity.audioCacheService.setState(itemName, CacheState.PAUSED);
						cacheUpdated = true;
					}
				}
			}
		}
		else
		{
			// With no service, only cached flags are cleared and playback states are left alone.
			int theCount = activity.currentPlaylist.size();
			for(int i = 0; i < theCount && !isCancelled(); i++)
			{
				final AudioItem item = activity.currentPlaylist.get(i);
				if(item == null)
					continue;
				final String itemName = item.getName();
				if(activity.audioCacheService.contains(itemName))
				{
					if(activity.audioCacheService.get(itemName).isCached())
					{
						if(!(isPinningAllowed && activity.isCachePinned(itemName)))
						{
							activity.audioCacheService.setCached(itemName, false);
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
		// Redraw only if the task was not cancelled and changed something.
		if(!isCancelled() && (Boolean)isCacheUpdated)
		{
			BaseAdapter ui = (BaseAdapter)activity.getListAdapter();
			if(ui != null)
				ui.notifyDataSetChanged();
		}
		return;
	}
}
