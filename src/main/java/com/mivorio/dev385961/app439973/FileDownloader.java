package com.mivorio.dev385961.app439973;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per started intent with an HTTP GET (extras FROM_URI, TO_PATH, ACCEPT_HEADER,
 * UNACCEPTABLE_MIME_TYPES, TIMESTAMP) and reports DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR as local broadcasts carrying the request's extras. An answer of an
 * unacceptable MIME type is refused. A CANCEL intent stops the download of its uri requested
 * before it, whether queued or running.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.mivorio.dev385961.app439973.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	/** Time of the last cancel request, by uri. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded at once, as the download it stops may be running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancels.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"), intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelled = cancels.get(uri);
		if (cancelled == null || cancelled < timestamp)
			return false;
		cancels.remove(uri);
		return true;
	}

	private Intent reply(Intent request, String result) {
		return new Intent(PREFIX + "FileDownloader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		File toFile = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
		if (isCancelled(fromUri, timestamp)) {
			send(reply(intent, "CANCELLED"));
			return;
		}
		send(reply(intent, "DOWNLOADING"));

		HttpURLConnection connection = null;
		boolean cancelled = false;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException(getString(R.string.unacceptable_content_type, type));

			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[16384];
				long done = 0;
				long lastReport = 0;
				for (int count; (count = in.read(buffer)) > 0; ) {
					if (isCancelled(fromUri, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					// At most four progress reports a second.
					if (System.currentTimeMillis() - lastReport >= 250) {
						lastReport = System.currentTimeMillis();
						send(reply(intent, "PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			toFile.delete();
			send(reply(intent, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.download_error, e.getMessage())));
			return;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		if (cancelled) {
			toFile.delete();
			send(reply(intent, "CANCELLED"));
		} else {
			send(reply(intent, "DOWNLOADED"));
		}
	}
}
