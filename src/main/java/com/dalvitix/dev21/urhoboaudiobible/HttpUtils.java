package com.dalvitix.dev21.urhoboaudiobible;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** HTTP helpers of FileDownloader. */
final class HttpUtils {
	private static final long PROGRESS_INTERVAL_MS = 500;

	private HttpUtils() {
	}

	/**
	 * Opens a GET connection with the optional Accept and User-Agent headers and the timeouts, and
	 * fails on an HTTP error status.
	 */
	static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		connection.setInstanceFollowRedirects(true);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			if (code == HttpURLConnection.HTTP_NOT_FOUND)
				throw new FileNotFoundException(url);
			throw new IOException("HTTP " + code + " " + url);
		}
		return connection;
	}

	/** The response's content type, without its parameters, is one of types (ignoring case). */
	static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		String type = connection.getContentType();
		if (type == null)
			return false;
		int semicolon = type.indexOf(';');
		if (semicolon >= 0)
			type = type.substring(0, semicolon);
		type = type.trim();
		for (String unacceptable : types) {
			if (type.equalsIgnoreCase(unacceptable))
				return true;
		}
		return false;
	}

	/**
	 * Copies the response body into file, reporting progress to listener. A cancel stops the copy
	 * and removes the partial file.
	 */
	static void saveToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
		long total = connection.getContentLength();
		long bytes = 0;
		long reported = 0;
		InputStream in = connection.getInputStream();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!listener.cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					long now = System.currentTimeMillis();
					if (now - reported >= PROGRESS_INTERVAL_MS) {
						reported = now;
						listener.onProgress(bytes, total);
					}
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
			connection.disconnect();
		}
		if (listener.cancelled)
			file.delete();
		else
			listener.onProgress(bytes, total);
	}
}
