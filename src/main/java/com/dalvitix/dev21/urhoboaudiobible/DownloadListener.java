package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Follows one transfer of FileDownloader: passes its progress on as broadcasts, and carries the
 * cancel flag that HttpUtils.saveToFile checks.
 */
final class DownloadListener {
	private final FileDownloader service;
	private final String fromUri;
	/** Set from the main thread; the copy loop stops when it sees it. */
	volatile boolean cancelled;

	DownloadListener(FileDownloader service, String fromUri) {
		this.service = service;
		this.fromUri = fromUri;
	}

	void onProgress(long bytes, long total) {
		service.broadcastProgress(fromUri, bytes, total);
	}
}
