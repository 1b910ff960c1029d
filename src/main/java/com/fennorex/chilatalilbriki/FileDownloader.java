package com.fennorex.chilatalilbriki;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports by broadcast: DOWNLOADING when
 * the transfer starts, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Every broadcast
 * carries FROM_URI, TO_PATH and AUTOPLAY. The data goes to TO_PATH + ".part" and is renamed to
 * TO_PATH once complete, so a file at TO_PATH is always whole. The CANCEL action is handled at
 * once on the main thread; the running transfer sees it between two reads.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.fennorex.chilatalilbriki.FileDownloader.action.CANCEL";
	/**
	 * Broadcast actions are this prefix plus DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
	 */
	private static final String BROADCAST = "com.fennorex.chilatalilbriki.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.fennorex.chilatalilbriki.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.fennorex.chilatalilbriki.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.fennorex.chilatalilbriki.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "com.fennorex.chilatalilbriki.extra.AUTOPLAY";
	private static final String EXTRA_OVERWRITE = "com.fennorex.chilatalilbriki.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fennorex.chilatalilbriki.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.fennorex.chilatalilbriki.extra.ERROR_MESSAGE";
	/**
	 * After five redirects open() returns the sixth response as it is. If that response is a 3xx,
	 * onHandleIntent reports it as an HTTP error.
	 */
	private static final int MAX_REDIRECTS = 5;

	/** The uri the user asked to cancel; set on the main thread, read by the worker. */
	private volatile String cancelledUri;

	public FileDownloader() { super("FileDownloader"); }

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// The flag is raised now; the CANCEL intent is still queued so that, once the transfers
		// before it are done, onHandleIntent lowers the flag again and the service can stop.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
		// Passing CANCEL on as well is what queues it behind the downloads sent before it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		// With no intent there is no uri to report, so nothing is broadcast.
		if (intent == null) return;
		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// every download queued before this cancel has ended: a flag left up would cancel a later one
			if ((fromUri != null) && fromUri.equals(cancelledUri)) cancelledUri = null;
			return;
		}
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		// The ERROR broadcast still carries whichever of uri and path was given, possibly null.
		if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0)) {
			broadcast("ERROR", fromUri, toPath, autoPlay, getString(R.string.download_missing_address));
			return;
		}
		final File target = new File(toPath);
		if (target.exists() && ! intent.getBooleanExtra(EXTRA_OVERWRITE, false)) { // already whole on disk
			// Without OVERWRITE an existing target gets DOWNLOADED with no DOWNLOADING before it.
			broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
			return;
		}
		// This is sent before connecting, so the connect and redirect time is spent in
		// DOWNLOADING.
		broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null);

		// The .part file keeps a half-written file off TO_PATH. Once writing has begun, every
		// failure below deletes it.
		final File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = open(fromUri, intent.getStringExtra(EXTRA_ACCEPT_HEADER));
			final int code = connection.getResponseCode();
			// Only 200 is accepted. A 206, or a 3xx left over after MAX_REDIRECTS, ends here as
			// ERROR with the code.
			if (code != HttpURLConnection.HTTP_OK) {
				broadcast("ERROR", fromUri, toPath, autoPlay, getString(R.string.download_http_error, code, fromUri));
				return;
			}
			final String mimeType = mimeType(connection.getContentType());
			// Entries are trimmed and compared without case. An absent Content-Type gives "",
			// which matches only a blank entry.
			final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (refused != null) {
				for (String type : refused) {
					if ((type != null) && type.trim().equalsIgnoreCase(mimeType)) {
						broadcast("ERROR", fromUri, toPath, autoPlay, getString(R.string.download_refused_type, mimeType, fromUri));
						return;
					}
				}
			}
			final File folder = target.getParentFile();
			// A folder that can't be made shows up as the FileNotFoundException of the
			// FileOutputStream below, which is caught as IOException.
			if (folder != null) folder.mkdirs();
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				// Data is copied in 16 KB reads.
				final byte[] buffer = new byte[16 * 1024];
				int n;
				while (true) {
					// The flag is checked before each read, so a cancel takes effect within one 16
					// KB read. If the server stalls, that can take up to one 30 s read timeout.
					if (fromUri.equals(cancelledUri)) {
						cancelled = true;
						break;
					}
					if ((n = in.read(buffer)) < 0) break;
					out.write(buffer, 0, n);
				}
			} finally {
				// An exception from either close goes to the IOException handler, which deletes
				// the part file.
				out.close();
				in.close();
			}
			if (cancelled) {
				// A cancelled transfer leaves nothing new on disk, and an older file at TO_PATH is
				// kept.
				part.delete();
				broadcast("CANCELLED", fromUri, toPath, autoPlay, null);
				return;
			}
			if (target.exists()) target.delete(); // OVERWRITE: the new file replaces the old one
			// When the rename fails, the part file is dropped. With OVERWRITE, the old target is
			// already gone at that point.
			if (! part.renameTo(target)) {
				part.delete();
				broadcast("ERROR", fromUri, toPath, autoPlay, getString(R.string.download_write_error, toPath));
				return;
			}
			broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
		} catch (IOException e) {
			part.delete();
			// String.valueOf turns a null exception message into "null" instead of throwing.
			broadcast("ERROR", fromUri, toPath, autoPlay, getString(R.string.download_failed, fromUri, String.valueOf(e.getMessage())));
		} finally {
			// This also runs on the early returns above, such as a non-200 code or a refused type.
			if (connection != null) connection.disconnect();
		}
	}

	// Opens the uri, following redirects, also between http and https (HttpURLConnection only
	// follows those that keep the protocol).
	private static HttpURLConnection open(String uri, String accept) throws IOException {
		// A malformed uri throws MalformedURLException, an IOException, so it ends as an ERROR
		// broadcast.
		URL url = new URL(uri);
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The limits are 15 s to connect and 30 s per read, and they apply to every hop.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if ((accept != null) && (accept.length() > 0)) connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			final String location = connection.getHeaderField("Location");
			// Returned as is: any non-3xx code, 304 Not Modified, a 3xx without Location, or the
			// response reached after five redirects.
			if ((code < 300) || (code > 308) || (code == 304) || (location == null) || (redirects >= MAX_REDIRECTS)) return connection;
			connection.disconnect();
			// Location may be relative, so it is resolved against the url of the current hop.
			url = new URL(url, location);
		}
	}

	// "text/html; charset=UTF-8" -> "text/html"
	private static String mimeType(String contentType) {
		if (contentType == null) return "";
		final int semicolon = contentType.indexOf(';');
		// Locale.US keeps the lower-casing independent of the device language; under Turkish
		// rules, for example, "I" becomes a dotless i.
		return ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
	}

	private void broadcast(String name, String fromUri, String toPath, boolean autoPlay, String errorMessage) {
		final Intent intent = new Intent(BROADCAST + name);
		// A receiver's intent filter matches only if it lists every category the intent carries,
		// so receivers must declare CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		if (errorMessage != null) intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
}
