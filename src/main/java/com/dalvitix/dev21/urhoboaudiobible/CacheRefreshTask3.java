/*
 * Runs in the background: it walks the playlist of an Audio41197 screen and corrects the cache
 * service's per-item loaded flag and play status against the stored files and the player service.
 * doInBackground returns a Boolean that says whether anything was changed. onPostExecute then
 * refreshes the list adapter on the UI thread. The audio field is not set by the constructor, so
 * it must be assigned before the task is executed, because doInBackground reads it at once.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask
{

    CacheRefreshTask3()
    {
    }

    // Brings the cache entries of the playlist in line with the stored files and the player's state;
    // returns whether anything changed.
    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean changed;
        // With no playlist or no cache service the task reports no change.
        if(audio.playlist != null && audio.audioCacheService != null)
        {
            boolean storageReadable = NetworkUtil.canKeepCached();
            boolean downloadAllowed = NetworkUtil.canDownload();
            // With the player service bound, the task also rewrites play statuses. Without it,
            // only stale loaded flags are cleared.
            if(audio.audioService != null)
            {
                boolean samePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                // If the service holds a different playlist, AudioItem.empty() is used as the
                // current item, and the later checks also test samePlaylist directly.
                AudioItem audioitem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int count = audio.playlist.size();
                changed = false;
                // Cancelling stops the loop early. changed then covers only the items seen so far,
                // and onPostExecute ignores the result of a cancelled task.
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem1 = audio.playlist.getItem(i);
                    if(audioitem1 != null)
                    {
                        String s1 = audioitem1.getUri();
                        boolean isCurrent = audioitem1.isSameAs(audioitem);
                        if(audio.audioCacheService.hasItem(s1))
                        {
                            CacheItem cacheitem = audio.audioCacheService.getItem(s1);
                            // A cached flag is dropped when storage is unreadable or the
                            // file for the id is not there.
                            if(cacheitem.isLoaded() && !(storageReadable && audio.isCached(s1)))
                            {
                                audio.audioCacheService.setLoaded(s1, false);
                                changed = true;
                            }
                            CacheStatus cachestate = cacheitem.getStatus();
                            // A QUEUED entry is left as it is while downloads are not allowed.
                            // Downloads are requested only for downloadable items that are not live
                            // streams.
                            if(downloadAllowed && cachestate == CacheStatus.QUEUED)
                            {
                                if(audioitem1.isDownloadable() && !audioitem1.getType().isLiveStream())
                                    audio.audioCacheService.download(audioitem1.getUri(), false, false);
                            } else
                            if((cachestate == CacheStatus.PLAYING || cachestate == CacheStatus.STREAMING || cachestate == CacheStatus.PAUSED) && (!samePlaylist || !isCurrent))
                            {
                                audio.audioCacheService.setStatus(s1, CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even when the cache has no entry for the item, and the status
                        // is written on every pass even if it is already set. So a playing or
                        // paused current item always makes changed true and forces an adapter
                        // refresh.
                        if(samePlaylist && isCurrent)
                        {
                            // A playing item becomes STREAMING or PLAYING depending on
                            // isStreaming, and a paused one becomes PAUSED. An item that is
                            // neither keeps whatever status it had.
                            if(audio.audioService.isPlaying())
                            {
                                if(audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setStatus(s1, CacheStatus.STREAMING);
                                    changed = true;
                                } else
                                {
                                    audio.audioCacheService.setStatus(s1, CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setStatus(s1, CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                int count = audio.playlist.size();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = audio.playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String s = audioitem.getUri();
                        // The same stale-flag rule as with a bound service: a loaded entry is
                        // reset when storage is unreadable or isCached is false for its id.
                        if(audio.audioCacheService.hasItem(s) && audio.audioCacheService.getItem(s).isLoaded() && !(storageReadable && audio.isCached(s)))
                        {
                            audio.audioCacheService.setLoaded(s, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        // Boxed because the untyped AsyncTask result must be an Object.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        obj = (Boolean)obj;
        // Refreshes only when the task was not cancelled and reported a change. A missing adapter
        // is skipped.
        if(!isCancelled() && ((Boolean) (obj)).booleanValue())
        {
            obj = (BaseAdapter)audio.getListAdapter();
            if(obj != null)
                ((BaseAdapter) (obj)).notifyDataSetChanged();
        }
    }

    Audio41197 audio;
}
