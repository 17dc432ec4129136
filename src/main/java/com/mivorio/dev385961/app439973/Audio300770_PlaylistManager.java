/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every step's status
 * is kept both in a volatile field and in a SharedPreferences file, so the static helpers can read
 * it from any ContextWrapper. The loaded or expanded playlist is held in the static
 * currentPlaylist, and the expand and save actions read it from there, so they rely on an earlier
 * successful load, expand or setCurrentPlaylist call. Cancel intents are handled on the main
 * thread in onStartCommand, which sets flags that the worker checks after loading or expanding.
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

public class Audio300770_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.mivorio.dev385961.app439973.Audio300770" + ".PlaylistManager.";

    public static String getPrefix() { return PREFIX; }
	
	/**
	 * Action strings matched in onHandleIntent; CANCEL is also intercepted in onStartCommand
	 * before it reaches the queue.
	 */
	private static final String ACTION_CANCEL =
			"com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD =
			"com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.action.SAVE";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; every
	 * broadcast built here also adds CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use a different prefix from the actions (no Audio300770 segment), so senders must
	 * use these constants rather than deriving keys from PREFIX.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Holds the latest status under PREF_STATUS, so the status outlives this service instance and
	 * can be read by the static helpers.
	 */
	private static final String PREFS_FILENAME =
			"com.mivorio.dev385961.app439973.Audio300770.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; written after a successful load or expansion
     * and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio300770_PlaylistManager() { super("Audio300770_PlaylistManager"); }

	/**
	 * A max age of 0 accepts the file whatever its age; without this extra, onHandleIntent would
	 * default to 86400000 ms, i.e. 24 hours.
	 */
	static Intent createLoadIntent(Context ci, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ci, Audio300770_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Stores the new loader in the field before loading, so a cancel arriving from the main thread
	 * can reach it; returns null on cancel, failure, staleness, a missing file or an IO error.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) { return result; }
		
		PlaylistStatus newStatus;
		try {
			// Taken before the load, so time spent reading doesn't count toward the age. With
			// maxAgeMillis 86400000 and a file modified 90000000 ms earlier, the age exceeds the
			// limit and the result is STALE; a future timestamp gives a negative age and is also
			// STALE.
			long nowMillis = System.currentTimeMillis();
			
			loader.load(this, filename);
			// Status is left at LOADING here; onHandleIntent then checks the cancel flags and
			// decides the outcome.
			if (loader.isCancelled() || loader.isFailed()) { return result; }
			
			// A max age of zero or less disables the staleness check
			long playlistAgeMillis = nowMillis - loader.lastModified;
			if (maxAgeMillis > 0
					&& (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			
			result = loader.createPlaylist(this);
			
			newStatus = PlaylistStatus.FRESH;
			setStatus(newStatus);

            AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
			setStatus(newStatus);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILENAME, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

    static void setCurrentPlaylist(Playlist currentPlaylist) { Audio300770_PlaylistManager.currentPlaylist = currentPlaylist; }
	
	/**
	 * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) { return; }
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
	            i.addCategory(Intent.CATEGORY_DEFAULT);
	            i.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(i);
	            return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING); 
        broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers set the status before calling this; null filename or
	 * playlistId are simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
    	i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { i.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { i.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Used as a busy test while loading; expansion also counts because it reads and replaces
	 * currentPlaylist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since onCreate runs before onStartCommand and
        // every broadcast uses this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// A loader used for saving is not marked cancelled, so a save in progress is not
		// interrupted when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) { loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED; }
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) { expander.cancel(); }
		}
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 86400000 ms (24 hours) when the extra is absent.
			final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after the load returns, because loadPlaylist runs synchronously and a cancel
			// can arrive meanwhile on the main thread.
			if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING); 
                broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers calling getCurrentPlaylist get the new
                    // playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
			}
			else {
				// The status carried is the one loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING when the loader failed.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Copied into a local so a concurrent setCurrentPlaylist can't change the source
			// partway through.
			final Playlist srcPlaylist = currentPlaylist;
			if (srcPlaylist != null) {
				final String srcPlaylistId = srcPlaylist.id;
				// All four ids must name string-array resources, since each is passed to
				// getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes the empty-string test; savePlaylist then rejects it
				// and ends with ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(saveFilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist result = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
				}
				else if (srcPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander keeps the source id, title and metadata and appends tracks
						// from the four parallel arrays; build returns a new playlist.
						expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
						if (expander != null) {
							final String[] files =
									res.getStringArray(filesResId);
							final String[] titles =
									res.getStringArray(titlesResId);
							final String[] descriptions =
									res.getStringArray(descriptionsResId);
							final String[] trackTypes =
	                                res.getStringArray(trackTypesResId);

	                        expander.description = srcPlaylist.description; expander.category = srcPlaylist.category;
	                        expander.author = srcPlaylist.author; expander.imageUrl = srcPlaylist.imageUrl;
	                        result = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylistId);
					return;
				}
				
				if (result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylistId);
					return;
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist, before currentPlaylist is
                    // replaced by the expanded result.
                    AudioService.onPlaylistExpanded(srcPlaylist);

                    if (result != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist here means a later ACTION_SAVE writes the
                        // expanded version.
                        currentPlaylist = result;
                        i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(i);
                    }
					
					// Runs within the same intent, so status goes EXPANDED, SAVING, then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(result, saveFilename); 
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist ends as ERROR_SAVING inside savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so the cancel
		// reaches work already running on the worker; the intent is still passed to super and
		// queued, and onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
            { loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED; }
			if (expander != null) { expander.cancel(); }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
