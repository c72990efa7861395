/*
 * Background pass that brings cache service entries for each playlist item in line with storage,
 * network and playback state. It returns Boolean true when any entry changed, and onPostExecute
 * then refreshes the list adapter. The audio field must be assigned before execute, because
 * doInBackground dereferences it at once. Each loop checks isCancelled, so a cancel stops the pass
 * between items.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheRefreshTask2 extends AsyncTask {
	Audio41188 audio;

	@Override
	protected final Object doInBackground(Object[] params) {
		// With no playlist or no cache service there is nothing to check, so the result is false.
		if ((audio.playlist != null) && (audio.cacheService != null)) {
			boolean storageAvailable = NetworkUtil.canKeepCached();
			boolean networkAvailable = NetworkUtil.canDownload();
			boolean changed = false;
			if (audio.audioService != null) {
				boolean samePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
				AudioItem audioItem;
				// The current item is taken only when the service plays this same playlist;
				// otherwise an empty item is used, so no entry counts as the playing one.
				if (samePlaylist == true) {
					audioItem = audio.audioService.getCurrentItem();
				} else {
					audioItem = AudioItem.empty();
				}
				int count = audio.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem audioItem2 = audio.playlist.getItem(i);
					if (audioItem2 != null) {
						String name = audioItem2.getUri();
						boolean sameItem = audioItem2.isSameAs(audioItem);
						if (audio.cacheService.hasItem(name)) {
							CacheItem c = audio.cacheService.getItem(name);
							// Loaded flags are cleared for every item when storage is unavailable,
							// and otherwise for items whose file is not there.
							if ((c.isLoaded()) && ((storageAvailable != true) || (!audio.isCachedLocally(name)))) {
								audio.cacheService.setLoaded(name, false);
								changed = true;
							}
							CacheStatus status = c.getStatus();
							// Queued items download only while storage is writable, and only if they are
							// downloadable and not a live stream.
							if (networkAvailable == true && status == CacheStatus.QUEUED) {
								if (audioItem2.isDownloadable() && !audioItem2.getType().isLiveStream()) {
									audio.cacheService.download(audioItem2.getUri(), false, false);
								}
							} else if ((status == CacheStatus.PLAYING) || (status == CacheStatus.STREAMING) || (status == CacheStatus.PAUSED)) {
								// Any entry marked playing, streaming or paused that isn't the service's
								// current item is reset to STOPPED.
								if ((samePlaylist != true) || (sameItem != true)) {
									audio.cacheService.setStatus(name, CacheStatus.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current item gets PLAYING, STREAMING or PAUSED from live
						// service state, after any reset above. For example, with item 1 marked
						// PLAYING while the service plays item 2, item 1 becomes STOPPED and item
						// 2 PLAYING, and changed is true.
						if ((samePlaylist == true) && (sameItem == true)) {
							if (audio.audioService.isPlaying() == true) {
								if (audio.audioService.isStreaming() == true) {
									audio.cacheService.setStatus(name, CacheStatus.STREAMING);
								} else {
									audio.cacheService.setStatus(name, CacheStatus.PLAYING);
								}
								changed = true;
							} else if (audio.audioService.isPaused() == true) {
								audio.cacheService.setStatus(name, CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without an audio service, only the loaded flags are reconciled; statuses are
				// left as they are.
				int count = audio.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem audioItem2 = audio.playlist.getItem(i);
					if (audioItem2 != null) {
						String name = audioItem2.getUri();
						if (audio.cacheService.hasItem(name) && audio.cacheService.getItem(name).isLoaded()
								&& ((storageAvailable != true) || (!audio.isCachedLocally(name)))) {
							audio.cacheService.setLoaded(name, false);
							changed = true;
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}
		return Boolean.valueOf(false);
	}

	@Override
	protected final void onPostExecute(Object obj) {
		Boolean bool = (Boolean)obj;
		// The list is redrawn only for an uncancelled run that reported a change; the adapter is
		// assumed to be a BaseAdapter.
		if (!isCancelled() && bool) {
			ListAdapter adapter = audio.getListAdapter();
			if (adapter != null) {
				((BaseAdapter)adapter).notifyDataSetChanged();
			}
		}
	}

	@Override
	protected final void onCancelled() {}
}
