/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. Each stage is recorded as a PlaylistStatus, both in a volatile field and in a private
 * SharedPreferences entry, so other components can poll it through the static getStatus helpers.
 * Load reads a file through a Playlist.PlaylistLoader and may reject it as stale, then stores the
 * result in the static currentPlaylist. Expand builds a larger playlist from that current one plus
 * four string-array resources, and save writes the current playlist through a loader. Outcomes go
 * out as local broadcasts carrying the status name, filename or playlist id. A cancel intent is
 * caught in onStartCommand on the main thread, so it can flag the running loader or expander while
 * onHandleIntent is still busy.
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

public class Audio55832_PlaylistManager extends IntentService {

	// ACTIONS
	private static final String ACTION_EXPAND = "com.mivorio.dev385961.app439973.Audio55832.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev385961.app439973.Audio55832.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev385961.app439973.Audio55832.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev385961.app439973.Audio55832.PlaylistManager.action.CANCEL";

    // EXTRAS
	private static final String EXTRA_FILENAME = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS";
	
	// BROADCASTS
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev385961.app439973.Audio55832.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev385961.app439973.Audio55832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev385961.app439973.Audio55832.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev385961.app439973.Audio55832.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev385961.app439973.Audio55832.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * The status is stored under the single key PREF_STATUS in a preferences file opened with mode
	 * 0 (MODE_PRIVATE).
	 */
	private static final String PREFS_NAME = "com.mivorio.dev385961.app439973.Audio55832.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written by setStatus and read from onDestroy on the main thread while jobs run on the worker
	 * thread, which is why it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save so that onStartCommand and onDestroy can flag
	 * it; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset here, so every later load or expand handled by the
	 * same service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * other components read and replace it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio55832_PlaylistManager() {
		super("Audio55832_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test only runs
	 * when maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55832_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on failure, cancellation, staleness or I/O error, and the stored status tells
	 * which. Example: with maxAge 86,400,000 ms (24 h), a file modified 25 h before now gives age
	 * 90,000,000, which is greater than maxAge, so the status is STALE. A negative age, from a
	 * modification time ahead of the clock, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return result;
		try {
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// On failure or cancellation the status stays LOADING; onHandleIntent detects the
			// cancel by asking the loader itself.
			if (loader.isFailed() || loader.isCancelled()) return result;
			long age = now - loader.lastModified;
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		}
		catch (FileNotFoundException ex) { setStatus(PlaylistStatus.NOT_FOUND); }
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

    
    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio55832_PlaylistManager.PREFS_NAME, 0);
        if ((prefs != null) && prefs.contains(Audio55832_PlaylistManager.PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(Audio55832_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Matches the ACTION_ and BROADCAST_ constants but not the EXTRA_ ones, which lack the
     * "Audio55832." segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev385961.app439973.Audio55832.PlaylistManager.";
    }
	
	/**
	 * These checks read the persisted status, so any component can use them without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
    
    static Playlist getCurrentPlaylist() {
        return Audio55832_PlaylistManager.currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio55832_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts from this service go through LocalBroadcastManager, so they reach only
		// receivers in this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the last status is SAVING the loader is left unflagged, so only a load in progress
		// is cancelled here; the expander is flagged in either case.
		if (status != PlaylistStatus.SAVING){
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent here after a restart; it is ignored.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first, so isLoadingOrExpanding returns true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			// Set once a loaded or not-loaded result has been broadcast
			boolean success = false; 
			//Get filename
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24 h default (86,400,000 ms) applies only to intents without the extra;
			// createLoadIntent always supplies 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600000L);
			// A missing or empty filename skips the load, leaves success false, and ends with
			// ERROR_LOADING.
			if ((filename != null) && !"".equals(filename)){
				//Load the playlist
				Playlist result = this.loadPlaylist(filename, maxAge);
				// Cancellation wins over a result. The cancel flag, a cancelled loader, or a
				// cancelled expander left over from an earlier expand each end the load with
				// CANCELLED_LOADING, even if a playlist was returned.
				if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (result != null) {
					//Broadcast playlist loaded
					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers can
						// already fetch it through getCurrentPlaylist.
						Audio55832_PlaylistManager.currentPlaylist = result;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcast);
					}
					success = true;
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					success = true;
				}
			}
			if (!success) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			// Expanding needs a playlist loaded or set earlier; without one it fails straight
			// away.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Get resourceIds and other parameters from intent
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfter = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
					
						// The expanded playlist takes the original's storage fields; its id and
						// title come through the constructor.
						expander.dataDir = playlist.dataDir;
						expander.savedAt = playlist.savedAt;
						expander.fileName = playlist.fileName;
						expander.flags = playlist.flags;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during addTracks or build is only seen here, and the built
			// playlist is then discarded.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null){
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced by the expanded playlist before receivers are
					// told.
					Audio55832_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// Saving runs on the same worker thread, so the status goes EXPANDED, then SAVING,
				// then SAVED or ERROR_SAVING, and a saved broadcast follows the expanded one.
				if (saveAfter)
					savePlaylist(expandedPlaylist, fileName);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} 
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			//Get filename
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. The new loader is
	 * stored in the field so that cancel can reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		}
		catch (IOException e){
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the new status is in the preferences before the job moves
	 * on to its next step.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(Audio55832_PlaylistManager.PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio55832_PlaylistManager.PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

	/**
	 * The status name is always included, while the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)	
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running job; the queued cancel intent later does nothing
		// in onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			if (expander != null)
				expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
