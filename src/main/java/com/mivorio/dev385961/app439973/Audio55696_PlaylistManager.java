/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread. It records each step's status in SharedPreferences so other components can query it
 * through the static helpers, and it reports results through local broadcasts. A loaded or
 * expanded playlist is kept in a static shared field. Expand takes its input from that field and
 * save writes it out, so a load or expand must come before them. Cancel requests are handled in
 * onStartCommand on the main thread, and the volatile fields let the running worker see them.
 */
package com.mivorio.dev385961.app439973;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev385961.app439973.Playlist.PlaylistExpander;
import com.mivorio.dev385961.app439973.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55696_PlaylistManager extends IntentService
{
   public Audio55696_PlaylistManager()
   {
      super("Audio55696_PlaylistManager");
   }

   /**
    * Sets max age 0, which loadPlaylist treats as "accept any age". Intents without the extra get
    * a one-day default (86400000 ms) in onHandleIntent.
    */
   static Intent buildLoadIntent(Context context, String fileName)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio55696_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      
      return intent;
   }
   
   /**
    * Returns a playlist only when the loader neither cancelled nor failed and the file is young
    * enough. Otherwise it returns null, leaving STALE, NOT_FOUND or ERROR_LOADING as the status,
    * or the caller's LOADING if the loader failed without throwing.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis)
   {
      Playlist playlist = null;
      
      // Kept in a field so onStartCommand and onDestroy can mark this load cancelled from the main
      // thread.
      loader = new PlaylistLoader();
      
      if (loader != null)
      {
         // UNKNOWN here means "no exception"; only the catch blocks replace it, and only then is
         // the status written at the end.
         PlaylistStatus error = PlaylistStatus.UNKNOWN;
         
         try
         {
            // The time is taken before loading, so age is measured from the start of the load.
            // Example: now 10000, lastModified 4000, age 6000; with maxAge 5000 the file is STALE.
            // A negative age (modified in the future) is also STALE unless maxAge is 0 or less.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.isFailed())
            {
               long age = now - loader.lastModified;
               if (maxAgeMillis <= 0l || (age >= 0l && age <= maxAgeMillis))
               {
                  // Playlist is not out of date so load it.
                  playlist = loader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent broadcasts the result or checks for
                  // cancellation.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own status; this case prints no stack trace.
            error = PlaylistStatus.NOT_FOUND;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            error = PlaylistStatus.ERROR_LOADING;
         }
         
         if (error != PlaylistStatus.UNKNOWN)
         {
            setStatus(error);
         }
      }
      
      return playlist;
   }

   /**
    * Returns UNKNOWN if nothing has been stored. A stored value must be an exact PlaylistStatus
    * constant name, because Enum.valueOf throws IllegalArgumentException for any other string.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, 0);
      if (pref != null && pref.contains(PREFS_STATUS))
      {
         status = PlaylistStatus.valueOf(pref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Handoff point between actions: load and expand write it, and expand and save read it. It is
    * also exposed to other classes through the static accessors.
    */
   static private Playlist sharedPlaylist = null;
   
   static void setSharedPlaylist(Playlist playlist)
   {
      sharedPlaylist = playlist;
   }

   /**
    * Volatile because these are written on the worker thread and read or changed from
    * onStartCommand and onDestroy on the main thread.
    */
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;

   /**
    * In-memory copy of the last status passed to setStatus; the broadcasts take their status extra
    * from here.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a cancel request and never reset for this service instance; onHandleIntent checks
    * it between steps.
    */
   private volatile boolean cancelled;

   /**
    * Invalid input ends as ERROR_SAVING plus an error broadcast. Otherwise SAVING is recorded
    * before the loader is replaced, so onDestroy does not cancel this save.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      if (playlist == null || fileName == null || "".equals(fileName))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
         return;
      }
      
      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field, so later cancel or destroy handling refers to this save loader,
      // not an earlier load.
      loader = new PlaylistLoader(playlist);
      if (loader == null)
      {
         return;
      }
      
      try
      {
         loader.save(this, fileName);
         setStatus(PlaylistStatus.SAVED);
         
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_SAVED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_FILENAME, fileName);
         broadcastManager.sendBroadcast(intent); 
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      }
   }

   private LocalBroadcastManager broadcastManager;

   /**
    * The status extra is read from the field, so setStatus must be called first; the filename and
    * id extras are added only when non-null.
    */
   private void broadcastError(String fileName, String id)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null)
      {
         intent.putExtra(EXTRA_FILENAME, fileName);
      }
      if (id != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, id);
      }
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * The field is updated first, then the preferences. commit() writes synchronously, so
    * readStatus sees the new value as soon as this returns.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
      
      if (pref != null)
      {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null)
         {
            editor.putString(PREFS_STATUS, newStatus.name());
            editor.commit();
         }
      }
   }

   static Playlist getSharedPlaylist()
   {
      return sharedPlaylist;
   }
   
   /**
    * These helpers read the persisted status, not the instance field, so they work from any
    * ContextWrapper without a service instance.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Every broadcast path uses this manager; it is ready before any intent is handled because
      // onCreate runs first.
      broadcastManager  = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // While a save is in progress the loader is left to finish, but a running or pending
      // expander is cancelled in every case.
      if (status != PlaylistStatus.SAVING)
      {
         // Not saving so cancel any currently running loader.
         if (loader != null && (loader.isPending() || loader.isRunning()))
         {
            loader.state = PlaylistLoader.CancelState.CANCELLED;
         }
      }

      if (expander != null && (expander.isRunning() || expander.isPending()))
      {
         expander.cancel();
      }
      
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null)
      {
         return;
      }
      
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
         // LOADING is recorded before the filename is checked; an empty or missing name then moves
         // straight to ERROR_LOADING.
         setStatus(PlaylistStatus.LOADING);
         final String fileName = intent.getStringExtra(EXTRA_FILENAME);
         final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
         if (fileName != null && !"".equals(fileName))
         {
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Any cancellation flag wins over a loaded result, replacing a FRESH status set inside
            // loadPlaylist with CANCELLED_LOADING and skipping the loaded broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(fileName, null);
               return;
            }
            if (playlist != null)
            {
               if (playlist != null)
               {
                  Intent bcastIntent = new Intent();
                  bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The shared playlist is set before the broadcast, so receivers calling
                  // getSharedPlaylist find it.
                  setSharedPlaylist(playlist);
                  bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                  bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(bcastIntent);
               }
            }
            else
            {
               // Unable to load playlist. Broadcast why.
               Intent bcastIntent = new Intent();
               bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The status name tells receivers why loading failed; it is whatever loadPlaylist
               // last recorded.
               bcastIntent.putExtra(EXTRA_STATUS, status.name());
               bcastIntent.putExtra(EXTRA_FILENAME, fileName);
               broadcastManager.sendBroadcast(bcastIntent);
            }
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);

         // Input comes from the previous load or expand, not from the intent.
         final Playlist inputPlaylist = sharedPlaylist;
         if (inputPlaylist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         final String inputPlaylistId = inputPlaylist.id;
         // All four ids must name string-array resources; a missing extra gives 0, which Android
         // never assigns to a resource.
         final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String fileName = intent.getStringExtra(EXTRA_FILENAME);
         // Saving is requested only when the filename is not empty; a null name still passes here
         // and is then rejected by savePlaylist with ERROR_SAVING.
         final boolean saveAfter = !"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
      
         Playlist outputPlaylist = null;
         // Cancelled before work starts: the broadcast carries the input playlist's id so
         // receivers know which playlist was dropped.
         if (cancelled)
         {
            // The service has been cancelled. Broadcast the status.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylist.id);
            return;
         }
         else if (inputPlaylist == null)
         {
            outputPlaylist = null;
         }
         else
         {
            Resources res = getResources();
            if (res != null)
            {
               // Stored in the field before the long addTracks/build step so a cancel request can
               // reach it. Folder, description, extension and sort order are copied from the
               // input.
               expander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
               if (expander != null)
               {
                  String[] fileNames = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descs = res.getStringArray(descsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  
                  expander.folder = inputPlaylist.folder;
                  expander.description = inputPlaylist.description;
                  expander.extension = inputPlaylist.extension;
                  expander.sortOrder = inputPlaylist.sortOrder;
                  
                  outputPlaylist = expander.addTracks(fileNames, titles, descs, trackTypes).build();
               }
            }
         }
      
         // Expander cancellation takes priority even if build produced a playlist.
         if (expander != null && expander.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylistId);
         }
         else if (outputPlaylist != null)
         {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the input playlist here; the expanded one goes into the shared
            // field and the broadcast.
            AudioService.onPlaylistExpanded(inputPlaylist);
            
            if (outputPlaylist != null)
            {
               Intent bcastIntent = new Intent();
               bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
               bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Replacing the shared playlist means a later expand or save works on the expanded
               // version.
               setSharedPlaylist(outputPlaylist);
               bcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
               broadcastManager.sendBroadcast(bcastIntent);
            }
            // Runs on the same worker thread after the expanded broadcast, so the status moves on
            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfter)
            {
               // Save the expanded playlist.
               savePlaylist(outputPlaylist, fileName);
            }
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, inputPlaylistId);
         }
      }
      else if (ACTION_SAVE.equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         // Saves whatever the shared playlist is right now; if none is set, savePlaylist reports
         // ERROR_SAVING.
         savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // Cancelling is handled by onStartCommand
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread as each intent arrives, before it is queued, so a cancel request
      // reaches a load or expansion that is already running. The cancel intent is still passed to
      // super and later reaches onHandleIntent, where it does nothing.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            // Mark the service as cancelled so that pending work is abandoned.
            cancelled = true;
            if (loader != null)
            {
               loader.state = PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // Asks the service to stop after the flags are set.
            stopSelf();
         }
      }
      
      return super.onStartCommand(intent, flags, startId);
   }


   /**
    * Actions and broadcasts use this prefix, but extras use the shorter EXTRA_PREFIX, so senders
    * and receivers must use these constants rather than a shared prefix.
    */
   private static final String ACTION_PREFIX = "com.mivorio.dev385961.app439973.Audio55696.PlaylistManager.";
   private static final String EXTRA_PREFIX = "com.mivorio.dev385961.app439973.PlaylistManager.";

   /**
    * Preferences file holding the status enum's name under PREFS_STATUS.
    */
   private static final String PREFS_NAME = "com.mivorio.dev385961.app439973.Audio55696.PlaylistManager";
   private static final String PREFS_STATUS = "STATUS";

   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
}
