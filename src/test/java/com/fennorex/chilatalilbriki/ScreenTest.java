/*
 * Shared helpers start a screen, wait for its rows, lay it out at fixed pixel sizes and read back
 * the toolbar, row titles and controls; the two tests apply them to one screen each. feed() builds
 * the RSS bytes that a LocalServer on port 8765 answers in the expandable test. start() only waits
 * for rows, while open() also waits for the player's playlist. row() and shownRows() lay the
 * screen out again themselves, so they can be called after any change.
 */
package com.fennorex.chilatalilbriki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 2: each screen starts and shows its title, its rows in order and the music controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Base of every enclosure URL built by feed(); 8765 is also the port the expandable test's
	 * LocalServer listens on.
	 */
	static final String FEED = "http://podcast.chilatalilbriki.example:8765";

	/** An RSS 2.0 feed with one enclosed episode per title. */
	static byte[] feed(String... titles) {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Feed</title>");
		for (String title : titles) {
			// Titles are appended as they are, so they must not contain XML markup characters. In
			// the enclosure file name spaces become underscores: "Episode One" gives FEED +
			// "/Episode_One.mp3".
			rss.append("<item><title>").append(title).append("</title><description>About ").append(title)
					.append("</description><enclosure url=\"").append(FEED).append('/').append(title.replace(' ', '_'))
					.append(".mp3\" type=\"audio/mpeg\" length=\"1\"/></item>");
		}
		return rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Starts the screen as the launcher does and waits until its list has rows. */
	static <A extends Activity> ActivityController<A> start(Device device, Class<A> screen) throws Exception {
		// Built without an intent, unlike ScreenStart; a list that stays empty fails the test with
		// "no rows".
		ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
		final RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
		assertTrue("no rows", device.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0));
		return controller;
	}

	/** Starts the screen, waits for its rows and the bound player's playlist, and lays it out. */
	static Activity open(Device device, Class<? extends Activity> screen) throws Exception {
		Activity activity = start(device, screen).get();
		// Polled until the AudioService reports a playlist, so callers of open can read player
		// state right away.
		assertTrue(device.until(() -> device.service(AudioService.class).getPlaylist() != null));
		layout(activity);
		return activity;
	}

	/** Lays the screen out on a 720 x 1280 display. */
	static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
	}

	/** Row i's view, after a layout. */
	static View row(Activity activity, int i) {
		// The layout is needed because findViewHolderForAdapterPosition finds only laid-out rows.
		// A row below the 1280 pixels gives null, and .itemView then throws.
		layout(activity);
		return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
	}

	/** The titles shown in the list's row views. */
	static List<String> shownRows(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// A height of 2560, twice the usual, lets every row of these short lists be laid out as a
		// child. RecyclerView creates children only for rows that fit, and getChildCount counts
		// just those.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 2560);
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Checks the toolbar title and the exact row titles in order, no more and no fewer. It then
	 * checks that seven controls are shown; a hidden one fails with its entry name, e.g. "seekbar
	 * hidden". The time labels and pause are not checked.
	 */
	static void assertScreen(Activity activity, String title, String... rows) {
		assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(Arrays.asList(rows), shownRows(activity));
		for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.track_title,
				R.id.indicator_shuffle, R.id.indicator_repeat}) {
			assertTrue(activity.getResources().getResourceEntryName(id) + " hidden", activity.findViewById(id).isShown());
		}
	}

	@Test
	public void fixedPlaylistScreen() throws Exception {
		Device device = new Device();
		// No server is started, so all four rows must be available without any network request.
		ActivityController<Audio95337> screen = start(device, Audio95337.class);
		assertScreen(screen.get(), "Day and Night", "Morning", "Evening", "Night", "Chilatalilbriki Radio");
		screen.pause().stop().destroy();
	}

	@Test
	public void expandablePlaylistScreen() throws Exception {
		Device device = new Device();
		// The server stays up until the screen is destroyed and device.pump() has run.
		try (LocalServer server = new LocalServer(8765)) {
			server.route("/feed.rss", "application/rss+xml", feed("Episode One", "Episode Two"));
			ActivityController<Audio95338> screen = start(device, Audio95338.class);
			// The feed's two episodes come first, followed by two rows that are not in the feed.
			assertScreen(screen.get(), "Podcast and Radio", "Episode One", "Episode Two", "Chilatalilbriki Radio", "Intro");
			screen.pause().stop().destroy();
			device.pump();
		}
	}
}
