package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that lines up each playlist item's cache state with the playback service. It
 * returns a Boolean telling onPostExecute whether the list needs redrawing.
 */
final class PlaybackCacheUpdateTask extends AsyncTask<Object, Void, Object> {
	@Override
	protected Object doInBackground(Object... params) {		
		boolean refreshFlag = false;
    	if (audio.playlist != null && audio.audioCacheService != null) {
    		boolean isDiskFull = NetworkUtil.canKeepCached();
    		boolean isDiskEmpty = NetworkUtil.canDownload();
    		
    		// Is the playback service bound?
			if (audio.audioService != null) {
				// Yes
				Playlist currentPlaylist = audio.audioService.getPlaylist();
				
				// If the current playlist is the same as ours
				boolean samePlaylist = audio.playlist.matches(currentPlaylist);
				// When the service holds another playlist, an empty item is compared instead. No
				// entry then matches the current track, and every PLAYING or STREAMING entry is
				// marked STOPPED.
				AudioItem currentTrack = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
				
	    		for (int i = 0, count = audio.playlist.size(); i < count; i++) {
    				// Make sure we haven't been cancelled if we are working on a long list
					if (isCancelled()) {
	    				break;
	    			}
					
    				AudioItem audioItem = audio.playlist.getItem(i);
    				
    				if (audioItem == null) {
    					continue;
    				}
    				
    				String sourceUri = audioItem.getUri();
    				boolean equalTracks = audioItem.isSameAs(currentTrack);
    				if (audio.audioCacheService.hasItem(sourceUri)) {
    					CacheItem cacheItem = audio.audioCacheService.getItem(sourceUri);
    					
    					// If the cached item is loaded, and its file is not kept
    					if (cacheItem.isLoaded() && !(isDiskFull && this.audio.playingFromMyAlbumCache(sourceUri))) {
    						// Mark it not loaded
    						audio.audioCacheService.setLoaded(sourceUri, false);
    						refreshFlag = true;
    					}
    					
    					CacheStatus state = cacheItem.getStatus();
    					// A queued item is downloaded only when downloads are allowed and it is not
    					// a live stream.
    					if (isDiskEmpty && state == CacheStatus.QUEUED) {    	    				
    	    				// If this can be downloaded
        					if (audioItem.isDownloadable()) {
        						// If not a live stream
        						if (!audioItem.getType().isLiveStream()) {
		    						// Download it
		    						audio.audioCacheService.download(audioItem.getUri(), false, false);
        						}
        					}
    					} else if ((state == CacheStatus.PLAYING || state == CacheStatus.STREAMING || state == CacheStatus.PAUSED)   					
    							&& (!samePlaylist || !equalTracks)) {
    						// Mark the item as stopped
    						audio.audioCacheService.setStatus(sourceUri, CacheStatus.STOPPED);
    						refreshFlag = true;
    					}
    				}
    				
    				// Only the current track gets a live state. When the service is neither
    				// playing nor paused, its state is left as it was.
    				if (samePlaylist && equalTracks) {    					    					
    					if (audio.audioService.isPlaying()) {
    						if (audio.audioService.isStreaming()) {
    							audio.audioCacheService.setStatus(sourceUri, CacheStatus.STREAMING);
    							refreshFlag = true;
    						} else {
        						audio.audioCacheService.setStatus(sourceUri, CacheStatus.PLAYING);
        						refreshFlag = true;
        					}
    					} else if (audio.audioService.isPaused()) {
    						audio.audioCacheService.setStatus(sourceUri, CacheStatus.PAUSED);
    						refreshFlag = true;
    					}
    				}
    			}
	    		
			} else {
	    		// Go through the playlist
	    		for (int i = 0, count = audio.playlist.size(); i < count; i++) {
    				// Make sure we haven't been cancelled if we are working on a long list
					if (isCancelled()) {
	    				break;
	    			}
					
					// Get each item
	    			AudioItem audioItem = audio.playlist.getItem(i);
	    			
	    			if (audioItem == null) {
	    				continue;
	    			}
	    			
	    			// If the playlist item has already been cached
	    			String sourceUri = audioItem.getUri();
	    			if (audio.audioCacheService.hasItem(sourceUri)) {
	    				CacheItem cacheItem = audio.audioCacheService.getItem(sourceUri);
	    					    				
	    				// If the cached item is loaded, and its file is not kept
    					if (cacheItem.isLoaded() && !(isDiskFull && this.audio.playingFromMyAlbumCache(sourceUri))) {
	    					// Mark it not loaded
	    					audio.audioCacheService.setLoaded(sourceUri, false);
	    					refreshFlag = true;
	    				}
	    			}
	    		}
			}
    	}    	
    	
    	// Always a non-null Boolean, so the cast in onPostExecute cannot fail.
    	return new Boolean(refreshFlag);
	}

	@Override
	protected void onCancelled() {
		
	}
	
	Audio41193 audio;

	@Override
	protected void onPostExecute(Object result) {
		boolean flag = ((Boolean) result).booleanValue();
		// Skipped after a cancel. The adapter is fetched only now because the list may be gone,
		// and a null adapter means there is nothing to redraw.
		if (!isCancelled()) {
			// We are done, but UI may not be available if activity was not displayed (or the whole app was backgrounded/stopped)
			// Therefore, always use getListAdapter after we're sure that we're still alive
			if (flag) {
				BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
				if (listAdapter != null) {	
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
