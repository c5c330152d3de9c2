/*
 * Tests setting a shipped track as ringtone, notification sound or alarm sound from the screen's
 * context menu. pick sends a menu item whose group chooses the sound (in these tests 1 is
 * ringtone, 2 notification sound, 3 alarm sound) and whose id is the row position. writeSettings
 * sets the WRITE_SETTINGS app op, so each test decides whether the screen may change system
 * settings. Results are read back from Settings.System, from the content resolver's shadow or from
 * the latest Toast.
 */
package com.soldeno.lagudidikempot;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	private ActivityController<Audio574089> screen;
	private Audio574089 activity;

	@Before
	public void setUp() {
		// Storage starts mounted; one test removes it to check the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = Robolectric.buildActivity(Audio574089.class).setup();
		activity = screen.get();
		Host.waitFor(() -> true);
	}

	@After
	public void tearDown() {
		screen.pause().stop().destroy();
	}

	private void writeSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), mode);
	}

	private void pick(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	private String sound(String setting) {
		return Settings.System.getString(resolver, setting);
	}

	@Test
	public void setsShippedTrackAsRingtone() throws Exception {
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Writes to this media row land in stored and reads of it return those bytes, so the
		// copied sound can be compared with the asset.
		Uri row = Uri.parse("content://media/external_primary/audio/media/1");
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		shadowOf(resolver).registerOutputStream(row, stored);
		shadowOf(resolver).registerInputStreamSupplier(row, () -> new ByteArrayInputStream(stored.toByteArray()));

		// Group 1, row 0: ringtone from the first shipped track, track_1.wav.
		pick(1, 0);
		Host.waitFor(() -> sound(Settings.System.RINGTONE) != null);

		// The first insert into the media store must flag the row as a ringtone.
		assertEquals(Boolean.TRUE, shadowOf(resolver).getInsertStatements().get(0)
				.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// The ringtone setting must point to a row holding exactly the bytes of track_1.wav.
		assertArrayEquals(app.getAssets().open("track_1.wav").readAllBytes(),
				resolver.openInputStream(Uri.parse(sound(Settings.System.RINGTONE))).readAllBytes());
	}

	@Test
	public void asksForWriteSettingsAndStorageFirst() {
		// With the op refused, picking shows a dialog, and its positive button opens the system
		// write-settings screen with request code 50.
		writeSettings(AppOpsManager.MODE_IGNORED);
		pick(2, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(50, settings.requestCode);

		// Allowing the op and returning from that screen leads to a storage permission request
		// whose code matches the group picked.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});

		// Only with both settings access and storage granted is the notification sound set.
		Host.waitFor(() -> sound(Settings.System.NOTIFICATION_SOUND) != null);
	}

	@Test
	public void refusesWithoutStorageLiveStreamsAndRingtonesOnNonPhones() {
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Cleared so the final assertNull sees only services started in this test.
		shadowOf(app).clearStartedServices();
		pick(1, 0);
		// Denying storage ends the ringtone attempt.
		activity.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});

		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// With storage removed, the request is refused with a toast naming the sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(2, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
				activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		// Appended last, so getCount() - 1 is the live stream's row.
		playlist.items.add(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.Type.LIVE_STREAM));
		pick(3, playlist.getCount() - 1);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		// Without a phone radio the ringtone is refused.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		pick(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// None of the refused requests started a service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
