package com.mivorio.dev385961.app439973;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, publishes its map under that name
 * (AudioCacheService.registerCache), and reports LOADED, FILE_NOT_FOUND or ERROR as a local
 * broadcast carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "FILE_NOT_FOUND";
		if (file.exists()) {
			try {
				AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
				result = "LOADED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.mivorio.dev385961.app439973.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
