/*
 * Background task that brings each playlist item's cache entry in line with network conditions and
 * the audio service. It clears stale loaded flags, starts queued downloads, stops entries that are
 * no longer current, and marks the current item as streaming, playing or paused. doInBackground
 * returns whether any entry changed, and onPostExecute then refreshes the list adapter.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Task to synchronize cache state with the current playback.
 */
final class SyncCacheStateTask extends AsyncTask<Object, Void, Object> {

    /**
     * Must be set before execute, because doInBackground reads it at once and would throw on null.
     */
    Audio41181 audio;

    @Override
    protected Object doInBackground(Object... ignore) {
        boolean changed = false;

        // A missing playlist or cache service ends the run with false and changes nothing.
        if (audio.playlist == null || audio.cacheService == null) {
            return new Boolean(changed);
        }

        // Both network checks are read once per run, so a network change during the loop only
        // takes effect on the next run.
        final boolean connected = NetworkUtil.canKeepCached();
        final boolean downloadAllowed = NetworkUtil.canDownload();

        if (audio.audioService == null) {
            // Without the audio service only stale loaded flags are cleared
            final int size = audio.playlist.size();
            for (int i = 0; i < size; ++i) {
                // Cancellation is checked before each item, and a cancelled run stops with the
                // changes it has already made.
                if (isCancelled()) {
                    return new Boolean(changed);
                }

                final AudioItem item = audio.playlist.getItem(i);
                if (item == null) {
                    continue;
                }

                final String key = item.getUri();
                // A loaded flag is kept only while storage is readable and the key is cached; any other
                // loaded entry is reset.
                if (audio.cacheService.hasItem(key)
                    && audio.cacheService.getItem(key).isLoaded()
                    && !(connected && audio.isCached(key))) {
                    audio.cacheService.setLoaded(key, false);
                    changed = true;
                }
            }
            return new Boolean(changed);
        }

        // When the service holds another playlist, AudioItem.empty() stands in for its current
        // item, and isThisPlaylist being false keeps every item out of the current-item steps
        // below.
        final boolean isThisPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
        final AudioItem audioServiceItem = isThisPlaylist
            ? audio.audioService.getCurrentItem()
            : AudioItem.empty();

        final int size = audio.playlist.size();
        for (int i = 0; i < size; ++i) {
            if (isCancelled()) {
                return new Boolean(changed);
            }

            final AudioItem item = audio.playlist.getItem(i);
            if (item == null) {
                continue;
            }

            final String key = item.getUri();
            final boolean isAudioServicePlaylistItem = item.isSameAs(audioServiceItem);

            if (audio.cacheService.hasItem(key)) {
                final CacheItem cacheItem = audio.cacheService.getItem(key);

                // This applies the same rule as the no-service path: a loaded flag survives only
                // while storage can keep cached data and the key is cached.
                if (cacheItem.isLoaded()
                    && !(connected && audio.isCached(key))) {
                    audio.cacheService.setLoaded(key, false);
                    changed = true;
                }

                final CacheStatus state = cacheItem.getStatus();
                // Queued items download only when downloads are allowed, the item is downloadable
                // and not a live stream. A PLAYING or STREAMING entry that is not the current
                // item becomes STOPPED.
                if (downloadAllowed && state == CacheStatus.QUEUED) {
                    if (item.isDownloadable() && !item.getType().isLiveStream()) {
                        audio.cacheService.download(item.getUri(), false, false);
                    }
                } else if ((state == CacheStatus.PLAYING || state == CacheStatus.STREAMING || state == CacheStatus.PAUSED)
                    && (!isThisPlaylist || !isAudioServicePlaylistItem)) {
                    // A PAUSED entry that is not the current item is stopped in the same way as
                    // PLAYING and STREAMING entries.
                    audio.cacheService.setStatus(key, CacheStatus.STOPPED);
                    changed = true;
                }
            }

            // Every item other than the service's current item ends its processing here.
            if (!isThisPlaylist || !isAudioServicePlaylistItem) {
                continue;
            }

            // The current item gets STREAMING while streaming, PLAYING while playing, and PAUSED
            // while paused. In any other service state its status is left alone. Each of these
            // writes counts as a change, even when the status was already the same.
            if (audio.audioService.isPlaying()) {
                if (audio.audioService.isStreaming()) {
                    audio.cacheService.setStatus(key, CacheStatus.STREAMING);
                } else {
                    audio.cacheService.setStatus(key, CacheStatus.PLAYING);
                }
                changed = true;
            } else if (audio.audioService.isPaused()) {
                audio.cacheService.setStatus(key, CacheStatus.PAUSED);
                changed = true;
            }
        }

        return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The adapter is refreshed only when the run changed something and was not cancelled.
        if (!isCancelled() && changed) {
            BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A cancelled run ends here instead of in onPostExecute, so its changes are not followed by an
     * adapter refresh.
     */
    @Override
    protected void onCancelled() { }
}
