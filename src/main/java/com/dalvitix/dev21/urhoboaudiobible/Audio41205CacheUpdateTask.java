package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings each cached playlist entry's load flag and state in line with the
 * player. Returns true when any entry changed, so the list is redrawn.
 */
final class Audio41205CacheUpdateTask extends AsyncTask
{
	Audio41205 activity;
	
	@Override
	protected final Object doInBackground(Object[] args)
	{
		boolean needUpdate = false;
		
		// Until both the playlist and the cache service exist, nothing runs and the result is
		// false.
		if ((activity.playlist != null) && (activity.cacheService != null))
		{
			boolean offlineMode = NetworkUtil.canKeepCached();
			boolean isQueued = NetworkUtil.canDownload();

			int count = 0;
			String url = "";

			boolean isFromCurrentPlaylist = false;
			AudioItem currentItem = null;
			if (activity.audioService != null)
			{
				// Playing states count only for the service's own playlist; for any other
				// playlist, items are compared against AudioItem.empty().
				isFromCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
	
				if (isFromCurrentPlaylist)
				{
					currentItem = activity.audioService.getCurrentItem();
				}
				else
				{
					currentItem = AudioItem.empty();
				}

				count = activity.playlist.size();
				for (int i=0; i<count; i++)
				{
					if (isCancelled())
					{
						break;
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						url = item.getUri();
						boolean isItemCurrent = item.isSameAs(currentItem);
						if (activity.cacheService.hasItem(url))
						{
							// Unload tracks marked as "keep in cache" if those tracks weren't explicitly downloaded
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.isLoaded())
							{
								// A loaded item stays loaded only while storage is readable and it was
								// explicitly downloaded; otherwise it is unloaded.
								if ((!offlineMode) || (!activity.isExplicitlyDownloaded(url)))
								{
									activity.cacheService.setLoaded(url, false);
									needUpdate = true;
								}
							}
							
							CacheStatus state = cacheItem.getStatus();

							// A queued item starts downloading only if storage is writable and it
							// isn't a live stream; this never sets needUpdate.
							if ((isQueued) && ( state == CacheStatus.QUEUED ))
							{
								if (item.isDownloadable())
								{
									if (!item.getType().isLiveStream())
									{
										activity.cacheService.download(item.getUri(), false, false);
									}
								}                            
							}
							else if ((state == CacheStatus.PLAYING) || (state == CacheStatus.STREAMING) || (state == CacheStatus.PAUSED))
							{
								if ((!isFromCurrentPlaylist) || (!isItemCurrent))
								{
									activity.cacheService.setStatus(url, CacheStatus.STOPPED);
									needUpdate = true;
								}
							}
						}
						
						// The current item's state is rewritten on every pass, so needUpdate is
						// true whenever that item is playing or paused.
						if ((isFromCurrentPlaylist) && (isItemCurrent))
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(url, CacheStatus.STREAMING);
									needUpdate = true;
								}
								else
								{
									activity.cacheService.setStatus(url, CacheStatus.PLAYING);
									needUpdate = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(url, CacheStatus.PAUSED);
								needUpdate = true;
							}
						}
					}
				}
			}
			else
			{
				// Without the audio service, no states are touched; only the keep-in-cache
				// unloading runs.
				count = activity.playlist.size();
				for (int i=0; i<count; i++)
				{
					if (isCancelled())
					{
						break;
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						url = item.getUri();
						if (activity.cacheService.hasItem(url))
						{
							// Unload tracks marked as "keep in cache" if those tracks weren't explicitly downloaded
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.isLoaded())
							{
								if ((!offlineMode) || (!activity.isExplicitlyDownloaded(url)))
								{
									activity.cacheService.setLoaded(url, false);
									needUpdate = true;
								}
							}
						}
					}
				}
			}
		}
		
		return new Boolean(needUpdate);
	}

	@Override
	protected final void onCancelled()
	{
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean resultBoolean = (Boolean) result;
		// A cancelled task never refreshes the adapter, even if entries were already changed.
		if ((!isCancelled()) && ( (boolean) resultBoolean ))
		{
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
}
