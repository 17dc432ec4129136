/*
 * Loads, expands and saves a playlist on the IntentService worker thread. It stores each step's
 * status in shared preferences and reports results through local broadcasts. The static helpers
 * let other components queue work and read the status without binding to the service. The playlist
 * lives in a static field shared across service instances, and expand and save both act on it, so
 * a successful load or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand on the main thread, so they reach a request that is already running by flagging
 * the loader and the expander.
 */
package com.mivorio.dev385961.app439973;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55849_PlaylistManager extends IntentService 
{
	/**
	 * Set by a successful load or expansion, or by setCurrentPlaylist; ACTION_EXPAND and
	 * ACTION_SAVE read it, and it outlives any one service instance.
	 */
	private static Playlist currentPlaylist;
	// Use these constant when constructing Intents used to call this service.
	static final String ACTION_LOAD = "com.mivorio.dev385961.app439973.Audio55849.PlaylistManager.action.LOAD";
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true until this instance ends.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status given to setStatus; broadcasts read it for STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader in use so onStartCommand and onDestroy can cancel it from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Name of the shared preferences file holding the last known status.
	private static final String PREFS_NAME = "com.mivorio.dev385961.app439973.Audio55849.PlaylistManager";

	public static String getPrefix() { return "com.mivorio.dev385961.app439973.Audio55849.PlaylistManager."; }
	static final String ACTION_SAVE = "com.mivorio.dev385961.app439973.Audio55849.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev385961.app439973.Audio55849.PlaylistManager.action.CANCEL";
	// Use these constant when constructing Intents which will be broadcast.
	static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev385961.app439973.Audio55849.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev385961.app439973.Audio55849.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev385961.app439973.Audio55849.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev385961.app439973.Audio55849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ERROR_BROADCAST = "com.mivorio.dev385961.app439973.Audio55849.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_EXPAND = "com.mivorio.dev385961.app439973.Audio55849.PlaylistManager.action.EXPAND";
	// For these actions, use these extras to pass parameters.
	public static final String FILE_NAME_EXTRA = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * createLoadIntent sends 0 here; if the extra is absent, onHandleIntent defaults to one day.
	 */
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Values to use when passing parameter extras
	private static final long ONE_DAY_IN_MILLISECS = 1000L * 60L * 60L * 24L;

	// For broadcasts, the broadcaster will pass the extra data described here.
	public static final String STATUS_EXTRA = "com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID";

	public Audio55849_PlaylistManager() 
	{
		super("Audio55849_PlaylistManager");
	}

	/**
	 * Creates an intent to enqueue a request to load a playlist.
	 */
	static Intent createLoadIntent(Context ctx, 
			String fileName) 
	{
		// Explicit intent, so the request is delivered only to this service's queue.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio55849_PlaylistManager.class); 
		intent.putExtra(FILE_NAME_EXTRA, fileName);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // A max age of zero disables the staleness check
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader fails or is
	 * cancelled; on failure or cancel the status is left as the caller set it, and onHandleIntent
	 * reads the cancel flags to tell the cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) 
	{
		Playlist retval = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isFailed() && !loader.isCancelled())
				{
					long age = now - loader.lastModified;
					// Example: with a one-day maxAge (86,400,000 ms) and a file modified 25 hours
					// ago, age is 90,000,000, so the result is STALE and no playlist; a negative
					// age (modified in the future) is also treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) 	// Only check stale state if a non-zero max age was given
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						retval = loader.createPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(retval);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return retval;
	}

	/**
	 * Reads the persisted status, so it works even when the service isn't running; it returns
	 * UNKNOWN when nothing was stored, and valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS"))
		{
			playlistStatus = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * On success it sets SAVED and broadcasts the file name; a null playlist, a null or empty
	 * name, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; because the status is SAVING, onDestroy will not cancel
			// this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILE_NAME_EXTRA, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus callers in other components see the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (playlistPrefs != null)
		{
			SharedPreferences.Editor playlistEditor = playlistPrefs.edit();
			if (playlistEditor != null)
			{
				playlistEditor.putString("STATUS", s.name());
				playlistEditor.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so setStatus must run first; the file name and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistName) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			intent.putExtra(FILE_NAME_EXTRA, filename);
		}
		if (playlistName != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistName);			
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);	  
	}

	/**
	 * Also true while expanding, since EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);	  
	}

	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the save can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one queued intent at a time; ACTION_CANCEL does its work
	 * in onStartCommand and does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILE_NAME_EXTRA);
				// A missing extra means a one-day limit, while createLoadIntent's 0 turns the
				// check off.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY_IN_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancel that arrives during the
				// load reports CANCELLED_LOADING even if a playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null) {
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILE_NAME_EXTRA, filename);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);            
					}
					return;
				}
				// Reached when no playlist was returned and nothing was cancelled; STATUS_EXTRA
				// then carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed or
				// cancelled itself.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(STATUS_EXTRA, status.name());
				broadcastIntent.putExtra(FILE_NAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} 
			else if (ACTION_EXPAND.equals(action)) {
				String playlistName = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
					return;
				}
				playlistName = playlist.id;
				// The four extras must be valid string-array resource ids; with the 0 default,
				// getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				boolean saveAfterExpanding = false;
				final String filename = intent.getStringExtra(FILE_NAME_EXTRA);
				// A null file name passes this check, so savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// Builds a new playlist with the same id, title, URLs and directory, plus
						// tracks taken from the four parallel arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.url = playlist.url;
							expander.baseUrl = playlist.baseUrl;
							expander.directory = playlist.directory;
							expander.dirName = playlist.dirName;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build(); 
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistName);
					return;
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// currentPlaylist is still the playlist from before expansion here; it is
					// replaced a few lines below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);				
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistName);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, and reports an error if there is no
				// current playlist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILE_NAME_EXTRA);
				savePlaylist(currentPlaylist, filename);				
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because a queued intent would wait behind
			// the very request it means to cancel; the intent is still passed to super and gets
			// queued.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// onDestroy then runs and cancels any loader or expander that is still running or
				// pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
