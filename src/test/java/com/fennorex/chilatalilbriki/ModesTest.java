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
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 5: shuffle and repeat, set on the screen, saved, and handed to the playlist and the player. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
	private Device device;
	private Activity screen;

	private void open() throws Exception {
		device = new Device();
		screen = Robolectric.buildActivity(Audio95337.class).setup().get();
		assertTrue(device.until(() -> service().getPlaylist() != null));
		View decor = screen.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
	}

	private AudioService service() {
		return device.service(AudioService.class);
	}

	private void click(View view) throws Exception {
		view.performClick();
		device.pump();
	}

	private void clickRow(int i) throws Exception {
		click(((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView);
	}

	private int repeatIcon() {
		return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	private static List<String> titles(int count, java.util.function.IntFunction<Object> items) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			titles.add(((AudioItem) items.apply(i)).title);
		}
		return titles;
	}

	@Test
	public void repeatTapStepsSavesAndIsSetWhenTheScreenStartsAgain() throws Exception {
		open();
		ImageView indicator = screen.findViewById(R.id.indicator_repeat);
		Playlist.RepeatMode[] steps = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK};
		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"};
		Object offTint = indicator.getColorFilter();
		for (int i = 0; i < steps.length; i++) {
			click(indicator);
			assertEquals(steps[i], service().getRepeatMode());
			assertEquals(steps[i].name(), screen.getSharedPreferences("com.fennorex.chilatalilbriki.AudioActivity", 0)
					.getString("REPEAT_MODE", null));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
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
		Menu menu = new PopupMenu(screen, indicator).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shuffleReordersAndKeepsTheCurrentTrack() throws Exception {
		open();
		clickRow(1);
		MediaPlayer player = service().player.mediaPlayer;
		Playlist playlist = service().getPlaylist();
		List<String> before = titles(playlist.size(), playlist::getItem);
		click(screen.findViewById(R.id.indicator_shuffle));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.fennorex.chilatalilbriki.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
		// One shuffle may keep the order: each menu choice shuffles again, and the track stays current.
		boolean reordered = false;
		for (int i = 0; i < 10; i++) {
			List<String> now = titles(playlist.size(), playlist::getItem);
			reordered |= !before.equals(now);
			assertTrue(now.containsAll(before));
			assertEquals("Evening", playlist.getCurrentItem().title);
			shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		}
		assertTrue(reordered);
		assertSame("the player plays on", player, service().player.mediaPlayer);
		assertEquals(AudioService.PlayState.Playing, service().getState());
		PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		assertEquals("the rows show the player's order", titles(playlist.size(), playlist::getItem),
				titles(rows.getItemCount(), rows::getItem));
	}

	@Test
	public void oneTrackPlaysTheSameTrackAgainWhenItEnds() throws Exception {
		open();
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		clickRow(2);
		MediaPlayer first = service().player.mediaPlayer;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		device.pump();
		assertEquals(AudioService.PlayState.Playing, service().getState());
		assertEquals("Night", service().getCurrentItem().title);
		assertEquals(2, service().getPlaylist().getCurrentIndex());
		assertNotSame("played again from the start", first, service().player.mediaPlayer);
		assertTrue(service().getPosition() < 1000);
	}
}
