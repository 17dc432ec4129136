/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a saved playlist
 * from a file, expanding the last loaded playlist with tracks from string-array resources, and
 * saving it back to a file. Each job records its progress as a PlaylistStatus in a private
 * SharedPreferences file, so other components can query it through the static readStatus helpers.
 * Each job also reports its outcome with a local broadcast. The playlist from the latest
 * successful load or expand is kept in a static field, and later expand and save jobs read it.
 * Cancel intents are intercepted in onStartCommand on the main thread, outside the job queue, so
 * they can reach a job that is already running.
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

public class Audio89212_PlaylistManager extends IntentService {
    /**
     * Mirrors the persisted status; volatile because the worker thread writes it while onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy, running on the main thread, can flag the job
     * the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a single service instance; expand and save jobs read it, and
	 * load and expand jobs replace it on success.
	 */
	private static Playlist loadedPlaylist;

    public Audio89212_PlaylistManager() {
        super("Audio89212_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of zero makes loadPlaylist accept the saved file however old it is, so the one-day
     * default does not apply to intents built here.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.action.LOAD", null, context, Audio89212_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
    }
            
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME";
    static final String ACTION_LOAD = "com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_EXPAND = "com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.action.CANCEL";

    /**
     * Returns null whenever no fresh playlist was built: when the loader is cancelled or failed,
     * when the file is stale, or when an exception is caught. Status is set here only for the
     * fresh, stale, missing-file and I/O cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// Taken before loading so time spent reading the file does not count toward the
				// measured age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
	
				if( loader.isCancelled() || loader.isFailed() ) {
					return playlist;
				}
				
				// a max age of zero or less means the saved playlist never goes stale
				long playlistAgeMillis = (now - loader.lastModified);
				// For example, now 10,000 and lastModified 4,000 give an age of 6,000, which
				// passes a max age of 6,000 but is STALE with 5,000. A negative age, from a file
				// time later than now, is STALE unless the max age is zero or less.
				if( maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= (long)maxAgeMillis) ) {
					playlist = loader.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
	
	    			// AudioService.onPlaylistLoaded is called before onHandleIntent stores the
	    			// playlist and broadcasts the result.
	    			AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN until some job has written a status; setStatus stores enum constant names,
	 * which valueOf turns back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
        // The preferences file is named after the action prefix without its trailing dot;
        // setStatus uses the same name.
        SharedPreferences settings = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
        if( settings != null && settings.contains("STATUS") ) {
            value = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
			
	public static String getActionPrefix() {
		return "com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio89212_PlaylistManager.loadedPlaylist = playlist;
	}

    /**
     * Replaces the loader field with one wrapping the playlist, so a cancel arriving now reaches
     * the save. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast. Success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
    	if( playlist != null && filename != null && !"".equals(filename) ) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if( loader != null ) {
	    		try {
	    			loader.save(this, filename);
	    			saved = true;
	    			
	    			setStatus(PlaylistStatus.SAVED);
	    			
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(broadcastIntent);				
	    		}
	    		catch(IOException e) {
	    			e.printStackTrace();
	    		}
    		}
    	}
    	
    	if( !saved ) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		
    		broadcastError(filename, null);
    	}
	}
	
	/**
	 * commit() writes synchronously, so any receiver that calls readStatus after a later broadcast
	 * sees this value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
			    editor.putString("STATUS", status.name());
			    
			    editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
        if( playlistId != null ) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_STATUS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.ERROR";

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so callers need only a ContextWrapper, not a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set up before any intent is handled, so the worker methods can always broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// A loader is not flagged while the status is SAVING; otherwise a pending or running
		// loader is cancelled. A pending or running expander is cancelled in every case as the
		// service stops.
		if( status != PlaylistStatus.SAVING ) {
			if( loader != null && (loader.isPending() || loader.isRunning() ) ) {
				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if( expander != null ) {
			if( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING stays as the reported status if the loader fails or is cancelled without
            	// throwing, because loadPlaylist sets no status then.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if( filename != null && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist built just before a
                    // cancel is dropped with CANCELLED_LOADING.
                    if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	
                    	broadcastError(filename, null);
                    } else if( playlist != null ) {
	                    if( playlist != null ) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        loadedPlaylist = playlist;
	
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
                    } else {
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Works on the playlist from the last successful load or expand; with none, the
            	// job ends in ERROR_EXPANDING with a null id.
            	Playlist sourcePlaylist = loadedPlaylist;
            	String playlistId = null;
            	
            	if( sourcePlaylist != null ) {
            		playlistId = sourcePlaylist.id;
            		
                	// A missing resource id extra reads as 0.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	Playlist playlist = null;
                	
                	String filenameForSave = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename turns saving off even when the save flag is set. A missing
                	// filename does not turn it off, and savePlaylist then reports ERROR_SAVING.
                	boolean saveAfterExpanding = ("".equals(filenameForSave) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	
                	if( cancelled ) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	
                    	broadcastError(null, sourcePlaylist.id);
                    	return;
                	} else if( sourcePlaylist != null ) {
		            	Resources resources = getResources();
		            	if( resources != null ) {
		            		// The expander takes the source's id, title, description, artwork URL,
		            		// author and link, then appends the tracks from the four arrays.
		            		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
		            		if( expander != null ) {
		            			String[] files = resources.getStringArray(filesResId);
		            			String[] titles = resources.getStringArray(titlesResId);
		            			String[] descriptions = resources.getStringArray(descriptionsResId);
		            			String[] trackTypes = resources.getStringArray(trackTypesResId);

		            			expander.description = sourcePlaylist.description;
		            			expander.artworkUrl = sourcePlaylist.artworkUrl;
		            			expander.author = sourcePlaylist.author;
		            			expander.link = sourcePlaylist.link;
		            			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            		}
		            	}
                	}
                	// A cancel during building wins over a built playlist.
                	if( expander != null && expander.isCancelled() ) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);

		            	broadcastError(null, playlistId);
                	} else if( playlist != null ) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
                		// AudioService receives the source playlist, before loadedPlaylist is
                		// replaced by the expanded one.
                		AudioService.onPlaylistExpanded(sourcePlaylist);
		            	
	                    if( playlist != null ) {
	    	                Intent broadcastIntent = new Intent();
	    	                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	    	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	                
	    	                loadedPlaylist = playlist;
	    	                
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	                broadcastManager.sendBroadcast(broadcastIntent);
	                    }
                    	// Saving runs on the same worker thread after the expanded broadcast, so
                    	// listeners first hear EXPANDED and then SAVED or an error.
                    	if( saveAfterExpanding ) {
                        	savePlaylist(playlist, filenameForSave);
                    	}
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);

		            	broadcastError(null, playlistId);
		            }
            	} else{
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);

	            	broadcastError(null, playlistId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = loadedPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
        	final String action = intent.getAction();
        	// Runs on the main thread before the intent is queued, so the running job is flagged
        	// at once instead of the cancel waiting behind it.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		
        		if( loader != null ) {
        			loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        		}
				if( expander != null ) {
					expander.cancel();
				}
				// After stopSelf, onDestroy cancels any loader or expander still pending or
				// running. super still hands this intent to the queue, where onHandleIntent does
				// nothing with it.
				stopSelf();
        	}
        }
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * 86,400,000 ms, one day; used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}
