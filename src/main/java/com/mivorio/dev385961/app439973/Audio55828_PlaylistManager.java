/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each request first records a PlaylistStatus in
 * shared preferences through setStatus, so the static getStatus helpers let other components read
 * progress without binding to the service. LOAD hands the finished playlist to AudioService and
 * stores it in the static currentPlaylist, which EXPAND and SAVE then read; EXPAND replaces it
 * with the expanded copy and may chain a save. A CANCEL intent is handled in onStartCommand on the
 * main thread, setting volatile flags that the worker checks after its loader or expander returns.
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

public class Audio55828_PlaylistManager extends IntentService {  
	
    // Set in loadPlaylist() and savePlaylist()
	private volatile Playlist.PlaylistLoader loader;
	// Set in onHandleIntent() when expanding
	private volatile Playlist.PlaylistExpander expander;
	// Set in onStartCommand()
	private volatile boolean cancelled;
    
    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name
     * into the STATUS extra, and onDestroy reads it from the main thread to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so it outlives a single service instance; written after a successful load or expand,
     * read by the EXPAND and SAVE requests, and reachable elsewhere through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
	  
    /**
     * IntentService requires a constructor that passes a name for the worker thread.
     */
    public Audio55828_PlaylistManager() {
        super("Audio55828_PlaylistManager");
    }
    
    /**
     * Builds a LOAD request whose MAX_AGE_MILLISECS of 0 turns off the staleness test in
     * loadPlaylist, so a readable file is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent result = new Intent("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.action.LOAD", null, context, Audio55828_PlaylistManager.class);
    	result.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", fileName);
    	result.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return result;
    }
    
    /**
     * Reads the playlist at assetPath through a fresh PlaylistLoader kept in the loader field so a
     * CANCEL can reach it, and returns null when loading is cancelled, fails, or finds the file
     * too old.
     */
    private Playlist loadPlaylist(String assetPath, long maxAgeMillis) {
    	Playlist result = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// Taken before load(), so the time spent reading is not added to the file's age.
	    		final long currentTimeMillis = System.currentTimeMillis();
	    		loader.load(this, assetPath);
	    		// A cancelled or failed load returns without changing status, leaving LOADING for
	    		// onHandleIntent to report.
	    		if (loader.isCancelled() || loader.isFailed()) {
	    			return result; // Cancelled - do not continue
	    		} else {
		    		final long ageMillis = currentTimeMillis - loader.lastModified;
		    		// A positive limit rejects files older than it or stamped in the future: with
		    		// a one-day limit of 86,400,000 ms, a file modified 25 hours ago has an age of
		    		// 90,000,000 ms and is marked STALE, while a limit of 0 skips the test.
		    		if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
		    			setStatus(PlaylistStatus.STALE);
		    		} else {
		    			result = loader.createPlaylist(this);
		    			// setStatus() is expected to block until shared preferences are set
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(result);
		    		}
	    		}
	    	} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	// result can legitimately be null if the cache is stale. Notification is sent in onHandleIntent()
    	return result;
    }
    
    /**
     * Reads the status last committed by any instance, giving UNKNOWN when none is stored; a
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager", Context.MODE_PRIVATE);
	    if (pref != null && pref.contains("STATUS")) {
	    	result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return result;
    }
    
    /**
     * Returns the shared leading part of this class's action and broadcast names.
     */
    public static String getPrefix() {
    	return "com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Writes playlist to fileName and sends PLAYLIST_SAVED on success; a null playlist, a null or
     * empty name, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
        	// Kept in loader so onStartCommand can mark it cancelled, while onDestroy leaves it
        	// alone as long as status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", fileName);
		    	broadcastManager.sendBroadcast(broadcastIntent);
		    	// Returning here skips the shared error path below.
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }
    
    /**
     * Updates the in-memory status and commits its name under STATUS; commit() writes
     * synchronously on the calling thread, unlike apply(), so readers in other components see the
     * new value once this returns.
     */
    private void setStatus(PlaylistStatus newValue) {
    	status = newValue;
    	SharedPreferences pref = getSharedPreferences("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager", Context.MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor prefEd = pref.edit();
    		if (prefEd != null) {
    		    prefEd.putString("STATUS", newValue.name());
    		    prefEd.commit();
    		}
    	}
    }
    
    /**
     * The STATUS extra comes from the status field, so callers set the failing status first;
     * fileName and playlistID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS", status.name());
    	if (fileName != null) {
    		broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", fileName);
    	}
    	if (playlistID != null) {
        	broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Checks whether the stored status shows that a playlist is being expanded.
     * @param context Context from which to get SharedPreferences
     * @return True if a playlist is being expanded, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the committed value, so a LOAD whose loader failed leaves LOADING stored and still
     * counts here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread; it marks a pending or running loader cancelled unless a save is
     * under way, and cancels a pending or running expander in every case.
     */
    @Override
    public void onDestroy() {
    	// Don't cancel a save that is in progress
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
    		}
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

		super.onDestroy();
    }
    
   /**
    * Runs on the worker thread, one intent at a time, dispatching on the action; an intent with
    * any other action, a queued CANCEL among them, does nothing here.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
       if (intent != null) {
           final String action = intent.getAction();
           if ("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.action.LOAD".equals(action)) {
        	   setStatus(PlaylistStatus.LOADING);
        	   final String fileName = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME");
        	   // Intents without the extra get a one-day limit; createLoadIntent supplies 0.
        	   final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        	   if (fileName != null && !"".equals(fileName)) {
        		   final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        		   // Cancellation wins over the load result: the flag, a cancelled loader, or a
        		   // cancelled expander left by an earlier EXPAND on this instance all lead to
        		   // CANCELLED_LOADING.
        		   if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
        			   if (playlist != null) {
        				   final Intent broadcastIntent = new Intent();
        				   broadcastIntent.setAction("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_LOADED");
        				   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				   Audio55828_PlaylistManager.setCurrentPlaylist(playlist);
        				   broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", fileName);
                		   broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                		   broadcastManager.sendBroadcast(broadcastIntent);
        			   } else {
        				   final Intent broadcastIntent = new Intent();
        				   broadcastIntent.setAction("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        				   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				   // status here is whatever loadPlaylist left, such as STALE, NOT_FOUND,
        				   // ERROR_LOADING, or LOADING after a failed or cancelled loader.
        				   broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS", status.name());
        				   broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", fileName);
        				   broadcastManager.sendBroadcast(broadcastIntent);
        			   }
        		   } else {
        			   setStatus(PlaylistStatus.CANCELLED_LOADING);
        			   broadcastError(fileName, null);
        		   }
        	   } else {
	    		   // A null or empty file name reports ERROR_LOADING without creating a loader.
	    		   setStatus(PlaylistStatus.ERROR_LOADING);
	    		   broadcastError(fileName, null);
        	   }
           } else if ("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.action.EXPAND".equals(action)) {
        	   setStatus(PlaylistStatus.EXPANDING);
        	   // EXPAND needs a playlist already set by a load or earlier expand; without one it
        	   // ends in ERROR_EXPANDING with no playlist id.
        	   Playlist playlist = Audio55828_PlaylistManager.getCurrentPlaylist();
        	   if (playlist != null) {
	        	   final String currentPlaylistId = playlist.id;
	        	   // Each id must name a string array resource; getStringArray throws
	        	   // Resources.NotFoundException otherwise, including for the default 0.
	        	   final int filesResID = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID", 0);
	        	   final int titlesResID = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	   final int descriptionsResID = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	   final int trackTypesResID = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	   final String saveFileName = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME");
	        	   // Only an empty name turns saving off here; a null name still sets save, and
	        	   // savePlaylist then reports ERROR_SAVING.
	        	   final boolean save = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	   
	        	   Playlist expandedPlaylist = null;
	        	   
	        	   if (cancelled) {
	    	    	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    	    	broadcastError(null, playlist.id);
	    	    	    	return;
	        	   } else if (playlist != null) {
		        	   final Resources resources = getResources();
		        	   if (resources != null) {
			        	   expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			        	   if (expander != null) {
			    		   	   final String[] files = resources.getStringArray(filesResID);
			    		   	   final String[] titles = resources.getStringArray(titlesResID);
			    		   	   final String[] descriptions = resources.getStringArray(descriptionsResID);
			    		   	   final String[] trackTypes = resources.getStringArray(trackTypesResID);
			    		   	   // The expander copies the source playlist's settings, options,
			    		   	   // attributes and extras so the built playlist carries them
			    		   	   // alongside the added tracks.
			    		   	   expander.settings = playlist.settings;
			    		   	   expander.options = playlist.options;
			    		   	   expander.attributes = playlist.attributes;
			    		   	   expander.extras = playlist.extras;
			    		   	   expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    	   		}
		        	   }
	        	   }
	
	    	       // A cancel that arrives while tracks are being added is seen here, after
	    	       // build() returns.
	    	       if (expander == null || !expander.isCancelled()) {
		    	       if (expandedPlaylist != null) {
		    	    	    setStatus(PlaylistStatus.EXPANDED);
		    	    	    // setStatus() is expected to block until shared preferences are set
		    	    	    AudioService.onPlaylistExpanded(playlist);
		    	    	    if (expandedPlaylist != null) {
			    	    	    final Intent broadcastIntent = new Intent();
			    			   	broadcastIntent.setAction("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			   	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			   	// The expanded playlist replaces currentPlaylist before the
			    			   	// broadcast, so receivers calling getCurrentPlaylist get it.
			    			   	Audio55828_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			    		    	broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			    		    	broadcastManager.sendBroadcast(broadcastIntent);
		    	    	    }
		    		    	// The save runs in this same worker call, so its SAVING, SAVED or
		    		    	// ERROR_SAVING status overwrites EXPANDED.
		    		    	if (save) {
		    		    		savePlaylist(expandedPlaylist, saveFileName);
		    		    	}
		    	       } else {
		    	    	    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	    	    broadcastError(null, currentPlaylistId);
		    	       }
	    	       } else {
	    	    	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    	    broadcastError(null, currentPlaylistId);
	    	       }
        	   } else {
	    		   setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		   broadcastError(null, null);
        	   }
           } else if ("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.action.SAVE".equals(action)) {
        	   final String fileName = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME");
        	   setStatus(PlaylistStatus.SAVING);
        	   savePlaylist(Audio55828_PlaylistManager.getCurrentPlaylist(), fileName);
           }
       }
   }
   	
   /**
    * Called on the main thread before the intent is queued, so a CANCEL reaches work already
    * running instead of waiting behind it; other actions go straight to the queue.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
   	if (intent != null && "com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		 cancelled = true;
		
		 if ((loader != null)) {
			 loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		 }
	
		 if (expander != null) {
			 expander.cancel();
		 }
		
		 stopSelf();
	 }
	
	 return super.onStartCommand(intent, flags, startId);
	}
}
