/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename, the playlist id or a status
 * name. The load, expand and save paths record a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static readStatus, isLoading, isExpanding and isSaving helpers
 * can query progress from any context without a service instance. The loaded or expanded Playlist
 * is held in a static field shared by all instances. Expand and save work on whatever that field
 * holds, so a load or a setCurrentPlaylist call must come first. Cancel requests are acted on in
 * onStartCommand on the main thread, where they flag the loader, the expander and the cancelled
 * field that the worker checks.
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

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Audio55833_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead, so
     * it can reach a request that is already running on the worker.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE =
            "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts sent through the local broadcast manager; PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * carry EXTRA_PLAYLIST_ID, while PLAYLIST_NOT_LOADED and ERROR carry EXTRA_STATUS with the
     * status name at the time of sending.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.ERROR";

    // Intent extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of the string arrays read during expansion; each one defaults to 0 when the
     * extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Max file age for ACTION_LOAD; onHandleIntent uses one day when the extra is absent, while
     * createLoadIntent always sends 0, which turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the default max age of a load.
     */
    private static final long MILLISECS_PER_DAY = 86400000;
    /**
     * Preference file and key under which updateStatus stores the status name, so readStatus can
     * see it from another component.
     */
    private static final String PREFS_NAME = "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Last status set by updateStatus; it is volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader and expander of the current request, replaced on each request; they are volatile so
     * onStartCommand and onDestroy on the main thread see the worker's latest instance when
     * cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL in onStartCommand and checked by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate; every outcome is broadcast through it, so broadcasts stay inside this
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio55833_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super(Audio55833_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an Intent that starts this service to load the specified playlist file
     * with a max age of 0, i.e. regardless of the age of the file.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio55833_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A long 0 is needed because onHandleIntent reads this extra with getLongExtra; the value
        // 0 makes loadPlaylist accept the file at any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the file through a new PlaylistLoader and builds a Playlist only if the loader neither
     * failed nor was cancelled and the file is fresh enough. It returns null otherwise, leaving
     * the status at STALE, NOT_FOUND or ERROR_LOADING, or still at LOADING when the loader reports
     * failure or cancellation without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        try {
            Playlist playlist = null;
            loader = new Playlist.PlaylistLoader();

            if (loader != null) {
                // The time is taken before loading, so the time the load takes is not added to the
                // file's age.
                long timeNow = System.currentTimeMillis();

                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.isFailed())) {
                    long timeStamp = loader.lastModified;
                    // Example: a lastModified one hour before timeNow gives an age of 3600000,
                    // which is within the one-day default, so the result is FRESH; an age of two
                    // days, or a negative age from a timestamp after timeNow, gives STALE unless
                    // the max age is 0 or less.
                    long age = timeNow - timeStamp;

                    // A max age of 0 or less means the file never gets stale
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        // The loader builds the playlist from what it read, and AudioService
                        // receives it before onHandleIntent broadcasts the result.
                        playlist = loader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // Tell the audio service to associate this playlist
                        // with this service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file is not logged and yields NOT_FOUND; any other I/O error is printed
            // and yields ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Returns the stored status, or UNKNOWN when none was ever stored; valueOf throws
     * IllegalArgumentException if the stored string matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the text that every ACTION_ and BROADCAST_ constant starts with; the EXTRA_ keys use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.";

    }

    /**
     * Replaces the shared playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. On success it sets SAVED, sends
     * BROADCAST_PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {

        if ((currentPlaylist != null) && (filename != null) && !"".equals(filename)) {

            // SAVING is set before the loader is created, so onDestroy skips cancelling this
            // loader while the save runs.
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(currentPlaylist);

            if (loader != null) {

                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    // Broadcast completion of the playlist saving operation
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so that broadcasts sent right afterwards carry the new status. commit
     * then writes synchronously on the worker thread, so readStatus elsewhere sees the new value
     * once this method returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name and adds the filename and playlist id
     * only when they are non-null, so receivers must allow either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the current (error) status
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only while an expansion is in progress, judged from the stored status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio55833_PlaylistManager.readStatus(contextWrapper)
                == PlaylistStatus.EXPANDING;
    }


    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = Audio55833_PlaylistManager.readStatus(contextWrapper);

        // EXPANDING counts as loading too, so an expansion also reads as loading to callers.
        return (playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = Audio55833_PlaylistManager.readStatus(contextWrapper);

        // EXPANDING counts here too; an expansion with EXTRA_SAVE_AFTER_EXPANDING ends in a save.
        return (playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // The broadcast manager has to exist before any onHandleIntent call, because every outcome
        // path sends through it.
        super.onCreate();

        // Get the local broadcast manager instance
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, stop a loader that is still loading or saving
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        // An active expander is cancelled whatever the current status is.
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. Load, expand and save each
     * end in a broadcast, an expansion that saves afterwards sends a second one, and ACTION_CANCEL
     * does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so readers see the request at once.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the intent has no max age, so the file must then be
                // at most a day old.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes precedence over the result: if the flag is set or the
                    // loader or expander reports that it was cancelled, any loaded playlist is
                    // dropped and CANCELLED_LOADING is broadcast as an error.
                    if (cancelled || (loader != null) && (loader.isCancelled())
                            || (expander != null) && (expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast completion of the loading operation
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only when a load succeeds.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // Broadcast failure of the loading operation
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left behind, for example
                            // STALE for an old file or NOT_FOUND for a missing one.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    // A null or empty filename fails without creating a loader.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                // The static playlist is read once into a local, so the rest of this branch works
                // on one playlist even if setCurrentPlaylist runs meanwhile.
                final Playlist currentPl = currentPlaylist;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String playlistFilename = null;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;

                updateStatus(PlaylistStatus.EXPANDING);

                if (currentPl != null) {
                    playlistId = currentPl.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // This check runs before any resources are read, so a cancel that arrived
                    // earlier skips the expansion entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        return;
                    } else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its repeat mode, current track, shuffle and position, so the
                            // rebuilt playlist keeps that playback state while the tracks come
                            // from the four arrays.
                            expander =
                                    new Playlist.PlaylistExpander(currentPl.id, currentPl.title);

                            if (expander != null) {

                                // Load up the playlist resources
                                String[] entryFiles = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.repeatMode = currentPl.repeatMode;
                                expander.currentTrack = currentPl.currentTrack;
                                expander.shuffle = currentPl.shuffle;
                                expander.position = currentPl.position;
                                playlist = expander.addTracks(entryFiles, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build shows up as the expander's
                    // cancelled state and takes precedence over a built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Tell the audio service to update this playlist
                        // associated with this service
                        AudioService.onPlaylistExpanded(currentPl);

                        // Broadcast completion of the playlist expanding operation
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one before the broadcast,
                            // so receivers that call getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so receivers get
                            // EXPANDED first and then SAVED or ERROR.
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a loaded playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Copies the static field into a local of the same name; savePlaylist treats a
                // null playlist as a save error.
                Playlist currentPlaylist = Audio55833_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before the intent is queued for
     * onHandleIntent. This lets ACTION_CANCEL reach a request that is already running on the
     * worker: it sets the flag, marks the loader and expander cancelled and asks the service to
     * stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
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
        // Calling super queues the intent for onHandleIntent; for ACTION_CANCEL that branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
