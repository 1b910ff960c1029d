/*
 * Handles each intent on the IntentService worker thread as one request. The request's extras are
 * checked, the source track is located, the track is copied into the shared folder and entered in
 * the media store, and the new uri is then set as the default sound. Every early return except a
 * null intent broadcasts ERROR once with a message from string resources. Only a run that reaches
 * the end broadcasts RINGTONE_SET.
 */
package com.fennorex.chilatalilbriki;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset under the
 * playlist folder, or a downloaded file) into the shared Ringtones, Notifications or Alarms folder
 * (through the media store from Android 10), adds it to the media store marked as that kind, sets
 * it through RingtoneManager, and broadcasts RINGTONE_SET (extra RINGTONE_TYPE) or ERROR (extra
 * ERROR_MESSAGE, plus RINGTONE_TYPE).
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.fennorex.chilatalilbriki.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// The default of -1 maps to no directory, so a missing type is reported as a bad request,
		// and the error broadcast carries -1.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		String directory = directory(type);
		if (item == null || item.uri == null || directory == null) {
			error(type, R.string.set_sound_error_request);
			return;
		}

		File source = null;
		if (!item.isAsset()) {
			// A downloadable item is read from the cache file that AudioCacheMap names from its
			// uri. Any other non-asset item takes its uri as a file path, and that path must be an
			// existing regular file.
			source = new File(item.isDownloadable() ? new AudioCacheMap().createFileName(item.uri) : item.uri);
			if (!source.isFile()) {
				error(type, R.string.set_sound_error_not_downloaded);
				return;
			}
		}

		// Example: a uri of "sounds/bell.ogg" gives "bell.ogg". When there is no segment, the
		// source file's name is used, or else the whole uri.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			name = source != null ? source.getName() : item.uri;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
		// Exactly one of the three flags is true, because directory already rejected any other
		// type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri soundUri = null;
		// An asset path is folder + "/" + uri when a folder is given, for example
		// "tones/bell.ogg". The input stream is closed by the try-with-resources block.
		try (InputStream in = source != null ? new FileInputStream(source)
				: getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)) {
			if (Build.VERSION.SDK_INT >= 29) {
				// Scoped storage: the media store makes the file in the shared folder and the track
				// is written through it. A sound set before under this name is replaced.
				forget(resolver, collection, MediaStore.MediaColumns.RELATIVE_PATH + " IN (?,?) AND "
						+ MediaStore.MediaColumns.DISPLAY_NAME + "=?", directory, directory + "/", name);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				soundUri = resolver.insert(collection, values);
				if (soundUri != null) {
					// When openOutputStream returns null, copy throws an IOException, and the
					// catch below removes the row that was just inserted.
					copy(in, resolver.openOutputStream(soundUri));
				}
			} else {
				// Before Android 10 the file is written first and the row then points at its path.
				// An older row with the same path is deleted first, so the path keeps one entry.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				File target = new File(dir, name);
				// A folder that already exists is fine. If the folder cannot be made, opening the
				// output stream throws, and a copy error is reported.
				dir.mkdirs();
				copy(in, new FileOutputStream(target));
				String path = target.getAbsolutePath();
				forget(resolver, collection, MediaStore.MediaColumns.DATA + "=?", path);
				values.put(MediaStore.MediaColumns.DATA, path);
				soundUri = resolver.insert(collection, values);
			}
		} catch (IOException | RuntimeException e) {
			// A row already inserted is deleted so that no entry is left pointing at a partial
			// file.
			if (soundUri != null) {
				forget(resolver, soundUri, null);
			}
			// An IOException from the copy and a RuntimeException from the media store are
			// reported with different messages.
			error(type, e instanceof IOException
					? R.string.set_sound_error_copy : R.string.set_sound_error_media_store);
			return;
		}
		// Insert can return null without throwing, and no sound exists to set in that case.
		if (soundUri == null) {
			error(type, R.string.set_sound_error_media_store);
			return;
		}

		try {
			// Throws SecurityException when the app may not change system settings; the copied
			// sound stays in the media store.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		} catch (SecurityException e) {
			error(type, R.string.set_sound_error_permission);
			return;
		}
		Intent done = new Intent(ACTION_RINGTONE_SET);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(done);
	}

	private void error(int type, int messageId) {
		Intent failed = new Intent(ACTION_ERROR);
		failed.addCategory(Intent.CATEGORY_DEFAULT);
		failed.putExtra(EXTRA_ERROR_MESSAGE, getString(messageId));
		failed.putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(failed);
	}

	/**
	 * Deletes the rows of a media store collection that match where (or the one row uri when where
	 * is null); a row that is not there or not this app's is left alone.
	 */
	private static void forget(ContentResolver resolver, Uri uri, String where, String... args) {
		// Any RuntimeException from the query or the deletes is ignored, so a failed cleanup never
		// stops the request.
		try {
			if (where == null) {
				resolver.delete(uri, null, null);
				return;
			}
			Cursor rows = resolver.query(uri, new String[] { BaseColumns._ID }, where, args, null);
			if (rows != null) {
				try {
					while (rows.moveToNext()) {
						// Each matching row is deleted through its own uri, built from its _ID.
						resolver.delete(ContentUris.withAppendedId(uri, rows.getLong(0)), null, null);
					}
				} finally {
					rows.close();
				}
			}
		} catch (RuntimeException ignored) {
			// nothing to replace
		}
	}

	/**
	 * Any type other than ringtone, notification or alarm gives null, which onHandleIntent treats
	 * as a bad request.
	 */
	private static String directory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/** Copies in to out and closes out. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		// A null stream is turned into an IOException, so it is reported as a copy error.
		if (out == null) {
			throw new IOException("no output stream");
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Only out is closed here; the caller owns in and closes it.
			out.close();
		}
	}

	private static String mimeType(String name) {
		// The text after the last dot is lower-cased, so "Bell.OGG" gives "ogg" and audio/ogg. A
		// name with no dot is matched whole, and anything unrecognised falls back to audio/mpeg.
		switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)) {
			case "wav":
				return "audio/x-wav";
			case "ogg":
				return "audio/ogg";
			case "m4a":
			case "mp4":
				return "audio/mp4";
			case "aac":
				return "audio/aac";
			case "flac":
				return "audio/flac";
			case "amr":
				return "audio/amr";
			case "mid":
			case "midi":
				return "audio/midi";
			default:
				return "audio/mpeg";
		}
	}
}
