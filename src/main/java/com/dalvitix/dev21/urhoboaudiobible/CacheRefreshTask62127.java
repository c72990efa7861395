package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * The cache refresh task.
 *
 */
/*package*/ final class CacheRefreshTask62127 extends AsyncTask<Object, Object, Object> {
	/*package*/ Radio62127 audio;

	/**
	 * audio must be set before execute, since it is read at once. Returns true when any cache
	 * entry changed, and false when the playlist or cache service is null.
	 */
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean cacheChanged = false;
		if (null != audio.playlist && null != audio.audioCacheService) {
			boolean keepCached    = NetworkUtil.canKeepCached();
			boolean allowDownload = NetworkUtil.canDownload();

			if (null != audio.audioService) {
				// An item can be active only when the service plays this same playlist. Otherwise
				// every item is compared with AudioItem.empty().
				boolean playlistActive = audio.playlist.matches(audio.audioService.getPlaylist());
				AudioItem currentItem  = playlistActive ? audio.audioService.getCurrentItem() : AudioItem.empty();

				LOOP: for (int i = 0, length = audio.playlist.size(); i < length; i++) {
					// A cancel stops the walk between items, and the changes made so far are still
					// reported.
					if (isCancelled()) break LOOP;
					AudioItem item = audio.playlist.getItem(i);
					if (null != item) {
						String name    = item.getUri();
						boolean active = item.isSameAs(currentItem);

						if (audio.audioCacheService.hasItem(name)) {
							CacheItem cache = audio.audioCacheService.getItem(name);
							
							// Mark the item not loaded unless it may be kept and its file is there.
							if (cache.isLoaded() && ((!keepCached) || (!audio.isCached(name)))) {
								audio.audioCacheService.setLoaded(name, false);
								cacheChanged = true;
							}
							
							CacheStatus state = cache.getStatus();
							// A queued download starts only when downloading is allowed, the item
							// is downloadable and not a live stream.
							if (allowDownload && state == CacheStatus.QUEUED) {
								// Start the queued download unless the item is a live stream.
								if (item.isDownloadable()) {
									if (!item.getType().isLiveStream()) audio.audioCacheService.download(item.getUri(), false, false);
								}
							}
							else if (state == CacheStatus.PLAYING || state == CacheStatus.STREAMING || state == CacheStatus.PAUSED) {
								// A playing, streaming or paused entry that is no longer the active item
								// of the playing playlist becomes STOPPED.
								if (!playlistActive || !active) {
									audio.audioCacheService.setStatus(name, CacheStatus.STOPPED);
									cacheChanged = true;
								}
							}
						}

						// The active item follows the service: STREAMING or PLAYING while playing,
						// PAUSED when paused, otherwise unchanged. This runs even for names not in
						// the cache.
						if (playlistActive && active) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.audioCacheService.setStatus(name, CacheStatus.STREAMING);
									cacheChanged = true;
								} else {
									audio.audioCacheService.setStatus(name, CacheStatus.PLAYING);
									cacheChanged = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.audioCacheService.setStatus(name, CacheStatus.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
			} else {
				// Without the playback service only the cached flags are checked.
				for (int i = 0, length = audio.playlist.size(); i < length && !isCancelled(); i++) {
					AudioItem item = audio.playlist.getItem(i);
					if (null != item) {
						String name = item.getUri();
						if (audio.audioCacheService.hasItem(name) && audio.audioCacheService.getItem(name).isLoaded()
								&& ((!keepCached) || (!audio.isCached(name)))) {
							audio.audioCacheService.setLoaded(name, false);
							cacheChanged = true;
						}
					}
				}
			}
		}
		else if (null == audio.playlist) {

		}
		else if (null == audio.audioCacheService) {

		}
		return new Boolean(cacheChanged);
	}
	
	@Override
	protected final void onCancelled() {

	}
	
	@Override
	protected final void onPostExecute(Object cacheChanged) {
		// Skips the redraw when cancelled or when nothing changed. doInBackground always returns a
		// Boolean, so the cast never sees null.
		if (!isCancelled() && (Boolean) cacheChanged) {
			// The adapter is refreshed here on the UI thread, never from doInBackground.
			BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
			if (null != listAdapter) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
