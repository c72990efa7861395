/*
 * Brings the cache service's per-item state in line with the screen's playlist on a background
 * thread and returns whether anything changed. With a playback service, it clears stale loaded
 * marks, stops stale playback states, queues allowed downloads and marks the live track. Without a
 * playback service, only loaded marks are checked. A true result refreshes the list adapter on the
 * UI thread.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    @Override
    protected final Object doInBackground(Object[] objects) {
        boolean cacheChanged = false;
        if (audio.playlist != null && audio.audioCacheService != null) {
            // Storage state is read once per pass; a change during the pass applies on the next
            // run.
            boolean deleteAllowed = NetworkUtil.canKeepCached();
            boolean downloadAllowed = NetworkUtil.canDownload();
            if (audio.audioService != null) {
                boolean playingInPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                // When the service plays a different playlist, the current item is the empty item,
                // and the later checks also require playingInPlaylist, so no item is treated as
                // the live track.
                AudioItem currentItem = playingInPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int listSize = audio.playlist.size();
                // isCancelled is checked before each item, so a cancel stops the pass between
                // items and the result covers only the items already handled.
                for (int index = 0; index < listSize && !isCancelled(); ++index) {
                    AudioItem item = audio.playlist.getItem(index);
                    if (item != null) {
                        String cacheKey = item.getUri();
                        boolean isSameTrack = item.isSameAs(currentItem);
                        if (audio.audioCacheService.hasItem(cacheKey)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(cacheKey);
                            // A cached entry stays loaded only when storage is readable and the
                            // file is there. Otherwise it is marked not loaded.
                            if (cacheItem.isLoaded() && (!deleteAllowed || !audio.isCached(cacheKey))) {
                                audio.audioCacheService.setLoaded(cacheKey, false);
                                cacheChanged = true;
                            }
                            CacheStatus status = cacheItem.getStatus();
                            // A QUEUED entry is downloaded only when downloads are allowed and the
                            // item is downloadable and not a live stream. Any other status, or any
                            // status while downloads are off, goes to the stop check.
                            if (!downloadAllowed || status != CacheStatus.QUEUED) {
                                // Example: an entry marked PLAYING while the service plays a
                                // different track, or another playlist, is reset to STOPPED.
                                if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING || status == CacheStatus.PAUSED) && (!playingInPlaylist || !isSameTrack)) {
                                    audio.audioCacheService.setStatus(cacheKey, CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            } else if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                audio.audioCacheService.download(item.getUri(), false, false);
                            }
                        }
                        // Runs whether or not the item has a cache entry. A live track that is
                        // neither playing nor paused keeps its existing status.
                        if (playingInPlaylist && isSameTrack) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(cacheKey, CacheStatus.STREAMING);
                                    cacheChanged = true;
                                } else {
                                    audio.audioCacheService.setStatus(cacheKey, CacheStatus.PLAYING);
                                    cacheChanged = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(cacheKey, CacheStatus.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                int listSize = audio.playlist.size();
                for (int index = 0; index < listSize && !isCancelled(); ++index) {
                    AudioItem item = audio.playlist.getItem(index);
                    if (item != null) {
                        String cacheKey = item.getUri();
                        if (audio.audioCacheService.hasItem(cacheKey) && audio.audioCacheService.getItem(cacheKey).isLoaded() && (!deleteAllowed || !audio.isCached(cacheKey))) {
                            audio.audioCacheService.setLoaded(cacheKey, false);
                            cacheChanged = true;
                        }
                    }
                }
            }
        }
        // Boxed so onPostExecute can cast the Object result back to Boolean.
        return new Boolean(cacheChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean flag = (Boolean) obj;
        // A cancelled task never refreshes the adapter, even if entries changed.
        if (!isCancelled() && flag) {
            BaseAdapter baseadapter = (BaseAdapter) audio.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    /**
     * Must be set before execute, since the background pass reads it at once.
     */
    Audio41180 audio;
}
