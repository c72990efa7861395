/*
 * Reacts to AudioCacheLoader broadcasts by updating the loading state of the owning
 * AudioCacheService. Each branch acts only when the broadcast's file name equals
 * service.loadingFileName, so replies for a load that a later loadCache call has replaced are
 * ignored. A LOADED reply swaps in the cache carried in the intent and records its file name.
 * Every matching reply is re-broadcast and then clears the loading flag and name.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

	    if("com.dalvitix.dev21.urhoboaudiobible.AudioCacheLoader.broadcast.LOADED".equals(action))
	    {
	    	String fileName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME");
	    	if(fileName != null && fileName.equals(service.loadingFileName))
	    	{
	    		service.cacheFileName = fileName;
	    		service.cache = intent.<AudioCacheMap>getParcelableExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUDIO_CACHE");
	    		if(fileName.equals(service.pendingFileName))
	    		{
	    			service.pendingFileName = "";
				}
	    		// The cache taken from the intent has no listener from this service yet, so one is
	    		// attached before the LOADED broadcast goes out.
	    		service.cache.setListener(new CacheEventListener(service));
	    		service.broadcastLoaded(fileName);
	    		
	    		// Clearing the name matters because loadCache skips a file whose name equals
	    		// loadingFileName, so leaving it set would block reloading that file.
	    		service.loading = false;
		    	service.loadingFileName = "";
	    	}
	    }

	    else if("com.dalvitix.dev21.urhoboaudiobible.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	    {
	    	String fileName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME");
	    	if(fileName != null && fileName.equals(service.loadingFileName))
	    	{
	    		service.broadcastCancelled(fileName);
	    		
	    		service.loading = false;
		    	service.loadingFileName = "";
	    	}
	    }
	    else if("com.dalvitix.dev21.urhoboaudiobible.AudioCacheLoader.broadcast.ERROR".equals(action))
	    {
	    	String fileName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME");
	    	if(fileName != null && fileName.equals(service.loadingFileName))
	    	{
	    		service.broadcastError();
	    		
	    		service.loading = false;
		    	service.loadingFileName = "";
	    	}
	    }
	}
}
