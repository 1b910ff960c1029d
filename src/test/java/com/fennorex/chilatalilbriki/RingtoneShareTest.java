/*
 * Checks the row context menu's sound and share entries on both screens, picking entries by group
 * and row without opening a real menu. Setting a sound depends on two grants that the tests
 * arrange through Robolectric shadows: the write-settings app-op and the storage permission. When
 * either is missing, dialogs and a settings screen come in between. Outcomes are read back from
 * toasts, the RINGTONE_SET broadcast, the system's default sound URIs and whether
 * SetRingtoneService was started, and share results from the ACTION_SEND intent the screen starts.
 */
package com.fennorex.chilatalilbriki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The row menu's Ringtone / Notification sound / Alarm sound and Share entries. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * A fresh device per test, since JUnit creates a new instance of the class for each test.
	 */
	private final Device device = new Device();

	private <T extends Activity> T open(Class<T> screen) throws Exception {
		T activity = Robolectric.buildActivity(screen).setup().get();
		RecyclerView rows = activity.findViewById(R.id.recycler);
		// Waits until the adapter lists at least one row, since the menu entries act on rows by
		// position.
		assertTrue("rows listed", device.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0));
		return activity;
	}

	/** Chooses a row menu entry: group 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. */
	private static void choose(Activity activity, int group, int row) {
		// The item id is the row position and the group id selects the entry.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	/** Takes the started-service intents not yet delivered (device.pump delivers them); true when one starts SetRingtoneService. */
	private boolean ringtoneServiceStarted() {
		boolean started = false;
		// Draining the queue means each call sees only the services started since the previous
		// call.
		for (Intent i; (i = shadowOf(device.app).getNextStartedService()) != null; ) {
			started |= SetRingtoneService.class.getName().equals(i.getComponent().getClassName());
		}
		return started;
	}

	private void writeSettingsGrant(int mode) {
		AppOpsManager ops = (AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ALLOWED and MODE_ERRORED give the two cases tested: the grant is present, or the
		// screen must ask for it first.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), mode);
	}

	@Test
	public void withBothGrantsAnAssetBecomesTheDefaultAlarm() throws Exception {
		writeSettingsGrant(AppOpsManager.MODE_ALLOWED);
		shadowOf(device.app).grantPermissions(WRITE);
		Audio95337 activity = open(Audio95337.class);
		// Group 3, row 0 is the alarm sound entry on the first row, an asset track.
		choose(activity, 3, 0);
		String done = "The track is now your alarm sound.";
		assertTrue("toast", device.until(() -> done.equals(ShadowToast.getTextOfLatestToast())));

		// The broadcast's RINGTONE_TYPE extra must name the alarm type, and only the alarm default
		// is set, not the notification one.
		Intent set = shadowOf(device.app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().endsWith("SetRingtoneService.RINGTONE_SET")).findFirst().get();
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.fennorex.chilatalilbriki.SetRingtoneService.RINGTONE_TYPE", -1));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
		assertNotNull(alarm);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		// The default alarm URI must open to a byte-for-byte copy of the row's asset.
		try (InputStream copy = activity.getContentResolver().openInputStream(alarm);
				InputStream asset = activity.getAssets().open("Audio95337/playlist_529691_550641_95337/morning.wav")) {
			assertArrayEquals(readAll(asset), readAll(copy));
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads to the end of the stream in 8 KB chunks.
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void liveStreamNoRadioAndNoStorageAreRefused() throws Exception {
		shadowOf(device.app).grantPermissions(WRITE);
		Audio95337 activity = open(Audio95337.class);
		// Discards any service start-ups from opening the screen, so the final check sees only
		// those from the menu.
		ringtoneServiceStarted();
		// Row 3 is the live stream, so the alarm entry is refused with a toast.
		choose(activity, 3, 3);
		assertEquals("A live stream cannot be set as your alarm sound.", ShadowToast.getTextOfLatestToast());

		// A device with no phone type is refused a ringtone.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(activity, 1, 0);
		assertEquals("A ringtone can only be set on a device that can make phone calls.", ShadowToast.getTextOfLatestToast());

		// With external storage removed, the notification sound is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(activity, 2, 0);
		assertEquals("Unable to set your notification sound: external storage is not available.",
				ShadowToast.getTextOfLatestToast());
		assertTrue("nothing started", !ringtoneServiceStarted());
	}

	/** Checks the latest dialog's message and presses OK. */
	private void answer(String message) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Presses OK and pumps the device, so the screen's next step has run before the caller
		// checks it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.pump();
	}

	@Test
	public void aDeniedPermissionClearsThePendingRequest() throws Exception {
		// MODE_ERRORED means there is no write-settings grant, so the screen first shows its
		// explanation dialog.
		writeSettingsGrant(AppOpsManager.MODE_ERRORED);
		Audio95337 activity = open(Audio95337.class);
		ShadowActivity screen = shadowOf(activity);
		choose(activity, 3, 0);
		// The write-settings dialog, then the system screen with request code 50.
		answer("To set a ringtone, notification sound or alarm sound, this app needs permission to modify system settings.");
		ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals(50, settings.requestCode);
		// Granted there; the storage permission is due with a rationale: its dialog, then the request.
		writeSettingsGrant(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		// Even with RESULT_CANCELED, the screen is expected to go on to the storage step, since
		// the app-op is now allowed, and to show the rationale dialog before requesting with code
		// 3.
		screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		answer("To set a track as a sound, this app needs permission to save files to storage.");
		ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);

		// A denial must drop the pending sound choice.
		activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		// The request is forgotten: a later return from the settings screen sets nothing.
		shadowOf(device.app).grantPermissions(WRITE);
		screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertTrue("nothing started", !ringtoneServiceStarted());
		// The same request object shows that no new permission request was made.
		assertTrue(request == screen.getLastRequestedPermission());
	}

	@Test
	public void anEpisodeNotDownloadedIsReportedInAToast() throws Exception {
		shadowOf(device.app).grantPermissions(WRITE);
		try (LocalServer server = podcastHost()) {
			Audio95338 activity = open(Audio95338.class);
			// Group 2, row 0 on the podcast screen: the episode has not been downloaded, so the
			// expected toast says so and the notification default stays unset.
			choose(activity, 2, 0);
			String error = "The sound could not be set: the track has not been downloaded.";
			assertTrue("toast", device.until(() -> error.equals(ShadowToast.getTextOfLatestToast())));
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		}
	}

	private static LocalServer podcastHost() throws Exception {
		String feed = "<rss version=\"2.0\"><channel><title>P</title><item><title>Episode 1</title>"
				+ "<enclosure url=\"http://podcast.chilatalilbriki.example:8765/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
		// Fixed port 8765, the port named in the feed's enclosure URL.
		return new LocalServer(8765).route("/feed.rss", "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Takes the next started activity and expects a plain-text ACTION_SEND.
	 */
	private static String shared(Activity activity) {
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsTheListeningToText() throws Exception {
		Audio95337 activity = open(Audio95337.class);
		choose(activity, 4, 0);
		// The asset row's text carries no link, while the stream row's text adds its URI.
		assertEquals("Listening to Morning", shared(activity));
		choose(activity, 4, 3);
		assertEquals("Listening to Chilatalilbriki Radio http://radio.chilatalilbriki.example:8765/live", shared(activity));
		// With nothing playing or chosen, the share menu item gives the generic text.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)); // nothing playing or chosen
		assertEquals("Listening to Chilatalilbriki", shared(activity));

		try (LocalServer server = podcastHost()) {
			Audio95338 other = open(Audio95338.class);
			choose(other, 4, 0);
			// The episode's text ends with its enclosure URL.
			assertEquals("Listening to Episode 1 http://podcast.chilatalilbriki.example:8765/ep1.mp3", shared(other));
		}
	}
}
