/*
 * In the background, brings each playlist entry's cache record in line with the player service's
 * state, and refreshes the list on the UI thread if any record was written. doInBackground clears
 * loaded flags, starts downloads for queued entries and sets play statuses, and returns whether a
 * change was made. onPostExecute calls notifyDataSetChanged only for an uncancelled task whose
 * result is true.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class Audio41202CacheTask
  extends AsyncTask<Object, Object, Object>
{
  /**
   * Owning screen, read by every step; no constructor sets it, so it is assigned before execute.
   */
  Audio41202 audio;
  
  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    if ((this.audio.playlist != null) && (this.audio.audioCacheService != null))
    {
      // Read once per run, so the whole pass uses one network policy.
      boolean keepCache = NetworkUtil.canKeepCached();
      boolean downloadQueued = NetworkUtil.canDownload();
      if (this.audio.audioService != null)
      {
        boolean samePlaylist = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
        // On a different playlist the current item is the empty item, and the status block further
        // down is skipped because samePlaylist is false.
        AudioItem currentItem = samePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.audio.playlist.size();
        changed = false;
        // Checking isCancelled before each entry lets a cancel end the pass early without undoing
        // the writes already made.
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.audio.playlist.getItem(i);
          if (item != null)
          {
            String id = item.getUri();
            boolean isCurrent = item.isSameAs(currentItem);
            if (this.audio.audioCacheService.hasItem(id))
            {
              CacheItem cacheItem = this.audio.audioCacheService.getItem(id);
              // Example: a loaded entry whose file is cached keeps its flag only while keepCache
              // is true; with keepCache false the flag is cleared even though the file exists.
              if ((cacheItem.isLoaded()) && (!((keepCache) && (this.audio.isCached(id)))))
              {
                this.audio.audioCacheService.setLoaded(id, false);
                changed = true;
              }
              CacheStatus state = cacheItem.getStatus();
              // Only a QUEUED, downloadable, non-live item triggers a download, and only when
              // downloading is allowed; this request does not count as a change.
              if ((downloadQueued) && (state == CacheStatus.QUEUED))
              {
                if ((item.isDownloadable()) && (!item.getType().isLiveStream())) {
                  this.audio.audioCacheService.download(item.getUri(), false, false);
                }
              }
              else if (((state == CacheStatus.PLAYING) || (state == CacheStatus.STREAMING) || (state == CacheStatus.PAUSED)) && ((!samePlaylist) || (!isCurrent)))
              {
                // Stale PLAYING, STREAMING or PAUSED marks on entries that are not current go back to
                // STOPPED.
                this.audio.audioCacheService.setStatus(id, CacheStatus.STOPPED);
                changed = true;
              }
            }
            // Applies whether or not the entry has a cache record. Playing sets STREAMING or
            // PLAYING, paused sets PAUSED, and any other state leaves the status unchanged.
            if ((samePlaylist) && (isCurrent))
            {
              if (this.audio.audioService.isPlaying())
              {
                if (this.audio.audioService.isStreaming())
                {
                  this.audio.audioCacheService.setStatus(id, CacheStatus.STREAMING);
                  changed = true;
                }
                else
                {
                  this.audio.audioCacheService.setStatus(id, CacheStatus.PLAYING);
                  changed = true;
                }
              }
              else if (this.audio.audioService.isPaused())
              {
                this.audio.audioCacheService.setStatus(id, CacheStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // With no player service bound, statuses and downloads are left alone and only loaded
        // flags are checked.
        int count = this.audio.playlist.size();
        changed = false;
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.audio.playlist.getItem(i);
          if (item != null)
          {
            String id = item.getUri();
            if ((this.audio.audioCacheService.hasItem(id)) && (this.audio.audioCacheService.getItem(id).isLoaded()) && (!((keepCache) && (this.audio.isCached(id)))))
            {
              this.audio.audioCacheService.setLoaded(id, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      if (this.audio.playlist != null) {
        AudioCacheService cacheService = this.audio.audioCacheService;
      }
      // No playlist or no cache service means no writes and a false result.
      changed = false;
    }
    return new Boolean(changed);
  }
  
  @Override
  protected final void onCancelled() {}
  
  @Override
  protected final void onPostExecute(Object result)
  {
    Boolean changed = (Boolean)result;
    if ((!isCancelled()) && (changed.booleanValue()))
    {
      ListAdapter listAdapter = this.audio.getListAdapter();
      if (listAdapter != null)
      {
        // This cast throws if the screen's adapter does not extend BaseAdapter.
        BaseAdapter baseAdapter = (BaseAdapter)listAdapter;
        baseAdapter.notifyDataSetChanged();
      }
    }
  }
}
