/*
 * Drives AudioCacheService against a local HTTP server, first through started-service commands and
 * direct calls, then through the Audio95338 screen's row context menu. JUnit builds a new instance
 * for each test, so each test gets its own Device, broadcast list and fetch counter. The receiver
 * records every cache broadcast, and tests read status straight from the service object that
 * Device hands to binds and commands. Device.pump and until deliver queued intents and run the
 * main looper between steps. Servers close in try-with-resources, so port 8765 is free again for
 * the next test that binds it.
 */
package com.fennorex.chilatalilbriki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fennorex.chilatalilbriki.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService with its downloader, deleter, saver and loader; then Audio95338 downloading a row (issues 8 and 14). */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Every action and extra name the test builds is this prefix plus a suffix, such as
	 * "AudioCache.broadcast.ERROR" or "extra.FILENAME".
	 */
	private static final String P = "com.fennorex.chilatalilbriki.";
	/**
	 * 40000 zero bytes: the downloaded file's length is checked against this, and slowly sends it
	 * as 40 writes of 1000 bytes.
	 */
	private static final byte[] AUDIO = new byte[40000];

	private final Device device = new Device();
	/**
	 * The instance Device creates for AudioCacheService when this field is set; Device.service
	 * returns this same object on later calls for that class.
	 */
	private final AudioCacheService cache = device.service(AudioCacheService.class);
	/**
	 * Broadcasts in arrival order; seen(name) returns the oldest match, so tests clear the list
	 * before waiting on an action that was already sent once.
	 */
	private final List<Intent> seen = new ArrayList<>();
	/**
	 * The server's worker threads count the requests while the test thread reads them, hence the
	 * atomic counter.
	 */
	private final AtomicInteger fetched = new AtomicInteger(); // requests for /a.wav

	{
		// This initializer runs for each test instance, so the receiver is registered before any
		// test body starts.
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		// A filter rejects an intent that carries a category the filter does not list, so
		// broadcasts that carry the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// It is registered on the application, not on a screen, so it keeps recording after the
		// screens are destroyed.
		device.app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { seen.add(intent); }
		}, filter);
	}

	/**
	 * Returns the first recorded intent with that broadcast action, or null when none has arrived.
	 */
	private Intent seen(String name) {
		for (Intent intent : seen) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) return intent;
		}
		return null;
	}

	/** Sends the service a command the way the screens do when it is not bound. */
	private void command(String action, String extra, String value) throws Exception {
		// The action matters: Device.pump skips AudioCacheService intents that have no action.
		device.app.startService(new Intent(P + "AudioCache.action." + action, null, device.app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value));
		// pump runs onStartCommand and the main looper, but any transfer the command starts may
		// still be running afterwards, hence the later until calls.
		device.pump();
	}

	private LocalServer server() throws Exception {
		LocalServer server = new LocalServer(0);
		// This counts each request, including the one reached by following /r.wav.
		server.route("/a.wav", exchange -> {
			fetched.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// The announced length lets the client know where the body ends.
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		return server
				.route("/r.wav", exchange -> {
					// The Location is relative, so the client has to resolve it against the /r.wav
					// URL to reach the audio bytes.
					exchange.getResponseHeaders().set("Location", "/a.wav");
					exchange.sendResponseHeaders(302, -1);
					exchange.close();
				})
				.route("/page", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8))
				.route("/slow.wav", exchange -> { // 1 KB every 50 ms until the client hangs up
					exchange.getResponseHeaders().set("Content-Type", "audio/wav");
					// A length of 0 sends a chunked body with no announced size; 200 parts at 50
					// ms take 10 s, as long as until waits, so the transfer is still running when
					// it is cancelled.
					exchange.sendResponseHeaders(200, 0);
					try (OutputStream out = exchange.getResponseBody()) {
						for (int i = 0; i < 200; i++) {
							out.write(new byte[1000]);
							out.flush();
							Thread.sleep(50);
						}
					} catch (Exception hungUp) {
						// the downloader cancelled
					}
				});
	}

	@Test
	public void downloadsOnceThenDeletes() throws Exception {
		try (LocalServer server = server()) {
			// The cache key stays this redirecting URI, not /a.wav.
			String uri = server.url("/r.wav"); // redirected to /a.wav
			command("DOWNLOAD", "FROM_URI", uri);
			assertTrue(device.until(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADED));
			File file = new File(cache.getFilePath(uri));
			// A fresh map derives the same path, so the file name depends on the URI alone.
			assertEquals(new AudioCacheMap().createFileName(uri), file.getPath()); // where AudioService looks
			assertEquals(AUDIO.length, file.length());
			// The .part file holds the transfer until it completes, so none may remain.
			assertFalse(new File(file + ".part").exists());
			assertTrue(cache.isCached(uri));
			assertNotNull(seen("DOWNLOADED"));

			command("DOWNLOAD", "FROM_URI", uri); // already whole on disk: no second transfer
			// No until is used here: the ALREADY_IN_CACHE answer is sent while pump handles the
			// command.
			assertEquals(file.getPath(), seen("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
			assertEquals(1, fetched.get());

			command("DELETE", "FROM_URI", uri);
			assertTrue(device.until(() -> seen("DELETED") != null));
			assertFalse(file.exists());
			assertFalse(cache.isCached(uri));

			seen.clear(); // a cached entry whose file has gone is downloaded again
			// Mark the entry downloaded although its file is gone, so the command must check the
			// disk as well.
			cache.setDownloaded(uri, true);
			command("DOWNLOAD", "FROM_URI", uri);
			assertTrue(device.until(() -> file.exists() && cache.getStatus(uri) == CacheStatus.DOWNLOADED));
			assertNull(seen("ALREADY_IN_CACHE"));
			// One request per download: the first and this one.
			assertEquals(2, fetched.get());
		}
	}

	@Test
	public void refusesHtmlAndCancels() throws Exception {
		try (LocalServer server = server()) {
			String page = server.url("/page");
			// /page answers with text/html.
			command("DOWNLOAD", "FROM_URI", page);
			assertTrue(device.until(() -> cache.getStatus(page) == CacheStatus.ERROR));
			// The ERROR broadcast's FILE extra carries the refused content type.
			assertTrue(seen("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
			assertFalse(new File(cache.getFilePath(page)).exists());
			assertFalse(cache.isCached(page));

			String slow = server.url("/slow.wav");
			command("DOWNLOAD", "FROM_URI", slow);
			// Waiting for DOWNLOADING makes the cancel hit a running transfer rather than a queued
			// one.
			assertTrue(device.until(() -> cache.getStatus(slow) == CacheStatus.DOWNLOADING));
			cache.cancelDownload(slow);
			assertTrue(device.until(() -> cache.getStatus(slow) == CacheStatus.CANCELLED));
			// Neither the final file nor its .part file may remain after a cancel.
			assertFalse(new File(cache.getFilePath(slow)).exists());
			assertFalse(new File(cache.getFilePath(slow) + ".part").exists());
			assertFalse(cache.isCached(slow));
		}
	}

	@Test
	public void savesAndLoadsCacheFiles() throws Exception {
		// LOADED is sent even when the file does not exist yet.
		command("LOAD_CACHE", "FILENAME", "one.dat"); // no such file yet: an empty cache
		assertTrue(device.until(() -> seen("LOADED") != null));
		cache.setFilePath("u1", "/x/u1.mp3");
		cache.setDownloaded("u1", true);
		cache.setStatusAndProgress("u1", 42, CacheStatus.READY);
		// u2 only has a status, so the saved file must also keep entries with no path.
		cache.setStatus("u2", CacheStatus.QUEUED);

		command("SAVE_CACHE", "FILENAME", "one.dat");
		assertTrue(device.until(() -> seen("SAVED") != null));
		// This change comes after the save, so the load has to bring READY back.
		cache.setStatus("u1", CacheStatus.PLAYING);
		seen.clear();
		command("LOAD_CACHE", "FILENAME", "one.dat");
		assertTrue(device.until(() -> seen("LOADED") != null));
		assertEquals(CacheStatus.READY, cache.getStatus("u1")); // the saved items, not the ones in memory
		assertEquals("/x/u1.mp3", cache.getFilePath("u1"));
		assertEquals(42, cache.getItem("u1").progress);
		assertEquals(CacheStatus.QUEUED, cache.getStatus("u2"));

		cache.setStatus("u1", CacheStatus.PAUSED); // another cache file: the current one is saved first
		seen.clear();
		cache.requestCache("two.dat");
		// getNextStartedService removes the intent from the queue, so pump cannot deliver it; the
		// test starts it itself after checking the queue.
		Intent save = shadowOf(device.app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("one.dat", save.getStringExtra(P + "extra.FILENAME"));
		// peek leaves the queue as it is; null shows the load of two.dat was not started next to
		// the save.
		assertNull(shadowOf(device.app).peekNextStartedService()); // the load waits for the save
		// Delivering the save lets the load of two.dat follow; that file does not exist, so the
		// cache comes back empty.
		device.app.startService(save);
		assertTrue(device.until(() -> seen("LOADED") != null));
		assertFalse(cache.contains("u1"));
		cache.requestCache("one.dat");
		assertTrue(device.until(() -> cache.contains("u1")));
		// PAUSED, because the save taken just before the switch captured it.
		assertEquals(CacheStatus.PAUSED, cache.getStatus("u1"));
		seen.clear(); // the loaded map reports its changes
		cache.setStatus("u1", CacheStatus.STOPPED);
		device.pump();
		// The STATUS extra holds the enum constant's name.
		assertEquals("STOPPED", seen("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));

		// The file goes in the app's private files, where a cache file is looked up by name.
		try (OutputStream out = device.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			out.write("not json".getBytes(StandardCharsets.UTF_8));
		}
		seen.clear();
		cache.requestCache("bad.dat");
		assertTrue(device.until(() -> seen("ERROR") != null));
		assertEquals(CacheStatus.STOPPED, cache.getStatus("u1")); // a file that does not parse leaves the cache

		AudioCacheMap map = new AudioCacheMap(); // the saver gets its snapshot parcelled
		map.setFilePath("u1", "/x/u1.mp3");
		map.setDownloaded("u1", true);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewind to the start before reading back what was just written.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		// The copy is built before the parcel goes back to its pool.
		parcel.recycle();
		assertTrue(copy.isCached("u1"));
		assertEquals("/x/u1.mp3", copy.getFilePath("u1"));
	}

	/** The first row's context menu as a long press builds it. */
	private static ContextMenuBuilder rowMenu(RecyclerView rows) {
		ContextMenuBuilder menu = new ContextMenuBuilder(rows.getContext());
		// The holder is null until the row is laid out; callers get rows from rows(), which waits
		// for that.
		rows.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		return menu;
	}

	private static TextView rowCache(RecyclerView rows) {
		return rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_cache);
	}

	/**
	 * Menu entries are found by group id; null lets tests assert that an entry is absent.
	 */
	private static MenuItem entry(ContextMenuBuilder menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	/**
	 * The host resolves to this machine on port 8765, the port podcast() binds.
	 */
	private static final String EPISODE = "http://podcast.chilatalilbriki.example:8765/ep1.wav";

	/** The podcast host with a feed of one episode. */
	private static LocalServer podcast() throws Exception {
		// The feed has one item, whose enclosure points at EPISODE; the declared length of 40000
		// matches AUDIO.
		String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Pod</title><item><title>Episode one</title>"
				+ "<description>First</description><enclosure url=\"" + EPISODE + "\" type=\"audio/wav\" length=\"40000\"/>"
				+ "</item></channel></rss>";
		// The fixed port lets the feed's enclosure URL reach this server; each test adds its own
		// /ep1.wav route.
		return new LocalServer(8765).route("/feed.rss", "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
	}

	/** The episode in 1 KB parts, one every 50 ms: two seconds in all. */
	private static void slowly(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		// The full length is announced up front even though the bytes are sent in parts.
		exchange.sendResponseHeaders(200, AUDIO.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0; i < AUDIO.length; i += 1000) {
				out.write(AUDIO, i, 1000);
				out.flush();
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			// An HttpHandler may only throw IOException, so the interruption is wrapped.
			throw new IOException(e);
		}
	}

	/** The screen's list once its first row is laid out. */
	private RecyclerView rows(Audio95338 activity) throws Exception {
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		// The adapter is only there once the feed is loaded, and the first holder only once the
		// row is laid out.
		assertTrue(device.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0
				&& rows.findViewHolderForAdapterPosition(0) != null));
		return rows;
	}

	@Test
	public void screenDownloadsPlaysAndDeletesARow() throws Exception {
		try (LocalServer server = podcast().route("/ep1.wav", "audio/wav", AUDIO)) {
			ActivityController<Audio95338> controller = Robolectric.buildActivity(Audio95338.class).setup();
			Audio95338 activity = controller.get();
			RecyclerView rows = rows(activity);
			// Adapter position 0 is the feed's single episode.
			AudioItem episode = (AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(0);
			assertEquals(EPISODE, episode.uri);
			File file = new File(cache.createFileName(episode.uri));
			// The same AudioService instance that Device bound when it was built.
			AudioService audio = device.service(AudioService.class);
			assertTrue(device.until(() -> seen("LOADED") != null)); // the bound cache opened the screen's file
			assertEquals("Audio95338_cache.dat", seen("LOADED").getStringExtra(P + "extra.FILENAME"));

			// Before the download, the row offers no group 19 entry.
			assertNull(entry(rowMenu(rows), 19));
			assertTrue(activity.onContextItemSelected(entry(rowMenu(rows), 11))); // Download and play
			// A file on disk plus isStreaming false shows that playback reads the cached file.
			assertTrue(device.until(() -> audio.isPlaying() && file.exists()));
			assertFalse(audio.isStreaming());
			assertEquals(episode.uri, audio.getCurrentItem().uri);
			String downloaded = activity.getString(R.string.playlist_row_downloaded);
			// The row's cache label shows and reads "downloaded" only after the transfer ends.
			assertTrue(device.until(() -> rowCache(rows).getVisibility() == View.VISIBLE
					&& downloaded.contentEquals(rowCache(rows).getText())));

			// Once the file exists, the group 11 entry is gone.
			assertNull(entry(rowMenu(rows), 11));
			assertTrue(activity.onContextItemSelected(entry(rowMenu(rows), 19))); // Delete
			// After the delete, the file and the row's cache label are both gone.
			assertTrue(device.until(() -> !file.exists() && rowCache(rows).getVisibility() == View.GONE));
			assertFalse(cache.isCached(episode.uri));
			// Tearing the screen down ends its bindings before the server closes.
			controller.pause().stop().destroy();
		}
	}

	/** Issue 14: a download goes on when its screen is left, and the screen shows it done when it comes back. */
	@Test
	public void downloadOutlivesTheScreen() throws Exception {
		try (LocalServer server = podcast().route("/ep1.wav", CacheTest::slowly)) {
			ActivityController<Audio95338> first = Robolectric.buildActivity(Audio95338.class).setup();
			assertTrue(first.get().onContextItemSelected(entry(rowMenu(rows(first.get())), 12))); // Download
			// Waiting for DOWNLOADING means the transfer is running before the screen is left.
			assertTrue(device.until(() -> cache.getStatus(EPISODE) == CacheStatus.DOWNLOADING));
			first.pause().stop().destroy();
			// Pumping first delivers any start intent the screen sent, so Device records it before
			// cacheUnbound decides whether to destroy the service.
			device.pump();
			device.cacheUnbound();
			File file = new File(cache.createFileName(EPISODE));
			// slowly takes about 2 s, well inside until's 10 s.
			assertTrue(device.until(file::exists));
			ActivityController<Audio95338> second = Robolectric.buildActivity(Audio95338.class).setup();
			RecyclerView rows = rows(second.get());
			String downloaded = second.get().getString(R.string.playlist_row_downloaded);
			// The new screen only shows "downloaded" if it learns the finished state from the
			// cache service.
			assertTrue(device.until(() -> downloaded.contentEquals(rowCache(rows).getText())));
			assertNotNull("Play", entry(rowMenu(rows), 14));
			assertNotNull("Delete file", entry(rowMenu(rows), 19));
			second.pause().stop().destroy();
		}
	}

	/** Issue 14: a queued row offers no Cancel, which would do nothing; a downloading one does. */
	@Test
	public void cancelIsOfferedOnlyWhileDownloading() throws Exception {
		try (LocalServer server = podcast().route("/ep1.wav", CacheTest::slowly)) {
			ActivityController<Audio95338> controller = Robolectric.buildActivity(Audio95338.class).setup();
			RecyclerView rows = rows(controller.get());
			assertTrue(controller.get().onContextItemSelected(entry(rowMenu(rows), 12))); // Download
			// queued until the downloader takes it, when the device next runs the app's services
			assertEquals(CacheStatus.QUEUED, cache.getStatus(EPISODE));
			// While the episode is queued, no group 13 entry is offered.
			assertNull(entry(rowMenu(rows), 13));
			// Pumping delivers the download to the service, and slowly keeps it running for about
			// 2 s.
			assertTrue(device.until(() -> cache.getStatus(EPISODE) == CacheStatus.DOWNLOADING));
			assertNotNull(entry(rowMenu(rows), 13));
			controller.pause().stop().destroy();
		}
	}
}
