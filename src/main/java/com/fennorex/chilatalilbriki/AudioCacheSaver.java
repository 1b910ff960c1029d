package com.fennorex.chilatalilbriki;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE as JSON to the app's private file FILENAME, then
 * broadcasts SAVED, or ERROR, with FILENAME. A request still queued when the service is destroyed
 * is not written: it is reported CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.fennorex.chilatalilbriki.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.fennorex.chilatalilbriki.extra.AUDIO_CACHE";

	/**
	 * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheSaver() { super("AudioCacheSaver"); }

	@Override public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		if (destroyed) {
			broadcast("CANCELLED", fileName);
			return;
		}
		final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		if ((fileName == null) || (fileName.length() == 0) || (cache == null)) {
			broadcast("ERROR", fileName);
			return;
		}
		try {
			// The JSON is built before the file is opened, so a JSONException leaves any existing
			// file as it was.
			final byte[] data = cache.toJson().toString().getBytes(StandardCharsets.UTF_8);
			// MODE_PRIVATE replaces the file's earlier contents.
			final OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			broadcast("SAVED", fileName);
		} catch (IOException | JSONException e) {
			broadcast("ERROR", fileName);
		}
	}

	private void broadcast(String name, String fileName) {
		// The action name follows the same pattern as AudioCacheLoader's, with AudioCacheSaver in
		// place of AudioCacheLoader.
		final Intent intent = new Intent("com.fennorex.chilatalilbriki.AudioCacheSaver.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}
}
