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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity implements the adapter's click and menu callbacks itself, and
 * refreshPlaylistAdapter passes it to PlaylistAdapter in three argument positions, so row clicks
 * reach onTrackClick and row menus reach onCreateTrackMenu.
 */
public class Audio300770 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean debugEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static final String ACTIVITY_TITLE = "Audio300770";

    /**
     * Name of the JSON file the manager loads from, saves to and expands into; the same name is
     * also wrapped in the load intent that rides along with cache-then-play requests in menu group
     * 11.
     */
    private static final String PLAYLIST_FILENAME = "Audio300770_playlist.json";
    /**
     * Screen-specific cache file handed to the cache service on connection, next to the shared
     * "audio_cache.dat" file set in the same callback.
     */
    private static final String cacheFilename = "Audio300770_cache.dat";

    /**
     * Amount of time (in milliseconds) before the playlist will expire
     */
    private static final long PLAYLIST_EXPIRATION_MILLISECS = 1 * 24 * 60 * 60 * 1000; // One day

    /**
     * Preference file for the shuffle and repeat modes only; the list scroll index, track and
     * player state are written with getPreferences(0), the activity's own file, so the two groups
     * never share a file.
     */
    private static final String PREF_NAME = "com.mivorio.dev385961.app439973.AudioActivity";
    /**
     * PREF_CURRENT_TRACK and PREF_PLAYER_STATE are written by savePlaybackState from the local
     * playlist when one exists; PREF_LIST_INDEX holds the first fully visible row and is read back
     * in refreshPlaylistAdapter.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";

    // Used for setting analytics event name
    private static final String EVENT_TYPE = "Audio";

    // Used for identifying the local broadcast from AudioService
    private static final String ACTION_PLAYBACK_STATE_CHANGED = "com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED";
    /**
     * These action strings must equal the ones the service broadcasts, because the filter built in
     * onStart matches them exactly and AudioServiceReceiver branches on the same constants.
     */
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_AUDIO_DATA_ERROR = "com.mivorio.dev385961.app439973.broadcast.ERROR";

    /**
     * Extra keys shared with the services: EXTRA_TRACK_INDEX and EXTRA_PLAYER_TYPE go into play
     * intents, while EXTRA_STATE, EXTRA_SEEK_POSITION, EXTRA_NOW_PLAYING_TEXT and
     * EXTRA_ERROR_MESSAGE are read from incoming broadcasts.
     */
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev385961.app439973.extra.SEEK_POSITION";
    private static final String EXTRA_STATE = "com.mivorio.dev385961.app439973.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev385961.app439973.extra.PLAYER_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev385961.app439973.extra.ERROR_MESSAGE";
    private static final String EXTRA_TITLE = "com.mivorio.dev385961.app439973.extra.TITLE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev385961.app439973.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev385961.app439973.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev385961.app439973.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev385961.app439973.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev385961.app439973.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev385961.app439973.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev385961.app439973.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT";

    /**
     * ACTION_START is the intent used to bind the audio service in onStart; ACTION_PLAY is the
     * action of the pending play intent that is handed to the cache service with a download in
     * menu group 11.
     */
    private static final String ACTION_START = "com.mivorio.dev385961.app439973.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev385961.app439973.audio.action.PLAY";

    /**
     * Sent to AudioCacheService by intent when it is not bound, so download and delete requests
     * still reach it; while it is bound, direct method calls are used instead.
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev385961.app439973.AudioCache.action.DELETE";
    /**
     * Commands for Audio300770_PlaylistManager; the list itself does not travel in these intents
     * but through the manager's static setCurrentPlaylist and getCurrentPlaylist.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.action.SAVE";

    /**
     * Results from the manager, all handled by PlaylistManagerReceiver; NOT_LOADED triggers an
     * expansion, and only LOADED and EXPANDED replace the list.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_AUDIO_PLAYLIST_ERROR = "com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.broadcast.ERROR";
    /**
     * Carries a PlaylistStatus constant name on error broadcasts; PlaylistManagerReceiver parses
     * it with valueOf, so it must be an exact enum name.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS";

    /**
     * Ringtone service protocol: the activity sends the item, its folder and a RingtoneManager
     * type, and listens for the set or error action in SetRingtoneReceiver.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev385961.app439973.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_TYPE";

    // Request codes for the write permission, one per sound type
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes are passed to requestPermissions for the storage permission, and
     * onRequestPermissionsResult maps each back to a RingtoneManager type; any other code falls
     * through to the superclass.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; methods test it for null
     * because it is absent until the first connection.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Set just before bindService and cleared only in onStop; together with audioServiceBound it
     * keeps onStart from binding a second time while a connection is still on its way.
     */
    private boolean bindingPending = false;
    /**
     * The view fields below are looked up lazily with findViewById and cached; onStop nulls
     * trackTitleView and seekBar and playTrack nulls trackTitleView, so the next access looks them
     * up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with R.string.no_track to decide whether a new title may overwrite
     * it.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private int toolbarColor;

    /**
     * The list this screen shows; null until built in onCreate or delivered by the manager, and
     * replaced by the service's own object in onServiceConnected when both describe the same list,
     * so both sides then share one current index.
     */
    private Playlist playlist;

    /**
     * One Toast is reused by showToast, so quick taps on shuffle or repeat replace its text rather
     * than queuing several toasts.
     */
    private Toast toast = null;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True between the cache service's connection and onStop or a disconnect.
     */
    private boolean cacheConnected;
    private LocalBroadcastManager localBroadcastManager;

    // Used for request from Settings.ACTION_MANAGE_WRITE_SETTINGS
    private final static int SET_WRITE_SETTINGS_RESULT_CODE = 50;

    /**
     * Pending sound request and track, -1 when none; they survive the trip to the system settings
     * screen through onSaveInstanceState and are cleared on refusal, cancel or completion.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Active and inactive icon colors, recomputed by applyThemeColors; the inactive one is used
     * for shuffle off and repeat off.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * Each flag gates both the context menu entry in onCreateTrackMenu and the matching group in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread, where dialog and view work must happen.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once per creation in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection for AudioService; its callback reconciles the service's list with this screen's
     * list and runs any pending autoplay once the service is reachable.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is read from the binder's serviceReference, and the steps below still
            // test it for null before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            audioServiceBound = true;

            // The controls are refreshed first, so seek bar, times and title reflect the service
            // before the list reconciliation below runs.
            refreshPlayerUi();

            // A paused service that is playing this list starts the blinker, so the current time
            // flashes.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Blink the current time while paused
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // See if we should replace this activity's playlist with the service's current playlist
            if (playlist != null && audioService != null) {
                // Get a reference to the Playlist used by AudioService
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list is replaced by this screen's list. Setting startPosition
                // to 0 and calling setAutoPlay(false) keep the service from resuming a saved
                // position or state over it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set AudioService to use the Playlist from this activity
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the service's playlist if it is the same list as this activity's
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object makes later index and mode changes on
                        // either side visible to the other; the adapter is repointed so its rows
                        // follow that shared object.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Set the new playlist in the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An index from the launching intent wins over a generic pending autoplay, and
                // both are cleared after use so a later reconnect does not start playback again;
                // refreshPlaylistAdapter runs a similar check with extra state conditions, and
                // whichever sees list and service first consumes the request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed from the stored modes now that the service's list may have been
            // adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; the audioService reference is kept until onDestroy
            // nulls it.
            audioServiceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on connect it names the cache files, then starts a sync
     * that checks cache entries against files on disk.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheConnected = true;

            audioCacheService.setGlobalCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile(cacheFilename);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;
            pendingCacheTask = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True when the playlist comes from the manager rather than only from resources; it decides
     * whether onStop saves and onRestart reloads, and it survives recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both service and list are available; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Each tick flips currentTimeView between visible and invisible; stopTitleBlink stops the
     * ticks and forces the view visible again, so the time is not left hidden.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;

    /**
     * Posts itself on the seek bar every 1000 ms while the service reports playing, so the chain
     * ends on its own at the first tick after playback stops, or when the service or seek bar is
     * gone; refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows 0:00 instead
                    // of a formatted value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private boolean shareActionEnabled = true;
    private AudioCacheLoader pendingCacheTask;
    /**
     * At most one sync runs at a time: startCacheSync starts one only while this is null, and only
     * onStop or the cache LOADED broadcast clears it, so after a run finishes a later
     * startCacheSync does nothing until one of those happens.
     */
    private Audio300770.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog contents; showTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog reads them each time the display dialog is
     * shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before the progress dialog is shown, cleared when the
     * info arrives or the fetch is cancelled or fails, and saved as a Parcelable.
     */
    AudioItem pendingTrackInfoItem;
    LoaderTask trackInfoTask;
    // Track info page that is not requested again
    volatile String lastBadTrackInfoHtml;
    /**
     * Index passed to AppLabels.getLabel for the fallback share text; -1 as declared here.
     */
    int sourceIndex = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; read only on a
     * fresh creation and consumed once.
     */
    private int autoPlayTrack = -1;
    boolean showingTrackInfo;
    /**
     * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * then starts it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the options menu keeps the Refresh item; it is set for expandable lists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static final String EXTRA_FILE_NAME = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Tells the manager to save the list after expanding; the EXPANDED branch of
     * PlaylistManagerReceiver does not call savePlaylist itself.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_EXPAND = "com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.action.EXPAND";

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title comes from the string resource, while the trackEvent calls in this
        // class pass the ACTIVITY_TITLE constant.
        return getString(R.string.Audio300770_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices, such as -1 for a row with no position, are ignored before anything
        // changes.
        if (trackIndex < 0) {
            return;
        }
        // Playback goes through playTrack, which moves the list's index and starts the service
        // only when an adapter item and the service both exist.
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(EVENT_TYPE, "Play", ACTIVITY_TITLE);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextmenu, int trackIndex) {
        // The header and entries are added only for a valid index of a non-null list; each entry's
        // group id selects the action and its item id carries trackIndex, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Set title to name of track
                contextmenu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info flow and is added only for a non-null item, while
                // the sound and share entries are added either way.
                contextmenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // Set a generic title
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that hasPhoneService accepts; notification and
            // alarm sounds have no such check.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextmenu.add(1, // Group ID
                        trackIndex, // Item ID
                        0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextmenu.add(2, // Group ID
                        trackIndex, // Item ID
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextmenu.add(3, // Group ID
                        trackIndex, // Item ID
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextmenu.add(4, // Group ID
                        trackIndex, // Item ID
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the system Modify System Settings screen; the result code is not used, and
        // canWriteSettings is checked again instead. On grant the saved request continues into the
        // storage permission step, on refusal it is dropped.
        if (requestCode == SET_WRITE_SETTINGS_RESULT_CODE) {
            if (canWriteSettings()) {
                // The user has granted permission
                // Set ringtone, notification, or alarm sound
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    // Both saved values must be set, so a return without a pending request does
                    // nothing.
                    setAsSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // User declined to provide the permission
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Play hands this screen's list to the service, resets its start position and sends
            // the service's own play action by intent, starting at the list's current index, or 0
            // without a list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int initialTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, initialTrack);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(EVENT_TYPE, "Play", ACTIVITY_TITLE);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as intents to the service's own class even while it
                    // is bound, so they are delivered through its onStartCommand.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list it moves tracks itself; otherwise only the
                // local list's cursor moves and the rows redraw, with no playback started.
                if (isPlayingPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the stored mode, not the
                // list's field, as the current value.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item ids carry the track index set in onCreateTrackMenu; an id of -1 carries none, so
        // the superclass handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 come from onCreateTrackMenu; groups 11 to 19 are handled here too
        // and cover cache play, download, cancel, play, pause, stop, restart and delete.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a sound takes two permissions in order: Modify System Settings
                    // first, through requestWriteSettingsPermission and onActivityResult, then
                    // storage, through setAsSoundWithPermission and onRequestPermissionsResult.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        // Request WRITE_SETTINGS permission
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    } else {
                        // Request WRITE_SETTINGS permission
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_ALARM, trackIndex);
                    } else {
                        // Request WRITE_SETTINGS permission
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    // Share builds a text/plain ACTION_SEND intent from the item; a missing list
                    // or item shows a toast and falls out to the final return true without
                    // sharing.
                    String nowPlaying = "";
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            nowPlaying = buildNowPlayingText(trackItem);
                            if (nowPlaying.length() == 0) {
                                // Use default "Listening to {label}"
                                nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, sourceIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        // Share
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                // The chosen item is stored and the progress dialog shown; onPrepareDialog for
                // that dialog starts the fetch for the stored item.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackInfoItem = trackItem;
                        showDialog(ID_DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            case 11:
                // Cache-then-play: the cache service downloads the item and is given a pending
                // play intent carrying the track, list id, manager prefix, title and a load
                // intent; live streams and non-cacheable items are skipped.
                if (playlist != null) {
                    // Play
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps each PendingIntent distinct, since
                        // PendingIntent matching ignores extras and would otherwise return an
                        // earlier one with its old extras.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (playlist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio300770_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        // The load intent gets a PendingIntent of its own, with another fresh
                        // request code, so it can be fired later by whoever receives the play
                        // intent.
                        Intent loadIntent = Audio300770_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The pending intent is checked before the download is requested; on null
                        // a toast is shown and nothing is downloaded.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Bound: the request goes directly with the two flags and the pending play
                        // intent. Unbound: the same URI, an autoplay flag of true and the pending
                        // intent go in an ACTION_DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingPlayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent(EVENT_TYPE, "Play", ACTIVITY_TITLE);
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    // Download
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Plain download with autoplay off, under the same cacheable and not-live
                    // checks as group 11.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancel works only while the cache service is bound; there is no intent
                    // fallback here.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the track directly through playTrack and log a Play
                // event.
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_TYPE, "Play", ACTIVITY_TITLE);
                return true;
            case 16:
                // Pause (only if it is currently playing this item)
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // Pause and stop act only when the service holds this same list and the chosen
                    // track is its current one; otherwise nothing is sent.
                    boolean playingThisSong = playlist.isCurrentIndex(trackIndex);
                    if (playingThisSong) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // Stop (only if it is currently playing this item)
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    boolean playingThisSong = playlist.isCurrentIndex(trackIndex);
                    if (playingThisSong) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    // The service seeks to 0 only when it is on this track; the saved position for
                    // the track's URL is reset in the cache whenever the cache service is bound,
                    // and the rows redraw if anything was reset.
                    boolean playingThisSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean positionReset = false;
                    if (playingThisSong) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Set position to beginning
                        audioService.seekTo(0);

                        // Reset the saved position
                        if (audioCacheService != null) {
                            audioCacheService.setSavedPosition(playlist.getUrl(trackIndex), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        // Reset the saved position
                        audioCacheService.setSavedPosition(playlist.getUrl(trackIndex), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    // Delete
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Delete goes to the cache service directly when bound, else by an
                    // ACTION_DELETE intent with the URI.
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group returns true below,
                // including the sound and share groups when their flags are off.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same LocalBroadcastManager registers every receiver in onStart and unregisters it in
        // onStop, so the broadcasts stay inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio300770_activity_title);

        // The music controls are inflated into the stub; setInflatedId(View.NO_ID) lets the
        // inflated root keep whatever id its own layout XML gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are found only if not already cached, and every control click is routed to
        // onClick, which switches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev and next ImageButtons
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }

        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that item changes do not alter its own size, which
        // saves layout passes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        // Saved state restores the track info fields, the spinner flags, the pending permission
        // request and the status text; the keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending at save time counts as showing info, which changes the max age
            // used to load the list below.
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown again so the title survives recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
        }

        // Examine any intent that may have started this activity
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh creation, not on recreation from saved state.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle this screen picks the source itself: an expandable list is
        // loaded from file, otherwise a list is built at once from the four resource arrays.
        if (!Audio300770_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio300770_track_types, R.array.Audio300770_track_files);
            if (playlistExpandable) {
                // Load it (without expanding)
                needRefreshAction = true;
                // The normal max age is PLAYLIST_EXPIRATION_MILLISECS, 1 x 24 x 60 x 60 x 1000 =
                // 86,400,000 ms, which fits in an int before widening to long; with a track info
                // dialog showing or pending it is 0.
                long expirationTime = showingTrackInfo || showingInfo ? 0 : PLAYLIST_EXPIRATION_MILLISECS;
                loadPlaylist(expirationTime);
            } else {
                // Build the playlist from the bundled resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The expander is filled from the files, titles, descriptions and types arrays;
                // the built list carries the stored modes and this class's name as owner.
                playlistExpander.fileName = "Audio300770/playlist_439973_385961_300770";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio300770_track_files, R.array.Audio300770_track_titles, R.array.Audio300770_track_descriptions, R.array.Audio300770_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                // The adapter is created or updated right away, since no manager broadcast follows
                // for a list built from resources.
                refreshPlaylistAdapter();
            }
        } else {
            // When the manager is already loading or expanding, for example after a rotation
            // mid-load, no new request is sent; PlaylistManagerReceiver handles the result if it
            // arrives after onStart registers it.
            if (savedInstanceState == null) {
                // Check to see if it's an expandable playlist
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio300770_track_types, R.array.Audio300770_track_files);
            }

            // The spinner is restarted for an expansion in flight; startRefreshSpinner defers it
            // through refreshSpinning if the menu is not built yet.
            boolean playlistExpanding = Audio300770_PlaylistManager.isExpanding(this);
            if (playlistExpanding) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rootView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, rootView);

        // Save the orientation of the display at this time
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /*
        This method sets the icon and text colors.
        The colorOverride parameter can be used, usually with a swatch's color, to override
        the color derived from the toolbar theme; -1 uses the theme.
    */
    private void applyThemeColors(int colorOverride) {
        // -1 selects the theme path, so an override of opaque white, whose int value is also -1,
        // is read as a request for the theme colors.
        if (colorOverride == -1) {
            int primaryStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (primaryStyle != 0) {
                // The active color is the contrast color of the toolbar theme's primary color;
                // without a toolbar theme the field keeps its previous value.
                activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryStyle));
                activeIconColor = ThemeUtils.getContrastColor(activeIconColor);
            }
        } else {
            // A palette color replaces the active color directly, with no contrast step.
            activeIconColor = colorOverride;
        }
        // Inactive icons (shuffle off, repeat off) use the toolbar theme's secondary
        // color. Without a toolbar theme they stay equal to the active color.
        inactiveIconColor = activeIconColor;
        // The theme lookup is repeated here because the override path above skipped it.
        int primaryStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (primaryStyle != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, primaryStyle);
            inactiveIconColor = ThemeUtils.getSecondaryColor(toolbarContext, activeIconColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active color.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // These locals shadow the view fields of the same names, so the cached fields are not
        // filled here.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat take the inactive color here whatever their mode; updateShuffleIcon
        // and updateRepeatIcon apply mode-based colors when they next run.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    /**
     * Managed dialogs: onCreateDialog builds each one once per id, and onPrepareDialog refills it
     * on every showDialog, which is where the fetch starts and the fields are set.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // One dialog shows the track info and the other is the progress shown while it loads.
        switch (id) {
            case ID_DIALOG_TRACK_INFO_DISPLAY:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // recorded as showing in the next saved state.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();

                return dialog;
            case ID_DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog so the next request builds a new one; without a running task nothing
                // is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ID_DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
        }
        // Other ids go to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout rootView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, rootView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Display a Share action button if requested
        if (shareActionEnabled) {
            // With sharing on, the Share item is shown as an action with its share icon; otherwise
            // it is removed from the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share item from the menu
            menu.removeItem(R.id.share);
        }

        // Only expandable lists keep the Refresh item; its MenuItem is stored so the spinner
        // methods can expand or collapse its action view.
        if (needRefreshAction) {
            // An expandable playlist needs a "Refresh" action
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was requested before the menu existed.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the pending item dropped; the service reference is
        // cleared because onStop has already unbound it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        // The blinker is stopped so its ticks end with the screen.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set consumed; unconsumed items, including the shuffle entries, also
        // go to the superclass, and a false result from it becomes this method's result.
        int id = item.getItemId();
        boolean consumed = false;

        switch (id) {
            // Scrolls to the service's current index, only when the service plays this list and
            // has a current item.
            case R.id.goto_current_track:
                if (isPlayingPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            case R.id.refresh:
                // Save activity state (e.g. list position)
                savePlaybackState();

                // Expand playlist (and save it)
                expandPlaylist();

                // Track analytics
                getAnalyticsEventName();
                // Refresh stores the scroll position and asks the manager to expand and save the
                // list; the EXPANDED broadcast later installs the new list and stops the spinner.
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_TYPE, "Refresh", ACTIVITY_TITLE);
                Analytics.logDetail(EVENT_TYPE, "Refresh", null);
                consumed = true;
                break;
            case R.id.share:
            {
                String nowPlaying = "";
                // The text prefers the service: its now playing text, unless empty or the no-track
                // placeholder, as the listening_to string, followed by a space and the item's URI
                // when the item is remote.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        String url = audioItem.uri;
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Build the text from the current item of the playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    // Without a service track, the local list's current item supplies the text
                    // through buildNowPlayingText.
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                // An empty result falls back to the app label for sourceIndex.
                if (nowPlaying.length() == 0) {
                    // Use default "Listening to {label}"
                    String trackTitle = AppLabels.getLabel(this, sourceIndex);
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                consumed = true;
                break;
            }
            // Menu shuffle changes pass null text, so no toast is shown.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries are applied only with a list present, although setRepeatMode itself
            // would also update the service and preferences.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Stop from the menu goes to the service as an intent, like the stop button.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }

        if (!consumed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row, the list's state and its current track are saved on every pause, so
        // refreshPlaylistAdapter can scroll back later.
        savePlaybackState();

        // retainingInstance is cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The display dialog is refilled from the trackInfo fields each time; each optional
        // section's heading, divider and text are shown together, or hidden together when the
        // value is null or empty.
        if (id == ID_DIALOG_TRACK_INFO_DISPLAY) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View infoLine1 = trackInfoView.findViewById(R.id.artist_heading);
                View infoLine2 = trackInfoView.findViewById(R.id.artist_line);
                TextView dataView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoLine1 != null) infoLine1.setVisibility(View.VISIBLE);
                    if (infoLine2 != null) infoLine2.setVisibility(View.VISIBLE);
                    if (dataView != null) {
                        dataView.setText(trackInfoArtist);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLine1 != null) infoLine1.setVisibility(View.GONE);
                    if (infoLine2 != null) infoLine2.setVisibility(View.GONE);
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                infoLine1 = trackInfoView.findViewById(R.id.album_heading);
                infoLine2 = trackInfoView.findViewById(R.id.album_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoLine1 != null) infoLine1.setVisibility(View.VISIBLE);
                    if (infoLine2 != null) infoLine2.setVisibility(View.VISIBLE);
                    if (dataView != null) {
                        dataView.setText(trackInfoAlbum);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLine1 != null) infoLine1.setVisibility(View.GONE);
                    if (infoLine2 != null) infoLine2.setVisibility(View.GONE);
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                infoLine1 = trackInfoView.findViewById(R.id.year_heading);
                infoLine2 = trackInfoView.findViewById(R.id.year_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoLine1 != null) infoLine1.setVisibility(View.VISIBLE);
                    if (infoLine2 != null) infoLine2.setVisibility(View.VISIBLE);
                    if (dataView != null) {
                        dataView.setText(trackInfoYear);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLine1 != null) infoLine1.setVisibility(View.GONE);
                    if (infoLine2 != null) infoLine2.setVisibility(View.GONE);
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                infoLine1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine2 = trackInfoView.findViewById(R.id.shoutcast_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoLine1 != null) infoLine1.setVisibility(View.VISIBLE);
                    if (infoLine2 != null) infoLine2.setVisibility(View.VISIBLE);
                    if (dataView != null) {
                        dataView.setText(trackInfoShoutcast);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoLine1 != null) infoLine1.setVisibility(View.GONE);
                    if (infoLine2 != null) infoLine2.setVisibility(View.GONE);
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                infoLine1 = trackInfoView.findViewById(R.id.description_heading);
                infoLine2 = trackInfoView.findViewById(R.id.description_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoLine1 != null) infoLine1.setVisibility(View.VISIBLE);
                    if (infoLine2 != null) infoLine2.setVisibility(View.VISIBLE);
                    if (dataView != null) {
                        dataView.setText(trackInfoDescription);
                        dataView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the text is laid out;
                        // trackInfoScrollY comes from showTrackInfo or from saved state.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoLine1 != null) infoLine1.setVisibility(View.GONE);
                    if (infoLine2 != null) infoLine2.setVisibility(View.GONE);
                    if (dataView != null) dataView.setVisibility(View.GONE);
                }
            }
        } else if (id == ID_DIALOG_TRACK_INFO_PROGRESS) {
            // The progress dialog starts the fetch for pendingTrackInfoItem by one of three
            // routes: a page download for live streams, asset metadata for bundled files, and file
            // metadata for other URIs.
            if (pendingTrackInfoItem != null) {
                AudioItem pendingItem = pendingTrackInfoItem;

                // For a live stream the item's URI is fetched unless it equals the last failing
                // value, in which case only the basic title and description are shown.
                if (pendingItem.type.isLiveStream()) {
                    // Only request the stream's info page if it has not already failed
                    boolean hasNewTrackInfoUrl = isNewTrackInfoHtml(pendingItem.uri);
                    if (hasNewTrackInfoUrl) {
                        pendingTrackInfoItem = pendingItem;

                        // The Audio300770$16 callback built here is handed to a Downloader task
                        // that runs with the item's URI as its only argument.
                        Audio300770$16 callback = new Audio300770$16(this, pendingItem);
                        trackInfoTask = new Downloader(callback);
                        ((Downloader) trackInfoTask).execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;

                    Audio300770$17 callback = new Audio300770$17(this, pendingItem);
                    // Asset items are opened from the app's assets, with the list's folder
                    // prefixed when it is set.
                    if (pendingItem.isAsset()) {
                        // Read the metadata of the bundled asset
                        trackInfoTask = new AssetInfoTask(callback);

                        try {
                            String fileName = pendingItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the URI as it is.
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A failed open clears the task and the pending item and posts
                            // Audio300770$18 for this item on the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio300770$18(this, pendingItem));
                            }
                        }
                    } else {
                        // Read the metadata from the file or content URI
                        trackInfoTask = new FileInfoTask(callback);
                        ((FileInfoTask) trackInfoTask).execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // Without a pending item nothing is fetched; Audio300770$19 is posted and an error
                // detail is logged.
                if (handler != null) {
                    handler.post(new Audio300770$19(this));
                }
                String label = "Error (AudioItem null)";
                final String action = "Show Track Info";
                Analytics.logDetail(EVENT_TYPE, action, label);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current item in submenu Shuffle
        MenuItem subMenuOption = menu.findItem(R.id.shuffle_mode);
        if (subMenuOption != null) {
            SubMenu subMenu = subMenuOption.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Check the current item in submenu Repeat
        subMenuOption = menu.findItem(R.id.repeat_mode);
        if (subMenuOption != null) {
            SubMenu subMenu = subMenuOption.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ALL_TRACKS and ONE_TRACK checks the
                // off entry.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission result; on grant the sound is set for permissionTrackIndex with the type
     * that matches the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults array counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are checked on restart, by the manager's last status: EXPANDED
        // triggers a new expansion and save, SAVED reloads the file with the one-day max age, and
        // any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            // See if we need to expand or reload the playlist
            PlaylistStatus status = Audio300770_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expirationTime = PLAYLIST_EXPIRATION_MILLISECS;
                loadPlaylist(expirationTime);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept over a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when present; onCreate treats its presence as an info
        // fetch in progress.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // -1 values mean no pending request and round-trip as such.
        savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PermissionTrackIndex", permissionTrackIndex);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // If needed, start the AudioService and then bind it to the UI
        if (!audioServiceBound && !bindingPending) {
            // The flag is set before bindService so a second onStart does not bind again before
            // onServiceConnected runs.
            bindingPending = true;
            // bindService hands this intent to the service's onBind rather than onStartCommand, so
            // the action and player type extra are what the service sees at binding.
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);

            // BIND_AUTO_CREATE creates the service if needed; the cache service on the next line
            // is bound on every start, matching the unconditional unbind in onStop.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound for the whole start, so the track menu's cache actions reach it
        bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created only when null; onStop unregisters and nulls each one, so each
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYBACK_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_AUDIO_DATA_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up the receiver that responds when a ringtone is set, and activate it
        if (setRingtoneReceiver == null) {
            // Ringtone results come back as local broadcasts to SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Set up the receiver that listens for completion of playlist loading and saving
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_AUDIO_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // The cache service's LOADED broadcast is matched by this literal action string.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev385961.app439973.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // If the service has not connected yet this shows the idle state, and onServiceConnected
        // refreshes the controls again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved before the screen goes away, unless the manager is saving or
        // expanding it.
        if (playlistExpandable && !Audio300770_PlaylistManager.isSavingOrExpanding(this)) {
            // The list is saved before the services are unbound; when the manager is already
            // saving or expanding no second save is queued.
            savePlaylist();
        }

        // The sync task checks isCancelled between tracks, so cancelling stops it at the next
        // item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbound unconditionally, matching the bind made on every onStart.
        unbindService(audioCacheServiceConnection);
        cacheConnected = false;

        // A bind still waiting for its callback is undone too, since bindService has already
        // registered the connection.
        if (audioServiceBound || bindingPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingPending = false;
        }

        // Unregister receivers when leaving the Activity
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Forces the next start to look these views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears refreshSpinning, so that flag does not restart a
        // spinner after the stop.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int paletteColor) {
        // An rgbColor of -1 means no swatch and leaves the controls' background alone;
        // paletteColor is passed on either way, and -1 there falls back to the theme colors.
        if (rgbColor != -1) {

            toolbarColor = rgbColor;
            // Change the background color on the music controls
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Set appropriate colors on UI elements
        applyThemeColors(paletteColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the request, then takes one of three routes for the storage permission: a rationale
     * dialog whose OK asks the system, a direct system request, or, when already granted, setting
     * the sound at once and clearing the request.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Handle write permission
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user first, then request the permission if they agree

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests with the stored permissionRequestCode, so
                                // onRequestPermissionsResult maps it back to a sound type.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Handled after result is returned to onRequestPermissionsResult
                                        ActivityCompat.requestPermissions(Audio300770.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // default sits before the negative case, so every button other
                                    // than OK falls into the clearing code.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });

            } else {
                // Execution is continued within onRequestPermissionsResult override
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Write permission is already available
            switch (requestCode) {
                // Maps each request code to its RingtoneManager type; an unknown code sets nothing
                // and still clears the request.
                case REQUEST_SET_RINGTONE:
                    setAsSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved list file; the reply arrives as LOADED or NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expirationTime) {
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio300770_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, PLAYLIST_FILENAME);
        // The playlist is expanded again if it is older than this
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, expirationTime);

        startService(intent);
    }

    /**
     * Applies the mode to the screen's list and to the service's list, updates the icon, stores
     * the mode name and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Save mode to activity's playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Turning shuffle on reshuffles the local list every time; turning it off only changes
            // the field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Save mode to service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle again if the service's playlist already matches this one
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    // The service's list is reshuffled only when its order differs from the local
                    // list's, or when there is no local list.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                // Stored as the enum name so getShuffleMode can parse it back with valueOf.
                String text = shuffleMode.name();
                prefsEditor.putString(PREF_PLAYLIST_MODE, text);
                // commit writes synchronously, so the new mode is stored before the toast appears.
                prefsEditor.commit();
            }
        }

        // Show a Toast notification
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same order as setShuffleMode: service, local list, icon, preferences, optional toast; the
     * service gets the mode through its setter rather than through a list field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                String text = repeatMode.name();
                prefsEditor.putString(PREF_REPEAT_MODE, text);
                prefsEditor.commit();
            }
        }

        // Show a Toast notification
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created once with empty text and then reused through setText.
            if (toast == null) {
                toast = Toast.makeText(Audio300770.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this list; in every
     * other case the play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing;

        // The parameter is reused for the final decision after its value is copied to showPause.
        playing = false;
        if (showPause && isPlayingPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the service
     * supplies the path and the file is checked on disk.
     */
    private boolean audioCacheFileExists(String url) {
        boolean found = false;
        if (audioCacheService != null && url != null && url.length() > 0) {
            found = new File(audioCacheService.getCachePath(url)).exists();
        }
        return found;
    }

    /**
     * Registered in onStart for the cache LOADED action only and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache was loaded from its file, so a sync that ran on the empty map runs again.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }
            startCacheSync();
        }
    }

    /**
     * Shows the rationale dialog; OK opens the system Modify System Settings page for this
     * package, and the answer is read in onActivityResult under SET_WRITE_SETTINGS_RESULT_CODE,
     * 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Handled in onActivityResult
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly.
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev385961.app439973"));
                                startActivityForResult(writeSettingsIntent, SET_WRITE_SETTINGS_RESULT_CODE);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, list present, valid index, not a live stream, and
     * a phone for ringtones; each failure shows a toast, and success hands the item, folder and
     * type to SetRingtoneService.
     */
    private void setAsSoundFromItem(int trackIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String textMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(Audio300770.this, textMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds pass without a phone; only a ringtone needs
                    // one.
                    if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio300770.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio300770.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio300770.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External media not mounted
            String textMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(Audio300770.this, textMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily finds and caches the total time view.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Registered in onStart for the set and error actions; onReceive reads the action and changes
     * no screen state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Moves the list's index first, then plays only if the adapter has an item at that index and
     * the service reference exists; without either, only the index changes.
     */
    private void playTrack(int trackIndex) {
        // Set the new track number in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get track item from the adapter
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        // Start Service to play track or change the current track if already playing a list
        if (item != null && audioService != null) {
            // Set the same list in the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Don't restore the service's saved playlist state over this one
            boolean restoreState = false;
            audioService.setAutoPlay(restoreState);

            // Command the service to start playing the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The intent carries only the track index; the list itself was handed over by
            // setPlaylist above.
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);

            // Nulling the cached title view makes the next setTrackTitle find it again.
            trackTitleView = null;

            // When the service is not bound, the same play intent is used to bind, and the
            // connection callback refreshes the controls; otherwise they are refreshed now.
            if (!audioServiceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Lazily finds and caches the current time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Off sets the plain shuffle drawable in the inactive color; on keeps whatever drawable is
     * there and only switches to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorToUse = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = inactiveIconColor;
                    imageButton.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    colorToUse = activeIconColor;
                    imageButton.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Resets the seek bar and time label; the Stopped state in AudioServiceReceiver uses it.
     */
    private void setSeekBarZero() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Example: EVENT_TYPE "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int labelresId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelresId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelresId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelresId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelresId);
    }

    /**
     * One listener serves both buttons, which it tells apart by the which argument; the cancel
     * listener covers dismissal by cancel, such as the back key.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(Audio300770.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    /**
     * Clears the task fields at once on the calling thread and posts all dialog and view work to
     * the main-thread handler.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog
                    removeDialog(ID_DIALOG_TRACK_INFO_PROGRESS);

                    String title = "";
                    String info = "";
                    // The comparison is by reference, so only the very object
                    // ShoutcastInfo.empty() returns counts as empty; a null info also takes the
                    // plain branch.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune"; an empty song title leaves just the item title.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            title = audioItem.title
                                    + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        // Any nonzero status counts as online, 0 as offline.
                        int statusId = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusText = getString(statusId);
                        String currentListenersText = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        // The five stats are joined with line separators into the Shoutcast
                        // section of the dialog.
                        info = statusText + lineSeparator
                                + currentListenersText + lineSeparator
                                + peakListenersText + lineSeparator
                                + maxListenersText + lineSeparator
                                + bitrateText;
                    } else {
                        title = audioItem.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = info;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO_DISPLAY);

                    // The analytics label records whether the item's URI counts as new to
                    // isNewTrackInfoHtml.
                    String label = isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    final String action = "Show Track Info";
                    Analytics.logDetail(EVENT_TYPE, action, label);
                }
            });
        }
    }

    /**
     * Null never counts as new; any other value counts as new unless it equals
     * lastBadTrackInfoHtml, so while that field is null every non-null URI is new.
     */
    private boolean isNewTrackInfoHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadTrackInfoHtml);
        return isNew;
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A template list with the stored modes and owner is put in the manager's static slot first,
     * then the manager is told by intent which resource arrays to expand, which file to save to,
     * and to save after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio300770_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.fileName = "Audio300770/playlist_439973_385961_300770";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio300770_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        int filesResId = R.array.Audio300770_track_files;
        int titlesResId = R.array.Audio300770_track_titles;
        int descResId = R.array.Audio300770_track_descriptions;
        int typesResId = R.array.Audio300770_track_types;

        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, typesResId);
        intent.putExtra(EXTRA_FILE_NAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        // The spinner starts at once; the EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it.
        startService(intent);

        // Show the refresh progress while expanding
        startRefreshSpinner();
    }

    /**
     * Called whenever the playlist field changes: creates the adapter on first use or swaps its
     * list, restores the saved scroll row, starts the cache sync and runs any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap the list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio300770);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore its saved list index
        SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null) {
            // The saved row defaults to 0 when nothing was saved.
            int listIndex = sharedPreferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The sync runs only if the cache service is already bound; otherwise its connection
        // callback starts it.
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsService = playlist.isSamePlaylist(servicePlaylist);

                // Autoplay starts only when the service is stopped, or paused on another list; a
                // service that is playing, or paused on this list, is not interrupted, and the
                // request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsService = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREF_NAME, 0);
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode constant, and the fallbacks below run only if the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            String repeatModeString = sharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            // Fall back to the activity's playlist, then the service
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            String shuffleModeString = sharedPreferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            // Fall back to the activity's playlist, then the service
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, saving -1, no row fully visible, as 0; the list's state
     * name and current index are stored only when a list exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, currentIndex);
                    if (playlist != null) {
                        String playerStateName = playlist.playbackState.name();
                        editor.putString(PREF_PLAYER_STATE, playerStateName);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(PREF_CURRENT_TRACK, currentTrack);
                    }
                    // Commit saved values to preferences
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts the cache sync once this start has both the list and the cache service.
     */
    private void startCacheSync() {
        // One sync at a time, and only when both the list and the bound cache service exist; the
        // callers are the cache connection, refreshPlaylistAdapter and the cache LOADED receiver.
        if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * True only when both the service and a local list exist and isSamePlaylist matches the
     * service's list with it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            isPlayingPlaylist = playlist.isSamePlaylist(currentPlaylist);
        }
        return isPlayingPlaylist;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // For Android versions Marshmallow or greater,
        // Check to see if permission to Modify System Settings (Write Settings) has been granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before Android M the method returns true without asking; from M on
            // Settings.System.canWrite decides.
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * With the menu item present its action view is expanded now; otherwise refreshSpinning stays
     * true so onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        boolean spinWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinWhenReady = false;
        } else {
            // The menu is not created yet; start once it is
            spinWhenReady = true;
        }
        refreshSpinning = spinWhenReady;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only a device reporting PHONE_TYPE_NONE counts as lacking phone service; a null
        // TelephonyManager counts as having it.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasService = true;
        }
        return hasService;
    }

    /**
     * Rebuilds the controls from the service; when the service is not playing this list,
     * everything is reset to the idle state and the rows redraw.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call, replacing the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                // Set the UI to match the state of the service
                seekBar.setEnabled(true);

                // With a track loaded, the seek range is the duration, and the position and total
                // time are shown, each -1 value as 0:00.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when no view is cached, no status was set, or the
                    // placeholder is showing, so a title already delivered by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int seekPosition = audioService.getPosition();
                    String seekPositionText = "0:00";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekPositionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(seekPositionText);

                    int totalDuration = audioService.getDuration();
                    String durationText = "0:00";
                    if (totalDuration != -1) {
                        durationText = TimeFormatter.format(totalDuration);
                    }
                    setTotalTimeText(durationText);

                    // The progress updater is posted only while the service is playing.
                    boolean startUpdater = audioService.isPlaying();
                    if (startUpdater) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh; a user drag seeks the service only if
                // it still plays this list, and the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String progressTimeString = TimeFormatter.format(progress);
                            setCurrentTimeText(progressTimeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


                // Play and pause buttons follow the service's playing flag.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Idle state: seek bar disabled at 0, both times 0:00, placeholder title and no
                // blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                String noTrackString = getString(R.string.no_track);
                setTrackTitle(noTrackString);
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on a background thread through the raw AsyncTask and reads the activity's fields
     * directly; it reconciles each track's cache entry with the files on disk and with the
     * service's playback state, and returns whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio300770 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean refreshUi = false;
            // The list and service are read once into locals at the start of the run, so a list
            // replaced mid-run does not change what this run walks.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                // Network availability is checked once per run.
                boolean internetAllowed = NetworkState.isAvailable();
                if (audioService != null) {
                    // Sync cached items with playlist and the service's playback state
                    boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, tracks are compared against
                    // AudioItem.empty() instead of a real current item.
                    AudioItem currentItem = playingCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileId = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                            // Only entries already known to the cache are reconciled against disk;
                            // the current-track states below are set whether or not an entry
                            // exists.
                            if (activity.audioCacheService.contains(fileId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileId);
                                // A cached flag is cleared when its file is missing.
                                if (cacheItem.cached) {
                                    boolean exists = activity.audioCacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setCached(fileId, false);
                                        refreshUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = activity.audioCacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setCached(fileId, true);
                                    } else {
                                        activity.audioCacheService.setState(fileId, CacheItem.CacheState.NONE);
                                    }
                                    refreshUi = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads resume only with network, and only for
                                // cacheable items that are not live streams.
                                if (internetAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentList || !isCurrentTrack) {
                                        activity.audioCacheService.setState(fileId, CacheItem.CacheState.STOPPED);
                                        refreshUi = true;
                                        continue;
                                    }
                                }
                            }

                            // The current track of the list being played gets STREAMING or PLAYING
                            // while playing, by the service's streaming flag, or PAUSED while
                            // paused; a stopped service changes nothing here.
                            if (playingCurrentList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fileId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fileId, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshUi = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setState(fileId, CacheItem.CacheState.PAUSED);
                                    refreshUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no downloads resume and no
                    // playback states change.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileId = audioItem.uri;
                            if (activity.audioCacheService.contains(fileId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileId);
                                if (cacheItem.cached) {
                                    boolean exists = activity.audioCacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setCached(fileId, false);

                                        refreshUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = activity.audioCacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setCached(fileId, true);
                                    } else {
                                        activity.audioCacheService.setState(fileId, CacheItem.CacheState.NONE);
                                    }

                                    refreshUi = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed so onPostExecute can unbox it.
            return new Boolean(refreshUi);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            boolean refreshUi = (Boolean) o;
            // Rows redraw only when some entry changed and the RecyclerView still exists.
            if (!isCancelled() && refreshUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, carrying over the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a null service list the search is skipped and the new list goes straight to the
        // service; every path past the early return below replaces the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // At both call sites `playlist` already points at newPlaylist, so both tests
                // compare the service's list with the new one. If isEqualTo() passes, the index
                // search is skipped. If isSamePlaylist() fails, another list is playing, and the early
                // return leaves it alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if it points at the item the service is
                    // actually playing; otherwise that item is searched for in the new list, first
                    // as an item, then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Search the new playlist for the service's current track
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                // Search for it by source URL
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Set the track number in the new playlist
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // An index of -1 or out of range leaves the new list's own index as it
                        // was.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Replace the playlist in the service
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered between onStart and onStop for the manager's five broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Update the service only if it is not playing a different playlist
                boolean updateService = true;
                // Decided before the playlist field is replaced, so it compares with the old list:
                // no service, or a service holding a different non-null list, leaves the service
                // alone, while a service with no list is updated.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Save certain items
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The stored modes are read before the swap and written into the new list,
                // overriding whatever the loaded file held.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load playlist
                Playlist newPlaylist = Audio300770_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Re-apply saved items
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's list is synced before the adapter is rebuilt, so the adapter
                    // sees any current index copied from the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Set button icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved straight back, now carrying the stored modes and
                    // the synced index.
                    savePlaylist();

                    // The service receives the list again here when the early check allowed it.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refresh progress, play state, etc.
                    refreshPlayerUi();

                    // A paused service that plays this list starts the blinker, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blink the current time while paused
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand playlist
                // This receiver will be called again once the playlist is expanded
                expandPlaylist();
                return;
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Update the service only if it is not playing a different playlist
                boolean updateService = true;
                // EXPANDED repeats the LOADED steps except the save, which the manager does
                // itself, the player UI refresh and the blinker; it then stops the spinner.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Save certain items
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load playlist
                Playlist newPlaylist = Audio300770_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Re-apply saved items
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Set button icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {

            } else if (BROADCAST_AUDIO_PLAYLIST_ERROR.equals(action)) {
                // Only ERROR_EXPANDING changes anything, by stopping the spinner; a missing status
                // is ignored, and a name that is not a PlaylistStatus constant makes valueOf
                // throw.
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The theme-color filter set here is replaced by the SRC_IN filter on the next
                    // line, so the active color is what shows.
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The list reaches the manager through its static setter, not the intent, which only names the
     * file; the SAVED broadcast and an ERROR_SAVING status are received but change nothing on this
     * screen.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE, null, Audio300770.this, Audio300770_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, PLAYLIST_FILENAME);

        Audio300770_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the blinker only when the time view is known, and then makes the view visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog ids used by showDialog, removeDialog, onCreateDialog and onPrepareDialog: 3 is the
     * progress dialog and 2 the info display.
     */
    private final static int ID_DIALOG_TRACK_INFO_PROGRESS = 3;
    private final static int ID_DIALOG_TRACK_INFO_DISPLAY = 2;

    // Builds the "Listening to ..." text for sharing a track
    private String buildNowPlayingText(AudioItem audioItem) {
        // The format is the title, then "(artist, album, year)" with only the parts present, then
        // the URI if it is a web URI. For example, title "Song", artist "Band" and year "1999"
        // give "Song (Band, 1999)". Without a title only the URI is used, and a null item gives an
        // empty name. A non-empty name goes through R.string.listening_to; an empty one stays empty.
        String trackTitle = "";

        if (audioItem != null) {
            // Get the title
            String title = audioItem != null ? audioItem.title : null;
            if (title != null && title.length() > 0) {
                String artist = audioItem != null ? audioItem.artist : null;
                String album = audioItem != null ? audioItem.album : null;
                String year = audioItem != null ? audioItem.year : null;

                trackTitle = title;
                // If present, add the artist, album, or year to the now playing string
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis opens only if at least one part is present, and the parts are
                // joined by ", " in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else {
                        // Example: no artist, album "Live" and year "2001" give "(Live, 2001)"
                        // after the title.
                        if (hasAlbum) {
                            trackTitle = trackTitle + album;
                            if (hasYear) {
                                trackTitle = trackTitle + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle = trackTitle + year;
                            }
                        }
                    }
                    trackTitle += ")";
                }

                // A remote URI is appended after a space.
                boolean hasWebUri = audioItem.isRemote();
                String uri = hasWebUri ? audioItem.uri : "";
                if (hasWebUri) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += uri;
                }
            } else {
                // Without a title the URI stands alone, and it is used whether remote or not.
                String noTrackTitle = "";
                String trackInfo = audioItem != null ? audioItem.uri : "";
                if (trackInfo != null && trackInfo.length() > 0) {
                    noTrackTitle = audioItem.uri;
                }
                trackTitle = noTrackTitle;
            }
        }
        // An empty name is returned unformatted so callers can test its length and fall back.
        String nowPlaying = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return nowPlaying;
    }

    /**
     * Registered between onStart and onStop for the service's five actions; every broadcast is
     * ignored while the service plays some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            AudioService.PlaybackState playerState = null;
            String stateText = null;
            if (ACTION_PLAYBACK_STATE_CHANGED.equals(action)) {
                stateText = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws for a missing or unknown state name.
                playerState = AudioService.PlaybackState.valueOf(stateText);
                switch (playerState) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // position before the track is ready.
                    case Preparing:
                        // Set the track title before the track is ready to play
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Set the seek position to 0
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes all controls, which also starts the progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped zeroes the seek bar, shows play, stops blinking and blanks the title
                    // unless the placeholder is showing.
                    case Stopped:
                        setSeekBarZero();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The rows redraw after any state change so per-row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Position broadcasts move the seek bar and time label only while the seek bar is
                // cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                final String noTrackString = getString(R.string.no_track);
                // Null or empty text shows the no-track placeholder; a real title that arrives
                // while the service is stopped and a non-placeholder title is shown becomes an
                // empty title.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(noTrackString)) {
                        title = "";
                    }
                } else {
                    title = noTrackString;
                }
                setTrackTitle(title);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_AUDIO_DATA_ERROR.equals(action)) {
                // An error message replaces the track title; a null message is ignored.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
