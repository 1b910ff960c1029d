/*
 * Opens a screen on a fresh Device, taps its repeat and shuffle indicators or menu items, pumps
 * after each click, and checks the player service's modes, the saved preferences, the toasts, the
 * icons and the titles Next walks through. Each call to open builds a new Device, so a new
 * AudioService is created, while the application's shared preferences carry over. Titles come from
 * the track_title view, so each walk compares what the screen shows.
 */
package com.fennorex.chilatalilbriki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Issues 5, 12 and 17: shuffle and repeat, set on the screen, saved, and handed to the playlist and the player. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
	/**
	 * Both fields are replaced by every call to open.
	 */
	private Device device;
	private Activity screen;

	private void open() throws Exception {
		open(Audio95337.class);
	}

	private void open(Class<? extends Activity> type) throws Exception {
		// A new Device means a new map of services and so a new AudioService, but the same
		// preferences.
		device = new Device();
		screen = ScreenTest.open(device, type);
	}

	private AudioService service() {
		return device.service(AudioService.class);
	}

	private void click(View view) throws Exception {
		view.performClick();
		// Pumping after the click lets started intents and posted main-thread work finish before
		// anything is checked.
		device.pump();
	}

	private View row(int i) {
		return ScreenTest.row(screen, i);
	}

	private void clickRow(int i) throws Exception {
		click(row(i));
	}

	private int repeatIcon() {
		// The resource id the indicator's drawable was created from, used to tell the repeat-one
		// icon from the plain repeat icon.
		return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void repeatTapStepsSavesAndIsSetWhenTheScreenStartsAgain() throws Exception {
		open();
		ImageView indicator = screen.findViewById(R.id.indicator_repeat);
		// Four taps go ONE_TRACK, ALL_TRACKS, OFF, then wrap back to ONE_TRACK.
		Playlist.RepeatMode[] steps = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK};
		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"};
		// The tint before any tap is the off tint; each mode other than OFF must change it.
		Object offTint = indicator.getColorFilter();
		for (int i = 0; i < steps.length; i++) {
			click(indicator);
			assertEquals(steps[i], service().getRepeatMode());
			// Each choice is saved at once, as the enum name under REPEAT_MODE.
			assertEquals(steps[i].name(), screen.getSharedPreferences("com.fennorex.chilatalilbriki.AudioActivity", 0)
					.getString("REPEAT_MODE", null));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			// ALL_TRACKS and OFF share one icon and differ only by tint.
			assertEquals(steps[i] == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
					: R.drawable.ic_repeat_black_24dp, repeatIcon());
			if (steps[i] == Playlist.RepeatMode.OFF) {
				assertEquals(offTint, indicator.getColorFilter());
			} else {
				assertNotEquals(offTint, indicator.getColorFilter());
			}
		}
		// A new start (new process: a fresh player service) reads the saved choice.
		open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		// The PopupMenu is only a source of an empty Menu for the screen's option callbacks to
		// fill.
		Menu menu = new PopupMenu(screen, indicator).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	private String playing() {
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	/** The titles played from the current row on, pressing Next once per other row. */
	private List<String> walk(int count) throws Exception {
		// The first title is the current one, so count titles take count minus 1 presses of Next.
		List<String> played = new ArrayList<>(Collections.singletonList(playing()));
		for (int i = 1; i < count; i++) {
			click(screen.findViewById(R.id.next));
			played.add(playing());
		}
		return played;
	}

	/** From the first row, shuffle on plays every track once out of the rows' order. */
	private void assertShuffledWalk(List<String> rows) throws Exception {
		clickRow(0);
		List<String> played = walk(rows.size());
		// As many distinct titles as rows means no track played twice; the message prints the
		// walk.
		assertEquals(played.toString(), rows.size(), new HashSet<>(played).size());
		assertNotEquals(rows, played);
	}

	/** Issues 12 and 17: shuffle draws a play order from the current or tapped row, the rows keep the list's, off walks the list again. */
	private void shuffleOnAndOff() throws Exception {
		List<String> rows = ScreenTest.shownRows(screen);
		assertTrue(rows.size() >= 4);
		clickRow(0);
		// Kept to prove that switching shuffle on does not replace the player.
		MediaPlayer player = service().player.mediaPlayer;
		click(screen.findViewById(R.id.indicator_shuffle));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.fennorex.chilatalilbriki.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
		assertSame("the player plays on", player, service().player.mediaPlayer);
		// The current track stays first in the drawn order.
		assertEquals(rows.get(0), playing());
		List<String> played = walk(rows.size());
		assertEquals(played.toString(), rows.size(), new HashSet<>(played).size());
		assertNotEquals(rows, played);
		assertEquals(rows, ScreenTest.shownRows(screen));
		// Issue 17: a tapped row that the draw put second starts a new draw: every track once, then stop.
		clickRow(rows.indexOf(played.get(1)));
		List<String> heard = new ArrayList<>();
		// The walk stops when playback ends, or after rows.size() + 1 titles, so a walk that never
		// stops still ends and then fails the size check.
		while (service().getState() == AudioService.PlayState.Playing && heard.size() <= rows.size()) {
			heard.add(playing());
			click(screen.findViewById(R.id.next));
		}
		assertEquals(heard.toString(), played.get(1), heard.get(0));
		assertEquals(heard.toString(), new HashSet<>(rows), new HashSet<>(heard));
		assertEquals(heard.toString(), rows.size(), heard.size());
		// Rows are tapped from last to first; each tap must play that row and activate its
		// row_state, and the loop ends on row 0.
		for (int i = rows.size() - 1; i >= 0; i--) {
			clickRow(i);
			assertEquals(rows.get(i), playing());
			assertTrue(row(i).findViewById(R.id.row_state).isActivated());
		}
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		device.pump();
		assertEquals(AudioService.PlayState.Playing, service().getState());
		// Row 0 is current after the loop, so walking the list from there gives exactly the rows'
		// order.
		assertEquals("off walks the list from the current row", rows, walk(rows.size()));
	}

	@Test
	public void fixedPlaylistShufflesAndAfterARestartStillPlaysShuffled() throws Exception {
		open(Audio95337.class);
		shuffleOnAndOff();
		// shuffleOnAndOff ends with shuffle off, so this tap turns it on before the reopen.
		click(screen.findViewById(R.id.indicator_shuffle));
		// A new start (new process: a fresh player service) builds the playlist with shuffle on.
		open(Audio95337.class);
		assertShuffledWalk(ScreenTest.shownRows(screen));
	}

	@Test
	public void expandedPlaylistShufflesAndARefreshStillPlaysShuffled() throws Exception {
		try (LocalServer server = new LocalServer(8765)) {
			// The feed host is answered on port 8765 with a feed of three titles.
			server.route("/feed.rss", "application/rss+xml", ScreenTest.feed("One", "Two", "Three"));
			open(Audio95338.class);
			shuffleOnAndOff();
			click(screen.findViewById(R.id.indicator_shuffle));
			shadowOf(screen).clickMenuItem(R.id.refresh);
			MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
			// The refresh item's action view is cleared once the refresh has finished.
			assertTrue(device.until(() -> MenuItemCompat.getActionView(refresh) == null));
			assertShuffledWalk(ScreenTest.shownRows(screen));
		}
	}

	@Test
	public void oneTrackPlaysTheSameTrackAgainWhenItEnds() throws Exception {
		open();
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		clickRow(2);
		MediaPlayer first = service().player.mediaPlayer;
		// Main-looper time runs 3.5 s, past the 3 s every track gets from Device, so the track
		// completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		device.pump();
		assertEquals(AudioService.PlayState.Playing, service().getState());
		assertEquals("Night", service().getCurrentItem().title);
		assertEquals(2, service().getPlaylist().getCurrentIndex());
		// A replay uses a new MediaPlayer, and a position under 1 s shows it started from the
		// beginning.
		assertNotSame("played again from the start", first, service().player.mediaPlayer);
		assertTrue(service().getPosition() < 1000);
	}
}
