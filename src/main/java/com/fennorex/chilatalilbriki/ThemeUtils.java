package com.fennorex.chilatalilbriki;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Reads colours from themes and works out readable colours on them. */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id a theme attribute of the context's theme points at, or 0 when it has none. */
	static int getAttrResourceId(Context context, int attr) {
		// The array holds one attribute, so index 0 below is that attribute.
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int id = a.getResourceId(0, 0);
		// Read the value before recycle: the array goes back to the framework and must not be used
		// after.
		a.recycle();
		return id;
	}

	/** The colorPrimary of a theme style (0 when the style does not set it). */
	static int getThemeBackground(Context context, int themeResId) {
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** A translucent white for a dark colour, a translucent black for a light one. */
	static int contrastColor(int color) {
		// Weighted RGB brightness in 0..1; alpha is ignored. Pure red gives 0.299, so it counts as
		// dark and gets white.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		// Alpha 0xDF is 223 of 255, about 87% opaque.
		return luminance < 0.5 ? 0xDFFFFFFF : 0xDF000000;
	}

	/** The foreground colour blended halfway toward the background, for inactive views. */
	static int mutedColor(int background, int foreground) {
		// Each channel is the integer mean, rounded down: 255 and 0 give 127.
		return Color.argb((Color.alpha(background) + Color.alpha(foreground)) / 2,
				(Color.red(background) + Color.red(foreground)) / 2,
				(Color.green(background) + Color.green(foreground)) / 2,
				(Color.blue(background) + Color.blue(foreground)) / 2);
	}

	/** The colour a theme attribute of the context's theme holds (0 when it has none). */
	static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
