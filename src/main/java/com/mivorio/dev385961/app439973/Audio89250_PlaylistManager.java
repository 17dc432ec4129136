/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file
 * through a Playlist.PlaylistLoader, an expand intent rebuilds the current playlist with tracks
 * from string-array resources, and a save intent writes the current playlist to a file. Results go
 * out as local broadcasts carrying the filename, playlist id or status name. The loaded or
 * expanded playlist is kept in a static field, so expand and save work on whatever an earlier
 * load, expand or setCurrentPlaylist left there. Each status change is also written to shared
 * preferences, which the static is-methods read from any ContextWrapper. A cancel intent is caught
 * in onStartCommand so it can act while another intent is still being handled.
 */
package com.mivorio.dev385961.app439973;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio89250_PlaylistManager extends IntentService {
	/**
	 * Shared preferences file that setStatus writes and readStatus reads; getPreferencesName
	 * returns this name with a trailing dot.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Broadcast actions
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.ERROR";

	/**
	 * Actions handled by this service
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance; only a successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and these fields are written on one and read on the other.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcasts report its name and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;


    public Audio89250_PlaylistManager() {
		super("Audio89250_PlaylistManager");
    }


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// During a save the loader field holds the loader created by savePlaylist, and it is left
		// untouched; outside SAVING, a loader that is still running or pending is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning()
						|| playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning()
					|| playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is handled here on the main thread, ahead of the queued intents: it flags
			// the worker, marks any loader and expander cancelled and stops the service. It still
			// reaches super, which queues it for onHandleIntent, where the CANCEL branch does
			// nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
     * Creates an intent that loads the playlist from the given file.
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio89250_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the maximum age check
		final long maxAgeMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}


    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only to load intents built without this extra.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null or empty filename skips loading and reports ERROR_LOADING with an error
			// broadcast.
			if (filename != null
					&& !filename.equals("")) {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation takes precedence over a result: even a non-null playlist is
				// discarded, status becomes CANCELLED_LOADING and the error broadcast names the
				// file.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field changes only on this path, so a failed or cancelled
						// load keeps the previous playlist.
						currentPlaylist = loadedPlaylist;
						playlistLoaded.putExtra(EXTRA_FILENAME, filename);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(playlistLoaded);
					}					
				} else {
					// Load failed
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Usually the status loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING; a loader that reports failure without throwing leaves it at
					// LOADING.
					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(playlistNotLoaded);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist expandedPlaylist = null;
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read once into a local so the whole expansion works on one instance even if the
			// static field is replaced meanwhile.
			Playlist startingPlaylistInstance = currentPlaylist;
			if (startingPlaylistInstance == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = startingPlaylistInstance.id;
			// Each id defaults to 0 when the extra is missing; the four arrays are looked up with
			// these ids and passed together to addTracks.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs the extra set and a filename that is not empty; a null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExapnding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, startingPlaylistInstance.id);
				return;
			} else if (startingPlaylistInstance != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the current playlist's id and title, and the next
					// lines copy its description, artwork, author and link so the rebuilt playlist
					// keeps them.
					playlistExpander = new Playlist.PlaylistExpander(startingPlaylistInstance.id, startingPlaylistInstance.title);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
					
						playlistExpander.description = startingPlaylistInstance.description;
						playlistExpander.artwork = startingPlaylistInstance.artwork;
						playlistExpander.author = startingPlaylistInstance.author;
						playlistExpander.link = startingPlaylistInstance.link;
						
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that reached the expander during addTracks or build yields
			// CANCELLED_EXPANDING even if a playlist was built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the starting instance, not the expanded one, before the
				// static field is replaced.
				AudioService.onPlaylistExpanded(startingPlaylistInstance);
				if (expandedPlaylist != null) {
					Intent playlistExpanded = new Intent();
					playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(playlistExpanded);
				}					
				// Saving runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
				// first and then PLAYLIST_SAVED or an error.
				if (saveAfterExapnding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			
		}
    }


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	public static String getPreferencesName() {
		return PREFS_NAME + ".";
	}


	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		// EXPANDING counts as loading too, so callers waiting on a load also wait through an
		// expansion.
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}


	/**
	 * Stores a new loader in the shared field so a cancel or onDestroy can reach it, then reads
	 * the file and applies the age test; every failure returns null with a status set for the
	 * caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a file modified during the load gives a
				// negative age, which fails the test unless the age check is disabled.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// Loading cancelled or errored
				} else {
					long fileAge = now - playlistLoader.lastModified;
					// Example: with a one-day limit (86,400,000 ms), a file modified 2 hours
					// earlier has fileAge 7,200,000 and is accepted as FRESH, while one modified
					// 25 hours earlier is STALE; a limit of zero or less accepts any age.
					if (maxAgeMillis <= 0
							|| (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						loadedPlaylist = playlistLoader.createPlaylist(Audio89250_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
						loadedPlaylist = null;
					}
				}

			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				loadedPlaylist = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				loadedPlaylist = null;
			} 
		}
		return loadedPlaylist;
	}


	/**
	 * Lets other components query the persisted status without reaching the service; UNKNOWN when
	 * nothing has been stored, and a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				storedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			} 
		}
		return storedStatus;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Needs a playlist and a filename that is neither null nor empty; otherwise, or when save
	 * throws IOException, control falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			Intent playlistSaved;
			setStatus(PlaylistStatus.SAVING);
			// The saving loader goes into the shared field, which onDestroy leaves alone while
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					playlistSaved = new Intent();
					playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(playlistSaved);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// Drop through to set status to ERROR_SAVING and to broadcast
				}
			}				
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * The volatile field is set first for broadcasts, then the name is stored with commit, which
	 * writes synchronously so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * Always carries the current status name; the filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorBroadcast);
	}
}
