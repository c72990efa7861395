package com.dalvitix.dev21.urhoboaudiobible;

/** Told about every status change of a cache entry. */
public interface CacheListener {
	void onStatusChanged(String uri, CacheStatus status);
}
