package com.soldetro.thepolicemp3songs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (the RingtoneManager
 * type in RINGTONE_TYPE): copies its audio into the matching public folder of external storage,
 * registers the copy with MediaStore as that kind of sound and makes it the default. Broadcasts
 * RINGTONE_SET when done, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.soldetro.thepolicemp3songs.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.soldetro.thepolicemp3songs.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.soldetro.thepolicemp3songs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try {
			String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = AudioItem.fileName(item.url);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			ContentResolver resolver = this.getContentResolver();
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// MediaStore owns the public folders from Android 10 on: it makes the file in the
				// folder given, and the audio is written through it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				uri = resolver.insert(table, values);
				if (uri != null) {
					try {
						copy(this.open(item, folder), resolver.openOutputStream(uri));
					} catch (IOException exception) {
						resolver.delete(uri, null, null);
						throw exception;
					}
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(this.open(item, folder), new FileOutputStream(file));
				// An entry left by an earlier copy would clash with the new one's path.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(table, values);
			}
			if (uri == null) {
				throw new IOException("MediaStore refused " + name);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			this.sendBroadcast(new Intent("com.soldetro.thepolicemp3songs.SetRingtoneService.RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
		} catch (Exception exception) {
			Intent error = new Intent("com.soldetro.thepolicemp3songs.SetRingtoneService.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra("com.soldetro.thepolicemp3songs.extra.ERROR_MESSAGE", exception.toString());
			this.sendBroadcast(error);
		}
	}

	/**
	 * The track's audio: an asset under the playlist folder (when there is one), a remote URL, or
	 * a local file path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return this.getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
		}
		return item.isRemote() ? new URL(item.url).openStream() : new FileInputStream(item.url);
	}

	private static void copy(InputStream source, OutputStream target) throws IOException {
		try (InputStream in = source; OutputStream out = target) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
		}
	}
}
