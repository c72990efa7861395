/*
 * Runs in the background to reconcile the cache service's per-URI records with the owner's
 * playlist and, when a playback service exists, with what that service is playing. Stale loaded
 * flags are cleared, queued downloads are started and the current item's status is set, while a
 * boolean records whether any record was written. onPostExecute refreshes the list adapter only
 * when something changed and the task was not cancelled. owner must be assigned before execute,
 * because doInBackground reads it without a check.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Off-main-thread pass that aligns visible cache state with playlist playback state.
 */
final class CacheSyncTask3 extends AsyncTask {
    /**
     * Set by the caller before execution; read on the background thread and again on the main
     * thread in onPostExecute.
     */
    Audio41194 owner;

    @Override
    protected Object doInBackground(Object... params) {
        boolean changed = false;

        // With no playlist or cache service there is nothing to reconcile, so false is returned
        // and the adapter is left alone.
        if (owner.playlist == null || owner.audioCacheService == null) {
            return changed;
        }

        // Both network checks are read once per pass, so a change during the loop only takes
        // effect on the next run.
        boolean isOnline = NetworkUtil.canKeepCached();
        boolean isOnWifi = NetworkUtil.canDownload();

        if (owner.audioService != null) {
            // When the playlists do not match, every PLAYING, STREAMING or PAUSED record is reset
            // to STOPPED, and no status is set from playback.
            boolean bound = owner.playlist.matches(owner.audioService.getPlaylist());
            AudioItem currentItem = bound ? owner.audioService.getCurrentItem() : AudioItem.empty();
            int count = owner.playlist.size();

            // Cancellation is checked before each item, so a cancelled pass stops early and keeps
            // the writes it has already made.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem audioItem = owner.playlist.getItem(i);
                if (audioItem == null) {
                    continue;
                }

                String filename = audioItem.getUri();
                boolean playbackOnThisItem = audioItem.isSameAs(currentItem);

                // Only URIs that the cache service already knows are corrected here; an unknown
                // URI goes straight to the playback check below.
                if (owner.audioCacheService.hasItem(filename)) {
                    CacheItem cacheItem = owner.audioCacheService.getItem(filename);
                    // A cached entry stays loaded only while storage is readable and its file is
                    // there; otherwise it is marked not loaded.
                    if (cacheItem.isLoaded() && !(isOnline && owner.isTrackCached(filename))) {
                        owner.audioCacheService.setLoaded(filename, false);
                        changed = true;
                    }

                    CacheStatus itemStatus = cacheItem.getStatus();
                    // Queued entries start downloading only while storage is writable, and only when
                    // the item is downloadable and not a live stream.
                    if (isOnWifi && itemStatus == CacheStatus.QUEUED) {
                        if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            owner.audioCacheService.download(audioItem.getUri(), false, false);
                        }
                    } else if (itemStatus == CacheStatus.PLAYING || itemStatus == CacheStatus.STREAMING || itemStatus == CacheStatus.PAUSED) {
                        // An entry still marked PLAYING, STREAMING or PAUSED that is not the service's
                        // current item is reset to STOPPED.
                        if (!bound || !playbackOnThisItem) {
                            owner.audioCacheService.setStatus(filename, CacheStatus.STOPPED);
                            changed = true;
                        }
                    }
                }

                // This runs even when the cache service has no record for the URI. changed is set
                // on every playing or paused pass, even when the status already had that value, so
                // during playback each pass refreshes the adapter.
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
            // Returning here keeps the playback-free pass below from also running.
            return changed;
        }

        // Without a playback service only the loaded flags are corrected, and statuses are left as
        // they are.
        int count = owner.playlist.size();
        for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = owner.playlist.getItem(i);
            if (audioItem == null) {
                continue;
            }

            String filename = audioItem.getUri();
            // The conditions short-circuit in order, so getItem and isTrackCached are called only
            // for a known, loaded URI.
            if (owner.audioCacheService.hasItem(filename)
                    && owner.audioCacheService.getItem(filename).isLoaded()
                    && !(isOnline && owner.isTrackCached(filename))) {
                owner.audioCacheService.setLoaded(filename, false);
                changed = true;
            }
        }

        return changed;
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // doInBackground always returns a boxed boolean, so this unboxing never meets null.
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
