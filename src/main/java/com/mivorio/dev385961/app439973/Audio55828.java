/*
 * An Android screen that shows a playlist built from resource arrays, plays its tracks through a
 * bound audio service, and mirrors that service in a seek bar, time labels, a title line and
 * play/pause buttons. onCreate either asks a playlist manager service to load or expand the list,
 * or builds it directly from resources; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new list, which syncServicePlaylist hands to the audio
 * service. onStart binds the audio and cache services and registers four local receivers, and
 * onStop saves, cancels the cache sync, unbinds and unregisters them. A background CacheSyncTask
 * reconciles each track's cache record with files on disk and with the service's current track,
 * then redraws the list. Per-track context menu groups drive ringtone setting behind permission
 * checks, sharing, a track-info dialog, and cache download, delete and playback actions.
 */
package com.mivorio.dev385961.app439973;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev385961.app439973.Playlist.PlaylistAdvanceReason;
import com.mivorio.dev385961.app439973.Playlist.RepeatMode;
import com.mivorio.dev385961.app439973.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as the click listener for the transport buttons and as the adapter's
 * track-click and track-menu listener; refreshAdapter passes it to PlaylistAdapter for these roles
 * when it first creates the adapter.
 */
public class Audio55828 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Returns "audio_event": the type "Audio" lowercased with "_event" appended.
     */
    private static String analyticsEventName() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * A raw AsyncTask that walks the playlist on a background thread, updates each track's record
     * in the cache service, and reports whether anything changed so onPostExecute redraws the list
     * only then. The audio field must be set before execute, as startCacheSync does, because
     * doInBackground reaches the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity, assigned by startCacheSync before execute and read from the
         * background thread.
         */
        Audio55828 audio;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true when any record is changed; it is the task's only result.
            boolean changed = false;
            // The playlist and audio service references are read once, so reassigning the
            // activity's fields during the walk does not switch lists mid-loop; the cache service
            // is read through audio on each use.
            Playlist playlist = audio.playlist;
            AudioService audioService = audio.audioService;

            // With no playlist or no bound cache service, the walk is skipped and false is
            // returned, so the list is not redrawn.
            if (playlist != null && audio.audioCacheService != null) {
                // Read once per sync; it only decides whether QUEUED tracks may start downloading.
                boolean online = NetworkState.isAvailable();

                // With a bound audio service the walk also mirrors playback state onto the current
                // track; without one, only the file checks run.
                if (audioService != null) {
                    // When the service holds another list, currentItem is AudioItem.empty();
                    // isCurrent is further gated on isPlayingCurrentPlaylist below, so play states
                    // are written only for the service's track within this list.
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrentPlaylist ?
                            audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked on each pass so cancel(true) from onStop or from the
                        // cache-loaded receiver ends the walk early; changed keeps whatever was
                        // set before the break.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            // Only urls that already have a cache record are reconciled here; urls
                            // without one can still receive play states from the block further
                            // down, since that block does not check contains.
                            if (audio.audioCacheService.contains(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);

                                // A record marked cached needs a non-empty file name whose path
                                // from getCachePath exists; for example a record whose fileName is
                                // "" fails the check and is marked uncached, which sets changed.
                                if (cacheItem.cached) {
                                    boolean fileExists =
                                            audio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audio.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        audio.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            audio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        audio.audioCacheService.setCached(url, true);
                                    } else {
                                        audio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the record object obtained above, after
                                // the reconciliation calls.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED track starts downloading only while online and only
                                // when it is cacheable and not a live stream; starting a download
                                // does not set changed.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current track in this list is turned into STOPPED,
                                    // so leftover play marks are cleared.
                                    if (!isPlayingCurrentPlaylist || !isCurrent) {
                                        audio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the service's current track in this list, the record follows the
                            // service: STREAMING or PLAYING while it plays, PAUSED while paused; a
                            // stopped service leaves the record as it is.
                            if (isPlayingCurrentPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, so existing play marks
                    // are left untouched until a later sync sees the service.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (audio.audioCacheService.contains(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean fileExists =
                                            audio.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(audio.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        audio.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            audio.audioCacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(audio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        audio.audioCacheService.setCached(url, true);
                                    } else {
                                        audio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boxed flag is unboxed again in onPostExecute.
            return new Boolean(changed);
        }

        /**
         * A cancelled sync redraws nothing.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updateAdapter = ((Boolean)result).booleanValue();

            // The adapter is notified only when the task was not cancelled, at least one record
            // changed, and the RecyclerView exists.
            if (!isCancelled() && updateAdapter && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev385961.app439973.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the audio service's local broadcasts to the player views: state changes, position
     * ticks, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback of another list never drives these views.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf needs the STATE extra to name one of its constants; a
                // missing or unknown name throws.
                String state = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The title is blanked only when it shows something other than the
                        // no-track text, so a "no track" title stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While the track loads, the service's now-playing text is shown and
                    // updatePlayPauseButtons(true) shows the pause button, since the service holds
                    // this list at this point; the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        break;

                    case Playing:
                        // refreshPlayerUi re-reads duration and position from the service and
                        // posts the progress ticker while it plays.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the current-time label
                        // through blinkHelper.
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // After any state change the whole list is redrawn so each row's state follows the
                // service; recyclerView is set in onCreate and is not checked for null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent; it is applied to the seek
                    // bar, whose max was set from getDuration, and formatted by TimeFormatter for
                    // the label.
                    int position = intent.getIntExtra("com.mivorio.dev385961.app439973.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.NOW_PLAYING_TEXT");

                // Empty or null text becomes the no-track string. With a stopped service and a
                // title that already shows something else, the text is blanked instead, matching
                // the Stopped case above; for example, stopped with statusText "Song" sets the
                // title to "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev385961.app439973.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.ERROR_MESSAGE");

                // The error message replaces the title; a null message leaves the title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache was loaded from its file, so a sync that ran on the empty map runs again.
            if (cacheTask != null) {
                // Clearing cacheTask is what lets startCacheSync run again, because it starts a
                // task only when cacheTask is null.
                cacheTask.cancel(true);
                cacheTask = null;
            }
            startCacheSync();
        }
    }

    /**
     * Applies the playlist manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts to
     * this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before playlist is replaced: true when the service
                // has no list or holds the old one. For example, a service playing another
                // screen's list gives false, and the service is not switched below.
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are read first and copied onto the loaded list, so the list
                // carries the repeat and shuffle modes kept in preferences.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The list arrives through the manager's static current-playlist holder, not
                // through the broadcast intent.
                Playlist newPlaylist = Audio55828_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may hand the new list to the service; when the service
                    // had this screen's old list or none, it is set again below with start
                    // position 0.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list, now carrying the stored modes, is written back through the
                    // manager to the same JSON file.
                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A service paused on this list gets the blinking time label, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED reply falls back to expandPlaylist, which sends an EXPAND request
                // and shows the refresh spinner; a PLAYLIST_EXPANDED broadcast is handled by the
                // next branch.
                expandPlaylist();
            } else if ("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like LOADED, but without savePlaylist, since the expand request already
                // carries SAVE_AFTER_EXPANDING, and without refreshPlayerUi; the spinner is hidden
                // even when no list came back.
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio55828_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the screen, by hiding the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    private static boolean analyticsEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker
            = new MivorioActivity.ParentChecker();

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate; all four receivers are registered on it, so only broadcasts sent
     * inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The pending operation (1 ringtone, 2 notification, 3 alarm) and track index awaiting a
     * permission answer; -1 means none. Both are saved in instance state so they survive
     * recreation while a permission dialog or the settings screen is open.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    /**
     * At most one sync runs at a time. The field is not cleared when a task finishes, so later
     * startCacheSync calls do nothing until onStop or the cache-loaded receiver clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; because binding is
     * asynchronous, most users check it for null first.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;
    /**
     * True from the cache service's onServiceConnected until its disconnect or onStop.
     */
    private boolean cacheBound;

    private int toolbarColor;
    /**
     * Mirrors the text last given to setTrackTitle; comparing it with R.string.no_track tells
     * whether a real title is showing, and it is saved and restored across recreation.
     */
    private String statusText;

    private Playlist playlist;

    private Toast toast;

    /**
     * Starting tints; applyToolbarColors replaces them in onCreate, and the shuffle and repeat
     * icons use them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True between onServiceConnected and either onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService, or a disconnect, until onServiceConnected or onStop. It prevents a
     * second bind.
     */
    private boolean serviceBinding = false;

    /**
     * True when Playlist.isExpandable reports that the track resources need the manager; the list
     * is then loaded, expanded and saved through the manager service and the refresh action is
     * offered.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays once both the list and the service are available; it is cleared
     * after one attempt.
     */
    private boolean autoPlayPending;
    private int rotation = -1;
    private boolean retainedInstance;
    /**
     * These flags control both whether the track menu offers an entry and whether selecting it
     * does anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True while the track-info dialog is up; saved so the dialog can be rebuilt, and while
     * restoring it onCreate loads the list with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The refresh action item; null until the options menu is created, and kept null when the
     * refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu applies it
     * once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable lists and restored
     * from instance state.
     */
    private boolean needRefreshAction;

    /**
     * These views are looked up lazily; onStop and playTrack clear some of them so they are found
     * again later.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Flipped on each blink tick to alternate the label between visible and invisible.
     */
    private boolean titleBlinkOn = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created while the activity is constructed on the main thread, so work posted to it from task
     * callbacks runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time label between visible and invisible; stopTitleBlink stops
     * the ticks and forces the label visible so it is never left hidden.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Passed to AppLabels.getLabel when a share falls back to the app label.
     */
    int accentColor = -1;


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates the screen's main layout, which holds the controls stub, the list and the ad
        // container looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    /** Name of local shared preferences file. */
    private static final String PREFS_NAME = "com.mivorio.dev385961.app439973.AudioActivity";

    /** Shared preferences key used to specify current repeat mode. */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /** Shared preferences key used to specify current shuffle mode. */
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";

    /** Shared preferences key used to specify current playback state. */
    private static final String PREFS_PLAYBACK_STATE = "playerState";

    /** Shared preferences key used to specify current track index. */
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /** Shared preferences key used to specify the first visible list position. */
    private static final String PREFS_LIST_INDEX = "listIndex";

    /**
     * The texts the track-info dialog shows; showTrackInfo fills them, onSaveInstanceState stores
     * them, and onCreate restores them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog, captured on save and restored by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The running metadata lookup; it is cancelled when the wait dialog is cancelled and in
     * onDestroy.
     */
    LoaderTask trackInfoTask;
    /**
     * The item whose info is being fetched; onPrepareDialog reads it when showing the wait dialog,
     * and it is saved as a parcelable so it survives recreation.
     */
    AudioItem gettingTrackItem;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheLoader trackInfoLoader;

    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * A url compared by isNewHtml: a live item whose url equals it skips the download and shows
     * empty info. Being volatile, writes from any thread are seen by later reads.
     */
    volatile String lastBad7Html;

    /**
     * Set in onCreate; many methods call getAdapter on it without a null check, so it must exist
     * before they run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh creation;
     * -1 means none, and refreshAdapter or onServiceConnected consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item. With title "Song", artist "A" and year "1999", the inner
     * text is "Song (A, 1999)"; with only album "B" it is "Song (B)". Streams get their url
     * appended after a space. Without a title the url alone is used, and with neither the inner
     * text is empty. The result is wrapped in R.string.listening_to; an empty text stays empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are added only when at least one of artist, album or year is present, so
                // a bare title "Song" stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                // For a remote item the uri follows the title after a space; local items show the
                // title alone.
                if (audioItem.isRemote()) {
                    trackTitle = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    trackTitle = title;
                }
            } else {
                // With no title, the uri is the whole text; with neither, the text stays empty and
                // no wrapper is applied.
                String audioUrl = audioItem.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Records the operation and track index, then checks WRITE_EXTERNAL_STORAGE. When granted,
     * setAsRingtone runs at once with the type for operation 1, 2 or 3 and the pending pair is
     * cleared; otherwise the permission is requested, first behind a rationale dialog when the
     * platform asks for one. The operation doubles as the permission request code, which
     * onRequestPermissionsResult switches on.
     */
    private void handleStoragePermission(int operation, int menuId) {
        pendingPermissionRequest = operation;
        pendingPermissionCode = menuId;

        boolean gotPermission =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;

        if (!gotPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored operation, so the result
                                        // callback can pick the ringtone type from it.
                                        ActivityCompat.requestPermissions(Audio55828.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // Cancel, any other button, or dismissing the dialog clears
                                    // the pending pair, so a later result finds nothing to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        operation);
            }
        } else {
            // Unknown operations do nothing, but the pending pair is still cleared below.
            switch (operation) {
                case 1:
                    setAsRingtone(menuId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(menuId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(menuId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the manager service to LOAD the JSON playlist, passing maxAge in milliseconds; the
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 86400000 (24 hours)
     * normally and 0 while restoring track info.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.action.LOAD", null, this,
                        Audio55828_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio55828_playlist.json");
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the lookup state, then posts the dialog work to handler so it runs on the main thread
     * even when called from a task callback. The title gains two line breaks and the stream's song
     * title when the info has one, and the stream text lists status, listeners, peak, maximum and
     * bitrate on separate lines.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the wait dialog makes it be rebuilt, with a fresh cancel listener,
                    // the next time it is shown.
                    removeDialog(3 /*ACTIVITY_DIALOG_TRACK_INFO_WAIT*/);

                    String shoutcast;

                    // The info is compared by identity with ShoutcastInfo.empty(); in that case
                    // the shoutcast text is empty, so that section is hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast =
                                (info.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                + newLine + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2 /*ACTIVITY_DIALOG_TRACK_INFO*/);

                    // The analytics detail depends on whether the item's url differs from
                    // lastBad7Html.
                    Analytics.logDetail("Audio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The track-info helpers (Audio55828$16 to $18) call these: the stream's info is shown, and
     * around filling the trackInfo fields before showDialog(2) the finished lookup is dropped, the
     * dialog's scroll goes back to the top, and the looked-up item is cleared.
     */
    static void access$3300(Audio55828 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void access$5300(Audio55828 audio) {
        audio.trackInfoTask = null;
    }

    static void access$5100(Audio55828 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void access$5500(Audio55828 audio) {
        audio.gettingTrackItem = null;
    }

    /**
     * Sets the mode on the activity's list and on the service's list, shuffling each when turning
     * shuffle on, then updates the icon, stores the mode name in preferences, and toasts a
     * non-empty message. The activity's list is shuffled first, so the service list is compared
     * against the new order.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when hasSameOrder reports an order different
            // from the activity's list, or when the activity has no list.
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist != null
                        ? !servicePlaylist.hasSameOrder(playlist)
                        : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(PREFS_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE gets the primary tint; SEQUENTIAL and any other mode get the secondary tint and the
     * shuffle drawable.
     */
    private void updateShuffleIcon(ShuffleMode state) {
        int colorId = 0;

        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (state) {
                case SHUFFLE:
                    colorId = primaryColor;
                    break;
                case SEQUENTIAL:
                    colorId = secondaryColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    colorId = secondaryColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable; OFF is
     * tinted with the secondary colour and the repeat modes with the primary colour.
     */
    private void updateRepeatIcon(RepeatMode state) {
        int colorId = 0;

        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (state) {
                case OFF:
                    colorId = secondaryColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    colorId = primaryColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    colorId = primaryColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default:
                    colorId = secondaryColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode rather than through its
     * list; the activity's list, the icon and the stored preference are updated as well, and a
     * non-empty message is toasted.
     */
    private void setRepeatMode(RepeatMode state, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(state);
        }

        if (playlist != null) {
            playlist.repeatMode = state;
        }

        updateRepeatIcon(state);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(PREFS_REPEAT_MODE, state.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {

        // Both buttons share onClick, which tells them apart by the which argument; dismissing the
        // dialog goes to onCancel.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when show is true and
     * the service holds this list; for example show true while the service plays another list
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = show && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url, otherwise true unless the url equals lastBad7Html.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBad7Html);
    }

    /**
     * Records the pending pair, then asks the user to open the system write-settings screen for
     * this package with request code 50; onActivityResult re-checks canWriteSettings and continues
     * to the storage-permission step.
     */
    private void requestWriteSettingsPermission(int operation, int menuId) {
        pendingPermissionRequest = operation;
        pendingPermissionCode = menuId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev385961.app439973"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                }
        );
    }

    /**
     * One Toast is created lazily and reused for every message; null or empty messages show
     * nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A primaryColor of -1 takes the toolbar theme's primary colour; when that theme attribute is
     * missing the previous primary stays. The secondary colour is derived from the primary through
     * the theme, or equals the primary without one. Play, pause, previous, next, title and time
     * labels get the primary colour, and the shuffle and repeat indicators the secondary.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = defaultColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        secondaryColor = this.primaryColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone, that the device has telephony; each failure
     * shows a long toast and returns. On success the ringtone service is started with the item,
     * the playlist folder and the type; menuId is the track index.
     */
    private void setAsRingtone(int menuId, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(menuId)
                ? playlist.getItem(menuId)
                : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only the ringtone type is
        // refused.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }


    /**
     * Moves the playlist's current index, then, when the adapter returns an item and the service
     * is bound, hands the list to the service and starts its play action with TRACK_INDEX. Without
     * a service or item the index still moves, but nothing plays.
     */
    private void playTrack(int menuId) {
        if (playlist != null) {
            playlist.setCurrentIndex(menuId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem)adapter.getItem(menuId)
                : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", menuId);

            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                // Marking the bind as in progress keeps onStart from binding a second time;
                // without a bound service the play intent itself is used to bind.
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // When already bound, the views are refreshed at once; otherwise
                // onServiceConnected refreshes them.
                refreshPlayerUi();
            }
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons see the new title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist shell with the file name, source, current modes and owner class, and
     * publishes it through setCurrentPlaylist before sending EXPAND with the four resource arrays,
     * the JSON file name and the save-after-expanding flag. The spinner shown here is hidden by
     * the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio55828_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = "Audio55828/playlist_439973_385961_55828";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio55828_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55828_track_files);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55828_track_titles);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55828_track_descriptions);

        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55828_track_types);

        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio55828_playlist.json");
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * On the first call creates the adapter with this activity as its listeners; afterwards only
     * swaps its list. It then scrolls to the saved first-visible row, starts the cache sync, and
     * consumes any pending auto-play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio55828));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // These are the activity's own preferences from getPreferences, separate from the named
        // file getPrefs opens; savePlaylistState writes the list index here.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another list. A service paused on this list is left alone,
                // but the request is still consumed; for example autoPlayTrack 2 becomes -1
                // without playing.
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The named preferences file, opened in mode 0, holding the repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * The stored name wins, defaulting to OFF, and valueOf throws for an unknown stored name.
     * Because the default is always supplied, the playlist and service fallbacks apply only when
     * the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =
                    RepeatMode.valueOf(
                            prefs.getString(
                                    PREFS_REPEAT_MODE,
                                    RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default; an unknown stored name throws.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                    ShuffleMode.valueOf(
                            prefs.getString(
                                    PREFS_SHUFFLE_MODE,
                                    ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, with -1 (no fully visible row) stored as 0, plus the
     * playlist's playback state name and current index. Nothing is saved when the layout manager
     * is missing. Called from onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREFS_LIST_INDEX, Integer.valueOf(index));

                    if (playlist != null) {
                        edit.putString(PREFS_PLAYBACK_STATE, playlist.playbackState.name());
                        edit.putInt(PREFS_CURRENT_TRACK, Integer.valueOf(playlist.getCurrentIndex()));
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Starts the cache sync once this start has both the list and the cache service.
     */
    private void startCacheSync() {
        // cacheTask is not cleared when a sync finishes, so this starts at most one sync until
        // onStop or the cache-loaded receiver clears it.
        if (cacheTask == null && playlist != null && audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.audio = this;
            cacheTask.execute();
        }
    }

    /**
     * Determine whether the audio service holds the current playlist.
     * @return <tt>true</tt> if the service holds the current playlist, <tt>false</tt> otherwise
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager service = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means none.
        return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; when the menu is not built yet,
     * the request is remembered in progressWhenReady.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up afresh on each call. Without the service holding this list, the
     * bar is disabled and zeroed, times show 0:00, the no-track title is set, blinking stops and
     * the list is redrawn. Otherwise the bar follows the service's duration and position, the
     * ticker runs while playing, user drags seek the service, and the play/pause buttons follow
     * isPlaying.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none has been set or "no track" is showing,
                    // so a real title already present, such as an error message, is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // A position or duration of -1 shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();

                    setTimeTotal(duration != -1
                            ? TimeFormatter.format(duration)
                            : "0:00");

                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every 1000 ms for as long as the service
                        // plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set anew on each call; only user drags seek the service, and
                // only while it holds this list, but the time label follows the drag in both
                // cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The intent carries only the file name; the list itself is published through
     * setCurrentPlaylist before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.action.SAVE", null,
                        this,
                        Audio55828_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio55828_playlist.json");
        Audio55828_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * service's current track and playback state where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // The service's list is compared with the activity's current playlist field, not
                // with newPlaylist. When they differ and the service's list is not the same
                // playlist as the new one, the method returns early and the service keeps its own
                // list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept when its item matches the service's
                    // current item; otherwise the new list is searched by item and then by uri.
                    // For example, a service playing a track at index 3 that sits at index 5 in
                    // the new list gives the new list current index 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied onto the new list, so the rows reflect
                // what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void stopTitleBlink() {
        // Forcing the label visible keeps it from being left hidden halfway through a blink.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters here: the broadcast manager is obtained before onStart registers receivers,
     * the controls stub is inflated before its buttons are looked up, and the RecyclerView and
     * layout manager exist before refreshAdapter runs. The method then restores saved state and
     * decides how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio55828_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated controls keep their layout's own id; if
        // inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // restoringTrackInfo is true when the info dialog was showing or a lookup was pending;
        // either case makes the playlist load with max age 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh creation, so a recreated screen does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it and the refresh action
        // is enabled; a fixed list is built from the four resource arrays with the stored modes
        // and shown at once. When the manager is already busy, its reply arrives by broadcast.
        if (!Audio55828_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio55828_track_types,
                    R.array.Audio55828_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileName = "Audio55828/playlist_439973_385961_55828";

                Playlist.PlaylistExpander tracks = builder.fromResources(this,
                        R.array.Audio55828_track_files,
                        R.array.Audio55828_track_titles,
                        R.array.Audio55828_track_descriptions,
                        R.array.Audio55828_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // On recreation the expandable and refresh flags come from the bundle, so they are
            // recomputed only on a fresh creation; an expansion already in progress shows the
            // spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio55828_track_types,
                        R.array.Audio55828_track_files);
            }

            if (Audio55828_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 applies the theme's colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Binds the audio service with its START action unless a bind is already done or under way,
     * binds the cache service for this start, registers the four receivers, and refreshes the
     * player views. On a first start audioService is still null here, because the bind reports
     * back later, so the no-track state shows until onServiceConnected refreshes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev385961.app439973.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound for the whole start, so the track menu's cache actions reach it
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so repeated starts never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev385961.app439973.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio55828.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * sync, unbinds both services, unregisters all four receivers, drops cached views, and hides
     * the spinner, undoing onStart so the next start rebinds and re-registers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio55828_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling and clearing the task lets the next start run a new sync.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds unconditionally, matching the unconditional bind in onStart.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // The audio service is unbound only when bound or binding; both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The views are found again after the next start; clearing seekBar also ends the progress
        // ticker's loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    private void startTitleBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Handle progress update callbacks.
     */
    private Runnable progressRunnable = new Runnable() {
        // Each tick reads the service position into the bar and label and reposts itself after
        // 1000 ms while the service plays; it stops when the service or seekBar is null or
        // playback has stopped.
        @Override
        public void run() {
            final AudioService audioService = Audio55828.this.audioService;

            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Play requested clip when binding is complete.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference supplies the service; the
            // checks below allow for get() returning null.
            Audio55828.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            serviceBinding = false;

            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            // When the service already holds a non-empty list that is the same playlist as this
            // one, the activity adopts the service's object and points the adapter at it; a
            // different non-empty list is left alone. With no list or an empty one, the service
            // receives this screen's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Pending auto-play runs here without the stopped-or-paused check that
                // refreshAdapter applies.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed from the stored modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // With BIND_AUTO_CREATE the binding stays requested and the framework reconnects when the
        // service comes back, so serviceBinding is set to keep onStart from binding again.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            serviceBinding = true;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // After naming the shared and per-screen cache files, the sync starts if the playlist
            // is already there; the cache-loaded broadcast reruns it later.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setGlobalCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audio55828_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining state across a configuration change; onPause
        // resets the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row, playback state and current index are saved on each pause.
        savePlaylistState();

        retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react on restart: after an ad refresh, a manager status of
        // EXPANDED re-expands from resources and SAVED reloads the file with a 24-hour max age;
        // other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio55828_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and its item, the service reference and the blinker are cleared
        // before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;

        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this list to the service and starts its play action at the playlist's current
        // index, or 0 without a list; nothing happens while the service is unbound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX",
                        playlist != null
                                ? playlist.getCurrentIndex()
                                : 0);

                intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);

                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio55828");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this list, previous and next go to the service; otherwise only
            // the playlist's own cursor moves, with MANUAL as the advance reason, and the list is
            // redrawn without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode state = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            switch (state) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code sent by requestWriteSettingsPermission; the outcome is judged by
        // canWriteSettings, not by resultCode. When granted and a pending pair exists, the flow
        // continues to the storage-permission step; otherwise the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionCode);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either pinned as an action with its icon or removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the refresh action is needed, and a spinner requested
        // before the menu existed is shown now; otherwise the item is removed and refreshItem
        // cleared.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each entry's item id is the track index and its group id names the action, which
     * onContextItemSelected switches on. Nothing is added for an invalid index; the info entry
     * needs an item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6 /*CONTEXT_MENU_INFO*/,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1 /*CONTEXT_MENU_RINGTONE*/,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2 /*CONTEXT_MENU_NOTIFICATION*/,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3 /*CONTEXT_MENU_ALARM*/,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4 /*CONTEXT_MENU_SHARE*/,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        int contextMenuId = item.getGroupId();

        switch (contextMenuId) {
            // With write-settings access the flow goes straight to the storage-permission step;
            // otherwise the user is first sent to the settings screen. A disabled entry breaks out
            // and still returns true.
            case 1 /*CONTEXT_MENU_RINGTONE*/:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, menuId);
                    } else {
                        requestWriteSettingsPermission(1, menuId);
                    }

                    return true;
                }
                break;
            case 2 /*CONTEXT_MENU_NOTIFICATION*/:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, menuId);
                    } else {
                        requestWriteSettingsPermission(2, menuId);
                    }

                    return true;
                }
                break;
            case 3 /*CONTEXT_MENU_ALARM*/:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, menuId);
                    } else {
                        requestWriteSettingsPermission(3, menuId);
                    }

                    return true;
                }
                break;
            // The share text comes from buildNowPlayingText; when it is empty it falls back to
            // listening_to with the app label. Missing playlist or item shows a toast, and the
            // method still returns true.
            case 4 /*CONTEXT_MENU_SHARE*/:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(menuId);

                        if (audioItem != null) {
                            String trackTitle = buildNowPlayingText(audioItem);

                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Remembers the item and shows the wait dialog; onPrepareDialog then starts the
            // metadata lookup.
            case 6 /*CONTEXT_MENU_INFO*/:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        gettingTrackItem = item2;
                        showDialog(3 /*ACTIVITY_DIALOG_TRACK_INFO_WAIT*/);
                    }
                }

                return true;
            // Groups 14 and 15 play the chosen track, like a tap on its row.
            case 14:
            case 15:
                playTrack(menuId);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio55828");
                return true;
            case 11:
                // Cache the track, then play it
                AudioItem item4 = null;

                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(menuId);

                    if (audioItem2 != null) {
                        if (audioItem2.isCacheable() && !audioItem2.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh IdGenerator request code, so a new
                            // download does not receive a PendingIntent matched from an earlier
                            // request with older extras.
                            int intentId = IdGenerator.next();
                            Playlist servicePlaylist = playlist;

                            String trackTitle = audioItem2.title;

                            // The play intent carries the track index, playlist id, manager
                            // prefix, title, and a PendingIntent that reloads this screen's JSON
                            // playlist through the manager.
                            Intent playIntent = new Intent("com.mivorio.dev385961.app439973.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", menuId);
                            playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);

                            if (servicePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_ID", servicePlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio55828_PlaylistManager.getPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev385961.app439973.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent =
                                    Audio55828_PlaylistManager.createLoadIntent(this, "Audio55828_playlist.json");

                            playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            item4 = audioItem2;

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, intentId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the uri, the autoplay flag and the play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item4.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", item4.uri);
                                    intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio55828");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            // Group 16 pauses and group 17 stops, but only when the chosen track is the service's
            // current track in this list.
            case 16:
                {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // Resets a track's position: the service's current track in this list is sought to 0
            // and its saved position cleared, while any other track only has its saved position
            // cleared, which needs the cache service. The list is redrawn when something was
            // reset.
            case 18:
                {
                    boolean stopped = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSavedPosition(playlist.getUrl(menuId), 0);
                            }
                            stopped = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSavedPosition(playlist.getUrl(menuId), 0);
                            stopped = true;
                        }

                        if (stopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;

            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(menuId);

                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                return true;

            // Deleting the cached copy goes straight to a bound cache service, or else through a
            // DELETE intent carrying the uri.
            case 19:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(menuId);

                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", cacheItem.uri);

                            startService(intent);
                        }
                    }
                }
                return true;

            // Downloads a cacheable, non-live track without autoplay, directly or through a
            // DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(menuId);

                    if (dlItem != null) {
                        if (dlItem.isCacheable() && !dlItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(dlItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", dlItem.uri);
                                intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Checks the submenu entries that match the stored modes; any mode other than SEQUENTIAL
     * checks shuffle-on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;

        if (item != null) {
            submenu = item.getSubMenu();

            if (submenu != null) {
                ShuffleMode state = getShuffleMode();

                MenuItem check = submenu.findItem(
                        state == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );

                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();

            if (submenu != null) {
                RepeatMode state = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (state) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem check = submenu.findItem(id);

                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the stored operation; only a grant runs setAsRingtone with the
        // stored track index, and an empty result array does nothing. The pending pair is cleared
        // in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are applied only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current index when it holds this list and has a current
                // item; otherwise a toast says there is no current track.
                if (isPlayingCurrentPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:
                {
                    // Share text comes first from the playing service: its now-playing text,
                    // unless it equals the no-track string, wrapped in listening_to, with a remote
                    // item's uri appended after a space. Without a playing track it comes from the
                    // playlist's current item, and with neither from the app label.
                    String trackTitle = "";

                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();

                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            trackTitle = getString(R.string.listening_to, title);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }

                            trackTitle += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        trackTitle = buildNowPlayingText(audioItem);
                    }

                    if (trackTitle.length() == 0) {
                        trackTitle = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expandPlaylist.
                savePlaylistState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio55828");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are read back in onCreate; the dialog's scroll offset is captured only while
        // the info dialog is showing.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionCode", pendingPermissionCode);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        ProgressDialog d;

        switch (dialogId) {
            case 2: // ACTIVITY_DIALOG_TRACK_INFO
                // The info view is inflated for each new dialog and kept for onPrepareDialog and
                // onSaveInstanceState; OK or cancel clears showingTrackInfo.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // ACTIVITY_DIALOG_TRACK_INFO_WAIT
                // An indeterminate progress dialog whose cancel kills the lookup, clears the item,
                // and removes the dialog so it is rebuilt next time.
                d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);

                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            removeDialog(3 /*ACTIVITY_DIALOG_TRACK_INFO_WAIT*/);
                        }
                    }
                });

                dialog = d;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Fills each section of the info dialog, hiding its heading, rule line and text when the
        // field is empty; the title falls back to track_has_no_title.
        if (dialogId == 2 /*ACTIVITY_DIALOG_TRACK_INFO*/) {
            if (showingTrackInfo && trackInfoView != null) {
                View v = trackInfoView;
                TextView textView;
                View line;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String titleText = null;

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }

                    textView.setText(titleText);
                }

                View heading = v.findViewById(R.id.artist_heading);
                line = v.findViewById(R.id.artist_line);
                textView = (TextView)v.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show artist
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide artist
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = v.findViewById(R.id.album_heading);
                line = v.findViewById(R.id.album_line);
                textView = (TextView)v.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Show album
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide album
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = v.findViewById(R.id.year_heading);
                line = v.findViewById(R.id.year_line);
                textView = (TextView)v.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Show year
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide year
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = v.findViewById(R.id.shoutcast_heading);
                line = v.findViewById(R.id.shoutcast_line);
                textView = (TextView)v.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show shoutcast
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide shoutcast
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = v.findViewById(R.id.description_heading);
                line = v.findViewById(R.id.description_line);
                textView = (TextView)v.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Show description
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable, after layout; it is
                        // attempted only when a description is shown.
                        final ScrollView scrollView = (ScrollView)v.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3 /*ACTIVITY_DIALOG_TRACK_INFO_WAIT*/) {
            // Starts the metadata fetch for gettingTrackItem. Live items read stream info; other
            // items read an ID3 tag from an asset or a file. The helpers Audio55828$16 to $19 show
            // the outcome; the asset error and the missing item are posted to handler.
            final AudioItem item = gettingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live item is fetched only when its url differs from lastBad7Html;
                    // otherwise empty info is shown at once.
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;

                        Downloader task = new Downloader(new Audio55828$16(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = item;

                    Audio55828$17 callback = new Audio55828$17(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String path;
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // The asset path joins a non-empty folder and the file, for example
                            // folder "a" and file "b.mp3" give "a/b.mp3"; without a folder the
                            // file name is used alone.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + file;
                            } else {
                                path = file;
                            }

                            // openFd throws IOException when the asset cannot be opened; the
                            // handler below then clears the lookup state and posts the error
                            // display.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio55828$18(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio55828$19(this));
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55828_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the candidate parent class names from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored; others play the track and log a play event.
        if (index < 0) {
            return;
        }

        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio55828");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int titleText) {
        // A background of -1 leaves the controls strip's colour unchanged; titleText becomes the
        // primary tint, and -1 there falls back to the theme's colours.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleText);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
