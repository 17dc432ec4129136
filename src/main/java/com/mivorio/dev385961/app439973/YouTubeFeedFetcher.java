package com.mivorio.dev385961.app439973;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mivorio.dev385961.app439973.YouTubeContract.VideoItemsTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a feed of the YouTube Data API v3 (channels, playlistItems or search), page by page, and
 * stores its videos in YouTubeContract.VideoItemsTable under the given channel id.
 */
public class YouTubeFeedFetcher {
	/**
	 * The setting that holds the API's base URL; its default is R.string.youtube_api_base_url.
	 */
	public static final String PREF_API_BASE_URL = "youtube_api_base_url";

	/**
	 * The API key, or null when none is configured.
	 */
	public String apiKey;
	/**
	 * Tells why the last fetch failed.
	 */
	public String errorMessage;

	private final Context context;
	private final String apiBaseUrl;

	public YouTubeFeedFetcher(Context context) {
		this.context = context;
		String key = context.getString(R.string.youtube_api_key);
		apiKey = key.length() > 0 ? key : null;
		apiBaseUrl = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_API_BASE_URL, context.getString(R.string.youtube_api_base_url));
		errorMessage = context.getString(R.string.youtube_feed_error);
	}

	public void setError(int code) {
		errorMessage = context.getString(R.string.youtube_feed_error_code, code);
	}

	/**
	 * Reads the uploads playlist of each channel of the feed, then fetches its items.
	 */
	public boolean fetchChannels(Uri uri, long channelId, ContentResolver resolver) {
		List<String> uploads = new ArrayList<String>();
		try {
			List<JSONObject> channels = fetchItems(uri);
			if (channels == null) {
				return false;
			}
			for (JSONObject channel : channels) {
				uploads.add(channel.getJSONObject("contentDetails").getJSONObject("relatedPlaylists").getString("uploads"));
			}
		} catch (IOException | JSONException e) {
			Log.w("YouTubeFeedFetcher", "fetching " + uri, e);
			return false;
		}
		boolean success = !uploads.isEmpty();
		for (String playlistId : uploads) {
			Uri playlist = new Uri.Builder().path("playlistItems").appendQueryParameter("part", "snippet")
					.appendQueryParameter("maxResults", "50").appendQueryParameter("playlistId", playlistId).build();
			success = fetchPlaylistItems(playlist, channelId, resolver) && success;
		}
		return success;
	}

	public boolean fetchPlaylistItems(Uri uri, long channelId, ContentResolver resolver) {
		return fetchVideos(uri, channelId, resolver, false);
	}

	public boolean fetchSearch(Uri uri, long channelId, ContentResolver resolver) {
		return fetchVideos(uri, channelId, resolver, true);
	}

	/**
	 * Stores the videos of a playlistItems or search feed. A search may also find channels and
	 * playlists: only videos are stored.
	 */
	private boolean fetchVideos(Uri uri, long channelId, ContentResolver resolver, boolean search) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		try {
			List<JSONObject> items = fetchItems(uri);
			if (items == null) {
				return false;
			}
			for (JSONObject item : items) {
				JSONObject snippet = item.getJSONObject("snippet");
				String videoId = search ? item.getJSONObject("id").optString("videoId")
						: snippet.getJSONObject("resourceId").getString("videoId");
				if (videoId.length() > 0) {
					rows.add(toRow(videoId, snippet, channelId));
				}
			}
		} catch (IOException | JSONException e) {
			Log.w("YouTubeFeedFetcher", "fetching " + uri, e);
			return false;
		}
		resolver.bulkInsert(VideoItemsTable.CONTENT_URI, rows.toArray(new ContentValues[rows.size()]));
		return true;
	}

	private static ContentValues toRow(String videoId, JSONObject snippet, long channelId) {
		ContentValues row = new ContentValues();
		row.put(VideoItemsTable.CHANNEL_ID, channelId);
		row.put(VideoItemsTable.VIDEO_ID, videoId);
		row.put(VideoItemsTable.TITLE, snippet.optString("title"));
		row.put(VideoItemsTable.DESCRIPTION, snippet.optString("description"));
		row.put(VideoItemsTable.PUBLISHED_AT, snippet.optString("publishedAt"));
		JSONObject thumbnails = snippet.optJSONObject("thumbnails");
		JSONObject thumbnail = thumbnails == null ? null : thumbnails.optJSONObject("medium");
		if (thumbnail == null && thumbnails != null) {
			thumbnail = thumbnails.optJSONObject("default");
		}
		row.put(VideoItemsTable.THUMBNAIL_URL, thumbnail == null ? null : thumbnail.optString("url"));
		row.put(VideoItemsTable.LAST_UPDATE, TimestampUtils.getCurrentTimestamp());
		return row;
	}

	/**
	 * The items of every page of the feed, following nextPageToken; null when the API answers
	 * with an error. The feed is asked of the API at the base URL setting, by its last path
	 * segment and its query.
	 */
	private List<JSONObject> fetchItems(Uri feed) throws IOException, JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		String pageToken = null;
		do {
			Uri.Builder request = Uri.parse(apiBaseUrl).buildUpon().appendEncodedPath(feed.getLastPathSegment())
					.encodedQuery(feed.getEncodedQuery()).appendQueryParameter("key", apiKey);
			if (pageToken != null) {
				request.appendQueryParameter("pageToken", pageToken);
			}
			JSONObject page = get(request.build().toString());
			if (page == null) {
				return null;
			}
			JSONArray pageItems = page.optJSONArray("items");
			for (int i = 0; pageItems != null && i < pageItems.length(); i++) {
				items.add(pageItems.getJSONObject(i));
			}
			pageToken = page.optString("nextPageToken", null);
		} while (pageToken != null);
		return items;
	}

	private JSONObject get(String url) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				setError(status);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}
}
