/*
 * Runs as an Android service that owns the in-memory audio download cache and exposes it through
 * CacheStore, each member forwarding to cache with an empty default once cache is null. Saving,
 * loading and downloading are handed to the AudioCacheSaver, AudioCacheLoader and FileDownloader
 * services by start intents. Their results come back through three receivers registered in
 * onCreate, which write straight into this class's package-private fields. One save and one load
 * are tracked at a time, by file name, and outcomes are re-broadcast as AudioCache broadcast
 * intents.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	/**
	 * cacheFileName is the file the current cache came from and is set only by the loader
	 * receiver; empty means nothing is loaded yet, which makes requestLoad load directly.
	 * pendingFileName holds a file to load once the running save ends.
	 */
	String cacheFileName = "", pendingFileName = "";
	/**
	 * Names of the save and load in flight: receivers ignore replies for any other name, and
	 * saveCache and loadCache skip a request for the name already running. Both stay null until
	 * onCreate registers the receivers.
	 */
	String savingFileName, loadingFileName;
	boolean saving, loading;
	/**
	 * Starts as an empty map, is replaced by each successful load and is set to null in onDestroy,
	 * after which the CacheStore members return defaults or do nothing.
	 */
	CacheStore cache = new AudioCacheMap();
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();
	/**
	 * Kept on the service only; the cache's own events go to the CacheEventListener attached in
	 * onCreate and after each load.
	 */
	CacheListener listener;
	
	@Override
	public final CacheItem getItem(String uri)
	{
		// The delegating members share one rule: with cache null they return an empty item, false,
		// NONE or an empty string, and the setters do nothing.
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	
	@Override
	public final boolean hasItem(String uri)
	{
		return cache != null ? cache.hasItem(uri) : false;
	}
	

	@Override
	public final boolean isCached(String uri)
	{
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final CacheStatus getStatus(String uri)
	{
		return cache != null ? cache.getStatus(uri) : CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(String uri)
	{
		return cache != null ? cache.getFilePath(uri) : "";
	}

	@Override
	public final String getFileName(String uri)
	{
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public final String getCacheDirPath()
	{
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final String createFilePath(String uri)
	{
		return cache != null ? cache.createFilePath(uri) : "";
	}

	/**
	 * Switches the service to another cache file. Example: with cacheFileName "a.dat",
	 * requestLoad("b.dat") sets pendingFileName to "b.dat" and saves "a.dat"; when the saver
	 * reports on "a.dat", its receiver calls loadCache("b.dat"). Asking for the current file only
	 * clears any pending name, and a null or empty name is ignored.
	 */
	public final void requestLoad(String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(cacheFileName == null || cacheFileName.length() == 0)
			{
				loadCache(fileName);
				return;
			}
			else
			{
				// save the current cache first; the pending file is loaded once saving ends
				if(!fileName.equals(cacheFileName))
				{
					pendingFileName = fileName;
					saveCache(cacheFileName);
				}
				else
					pendingFileName = "";
			}
		}
	}

	@Override
	public final void setStatus(String uri, CacheStatus status)
	{
		if(cache != null)
			cache.setStatus(uri, status);
	}
	
	/**
	 * Starts AudioCacheSaver with the whole cache as a parcelable extra, unless a save of the same
	 * name is already running. The cast needs cache to be an AudioCacheMap, as every value
	 * assigned to it here is.
	 */
	private void saveCache(String fileName)
	{
		if(fileName == null || fileName.length() <= 0 || cache == null)
			return;
		
		if(!fileName.equals(savingFileName))
		{
			final Intent saver = new Intent(this, com.dalvitix.dev21.urhoboaudiobible.AudioCacheSaver.class);
			saver.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saver.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME", fileName);
			// Set before startService so a repeat request for this name is skipped. A request for
			// another name replaces savingFileName, and the saver's reply for the earlier file
			// then no longer matches and is ignored.
			saving = true;
			savingFileName = fileName;
			startService(saver);
		}
	}
	
	@Override
	public final void setProgress(String uri, int progress)
	{
		if(cache != null)
			cache.setProgress(uri, progress);
	}

	@Override
	public final void setProgressState(String uri, int progress, CacheStatus status)
	{
		if(cache != null)
			cache.setProgressState(uri, progress, status);
	}

	@Override
	public final void setFilePath(String uri, String filePath)
	{
		if(cache != null)
			cache.setFilePath(uri, filePath);
	}

	@Override
	public final void setLoaded(String uri, boolean loaded)
	{
		if(cache != null)
			cache.setLoaded(uri, loaded);
	}

	/**
	 * Starts AudioCacheLoader for the named file; the loaded map arrives later through the loader
	 * receiver, which replaces cache and sets cacheFileName. A null or empty name, a null cache,
	 * or a name already loading is ignored.
	 */
	final void loadCache(String fileName)
	{
		if(fileName == null || fileName.length() <= 0 || cache == null)
			return;
		
		if(!fileName.equals(loadingFileName))
		{
			final Intent loader = new Intent(this, com.dalvitix.dev21.urhoboaudiobible.AudioCacheLoader.class);
			loader.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(loader);
			
			// A load started directly for the queued file fulfils that request, so it is dropped
			// here to keep the saver receiver from starting it again.
			if(fileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}

	/**
	 * Returns true when the file is already on disk and overwrite is false, or when FileDownloader
	 * has been started. Returns false for a null cache, an empty url or no network.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay)
	{
		// if url is cached, its file exists and overwrite is false, skip the download.
		if(cache == null)
			return false;

		if(url == null || url.length() <= 0)
			return false;

		boolean skipdownload = false;
		if(!overwrite && cache.isCached(url))
		{
			String filepath = cache.getFilePath(url);
			// An item marked cached whose file is gone falls through and is downloaded again.
			if(new File(filepath).exists())
			{
				skipdownload = true;
				cache.setStatus(url, CacheStatus.READY);
				final Intent alreadyInCache = new Intent();
				alreadyInCache.setAction("com.dalvitix.dev21.urhoboaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
				alreadyInCache.addCategory("android.intent.category.DEFAULT");
				alreadyInCache.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", url);
				alreadyInCache.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TO_PATH", filepath);
				alreadyInCache.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", autoplay);
				sendBroadcast(alreadyInCache);	
			}						
		}

		if(skipdownload)
			return true;
		
		// Checked only after the cache lookup, so a file already on disk is reported ready even
		// while offline.
		if(!NetworkUtil.isOnline(this))
			return false;
	
		cache.setStatus(url, CacheStatus.QUEUED);

		File cachedir = new File(cache.getCacheDirPath());
        if (!cachedir.exists())
        	cachedir.mkdirs();
        
        // The path is stored on the item before the downloader starts, so getFilePath reports the
        // target while the download runs.
        String filepath = cache.createFilePath(url);
		cache.setFilePath(url, filepath);
        
		final Intent downloader = new Intent(this, FileDownloader.class);
		downloader.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", url);
		downloader.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TO_PATH", cache.getFilePath(url));
		downloader.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ACCEPT_HEADER", "audio/*");
		downloader.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", autoplay);
		downloader.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.OVERWRITE", false);
		ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
		unacceptable_mime_types.add("text/html");
		downloader.putStringArrayListExtra("com.dalvitix.dev21.urhoboaudiobible.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
		
		startService(downloader);
        return true;
	}

	/**
	 * Sends a CANCEL intent to FileDownloader only when the item is DOWNLOADING; QUEUED items and
	 * every other status are left alone. No status is set here; the downloader receiver sets
	 * CANCELLED when FileDownloader broadcasts it.
	 */
	public final void cancelDownload(String uri)
	{
		if(cache == null)
			return;

		if(uri != null && uri.length() > 0)
		{
			CacheStatus status = cache.getStatus(uri);
			if(status != CacheStatus.QUEUED)
			{
				if(status == CacheStatus.DOWNLOADING)
				{
					final Intent cancel = new Intent("com.dalvitix.dev21.urhoboaudiobible.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
					cancel.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", uri);
					startService(cancel);
				}
			}
		}
	}

	/**
	 * Returns false when there is no cache, no uri, no network or the item is not cached.
	 * Otherwise it returns true, even when the item has no stored path and nothing changes.
	 */
	public final boolean deleteItem(String uri)
	{
		// Delete the file on disk!
		if(cache == null)
			return false;

		if(uri == null || uri.length() <= 0)
			return false;
		
		if(!NetworkUtil.isOnline(this))
			return false;

		if(!cache.isCached(uri))
			return false;
		
		String path = cache.getFilePath(uri);
		if(path == null || path.length() <= 0)
			return true;
		
		File file = new File(path);
		if(file.exists())
		{
			// An existing file goes to a FileDeleteTask, whose DeleteCallback gets this service,
			// the uri and the path; the item itself is not touched here.
			new FileDeleteTask(new DeleteCallback(this, uri, path)).execute(path);
		    return true;
		}
		else
		{
			// The file is already gone, so the item is marked unloaded and READY at once.
			cache.setLoaded(uri, false);
			cache.setStatus(uri, CacheStatus.READY);
		}
	    return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}
	
	/**
	 * Replaces a null or EMPTY cache, attaches its listener and registers each receiver once. The
	 * saving or loading state is cleared as the matching receiver is registered, so a stale name
	 * cannot block a request or match a reply.
	 */
	@Override
	public void onCreate()
	{
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		
		cache.setListener(new CacheEventListener(this));
		
		if(downloaderReceiver == null)
		{
			final IntentFilter downloaderFilter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory("android.intent.category.DEFAULT");
			
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if(downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, downloaderFilter);
		}
		
		if(saverReceiver == null)
		{
			final IntentFilter saverFilter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory("android.intent.category.DEFAULT");
			
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if(saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, saverFilter);
				saving = false;
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			final IntentFilter loaderFilter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory("android.intent.category.DEFAULT");
			
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}

	}

	/**
	 * From TIRAMISU on, the receivers are registered as not exported, so broadcasts from other
	 * apps are not delivered to them; earlier versions use plain registration.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Unregisters the receivers and clears their state, then saves the cache under cacheFileName
	 * before dropping it. The save must come before cache is set to null, since saveCache returns
	 * early without a cache. The saver's reply is no longer received by this instance.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		saveCache(cacheFileName);
		if(cache != null)
			cache.setListener(null);
		cache = null;
	}

	/**
	 * SAVE_CACHE and LOAD_CACHE fall back to a default file name when none is given. LOAD_CACHE
	 * calls loadCache directly, so unlike requestLoad it does not save the current cache first.
	 * START and SET_ITEM do nothing. START_NOT_STICKY keeps the system from recreating the service
	 * after killing it unless start intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		final String action = intent.getAction();
		if(action.equals("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if(action.equals("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
				fileName = "com.dalvitix.dev21.urhoboaudiobible_cache.dat";
			saveCache(fileName);
		}
		else if(action.equals("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
				fileName = "com.dalvitix.dev21.urhoboaudiobible_cache.dat";
			loadCache(fileName);
		}
		else if(action.equals("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if(action.equals("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD"))
		{
			final String url = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.dalvitix.dev21.urhoboaudiobible.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
			download(url, overwrite, autoplay);
		}
		else if(action.equals("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE"))
		{
			final String uri = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI");
			deleteItem(uri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// by default this will call onReBind
	    return true;
	}

	@Override
	public void setListener(CacheListener mCacheListener)
	{
		listener = mCacheListener;
	}

	/**
	 * Error broadcast with an empty FILE extra, for failures with no file name or message.
	 */
	final void broadcastError()
	{
		final Intent error = new Intent();
		error.setAction("com.dalvitix.dev21.urhoboaudiobible.AudioCache.broadcast.ERROR");
		error.addCategory("android.intent.category.DEFAULT");
		error.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILE", "");
		sendBroadcast(error);
	}

	/**
	 * Same ERROR action as broadcastError, with the given text in the FILE extra; the downloader
	 * receiver passes the downloader's error message here.
	 */
	final void broadcastFileError(String fileName)
	{
		final Intent error = new Intent();
		error.setAction("com.dalvitix.dev21.urhoboaudiobible.AudioCache.broadcast.ERROR");
		error.addCategory("android.intent.category.DEFAULT");
		error.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILE", fileName);
		sendBroadcast(error);
	}
	
	final void broadcastLoaded(String fileName)
	{
		final Intent loadedintent = new Intent();
		loadedintent.setAction("com.dalvitix.dev21.urhoboaudiobible.AudioCache.broadcast.LOADED");
		loadedintent.addCategory("android.intent.category.DEFAULT");
		loadedintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME", fileName);
		sendBroadcast(loadedintent);
	}
	
	final void broadcastDeleted(String url, String filepath)
	{
		final Intent deleted = new Intent();
		deleted.setAction("com.dalvitix.dev21.urhoboaudiobible.AudioCache.broadcast.DELETED");
		deleted.addCategory("android.intent.category.DEFAULT");
		deleted.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", url);
		deleted.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TO_PATH", filepath);
		sendBroadcast(deleted);
	}

	final void broadcastDownloaded(String url, String filepath, boolean autoplay)
	{
		final Intent downloaded = new Intent();
		downloaded.setAction("com.dalvitix.dev21.urhoboaudiobible.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory("android.intent.category.DEFAULT");
		downloaded.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", url);
		downloaded.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TO_PATH", filepath);
		downloaded.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", autoplay);
		sendBroadcast(downloaded);
	}

	final void broadcastSaved(String fileName)
	{
		final Intent savedintent = new Intent();
		savedintent.setAction("com.dalvitix.dev21.urhoboaudiobible.AudioCache.broadcast.SAVED");
		savedintent.addCategory("android.intent.category.DEFAULT");
		savedintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME", fileName);
		sendBroadcast(savedintent);
	}
	
	final void broadcastDownloading(String url, String filepath)
	{
		final Intent downloading = new Intent();
		downloading.setAction("com.dalvitix.dev21.urhoboaudiobible.AudioCache.broadcast.DOWNLOADING");
		downloading.addCategory("android.intent.category.DEFAULT");
		downloading.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", url);
		downloading.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TO_PATH", filepath);
		sendBroadcast(downloading);
	}

	/**
	 * Sent for both cancelled loads and cancelled saves, with the file name as the only payload.
	 */
	final void broadcastCancelled(String fileName)
	{
		final Intent cancelled = new Intent();
		cancelled.setAction("com.dalvitix.dev21.urhoboaudiobible.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory("android.intent.category.DEFAULT");
		cancelled.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME", fileName);
		sendBroadcast(cancelled);
	}

	final void broadcastErrorMessage(String file, String errorMessage)
	{
		final Intent error = new Intent();
		error.setAction("com.dalvitix.dev21.urhoboaudiobible.AudioCache.broadcast.ERROR");
		error.addCategory("android.intent.category.DEFAULT");
		error.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE", errorMessage);
		error.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILE", file);
		sendBroadcast(error);
	}
	
	/**
	 * The status goes out as its enum name, so a receiver can rebuild it with CacheStatus.valueOf.
	 */
	final void broadcastStatusChange(String uri, CacheStatus newstatus)
	{
		final Intent statuschange = new Intent();
		statuschange.setAction("com.dalvitix.dev21.urhoboaudiobible.AudioCache.broadcast.STATUS_CHANGE");
		statuschange.addCategory("android.intent.category.DEFAULT");
		statuschange.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATUS", newstatus.name());
		statuschange.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILE", uri);
		sendBroadcast(statuschange);
	}
}
