/*
 * Drives the screen's context and options menus under Robolectric to check setting a playlist item
 * as the ringtone, notification or alarm sound, and sharing it. Each test launches the screen and
 * picks a menu group and item through select(). It then lets queued work and started services run
 * before reading the outcome from MediaStore, RingtoneManager, broadcasts, toasts or started
 * intents. The storage permission and the write-settings app-op are set per test, and the tests
 * check that no service starts while either is refused.
 */
package com.soldetro.thepolicemp3songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** Set as ringtone / notification / alarm (context menu groups 1-3) and sharing. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
	/**
	 * Shared prefix of the service's broadcast action ("RINGTONE_SET") and intent extra
	 * ("RINGTONE_TYPE").
	 */
	private static final String EXTRA = "com.soldetro.thepolicemp3songs.SetRingtoneService.";
	/**
	 * URL of the playlist's second item; sharesTheTrackAndWhatIsPlaying gives it media info so the
	 * shadow player can play it.
	 */
	private static final String REMOTE = "https://audio.example.com/tracks/track_two.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private Audio246665 activity;

	@Before
	public void setUp() {
		this.activity = Host.launch().get();
		// Reports external storage as mounted for every test before any item is selected.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The group id picks the action (1 ringtone, 2 notification, 3 alarm, 4 share), and the item
	 * id is the playlist position; idling afterwards lets posted work finish before assertions.
	 */
	private void select(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		this.activity.onContextItemSelected(item);
		Host.idle();
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this app's uid; MODE_ERRORED refuses the write and
	 * MODE_ALLOWED grants it.
	 */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), mode);
	}

	/**
	 * getNextStartedService removes the intent from the queue, so two calls never see the same
	 * start, and it returns null when nothing was started.
	 */
	private Intent startedService() {
		Host.idle();
		return shadowOf(this.app).getNextStartedService();
	}

	/** The text of the ACTION_SEND the screen started. */
	private String shared() {
		// Pops the next started activity, so consecutive calls check consecutive shares.
		Intent sent = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void assetBecomesRingtoneNotificationAndAlarm() throws Exception {
		shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AssetFileDescriptor asset = this.app.getAssets().openFd("track_one.mp3");
		// The descriptor is opened only to learn the asset's byte length, which is compared with
		// each copy below.
		asset.close();
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Index i drives menu group i + 1 and the matching entries of the three parallel arrays.
		for (int i = 0; i < 3; i++) {
			this.select(i + 1, 0);
			// Runs the started service so the copy and its MediaStore entry exist before the
			// query.
			Host.runServices();
			// The default sound of the type is the MediaStore entry of a copy in the folder.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.app, types[i]);
			try (Cursor entry = this.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, flags[i]}, null, null, null)) {
				assertTrue(entry.moveToFirst());
				File copy = new File(entry.getString(0));
				assertEquals(folders[i], copy.getParentFile().getName());
				// Equal sizes show the whole asset was copied, not just part of it.
				assertEquals(asset.getLength(), copy.length());
				assertEquals("Track One", entry.getString(1));
				assertEquals("audio/mpeg", entry.getString(2));
				assertEquals(1, entry.getInt(3));
			}
			List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
			// Only the latest broadcast is checked, so each of the three passes needs its own
			// RINGTONE_SET.
			assertEquals(EXTRA + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());
		}
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenIsAskedAndTheRequestRepeats() {
		shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the app-op refused, selecting group 1 shows a dialog instead of starting the
		// service.
		this.writeSettings(AppOpsManager.MODE_ERRORED);
		this.select(1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		ShadowActivity.IntentForResult request = shadowOf(this.activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		assertEquals("package:" + this.app.getPackageName(), request.intent.getDataString());
		// Request code 50 is the one the screen's result handler must recognise to repeat the
		// pending request.
		assertEquals(50, request.requestCode);
		assertNull(this.startedService());

		this.writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(this.activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		Intent started = this.startedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		// TYPE_RINGTONE is 1, so the default 0 of getIntExtra could not pass this check by
		// accident.
		assertEquals(RingtoneManager.TYPE_RINGTONE, started.getIntExtra(EXTRA + "RINGTONE_TYPE", 0));
	}

	@Test
	public void aDeniedStoragePermissionSetsNothing() {
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		this.select(2, 0);
		// Storage is not granted here, so the screen asks for it with request code 2, which is
		// answered as denied just below.
		assertEquals(2, shadowOf(this.activity).getLastRequestedPermission().requestCode);
		this.activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(this.startedService());
	}

	@Test
	public void liveStreamAndRingtoneWithoutPhoneAreRefused() {
		shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Position 2 is the live stream, refused as an alarm before any permission step.
		this.select(3, 2);
		assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		// Only the ringtone action is checked against the phone type here.
		shadowOf((TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		this.select(1, 0);
		assertEquals("Unable to set a ringtone: this device is not a phone.", ShadowToast.getTextOfLatestToast());
		assertNull(this.startedService());
	}

	@Test
	public void sharesTheTrackAndWhatIsPlaying() {
		// Sharing an item gives its title followed by its file name or URL.
		this.select(4, 0);
		assertEquals("Listening to Track One track_one.mp3", this.shared());

		// The options menu shares the playing track, else the current item, else the title.
		RoboMenuItem share = new RoboMenuItem(R.id.share);
		this.activity.onOptionsItemSelected(share);
		// Nothing is playing and there is no current item yet, so the activity title is used.
		assertEquals("Listening to " + this.activity.getString(R.string.Audio246665_activity_title), this.shared());
		Playlist playlist = Audio246665_PlaylistManager.getCurrentPlaylist();
		// Index 2 is the live stream, whose URL is shared.
		playlist.setCurrentIndex(2);
		this.activity.onOptionsItemSelected(share);
		assertEquals("Listening to Live Radio http://stream.example.com:8000/live", this.shared());
		// A 205000 ms duration lets the shadow player prepare REMOTE; group 14 on item 1 then
		// starts Track Two, as the last assertion shows.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(205000, 0));
		this.select(14, 1);
		Host.runServices();
		// The playing track wins over a current item elsewhere.
		playlist.setCurrentIndex(2);
		this.activity.onOptionsItemSelected(share);
		assertEquals("Listening to Track Two " + REMOTE, this.shared());
	}
}
