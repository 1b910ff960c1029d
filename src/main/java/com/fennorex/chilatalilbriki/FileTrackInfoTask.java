package com.fennorex.chilatalilbriki;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of a file track (a local path or file: uri, or an http(s)
 * url read over the network) with MediaMetadataRetriever.
 */
final class FileTrackInfoTask extends InfoLoadTask<String> {

	interface ResponseListener {
		void onGotMetadata(Metadata m);
		void onGotMetadataError();
	}

	private final ResponseListener listener;

	FileTrackInfoTask(ResponseListener listener) {
		this.listener = listener;
	}

	@Override
	Object load(String uri) {
		return read(uri);
	}

	@Override
	void deliver(Object result) {
		report(listener, result);
	}

	/** Shared with AssetInfoTask: source is a path, an http(s) url or an AssetFileDescriptor. */
	static Metadata read(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor afd = (AssetFileDescriptor) source;
				// Only the asset's slice of the shared descriptor is read, as given by its start
				// offset and length.
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} else {
				// A source that is neither a descriptor nor a String fails this cast. InfoLoadTask
				// delivers the ClassCastException, and report() turns it into an error.
				String uri = (String) source;
				if (uri.startsWith("http://") || uri.startsWith("https://")) {
					// Network sources use the overload that takes a header map. The map is empty.
					retriever.setDataSource(uri, new HashMap<String, String>());
				} else {
					retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
				}
			}
			Metadata metadata = new Metadata();
			metadata.title = text(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			metadata.artist = text(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = text(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = text(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (metadata.year.isEmpty()) {
				// DATE looks like "20080101T000000.000Z"; its first four digits are the year.
				String date = text(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
				// A date that doesn't start with four digits is kept whole.
				metadata.year = date.matches("\\d{4}.*") ? date.substring(0, 4) : date;
			}
			return metadata;
		} finally {
			try {
				// release() runs even when setDataSource threw. That exception still reaches the
				// caller.
				retriever.release();
			} catch (Exception ignored) {
				// nothing left to free
			}
		}
	}

	/** Shared with AssetInfoTask: a Metadata result goes to onGotMetadata, anything else is an error. */
	static void report(ResponseListener listener, Object result) {
		// Exceptions passed on by InfoLoadTask and null results both go to onGotMetadataError.
		if (result instanceof Metadata) {
			listener.onGotMetadata((Metadata) result);
		} else {
			listener.onGotMetadataError();
		}
	}

	private static String text(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value.trim() : "";
	}
}
