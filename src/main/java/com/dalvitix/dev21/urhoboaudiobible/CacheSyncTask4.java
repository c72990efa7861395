package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Task updates the status of item cache and redraws the status indicator images
 */
final class CacheSyncTask4 extends AsyncTask {

    /**
     * This must be assigned before execute. doInBackground reads it off the main thread without a
     * null check.
     */
    Audio41196 audio;

    /**
     * Assumes audio has been set
     */
    protected Object doInBackground (Object[] empty) {
        // Define a variable to store change state
        boolean isDirty = false;
        // Ensure the active playlist is not null
        if (audio.playlist != null) {
            // Ensure the cache is bound
            if (audio.audioCacheService != null) {
                // Check storage state
                boolean isOnWifi = NetworkUtil.canKeepCached ();
                // Storage state is read once per pass, so a change during the loop is seen only on
                // the next run. While writable, queued downloadable items that are not live streams
                // start downloading. Loaded items lose their flag unless storage is readable and
                // the file is there.
                boolean isOnCellular = NetworkUtil.canDownload ();
                // If the playlist service is bound
                if (audio.audioService != null) {
                    // Get the current active playlist
                    Playlist activePlaylist = audio.audioService
                            .getPlaylist ();
                    // Is the playlist item the active one
                    boolean isActiveList = audio.playlist
                            .matches (activePlaylist);
                    // Get the current media item
                    AudioItem current;
                    // Only items of the playlist the service is playing can be current. Otherwise
                    // each item is compared against the empty item.
                    if (isActiveList) {
                        current = audio.audioService.getCurrentItem ();
                    } else {
                        current = AudioItem.empty ();
                    }
                    /*
					 * If the playlist is active, we need to present the
					 * current media item playback state
					 */
                    // Get the playlist size
                    int count = audio.playlist.size ();
                    // For every playlist item...
                    for (int k = 0; k < count; k++) {
                        // If the task is canceled, abort the operation
                        if (isCancelled ()) {
                            // Cancelling stops the scan but still returns the changes already
                            // made.
                            break;
                        }
                        // Get the playlist item
                        AudioItem item = audio.playlist.getItem (k);
                        // Ensure the item is not null
                        if (item != null) {
                            // Get the item key
                            String key = item.getUri ();
                            // This is computed once per item and reused for both the stop check
                            // and the state updates below.
                            boolean isActiveIndex = item.isSameAs (current);
                            // If there is a local asset of the item
                            if (audio.audioCacheService.hasItem (key)) {
                                // Get the local asset
                                CacheItem local = audio.audioCacheService
                                        .getItem (key);
                                // If the local asset is kept (not deleted)
                                if (local.isLoaded ()) {
                                    // Get whether the file is there while
                                    // storage is readable
                                    boolean wifiUpdate = (isOnWifi && Audio41196
                                            .isTrackCached (audio, key));
                                    // If it is not
                                    if (!wifiUpdate) {
                                        // Mark the item content as not
                                        // loaded
                                        audio.audioCacheService
                                                .setLoaded (key, false);
                                        // Mark that storage has changed
                                        isDirty = true;
                                    }
                                }
                                // Get the current state of the asset
                                CacheStatus state = local.getStatus ();
                                // Storage writable with a queued item
                                if (isOnCellular
                                        && state == CacheStatus.QUEUED) {
                                    // Ensure the item is downloadable
                                    if (item.isDownloadable ()
                                            && !item.getType ().isLiveStream ()) {
                                        // Initialize the item download
                                        audio.audioCacheService.download (
                                                item.getUri (), false, false);
                                    }
                                } else if (state == CacheStatus.PLAYING
                                        || state == CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one is reset to STOPPED.
                                    if (!isActiveList || !isActiveIndex) {
                                        // Indicate that the cache item has
                                        // been stopped
                                        audio.audioCacheService.setStatus (
                                                key, CacheStatus.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // If there is an active audio list
                            if (isActiveList) {
                                // If the item is the active item
                                if (isActiveIndex) {
                                    // If the audio is playing
                                    if (audio.audioService.isPlaying ()) {
                                        // Streaming is checked first. The current item is marked
                                        // STREAMING or PLAYING, and either way isDirty is set so
                                        // the list redraws.
                                        if (audio.audioService.isStreaming ()) {
                                            audio.audioCacheService
                                                    .setStatus (key,
                                                            CacheStatus.STREAMING);
                                            isDirty = true;
                                        } else {
                                            // Indicate the item is playing
                                            audio.audioCacheService
                                                    .setStatus (key,
                                                            CacheStatus.PLAYING);
                                            isDirty = true;
                                        }
                                    } else {
                                        // A current item that is neither playing nor paused keeps
                                        // whatever status it had.
                                        if (audio.audioService.isPaused ()) {
                                            // Indicate that the item is
                                            // paused
                                            audio.audioCacheService
                                                    .setStatus (key,
                                                            CacheStatus.PAUSED);
                                            isDirty = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Get the playlist size
                    int count = audio.playlist.size ();
                    // For every playlist item...
                    for (int k = 0; k < count; k++) {
                        // If the task is canceled, abort the operation
                        if (isCancelled ()) {
                            // Without the audio service, only the loaded flags are updated and no
                            // status changes.
                            break;
                        }
                        // Get the playlist item
                        AudioItem item = audio.playlist.getItem (k);
                        // Ensure the item is not null
                        if (item != null) {
                            // Get the item key
                            String key = item.getUri ();
                            // If there is a local asset of the item
                            if (audio.audioCacheService.hasItem (key)) {
                                // Get the local asset
                                CacheItem local = audio.audioCacheService
                                        .getItem (key);
                                // If the local asset is kept (not deleted)
                                if (local.isLoaded ()) {
                                    // Get whether the file is there while
                                    // storage is readable
                                    boolean wifiUpdate = (isOnWifi && Audio41196
                                            .isTrackCached (audio, key));
                                    // If it is not
                                    if (!wifiUpdate) {
                                        // Mark the item content as not
                                        // loaded
                                        audio.audioCacheService
                                                .setLoaded (key, false);
                                        // Mark that storage has changed
                                        isDirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // This result reaches onPostExecute. True means at least one cache entry was changed.
        return new Boolean (isDirty);
    }

    /**
     * Nothing is undone on cancel, so statuses already set stay set.
     */
    protected void onCancelled () {
    }

    protected void onPostExecute (Object result) {
        Boolean isDirty = (Boolean) result;
        // The list is refreshed only by an uncancelled task that changed something, and only when
        // an adapter is attached.
        if (!isCancelled ()) {
            if (isDirty.booleanValue ()) {
                BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter ();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged ();
                }
            }
        }
    }

}
