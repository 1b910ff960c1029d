package com.fennorex.chilatalilbriki;

import android.content.Context;

/** The app's theme and name. */
final class AppTheme {
	private AppTheme() {
	}

	/** The resource id of the app's theme. */
	static int getDefault(Context context) {
		// The context is unused; the theme is always AppTheme.
		return R.style.AppTheme;
	}

	/** The app's name as shown with the given theme (the name does not change with the theme). */
	static String getAppName(Context context, int theme) {
		return context.getString(R.string.app_name);
	}
}
