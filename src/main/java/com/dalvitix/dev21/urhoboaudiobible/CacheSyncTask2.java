/*
 * Works off the UI thread to bring the AudioCacheService entries for each track in Audio41189's
 * playlist into line with the cache rules and the playback state. doInBackground walks the
 * playlist. It clears loaded marks according to NetworkUtil.canKeepCached and access$3300, and
 * requeues QUEUED downloads when NetworkUtil.canDownload allows. It also demotes stale PLAYING,
 * STREAMING or PAUSED entries to STOPPED and stamps the service's current item with its live
 * state. The returned flag tells onPostExecute whether to refresh the list adapter.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask {
    /**
     * Must be assigned before the task executes; doInBackground dereferences it without a null
     * check and reads its playlist and services from the worker thread.
     */
    Audio41189 audio;
    
    @Override
    protected final void onCancelled() {
    }
    // Brings the cache entries of the playlist in line with the files and the playback state.
    @Override
    protected final Object doInBackground(Object[] noArgs) {
        // Set only when a loaded mark or status is written; a requeued download alone leaves it
        // false.
        boolean update = false;
        
        // With no playlist or no cache service the task does nothing and reports false.
        if (audio.playlist != null && audio.audioCacheService != null) {
            boolean clearStoppedEntries = NetworkUtil.canKeepCached();
            boolean clearStaleQueued = NetworkUtil.canDownload();
            int i = 0;
            int count = 0;
            // Without a playback service only loaded marks are reconciled, and statuses stay as
            // they are.
            if (audio.audioService != null) {
                boolean servicePlaylistOk = audio.playlist.matches(audio.audioService.getPlaylist());
                // When the service holds another playlist, AudioItem.empty() stands in so that no
                // entry here matches as current.
                AudioItem currentItem = servicePlaylistOk ? audio.audioService.getCurrentItem() : AudioItem.empty();
                
                count = audio.playlist.size();
                // The size is read once; cancellation is checked before each item, so a cancelled
                // task stops early.
                for (i = 0; i < count && !isCancelled(); ++i) {
                    String id;
                    AudioItem item = audio.playlist.getItem(i);
                    
                    // Null playlist slots are skipped.
                    if (item == null) continue;
                    id = item.getUri();
                    
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    
                    if (audio.audioCacheService.hasItem(id)) {
                        CacheItem entry = audio.audioCacheService.getItem(id);
                        
                        // The mark is cleared when canKeepCached is false, or when access$3300 is
                        // false for this URI. Example: canKeepCached true with access$3300 true
                        // keeps it, while canKeepCached false clears it whatever access$3300
                        // returns.
                        if (entry.isLoaded() && (!clearStoppedEntries || !Audio41189.access$3300(audio, id))) {
                            audio.audioCacheService.setLoaded(id, false);
                            update = true;
                        }
                        
                        CacheStatus state = entry.getStatus();
                        
                        // With clearStaleQueued on, a queued entry is never marked stopped here.
                        // It is requeued only if it is not a live stream.
                        if (clearStaleQueued && state == CacheStatus.QUEUED) {
                            if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                // This only requeues; the status is not written and update is not
                                // set, so this case alone does not refresh the adapter.
                                audio.audioCacheService.download(item.getUri(), false, false);
                            }
                        }
                        else if ((state == CacheStatus.PLAYING || state == CacheStatus.STREAMING || state == CacheStatus.PAUSED) && (!servicePlaylistOk || !isCurrentItem)) {
                            // A PLAYING, STREAMING or PAUSED state on any entry other than the service's
                            // current item is stale.
                            audio.audioCacheService.setStatus(id, CacheStatus.STOPPED);
                            update = true;
                        }
                    }
                    
                    // The current item is stamped after the checks above, and setStatus is called
                    // even if hasItem was false for its URI. If the service is neither playing nor
                    // paused, the entry keeps its old status.
                    if (servicePlaylistOk && isCurrentItem) {
                        if (audio.audioService.isPlaying()) {
                            // A playing stream is marked STREAMING, not PLAYING.
                            if (audio.audioService.isStreaming()) {
                                audio.audioCacheService.setStatus(id, CacheStatus.STREAMING);
                                update = true;
                            }
                            else {
                                audio.audioCacheService.setStatus(id, CacheStatus.PLAYING);
                                update = true;
                            }
                        }
                        else {
                            if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(id, CacheStatus.PAUSED);
                                update = true;
                            }
                        }
                    }
                }
            }
            else {
                count = audio.playlist.size();
                for (i = 0; i < count && !isCancelled(); ++i) {
                    String id;
                    AudioItem item = audio.playlist.getItem(i);
                    
                    if (item == null) continue;
                    id = item.getUri();
                    
                    if (audio.audioCacheService.hasItem(id)) {
                        CacheItem entry = audio.audioCacheService.getItem(id);
                        
                        if (entry.isLoaded() && (!clearStoppedEntries || !Audio41189.access$3300(audio, id))) {
                            audio.audioCacheService.setLoaded(id, false);
                            update = true;
                        }
                    }
                }
            }
        }
        
        // Boxed so that onPostExecute can cast the raw Object result back to Boolean.
        return new Boolean(update);
    }
    @Override
    protected final void onPostExecute(Object result) {
        Boolean needsUpdate = (Boolean)result;
        
        // A cancelled task leaves the list untouched even if entries changed before it stopped.
        if (!isCancelled()) {
            if (needsUpdate) {
                BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
