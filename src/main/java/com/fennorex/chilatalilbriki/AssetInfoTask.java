package com.fennorex.chilatalilbriki;

import android.content.res.AssetFileDescriptor;

/** Reads title, artist, album and year of an asset track; closes the descriptor when done. */
final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {

	private final FileTrackInfoTask.ResponseListener listener;

	AssetInfoTask(FileTrackInfoTask.ResponseListener listener) {
		this.listener = listener;
	}

	@Override
	Object load(AssetFileDescriptor afd) {
		// The descriptor is closed even when reading throws.
		try {
			return FileTrackInfoTask.read(afd);
		} finally {
			try {
				afd.close();
			} catch (Exception ignored) {
				// the metadata is read already
			}
		}
	}

	@Override
	void deliver(Object result) {
		// Gets whatever load returned, including when it came from a failed read.
		FileTrackInfoTask.report(listener, result);
	}
}
