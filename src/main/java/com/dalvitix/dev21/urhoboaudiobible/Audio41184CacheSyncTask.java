/*
 * Background pass over the activity's playlist that adjusts each item's cache entry and redraws
 * the list when anything changed. doInBackground returns a Boolean change flag, which
 * onPostExecute unboxes on the UI thread before calling notifyDataSetChanged. The activity field
 * must be set before execute, because doInBackground dereferences it without a check.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist's items in line with the storage and playback state.
final class Audio41184CacheSyncTask extends AsyncTask {
  Audio41184 activity;

  @Override
  protected final Object doInBackground(Object[] params) {
    boolean changed;
    // With no playlist or no cache service the task does nothing and reports no change.
    if (this.activity.playlist != null && this.activity.audioCacheService != null) {
      boolean connected = NetworkUtil.canKeepCached();
      boolean wifi = NetworkUtil.canDownload();
      if (this.activity.audioService != null) {
        boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
        // When another playlist is playing, currentItem is AudioItem.empty(), and the later
        // playingThisPlaylist checks treat no item as current.
        AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.activity.playlist.size();
        changed = false;
        // Cancellation is checked once per item, so a cancelled task stops mid-list and its result
        // is discarded.
        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem item = this.activity.playlist.getItem(i);
          if (item != null) {
            String fileName = item.getUri();
            boolean isCurrent = item.isSameAs(currentItem);
            if (this.activity.audioCacheService.hasItem(fileName)) {
              CacheItem cacheItem = this.activity.audioCacheService.getItem(fileName);
              // A loaded flag is cleared unless storage is readable and the item is in use.
              if (cacheItem.isLoaded() && !(connected && this.activity.isItemInUse(fileName))) {
                this.activity.audioCacheService.setLoaded(fileName, false);
                changed = true;
              }
              CacheStatus state = cacheItem.getStatus();
              // While storage is writable a queued entry starts downloading only if it is
              // downloadable and not a live stream.
              if (wifi && state == CacheStatus.QUEUED) {
                if (item.isDownloadable() && !item.getType().isLiveStream()) {
                  this.activity.audioCacheService.download(item.getUri(), false, false);
                }
              } else if ((state == CacheStatus.PLAYING || state == CacheStatus.STREAMING || state == CacheStatus.PAUSED) && (!playingThisPlaylist || !isCurrent)) {
                this.activity.audioCacheService.setStatus(fileName, CacheStatus.STOPPED);
                changed = true;
              }
            }
            // This runs even when the cache service has no entry for fileName, and it sets changed
            // on every pass while the current item plays or pauses, so the list redraws after each
            // sync.
            if (playingThisPlaylist && isCurrent) {
              if (this.activity.audioService.isPlaying()) {
                if (this.activity.audioService.isStreaming()) {
                  this.activity.audioCacheService.setStatus(fileName, CacheStatus.STREAMING);
                  changed = true;
                } else {
                  this.activity.audioCacheService.setStatus(fileName, CacheStatus.PLAYING);
                  changed = true;
                }
              } else if (this.activity.audioService.isPaused()) {
                this.activity.audioCacheService.setStatus(fileName, CacheStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
      } else {
        // Without a playback service only loaded flags are cleared; statuses are left untouched.
        int count = this.activity.playlist.size();
        changed = false;
        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem item = this.activity.playlist.getItem(i);
          if (item != null) {
            String fileName = item.getUri();
            if (this.activity.audioCacheService.hasItem(fileName)
                && this.activity.audioCacheService.getItem(fileName).isLoaded()
                && !(connected && this.activity.isItemInUse(fileName))) {
              this.activity.audioCacheService.setLoaded(fileName, false);
              changed = true;
            }
          }
        }
      }
    } else {
      changed = false;
    }
    return new Boolean(changed);
  }

  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final void onPostExecute(Object result) {
    Boolean changed = (Boolean) result;
    // The unboxing never meets null, because doInBackground returns a Boolean on every path.
    if (!isCancelled() && changed) {
      BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
