/*
 * Saves a parcelled cache map to a private file on IntentService's worker thread, one intent at a
 * time, then broadcasts an action ending in SAVED or ERROR with the file name attached.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and answers SAVED, or ERROR when
 * it cannot.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME");
		AudioCacheMap cache = intent.<AudioCacheMap>getParcelableExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUDIO_CACHE");
		// Stays ERROR for a missing or empty name, a null map, or any IOException while opening,
		// writing or closing.
		String result = "ERROR";
		if (fileName != null && fileName.length() > 0 && cache != null) {
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
				try {
					cache.writeTo(out);
				} finally {
					// Closing flushes the buffer, so a failed close also reaches the catch and
					// yields ERROR.
					out.close();
				}
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent even when null, so receivers can match the reply to their request.
		broadcast.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
