/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step also writes a PlaylistStatus
 * to shared preferences, so other components can read it through readStatus and the is… helpers
 * without binding to the service. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the volatile loader and expander while onHandleIntent is still busy with them. The
 * loaded or expanded playlist is kept in the static currentPlaylist. Expand and save both read
 * that field, so one of them needs a prior load or a setCurrentPlaylist call.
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

// a service that manages playlists
public class Audio89248_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD 		= "com.mivorio.dev385961.app439973.Audio89248.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_SAVE 		= "com.mivorio.dev385961.app439973.Audio89248.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_EXPAND 		= "com.mivorio.dev385961.app439973.Audio89248.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_CANCEL 		= "com.mivorio.dev385961.app439973.Audio89248.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	
	private static final String EXTRA_FILENAME 					= "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS 		= "com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID 				= "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID 			= "com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID 		= "com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID 		= "com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING 		= "com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String EXTRA_STATUS 					= "com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID 				= "com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

	/**
	 * Broadcast actions all begin with the string returned by getPrefix(), so receivers can match
	 * on it; the extra keys above do not share that prefix.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED 		= "com.mivorio.dev385961.app439973.Audio89248.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_NOT_LOADED 	= "com.mivorio.dev385961.app439973.Audio89248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_EXPANDED 	= "com.mivorio.dev385961.app439973.Audio89248.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_SAVED 		= "com.mivorio.dev385961.app439973.Audio89248.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String BROADCAST_ERROR 				= "com.mivorio.dev385961.app439973.Audio89248.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	
	/**
	 * The status is stored under PREF_STATUS in this preferences file by setStatus and read back
	 * by readStatus.
	 */
	private static final String PREFERENCES_NAME 	= "com.mivorio.dev385961.app439973.Audio89248.PlaylistManager"; //$NON-NLS-1$
	private static final String PREF_STATUS 		= "STATUS"; //$NON-NLS-1$
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
	 * would fall back to 86400000 ms (one day) in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio89248_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, which is why the
	 * field is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader is replaced for every load and also for every save, so the cancel paths always
	 * act on the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared with setCurrentPlaylist and getCurrentPlaylist and stays set between
	 * service instances in the same process.
	 */
	private static Playlist currentPlaylist;

	public Audio89248_PlaylistManager() 
	{
		super("Audio89248_PlaylistManager"); //$NON-NLS-1$
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev385961.app439973.Audio89248.PlaylistManager."; //$NON-NLS-1$
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// cancel loading and expanding activities (except saving!)
		if( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()) )
		{
			// loadPlaylist checks isCancelled after load returns and then discards the result.
			// Saves are exempt because savePlaylist reuses this field for its own loader.
			loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		
		if( (expander != null) && (expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		// if this is a cancel request, then flag the running work as cancelled here,
		// since onHandleIntent() is running in a different thread
		
		if( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;
			if( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if( expander != null )
			{
				expander.cancel();
			}
			// The cancel intent still goes to super.onStartCommand below, so it is queued too and
			// reaches onHandleIntent, where it does nothing.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if( intent == null )
		{
			return;
		}
		
		final String action = intent.getAction();
		
		if( ACTION_LOAD.equals(action) )
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent always passes 0 here, so the one-day default applies only to
			// intents built some other way.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
			// if the filename is blank or absent, then don't try to load it!
			if( (filename == null) || "".equals(filename) ) //$NON-NLS-1$
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
			// returns null on any failure.
			final Playlist playlist = loadPlaylist(filename, maxAge);
			
			// if the load has been cancelled or if the loader was destroyed,
			// then we should discard this partial playlist
			
			if( cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// broadcast a notice that the playlist is ready!
	
			if( playlist != null )
			{
				if( playlist != null )
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast is sent, so receivers that
					// call getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// broadcast the fact that the playlist was *not* loaded

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Carries the status left by loadPlaylist, which lets receivers tell NOT_FOUND
				// from STALE or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if( ACTION_EXPAND.equals(action) )
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;

			// A snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
			// playlist partway through the expand.
			final Playlist original = currentPlaylist;
			
			// there is nothing to expand without a current playlist
			if( original == null )
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String originalPlaylistId = original.id;
			
			// All four ids must be supplied, because resources.getStringArray is called with each
			// of them below.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = 
				(!("".equals(filename))) 
				&&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if( cancelled )
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			else if( original != null )
			{
				final Resources resources = getResources();
				if( resources != null )
				{
					// The expander starts from the original's id and title, copies its source
					// arrays, appends the resource arrays, and build() produces a new playlist.
					expander = new Playlist.PlaylistExpander(original.id, original.title);
					if( expander != null )
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] tracksTypes = resources.getStringArray(trackTypesResId);
						
						expander.sourceFiles = original.sourceFiles;
						expander.sourceTitles = original.sourceTitles;
						expander.sourceDescriptions = original.sourceDescriptions;
						expander.sourceTypes = original.sourceTypes;
						
						playlist = expander.addTracks(files, titles, descriptions, tracksTypes).build();
					}
				}
			}
			
			// The expander may have been cancelled from onStartCommand or onDestroy while
			// addTracks ran.
			if( (expander != null) && expander.isCancelled() )
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			
			if( playlist != null )
			{
				setStatus(PlaylistStatus.EXPANDED);
				// tell the service about the original playlist
				AudioService.onPlaylistExpanded(original);
				
				// broadcast a notice that the playlist was expanded and is ready!
				if( playlist != null )
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// if the expanded playlist needs to be saved, then save it!
				if( saveAfterExpanding )
				{
					// This runs on the same worker thread, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		}
		else if( ACTION_SAVE.equals(action) )
		{
			setStatus(PlaylistStatus.SAVING);
			
			// save the current playlist
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if( ACTION_CANCEL.equals(action) )
		{
			// cancelling is handled in onStartCommand()
		}
	}
	
	// load a playlist and return it, unless the file is not found!
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		// Stored in the field so that onStartCommand and onDestroy can cancel this particular
		// load.
		loader = new Playlist.PlaylistLoader();
		if( loader == null )
		{
			return null;
		}

		Playlist playlist = null;
		
		try
		{
			// The time is taken before the file is read, so a slow load does not add to the
			// measured age.
			final long curTime = System.currentTimeMillis();
			loader.load(this, filename);
	
			// if the load has been cancelled or if the loader was destroyed,
			// then we should discard this partial playlist

			if( loader.isCancelled() || loader.isFailed() )
			{
				return null;
			}
		
			// Example: with maxAge 86400000 and a file modified two days ago, age is 172800000,
			// which is over maxAge, so the result is STALE. A negative age, meaning a modification
			// time in the future, is also treated as stale.
			long age = curTime - loader.lastModified;
			
			// if maxAge is 0, there is no max
			if( (maxAge > 0) && ((age < 0) || (age > maxAge)) )
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told only about fresh playlists; stale ones never reach it.
			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		}
		catch( final FileNotFoundException fileNotFoundException)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch( final IOException ioe )
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Reached only after an exception, so playlist is still null here.
		return playlist;
	}

	// save a playlist
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Null or empty inputs are reported as ERROR_SAVING without creating a loader.
		if( (playlist == null) || (filename == null) || "".equals(filename) ) //$NON-NLS-1$
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		boolean saveSuccessful = false;
		setStatus(PlaylistStatus.SAVING);
		// While the status is SAVING, onDestroy leaves this loader alone, so the save is not
		// cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if( loader != null )
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saveSuccessful = true;
	
				// broadcast it!
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch( final IOException ioe )
			{
				ioe.printStackTrace();
				saveSuccessful = false;
			}
		}
		
		// The guard above and a failed save both end up here with ERROR_SAVING and an error
		// broadcast.
		if( !saveSuccessful )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the status from preferences, so any context can query it; returns UNKNOWN when nothing
	 * has been stored. The stored string must be a PlaylistStatus constant name for valueOf to
	 * succeed, and setStatus writes it that way.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
		// restore preferences
		if( settings != null )
		{
			if( settings.contains(PREF_STATUS) )
			{
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);
		// save the current status
		if( settings != null )
		{
			final SharedPreferences.Editor editor = settings.edit();
			if( editor != null )
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status comes from the field, so callers must call setStatus before broadcasting an
	 * error.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if( filename != null )
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null )
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These helpers reflect the last status written to preferences, not the state of a live
	 * service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
}
