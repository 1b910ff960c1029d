/*
 * Exercises the playlist service and Playlist itself. The service tests cover the screen's
 * start-up order of load, expand and save, how a saved file's age chooses between loading and
 * expanding, and cancelling. The Playlist tests cover next, previous, shuffle, feed expansion and
 * the JSON file. The service is driven by started-service intents whose actions and extras are
 * named by strings, and its broadcasts come back through listen as short names in heard.
 * heardAfter waits until heard equals an exact list, so each test fixes both which broadcasts
 * arrive and their order.
 */
package com.fennorex.chilatalilbriki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Issue 3: how the screens get their Playlist, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Prefix shared by the service's actions and broadcasts; listen strips it along with the
	 * following broadcast. part.
	 */
	static final String MANAGER = "com.fennorex.chilatalilbriki.Audio95338.PlaylistManager.";
	/**
	 * The file in app storage that the screen's service saves to, and that load reads.
	 */
	static final String FILE = "Audio95338_playlist.json";
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000.
	 */
	static final long DAY = 86400000L;

	/** Records the manager's broadcasts as "NAME" or "NAME:STATUS". */
	final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	void listen(Device device) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(MANAGER + "broadcast." + name);
		}
		// Broadcasts that carry the default category only match a filter that lists it as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		device.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.STATUS");
				// The added 10 skips "broadcast.", leaving the bare name, for example
				// ERROR:CANCELLED_EXPANDING when the status extra is set.
				heard.add(intent.getAction().substring(MANAGER.length() + 10) + (status == null ? "" : ":" + status));
			}
		}, filter);
	}

	boolean heardAfter(Device device, String... names) throws Exception {
		// Compares the whole list, so an extra, missing or reordered broadcast leaves the
		// condition false.
		return device.until(() -> heard.equals(Arrays.asList(names)));
	}

	static PlaylistStatus status(Device device) {
		return Audio95338_PlaylistManager.getStatus(device.app);
	}

	@Test
	public void expandableScreenExpandsSavesThenLoadsAndRefreshes() throws Exception {
		Device device = new Device();
		listen(device);
		try (LocalServer server = new LocalServer(8765)) {
			// Held in an AtomicReference so the handler serves whichever feed the test set last,
			// letting the feed change between the two screens.
			final AtomicReference<byte[]> feed = new AtomicReference<>(ScreenTest.feed("Episode One", "Episode Two"));
			server.route("/feed.rss", exchange -> respond(exchange, feed.get()));
			ActivityController<Audio95338> first = ScreenTest.start(device, Audio95338.class);
			// LOAD finds no file, so the screen asks for EXPAND, which saves what it built.
			assertTrue(heard.toString(), heardAfter(device, "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"));
			assertEquals(PlaylistStatus.SAVED, status(device));
			assertTrue(device.app.getFileStreamPath(FILE).exists());
			// Closing the screen is expected to save once more, hence the second PLAYLIST_SAVED.
			first.pause().stop().destroy();
			assertTrue(heard.toString(), heardAfter(device, "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED"));

			// The feed has changed, but a saved file younger than a day is loaded rather than expanded.
			heard.clear();
			feed.set(ScreenTest.feed("Episode Three"));
			ActivityController<Audio95338> second = ScreenTest.start(device, Audio95338.class);
			// The file is only moments old, so LOAD succeeds and the rows keep the first feed's
			// episodes, followed by the other sources' rows.
			assertTrue(heard.toString(), heardAfter(device, "PLAYLIST_LOADED", "PLAYLIST_SAVED"));
			assertEquals(Arrays.asList("Episode One", "Episode Two", "Chilatalilbriki Radio", "Intro"), ScreenTest.shownRows(second.get()));

			// Refresh expands again, with the spinner in the action bar until the result is in.
			heard.clear();
			// While the expansion runs, the refresh item carries an action view; it is expected to
			// be gone once PLAYLIST_EXPANDED and PLAYLIST_SAVED have arrived.
			assertTrue(shadowOf(second.get()).clickMenuItem(R.id.refresh));
			MenuItem refresh = ((Toolbar) second.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
			assertNotNull(MenuItemCompat.getActionView(refresh));
			assertTrue(heard.toString(), heardAfter(device, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"));
			assertNull(MenuItemCompat.getActionView(refresh));
			assertEquals(Arrays.asList("Episode Three", "Chilatalilbriki Radio", "Intro"), ScreenTest.shownRows(second.get()));
			second.pause().stop().destroy();
			device.pump();
		}
	}

	@Test
	public void savedFileIsLoadedOnlyWhenFresh() throws Exception {
		Device device = new Device();
		listen(device);
		// One asset track, saved straight to the file the service loads.
		Playlist saved = new Playlist.PlaylistExpander("Audio95338/x", "Saved")
				.withTracks(new String[] {"intro.wav"}, new String[] {"Intro"}, new String[] {""}, new String[] {"asset"}).build();
		new Playlist.PlaylistFile(saved).save(device.app, FILE);
		File file = device.app.getFileStreamPath(FILE);
		// Dates the file back a day plus one hour (3600000 ms), past the one-day default.
		assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 3600000L));
		// A day at most by default: this one is stale; a max age of 0 or less accepts any age.
		load(device, null);
		assertTrue(heard.toString(), heardAfter(device, "PLAYLIST_NOT_LOADED:STALE"));
		// The held playlist is cleared before the second LOAD, which must then produce one in the
		// same order as the saved playlist.
		Audio95338_PlaylistManager.setLoadedPlaylist(null);
		load(device, 0L);
		assertTrue(heard.toString(), heardAfter(device, "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED"));
		assertEquals(PlaylistStatus.FRESH, status(device));
		assertTrue(saved.hasSameOrder(Audio95338_PlaylistManager.getLoadedPlaylist()));
	}

	void load(Device device, Long maxAge) {
		Intent load = new Intent(MANAGER + "action.LOAD", null, device.app, Audio95338_PlaylistManager.class)
				.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.FILENAME", FILE);
		// The max age is put only when given, so null leaves the service's default in force.
		if (maxAge != null) {
			load.putExtra("com.fennorex.chilatalilbriki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge.longValue());
		}
		device.app.startService(load);
	}

	static void respond(HttpExchange exchange, byte[] body) throws IOException {
		// Sends a fixed length equal to the body before writing it; closing the stream ends the
		// exchange.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Test
	public void cancelStopsAnExpansion() throws Exception {
		Device device = new Device();
		listen(device);
		// asked tells the test that the feed request has reached the server; release holds the
		// answer, for up to 10 seconds, until CANCEL has been sent.
		final CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		final byte[] body = ScreenTest.feed("Episode One");
		try (LocalServer server = new LocalServer(8765)) {
			server.route("/feed.rss", exchange -> {
				asked.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				respond(exchange, body);
			});
			ActivityController<Audio95338> screen = Robolectric.buildActivity(Audio95338.class).setup();
			// Waiting for asked makes sure the expansion is stuck in its fetch, so CANCEL reaches
			// it while the status is EXPANDING.
			assertTrue(device.until(() -> asked.getCount() == 0));
			assertEquals(PlaylistStatus.EXPANDING, status(device));
			device.app.startService(new Intent(MANAGER + "action.CANCEL", null, device.app, Audio95338_PlaylistManager.class));
			device.pump();
			// Released only after CANCEL has been handled: the late feed must not lead to a saved
			// file or to any rows.
			release.countDown();
			assertTrue(heard.toString(), heardAfter(device, "PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:CANCELLED_EXPANDING"));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(device));
			assertFalse(device.app.getFileStreamPath(FILE).exists());
			assertEquals(0, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildCount());
			screen.pause().stop().destroy();
			device.pump();
		} finally {
			// Released again in case an assertion failed earlier, so the server's handler is not
			// left waiting out its 10 seconds.
			release.countDown();
		}
	}

	@Test
	public void cancelBeforeAQueuedExpansionIsReportedOnce() throws Exception {
		Device device = new Device();
		listen(device);
		// A playlist is already in memory. The CANCEL sent before EXPAND is expected to stop that
		// expansion and be reported only once, and the LOAD queued after it to answer
		// CANCELLED_LOADING.
		Audio95338_PlaylistManager.setLoadedPlaylist(tracks(2));
		device.app.startService(new Intent(MANAGER + "action.CANCEL", null, device.app, Audio95338_PlaylistManager.class));
		device.app.startService(new Intent(MANAGER + "action.EXPAND", null, device.app, Audio95338_PlaylistManager.class));
		load(device, 0L); // queued behind the expansion: its answer comes last
		assertTrue(heard.toString(), heardAfter(device, "ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_LOADING"));
	}

	static Playlist tracks(int n) {
		// Each track's uri also serves as its title and description (t0.wav, t1.wav and so on),
		// and every track is an asset.
		String[] uris = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			uris[i] = "t" + i + ".wav";
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander("id", "name").withTracks(uris, uris, uris, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = tracks(3);
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL)); // no current track: the first
		assertEquals(0, p.getCurrentIndex());
		// For each mode, starting from index 1, a track that ended repeats only under ONE_TRACK,
		// while a manual next always goes to index 2. At the last or first index, next and
		// previous wrap and return true only under ALL_TRACKS; otherwise they return false and
		// keep the index.
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			p.repeatMode = mode;
			boolean all = mode == Playlist.RepeatMode.ALL_TRACKS;
			p.setCurrentIndex(1);
			assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
			assertEquals(mode + " ended", mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 2, p.getCurrentIndex());
			p.setCurrentIndex(1);
			assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
			assertEquals(mode + " manual", 2, p.getCurrentIndex());
			assertEquals(mode + " at the end", all, p.next(Playlist.AdvanceReason.MANUAL));
			assertEquals(all ? 0 : 2, p.getCurrentIndex());
			p.setCurrentIndex(1);
			assertTrue(p.previous());
			assertEquals(0, p.getCurrentIndex());
			assertEquals(mode + " at the start", all, p.previous());
			assertEquals(all ? 2 : 0, p.getCurrentIndex());
		}
		// With 20 tracks and index 7, shuffling keeps the same current item object and draws an
		// order unlike the list's; switching back to SEQUENTIAL restores list order with no
		// further call.
		Playlist big = tracks(20);
		big.setCurrentIndex(7);
		AudioItem current = big.getCurrentItem();
		big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		big.shuffle();
		assertSame(current, big.getCurrentItem());
		assertFalse("a drawn play order is never the list's", big.hasSameOrder(tracks(20)));
		big.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		assertTrue("the list keeps its order", big.hasSameOrder(tracks(20)));
	}

	@Test
	public void expanderTakesEpisodesWithEnclosures() throws Exception {
		// The first item has both title and itunes:title, and the plain title is expected. The
		// second item has no enclosure and is dropped, and the third has its enclosure before its
		// title.
		String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Feed</title><item><title>One</title><itunes:title>Other</itunes:title><description>First</description>"
				+ "<enclosure url=\"http://h/1.mp3\"/></item><item><title>Text only</title></item>"
				+ "<item><enclosure url=\"http://h/2.mp3\"/><title>Two</title></item></channel></rss>";
		try (LocalServer server = new LocalServer(0)) {
			server.route("/feed", "application/rss+xml", rss.getBytes(StandardCharsets.UTF_8));
			// The podcast source expands in place into one FILE item per episode with an
			// enclosure, so three sources give four items and the stream stays last.
			Playlist p = new Playlist.PlaylistExpander("id", "name").withTracks(
					new String[] {"a.wav", server.url("/feed"), "http://r/live"}, new String[] {"A", "Feed", "Live"},
					new String[] {"", "", ""}, new String[] {"asset", "podcast", "stream"}).build();
			assertEquals(4, p.size());
			String[] expected = {"a.wav:A:ASSET", "http://h/1.mp3:One:FILE", "http://h/2.mp3:Two:FILE", "http://r/live:Live:STREAM"};
			for (int i = 0; i < 4; i++) {
				AudioItem item = p.getItem(i);
				assertEquals(expected[i], item.uri + ":" + item.title + ":" + item.type);
			}
			assertEquals("First", p.getItem(1).description);
			// A feed that cannot be fetched makes build return null.
			assertNull(new Playlist.PlaylistExpander("id", "name").withTracks(new String[] {server.url("/missing")},
					new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build());
		}
	}

	@Test
	public void playlistFileRoundTripAndCorruptFile() throws Exception {
		Context context = new Device().app;
		Playlist p = new Playlist.PlaylistExpander("Audio95338/x", "name").withTracks(
				new String[] {"a.wav", "http://h/1.mp3", "http://r/live"}, new String[] {"A", "One", "Live"},
				new String[] {"da", "d1", "dl"}, new String[] {"asset", "file", "stream"}).build();
		// The current index, the repeat mode and an artist set after build must all survive the
		// save.
		p.setCurrentIndex(1);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.getItem(1).artist = "Artist";
		new Playlist.PlaylistFile(p).save(context, "p.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, "p.json");
		assertFalse(file.hasFailed());
		// load takes timestamp from the file's modification time.
		assertEquals(context.getFileStreamPath("p.json").lastModified(), file.timestamp);
		Playlist back = file.readPlaylist(context);
		assertTrue(back.hasSameOrder(p));
		assertTrue(back.matches(p));
		assertEquals("Audio95338/x", back.folder);
		assertEquals(1, back.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
		assertEquals("One|d1|Artist|FILE", back.getItem(1).title + "|" + back.getItem(1).description + "|"
				+ back.getItem(1).artist + "|" + back.getItem(1).type);
		assertEquals(PlayerType.STREAM, back.getItem(2).type);

		try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			// A truncated JSON array: load must mark the file as failed, and readPlaylist then
			// returns null.
			out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
		bad.load(context, "bad.json");
		assertTrue(bad.hasFailed());
		assertNull(bad.readPlaylist(context));
	}
}
