package com.dalvitix.dev21.urhoboaudiobible;

/** Passes the status changes of the service's map on as STATUS_CHANGE broadcasts. */
final class CacheEventListener implements CacheListener {
	private final AudioCacheService service;

	CacheEventListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
	}
}
