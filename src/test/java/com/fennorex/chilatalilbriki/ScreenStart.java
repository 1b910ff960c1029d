/*
 * Opens one app screen in Robolectric the way the launcher would and reports on it. The screen's
 * simple class name is matched against the app's launcher activities. The match is built with that
 * launcher intent and brought to resumed, and the test waits for its row list before laying the
 * window out at a fixed pixel size. The printed report and the picture both read that one layout,
 * so the layout must come first.
 */
package com.fennorex.chilatalilbriki;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: opens the screen named by -Dscreen through its launcher entry in the manifest, brings it
 * to resumed, prints what it shows and writes target/screens/SCREEN.png. Run by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenStart {
	@Test
	public void start() throws Exception {
		Device device = new Device();
		// Without the property the run opens Audio95337; -Dscreen=Audio95338 would open that
		// screen instead.
		String screen = System.getProperty("screen", "Audio95337");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(device.app.getPackageName());
		String className = null;
		// Every launcher activity of the package is checked. The leading dot keeps a class such as
		// XAudio95337 from matching, and if several match, the last one listed wins.
		for (ResolveInfo info : device.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (info.activityInfo.name.endsWith("." + screen)) {
				className = info.activityInfo.name;
			}
		}
		assertTrue("no launcher entry for " + screen, className != null);
		launcher.setClassName(device.app, className);
		// setup() runs create, start, post-create, resume and visible, so the screen is resumed
		// before any view is read.
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), launcher).setup();
		final Activity activity = controller.get();
		final RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		// An empty list does not fail this run: listed only decides whether rows are printed, so a
		// screen whose feed cannot be reached still gets its picture.
		boolean listed = device.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
		// 720 x 1280 pixels is the configured w360dp-h640dp at xhdpi, where density 2 gives 360 x
		// 2 and 640 x 2.
		activity.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		activity.getWindow().getDecorView().layout(0, 0, 720, 1280);

		System.out.println("screen   : " + className);
		System.out.println("title    : " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		if (!listed) {
			System.out.println("rows     : none (is the stubs/ server running for its feed?)");
		}
		for (int i = 0; listed && i < rows.getAdapter().getItemCount(); i++) {
			AudioItem item = (AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(i);
			System.out.println("row " + i + "    : " + item.title + " | " + item.description);
		}
		// Only controls that exist and are shown, with the view and its ancestors visible, are
		// named by resource entry name, e.g. "prev play next".
		int[] controls = {R.id.track_title, R.id.time_current, R.id.seekbar, R.id.time_total, R.id.indicator_shuffle,
				R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
		StringBuilder shown = new StringBuilder();
		for (int id : controls) {
			View view = activity.findViewById(id);
			if (view != null && view.isShown()) {
				shown.append(activity.getResources().getResourceEntryName(id)).append(' ');
			}
		}
		System.out.println("controls : " + shown.toString().trim());
		System.out.println("track    : " + ((TextView) activity.findViewById(R.id.track_title)).getText());

		View root = activity.getWindow().getDecorView();
		// The size comes from the decor view after the layout above; without it the width and
		// height would be 0 and createBitmap would throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screens/" + screen + ".png");
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture  : " + png.getAbsolutePath());
		controller.pause().stop().destroy();
	}
}
