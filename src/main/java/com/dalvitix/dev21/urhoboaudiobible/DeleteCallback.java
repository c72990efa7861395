/*
 * Turns the result of deleting one cache entry's file into cache updates and broadcasts; uri names
 * the entry, path is the deleted file.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/** Applies the result of deleting the file of a cache entry. */
final class DeleteCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onDeleteResult(boolean deleted) {
		// On success the entry stays in the cache, reset to READY and not loaded; on failure the
		// entry is left unchanged.
		if (deleted) {
			service.setLoaded(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorMessage(path, service.getString(R.string.unable_to_delete_file));
		}
	}
}
