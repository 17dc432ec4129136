/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome through in-process local broadcasts. onHandleIntent dispatches on the
 * intent action to loadPlaylist, the expansion steps or savePlaylist. Each step records its
 * progress with setStatus, which writes the status both to a field and to private shared
 * preferences, so the static readStatus and is… checks can see it without a service instance. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which later expand and save
 * intents work on, so a load must succeed before either has anything to use. Cancel intents are
 * caught in onStartCommand on the calling thread and flag the running loader or expander, which
 * onHandleIntent checks once the load or expansion returns.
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

public class Audio55844_PlaylistManager extends IntentService {
	private final static String ACTION_LOAD = "com.mivorio.dev385961.app439973.Audio55844.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.mivorio.dev385961.app439973.Audio55844.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.mivorio.dev385961.app439973.Audio55844.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.mivorio.dev385961.app439973.Audio55844.PlaylistManager.action.CANCEL";
	/**
	 * Static, so it stays set after the service stops for as long as the process lives; a
	 * successful load or expansion sets it, and expand and save intents read it.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Creates an intent that loads the given playlist file.
	 * The max age is 0, so the saved playlist is used regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55844_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		// Stored in the field rather than a local so that a cancel intent or onDestroy on the main
		// thread can mark this loader cancelled while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus loadErrorState = null;
			try {
				// Taken before loading, so age is measured from when the load started; a file
				// modified 90000000 ms earlier, checked against a maxAge of 86400000, gives an age
				// of 90000000 and STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load sets no status here and leaves LOADING;
				// onHandleIntent then reports a cancellation, or a not-loaded broadcast carrying
				// LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					//Do nothing
				} else {
					long age = now - playlistLoader.lastModified;
					// A negative age means the file's timestamp is later than now, and that is
					// treated as stale too.
					if (maxAge > 0 &&  (age < 0 || age > maxAge)) {
						loadErrorState = PlaylistStatus.STALE;
					}
					else {
						pl = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the playlist here, before onHandleIntent
						// checks for cancellation and before currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is not printed, unlike other I/O errors, and is reported only
				// through the NOT_FOUND status.
				loadErrorState = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				loadErrorState = PlaylistStatus.ERROR_LOADING;
			}
			if (loadErrorState != null) {
				setStatus(loadErrorState);
			}
			
		}
		return pl;
	}
	private final static String PLAYLIST_MANAGER = "com.mivorio.dev385961.app439973.Audio55844.PlaylistManager";
	/**
	 * Reads the persisted status so callers with no running service can query it; with no stored
	 * value it returns UNKNOWN, and a stored name that matches no PlaylistStatus constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS", status.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	public static String getKeyPrefix() {
		return "com.mivorio.dev385961.app439973.Audio55844.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist, or a null or empty filename, fails before SAVING is recorded;
		// broadcastError comes after setStatus so that it carries ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later cancel intent flags this saving loader; onDestroy
		// skips that flag while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev385961.app439973.Audio55844.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	/**
	 * commit writes synchronously, so readStatus sees the new status as soon as this method
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The STATUS extra comes from the field, so callers must call setStatus first for the
	 * broadcast to carry the right state; null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev385961.app439973.Audio55844.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
    	broadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	public Audio55844_PlaylistManager() {
		super("Audio55844_PlaylistManager");
	}
	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	@Override
	public void onDestroy() {
		// Unfinished loads are flagged cancelled on destroy, except while saving, so a save in
		// progress is not flagged.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread and handles one intent at a time, so loads,
		// expansions and saves in this service never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms when the extra is absent, whereas createLoadIntent
				// always supplies 0, which turns the staleness check off.
				final long maxAge = intent.getLongExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
		    	// All three cancel signals are checked because a cancel can arrive through
		    	// onStartCommand while loadPlaylist runs; a cancelled load overrides any playlist
		    	// that was already loaded.
		    	if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
		    			&& (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivorio.dev385961.app439973.Audio55844.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
					        playlistLoadedIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", filename);
							playlistLoadedIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
				        	broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
						// Sent when nothing was loaded and no cancel arrived; the STATUS extra
						// tells NOT_FOUND, STALE, ERROR_LOADING and LOADING apart.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.mivorio.dev385961.app439973.Audio55844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        playlistNotLoadedIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS", status.name());
				        playlistNotLoadedIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", filename);
				    	broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load, so an expand intent
				// with no successful load before it ends in ERROR_EXPANDING.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = unexpandedPlaylist.id;
				// Each of the four resource ids defaults to 0 when absent, so callers must supply
				// all of them for getStringArray to find the arrays.
				final int filesResId = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME");
				// Only the empty string is excluded here; a missing filename can still turn on
				// save, and savePlaylist then reports ERROR_SAVING.
				final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expandedPlaylist = null;
		    	// Catches a cancel that arrived before expansion started.
		    	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
		    	}
		    	else if (unexpandedPlaylist != null) {
		    		Resources res = getResources();
					if (res != null) {
			    		playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
			    		if (playlistExpander != null) {
				    		Playlist.PlaylistExpander expander = playlistExpander;

				    		String[] files = res.getStringArray(filesResId);
				    		String[] titles = res.getStringArray(titlesResId);
				    		String[] descriptions = res.getStringArray(descriptionsResId);
				    		String[] trackTypes = res.getStringArray(trackTypesResId);

				    		expander.description = unexpandedPlaylist.description;
				    		expander.category = unexpandedPlaylist.category;
				    		expander.author = unexpandedPlaylist.author;
				    		expander.imageUrl = unexpandedPlaylist.imageUrl;
				    		// The rest of the metadata is copied from the unexpanded playlist
				    		// before the tracks from the four arrays are added and the result is
				    		// built.
				    		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    		}
					}
		    	}
				// A cancel that arrives during addTracks or build takes precedence over any
				// expanded result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
				}
		    	else if (expandedPlaylist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
					// The audio service is passed the playlist as it was before expansion;
					// currentPlaylist becomes the expanded one only after this call.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
		    		if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction("com.mivorio.dev385961.app439973.Audio55844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			        	broadcastManager.sendBroadcast(playlistExpandedIntent);
		    		}
		    		// Saving runs in the same worker call, after the expanded broadcast, and moves
		    		// the status on to SAVING, then SAVED or ERROR_SAVING.
		    		if (save) {
			        	savePlaylist(expandedPlaylist, filename);
		    		}
		    	}
		    	else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
		    	}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist a previous load or expansion left; if there is none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here on the main thread so it takes effect while the worker is
			// busy; the intent still goes on to the queue, where onHandleIntent matches no action
			// for it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag is an instance field, so it lasts only until stopSelf ends this
				// instance.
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
}
