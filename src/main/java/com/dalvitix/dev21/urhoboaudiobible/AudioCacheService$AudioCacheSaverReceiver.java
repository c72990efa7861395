/*
 * Reacts to AudioCacheSaver broadcasts by ending the owning service's save and then running any
 * load queued behind it. Each branch acts only when the broadcast's file name equals
 * service.savingFileName, so replies for a superseded save are ignored. Saved, cancelled and
 * failed saves are handled alike apart from the re-broadcast: the saving state is cleared and a
 * non-empty pendingFileName is passed to loadCache. This completes the save-then-load sequence
 * that requestLoad starts.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

	    if("com.dalvitix.dev21.urhoboaudiobible.AudioCacheSaver.broadcast.SAVED".equals(action))
	    {
	    	String fileName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME");
	    	if(fileName != null && fileName.equals(service.savingFileName))
	    	{
		    	service.broadcastSaved(fileName);
		    	
		    	service.saving = false;
		    	// Reset before loadCache runs, because saveCache skips a name equal to
		    	// savingFileName, so a stale name would block a later save of the same file.
		    	service.savingFileName = "";
		    	
		    	if(service.pendingFileName != null && service.pendingFileName.length() > 0)
		    	{
		    		service.loadCache(service.pendingFileName);
		    		// Cleared even if loadCache returned early, for example when that name is
		    		// already loading, so a queued file is tried at most once per finished save.
		    		service.pendingFileName = "";
		    	}
	    	}
	    }
	    else if("com.dalvitix.dev21.urhoboaudiobible.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	    {
	    	String fileName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME");
	    	if(fileName != null && fileName.equals(service.savingFileName))
	    	{
			    service.broadcastCancelled(fileName);

			    service.saving = false;
		    	service.savingFileName = "";

		    	if(service.pendingFileName != null && service.pendingFileName.length() > 0)
		    	{
		    		service.loadCache(service.pendingFileName);
		    		service.pendingFileName = "";
		    	}
	    	}
	    }
	    else if("com.dalvitix.dev21.urhoboaudiobible.AudioCacheSaver.broadcast.ERROR".equals(action))
	    {
	    	String fileName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME");
	    	if(fileName != null && fileName.equals(service.savingFileName))
	    	{
			    service.broadcastError();
			    
			    service.saving = false;
		    	service.savingFileName = "";
		    	
		    	if(service.pendingFileName != null && service.pendingFileName.length() > 0)
		    	{
		    		service.loadCache(service.pendingFileName);
		    		service.pendingFileName = "";
		    	}
		    }
	    }
	}
}
