package com.dalvitix.dev21.urhoboaudiobible;

/**
 * State of one cache entry: download results from FileDownloader, and play-state indicators the
 * list screens set for the track being played. The name travels in STATUS_CHANGE broadcasts.
 */
public enum CacheStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
}
