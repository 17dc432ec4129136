/*
 * Runs playlist work one request at a time on a background worker. LOAD reads a playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in memory and in SharedPreferences, so other components can poll progress through the
 * static status helpers. Results go out as local broadcasts carrying the filename, the playlist id
 * or the status name. The loaded or expanded playlist is kept in a static field shared with
 * callers, and CANCEL is acted on before it is queued, marking any running loader or expander
 * cancelled.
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

public class Audio55826_PlaylistManager extends IntentService {
    private static final String TAG = "Audio55826_PlaylistManager";
    private static final String PREFIX = "com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.";
    /**
     * Extra keys use a prefix without the Audio55826 segment, unlike actions and broadcasts, so
     * senders and receivers must use these exact strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev385961.app439973.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev385961.app439973.Audio55826.PlaylistManager";

    /**
     * Used when a LOAD intent carries no max-age extra. Intents built by createLoadIntent pass 0
     * instead, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    //-- Broadcast intents
    private static final String PLAYLIST_LOADED_BROADCAST_INTENT_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_INTENT_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_INTENT_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_INTENT_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_ERROR_BROADCAST_INTENT_ACTION = PREFIX + "broadcast.ERROR";

    //-- Actions
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    //-- Action Extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    //-- Broadcast Intent Extras
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives any one service instance and is read and replaced by other
     * classes through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist m_currentPlaylist = null;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, onStartCommand and
     * broadcastError, hence volatile.
     */
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager m_broadcastManager;

    /**
     * Set only by a CANCEL intent and never cleared here, so any LOAD or EXPAND later handled by
     * the same instance is reported as cancelled.
     */
    private volatile boolean m_cancelled;
    /**
     * The same field holds the loader for both loading and saving, so onDestroy and CANCEL act on
     * whichever ran last.
     */
    private volatile Playlist.PlaylistLoader m_loader;
    private volatile Playlist.PlaylistExpander m_expander;

    public static String getPrefix() {
        return PREFIX;
    }

    public Audio55826_PlaylistManager() {
        super(TAG);
    }

    /**
     * Keeps the in-memory copy for this instance's broadcasts and a persisted copy for the static
     * queries, which run without a service instance.
     */
    private void setStatus(PlaylistStatus status) {
        m_status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the enum whose name
     * setStatus wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                ret = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING counts as both loading and saving, since an EXPAND request can end with a
        // save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Max age 0 makes the stale test in loadPlaylist false, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio55826_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return m_currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        m_currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * fresh enough. It returns null for STALE, NOT_FOUND or ERROR_LOADING, each recorded in the
     * status. On cancel or failure it returns null with the status left as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        m_loader = new Playlist.PlaylistLoader();
        if (m_loader != null) {
            try {
                // The time is taken before load, so time spent reading does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                m_loader.load(this, filename);
                boolean cancelled = m_loader.isCancelled() || m_loader.isFailed();
                if (!cancelled) {
                    long age = now - m_loader.lastModified;
                    // With max 86,400,000 ms (one day), a file modified two days ago gives age
                    // 172,800,000, which is stale. A modification time in the future gives a
                    // negative age, which is also stale. With max 0, no file is stale.
                    boolean stale = ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)));
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = m_loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        boolean error = ((playlist == null) || (filename == null) || ("".equals(filename)));
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            m_loader = new Playlist.PlaylistLoader(playlist);
            if (m_loader != null) {
                try {
                    m_loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_INTENT_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    m_broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    error = true;
                }
            }
        }
        // Reached for bad input and for an IOException during save. The status is set first
        // because broadcastError puts m_status into the broadcast.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the status name with whichever of filename and playlist id are non-null, so receivers
     * must tolerate either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST_INTENT_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        m_broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class uses this manager, so it must exist before any intent is
        // handled.
        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write is not interrupted. An
        // expander still in progress is cancelled in every case.
        if (m_status != PlaylistStatus.SAVING) {
            if ((m_loader != null) && (m_loader.isPending() || m_loader.isRunning())) {
                m_loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if ((m_expander != null) && (m_expander.isPending() || m_expander.isRunning())) {
            m_expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                m_cancelled = true;
                if (m_loader != null) {
                    m_loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (m_expander != null) {
                    m_expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still handed to super, so it is queued and later reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                boolean filenameOk = ((filename != null) && (!"".equals(filename)));
                if (filenameOk) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result, even a playlist that finished loading.
                    if (m_cancelled || ((m_loader != null) && (m_loader.isCancelled())) || ((m_expander != null) && (m_expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_INTENT_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist already see it.
                            m_currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            m_broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells why nothing loaded, for example STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_INTENT_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        m_broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = Audio55826_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    if (m_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            m_expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (m_expander != null) {
                                // The four arrays come from the resource ids in the intent and go
                                // together into addTracks.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                m_expander.description = originalPlaylist.description;
                                m_expander.copyright = originalPlaylist.copyright;
                                m_expander.author = originalPlaylist.author;
                                m_expander.imageUrl = originalPlaylist.imageUrl;
                                expandedPlaylist = m_expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after build, so a CANCEL that arrives during
                    // expansion discards the result.
                    if ((m_expander != null) && (m_expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_INTENT_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            m_currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            m_broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries a
                    // null id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well because savePlaylist sets SAVING only on valid input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio55826_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

}
