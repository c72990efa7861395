/*
 * Works off the UI thread through the activity's playlist and brings each item's entry in the
 * bound cache service in line with storage state and with the playback service's current item. It
 * then refreshes the list adapter on the UI thread if any entry changed. The playlist and the
 * cache service must both be present. With the playback service bound, the pass also resets stale
 * playing states, starts queued downloads and marks the current item. Otherwise it only clears
 * loaded flags. Cancellation is checked before each item and suppresses the refresh.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that aligns each playlist item's cache entry with playback and storage state. It
 * returns true when the list needs redrawing.
 */
final class Audio41200CacheUpdateTask extends AsyncTask

{

    /**
     * Must be assigned before execute, because doInBackground reads it without a null check.
     */
    Audio41200 activity;



Audio41200CacheUpdateTask()
{}



@Override
protected final void onCancelled() {}



@Override
protected final Object doInBackground(Object[] params)
{
    // Set by any write to a cache entry. It becomes the task result that decides whether
    // onPostExecute redraws the list.
    boolean reload = false;

    if (activity.playlist != null && activity.audioCacheService != null)
    {
        // Storage state is read once, so the whole pass uses one snapshot.
        boolean wifi = NetworkUtil.canKeepCached();
        boolean mobile = NetworkUtil.canDownload();

        if (activity.audioService != null)
        {
            // When the service holds a different playlist, currentItem is AudioItem.empty() and
            // serviceHasPlaylist is false, so the current-item updates below are skipped for every
            // entry.
            boolean serviceHasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
            AudioItem currentItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = activity.playlist.size();

            for (int i = 0; i < count; i++)
            {
                // Checked per item so a cancel ends the pass early. Entries already written keep
                // their new values.
                if (isCancelled())
                {
                    break;
                }

                AudioItem item = activity.playlist.getItem(i);
                if (item != null)
                {
                    String fileName = item.getUri();
                    boolean isCurrentItem = item.isSameAs(currentItem);

                    if (activity.audioCacheService.hasItem(fileName))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                        boolean loaded = cacheItem.isLoaded();

                        // The loaded flag is cleared unless storage is readable and the file is
                        // there.
                        if (loaded && !(wifi && activity.isCached(fileName)))
                        {
                            activity.audioCacheService.setLoaded(fileName, false);
                            reload = true;
                        }

                        CacheStatus status = cacheItem.getStatus();

                        // While storage is writable, queued downloadable items that are not live
                        // streams are sent to download.
                        if (mobile && status == CacheStatus.QUEUED)
                        {
                            // Live streams and non-downloadable items stay QUEUED.
                            if (item.isDownloadable() && !item.getType().isLiveStream())
                            {
                                activity.audioCacheService.download(item.getUri(), false, false);
                            }
                        }
                        else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING || status == CacheStatus.PAUSED) &&
                                    (!serviceHasPlaylist || !isCurrentItem))
                        {
                            // A playing, streaming or paused entry that is not the service's current item
                            // is reset to STOPPED.
                            activity.audioCacheService.setStatus(fileName, CacheStatus.STOPPED);
                            reload = true;
                        }
                    }

                    // Runs after the reset above, so the current item's status is written last.
                    // For example, a current item left at PAUSED while the service plays a
                    // non-stream becomes PLAYING. If the service is neither playing nor paused,
                    // the status is left as it was.
                    if (serviceHasPlaylist && isCurrentItem)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                // reload is set even when the status already had this value, so a
                                // playing or paused current item causes a redraw on every pass.
                                activity.audioCacheService.setStatus(fileName, CacheStatus.STREAMING);
                                reload = true;
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(fileName, CacheStatus.PLAYING);
                                reload = true;
                            }
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setStatus(fileName, CacheStatus.PAUSED);
                            reload = true;
                        }
                    }
                }
            }
        }
        else
        {
            // Without the playback service only the loaded-flag check runs, and statuses are not
            // touched.
            int count = activity.playlist.size();
            for (int i = 0; i < count; i++)
            {
                if (isCancelled())
                {
                    break;
                }

                AudioItem item = activity.playlist.getItem(i);
                if (item != null)
                {
                    String fileName = item.getUri();
                    if (activity.audioCacheService.hasItem(fileName)
                            && activity.audioCacheService.getItem(fileName).isLoaded()
                            && !(wifi && activity.isCached(fileName)))
                    {
                        activity.audioCacheService.setLoaded(fileName, false);
                        reload = true;
                    }
                }
            }
        }
    }
    else if (activity.playlist != null)
    {
        AudioCacheService cacheService = activity.audioCacheService;
    }

    return new Boolean(reload);
}



@Override
protected final void onPostExecute(Object result)
{
    Boolean updateView = (Boolean) result;
    if (!isCancelled())
    {
        if (updateView)
        {
            // The adapter is cast to BaseAdapter to reach notifyDataSetChanged. A null adapter
            // skips the refresh.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}


}
