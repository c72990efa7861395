package com.dalvitix.dev21.urhoboaudiobible;

/** A map of cached tracks, keyed by the track's uri. */
public interface CacheStore {
	CacheItem getItem(String uri);

	boolean hasItem(String uri);

	/** The entry exists and its file was downloaded. */
	boolean isCached(String uri);

	CacheStatus getStatus(String uri);

	String getFilePath(String uri);

	String getFileName(String uri);

	/** The directory the cache files go in. */
	String getCacheDirPath();

	/** A new path in the cache directory for the uri; it is not stored. */
	String createFilePath(String uri);

	void setStatus(String uri, CacheStatus status);

	/** The saved playback position of the track. */
	void setProgress(String uri, int progress);

	void setProgressState(String uri, int progress, CacheStatus status);

	void setFilePath(String uri, String filePath);

	void setLoaded(String uri, boolean loaded);

	void setListener(CacheListener listener);
}
