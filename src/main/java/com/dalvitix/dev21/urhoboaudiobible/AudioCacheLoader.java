package com.dalvitix.dev21.urhoboaudiobible;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the map from the app-private file FILENAME and answers LOADED with it as AUDIO_CACHE, or
 * ERROR when it cannot. A file that does not exist yet gives LOADED with an empty map, so the
 * service adopts the file name and saves to it later.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME");
		AudioCacheMap cache = null;
		if (fileName != null && fileName.length() > 0) {
			File file = getFileStreamPath(fileName);
			if (!file.exists()) {
				cache = new AudioCacheMap();
			} else {
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
					try {
						cache = AudioCacheMap.readFrom(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		Intent broadcast = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME", fileName);
		if (cache != null)
			broadcast.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcast);
	}
}
