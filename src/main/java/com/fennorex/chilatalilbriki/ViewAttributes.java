package com.fennorex.chilatalilbriki;

/** The attribute sets that the app's custom views read. */
final class ViewAttributes {
	private ViewAttributes() {
	}

	static final class Styleable {
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;

		private Styleable() {
		}
	}
}
