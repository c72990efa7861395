/*
 * Mirrors FileDownloader broadcasts into the owning service's cache and re-broadcasts them as
 * AudioCache events. A broadcast is ignored when its source URI is null, empty or not an item of
 * the cache, so downloads of other URIs leave the cache untouched. DOWNLOADING and DOWNLOADED set
 * the matching status and pass the target path on. DOWNLOADED also marks the item loaded and
 * carries the autoplay flag. CANCELLED and ERROR only set the status, and ERROR also raises an
 * error broadcast.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String uri = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI");
			if(uri != null && uri.length() > 0)
			{
				if(service.cache.hasItem(uri))
				{
					String path = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TO_PATH");
					service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(uri, path);
				}
			}
		}

		if("com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String uri = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI");
			if(uri != null && uri.length() > 0)
			{
				if(service.cache.hasItem(uri))
				{
					String path = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TO_PATH");
					service.cache.setLoaded(uri, true);
					service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
					// Autoplay defaults to false when the downloader did not send it and is
					// forwarded unchanged to listeners.
					boolean autoplay = intent.getBooleanExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
					service.broadcastDownloaded(uri, path, autoplay);
				}
			}
		}
		else if("com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String uri = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI");
			if(uri != null && uri.length() > 0)
			{
				if(service.cache.hasItem(uri))
				{
					// A cancelled download only changes the status; no AudioCache broadcast is
					// sent for it here.
					service.cache.setStatus(uri, CacheStatus.CANCELLED);
				}
			}
		}
		else if("com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.ERROR".equals(action))
		{
			String uri = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI");
			if(uri != null && uri.length() > 0)
			{
				if(service.cache.hasItem(uri))
				{
					service.cache.setStatus(uri, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
					// A non-empty message is sent through broadcastFileError, which puts it in the
					// FILE extra; otherwise a generic error with an empty FILE extra goes out.
					if(errorMessage != null && errorMessage.length() > 0)
						service.broadcastFileError(errorMessage);
					else
						service.broadcastError();
				}
			}
		}
	}
}
