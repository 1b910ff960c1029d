package com.fennorex.chilatalilbriki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast v1 status from {@code <stream base>/7.html}: a body of seven
 * comma-separated fields (current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate, song title). A failure is reported with the stream uri as the message and a
 * code: -1 connection or read failure, -2 HTTP status other than 200, -3 a body that does not parse.
 */
final class RemoteTrackInfoTask extends InfoLoadTask<String> {

	interface Listener {
		void onMetadata(ShoutcastMetadata m);
		void onError(String message, int code);
	}

	private static final int TIMEOUT_MS = 10000;
	/**
	 * The size check runs before each read, so the body can run up to one 4096-byte buffer past
	 * this cap.
	 */
	private static final int MAX_BODY = 16384;
	/**
	 * Takes the charset parameter of Content-Type, quoted or not. Without one, UTF-8 is used.
	 */
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)");

	private final Listener listener;
	private String streamUri;

	RemoteTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	Object load(String uri) {
		streamUri = uri;
		String body;
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uri);
			// Only protocol, host and port of the stream uri are kept; its path and query are
			// dropped. A port of -1 means the protocol's default.
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) status.openConnection();
			// Shoutcast v1 sends the status page only to browsers; other agents get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -2;
			}
			body = read(connection.getInputStream(), charset(connection.getContentType()));
		} catch (IOException | RuntimeException e) {
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		ShoutcastMetadata metadata = parse(body);
		return metadata != null ? metadata : (Object) (-3);
	}

	@Override
	void deliver(Object result) {
		if (result instanceof ShoutcastMetadata) {
			listener.onMetadata((ShoutcastMetadata) result);
		} else {
			// Any result that is neither metadata nor an Integer is reported as -1.
			listener.onError(streamUri, result instanceof Integer ? (Integer) result : -1);
		}
	}

	private static String charset(String contentType) {
		Matcher m = CHARSET.matcher(contentType != null ? contentType : "");
		return m.find() ? m.group(1) : "UTF-8";
	}

	private static String read(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while (out.size() < MAX_BODY && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString(charset);
		} finally {
			in.close();
		}
	}

	/** The seven fields of a 7.html body, or null when it does not have them. */
	private static ShoutcastMetadata parse(String body) {
		// Tags are stripped because the seven fields come wrapped in HTML.
		String text = body.replaceAll("<[^>]*>", "").trim();
		// The song title is last and may itself hold commas.
		String[] f = text.split(",", 7);
		// Fewer than six commas means no parse. For example, "12,1,40,100,9,128,Artist - Song,
		// Part 2" gives the title "Artist - Song, Part 2".
		if (f.length < 7) {
			return null;
		}
		try {
			return new ShoutcastMetadata(number(f[0]), number(f[1]), number(f[2]), number(f[3]),
					number(f[4]), number(f[5]), entities(f[6].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int number(String field) {
		return Integer.parseInt(field.trim());
	}

	private static String entities(String s) {
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}
}
