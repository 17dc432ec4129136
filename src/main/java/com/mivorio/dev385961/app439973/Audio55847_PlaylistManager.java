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
 * A service for loading, expanding and saving a playlist. 
 * 
 * Broadcasts PLAYLIST_LOADED on successful load or PLAYLIST_NOT_LOADED if an error occurs.
 * Broadcasts PLAYLIST_EXPANDED on successful expansion or ERROR if an error occurs.
 * Broadcasts PLAYLIST_SAVED on successful save or ERROR if an error occurs.
 * 
 */
public class Audio55847_PlaylistManager extends IntentService {

	// Flag to indicate that either a load or expand operation has been cancelled
	private volatile boolean cancelled;

	// The Broadcaster will send messages to other classes in this application
	private LocalBroadcastManager broadcaster;

	// Loader and Expander allow this service to load and expand a playlist
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// The last loaded or expanded playlist
	private static Playlist sharedPlaylist;

	// The status enumeration records what state we are in
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor
	 */
	public Audio55847_PlaylistManager() {
		// The name is used for the IntentService worker thread, which handles queued intents one
		// at a time.
		super("Audio55847_PlaylistManager");
	}

	/**
	 * Builds an Intent which, when started with startService() or similar, will load a playlist
	 * from a file.
	 * 
	 * @param context The source context
	 * @param filename The file name
	 * @return The fully-configured Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component means only this service receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55847_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a load started from here
		// always reads the file, however old it is. An intent without this extra gets a 24 hour
		// limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before open(). A file whose lastModified is later than this
				// gets a negative age, which counts as stale whenever a positive max age is set.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {

					// Check the age of the playlist
					long age = now - loader.lastModified;

					// If the file age is greater than we are prepared to use then bail out
					// now and don't load the file
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						// Example: with maxAgeMillisecs 86,400,000 (24 h), a file changed 2 h ago
						// has age 7,200,000 and is read. One changed 25 h ago is marked STALE.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the playlist to the AudioService
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException ex) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				playlist = null;
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null covers not found, stale, I/O error, and a cancelled or failed open. The last two
		// leave the status unchanged.
		return playlist;
	}

	/**
	 * Reads the current status from shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This is the same preferences file that setStatus writes, so static callers can see the
		// state without a service instance.
		SharedPreferences preferences = cw.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
			String statusStr = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored value only ever comes from setStatus via name(), so valueOf gets a
			// constant name back. Any other string would throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	public static String getPreferencePrefix() {
		return PREFS_PREFIX + ".";
	}

	/**
	 * sharedPlaylist is static, so it outlives the service instance and can be read after the
	 * service stops.
	 */
	static void setSharedPlaylist(Playlist value) {
		sharedPlaylist = value;
	}

	/*
	 * Saves the specified playlist to the specified file
	 */
	private void savePlaylist(Playlist inputPlaylist, String filename) {
		boolean success = false;

		if (inputPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader object also performs saves, which is why onDestroy leaves it alone while
			// SAVING.
			loader = new Playlist.PlaylistLoader(inputPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads this.status, so the status must be set before it is called.
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist the status to shared preferences
		SharedPreferences preferences = getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
		// The status field is already updated before these early returns, so the broadcasts still
		// carry it even if persisting fails.
		if (preferences ==  null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor ==  null) return;
		editor.putString(PREF_KEY_STATUS, status.name());
		// commit() writes synchronously, so readStatus called right after this sees the new value.
		editor.commit();
	}

	/**
	 * Broadcasts an ACTION_PLAYLIST_ERROR message with the current status
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether a playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as saving, because an expand may end with a save to file.
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when the service is first created, initializes the broadcast manager
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless a save is in progress, cancel a running loader
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is not interrupted, since it runs through the same loader.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		// Cancel a running expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The work is done in this method.
	 * This is over-ridden from IntentService.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread. A cancel is handled in onStartCommand on the main thread,
		// because a queued CANCEL intent would only reach here after the current work finished.
		// This is also why the fields it sets are volatile.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so isLoading is true for the
				// whole attempt.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist from the file
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// The status is set first, so the error broadcast reports
						// CANCELLED_LOADING.
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Broadcast an intent to say that the playlist has been loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is set before the broadcast, so receivers
								// that call getSharedPlaylist get this playlist.
								sharedPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast an intent to say that the playlist was not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set during the load (NOT_FOUND, STALE,
							// ERROR_LOADING), so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null) {
					String loadedPlaylistId = loadedPlaylist.id;
					// All four IDs must be supplied. The default 0 is not a valid resource, and
					// getStringArray(0) throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpand = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding is only honoured when the intent's filename is not an
					// empty string.
					boolean saveAfter = !"".equals(saveAfterExpand) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					// Expand the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Create the expander
							expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, 
									loadedPlaylist.title);
							if (expander != null) {
								// Read the track arrays from the resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);

								// Transfer all the loaded header fields to the expander
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.link = loadedPlaylist.link;
								expander.image = loadedPlaylist.image;

								expandedPlaylist = expander.addTracks(
										files, 
										titles,
										descriptions,
										types)
										.build();
							}
						}
					}
					if (expander != null && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId); 
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Pass the original playlist to the AudioService
							AudioService.onPlaylistExpanded(loadedPlaylist);
							if (expandedPlaylist != null) {
								// Broadcast an intent to say that the playlist has been expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, as with a
								// load, so later saves and expands use the expanded version.
								sharedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Do we also need to save the expanded playlist as well?
							if (saveAfter) {
								// This runs only after the EXPANDED broadcast has gone out. A save
								// failure then adds a separate error broadcast.
								savePlaylist(expandedPlaylist, saveAfterExpand);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId); 
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); 
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the last loaded or expanded playlist. If there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Don't need to do anything here since this will also
				// call onStartCommand
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the intent specifies this service has been cancelled,
		// then cancel any running reader and stop the service immediately
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Setting the flag makes a load or expand already running on the worker thread
				// report a cancellation when it finishes.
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

		// The CANCEL intent is still queued by the superclass, and onHandleIntent later ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Read Playlist intent actions
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev385961.app439973.Audio55847.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev385961.app439973.Audio55847.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev385961.app439973.Audio55847.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev385961.app439973.Audio55847.PlaylistManager.action.CANCEL";

	/*
	 * Extras passed via read Playlist intents
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/*
	 * Actions of the broadcasts sent by this service.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev385961.app439973.Audio55847.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev385961.app439973.Audio55847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev385961.app439973.Audio55847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev385961.app439973.Audio55847.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev385961.app439973.Audio55847.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/*
	 * Extras of the broadcasts
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID";

	/*
	 * Shared preferences file name
	 */
	private static final String PREFS_PREFIX = "com.mivorio.dev385961.app439973.Audio55847.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
}
