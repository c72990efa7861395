package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles cache entries with this playlist and the playback state. The
 * result tells the UI whether to refresh.
 */
final class InfoCacheSyncTask
	extends AsyncTask
{
	/**
	 * Must be set before execute, because doInBackground reads it without a null check.
	 */
	Audio41186 host;
	
	protected final void onCancelled() {

	}
	
	/**
	 * Runs on the UI thread. It refreshes the adapter only for a reported change on a task that
	 * was not cancelled.
	 */
	protected final void onPostExecute(Object obj) {
		if (!isCancelled()) {
			Boolean wasChanged = (Boolean) obj;

			if (wasChanged.booleanValue()) {
				BaseAdapter adapter = (BaseAdapter) host.getListAdapter();
				
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	
	protected final Object doInBackground(Object[] params) {
		// Without a playlist or a cache service there is nothing to sync, so no change is
		// reported.
		if ((host.playlist == null) || (host.audioCacheService == null)) {
			return new Boolean(false);
		}
		
		boolean wasChanged = false;
		// The flags are read once, so the whole pass uses one consistent setting.
		boolean keepCached = NetworkUtil.canKeepCached();
		boolean cacheOnPlayback = NetworkUtil.canDownload();
		
		if (host.audioService != null) {
			// When another playlist is playing, items are compared against AudioItem.empty()
			// instead of a real current track.
			boolean isPlayingThisPlaylist = host.playlist.matches(host.audioService.getPlaylist());
			AudioItem currentTrack = isPlayingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
			int plIt = 0;
			int total = host.playlist.size();
			String itemId;
			boolean isCurrentTrack;
			
			// Cancellation is checked before each item, so a cancelled pass stops early. The index
			// advances before the null skip, so null items cannot stall the loop.
			while ((plIt < total) && !isCancelled()) {
				AudioItem item = host.playlist.getItem(plIt);
				
				plIt++;
				
				if (item == null) continue;
				
				itemId = item.getUri();
				isCurrentTrack = item.isSameAs(currentTrack);
				
				// unload (files no longer cached on a persistent basis)
				if (host.audioCacheService.hasItem(itemId)) {
					CacheItem item2 = host.audioCacheService.getItem(itemId);
					CacheStatus state;
					
					// Loaded entries are unloaded unless keep-cached is on and the item was cached
					// before. With keepCached false, every loaded entry is unloaded.
					if (item2.isLoaded() && !(keepCached && host.wasPreviouslyCached(itemId))) {
						host.audioCacheService.setLoaded(itemId, false);
						wasChanged = true;
					}
					
					// The state is read after any unload above.
					state = item2.getStatus();
				
					// sync queued items (if necessary)
					if (cacheOnPlayback && (state == CacheStatus.QUEUED)) {
						// A download starts only when the item can be downloaded and its cache
						// file is missing.
						if (item.isDownloadable() && !item.getType().isLiveStream()) {
							host.audioCacheService.download(item.getUri(), false, false);
						}
					}
					// streaming, not cached or playback events have ended
					else if (
						(state == CacheStatus.PLAYING || state == CacheStatus.STREAMING || state == CacheStatus.PAUSED) &&
							(!isPlayingThisPlaylist || !isCurrentTrack)
							) 
					{
						// Any playing, streaming or paused entry that is not this playlist's current track
						// is marked stopped.
						host.audioCacheService.setStatus(itemId, CacheStatus.STOPPED);
						wasChanged = true;
					}
				}
				
				// check for any pending state changes in the current playlist item
				if (isPlayingThisPlaylist && isCurrentTrack) {
					// playback events have started
					if (host.audioService.isPlaying()) {
						// The current track is marked on every pass while it plays, so each run
						// reports a change.
						if (host.audioService.isStreaming()) {
							host.audioCacheService.setStatus(itemId, CacheStatus.STREAMING);
							wasChanged = true;
						}
						else {
							host.audioCacheService.setStatus(itemId, CacheStatus.PLAYING);
							wasChanged = true;
						}
					}
					// playback events have been paused
					else if (host.audioService.isPaused()) {
						host.audioCacheService.setStatus(itemId, CacheStatus.PAUSED);
						wasChanged = true;
					}
				}
			}
		}
		else {
			// With no playback service, only unloads happen and playback states are left
			// untouched.
			int plIt = 0;
			int total = host.playlist.size();
			String itemId;
			
			while ((plIt < total) && !isCancelled()) {
				AudioItem item = host.playlist.getItem(plIt);
				
				plIt++;
				
				if (item == null) continue;
				
				itemId = item.getUri();
				
				// unload (files are no longer cached)
				if (host.audioCacheService.hasItem(itemId)) {
					CacheItem item2 = host.audioCacheService.getItem(itemId);
					
					if (item2.isLoaded() && !(keepCached && host.wasPreviouslyCached(itemId))) {
						host.audioCacheService.setLoaded(itemId, false);
						wasChanged = true;
					}
				}
			}
		}
		
		return new Boolean(wasChanged);
	}
}
