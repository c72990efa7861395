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
        // Runs on the background thread. The loop stops early once the task is cancelled, and the
        // result reports what was changed up to that point.
        boolean changed;
        if(audio.playlist != null && audio.audioCacheService != null)
        {
            boolean storageReadable = PlaybackFlags.isStorageReadable();
            boolean downloadAllowed = PlaybackFlags.isDownloadAllowed();
            if(audio.audioService != null)
            {
                boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                // isCurrent only counts together with samePlaylist, so the item passed here for
                // another playlist never marks a playlist entry as current.
                AudioItem audioitem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int count = audio.playlist.getCount();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem1 = audio.playlist.getItem(i);
                    if(audioitem1 != null)
                    {
                        String s1 = audioitem1.getId();
                        boolean isCurrent = audioitem1.isSameAs(audioitem);
                        if(audio.audioCacheService.contains(s1))
                        {
                            CacheItem cacheitem = audio.audioCacheService.get(s1);
                            // A cached flag is dropped when storage is unreadable or the
                            // access$3300 check for the id fails.
                            if(cacheitem.isCached() && !(storageReadable && Audio41197.access$3300(audio, s1)))
                            {
                                audio.audioCacheService.setCached(s1, false);
                                changed = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            // A QUEUED entry is left as it is while downloads are not allowed.
                            // Downloads are requested only for remote items without the no-cache
                            // option.
                            if(downloadAllowed && cachestate == CacheState.QUEUED)
                            {
                                if(audioitem1.isRemote() && !audioitem1.getCacheOptions().isNoCache())
                                    audio.audioCacheService.requestDownload(audioitem1.getId(), false, false);
                            } else
                            if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                audio.audioCacheService.setState(s1, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item is set every pass while playing or paused, even if its
                        // state is unchanged. This marks the list as changed each time. A stopped
                        // current item keeps its state.
                        if(samePlaylist && isCurrent)
                        {
                            if(audio.audioService.isPlaying())
                            {
                                if(audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setState(s1, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    audio.audioCacheService.setState(s1, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setState(s1, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without the audio service, only the cached flags are checked; playback states
                // are left alone.
                int count = audio.playlist.getCount();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = audio.playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String s = audioitem.getId();
                        if(audio.audioCacheService.contains(s) && audio.audioCacheService.get(s).isCached() && !(storageReadable && Audio41197.access$3300(audio, s)))
                        {
                            audio.audioCacheService.setCached(s, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            // Without a playlist or cache service there is nothing to compare, so the result is
            // false.
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Runs on the UI thread. The list is redrawn only when something changed and the task was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object obj)
    {
        obj = (Boolean)obj;
        if(!isCancelled() && ((Boolean) (obj)).booleanValue())
        {
            obj = (BaseAdapter)audio.getListAdapter();
            if(obj != null)
                ((BaseAdapter) (obj)).notifyDataSetChanged();
        }
    }

    Audio41197 audio;
}
