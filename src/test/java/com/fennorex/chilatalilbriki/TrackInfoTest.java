package com.fennorex.chilatalilbriki;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The row menu's Track info: a stream's 7.html status, asset tags, a remembered failure, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog's texts join their lines with the platform separator, so the expected strings use
	 * it too.
	 */
	private static final String NL = System.getProperty("line.separator");
	private static final String RADIO = "Chilatalilbriki Radio";
	private final Device device = new Device();
	private final AtomicInteger fetches = new AtomicInteger();
	/** The 7.html body the radio host answers with; null answers 404. */
	private final AtomicReference<String> status = new AtomicReference<>();

	/** Stands in for the radio host (7.html, counting fetches) and the podcast host (a one-episode feed). */
	private LocalServer hosts(CountDownLatch release) throws Exception {
		// Audio95338 lists this episode, then the stream, then the intro.
		String feed = "<rss version=\"2.0\"><channel><title>P</title><item><title>Episode 1</title>"
				+ "<enclosure url=\"http://podcast.chilatalilbriki.example:8765/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
		return new LocalServer(8765).route("/feed.rss", "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8))
				.route("/7.html", exchange -> {
					fetches.incrementAndGet();
					try {
						// A latch at 0 answers at once; at 1, the answer is held until it is
						// released or 10 s pass. This runs on a server thread, not the main
						// looper.
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException ignored) {
						// answer now
					}
					String body = status.get();
					byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
					// Length -1 sends a 404 with no body; 200 sends the body's exact length.
					exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(bytes);
					}
				});
	}

	private <T extends Activity> T open(Class<T> screen) throws Exception {
		T activity = Robolectric.buildActivity(screen).setup().get();
		RecyclerView rows = activity.findViewById(R.id.recycler);
		assertTrue("rows listed", device.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0));
		return activity;
	}

	/** Chooses "Track info" (group 6) in the row's menu; the progress dialog (3) shows. */
	private static void trackInfo(Activity activity, int row) {
		// The item's id carries the row index.
		RoboMenuItem item = new RoboMenuItem(row);
		// Group 6 is what selects Track info; any other group does not open it.
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/** The info dialog when it is the latest one shown, else null. */
	private static Dialog infoDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the info dialog has title_text, which tells it apart from the progress dialog.
		return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null ? d : null;
	}

	/** Pumps until the info dialog shows; the progress dialog is gone (Robolectric's removeDialog only forgets it). */
	private Dialog awaitInfo(Activity activity) throws Exception {
		assertTrue("info dialog", device.until(() -> infoDialog() != null));
		// getDialogById(3) null proves the screen removed the progress dialog, not only hid it.
		assertNull("progress dialog removed", shadowOf(activity).getDialogById(3));
		return infoDialog();
	}

	/** A view's text when it shows, else null. */
	private static String text(Dialog d, int id) {
		TextView view = d.findViewById(id);
		// GONE and INVISIBLE both give null, so assertNull checks that a field is hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void streamShowsSongTitleAndListenersAndKeepsThemOverRotation() throws Exception {
		// Fields in order: 12 current, 1 online, 40 peak, 500 max, 9 unique, 128 kbps, and
		// everything after the sixth comma is the song title, commas kept and &amp; read as &.
		status.set("<html><body>12,1,40,500,9,128,Night Owl, part 2 &amp; more</body></html>");
		try (LocalServer server = hosts(new CountDownLatch(0))) {
			ActivityController<Audio95337> controller = Robolectric.buildActivity(Audio95337.class).setup();
			trackInfo(controller.get(), 3);
			Dialog info = awaitInfo(controller.get());
			assertEquals(RADIO + NL + NL + "Night Owl, part 2 & more", text(info, R.id.title_text));
			String shoutcast = "The stream is online" + NL + "Current listeners: 12 (9 unique)" + NL
					+ "Peak listeners: 40" + NL + "Max listeners: 500" + NL + "128 kbps";
			assertEquals(shoutcast, text(info, R.id.shoutcast_text));
			assertNull("a stream has no artist", text(info, R.id.artist_text));
			assertEquals("Our live radio stream", text(info, R.id.description_text));

			// Rotation: the platform shows managed dialog 2 again after the restore (Robolectric's
			// activity shadow keeps no managed dialogs, so the test does what the platform does).
			info.findViewById(R.id.scrollview).setScrollY(7);
			controller.recreate();
			controller.get().showDialog(2);
			Dialog again = infoDialog();
			View scroll = again.findViewById(R.id.scrollview);
			// At most 120 tall, the scroll view is shorter than its text, so layout can keep a
			// scroll of 7 instead of clamping it to 0.
			again.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.AT_MOST));
			again.getWindow().getDecorView().layout(0, 0, 480, 120);
			device.pump();
			assertNotSame(info, again);
			assertEquals(RADIO + NL + NL + "Night Owl, part 2 & more", text(again, R.id.title_text));
			assertEquals(shoutcast, text(again, R.id.shoutcast_text));
			assertEquals(7, scroll.getScrollY());
			// Still one fetch: the recreated screen shows the status it already had, without
			// asking the host again.
			assertEquals(1, fetches.get());
		}
	}

	@Test
	public void assetTagsShowArtistAlbumAndYear() throws Exception {
		// Robolectric does not parse media files: the tags are registered for the asset's data
		// source, which the retriever keys by the descriptor's start offset here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String folder = "Audio95337/playlist_529691_550641_95337/";
		AssetFileDescriptor morning = device.app.getAssets().openFd(folder + "morning.wav");
		// Built from the same start offset and length the screen gets when it opens the asset, so
		// the registered tags are found.
		DataSource source = DataSource.toDataSource(morning.getFileDescriptor(), morning.getStartOffset(), morning.getLength());
		morning.close();
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Morning Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Fennorex");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Day Tones");
		// Only the year shows, so "19990704T000000.000Z" gives "1999".
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "19990704T000000.000Z");
		AssetFileDescriptor evening = device.app.getAssets().openFd(folder + "evening.wav");
		// Reading evening.wav throws, which drives the failing case at row 1.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(evening.getFileDescriptor(),
				evening.getStartOffset(), evening.getLength()), new IllegalArgumentException("unreadable"));
		evening.close();

		Audio95337 activity = open(Audio95337.class);
		trackInfo(activity, 0);
		Dialog info = awaitInfo(activity);
		assertEquals("Morning Tone", text(info, R.id.title_text));
		assertEquals("Fennorex", text(info, R.id.artist_text));
		assertEquals("Day Tones", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertNull("an asset has no stream status", text(info, R.id.shoutcast_text));
		assertEquals("A bright tone to start the day", text(info, R.id.description_text));

		// On Audio95337 a tag read that fails just takes the progress dialog away.
		info.dismiss();
		trackInfo(activity, 1);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Wait for the progress dialog to go; the latest dialog is still that one, so no info
		// dialog followed.
		assertTrue(device.until(() -> shadowOf(activity).getDialogById(3) == null));
		assertTrue("no info dialog", ShadowDialog.getLatestDialog() == progress);
	}

	@Test
	public void assetInfoAskedForBeforeARotationShowsOnceTheScreenIsBack() throws Exception {
		try (LocalServer server = hosts(new CountDownLatch(0))) {
			ActivityController<Audio95338> controller = Robolectric.buildActivity(Audio95338.class).setup();
			// Three rows means the feed is in; row 2 is the intro asset.
			assertTrue(device.until(() -> ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildCount() == 3));
			trackInfo(controller.get(), 2);
			// Rotated while the progress dialog shows: the platform shows it again after the restore,
			// before the new screen has its playlist back.
			controller.recreate();
			// The new instance is asked for dialog 3 before its playlist is back, and must still
			// end with the intro's info.
			controller.get().showDialog(3);
			assertEquals("Intro", text(awaitInfo(controller.get()), R.id.title_text));
		}
	}

	@Test
	public void failedStatusIsRememberedAndTheNextRequestSkipsTheFetch() throws Exception {
		try (LocalServer server = hosts(new CountDownLatch(0))) {
			Audio95338 activity = open(Audio95338.class); // rows: the episode, the stream, the intro
			// A 404 (-2) shows the info dialog with empty metadata and is not remembered.
			trackInfo(activity, 1);
			Dialog info = awaitInfo(activity);
			assertEquals(RADIO, text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
			info.dismiss();
			trackInfo(activity, 1);
			assertEquals(RADIO, text(awaitInfo(activity), R.id.title_text));
			// Both requests fetched, so a 404 is not remembered.
			assertEquals(2, fetches.get());

			// A body that does not parse (-3) is remembered: the next request does not fetch.
			status.set("<html><body>no status here</body></html>");
			// Dismisses the dialog shown above before asking again.
			infoDialog().dismiss();
			trackInfo(activity, 1);
			assertEquals(RADIO, text(awaitInfo(activity), R.id.title_text));
			assertEquals(3, fetches.get());
			// The stream URL is what is remembered as failed.
			assertEquals("http://radio.chilatalilbriki.example:8765/live", activity.mLastBad7Html);
			// A body that would parse; the fetch count below shows it is never asked for.
			status.set("3,1,3,100,3,64,Never Fetched");
			infoDialog().dismiss();
			trackInfo(activity, 1);
			Dialog skipped = awaitInfo(activity);
			assertEquals(RADIO, text(skipped, R.id.title_text));
			assertNull(text(skipped, R.id.shoutcast_text));
			assertEquals(3, fetches.get());
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
		status.set("5,1,5,100,5,64,Too Late");
		CountDownLatch release = new CountDownLatch(1);
		try (LocalServer server = hosts(release)) {
			Audio95337 activity = open(Audio95337.class);
			trackInfo(activity, 3);
			// Taken now, before cancelling, so the same task can be checked afterwards.
			AsyncTask<?, ?, ?> task = activity.infoLoadTask;
			// Cancel only once the host holds the request, so the fetch is still under way.
			assertTrue(device.until(() -> fetches.get() == 1));
			ShadowDialog.getLatestDialog().cancel();
			device.pump();
			assertTrue(task.isCancelled());
			assertNull(shadowOf(activity).getDialogById(3));

			release.countDown(); // the late answer is dropped
			// The task still runs to FINISHED once released, but shows nothing.
			assertTrue(device.until(() -> task.getStatus() == AsyncTask.Status.FINISHED));
			assertNull("no info dialog", infoDialog());
		}
	}
}
