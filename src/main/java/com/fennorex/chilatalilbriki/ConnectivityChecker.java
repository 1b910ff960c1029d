package com.fennorex.chilatalilbriki;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks that need no Context argument: the application context comes from
 * android.app.ActivityThread.currentApplication() (hidden API, reached by reflection).
 */
public final class ConnectivityChecker {

	private ConnectivityChecker() { }

	/** True when the active network is connected (false when it cannot be known). */
	public static boolean isConnected() {
		final NetworkInfo info = activeNetwork();
		return (info != null) && info.isConnected();
	}

	/** True when the external storage (where the audio cache lives) is mounted read-write. */
	public static boolean isAvailable() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

	/** True when the active network is a connected Wi-Fi network. */
	public static boolean isWifi() {
		final NetworkInfo info = activeNetwork();
		// A Wi-Fi network that is still connecting counts as false.
		return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	private static NetworkInfo activeNetwork() {
		final Context context = application();
		// With no application context, or when reflection failed, this reports no network instead
		// of throwing, so callers see false.
		if (context == null) return null;
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (manager != null) ? manager.getActiveNetworkInfo() : null;
	}

	private static Context application() {
		try {
			// currentApplication is static, so it is invoked on null. Any reflection failure is
			// caught and turned into null.
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
