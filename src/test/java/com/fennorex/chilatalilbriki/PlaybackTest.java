/*
 * Drives the two player screens on a Robolectric device and checks, after each step, the state
 * AudioService reports and what the screen shows: titles, times, which of play or pause is
 * visible, row markers and toasts. Each test starts with open, which replaces the shared device
 * and screen fields, so every helper after it acts on that pair. Clicks pump the device before
 * returning, and idle advances the main looper's clock so timed work such as the paused blink
 * runs. Podcast-screen tests serve the feed from a local server on a fixed port, and timeFormatter
 * is checked on its own.
 */
package com.fennorex.chilatalilbriki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Issues 4 and 13: both screens drive AudioService and follow its broadcasts (ShadowMediaPlayer is the device's player). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Source of the live stream row; failedPrepareBroadcastsErrorShownAsTitle matches it so that
	 * only this source fails.
	 */
	private static final String RADIO = "http://radio.chilatalilbriki.example:8765/live";
	/**
	 * Both are replaced by each open call and read by every helper below.
	 */
	private Device device;
	private Activity screen;

	/** Opens the screen, waits for its rows and the bound player, and lays the rows out. */
	private void open(Class<? extends Activity> type) throws Exception {
		device = new Device();
		screen = ScreenTest.open(device, type);
	}

	private View row(int i) {
		return ScreenTest.row(screen, i);
	}

	/**
	 * Pumps the device after the click, so the assertions that follow see the click's effects
	 * rather than the state before them.
	 */
	private void click(View view) throws Exception {
		view.performClick();
		device.pump();
	}

	private void click(int id) throws Exception {
		click(screen.findViewById(id));
	}

	private AudioService service() {
		return device.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	/**
	 * Advances the main looper's clock by ms and runs the tasks that fall due, so timed toggles
	 * are reached without real waiting.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Row click plays, pause shows play and blinks the current time, play again stops the blink. */
	private void playPauseBlink(int rowIndex, String title) throws Exception {
		// Expects the row's track to be three seconds long, shown as 0:03, with pause offered
		// while it plays.
		click(row(rowIndex));
		assertEquals(AudioService.PlayState.Playing, service().getState());
		assertEquals(title, text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		click(R.id.pause);
		assertEquals(AudioService.PlayState.Paused, service().getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// Two readings 500 ms apart must differ while paused.
		idle(500);
		int first = visibility(R.id.time_current);
		idle(500);
		assertNotEquals("the current time blinks while paused", first, visibility(R.id.time_current));
		click(R.id.play);
		assertEquals(AudioService.PlayState.Playing, service().getState());
		// After play, three readings 500 ms apart must all be visible: the blink has stopped and
		// left the time shown.
		for (int i = 0; i < 3; i++) {
			idle(500);
			assertEquals(View.VISIBLE, visibility(R.id.time_current));
		}
	}

	@Test
	public void rowClickPlaysPauseBlinksAndSeekBarSeeks() throws Exception {
		open(Audio95337.class);
		playPauseBlink(0, "Morning");
		// Playing marks the row's state view activated while other rows hide it; after pause the
		// same view is selected instead.
		assertTrue(row(0).findViewById(R.id.row_state).isActivated());
		assertEquals(View.GONE, row(1).findViewById(R.id.row_state).getVisibility());
		click(R.id.pause);
		assertTrue("the row redraws paused", row(0).findViewById(R.id.row_state).isSelected());
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the listener as a user change to 2000 ms; the service is expected to seek there,
		// and the current time to read 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		device.pump();
		assertEquals(2000, service().getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void audio95338BlinksWhilePaused() throws Exception {
		byte[] feed = ("<rss version=\"2.0\"><channel><title>P</title><item><title>Episode One</title>"
				+ "<enclosure url=\"http://podcast.chilatalilbriki.example:8765/one.wav\" type=\"audio/wav\"/>"
				+ "</item></channel></rss>").getBytes(StandardCharsets.UTF_8);
		// The server stays up only inside the try, while the screen fetches its feed from it
		// during open.
		try (LocalServer feedServer = feedServer().route("/feed.rss", "application/rss+xml", feed)) {
			open(Audio95338.class);
			playPauseBlink(0, "Episode One");
		}
	}

	private static LocalServer feedServer() throws Exception {
		// Port 8765 is fixed because the feeds name it. A bind failure is retried every 500 ms,
		// and the 602nd failed attempt is rethrown after about 300 seconds of waiting.
		for (int tries = 0; ; tries++) {
			try {
				return new LocalServer(8765);
			} catch (BindException busy) { // another run holds the port: wait for it
				if (tries > 600) {
					throw busy;
				}
				Thread.sleep(500);
			}
		}
	}

	/** Issue 13: Go to current track scrolls to the playing row, and only toasts when nothing plays. */
	@Test
	public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
		// Forty episodes make the list long enough that row 35 can be scrolled out of view.
		String[] episodes = new String[40];
		for (int i = 0; i < episodes.length; i++) {
			episodes[i] = "Episode " + (i + 1);
		}
		try (LocalServer server = feedServer().route("/feed.rss", "application/rss+xml", ScreenTest.feed(episodes))) {
			open(Audio95338.class);
			RecyclerView rows = screen.findViewById(R.id.recycler);
			// With nothing playing, the menu entry only shows a toast.
			shadowOf(screen).clickMenuItem(R.id.goto_current_track);
			assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
			rows.scrollToPosition(35);
			click(row(35));
			// Scrolling back to the top and laying out again leaves row 35 with no view holder, so
			// the later non-null check proves the menu entry scrolled to it.
			rows.scrollToPosition(0);
			ScreenTest.layout(screen);
			assertNull(rows.findViewHolderForAdapterPosition(35));
			// Cleared so that a null latest toast shows the second menu click raised none.
			ShadowToast.reset();
			shadowOf(screen).clickMenuItem(R.id.goto_current_track);
			ScreenTest.layout(screen);
			assertNull(ShadowToast.getLatestToast());
			assertNotNull("the playing row is shown", rows.findViewHolderForAdapterPosition(35));
		}
	}

	/** Issue 13: Pause while a stream prepares holds it once prepared; Play then starts it. */
	@Test
	public void pauseWhilePreparingHoldsTheTrack() throws Exception {
		open(Audio95337.class);
		// Every source now takes 2000 ms to prepare and lasts 3000 ms, so the service stays in
		// Preparing until the looper is idled past that delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 2000));
		click(row(3));
		assertEquals(AudioService.PlayState.Preparing, service().getState());
		click(R.id.pause);
		click(R.id.play); // still preparing: it starts once prepared
		assertEquals(AudioService.PlayState.Preparing, service().getState());
		// 2500 ms passes the 2000 ms preparation delay, and the pump follows it before the state
		// is checked.
		idle(2500);
		device.pump();
		assertEquals(AudioService.PlayState.Playing, service().getState());
		// Row 0 prepares with the same delay; a pause during it must leave the track paused, with
		// play shown, once preparation ends.
		click(row(0));
		click(R.id.pause);
		idle(2500);
		device.pump();
		assertEquals(AudioService.PlayState.Paused, service().getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		click(R.id.play);
		assertEquals(AudioService.PlayState.Playing, service().getState());
		assertTrue(service().player.mediaPlayer.isPlaying());
	}

	@Test
	public void nextOnTheLastTrackStopsOrWrapsAndMenuStopStops() throws Exception {
		open(Audio95337.class);
		// Row 3 is the last row, the live stream.
		click(row(3));
		assertEquals("Chilatalilbriki Radio", text(R.id.track_title));
		click(R.id.next);
		assertEquals("repeat off: next on the last track stops", AudioService.PlayState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// With repeat all, next from the last row wraps to row 0, and prev from there goes back to
		// the last row.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		click(row(3));
		click(R.id.next);
		assertEquals(AudioService.PlayState.Playing, service().getState());
		assertEquals("Morning", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Chilatalilbriki Radio", text(R.id.track_title));
		// The menu's stop is expected to empty the title, as next did at the end of the list.
		shadowOf(screen).clickMenuItem(R.id.stop);
		device.pump();
		assertEquals(AudioService.PlayState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void failedPrepareBroadcastsErrorShownAsTitle() throws Exception {
		open(Audio95337.class);
		// The stream never finishes preparing: the device's player reports an error instead.
		ShadowMediaPlayer.setMediaInfoProvider(source ->
				new ShadowMediaPlayer.MediaInfo(3000, source.equals(DataSource.toDataSource(RADIO)) ? -1 : 0));
		// A preparation delay of -1 keeps the radio preparing until the error listener is invoked
		// by hand, while every other source prepares at once.
		click(row(3));
		assertEquals(AudioService.PlayState.Preparing, service().getState());
		// MEDIA_ERROR_UNKNOWN with the extra MEDIA_ERROR_IO; the test expects Stopped, the error
		// text as the title, and play shown.
		shadowOf(service().player.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		device.pump();
		assertEquals(AudioService.PlayState.Stopped, service().getState());
		assertEquals("Unable to play Chilatalilbriki Radio", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// A source that cannot be opened at all ends the same way.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RADIO), new IOException("refused"));
		// Row 0 is played in between, so row 3 is chosen again, and this time opening its data
		// source throws.
		click(row(0));
		click(row(3));
		assertEquals(AudioService.PlayState.Stopped, service().getState());
		assertEquals("Unable to play Chilatalilbriki Radio", text(R.id.track_title));
	}

	@Test
	public void timeFormatterBoundaries() {
		// 59999 ms shows 0:59 because partial seconds are dropped, not rounded. Hours appear from
		// 3600000 ms on, with minutes then padded to two digits; 36065000 ms is 10 h plus 65 s, so
		// it shows 10:01:05.
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:00", TimeFormatter.format(60000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:01:05", TimeFormatter.format(36065000));
	}
}
