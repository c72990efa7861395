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
			boolean offlineMode = PlaybackFlags.isOfflineMode();
			boolean isQueued = PlaybackFlags.isAutoDownloadEnabled();

			int count = 0;
			String url = "";

			boolean isFromCurrentPlaylist = false;
			AudioItem currentItem = null;
			if (activity.audioService != null)
			{
				// Playing states count only for the service's own playlist; for any other
				// playlist, items are compared against AudioItem.none().
				isFromCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
	
				if (isFromCurrentPlaylist)
				{
					currentItem = activity.audioService.getCurrentItem();
				}
				else
				{
					currentItem = AudioItem.none();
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
						url = item.getUrl();
						boolean isItemCurrent = item.isSameItem(currentItem);
						if (activity.cacheService.hasItem(url))
						{
							// Unload tracks marked as "keep in cache" if those tracks weren't explicitly downloaded
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.isKeptInCache())
							{
								// A kept item stays loaded only in offline mode when it was
								// explicitly downloaded; when online, every kept item is unloaded.
								if ((!offlineMode) || (!activity.isExplicitlyDownloaded(url)))
								{
									activity.cacheService.setLoaded(url, false);
									needUpdate = true;
								}
							}
							
							CacheState state = cacheItem.getState();

							// A queued item starts downloading only if auto-download is on and its
							// download isn't complete; this never sets needUpdate.
							if ((isQueued) && ( state == CacheState.QUEUED ))
							{
								if (item.isDownloadable())
								{
									if (!item.getDownloadInfo().isComplete())
									{
										activity.cacheService.download(item.getUrl(), false, false);
									}
								}                            
							}
							else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
							{
								if ((!isFromCurrentPlaylist) || (!isItemCurrent))
								{
									activity.cacheService.setStatus(url, CacheState.STOPPED);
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
									activity.cacheService.setStatus(url, CacheState.STREAMING);
									needUpdate = true;
								}
								else
								{
									activity.cacheService.setStatus(url, CacheState.PLAYING);
									needUpdate = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(url, CacheState.PAUSED);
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
						url = item.getUrl();
						if (activity.cacheService.hasItem(url))
						{
							// Unload tracks marked as "keep in cache" if those tracks weren't explicitly downloaded
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.isKeptInCache())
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
