package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** The network and storage checks of the download cache. */
final class NetworkUtil {
	private NetworkUtil() {
	}

	/** A network connection is up. */
	static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** The cache directory can be read, so a downloaded file there still counts as loaded. */
	static boolean canKeepCached() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** The cache directory can be written, so queued downloads may start. */
	static boolean canDownload() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
