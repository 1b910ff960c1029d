package com.fennorex.chilatalilbriki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The device's part under Robolectric: it creates the services that the app starts or binds, hands
 * them the intents the app sends, and gives every media source a 3 s track.
 */
final class Device {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private final Set<Class<?>> started = new HashSet<>();
	private int startId;

	Device() {
		// Every media source is 3000 ms long; ModesTest idles 3500 ms to reach the end of a track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Code that checks external storage finds it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A bind with any other intent reaches the player; the screens bind the cache with a plain intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
		// Set up at construction, so a screen can bind the cache from the start.
		bindCache();
	}

	private void bindCache() {
		Intent cache = new Intent(app, AudioCacheService.class);
		// This binding answers only this exact intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				service(AudioCacheService.class).onBind(cache));
	}

	/** Its last client has unbound the cache: unless it was started, the system destroys it; a bind creates it again. */
	void cacheUnbound() {
		if (!started.contains(AudioCacheService.class)) {
			// Removed from the map, so the next service() call builds a fresh instance, as a new
			// bind would.
			services.remove(AudioCacheService.class.getName()).onDestroy();
			bindCache();
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type.getName());
		if (service == null) {
			// One instance per class, created on first use and reused, as the system does.
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return (T) service;
	}

	/** Runs what is due on the main thread and delivers every started-service intent. */
	void pump() throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		// Each started intent is delivered once. Idling after each one runs the work it posted
		// before the next is delivered.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (type == AudioCacheService.class && intent.getAction() == null) {
				continue; // Robolectric lists the screens' bind intent among the started ones
			}
			started.add(type);
			// startId rises from 1 across all services.
			service(type).onStartCommand(intent, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Pumps until the condition holds (true) or ten seconds have passed (false). */
	boolean until(Callable<Boolean> condition) throws Exception {
		// Ten seconds of wall-clock time. The 20 ms sleeps give the server threads time to send.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			pump();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
