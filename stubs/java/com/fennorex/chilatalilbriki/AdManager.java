/*
 * Stand-in for the app's ad service, which is not part of this build: it shows no ads.
 * The screens call it where the real service would set up and refresh their ad banner.
 */
package com.fennorex.chilatalilbriki;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
	private AdManager() {
	}

	/** Shows no ad: the ad slot is left empty and hidden. */
	static void setUpAds(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	/** There is no ad to refresh. */
	static void refreshAds() {
	}
}
