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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, while CANCEL is
 * acted on in onStartCommand on the main thread. Each status change is also written to shared
 * preferences so other components can check progress through readStatus without a reference to
 * this service.
 */
public class Audio89249_PlaylistManager extends IntentService {
	// instance data
	// - if not null, this object holds the current playlist
	private static Playlist currentPlaylist;
	// - if not null, it's the object that loads (or saves) the playlist
	private volatile Playlist.PlaylistLoader loader;
	// - if not null, it's the object that expands the playlist
	private volatile Playlist.PlaylistExpander expander;
	// - for sending local broadcasts
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread and read on the worker thread, hence volatile; once set it stays true
	 * for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	private static final String ACTION_PREFIX = "com.mivorio.dev385961.app439973.Audio89249.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev385961.app439973.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev385961.app439973.Audio89249.PlaylistManager";
	// action intents that we support
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX
	+ "action.CANCEL"; 
	private static final String ACTION_SAVE = ACTION_PREFIX
	+ "action.SAVE"; 
	
	// extras
	static final String EXTRA_STATUS = EXTRA_PREFIX
	+ "extra.STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX
	+ "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
	+ "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
	+ "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
	+ "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
	+ "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
	+ "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX
	+ "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
	+ "extra.SAVE_AFTER_EXPANDING";

	// action intents that we broadcast
	static final String BROADCAST_ERROR = ACTION_PREFIX
	+ "broadcast.ERROR";
	// broadcast says we loaded a playlist
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
	+ "broadcast.PLAYLIST_LOADED";
	// broadcast says we were unable to load a playlist
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
	+ "broadcast.PLAYLIST_NOT_LOADED";
	// broadcast says we expanded the current playlist 
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
	+ "broadcast.PLAYLIST_EXPANDED";
	// broadcast says we saved a playlist
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
	+ "broadcast.PLAYLIST_SAVED";
	
	// construction and lifecycle
	public Audio89249_PlaylistManager() {
		super("Audio89249_PlaylistManager");
	}
	// factory method for LOAD intent
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio89249_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
		// onHandleIntent applies only when this extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return i;
	}	
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// status LOADING is set by the caller
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null without changing status, so the caller must check the cancel flags
				// itself to tell a cancel apart from a failure.
				if (loader.isCancelled() || loader.isFailed()) {
					return p;
				}
				final long timestamp = loader.lastModified;
				// if we have a maxAge and it has expired...
				final long age = startTime - timestamp;
				// A negative age (timestamp later than the start time) also counts as stale.
				// Example: max age 86400000 and a file saved 90000000 ms earlier gives age
				// 90000000 > 86400000, so STALE.
				if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
					// ...then set status to STALE and bail out
					setStatus(PlaylistStatus.STALE);
					return p;
				}
				p = loader.createPlaylist(this);						
				setStatus(PlaylistStatus.FRESH);
				// inform the audio service that a new playlist has been loaded
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return p;
	}
	// other useful state info, getters, setters, methods

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus pls = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. The file and key must match the ones setStatus writes.
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, 0);
		if (sp != null && sp.contains("STATUS")) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			pls = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return pls;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	// implementation
	private void savePlaylist(final Playlist p, final String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {	// no point trying to save playlist without a loader
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast PLAYLIST_SAVED
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);

				return;	// good outcome
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// bad outcomes all fall to here...
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here; broadcastError then leaves the extra out.
		broadcastError(filename, null);
	}
	private void setStatus(final PlaylistStatus pls) {
		status = pls;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
		    	editor.putString("STATUS", pls.name());
		    	// commit writes synchronously, so readStatus sees the new value before any
		    	// broadcast sent after setStatus.
		    	editor.commit();
			}
		}
	}
	private void broadcastError(final String filename, final String playlistId) {
		// broadcast ERROR
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so setStatus must run before broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	// - public methods
	// - getters and setters for public properties only

	/** 
	 * @return the current playlist, or null if there is none
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	// this is convenience state check that external classes can use...
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	// this is convenience state check that external classes can use...
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	// - misc. convenience state check that external classes can use
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// - Service and IntentService overrides
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	// - callback invoked by system on another thread to process incoming tasks
	@Override
	protected void onHandleIntent(Intent intent) {
		// parse and process incoming tasks
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// get filename...
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// get maxAgeInMillis... default is 1 day
			final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeInMillis);
				// Checked after loadPlaylist returns, because a cancel from onStartCommand can
				// arrive at any point during the load.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// loader was cancelled... so...
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					// done with our processing
					return;
				} else if (playlist == null) {
					// broadcast PLAYLIST_NOT_LOADED
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// May still be LOADING if the loader failed without throwing; otherwise STALE,
					// NOT_FOUND or ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					// done with our processing
					return;
				}
			}
			if (playlist != null) {
				// put playlist where everyone can find it
				currentPlaylist = playlist;
				// broadcast PLAYLIST_LOADED
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			String playlistId = null;
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Local copy so a concurrent setCurrentPlaylist cannot swap the playlist during
			// expansion.
			final Playlist p = currentPlaylist;
			if (p != null) {
				playlistId = p.id;
				// - get tracks data 
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// - get filename (if any)
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist later rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					// let the expander do its thing...
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander != null) {
							// grab tracks 
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							// carry over "problem track" info from the current playlist
							expander.problemTrackId = p.problemTrackId;
							expander.problemTrackFile = p.problemTrackFile;
							expander.problemTrackTitle = p.problemTrackTitle;
							expander.problemTrackError = p.problemTrackError;
							// expand playlist
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// if we got cancelled somewhere in there...
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					// done with our processing
					return;
				} else if (playlist != null) { // SUCCESS!
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					// broadcast PLAYLIST_EXPANDED
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// put playlist where everyone can find it
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					if (saveAfterExpanding) {
						// Runs after EXPANDED has been broadcast, so a failed save changes the
						// status to ERROR_SAVING and sends a separate error.
						savePlaylist(playlist, filename);
					}
					// done with our processing
					return;	// success
				}
			}
			// bad outcome...
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			// done with our processing
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself; this call covers the gap before it does.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
		}
	}
	// this method is invoked by the system before the intent is processed
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancelling here, since onHandleIntent() may be
		// busy with the current task; work in progress is halted via flags
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread even while onHandleIntent is busy, so
				// these flags reach the task in progress.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; when it reaches onHandleIntent it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
