/*
 * Runs a playlist screen that lists tracks in a RecyclerView, sends play, pause, seek, shuffle and
 * repeat commands to a bound AudioService, and keeps each track's cache state in step through a
 * bound AudioCacheService. The playlist is built from resource arrays, or, when it is expandable,
 * loaded and expanded by Audio89212_PlaylistManager, which takes intents and answers with local
 * broadcasts; the list itself passes between the two through the manager's static
 * setLoadedPlaylist and getLoadedPlaylist. onStart binds the services and registers the receivers,
 * and onStop releases them. The controls are refreshed from service callbacks, broadcasts and a
 * one-second progress runnable. Track context-menu actions set ringtones after the write-settings
 * and storage permission steps, share titles, show metadata dialogs and queue or cancel downloads.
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

public class Audio89212 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    // Static Fields
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    // Fields
    private int swatchColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; it is compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * Filled by playerConnection once the bind completes and nulled in onDestroy; every use checks
     * for null because clicks and broadcasts can arrive before the bind finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * Set while the cache service is bound. Context-menu actions call it directly when it is set
     * and otherwise send the same request as an intent that starts the service.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync creates a task only while this is null, and
     * onStop and AudioCacheServiceReceiver cancel it and set it back to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled from the trackInfo fields in
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's ScrollView; it is read from the view in onSaveInstanceState,
     * reapplied after the dialog is prepared and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows; a null or empty value hides that section's
     * heading, divider and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata dialog 3 is fetching. It is saved in the bundle, and a restored value
     * makes onCreate treat track info as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so dialog 3's cancel listener and onDestroy can cancel it;
     * showTrackInfo and failed asset opens set it back to null.
     */
    LoaderTask trackInfoTask;
    /**
     * Uri compared by isNotLastBadHtml: a live stream whose uri equals it skips the network lookup
     * and shows only the item's own data. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a list the playlist manager must load or expand; it
     * decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays once both the service and the list are ready;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only while refreshPending leaves it in the menu; updateRefreshMenu
     * expands its action view to show progress and stopRefreshAnimation collapses it.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was requested before the options menu existed, so onCreateOptionsMenu
     * starts it once refreshItem is found; it survives recreation through the bundle.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and otherwise
     * the item is removed.
     */
    private boolean refreshPending;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and it is
     * saved so onCreate can keep the saved list from being dropped for age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppLabels.getLabel to build the share text when a track yields no title.
     */
    int fallbackTitleIndex = -1;
    /**
     * Request code of a ringtone action waiting on a permission step (1 ringtone, 2 notification,
     * 3 alarm); -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position of the pending ringtone action, paired with pendingRequestCode; -1 when
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast for the shuffle and repeat messages.
     */
    private Toast toast = null;
    /**
     * Tint for active controls until applyThemeColors sets it from the toolbar theme or the title
     * colour.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors starts
     * it from activeColor and then asks the toolbar theme for a secondary colour.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so
     * each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the track context-menu actions and the share options item; all start true and
     * nothing in this class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies on its next run; it flips after every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the runnables posted to it by the metadata path run on the UI
     * thread and may touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is played once when the
     * service and list are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService: on connect it refreshes the controls, starts the blinker if our
     * list is paused, settles which playlist object the service and activity share, runs any
     * requested auto play and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName type, IBinder service) {
            // Store our connection
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands over a reference to the service; the null checks that follow cover
            // a reference that yields null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Request update on current state
            updateControls();

            // Blink the position if our playlist is paused
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Set our playlist?
            if ((playlist != null) && (audioService != null)) {
                // A non-empty service list that isSamePlaylist matches becomes our list too, so
                // both sides edit one object and the adapter is pointed at it. An empty or missing
                // service list is replaced by ours. A different non-empty service list is left as
                // it is.
                Playlist serviceList = audioService.getPlaylist();

                // Is there anything in the audio service playlist?
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // Is the service list the same as our current list?
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use what the service is playing
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Refresh list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Play autoPlayTrack if set
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent wins over pendingAutoPlay; both
                    // are cleared so a later reconnect does not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Start with first item
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName type) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: it names the global and per-activity cache files, then
     * tries startCacheSync. refreshList also tries it, so whichever of the service and the
     * playlist arrives second starts the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName type, IBinder service) {
            // Store our connection
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setGlobalCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio89212_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName type) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Toggles the current-time view each time the Blinker runs it. It is started when the service
     * pauses our list and stopped by startTitleBlink and onDestroy, which leave the time visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility of the current position
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time text, then posts itself again
     * after 1000 ms while the service is playing. It stops on its own once playback stops or
     * onStop nulls seekBar, since either check then fails.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get position and update UI
                    int position = audioService.getPosition();
                    // Both branches pass the raw position to the bar; only the text differs,
                    // showing 0:00 when the service reports -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Update again one second later while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and the list, restores dialog and menu state from the bundle, then
     * obtains the playlist: a load request to the manager when the list is expandable, a
     * synchronous build from resource arrays when it is not, or nothing when the manager is
     * already busy and will answer by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio89212_activity_title);

        // Set up music controls view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons
        if (playButton == null) {
            // The play and pause buttons are kept in fields because updatePlayPauseButtons
            // switches their visibility on every state change.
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

        // Prev and Next buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle and repeat buttons
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Init our list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size, so full data refreshes do not force the parent to lay out again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state, if any
        boolean gettingTrackInfo;
        // Every key read here must match one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Pick up track info state
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a metadata lookup was running, so track info counts as pending
            // even if dialog 2 had not been shown yet.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text lets the control bar show it before the service connection
            // returns.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            gettingTrackInfo = false;
        }

        // Check for intent data
        Intent data = getIntent();
        if (data != null) {
            // The extra is honoured only on a fresh start; after recreation -1 is forced so a
            // rotation does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? data.getIntExtra("AutoPlayTrack", -1) : -1;
            data.getBooleanExtra("fromNotification", false);
        }

        // Get our playlist
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, its answer comes as a broadcast to
        // PlaylistManagerReceiver, so no new request is sent here.
        if (!Audio89212_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio89212_track_types, R.array.Audio89212_track_files);
            if (playlistExpandable) {
                refreshPending = true;

                // Don't let the saved playlist expire if we are showing or about to show track info
                long delay = 86400000L;
                // The maximum age sent to the manager is normally 86400000 ms, one day; while
                // track info is shown or being fetched, 0 is sent instead.
                if (showingTrackInfo || gettingTrackInfo) {
                    delay = 0L;
                }

                // Load the saved playlist
                loadPlaylist(delay);
            } else {
                // Build and use the static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A list that is not expandable is built synchronously from the four resource
                // arrays, with the stored shuffle and repeat modes and this class as owner.
                expander.fileName = "Audio89212/playlist_439973_385961_89212";
                expander = expander.fromResources(this, R.array.Audio89212_track_files, R.array.Audio89212_track_titles, R.array.Audio89212_track_descriptions, R.array.Audio89212_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Apply our playlist items and refresh.
                refreshList();
            }
        } else {
            // After recreation playlistExpandable and refreshPending were already restored from
            // the bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio89212_track_types, R.array.Audio89212_track_files);
                refreshPending = playlistExpandable;
            }

            if (Audio89212_PlaylistManager.isExpanding(this)) {
                // Show progress in the action bar
                updateRefreshMenu();
            }
        }

        // Make sure we control the right volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an advert
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colours from the toolbar theme;
        // onToolbarSwatchReady later applies them again with the toolbar's title colour.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-bar buttons. Play, pause and stop go to the service as intents built from the
     * service's own action strings, and do nothing while the service is unbound.
     */
    @Override
    public void onClick(View target) {
        if (target == null) {
            return;
        }
        switch (target.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Intent to start audio service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play request carries the playlist's current index, or 0 without a
                    // playlist, so playback starts at the highlighted row.
                    intent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Log play event
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio89212");
                }
            }
            break;

            case R.id.pause: {
                // Pause button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.stop: {
                // Stop button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // Prev and next command the service only while it plays this list; otherwise they move
            // this list's own current index and redraw the rows, leaving other playback alone.
            case R.id.prev: {
                // if playing our playlist, send the previous command to the service
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move within the playlist object and update the list view
                    if (playlist != null) {
                        playlist.previous();
                        // Repaint the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // notifyDataSetChanged redraws every row so the highlight follows the
                            // new current item.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case R.id.next: {
                // if playing our playlist, send the next command to the service
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move within the playlist object and update the list view
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                        // Repaint the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case R.id.indicator_shuffle: {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL turns shuffle off, so the toggle always lands on
                // one of the two modes.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            case R.id.indicator_repeat: {
                // Cycle repeat mode: OFF -> ONE_TRACK -> ALL_TRACKS
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
            break;
        }
    }

    /**
     * Handles the track context menu built in onCreateTrackMenu, with the track position as item
     * id and the action as group id; every group this switch handles returns true, even when its
     * action is switched off or its item is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track position as their item id and the action as their group id
        // (see onCreateTrackMenu).
        final int position = item.getItemId();
        // -1 marks items not built from a track position, which go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Groups 1 to 3 choose ringtone, notification or alarm. Without write-settings access
            // the settings screen is requested first and the choice resumes in onActivityResult;
            // with it, setRingtoneWithPermission handles the storage permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share the audio item
                    if (this.playlist != null) {
                        // The share text comes from buildTrackTitle, and when that yields nothing
                        // the app label text is used instead.
                        AudioItem audioItem1 = this.playlist.getItem(position);
                        String title;
                        if (audioItem1 != null) {
                            // Get the appropriate string.
                            title = buildTrackTitle(audioItem1);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, fallbackTitleIndex));
                            }

                            // Build the share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6: { // Track info
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog, and its onPrepareDialog starts the
                        // metadata lookup for trackInfoItem, so the item must be set before the
                        // dialog is shown.
                        showDialog(3);
                    }
                }
                return true;
            }

            case 11: { // Download and play
                if (this.playlist != null) {
                    final AudioItem audioItem1 = this.playlist.getItem(position);
                    // Items that cannot be cached and live streams are skipped; the menu item
                    // still counts as handled.
                    if ((audioItem1 == null) || !audioItem1.isCacheable() || audioItem1.type.isLiveStream()) {
                        break;
                    }

                    // Request code for the pending play intent
                    final int actionId = IdGenerator.next();

                    // The playlist is read once into a local so every extra below refers to the
                    // same list.
                    final Playlist list = this.playlist;
                    String title = audioItem1.title;

                    // The intent used to play the item once it is downloaded
                    Intent playIntent = new Intent("com.mivorio.dev385961.app439973.audio.action.PLAY", null, this, AudioService.class);
                    // The play intent names the track by its index in this playlist and carries
                    // the playlist id, the manager's action prefix and, when present, the title.
                    playIntent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
                    if (list != null) {
                        playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_MANAGER_PREFIX", Audio89212_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty())) {
                        playIntent.putExtra("com.mivorio.dev385961.app439973.extra.TITLE", title);
                    }
                    // Intent to reload the playlist
                    Intent loadPlaylistIntent = Audio89212_PlaylistManager.createLoadIntent(this, "Audio89212_playlist.json");
                    // A second PendingIntent with its own request code wraps a load request for
                    // the saved playlist file and rides inside the play intent.
                    playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                    // Pending intent to use when the download completes
                    PendingIntent pendingAction = PendingIntent.getService(this, actionId, playIntent, 0);

                    // PendingIntents with the same request code and an equal intent resolve to the
                    // same object, keeping its old extras when the flags are 0, so every one here
                    // takes a fresh IdGenerator code.
                    if (pendingAction != null) {
                        // A bound cache service takes the download directly; otherwise the same
                        // request is sent as a DOWNLOAD intent whose AUTOPLAY extras carry the
                        // play intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem1.uri, false, true, pendingAction);
                        } else {
                            // Start the cache service with the download request
                            Intent serviceIntent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", audioItem1.uri);
                            serviceIntent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT", pendingAction);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(Audio89212.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Log play event
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio89212");
                    return true;
                }
            }
            break;
            case 12: { // Queue download only
                if (this.playlist != null) {
                    AudioItem audioItem1 = this.playlist.getItem(position);
                    if ((audioItem1 == null) || !audioItem1.isCacheable() || audioItem1.type.isLiveStream()) {
                        break;
                    }

                    // Same as group 11 but without autoplay, so no play intent is built.
                    if (cacheService != null) {
                        cacheService.download(audioItem1.uri);
                    } else {
                        // Start the cache service with the download request
                        Intent serviceIntent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", audioItem1.uri);
                        serviceIntent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
            break;

            case 13: { // Stop download
                Playlist list = this.playlist;
                // Cancelling a download needs the bound cache service; unlike download and delete
                // there is no intent to send instead.
                if ((list == null) || (cacheService == null)) {
                    break;
                }
                final AudioItem audioItem2 = list.getItem(position);
                if (audioItem2 == null) {
                    break;
                }
                cacheService.cancelDownload(audioItem2.uri);
            }
            break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                // Play the track
                playTrack(position);

                // Log play event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio89212");
            }
            break;
            case 16: { // Pause button
                AudioService audioService = this.audioService;
                // Pause and stop act only when the chosen position is the service's current track
                // in this same list; otherwise the command is dropped.
                if ((audioService == null) || (this.playlist == null)) {
                    break;
                }
                boolean isCurrentListAndTrack = this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position);
                if (!isCurrentListAndTrack) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
            case 17: { // Stop button
                AudioService audioService = this.audioService;
                if ((audioService == null) || (this.playlist == null)) {
                    break;
                }
                boolean isCurrentListAndTrack = this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position);
                if (!isCurrentListAndTrack) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
            case 18: { // Rewind button
                boolean update = false;
                AudioService audioService = this.audioService;
                Playlist playlist = this.playlist;
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                // Are we playing the clicked on track?
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Seek to the start
                    audioService.seekTo(0);

                    // Reset the saved position
                    if (cacheService != null) {
                        cacheService.setSavedPosition(playlist.getUrl(position), 0);
                    }
                    update = true;
                } else {
                    // For any other track only the saved resume position is reset, which needs the
                    // bound cache service; without it nothing changes and the list is not redrawn.
                    if (cacheService != null) {
                        cacheService.setSavedPosition(playlist.getUrl(position), 0);
                        update = true;
                    }
                }

                // Repaint the list
                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case 19: { // Delete cache file
                if (this.playlist != null) {
                    AudioItem audioItem1 = this.playlist.getItem(position);
                    if (audioItem1 != null) {
                        if (cacheService != null) {
                            // Direct call
                            cacheService.delete(audioItem1.uri);
                        } else {
                            // Start the cache service with the delete request
                            Intent serviceIntent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", audioItem1.uri);

                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Removes the share item when sharing is off and the refresh item unless refreshPending is
     * set; refreshItem is kept only in that case, and progress requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share item
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh and progress items
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show an advert
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata task and stops the blinker before the activity goes away, so neither
     * acts on its views afterwards.
     */
    @Override
    protected void onDestroy() {
        // Stop the track info task, if any
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        blinkController.stop();
        super.onDestroy();
    }

    /**
     * When handled stays false the item is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Did we handle it?
        boolean handled = true;
        switch (item.getItemId()) {
            // Refresh first saves the list position and playback state, then asks the manager to
            // rebuild the playlist; the new list comes back as PLAYLIST_EXPANDED.
            case R.id.refresh: {
                // Save current position
                savePlaybackState();

                // Expand the playlist again
                expandPlaylist();

                // Log refresh event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio89212");
                Analytics.logDetail("Audio", "Refresh", null);
            }
            break;

            case R.id.share: {
                // Share what we're playing
                String title = "";
                // A track in the service supplies its now-playing text, but the no_track
                // placeholder is never shared. Example: now-playing text "Song" on a remote item
                // gives the listening_to text for "Song", a space, then the item's uri.
                AudioService service = audioService;
                if ((service != null) && service.hasTrack()) {
                    // Get currently playing text
                    String nowPlaying = service.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    // Add the item's URI if it is remote
                    AudioItem audioItem = service.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                } else {
                    // Get title from playlist, if any
                    Playlist list = this.playlist;
                    // Without a track in the service, the playlist's current item supplies the
                    // text through buildTrackTitle.
                    if ((list != null) && (list.getCurrentIndex() != -1)) {
                        title = buildTrackTitle(list.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppLabels.getLabel(this, fallbackTitleIndex));
                }

                // Build the share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
            }
            break;

            case R.id.stop: {
                // Stop button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.goto_current_track: {
                // The service list matches ours, so its current index is a valid row to scroll to.
                if (isPlayingCurrentPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            // The shuffle items change the mode and still pass the item on to the superclass.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            // The repeat items are consumed only when a playlist exists; otherwise the superclass
            // gets them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            }
            break;

            default:
                handled = false;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs every time dialog 2 or 3 is shown. For 2 it fills the track-info view from the
     * trackInfo fields; for 3 it starts the metadata task whose result later leads to dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                View view;
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // line.
                    text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows or hides its heading, divider and text together, so
                // dialog 2 shows only the fields that have a value; artist, album, year, stream
                // data and description follow this same pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore scroll position, if any
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // before layout the ScrollView has no content height, so the offset would
                        // be clamped to the top.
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Getting metadata for a new item
            final AudioItem audioItem = trackInfoItem;
            // Without an item, the error is posted to the handler and logged, and no task starts.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Audio89212$19(this));
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // Start metadata tasks for this kind of item
            if (audioItem.type.isLiveStream()) {
                // See if we've failed to fetch this before
                if (isNotLastBadHtml(audioItem.uri)) {
                    // Live streams whose uri is not lastBadHtml are looked up over the network by
                    // Downloader; the task is kept so dialog 3's cancel can stop it.
                    trackInfoItem = audioItem;
                    Downloader task = new Downloader(new Audio89212$16(this, audioItem));
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                } else {
                    // Show the info we have
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                }
            } else {
                // Get metadata for local file
                trackInfoItem = audioItem;
                // Local items use the same listener for asset and file lookups.
                Audio89212$17 listener = new Audio89212$17(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        // Get the asset path within the playlist folder
                        String fileName = audioItem.uri;
                        // Assets are opened under the playlist's folder: folder "music" and uri
                        // "a.mp3" open "music/a.mp3", while a null or empty folder opens the uri
                        // as given.
                        Playlist list = playlist;
                        String playlistRoot = (list != null) ? list.folder : null;
                        if ((playlistRoot != null) && !"".equals(playlistRoot)) {
                            fileName = playlistRoot + '/' + fileName;
                        }

                        // Open the AssetFileDescriptor
                        AssetFileDescriptor afd = getAssets().openFd(fileName);

                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // When the asset cannot be opened, the task and item are cleared so a
                        // later cancel or state save does not refer to them, and the failure is
                        // posted to the handler.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio89212$18(this, audioItem));
                        }

                        return;
                    }
                } else {
                    // Plain files pass their uri straight to FileInfoTask.
                    FileInfoTask task = new FileInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Update repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    // Any other repeat mode checks the off item.
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to types 1, 2 and 4,
     * the RingtoneManager values for ringtone, notification and alarm; pendingRingtoneType
     * supplies the track position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // The pending request is cleared whatever the result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists the manager's saved status decides the action: EXPANDED starts a
     * new expansion, SAVED reloads the file with a one-day maximum age, and any other status keeps
     * the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check for playlist reload
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio89212_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load the updated playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back: the track-info lookup and dialog texts, the
     * refresh-menu flags, the pending ringtone request and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info state
        if (trackInfoItem != null) {
            // The item is written only while a lookup is active; its presence is what onCreate
            // uses to detect that state.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position of the info dialog
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll offset is taken from the live view only while dialog 2 is showing;
            // otherwise the stored value is not written.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Pending action, if any
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds both services, registers the four local receivers and refreshes
     * the controls; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read as our settings may have changed
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the player service
        if (!serviceBound && !serviceStarting) {
            // Setting serviceStarting before binding prevents a second bind while the first
            // connection is still on its way.
            serviceStarting = true;

            // BIND_AUTO_CREATE creates the service if needed; playerConnection then fills
            // audioService.
            Intent intent = new Intent("com.mivorio.dev385961.app439973.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound for the whole start, so the track menu's cache actions reach it
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Start listening for audio state changes
        if (serviceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop nulls the field
            // after unregistering, so exactly one registration is live between a start and its
            // stop.
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev385961.app439973.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Request update on current state
        updateControls();
    }

    /**
     * Releases what onStart acquired, and first saves an expandable playlist unless the manager is
     * already saving or expanding it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save expandable playlist, if any
        if (playlistExpandable && !Audio89212_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop sync operation
        if (cacheSyncTask != null) {
            // Cancelling ends the loop at its next isCancelled check and keeps onPostExecute from
            // redrawing the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        unbindService(cacheConnection);
        cacheBound = false;

        // Unbind from services
        if (serviceBound || serviceStarting) {
            // serviceStarting covers a bind whose connection has not arrived yet, which still
            // needs an unbind.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Disconnect broadcast receivers
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Reset UI elements
        titleView = null;
        // Nulling the cached views makes the next updateControls and setTrackTitle look them up
        // again, and the progress runnable stops posting itself once seekBar is null.
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the title colour
     * is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // Set controls background to the swatch color
            LinearLayout musicControl = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControl != null) {
                musicControl.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the long-press menu for one track, with the track position as each item's id and the
     * action as its group id, which onContextItemSelected switches on. An invalid position or a
     * missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Set up the title of the context menu from the track name
        Playlist list = this.playlist;
        if ((list != null) && list.isValidIndex(position)) {
            AudioItem playlistItem = list.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                // Track info is offered only when the item exists; otherwise the header shows a
                // generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone only on devices with a phone
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share menu
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(final int position) {
        // We won't try to handle invalid position values
        if (position < 0) {
            // Negative positions are ignored, so a click outside any row never reaches playTrack.
            return;
        }

        playTrack(position);

        // Log play event
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio89212");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio89212_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted, the stored request resumes in setRingtoneWithPermission; otherwise it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                // Returning from the write settings screen
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
            break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Dialog 2 shows track info inside trackInfoView; dialog 3 is an indeterminate progress dialog
     * whose cancel also cancels the metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so saved state does
                                // not report the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                // Make and return a progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel metadata task
                        if (trackInfoTask != null) {
                            // removeDialog drops the cached progress dialog, so the next
                            // showDialog(3) builds it again and onPrepareDialog starts a new
                            // lookup.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        String id = "Audio";
        return (id.toLowerCase() + "_event");
    }

    /**
     * Maps the RingtoneManager type values 1, 2 and 4 to the strings used in error toasts; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int messageId;
        switch (type) {
            case 1:
                messageId = R.string.ringtone;
                break;
            case 2:
                messageId = R.string.notification_sound;
                break;
            case 4:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageId);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, a valid item at the
     * position, not a live stream, and a phone present when the type is 1. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        // Check that external storage media is mounted
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist list = playlist;
        if (list == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = list.isValidIndex(position) ? list.getItem(position) : null;
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasCellularPhone() && (type == 1)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_FOLDER", list.folder);
            intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The intent carries only the file name, so the playlist goes to the manager through its
     * static slot, which is set before the service is started.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.action.SAVE", null, this, Audio89212_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio89212_playlist.json");

        // Hand the playlist to Audio89212_PlaylistManager
        Audio89212_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll index, tries the cache sync, then
     * runs any pending auto play. Example: autoPlayTrack 3 with the service paused on another list
     * plays track 3; with the service paused on this list it only clears the request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context and as the click and menu listener, so row taps
            // reach onTrackClick and long presses reach onCreateTrackMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio89212));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set list scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved index defaults to 0, the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        startCacheSync();

        // Start playing our list?
        Playlist list = this.playlist;
        AudioService service = audioService;
        if ((list == null) || (service == null)) {
            return;
        }

        // Did we get an auto play on startup?
        if (autoPlayTrack >= 0) {
            boolean currentPlaylist = list.isSamePlaylist(service.getPlaylist());

            if (service.isStopped() || (service.isPaused() && !currentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The request is cleared even when playback is already running, so it acts at most
            // once.
            autoPlayTrack = -1;
        } else if (!pendingAutoPlay) {
            return;
        } else {
            boolean currentPlaylist = list.isSamePlaylist(service.getPlaylist());

            if (service.isStopped() || (service.isPaused() && !currentPlaylist)) {
                playTrack(0);
            }
        }
        pendingAutoPlay = false;
    }

    /**
     * A fixed file name, unlike getPreferences, which is keyed by the activity class, holds the
     * shuffle and repeat modes.
     */
    private SharedPreferences getPreferences2() {
        return (getSharedPreferences("com.mivorio.dev385961.app439973.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * The stored name goes through Enum.valueOf, which throws for a name that is not a RepeatMode
     * constant; the playlist, service and OFF fallbacks apply only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Read from preferences, else from the playlist or service
        SharedPreferences settings = getPreferences2();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Read from preferences, else from the playlist or service
        SharedPreferences settings = getPreferences2();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Writes the list scroll index, the playlist's playback state and its current track to the
     * activity's own preferences; refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listScrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Top of list we save zero, not -1
            if (listScrollPosition == -1) {
                listScrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the list scroll position
                    editor.putInt("listIndex", listScrollPosition);

                    // Save the playlist state
                    Playlist list = playlist;
                    if (list != null) {
                        editor.putString("playerState", list.playbackState.name());

                        // Also put the current track
                        int track = list.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }

                    // Commit the data
                    editor.commit();
                }
            }
        }
    }

    // Starts the cache sync once this start has both the list and the cache service
    private void startCacheSync() {
        if (cacheSyncTask == null && playlist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * True only when the bound service holds a list that isSamePlaylist matches with ours; control
     * updates and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as having
     * none.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty names and an unbound cache service all count as absent.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler: dialog 3 is
     * removed, the trackInfo fields are filled and dialog 2 is shown, which runs onPrepareDialog
     * with the new texts.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final ShoutcastInfo dialogInfo = trackInfo;
            final AudioItem dialogItem = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Build track string to show in dialog
                    String trackString;
                    String carriageReturn = System.getProperty("line.separator");
                    // Stream data is used only when it is not the ShoutcastInfo.empty() value.
                    // Example: item title "Radio" with song title "Tune" gives "Radio", two line
                    // separators, then "Tune"; an empty song title leaves just "Radio".
                    if ((dialogInfo != null) && (dialogInfo != ShoutcastInfo.empty())) {
                        if (dialogInfo.getSongTitle().length() > 0) {
                            trackString = dialogItem.title + carriageReturn + carriageReturn + dialogInfo.getSongTitle();
                        } else {
                            trackString = dialogItem.title;
                        }
                        // A non-zero status chooses the online text; the listener, peak, maximum
                        // and bitrate lines follow, one per line.
                        int resourceId = (dialogInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = getString(resourceId) + carriageReturn
                                + getString(R.string.metadata_current_listeners, dialogInfo.currentListeners, dialogInfo.uniqueListeners) + carriageReturn
                                + getString(R.string.metadata_peak_listeners, dialogInfo.peakListeners) + carriageReturn
                                + getString(R.string.metadata_max_listeners, dialogInfo.maxListeners) + carriageReturn
                                + getString(R.string.metadata_bitrate, dialogInfo.bitrate);
                    } else {
                        trackString = dialogItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so dialog 2 hides those sections; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = dialogItem.description;
                    trackInfoTitle = trackString;
                    trackInfoScrollY = 0;

                    // Show track info
                    showingTrackInfo = true;
                    showDialog(2);

                    // Log show info operation
                    String bad7Html = (isNotLastBadHtml(dialogItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                    // The logged detail records whether the item's uri differs from lastBadHtml.
                    Analytics.logDetail("Audio", "Show Track Info", bad7Html);
                }
            });
        }
    }

    /**
     * Moves this list to the index, then hands the list to the service and sends a play intent for
     * that index. Nothing is sent when the adapter has no item at the index or the service is not
     * yet bound.
     */
    private void playTrack(final int trackIndex) {
        // Set track in our list first
        Playlist list = playlist;
        if (list != null) {
            list.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if ((audioItem != null) && (audioService != null)) {
            // Indicate that the playlist might have changed
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Intent to start audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling titleView makes updateControls take the title from the service's now-playing
            // text.
            titleView = null;

            // Rebind if we need to
            if (!serviceBound) {
                // When not bound, the same play intent is used to bind; onServiceConnected then
                // runs updateControls.
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)", and a
     * remote item then gets a space and its uri. Without a title the uri alone is used; with
     * neither, the result is empty.
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            // Get track name
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // Get the other audio item properties
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Append additional data about the track in parentheses
                if (hasAlbum || hasArtist || hasYear) {
                    String delimiter = "";

                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        delimiter = ", ";

                        if (hasArtist) {
                            title = title + delimiter + artist;
                            delimiter = ", ";
                        }

                        if (hasYear) {
                            title = title + delimiter + year;
                            delimiter = ", ";
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        delimiter = ", ";

                        if (hasYear) {
                            title = title + delimiter + year;
                            delimiter = ", ";
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // Append the item's URI for remote items
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackTitle = title;
            } else {
                // Fall back to the URI
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }

        // Prefixed with "Listening to" to form a sentence; an empty title stays empty
        return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * With -1 the toolbar theme's primary colour becomes activeColor when that theme attribute
     * resolves, and otherwise activeColor keeps its previous value. The same theme's secondary
     * colour, given activeColor, becomes inactiveColor.
     */
    private void applyThemeColors(int titleColor) {
        // Use title color, or the toolbar theme's color
        if (titleColor == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                activeColor = titleColor;
            }
        } else {
            activeColor = titleColor;
        }

        // Idle color defaults to the active color, unless the toolbar theme defines one
        inactiveColor = activeColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }

        // Play & Pause
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Prev & Next
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle & Repeat
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when their mode is on.
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then asks the user to open the write-settings screen for this package;
     * request code 50 brings the answer to onActivityResult. Declining or cancelling clears the
     * stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Remember the pending operation
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open the write settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev385961.app439973"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    default:
                        // Cancelled
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Second permission step: without WRITE_EXTERNAL_STORAGE it asks for it, first with an
     * explanation dialog when the system says one should be shown, and returns with the request
     * still pending for onRequestPermissionsResult. With the permission, codes 1, 2 and 3 map to
     * RingtoneManager types and the request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        // Remember the pending operation
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        // Check for WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need to write the file
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio89212.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            }
                            break;

                            default:
                                // Cancelled
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // Permission checks passed, do operation
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clear pending operation
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Applies the mode to our list and to the service's list, updates the indicator, stores the
     * mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Set playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Shuffle the list now
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The audio service may be playing a different list than our UI
        Playlist listModeList = null;
        if (audioService != null) {
            listModeList = audioService.getPlaylist();
        }
        if (listModeList != null) {
            listModeList.shuffleMode = shuffleMode;

            // The service list is shuffled when we have no list or when hasSameOrder reports that
            // its order differs from ours.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !listModeList.hasSameOrder(playlist))) {
                listModeList.shuffle();
            }
        }

        // Set our indicator
        updateShuffleIcon(shuffleMode);

        // Save in preferences
        SharedPreferences settings = getPreferences2();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display toast if message given
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the service, then on our list, updates the indicator, stores it under
     * REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Set our indicator
        updateRepeatIcon(repeatMode);

        // Save in preferences
        SharedPreferences settings = getPreferences2();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display toast if message given
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * One Toast object is reused, so a new message replaces the text of the one on screen instead
     * of queuing another toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Collapses the refresh action view and clears any start that updateRefreshMenu deferred.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint; every other mode resets
     * the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS shows the plain repeat drawable
     * with the active tint and OFF shows it with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The track-info helpers (Audio89212$16 to $18) call these: the stream's info is shown, and
     * around filling the trackInfo fields before showDialog(2) the finished lookup is dropped, the
     * dialog's scroll goes back to the top, and the looked-up item is cleared.
     */
    void onTrackDownloaded(AudioItem item, ShoutcastInfo trackInfo) {
        showTrackInfo(item, trackInfo);
    }

    void cancelAnyFutureCloseDialogTask() {
        trackInfoTask = null;
    }

    void unsubscribeTrackInfo() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoRequest() {
        trackInfoItem = null;
    }

    /**
     * A null uri counts as bad, so it never starts a network lookup.
     */
    private boolean isNotLastBadHtml(String fileName) {
        return ((fileName != null) && !fileName.equals(lastBadHtml));
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back and
     * outside touches go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Stops the paused-position blinking and makes the time visible again; it runs when playback
     * prepares, plays or stops and when the controls reset.
     */
    private void startTitleBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Hands the manager a playlist built without resources, carrying the stored modes and this
     * class as owner, then sends the resource array ids and the file name to expand into it; the
     * result comes back as PLAYLIST_EXPANDED and the refresh item shows progress meanwhile.
     */
    private void expandPlaylist() {
        // Expand the playlist asynchronously
        Intent intent = new Intent("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio89212_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio89212/playlist_439973_385961_89212";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Hand the playlist to Audio89212_PlaylistManager
        Audio89212_PlaylistManager.setLoadedPlaylist(expander.build());

        // Set up the intent
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID", R.array.Audio89212_track_files);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio89212_track_titles);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio89212_track_descriptions);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio89212_track_types);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio89212_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result to the same file that
        // loadPlaylist reads.
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress in the action bar
        updateRefreshMenu();
    }

    /**
     * Moves the service onto newPlaylist while keeping its current track. If the service list
     * differs from ours and is not the same playlist as newPlaylist, it returns without changing
     * the service. Otherwise, when the service's index is -1 or does not hold its current item,
     * that item is searched in newPlaylist first as an object and then by uri.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service at index 4 whose item there still equals its current
                    // item keeps 4; if the item moved to row 7 of newPlaylist, the lookup finds 7.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the service adopts it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // When the service has no list, newPlaylist is handed over without index or state
            // changes.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * maxAge goes to the manager as MAX_AGE_MILLISECS with the saved file name; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // Load the saved playlist in the playlist manager
        Intent intent = new Intent("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.action.LOAD",
                null, this, Audio89212_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio89212_playlist.json");
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible, and the service playing another list still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show as playing if the service is playing our playlist
        playing = playing && isPlayingCurrentPlaylist();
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
     * Rebuilds the control bar from the service. While it plays this list the bar is enabled with
     * the track's duration and position, and the progress runnable starts; otherwise the bar,
     * times and title reset to 0:00 and no_track and the rows are redrawn.
     */
    private void updateControls() {
        // Get our seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The duration becomes the bar's maximum, so progress values are in the same
                    // unit as getPosition.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when none is shown yet or the no_track
                    // placeholder is, so a title set by a broadcast stays.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    timeText = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTime(timeText);

                    // Start progress updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Handler for seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // A new listener is set on every call. User drags seek the service only
                        // while it plays this list, but the time text follows the thumb either
                        // way.
                        if (fromUser && (audioService != null)) {
                            // Send seek command to audio service
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Set play and pause state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not active, reset UI
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                startTitleBlink();

                // Repaint the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When the menu item exists its action view expands now; otherwise startProgressPending makes
     * onCreateOptionsMenu expand it later.
     */
    private void updateRefreshMenu() {
        // Start progress now, or when the menu item becomes available
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressPending = pending;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev385961.app439973.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers: a loaded or expanded list replaces ours and is pushed to the
     * service, a missing saved list starts an expansion, and an expansion error stops the progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // keepPlaying is worked out before playlist is replaced, while the service list can
            // still be compared with the old one.
            if ("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Should the service keep playing our list?
                boolean keepPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get shared copy
                Playlist loadedPlaylist = Audio89212_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The shared list takes the stored modes, overriding those it was saved with.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply our playlist items and refresh.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist now
                    savePlaylist();

                    if (keepPlaying) {
                        // When the service was on our old list or had none, it is moved to the new
                        // object so both sides keep sharing one instance.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Request update on current state
                    updateControls();

                    // Blink the position if our playlist is paused
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED falls back to a fresh expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Should the service keep playing our list?
                boolean keepPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get shared copy
                Playlist loadedPlaylist = Audio89212_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply our playlist items and refresh.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the loaded case the list is not saved here, because the expand intent
                    // already asked the manager to save after expanding.
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stop refresh progress
                stopRefreshAnimation();
            } else if ("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev385961.app439973.Audio89212.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; only ERROR_EXPANDING changes anything on
                // screen.
                String statusName = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide progress indicator
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Applies the service's state, position, title and error broadcasts to the control bar, and
     * ignores them all while the service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignoring events from a different playlist
                return;
            }
            if ("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.STATE");
                intent.getIntExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is parsed with valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // position before any progress arrives.
                    case Preparing:
                        // Reset the track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        // Reset position display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        // Stopped empties a real title but leaves the no_track placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                    }
                    break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the position while paused
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Repaint the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev385961.app439973.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.NOW_PLAYING_TEXT");

                // Show no track if empty
                if ((trackText == null) || (trackText.length() == 0)) {
                    // An empty or missing text shows the no_track placeholder.
                    trackText = getString(R.string.no_track);
                } else {
                    // Clear the text if we're stopped
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                }
                setTrackTitle(trackText);

            } else if ("com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev385961.app439973.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    // A null message leaves the current title in place.
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread and matches each cache entry with the files on
     * disk and with the service's state, returning whether any entry changed. The activity field
     * must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio89212 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            // Bring the cache states in line with the files and the audio service
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean refreshList = false;
            if ((list != null) && (activity.cacheService != null)) {
                boolean wifiConnected = NetworkState.isAvailable();
                if (audioService != null) {
                    // Resolve the current audio item outside of the loop
                    boolean currentList = list.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, currentList is false, so the branch
                    // that mirrors the service state is skipped for every item.
                    AudioItem currentItem = currentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem playlistAudioItem = list.getItem(i);
                        if (playlistAudioItem != null) {
                            String playlistFileName = playlistAudioItem.uri;
                            boolean currentTrack = playlistAudioItem.isSameTrack(currentItem);
                            if (activity.cacheService.contains(playlistFileName)) {
                                CacheItem cachedItem = activity.cacheService.getItem(playlistFileName);
                                // A cached entry whose file is gone is marked uncached; a
                                // DOWNLOADED entry becomes cached if its file exists and otherwise
                                // goes back to NONE.
                                if (cachedItem.cached) {
                                    // Uncache if the file is missing
                                    if (!activity.isCachedFilePresent(cachedItem.fileName)) {
                                        activity.cacheService.setCached(playlistFileName, false);
                                        refreshList = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cachedItem.fileName)) {
                                        activity.cacheService.setCached(playlistFileName, true);
                                    } else {
                                        activity.cacheService.setState(playlistFileName, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                // Queued downloads restart only while NetworkState reports
                                // availability, and only for cacheable items that are not live
                                // streams.
                                if (wifiConnected && (state == CacheItem.CacheState.QUEUED)) {
                                    // Restart queued downloads
                                    if (playlistAudioItem.isCacheable() && !playlistAudioItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistAudioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!currentList || !currentTrack)) {
                                    // A leftover PLAYING or STREAMING mark on any track other than
                                    // the service's current one becomes STOPPED.
                                    activity.cacheService.setState(playlistFileName, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // Mirror the audio service's state for the current track
                            if (currentList && currentTrack) {
                                // The service's current track is marked STREAMING, PLAYING or
                                // PAUSED to match the service; a service that is neither playing
                                // nor paused leaves the entry unchanged through continue.
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService = activity.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(playlistFileName, cacheState);
                                refreshList = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, with the same rules
                    // as above.
                    int count = list.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem playlistAudioItem = list.getItem(i);
                        if (playlistAudioItem != null) {
                            String playlistFileName = playlistAudioItem.uri;
                            if (activity.cacheService.contains(playlistFileName)) {
                                CacheItem cachedItem = activity.cacheService.getItem(playlistFileName);
                                if (cachedItem.cached) {
                                    if (activity.isCachedFilePresent(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(playlistFileName, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cachedItem.fileName)) {
                                        activity.cacheService.setCached(playlistFileName, true);
                                    } else {
                                        activity.cacheService.setState(playlistFileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
            }

            return (new Boolean(refreshList));
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean refreshList) {
            // If completed and we changed something, refresh the list
            if (!isCancelled() && refreshList && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
