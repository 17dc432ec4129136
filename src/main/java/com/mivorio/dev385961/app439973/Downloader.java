package com.mivorio.dev385961.app439973;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page "7.html" beside a live stream (execute with the stream's URL: for
 * http://host:port/live it is http://host:port/7.html) into a ShoutcastInfo.
 */
public class Downloader extends LoaderTask<String> {
	/** the host answered with an HTTP error */
	static final int ERROR_STATUS = -1;
	/** the host could not be reached or read */
	static final int ERROR_NETWORK = -2;
	/** the page is not a status page */
	static final int ERROR_CONTENT = -3;

	static final int TIMEOUT_MILLIS = 15000;

	private MetadataFetchTask.ResultListener listener;
	private String url;
	private int error;

	public Downloader(Callback callback) {
		super(callback);
	}

	public Downloader(MetadataFetchTask.ResultListener listener) {
		super(null);
		this.listener = listener;
	}

	@Override
	protected Object load(String streamUrl) {
		url = streamUrl;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_STATUS;
					return null;
				}
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					page.write(buffer, 0, n);
				}
				ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
				error = info == null ? ERROR_CONTENT : 0;
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_NETWORK;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (listener == null) {
			super.onPostExecute(result);
			return;
		}
		if (result == null) {
			listener.onError(url, error);
			result = ShoutcastInfo.empty();
		}
		listener.onResult((ShoutcastInfo) result);
	}
}
