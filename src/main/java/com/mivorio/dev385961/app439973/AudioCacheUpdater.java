package com.mivorio.dev385961.app439973;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY = uri, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME): in its published map if there is one, else in the file's own map, and
 * writes the file. Reports SAVED or ERROR as a local broadcast carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.KEY");
		File file = getFileStreamPath(filename);
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
				map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
			map.setPath(key, intent.getStringExtra("com.mivorio.dev385961.app439973.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(file);
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.mivorio.dev385961.app439973.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
