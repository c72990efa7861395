package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Off the UI thread, reconciles each playlist item's cache flags and play state with the services.
 * The result says whether the list needs redrawing. activity must be set before execute.
 */
final class CacheRefreshTask extends AsyncTask<Object, Void, Object> 
{
	Audio41187 activity;
	
	@Override
	protected final Object doInBackground(Object... params) 
	{
		boolean changed = false;
		
		// Without a playlist or a cache service nothing is touched and false is returned.
		if (activity.playlist != null && activity.cacheService != null)
		{
			boolean keepAllDownloads = NetworkUtil.canKeepCached();
			boolean downloadQueuedOnly = NetworkUtil.canDownload();
			
			if (activity.audioService != null)
			{
				Playlist svcPl;
				boolean isSvcPlRelated;
				AudioItem svcCurrentItem;
				svcPl = activity.audioService.getPlaylist();
				isSvcPlRelated = activity.playlist.matches(svcPl);
				// When the service plays an unrelated playlist, its current item is replaced by
				// AudioItem.empty(). The status step below also requires isSvcPlRelated.
				svcCurrentItem = (isSvcPlRelated ? activity.audioService.getCurrentItem() : AudioItem.empty());
				
				int count = activity.playlist.size();
				
				for (int i = 0; i < count; i++)
				{
					// Cancellation is checked per item, so a cancelled run may leave earlier items
					// changed and later ones untouched.
					if (isCancelled())
						break;
					
					AudioItem ai = activity.playlist.getItem(i);
					if (ai != null)
					{
						String iname = ai.getUri();
						boolean isSvcItem = ai.isSameAs(svcCurrentItem);
						CacheItem ci;
						CacheStatus cs;
						if (activity.cacheService.hasItem(iname))
						{
							ci = activity.cacheService.getItem(iname);
							
							if (ci.isLoaded()) // loaded
							{
								// unload unless downloads are kept and this item is kept on demand
								if (!keepAllDownloads || !Audio41187.access$3300(activity, iname))
								{
									activity.cacheService.setLoaded(iname, false);
									changed = true;
								}
							}
							
							cs = ci.getStatus();
							if (downloadQueuedOnly && cs == CacheStatus.QUEUED) // user wants to download queued items only
							{
								if (ai.isDownloadable()) // if item can be downloaded
								{
									if (ai.getType().isLiveStream() == false) // and is not a live stream
										activity.cacheService.download(ai.getUri(), false, false); // download it
								}
							}
							else
							{
								// The queued-only branch above skips this reset, so a QUEUED item
								// is never stopped here.
								if (cs == CacheStatus.PLAYING || cs == CacheStatus.STREAMING || cs == CacheStatus.PAUSED) // if it is considered as 'Playing', 'Streaming' or 'Paused'
								{
									if (!isSvcPlRelated || !isSvcItem) // but it turns out not to be related to the current service playlist, reset status
									{
										activity.cacheService.setStatus(iname, CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
						}
					
						// if item is within current services playlist, set status
						if (isSvcPlRelated && isSvcItem)
						{
							// Runs whether or not the cache holds the item and after any reset
							// above, so the current item's final status comes from the service. An
							// item neither playing nor paused keeps whatever status it had.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(iname, CacheStatus.STREAMING);
									changed = true;
								}
								else
								{
									activity.cacheService.setStatus(iname, CacheStatus.PLAYING);
									changed = true;										
								}								
							}
							else if (activity.audioService.isPaused()) // service is not playing but is not stopped (means: it is paused)
							{
								activity.cacheService.setStatus(iname, CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else // no service
			{
				// Without the audio service no play state is set; only loaded flags are cleared.
				int count = activity.playlist.size();
				
				for (int i = 0; i < count; i++)
				{
					if (isCancelled())
						break;
					
					AudioItem ai = activity.playlist.getItem(i);
					if (ai != null)
					{
						String iname = ai.getUri();
						
						if (activity.cacheService.hasItem(iname))
						{
							CacheItem ci = activity.cacheService.getItem(iname);
							if (ci.isLoaded()) // loaded
							{
								// unload unless downloads are kept and this item is kept on demand
								if (!keepAllDownloads || !Audio41187.access$3300(activity, iname))
								{
									activity.cacheService.setLoaded(iname, false);
									changed = true;
								}
							}
						}
					}
				}
			}
		}
		
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled()
	{
	}
	
	@Override
	protected final void onPostExecute(Object result) 
	{
		Boolean changed = (Boolean)result;
		
		// Redraw only when something changed. notifyDataSetChanged must run here on the UI thread,
		// not in doInBackground.
		if (!isCancelled())
		{
			if (changed)
			{
				@SuppressWarnings("deprecation")
				BaseAdapter ad = (BaseAdapter)activity.getListAdapter();
				if (ad != null)
				{
					ad.notifyDataSetChanged();
				}
			}
		}
	}
}
