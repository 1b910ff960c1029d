package com.fennorex.chilatalilbriki;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME (written by AudioCacheSaver) into a new AudioCacheMap and
 * broadcasts LOADED with FILENAME and AUDIO_CACHE. A missing file loads as an empty map (a first
 * run); a file that cannot be read or parsed is ERROR. A request still queued when the service is
 * destroyed is reported CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * These keys match AudioCacheSaver's, so both services read and write the same extras.
	 */
	private static final String EXTRA_FILENAME = "com.fennorex.chilatalilbriki.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.fennorex.chilatalilbriki.extra.AUDIO_CACHE";

	/**
	 * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		if (destroyed) {
			broadcast("CANCELLED", fileName, null);
			return;
		}
		// A missing or empty name is ERROR. The name is echoed as given, possibly null.
		if ((fileName == null) || (fileName.length() == 0)) {
			broadcast("ERROR", fileName, null);
			return;
		}
		AudioCacheMap cache;
		try {
			final InputStream in = openFileInput(fileName);
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			try {
				final byte[] buffer = new byte[8192];
				// Reads until end of stream; the whole file is held in memory before parsing.
				for (int n; (n = in.read(buffer)) >= 0; ) data.write(buffer, 0, n);
			} finally {
				in.close();
			}
			// Decoded as UTF-8, the encoding AudioCacheSaver writes.
			cache = AudioCacheMap.fromJson(new JSONObject(data.toString("UTF-8")));
		} catch (FileNotFoundException e) {
			cache = new AudioCacheMap(); // nothing saved yet
		} catch (IOException | JSONException e) {
			broadcast("ERROR", fileName, null);
			return;
		}
		broadcast("LOADED", fileName, cache);
	}

	private void broadcast(String name, String fileName, AudioCacheMap cache) {
		// For example, name LOADED gives
		// "com.fennorex.chilatalilbriki.AudioCacheLoader.broadcast.LOADED".
		final Intent intent = new Intent("com.fennorex.chilatalilbriki.AudioCacheLoader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Only LOADED carries a map.
		if (cache != null) intent.putExtra(EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(intent);
	}
}
