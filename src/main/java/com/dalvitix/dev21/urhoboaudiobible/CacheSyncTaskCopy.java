/*
 * Reconciles, in the background, the cache service's records for each URI in the Audio41195
 * owner's playlist, and aligns them with the playback service when one is present. Loaded flags
 * whose check fails are cleared, queued downloads are started and the current item's status is
 * set, with a boolean noting whether anything was written. When not cancelled and something
 * changed, onPostExecute tells the list adapter to refresh. owner must be set before execute,
 * because it is read without a null check.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Off-main-thread pass that aligns visible cache state with playlist playback state.
 */
final class CacheSyncTaskCopy extends AsyncTask {
    /**
     * Assigned by the caller; read on the worker thread during the pass and on the main thread
     * afterwards.
     */
    Audio41195 owner;

    @Override
    protected Object doInBackground(Object... params) {
        boolean changed = false;

        // A missing playlist or cache service ends the pass at once with false, so the adapter is
        // not refreshed.
        if (owner.playlist == null || owner.audioCacheService == null) {
            return changed;
        }

        // Each check is sampled only once per run, so conditions that change during the loop are
        // seen on the next run.
        boolean isOnline = NetworkUtil.canKeepCached();
        boolean isOnWifi = NetworkUtil.canDownload();

        if (owner.audioService != null) {
            // Without a matching playlist, bound is false: every PLAYING, STREAMING or PAUSED
            // record then becomes STOPPED, and playback sets no status.
            boolean bound = owner.playlist.matches(owner.audioService.getPlaylist());
            AudioItem currentItem = bound ? owner.audioService.getCurrentItem() : AudioItem.empty();
            int count = owner.playlist.size();

            // The loop checks for cancellation before each item, stopping early but keeping the
            // writes made so far.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem audioItem = owner.playlist.getItem(i);
                if (audioItem == null) {
                    continue;
                }

                String filename = audioItem.getUri();
                boolean playbackOnThisItem = audioItem.isSameAs(currentItem);

                // Records are fixed only for URIs already known to the cache service; other URIs
                // go directly to the playback check.
                if (owner.audioCacheService.hasItem(filename)) {
                    CacheItem cacheItem = owner.audioCacheService.getItem(filename);
                    // An entry stays loaded only while storage is readable and its file is there;
                    // otherwise it is marked not loaded.
                    if (cacheItem.isLoaded() && !(isOnline && owner.isCached(filename))) {
                        owner.audioCacheService.setLoaded(filename, false);
                        changed = true;
                    }

                    CacheStatus itemStatus = cacheItem.getStatus();
                    // Queued entries download only while storage is writable, and only if
                    // downloadable and not a live stream.
                    if (isOnWifi && itemStatus == CacheStatus.QUEUED) {
                        if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            owner.audioCacheService.download(audioItem.getUri(), false, false);
                        }
                    } else if (itemStatus == CacheStatus.PLAYING || itemStatus == CacheStatus.STREAMING || itemStatus == CacheStatus.PAUSED) {
                        // A stale PLAYING, STREAMING or PAUSED mark on any item other than the current one
                        // becomes STOPPED.
                        if (!bound || !playbackOnThisItem) {
                            owner.audioCacheService.setStatus(filename, CacheStatus.STOPPED);
                            changed = true;
                        }
                    }
                }

                // This runs whether or not a cache record exists. changed is set on every pass
                // while the item plays or is paused, even when the status was already the same, so
                // each such pass refreshes the adapter.
                if (bound && playbackOnThisItem) {
                    if (owner.audioService.isPlaying()) {
                        if (owner.audioService.isStreaming()) {
                            owner.audioCacheService.setStatus(filename, CacheStatus.STREAMING);
                        } else {
                            owner.audioCacheService.setStatus(filename, CacheStatus.PLAYING);
                        }
                        changed = true;
                    } else if (owner.audioService.isPaused()) {
                        owner.audioCacheService.setStatus(filename, CacheStatus.PAUSED);
                        changed = true;
                    }
                }
            }
            // This return keeps the loop below for the no-playback case from also running.
            return changed;
        }

        // With no playback service only stale loaded flags are cleared; statuses stay untouched.
        int count = owner.playlist.size();
        for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = owner.playlist.getItem(i);
            if (audioItem == null) {
                continue;
            }

            String filename = audioItem.getUri();
            // Short-circuit order means getItem and isCached run only for known URIs, and isCached
            // only for loaded ones.
            if (owner.audioCacheService.hasItem(filename)
                    && owner.audioCacheService.getItem(filename).isLoaded()
                    && !(isOnline && owner.isCached(filename))) {
                owner.audioCacheService.setLoaded(filename, false);
                changed = true;
            }
        }

        return changed;
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The result is always a boxed boolean from doInBackground, so it never unboxes a null.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCancelled() {
    }
}
