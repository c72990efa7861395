package com.dalvitix.dev21.urhoboaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A download service with support for background operation, cancellations, progress reporting, and error handling.
 */
public class FileDownloader extends IntentService {	
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	DownloadListener downloadListener;
	
	
    ///////////////////////////////////////////////////////////////////////////
    // Local Broadcast Action Constants
    ///////////////////////////////////////////////////////////////////////////

    /**
     * A broadcast action sent whenever a download starts.
     * Two extras are expected:
     * 	{@link #EXTRA_FROM_URI} - The original url.
     * 	{@link #EXTRA_TO_PATH} - The filename the file is saved to.
     */
    private static final String BROADCAST_DOWNLOADING = "com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.DOWNLOADING";
    /**
     * A broadcast action sent whenever a download finished sucessfully.
     * Three extras are expected:
     * 	{@link #EXTRA_FROM_URI} - The original url.
     * 	{@link #EXTRA_TO_PATH} - The filename of the saved file.
     * 	{@link #EXTRA_AUTOPLAY} - The autoplay flag passed in with the request.
     */
    private static final String BROADCAST_DOWNLOADED = "com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.DOWNLOADED";
    /**
     * A broadcast action sent whenever a download was cancelled.
     * One extra is expected:
     * 	{@link #EXTRA_FROM_URI} - The original url.
     */
    private static final String BROADCAST_CANCELLED = "com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.CANCELLED";
    /**
     * A broadcast action sent whenever a download failed.
     * Two extras are expected:
     * 	{@link #EXTRA_FROM_URI} - The original url.
     * 	{@link #EXTRA_ERROR_MESSAGE} - A text message describing the exception. 
     */
    private static final String BROADCAST_ERROR = "com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.ERROR";
    /**
     * A broadcast action sent whenever a download's status was updated.
     * Three extras are expected:
     * 	{@link #EXTRA_FROM_URI} - The original url.
     * 	{@link #EXTRA_PROGRESS_BYTES} - The current total downloaded bytes.
     * 	{@link #EXTRA_TOTAL_BYTES} - The total file size.
     */
    private static final String BROADCAST_PROGRESS = "com.dalvitix.dev21.urhoboaudiobible.FileDownloader.broadcast.PROGRESS";
    
    private static final String ACTION_CANCEL = "com.dalvitix.dev21.urhoboaudiobible.FileDownloader.action.CANCEL";

	/**
	 * Extra used to pass in a url. A url is a uniform resource locator, a combination of protocol, host, port, and path either relative to the base of the host
	 * or a fully qualified url.
	 */
	public static final String EXTRA_FROM_URI = "com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI";
	/**
	 * Extra used to pass in an "accept" header.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.dalvitix.dev21.urhoboaudiobible.extra.ACCEPT_HEADER";
	/**
	 * Extra used to pass in a path. A path is a filename or directory. If a filename is specified, the download is saved under that name. If a
	 * directory is specified, a filename will be guessed from the <code>FROM_URI</code>.
	 */
	public static final String EXTRA_TO_PATH = "com.dalvitix.dev21.urhoboaudiobible.extra.TO_PATH";
	/**
	 * Extra used to pass in an overwrite flag, which if specified as false will cause the saved file to be un-touched if it exists. By default, overwrite should be true and
	 * the file should be over-writable.
	 */
	public static final String EXTRA_OVERWRITE = "com.dalvitix.dev21.urhoboaudiobible.extra.OVERWRITE";
	/**
	 * Extra used to pass in an error message describing what happened when the operation failed.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE";

	/**
	 * Extra used to pass in a list of unacceptable mime types. This is a series of types that if encountered as the "content-type" header from the server, will NOT download the
	 * file and will instead broadcast an error with a <code>FileNotFoundException</code>.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvitix.dev21.urhoboaudiobible.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Extra used to pass the total size of the file in a {@link #BROADCAST_PROGRESS} broadcast.
	 */
	public static final String EXTRA_TOTAL_BYTES = "com.dalvitix.dev21.urhoboaudiobible.extra.TOTAL_BYTES";

	/**
	 * Extra used to pass the number of bytes that have been downloaded as of the last broadcast of {@link #BROADCAST_PROGRESS}.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.dalvitix.dev21.urhoboaudiobible.extra.PROGRESS_BYTES";
	
	/**
	 * Extra used to pass whether or not the downloaded audio should play automatically.
	 */
	public static final String EXTRA_AUTOPLAY = "com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY";


	public FileDownloader() {
		// The name given to IntentService names its worker thread.
		super("FileDownloader");
	}

	/**
	 * Downloads the file specified by fromUri and places it in toPath. If toPath is a directory, a filename will be guessed from fromUri.
	 * 
	 * @param fromUri The source url.
	 * @param toPath The destination filename or directory.
	 * @param accept The optional HTTP "Accept" header.
	 * @param unacceptable Content types that cause the download to fail.
	 * @param overwrite Should the function overwrite the local filename if it exists.
	 * @return The saved file, or null if the download failed.
	 */
	private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptable, boolean overwrite) {
		// Make sure our parameters are valid.
		if (fromUri == null || toPath == null) return null;

		File file = new File(toPath);
		// For a directory, the file name is guessed from the url; a null guess throws
		// IllegalArgumentException, which the IOException handler below does not catch.
		if (file.isDirectory()) {
			// If we specified a directory, we should guess the filename.
			String guessedName = URLUtil.guessFileName(fromUri, null, null);
			if (guessedName == null) throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			file = new File(file, guessedName);
		}
		
		// When overwrite is false and the file exists, no network request is made. The existing
		// file is returned and reported as downloaded.
		if (!overwrite && file.exists()) return file;
		
		// The Wi-Fi lock keeps Wi-Fi on during the transfer. Because it is not reference-counted,
		// one release frees it however many times it was acquired.
		WifiManager.WifiLock wakelock = ((WifiManager)this.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			// Acquiring the lock may be unsupported; ignore that failure.
			if (wakelock != null) {
				wakelock.setReferenceCounted(false);
				try {
					wakelock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			
			// Broadcast BROADCAST_DOWNLOADING
			String to = file.getAbsolutePath();
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_DOWNLOADING);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FROM_URI, fromUri);
			broadcast.putExtra(EXTRA_TO_PATH, to);
			sendBroadcast(broadcast);

			// Setup a callback to provide progress updates.
			downloadListener = new DownloadListener(this, fromUri);
			if (fromUri == null) throw new IllegalArgumentException("spec cannot be null");
			
			HttpURLConnection connection = HttpUtils.openConnection(fromUri, accept, null, 30000, 60000);
			if (connection != null) {
				// Check the received content type.
				if (unacceptable != null && HttpUtils.isUnacceptableContentType(connection, unacceptable)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}

				HttpUtils.saveToFile(connection, file, downloadListener);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// If we encountered any network error, broadcast BROADCAST_ERROR and return. Note that the file may still exist at to_path.
			broadcastError(fromUri, e.getMessage());
			return null;
		} finally {
			// Runs on every exit path, including the early error return, so the lock is never left
			// held.
			if (wakelock != null && wakelock.isHeld()) wakelock.release();
		}
		
		return file;
	}

	private void broadcastCancelled(String fromUri) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String errorMsg) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
		sendBroadcast(broadcast);
	}

	/*
	 * Helper to broadcast a progress message.
	 */
	final void broadcastProgress(String fromUri, long progress, long total)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		if (downloadListener != null) downloadListener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was already handled in onStartCommand; there is nothing to download.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		// A cancel of the previous download does not carry over to this one.
		cancelled = false;
		// Get intent extras.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptExtra = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File file = downloadFile(fromUri, toPath, acceptExtra, unacceptable, overwrite);
		
		// Checked before the file result, so a cancelled download reports CANCELLED rather than
		// DOWNLOADED, even if a file was returned.
		if (cancelled) {
			broadcastCancelled(fromUri);
			return;
		}
		
		if (file != null) {
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			
            String fromUri = this.fromUri;
    		String savedPath = file.getAbsolutePath();
    		
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, savedPath);
            broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
    		sendBroadcast(broadcast);
		}
	}

	/*
	Handles ACTION_CANCEL by setting the cancelled flag and broadcasting BROADCAST_CANCELLED. Downloads still queued go on.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (action != null && action.equals(ACTION_CANCEL)) {
    			String cancelFrom = intent.getStringExtra(EXTRA_FROM_URI);
    			// && binds tighter than ||. A missing url cancels whatever is current; otherwise
    			// it must be non-empty and equal the current fromUri. An empty string cancels
    			// nothing.
    			if (cancelFrom == null || cancelFrom.length() > 0 && cancelFrom.equals(fromUri)) {
    				cancelled = true;
    				if (downloadListener != null) downloadListener.cancelled = true;
    				broadcastCancelled(fromUri);
    			}
    		}
    	}
    	
		// Every intent, a cancel included, is still handed to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
