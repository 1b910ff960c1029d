package com.fennorex.chilatalilbriki;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's screens: sets up the layout and its toolbar, the Up button when the screen
 * has a parent, and tells the screen the toolbar's colours once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private Toolbar toolbar;

	/** Sets the screen's layout (calls one of the setContentView methods). */
	protected abstract void setContentView();

	/** Whether the screen shows one item of a list (no such screen in this app). */
	protected abstract boolean isDetailActivity();

	/** Whether the status bar takes a darker shade of the toolbar colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Whether the layout's toolbar is used as the action bar. */
	protected abstract boolean isToolbarEnabled();

	/** The kind of screen, for usage statistics (none are collected in this build). */
	protected abstract String getActivityTypeForAnalytics();

	/** Class names of the screens that can be this screen's parent. */
	public abstract String[] getParentClassNamesArray();

	/** Whether one of the parent screens exists, so that Up can go back to it. */
	protected abstract boolean isParentReachable();

	/**
	 * Called once the screen is built with the toolbar's colours.
	 *
	 * @param toolbarBackground the toolbar background colour, or -1 when it has none
	 * @param primaryText       the toolbar title colour, or -1 when unknown
	 */
	protected void onToolbarSwatchReady(int toolbarBackground, int primaryText) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar is looked up, or findViewById finds nothing.
		setContentView();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// With no toolbar in the layout, or when it is not enabled, the theme's own action bar (if
		// any) is kept.
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		// Up is shown only when there is an action bar and a parent screen is reachable.
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 stands for "no colour". An opaque white background (0xFFFFFFFF) is the same int, so
		// it also counts as none.
		int background = -1;
		if (toolbar != null) {
			Drawable drawable = toolbar.getBackground();
			// Only a plain colour background gives a colour. Any other drawable leaves -1.
			if (drawable instanceof ColorDrawable) {
				background = ((ColorDrawable) drawable).getColor();
			}
		}
		if (background != -1 && getHandleCustomWindowColor()) {
			// Black and the toolbar colour go to ThemeUtils.mutedColor. The result becomes the
			// status bar colour.
			getWindow().setStatusBarColor(ThemeUtils.mutedColor(0xFF000000, background));
		}
		// Runs after onCreate, so the layout and action bar are set. It is called even when the
		// background is -1.
		onToolbarSwatchReady(background, getToolbarTextColor());
	}

	/** Shows the title (a string resource) in the toolbar. */
	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
		// When the toolbar is the action bar, setTitle already shows the title. Otherwise the
		// toolbar is told directly.
		if (toolbar != null && getSupportActionBar() == null) {
			toolbar.setTitle(titleId);
		}
	}

	/**
	 * Finishes a screen's options menu: its icons take the toolbar's title colour.
	 *
	 * @param inflater the inflater the screen used
	 * @param menu     the menu the screen filled
	 * @param hidden   true to show no menu
	 * @return true to display the menu
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
		int color = getToolbarTextColor();
		if (color != -1) {
			for (int i = 0; i < menu.size(); i++) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					// mutate keeps the filter off other drawables loaded from the same icon
					// resource.
					icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		// Icons are tinted even when the menu is hidden.
		return !hidden;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes this screen, so it returns to whatever screen lies below it rather than
			// starting a parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The colour of the toolbar's title, or of its theme's primary text; -1 when unknown. */
	private int getToolbarTextColor() {
		if (toolbar == null) {
			return -1;
		}
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			// The title view is found by its text. The first TextView child whose text equals the
			// title wins.
			if (child instanceof TextView && ((TextView) child).getText().toString().equals(String.valueOf(toolbar.getTitle()))) {
				return ((TextView) child).getCurrentTextColor();
			}
		}
		// Fallback: textColorPrimary of the toolbar's theme, or -1 when unset. The array is
		// recycled and must not be used afterwards.
		TypedArray a = toolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}

	/** Finds out whether a screen has a parent screen in this app. */
	static class ParentChecker {
		/**
		 * @param activity the screen
		 * @param flavor   the navigation style; each style looks for the parent the same way
		 * @return true when one of the screen's parent names is another screen of this app
		 */
		boolean isReachable(AndromoActivity activity, String flavor) {
			String[] names = activity.getParentClassNamesArray();
			if (names == null) {
				return false;
			}
			for (String name : names) {
				// The screen's own class never counts as its parent.
				if (name == null || name.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					Class<?> c = Class.forName(name);
					if (Activity.class.isAssignableFrom(c)) {
						// This throws NameNotFoundException for a class not declared as an
						// activity of the app, so only declared screens count.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, c), 0);
						return true;
					}
				} catch (ClassNotFoundException | PackageManager.NameNotFoundException ignored) {
				}
			}
			return false;
		}
	}
}
