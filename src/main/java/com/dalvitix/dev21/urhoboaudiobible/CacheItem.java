package com.dalvitix.dev21.urhoboaudiobible;

/** One entry of the cache. Only AudioCacheMap changes it. */
public class CacheItem {
	private static final CacheItem EMPTY = new CacheItem("");

	final String uri;
	String filePath = "";
	CacheStatus status = CacheStatus.NONE;
	int progress;
	boolean loaded;

	CacheItem(String uri) {
		this.uri = uri;
	}

	/** The value for "no entry". */
	public static CacheItem empty() {
		return EMPTY;
	}

	/** The file was downloaded. */
	public boolean isLoaded() {
		return loaded;
	}

	public CacheStatus getStatus() {
		return status;
	}
}
