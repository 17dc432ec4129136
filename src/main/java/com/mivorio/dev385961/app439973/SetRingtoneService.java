package com.mivorio.dev385961.app439973;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an audio page's track (extra AUDIO_ITEM, a bundled file in AUDIO_FOLDER or a file at a
 * URL) the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): adds a copy to the media store as a sound of that kind and makes it the default. Answers
 * with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	static final String PREFIX = "com.mivorio.dev385961.app439973.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = ERROR;
		try {
			if (item != null && !item.type.isLiveStream()) {
				Uri uri = save(item, intent.getStringExtra(AUDIO_FOLDER), type);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = RINGTONE_SET;
				}
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Adds a copy of the track to the media store, as a sound of the type in the shared folder of
	 * that kind (written through the store, or as a file there before Android 10), and returns its
	 * uri in the store.
	 */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri;
		OutputStream out;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = uri != null ? getContentResolver().openOutputStream(uri) : null;
		} else {
			File directory = Environment.getExternalStoragePublicDirectory(kind);
			File file = new File(directory, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			out = directory.isDirectory() || directory.mkdirs() ? new FileOutputStream(file) : null;
			uri = out != null ? getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values) : null;
		}
		if (out == null) {
			return null;
		}
		InputStream in = null;
		boolean done = false;
		try {
			if (item.type == AudioItem.Type.ASSET) {
				in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
			} else {
				in = new URL(item.uri).openStream();
			}
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			done = true;
		} finally {
			out.close();
			if (in != null) {
				in.close();
			}
			if (!done) {
				if (uri != null) {
					getContentResolver().delete(uri, null, null);
				}
				String data = values.getAsString(MediaStore.MediaColumns.DATA);
				if (data != null) {
					new File(data).delete();
				}
			}
		}
		return uri;
	}
}
