/*
 * Runs playlist jobs (load, expand, save) one intent at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes the current PlaylistStatus to private
 * shared preferences, where other components poll it through readStatus and the is... helpers. The
 * loaded or expanded playlist lives in a static field shared across the process, so an expand or
 * save acts on whatever the last load or expand left there. Cancel requests are caught in
 * onStartCommand on the main thread, so they reach a running loader or expander before the queued
 * job finishes.
 */
package com.mivorio.dev385961.app439973;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55854_PlaylistManager extends IntentService
{
	/**
	 * Each broadcast action is the shared prefix from getActionPrefix plus a suffix, so receivers
	 * must register for the full string.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = Audio55854_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio55854_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio55854_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = Audio55854_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = Audio55854_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	/**
	 * Preference file and key holding the status name; setStatus writes it and readStatus reads
	 * it, possibly from another component.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev385961.app439973.Audio55854.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	private static final String ACTION_LOAD = Audio55854_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = Audio55854_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Audio55854_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Audio55854_PlaylistManager.getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Used only when a load intent has no age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 * createLoadIntent always passes 0, which turns the age check off.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 24 hours
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance; a successful load or expand replaces it, and an
	 * expand or save reads it.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.mivorio.dev385961.app439973" + ".Audio55854.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Max age 0 makes loadPlaylist skip the staleness check, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55854_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name, though setStatus only ever stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
		{
			String statusStr = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio55854_PlaylistManager()
	{
		super("Audio55854_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect mid-job; the
	 * cancel intent still goes to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * savePlaylist also stores its PlaylistLoader in loader, so the SAVING check keeps a save in
	 * progress from being cancelled here; the expander is cancelled in any status.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Load path: loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and a
				// null result is broadcast as NOT_LOADED carrying that status.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the result so that a playlist finished after a cancel is
					// discarded; an expander left from an earlier expand also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					}
					else
					{
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, e.g. STALE for a file older than
						// the max age.
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expand path: builds a new playlist from the current one plus tracks from four
				// string-array resources named by the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (originalPlaylist != null)
				{
					playlistId = originalPlaylist.id;
				
					// Each resource id defaults to 0 when the extra is absent.
					int rawFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int rawTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int rawDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int rawTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false, so a save
					// is attempted and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before any work reports CANCELLED_EXPANDING and ends
					// the job with no expander created.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander keeps the original id and title and copies description,
							// author, artwork and genre before build.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(rawFilesResId);
								String[] titles = resources.getStringArray(rawTitlesResId);
								String[] descriptions = resources.getStringArray(rawDescriptionsResId);
								String[] trackTypes = resources.getStringArray(rawTrackTypesResId);
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.artwork = originalPlaylist.artwork;
								expander.genre = originalPlaylist.genre;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the original playlist, not the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null)
						{
							// The expanded playlist becomes the current one.
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						if (saveAfterExpanding)
						{
							// Status moves EXPANDED to SAVING to SAVED or ERROR_SAVING, and each
							// step is broadcast or stored in turn.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				}
				else
				{
					// No current playlist exists to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand stored, which may be null; savePlaylist
				// then reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}


	/**
	 * Returns the playlist, or null with the status saying why. Example: max age 86,400,000 and
	 * lastModified 90,000,000 ms before now gives fileAge 90,000,000 > max, so STALE and null; a
	 * negative age, a timestamp in the future, is stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load without an exception leaves the status at LOADING and
				// returns null.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					if (maxAgeMillisecs > 0L)
					{
						long fileAge = now - loader.lastModified;
						if (fileAge < 0L || fileAge > maxAgeMillisecs)
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigning loader lets onDestroy see the SAVING status and leave this save running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(responseIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always includes the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

}
