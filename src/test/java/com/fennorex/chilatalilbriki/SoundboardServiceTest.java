/*
 * Drives SoundboardService directly through onStartCommand with its action intents and checks its
 * state, track title, position, phase and audio focus. After each command, send advances the main
 * looper's clock so the posted work runs before the asserts. The service and startId fields are
 * shared by send, so each test must create the service before its first send.
 */
package com.fennorex.chilatalilbriki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Issue 9: SoundboardService plays single asset sounds by its own intents. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	/**
	 * Asset path prefix; a sound name is appended, e.g. SOUNDS + "morning.wav".
	 */
	private static final String SOUNDS = "Audio95337/playlist_529691_550641_95337/";
	private SoundboardService service;
	/**
	 * Incremented before each command, so start ids run 1, 2, 3 as the platform would give them.
	 */
	private int startId;

	private void send(String action, String sound) {
		Intent intent = new Intent("com.fennorex.chilatalilbriki.soundboard.action." + action);
		// A null sound sends no URL extra. This is how actions that work on the current sound are
		// sent, and how a PLAY with nothing to play is sent.
		if (sound != null) {
			intent.putExtra("com.fennorex.chilatalilbriki.extra.URL", SOUNDS + sound);
		}
		// Called directly, not through startService, with flags 0.
		service.onStartCommand(intent, 0, ++startId);
		idle(10);
	}

	private static void idle(long ms) {
		// idleFor moves Robolectric's main looper clock forward and runs the tasks due in that
		// span. The player's position moves with that clock, which lets idle(1500) stand for 1.5 s
		// of play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsRestartsPausesAndChangesTheSound() {
		new Device();
		service = Robolectric.buildService(SoundboardService.class).create().get();
		send("PLAY", "morning.wav");
		assertEquals(AudioService.PlayState.Playing, service.getState());
		assertEquals("morning.wav", service.getTrackTitle());
		// Kept to prove that the second PLAY reuses this MediaPlayer rather than making a new one.
		MediaPlayer player = service.player.mediaPlayer;
		idle(1500);
		send("PLAY", "morning.wav");
		assertSame(player, service.player.mediaPlayer);
		// After 1510 ms of play (1500 plus the send's 10), a repeated PLAY of the same sound must
		// seek back below 100 ms.
		assertTrue("PLAY while playing starts again from 0", service.getPosition() < 100);
		idle(1500);
		send("PLAY_IF_PAUSED", null);
		// The restart was followed by 10 + 1500 + 10 ms, so an untouched sound is past 1500.
		assertTrue("PLAY_IF_PAUSED leaves a playing sound alone", service.getPosition() >= 1500);
		send("PAUSE_IF_PLAYING", null);
		assertEquals(AudioService.PlayState.Paused, service.getState());
		// A second PAUSE_IF_PLAYING while paused must change nothing.
		send("PAUSE_IF_PLAYING", null);
		assertEquals(AudioService.PlayState.Paused, service.getState());
		send("PLAY_IF_PAUSED", null);
		assertEquals(AudioService.PlayState.Playing, service.getState());
		send("PAUSE", null);
		assertEquals(AudioService.PlayState.Paused, service.getState());
		send("PLAY", "morning.wav");
		send("REWIND", null);
		assertEquals(AudioService.PlayState.Playing, service.getState());
		assertTrue(service.getPosition() < 100);
		send("URL", "evening.wav");
		assertEquals(AudioService.PlayState.Playing, service.getState());
		assertEquals("evening.wav", service.getTrackTitle());
		// With only one sound loaded there is nothing to skip to, so the state becomes Stopped.
		send("SKIP", null);
		assertEquals("one sound: skip ends it", AudioService.PlayState.Stopped, service.getState());
		send("PLAY", "night.wav");
		send("STOP", null);
		assertEquals(AudioService.PlayState.Stopped, service.getState());
		// On a stopped service this action must not move the state to Paused.
		send("PAUSE_IF_PLAYING", null);
		assertEquals(AudioService.PlayState.Stopped, service.getState());
	}

	@Test
	public void refusedFocusLeavesThePhaseAsItWas() {
		new Device();
		service = Robolectric.buildService(SoundboardService.class).create().get();
		AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		// The shadow AudioManager answers only the next focus request with this result.
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		send("PLAY", "morning.wav");
		// Refused focus leaves the phase IDLE and creates no player.
		assertEquals(AudioService.Phase.IDLE, service.phase);
		assertEquals(AudioService.PlayState.Stopped, service.getState());
		assertNull(service.player);
		// The refused request was still made, for the music stream.
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		// With focus granted, the same PLAY now succeeds and the phase becomes READY.
		send("PLAY", "morning.wav");
		assertEquals(AudioService.Phase.READY, service.phase);
		assertEquals(AudioService.PlayState.Playing, service.getState());
	}

	/** Issue 13: another app can start the service; a PLAY that names no sound leaves the focus free. */
	@Test
	public void playWithoutASoundTakesNoFocus() {
		Device device = new Device();
		Intent play = new Intent("com.fennorex.chilatalilbriki.soundboard.action.PLAY").setPackage(device.app.getPackageName());
		// The PLAY action resolves to an exported service, so other apps can send it.
		assertTrue(device.app.getPackageManager().resolveService(play, 0).serviceInfo.exported);
		service = Robolectric.buildService(SoundboardService.class).create().get();
		AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		send("PLAY", null);
		assertEquals(AudioService.PlayState.Stopped, service.getState());
		// Null because no focus request was made at all.
		assertNull(shadowOf(audio).getLastAudioFocusRequest());
		assertEquals(AudioService.Phase.IDLE, service.phase);
	}
}
