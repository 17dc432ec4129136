package com.mivorio.dev385961.app439973;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling - sequentially, and in background threads -
 * loading, expanding and saving playlist files. Requests are sent via {@link Intent}s.
 */
public class Audio89247_PlaylistManager extends IntentService {

    /**
     * Kept in memory for this instance and mirrored to preferences by setStatus, so other
     * components read it through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelRequested;
    /**
     * Shared between the worker thread and the main-thread cancel paths in onStartCommand and
     * onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /** The most recently loaded playlist. */
    private static Playlist currentPlaylist;

    /**
     * Returns {@code "com.mivorio.dev385961.app439973.Audio89247.PlaylistManager."}
     *
     * @return The action prefix used in all actions.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev385961.app439973" + ".Audio89247.PlaylistManager.";
    }

    /**
     * Reads the most recent status from {@link SharedPreferences}.
     *
     * @param contextWrapper The {@link ContextWrapper} to use for accessing preferences.
     * @return The most recent status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN until setStatus has written a value at least once.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev385961.app439973.Audio89247.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws for any string that is not a PlaylistStatus constant name; setStatus
            // only ever writes status.name().
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns true if the status is {@link PlaylistStatus#EXPANDING} (meaning the service is expanding a playlist).
     *
     * @param contextWrapper The {@link ContextWrapper} to use for accessing preferences.
     * @return True if expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Only EXPANDING counts here, while isLoading and isSaving both also treat EXPANDING as
        // true.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING} (meaning the service is loading
     * or expanding a playlist).
     *
     * @param contextWrapper The {@link ContextWrapper} to use for accessing preferences.
     * @return True if loading or expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING} (meaning the service is saving
     * or expanding a playlist).
     *
     * @param contextWrapper The {@link ContextWrapper} to use for accessing preferences.
     * @return True if saving or expanding.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the most recently loaded {@link Playlist}. Will be {@code null} if a playlist has not yet been loaded.
     *
     * @return The current playlist, or {@code null}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current {@link Playlist}.
     *
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates an {@link Intent} that loads a playlist from the given file, without any age limit.
     *
     * @param context  The {@link Context} to use.
     * @param fileName The filename to load.
     * @return The {@link Intent}.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio89247_PlaylistManager.class);
        i.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", fileName);
        // 0 turns the age check off, because loadPlaylist only checks age when the limit is
        // positive; an intent without this extra gets the 24-hour default instead.
        i.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    public Audio89247_PlaylistManager() {
        super("Audio89247_PlaylistManager");
    }

    /**
     * Loads a playlist from a file.
     *
     * @param fileName The filename.
     * @param maxFreshAgeMilliseconds If positive and the file is older than this number of milliseconds then it is discarded.
     * @return The loaded playlist, or {@code null} if the load failed, or the file was too old.
     */
    private Playlist loadPlaylist(String fileName, long maxFreshAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // file's age.
                long loadTimestamp = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFailed()) {         // loader has been cancelled or failed
                    // Status is left unchanged here, so a failed load still reports LOADING to the
                    // caller.
                    return null;
                }
                long fileAgeMillis = loadTimestamp - loader.lastModified;
                // A negative age, meaning a modification time in the future, is rejected as well.
                // Example: limit 86,400,000 ms and file modified 90,000,000 ms ago gives STALE.
                if (maxFreshAgeMilliseconds > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxFreshAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);                // reject the file
                    return null;
                }
                // Parsing happens only after the age check, so a stale file is never parsed or
                // announced.
                playlist = loader.createPlaylist(this);                                   // parse it out
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist The playlist.
     * @param filename The output filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An invalid request still broadcasts an error, with no FILENAME extra when filename is
        // null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy sees it and leaves this save
        // running.
        setStatus(PlaylistStatus.SAVING);                            // now saving
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);                                 // write it out
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached only when save threw an IOException; a successful save returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in this class goes through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled on destroy; only loading, or saving under another
        // status, is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;                    // attempt to cancel any loading / saving
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();                  // attempt to cancel any loading / expanding
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent is busy on the worker, so
        // cancelling here interrupts the current job instead of waiting in the queue.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {     // cancel request
            cancelRequested = true;                     // abort operations
            if (loader != null) {                        // stop loading / saving
                loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {                        // stop expanding
                expander.cancel();
            }
            stopSelf();                                 // and stop the service ASAP
        }
        // CANCEL is still passed on and queued; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        long maxFreshAgeMilliseconds;
        if (intent == null)
            return;
        Intent broadcastIntent;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {       // load playlist
            setStatus(PlaylistStatus.LOADING);                // now loading
            fileName = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME");
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. An explicit 0, as newLoadIntent sends, disables
            // the check.
            maxFreshAgeMilliseconds = intent.getLongExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);   // default is 24 hours
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxFreshAgeMilliseconds);
            // Checked before the null test because a cancelled load also returns null; this
            // reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {        // cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist == null) {                             // couldn't load
                broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                // send loaded broadcast
                broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Updated only on success and before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", fileName);
                broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {              // expand a loaded playlist, optionally saving it
            setStatus(PlaylistStatus.EXPANDING);                               // now expanding
            Playlist filledTemplate = null;
            // Expansion works on whatever was loaded or expanded last; with none, the final else
            // reports ERROR_EXPANDING with no extras.
            Playlist playlistTemplate = currentPlaylist;                        // use the most recent playlist
            if (playlistTemplate != null) {
                String playlistId = playlistTemplate.id;
                // All four ids must name string-array resources; the default of 0 is not a valid
                // resource id, and getStringArray throws for it.
                int filesResId = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                fileName = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save = (!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelRequested) {                             // cancel request
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistTemplate.id);
                    filledTemplate = null;
                    return;
                } else if (playlistTemplate != null) {
                    // expand filenames, titles, descriptions and track types
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
                        if (expander != null) {
                            String[] mainFiles = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // Copies the template's location and format so the built playlist
                            // keeps them.
                            expander.pathPrefix = playlistTemplate.pathPrefix;
                            expander.baseUrl = playlistTemplate.baseUrl;
                            expander.fileName = playlistTemplate.fileName;
                            expander.format = playlistTemplate.format;
                            filledTemplate = expander.addTracks(mainFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the null test so a cancelled expansion reports
                // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {       // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (filledTemplate == null) {         // couldn't expand - finish
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);        // done expanding
                // send expanded broadcast
                AudioService.onPlaylistExpanded(playlistTemplate);
                if (filledTemplate != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the template, so a later SAVE writes the
                    // expanded version.
                    currentPlaylist = filledTemplate;
                    broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID", filledTemplate.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (save) {                                     // save playlist if required
                    // Saving follows the expanded broadcast, so status moves from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    savePlaylist(filledTemplate, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {               // save the current playlist
            Playlist playlist = currentPlaylist;
            // savePlaylist may still overwrite this with ERROR_SAVING if the playlist or filename
            // is missing.
            setStatus(PlaylistStatus.SAVING);
            fileName = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, fileName);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {           // handled in onStartCommand
        }
    }

    /**
     * Updates the most recent {@link PlaylistStatus}, saved in {@link SharedPreferences}.
     *
     * @param status The status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the new value once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast reporting an error.
     *
     * @param filename   The loaded filename, or {@code null}.
     * @param playlistId The playlist ID, or {@code null}.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so callers call setStatus before broadcastError.
        broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
