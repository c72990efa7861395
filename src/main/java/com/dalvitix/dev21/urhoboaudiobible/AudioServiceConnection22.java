/*
 * Receives the audio service binding for Audio41188. It stores the service, sets bound and calls
 * updateSeekBar, then reconciles the two playlists and ends with access$6700. A missing or empty
 * service playlist is replaced by the activity's. A matching one is adopted by the activity and
 * passed to the list adapter. A different non-empty one is left alone on both sides. Disconnection
 * only clears bound.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection22 implements ServiceConnection 
{

	final Audio41188 activity;
	
	AudioServiceConnection22(Audio41188 act)
	{
		activity = act;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) 
	{
		activity.audioService = (AudioService)((ServiceBinder)service).getService();
		activity.bound = true;
		
		activity.updateSeekBar();
		
		Audio41188.access$3900();
		if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
		{
			Audio41188.access$6400(activity);
		}
			
		// With no activity playlist there is nothing to reconcile, so only access$6700 runs before
		// returning.
		if (activity.playlist == null || activity.audioService == null)
		{
			Audio41188.access$6700(activity);
			return;
		}
			
		Playlist svcPl;
		
		svcPl = activity.audioService.getPlaylist();
		if (svcPl == null || svcPl.size() == 0)
		{
			// the service has no playlist yet, hand it ours
			activity.audioService.setPlaylist(activity.playlist);
			activity.audioService.setPlayerType(0); 
			activity.audioService.setAutoPlay(Audio41188.access$4600());
		}
		else if (activity.playlist.matches(svcPl))
		{
			// After this both sides refer to the same Playlist object.
			activity.playlist = svcPl;
			activity.audioService.setPlayerType(0);
			activity.audioService.setAutoPlay(Audio41188.access$4600());
			
			// sync display
			Audio41188.access$4600();
			PlaylistAdapter ad = (PlaylistAdapter)activity.getListAdapter();
			if (ad != null)
				ad.setPlaylist(svcPl); 
		}
		
		Audio41188.access$4600();
		if (activity.listNeedsUpdate)
		{
			Audio41188.access$7200(activity);
			Audio41188.access$7300(activity);
		}
		
		Audio41188.access$6700(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) 
	{
		activity.bound = false;
	}

}
