/*
 * Background pass that aligns the cache service's record for each playlist item with storage
 * policy and the player's state, then refreshes the list on the UI thread if anything changed.
 * Records whose file may not be kept lose their loaded flag, queued ones may start downloading,
 * and stale active states become STOPPED. The player's current item is then marked by what the
 * player is doing. The activity field must be set before the task runs.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistLoaderTask extends AsyncTask {
	// Syncs the cache entries with the playlist and the player state; the result tells whether anything changed.
	protected final Object doInBackground(Object... params) {
		boolean changed;
		// Without a playlist or a cache service there is nothing to sync, and the result is false.
		if (this.activity.mPlaylist != null && this.activity.mAudioCacheService != null) {
			boolean cacheAllowed = NetworkUtil.canKeepCached();
			boolean streamingAllowed = NetworkUtil.canDownload();
			if (this.activity.mAudioService != null) {
				// If the player holds a different playlist, samePlaylist is false, so every active
				// record is stopped and the final status update is skipped, whatever isCurrent
				// yields.
				boolean samePlaylist = this.activity.mPlaylist.matches(this.activity.mAudioService.getPlaylist());
				AudioItem currentItem;
				if (samePlaylist) {
					currentItem = this.activity.mAudioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}

				int count = this.activity.mPlaylist.size();
				changed = false;

				// Cancelling stops the pass before the next item; edits already made stay in the
				// cache service.
				for(int i = 0; i < count && !this.isCancelled(); ++i) {
					AudioItem item = this.activity.mPlaylist.getItem(i);
					if (item != null) {
						String key = item.getUri();
						boolean isCurrent = item.isSameAs(currentItem);
						if (this.activity.mAudioCacheService.hasItem(key)) {
							CacheItem cacheItem = this.activity.mAudioCacheService.getItem(key);
							// A cached entry is marked unloaded unless caching is allowed and the
							// file is there.
							if (cacheItem.isLoaded() && !(cacheAllowed && this.activity.isCached(key))) {
								this.activity.mAudioCacheService.setLoaded(key, false);
								changed = true;
							}

							CacheStatus state = cacheItem.getStatus();
							// Queued items start downloading only when storage is writable, the
							// item is downloadable and not a live stream.
							if (streamingAllowed && state == CacheStatus.QUEUED) {
								if (item.isDownloadable() && !item.getType().isLiveStream()) {
									this.activity.mAudioCacheService.download(item.getUri(), false, false);
								}
							} else if ((state == CacheStatus.PLAYING || state == CacheStatus.STREAMING || state == CacheStatus.PAUSED) && (!samePlaylist || !isCurrent)) {
								this.activity.mAudioCacheService.setStatus(key, CacheStatus.STOPPED);
								changed = true;
							}
						}

						if (samePlaylist && isCurrent) {
							// Playing outranks paused, and changed is set even when the record
							// already held that status, so a playing or paused current item makes
							// every pass refresh the list.
							if (this.activity.mAudioService.isPlaying()) {
								if (this.activity.mAudioService.isStreaming()) {
									this.activity.mAudioCacheService.setStatus(key, CacheStatus.STREAMING);
									changed = true;
								} else {
									this.activity.mAudioCacheService.setStatus(key, CacheStatus.PLAYING);
									changed = true;
								}
							} else if (this.activity.mAudioService.isPaused()) {
								this.activity.mAudioCacheService.setStatus(key, CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				int count = this.activity.mPlaylist.size();
				changed = false;

				for(int i = 0; i < count && !this.isCancelled(); ++i) {
					AudioItem item = this.activity.mPlaylist.getItem(i);
					if (item != null) {
						String key = item.getUri();
						if (this.activity.mAudioCacheService.hasItem(key) && this.activity.mAudioCacheService.getItem(key).isLoaded() && !(cacheAllowed && this.activity.isCached(key))) {
							this.activity.mAudioCacheService.setLoaded(key, false);
							changed = true;
						}
					}
				}
			}
		} else {
			if (this.activity.mPlaylist != null) {
				AudioCacheService cacheService = this.activity.mAudioCacheService;
			}

			changed = false;
		}

		return new Boolean(changed);
	}

	protected final void onCancelled() {
	}

	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean)result;
		// A cancelled task never refreshes the list, even after it changed records.
		if (!this.isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	Audio41198 activity;
}
