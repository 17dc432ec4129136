/*
 * Keeps the cache items of one cache file by track uri and saves and loads them as one JSON object
 * of uri to item with the fields state, cached, fileName and position. AudioCacheUpdater records a
 * finished download through setPath, setDownloaded and setStatus and then calls save,
 * AudioCacheSaver calls save, AudioCacheLoader builds a map with load, and AudioService reads
 * isDownloaded and getPath. The methods that touch the items lock the map, so a call sees no other
 * thread's half-done change.
 */
package com.mivorio.dev385961.app439973;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, by track uri. Saved as a JSON object of uri to item.
 * The cache services read and write it on their worker threads, so its methods are synchronized.
 */
public class AudioCacheMap {

	public interface CacheMapListener {
		void cacheItemRemoved(String uri, String path, boolean removed);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	AudioCacheProvider.CacheStatusListener statusListener;
	CacheMapListener listener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(CacheMapListener listener) {
		this.listener = listener;
	}

	/**
	 * Creates the item on first use, so the setters never need a check first; callers hold the
	 * map's lock, or in load the map is not yet shared.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** Takes in the other map's items; they replace this map's items of the same uri. */
	public synchronized void replaceFrom(AudioCacheMap other) {
		// Both maps are locked, this one first, then the other. The other map's item objects are
		// put in as they are, so the two maps then share them.
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	public synchronized void setProgress(String uri, int progress) {
		item(uri).position = progress;
	}

	public synchronized void setStatus(String uri, CacheItem.CacheState state) {
		CacheItem item = item(uri);
		// The status listener hears only real changes: setting the same state twice calls it once.
		if (item.state != state) {
			item.state = state;
			if (statusListener != null)
				statusListener.cacheItemStatusChanged(uri, state);
		}
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		item(uri).cached = downloaded;
	}

	public synchronized boolean isDownloaded(String uri) {
		return contains(uri) && items.get(uri).cached;
	}

	/** Path of the item's downloaded file, or "" when it has none. */
	public synchronized String getPath(String uri) {
		String fileName = contains(uri) ? items.get(uri).fileName : "";
		// Only the file name is stored, so the path is rebuilt in the cache directory: a stored
		// "123_song.mp3" gives "<files dir>/audio/123_song.mp3".
		return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
	}

	public String getCacheDirectory() {
		return new File(MivorioApplication.getAppContext().getFilesDir(), "audio").getPath();
	}

	/** A new path in the cache directory for a download of the uri. */
	public String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		return new File(getCacheDirectory(), System.currentTimeMillis() + "_" + (name != null ? name : "audio")).getPath();
	}

	public synchronized void setPath(String uri, String path) {
		item(uri).fileName = new File(path).getName();
	}

	public synchronized CacheItem.CacheState getStatus(String uri) {
		return contains(uri) ? items.get(uri).state : CacheItem.CacheState.NONE;
	}

	public synchronized CacheItem getItem(String uri) {
		return contains(uri) ? items.get(uri) : CacheItem.empty();
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	synchronized void save(File file) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("cached", item.cached)
					.put("fileName", item.fileName).put("position", item.position));
		}
		// The whole file is rewritten with the current items.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	static AudioCacheMap load(File file) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the file, which ends the loop.
			for (int count; (count = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, count);
		} finally {
			in.close();
		}
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
			String uri = uris.next();
			// Each item needs all four keys; a missing key makes the get call throw JSONException.
			JSONObject o = json.getJSONObject(uri);
			CacheItem item = map.item(uri);
			item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			item.cached = o.getBoolean("cached");
			item.fileName = o.getString("fileName");
			item.position = o.getInt("position");
		}
		return map;
	}
}
