/*
 * Drives a screen that lists a playlist of audio tracks and controls a bound playback service for
 * it. The list comes either straight from resource arrays or, when expandable, from a playlist
 * manager service. That service loads a saved JSON copy or expands the list and reports back by
 * local broadcast; the adopted list is handed to the player through updateServicePlaylist and
 * shown by updateList. Player and cache services are bound in onStart and released in onStop, and
 * four local receivers registered there keep the seek bar, title, buttons and rows in step with
 * service events. Per-track context actions set system sounds, share, download or show a
 * track-info dialog, and a background task reconciles cache records with files on disk.
 */
package com.mivorio.dev385961.app439973;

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

/**
 * Implements its own click and track listeners, so the adapter built in updateList receives this
 * activity in three argument slots.
 */
public class Audio89250 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Set in onCreate and relied on afterwards: several methods call trackList.getAdapter()
     * without checking trackList for null.
     */
    protected RecyclerView trackList;
    private AudioCacheLoader cacheSyncTaskRef;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Only one sync is started at a time: startCacheSync creates a task only while this is null.
     * The field stays set after the task finishes, until onStop or the cache LOADED receiver
     * clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Taken from the binder in playerConnection; null until bound and again after onDestroy, so
     * most methods check it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The list this screen shows. When the service already holds the same playlist,
     * onServiceConnected replaces this with the service's instance so both work on one object.
     */
    private Playlist playlist;
    /**
     * Holds the requested sound type (1 ringtone, 2 notification, 3 alarm), which also serves as
     * the runtime permission request code; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index of the pending sound action; -1 means nothing is pending. Both pending
     * fields are saved across restarts and read back in onCreate.
     */
    private int pendingSoundType = -1;

    private int toolbarColor;
    private MenuItem refreshItem;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the list is built by the playlist manager (loaded or expanded) rather than
     * straight from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Colour for controls and text; applyThemeColors replaces it with the given accent or the
     * toolbar theme's primary colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Colour of the shuffle and repeat indicators when off; applyThemeColors derives it from
     * activeColor.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Request to start track 0 once both service and list are ready; set false in onCreate and
     * consumed by onServiceConnected or updateList.
     */
    private boolean autoPlayFirst;
    /**
     * Remembers a spinner start asked for before the refresh menu item existed;
     * onCreateOptionsMenu acts on it, and it is saved across restarts.
     */
    private boolean refreshSpinning;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Whether the refresh action stays in the options menu; set true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * serviceBinding marks a bind in flight so onStart doesn't bind twice; onStop unbinds if
     * either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Copy of the title text last set, read by refreshPlayerUi and the receiver to tell a real
     * title from the no_track text, and saved across restarts.
     */
    private String statusText;
    /**
     * Switches for the per-track context actions; each is checked both when the menu is built and
     * again when an item is picked.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Phase of the paused-state blink, flipped on every statusBlinker tick.
     */
    private boolean statusBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; track-info results go through it before touching dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * True while the track-info dialog is meant to be shown; cleared by its OK and cancel handlers
     * and restored from saved state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the info dialog, inflated in onCreateDialog(2); the field helpers look their
     * views up inside it.
     */
    View trackInfoView;
    /**
     * Item whose info is being looked up; set before showDialog(3) and saved as a parcelable,
     * which onCreate treats as a lookup in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled from the progress dialog and in onDestroy.
     */
    LoaderTask infoTask;
    /**
     * Uri compared in hasNewInfoHtml; a live stream whose uri equals it gets no network lookup.
     * Kept across restarts under the LastBad7Html key.
     */
    volatile String lastBadInfoHtml;

    LinearLayoutManager layoutManager;
    /**
     * Index handed to AppLabels.getLabel when share text has no track details to use.
     */
    int selectedIndex = -1;
    /**
     * Track to play once service and list are ready, read from the AutoPlayTrack intent extra on a
     * fresh start only; -1 means none.
     */
    private int autoPlayTrack = -1;

    private static boolean analyticsEnabled = true;
    /**
     * Shared across instances; isParentReachable asks it with the material key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Runs once the player service binds: takes the service from the binder, redraws the bar, then
     * reconciles the two playlists and any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // Later steps check audioService for null before use, since the reference read here
            // can be empty.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Drawn before playlist reconciliation, so it reflects whatever list the service
            // already holds.
            refreshPlayerUi();

            // A paused service on this list resumes the blinking time label, the same effect as
            // the Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (statusBlinker != null)
                    statusBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this list but is told not to auto-play, so
                // binding alone doesn't start sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Same playlist identity: adopt the service's instance so current index and
                    // playback state are shared, and point the adapter at it.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A track from the launch intent wins over autoPlayFirst; both are cleared so the
                // request fires once. This runs only when both playlist and service exist;
                // otherwise updateList handles the request later.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons follow the modes saved in preferences, not the service's own values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Names the shared cache file and this screen's own file before the first sync runs.
            cacheService.setGlobalCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio89250_cache.dat");
            // Starts a sync only if the playlist already exists; otherwise updateList starts it
            // once the list arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSyncTaskRef = null;
        }
    };

    /**
     * Blinks the current-time label while paused by toggling its visibility on each tick;
     * stopStatusBlink puts it back to visible.
     */
    private Blinker statusBlinker = new Blinker(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    statusBlinkOn = !statusBlinkOn;
                }
            }
        }
    );

    /**
     * Reschedules itself once a second while the service reports playing; when playback stops it
     * simply doesn't repost, so the loop ends on its own.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int currentPosition = audioService.getPosition();
            // A position of -1 means unknown: the label shows 0:00 and the bar is given -1, which
            // the progress bar clamps to its minimum.
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressTicker, 1000);
        }
    };

    /**
     * Sets a sound once write-settings is allowed: saves the request in the pending fields, asks
     * for storage write permission if it isn't held, and otherwise starts the job at once.
     */
    private void handleSoundPermission(int type, int trackIndex)
    {
        final String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};

        // The type doubles as the permission request code, so cases 1 to 3 in
        // onRequestPermissionsResult match these types.
        pendingRequestCode = type;
        pendingSoundType = trackIndex;
        // ContextCompat gives the same check on every API level; below API 23 a permission
        // declared in the manifest reads as granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial a rationale dialog comes first: OK asks again, while Cancel,
            // back or any other outcome drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // The same listener serves both dialog buttons (see showMessageDialog), so
                        // the button id decides what happens.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio89250.this, permissions, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                showMessageDialog(getString(R.string.file_save_permission_request), listener, onCancel);
            }
            else
                ActivityCompat.requestPermissions(this, permissions, pendingRequestCode);

            // Returns with the pending fields still set; the permission result callback finishes
            // the job.
            return;
        }

        // e.g. type 2 with track 4 sets track 4 as the notification sound. Any other type does
        // nothing here but still clears the pending state below.
        switch (type)
        {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * A named preferences file holding the shuffle and repeat settings, separate from
     * getPreferences, which holds list scroll and playback state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev385961.app439973.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved mode, defaulting to SEQUENTIAL. valueOf never returns null, so the fallback
     * chain only runs when no preferences object comes back; a stored name that isn't a constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to both the activity's and the service's playlists, updates the icon, saves
     * the mode and shows the optional message. Turning shuffle on reorders lists; turning it off
     * only changes the mode field and leaves the current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                // The service list is shuffled only when hasSameOrder says it differs from the
                // activity's list.
                if (playlist != null && servicePlaylist.hasSameOrder(playlist))
                    shuffle = false;
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears and
                // before getShuffleMode is next read.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as getShuffleMode, defaulting to OFF; the fallback chain runs only without a
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Repeat reaches the service through its setter and the activity's list through its field; no
     * reordering is involved, unlike shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to a readable name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: "+ type);
        }
    }

    /**
     * Keeps exactly one of play and pause visible when both views exist. Pause shows only if
     * playing is true and the service is on this screen's list, so playback of another list shows
     * the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks the view up on first use and caches it; a missing view is ignored. setCurrentTime
     * follows the same pattern.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Records the text in statusText even when the view is missing, so later checks and saved
     * state still see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none was given: derive one from the toolbar theme's primary colour, or
     * keep the current activeColor if the theme attribute is absent. inactiveColor starts equal to
     * activeColor and becomes the theme's secondary colour when the theme exists. onCreate passes
     * -1; onToolbarSwatchReady later passes the accent.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
                activeColor = color;
            }
        }
        else
            activeColor = color;

        inactiveColor = activeColor;

        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);

        // Play, pause, title, times, previous and next use activeColor; the shuffle and repeat
        // indicators start in inactiveColor until their update methods recolour them.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Redraws the player bar from the service. The seek bar is looked up afresh on each call, and
     * its absence aborts everything, since onStop clears the field.
     */
    private void refreshPlayerUi()
    {
        String timeString = null;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Not bound, or the service plays another list: reset the bar to an idle no-track state,
        // stop any blink and refresh the rows.
        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopStatusBlink();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }
        seekBar.setEnabled(true);

        int currentPosition = 0;
        if (audioService.hasTrack())
        {
            // The bar's maximum is the service's duration, so progress values are positions on the
            // same scale as getPosition.
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when nothing real is shown yet. playTrack clears
            // titleView to force this branch, so a manual track change picks up the new title.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            currentPosition = audioService.getPosition();
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                timeString = TimeFormatter.format(currentPosition);
            }
            else
            {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTime(timeString);

            int totalTime = audioService.getDuration();
            if (totalTime != -1)
                timeString = TimeFormatter.format(totalTime);
            else
                timeString = "0:00";
            setTotalTime(timeString);

            // Starts the once-a-second progress loop.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressTicker, 1000);
        }
        else
            seekBar.setProgress(0);

        // A fresh listener on every call. User drags seek the service only when it plays this
        // list, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Puts the label back to visible so the blinker doesn't leave it hidden mid-phase; does
     * nothing before the view has been looked up.
     */
    private void stopStatusBlink()
    {
        if (statusBlinker != null && currentTimeView != null)
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the cache sync once this start has both the list and the cache service.
     */
    private void startCacheSync()
    {
        // The list arrives through updateList and the cache through cacheConnection in either
        // order, so both call this and the second one starts the task.
        if (cacheSyncTask == null && playlist != null && cacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its worker thread through this reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The test most UI paths use to decide whether service state belongs to this screen; false
     * whenever either side is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps a cache entry's file name to a path through the cache service and checks that the file
     * exists; a null or empty name or an unbound service gives false.
     */
    private boolean isCachedFilePresent(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Hands a newly loaded list to the player while keeping its place. If the service holds a
     * different playlist it is left alone; otherwise the service's current track is found in the
     * new list and made current, the service's playback state is copied onto it, and the new list
     * replaces the service's.
     */
    private void updateServicePlaylist(Playlist appPlaylist)
    {
        if (audioService == null || appPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();
            // Compares against the playlist field; both receivers assign the new list to that
            // field before calling, so it is the same object as appPlaylist.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(appPlaylist))
                    return;

                // The service list's index is trusted only if its item is the one the service
                // reports as current; otherwise the new list is searched by item, then by uri.
                // e.g. service index 3 with its current item sitting at index 5 of the new list
                // gives 5.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        currentIndex = appPlaylist.indexOf(currentItem);
                        if (currentIndex == -1)
                            currentIndex = appPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        currentIndex = -1;
                }
                // An index of -1 or out of range leaves the new list's current index as it was.
                if (appPlaylist.isValidIndex(currentIndex))
                    appPlaylist.setCurrentIndex(currentIndex);
            }

            appPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Also reached when the service had no list at all, which simply installs the new one.
        audioService.setPlaylist(appPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Attaches one click listener to both OK and Cancel, so that listener must switch on the
     * button id; back or outside taps go to the cancel listener.
     */
    private void showMessageDialog(final String message, DialogInterface.OnClickListener positiveAction, DialogInterface.OnCancelListener cancelAction)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveAction).setNegativeButton(android.R.string.cancel, positiveAction).setOnCancelListener(cancelAction).create().show();
    }

    /**
     * Explains the need, then opens the system screen for this package's write-settings permission
     * with request code 50; onActivityResult resumes the pending request from there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingSoundType = trackIndex;

        DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev385961.app439973"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showMessageDialog(getString(R.string.write_settings_permission_request), positiveAction, onCancel);
    }

    /**
     * Before API 23 the permission is granted at install time, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * True for any non-null url other than the one recorded in lastBadInfoHtml; a null url gives
     * false.
     */
    private boolean hasNewInfoHtml(String url)
    {
        boolean result = false;

        if (url != null && !url.equals(lastBadInfoHtml))
            result = true;

        return result;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item isn't a live stream and, for ringtones, that a phone radio exists. Each failure shows a
     * toast and stops; success hands item, folder and type to SetRingtoneService.
     */
    private void startSetRingtone(int trackIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds pass on
                // devices without a phone.
                if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService == null)
                return;

            // The service is given this screen's list before every play, so play here switches it
            // away from any other list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Starts at the list's current index, or 0 without a list.
            intent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio89250");

            return;
        }

        if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

            return;
        }

        if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            return;
        }

        // Previous and next go to the service while it plays this list; otherwise only the local
        // cursor moves and rows refresh, so the next play starts from the new position.
        if (viewId == R.id.prev)
        {
            boolean isPlaying = isPlayingCurrentPlaylist();
            if (isPlaying)
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        if (viewId == R.id.next)
        {
            boolean isPlaying = isPlayingCurrentPlaylist();

            if (isPlaying)
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        // Toggles between the two shuffle modes with a toast for each.
        if (viewId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode oldMode = getShuffleMode();
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            return;
        }

        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
        if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode oldMode = getRepeatMode();
            switch (oldMode)
            {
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

    /**
     * Shuffle off resets the drawable and uses the inactive colour; shuffle on keeps the drawable
     * and switches to the active colour. Modes not listed fall to the default branch.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        int color = inactiveColor;
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;
            }

            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ by colour; ONE_TRACK uses the
     * repeat-one drawable. The SRC_IN filter at the end sets the final colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        int color;
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (mode)
            {
                default:
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(primaryColor);
                    color = activeColor;
                    break;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the options menu each time it is created; share and refresh are kept or removed by
     * the screen's flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept for expandable lists; if a spin was requested before the menu
        // existed, it starts now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            // With the field null, startRefreshSpinner only records a request instead of expanding
            // an item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Scrolls to the service's current index only if the service plays this list and
                // has an item.
                if (isPlayingCurrentPlaylist() && audioService.getCurrentItem() != null)
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Scroll position and state are saved before the list is rebuilt by expansion.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio89250");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text plus the uri of a remote item; without a
            // service track it describes the list's current item, and as a last resort uses the
            // app label. e.g. now playing Song from a remote uri gives the listening_to text for
            // Song, a space, then the uri.
            case R.id.share:
                String listeningToText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String sharedTitle = audioService.getNowPlayingText();
                    if (sharedTitle != null && sharedTitle.length() > 0 && !sharedTitle.equals(getString(R.string.no_track)))
                        listeningToText = getString(R.string.listening_to, sharedTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (listeningToText.length() > 0)
                            listeningToText += " ";
                        listeningToText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    listeningToText = describeItem(playlist.getCurrentItem());

                if (listeningToText.length() == 0)
                    listeningToText = getString(R.string.listening_to, AppLabels.getLabel(this, selectedIndex));
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                startActivity(sharingIntent);
                handled = true;
                break;

            // The two shuffle items leave handled false, so the result returned comes from super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            boolean parentHandled = super.onOptionsItemSelected(item);
            return parentHandled;
        }

        return true;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh action view to show progress; if the item isn't created yet, records the
     * request in refreshSpinning instead.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Collapses the action view if present and drops any recorded request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Shows the current list, restores the saved scroll, starts cache sync, then plays any pending
     * auto-play track. Auto-play proceeds only when isStopped() is true, or isPaused() is true for
     * a different list.
     */
    private void updateList()
    {
        if (trackList == null)
            return;

        // The adapter is created once; later calls only swap its playlist.
        if (trackList.getAdapter() == null)
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio89250));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Row saved by savePlaybackState; 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        startCacheSync();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // autoPlayTrack is cleared whether or not it played, so the request can't fire twice.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (!autoPlayFirst)
            return;
        else
        {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                playTrack(0);
        }

        autoPlayFirst = false;
    }

    /**
     * Stores the first fully visible row (0 if none is fully visible), plus the list's playback
     * state name and current index, in this activity's own preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == -1)
            firstVisibleIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleIndex);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Builds title (artist, album, year) from whichever parts exist, appends the uri for remote
     * items and wraps it in listening_to. Without a title the uri alone is used; with neither the
     * result is empty. e.g. title Song, artist A, no album, year 1999 gives Song (A, 1999).
     */
    private String describeItem(AudioItem item)
    {
        String listeningToText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += (", " + year);
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += (", " + year);
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (item.isRemote())
                    title += (title.length() > 0 ? " " : "") + item.uri;

                listeningToText = title;
            }
            else
            {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0)
                    listeningToText = item.uri;
            }
        }

        return listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
    }

    /**
     * Left empty and without calling super, so the parent's version doesn't run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Asks the playlist manager service to build the list from resource arrays. A list built from
     * the expander with only name, source, modes and owner set becomes the manager's current
     * playlist first; the result comes back as PLAYLIST_EXPANDED and is saved afterwards.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio89250_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio89250/playlist_439973_385961_89250";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio89250_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID", R.array.Audio89250_track_files);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio89250_track_titles);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio89250_track_descriptions);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio89250_track_types);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio89250_playlist.json");
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON list, passing a maximum age in milliseconds; the
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.action.LOAD", null, this, Audio89250_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio89250_playlist.json");
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The list travels through the manager's static current-playlist slot, not through the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.action.SAVE", null, this, Audio89250_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio89250_playlist.json");
        Audio89250_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Makes a track current, hands the list to the service and sends a play intent for that index.
     * If the service isn't bound, the same intent is used to bind and onServiceConnected redraws
     * the bar; otherwise the bar is redrawn now.
     */
    private void playTrack(int trackIndex)
    {
        // The index is set even if playback then doesn't start for lack of an item or a service.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playerIntent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", trackIndex);
        startService(playerIntent);
        // Clearing the cached title view makes refreshPlayerUi replace the title with the new
        // track's text.
        titleView = null;

        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
            refreshPlayerUi();
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio89250_activity_title);

        // The stub is given the controls layout at runtime; NO_ID leaves the inflated root with
        // its own id.
        ViewStub musicBarStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicBarStub != null)
        {
            musicBarStub.setLayoutResource(R.layout.music_controls);
            musicBarStub.setInflatedId(View.NO_ID);

            View inflated = musicBarStub.inflate();
            if (inflated == null)
                musicBarStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton view = (ImageButton)findViewById(R.id.prev);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton)findViewById(R.id.next);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setOnClickListener(this);

        // Rows don't change the list's own size, letting RecyclerView skip re-measuring itself
        // when contents change.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // true when a track info dialog was showing or being fetched before the restart
        boolean restoringTrackInfo;
        // Restores dialog, title, spinner and pending-request state; a saved pendingItem also
        // counts as an info lookup in progress.
        if (savedState != null)
        {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadInfoHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedState.getInt("PendingRequestCode", -1);
            pendingSoundType = savedState.getInt("PendingSoundType", -1);
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // Auto-play comes from the launch intent only on a fresh start, so a recreated
            // activity with saved state doesn't replay it.
            autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is busy nothing is started here and the receiver adopts the list when
        // the manager reports it. On a fresh start the expandable flags are computed here, since
        // no saved state supplied them.
        boolean busyExpanding = Audio89250_PlaylistManager.isLoading(this);
        if (busyExpanding)
        {
            if (savedState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio89250_track_types, R.array.Audio89250_track_files);

            if (Audio89250_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio89250_track_types, R.array.Audio89250_track_files);
            if (playlistExpandable)
            {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. If track info was shown or being
                // fetched, 0 is passed instead.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo)
                    maxAgeMillis = 0;
                needRefreshAction = true;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio89250/playlist_439973_385961_89250";
                expander = expander.fromResources(this, R.array.Audio89250_track_files, R.array.Audio89250_track_titles, R.array.Audio89250_track_descriptions, R.array.Audio89250_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                updateList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 derives colours from the theme until the toolbar swatch supplies an accent.
        applyThemeColors(-1);
    }

    /**
     * Cancels any info lookup and forgets the service and item before the activity goes, and stops
     * the blinker.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        statusBlinker.stop();
        super.onDestroy();
    }

    /**
     * The item id carries the track index and the group id selects the action, as set up in
     * onCreateTrackMenu. An id of -1 is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:
            {
                // Each sound type first needs the write-settings permission; without it the system
                // screen opens and the request resumes in onActivityResult.
                if (!showRingtoneItem)
                    break;

                if (canWriteSettings())
                    handleSoundPermission(1, trackIndex);
                else
                    requestWriteSettingsPermission(1, trackIndex);
                break;
            }

            case 2:
            {
                if (!showNotificationItem)
                    break;

                if (canWriteSettings())
                    handleSoundPermission(2, trackIndex);
                else
                    requestWriteSettingsPermission(2, trackIndex);
                break;
            }

            case 3:
            {
                if (!showAlarmItem)
                    break;

                if (canWriteSettings())
                    handleSoundPermission(3, trackIndex);
                else
                    requestWriteSettingsPermission(3, trackIndex);
                break;
            }

            // Shares the chosen track's description, falling back to the app label when the item
            // yields no text.
            case 4:
            {
                if (!showShareItem)
                    break;

                String s = "";
                Intent sharingIntent = null;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        s = describeItem(audioItem);
                        if (s.length() == 0)
                            s = getString(R.string.listening_to, AppLabels.getLabel(this, selectedIndex));
                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, s);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (sharingIntent != null)
                    startActivity(sharingIntent);
                break;
            }

            // Track info: remembers the item and opens the progress dialog, whose onPrepareDialog
            // starts the lookup.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            // Pause here and stop below act only when the chosen row is the service's current
            // track of this list.
            case 16:
            {
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex))
                    break;

                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;
            }

            case 17:
            {
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex))
                    break;

                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;
            }

            // Resets a track's resume point: the current track also seeks to 0, while other tracks
            // need the cache service to clear their saved position. Rows refresh only if something
            // was reset.
            case 18:
            {
                if (audioService == null || playlist == null)
                    break;

                boolean reset = false;
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (isCurrentPlaylist)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setSavedPosition(playlist.getUrl(trackIndex), 0);
                    reset = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setSavedPosition(playlist.getUrl(trackIndex), 0);
                    reset = true;
                }

                if (!reset)
                    break;

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                break;
            }

            // Download then play: a play intent for this track, carrying the playlist id, manager
            // prefix, title and a PendingIntent that reloads this list, is wrapped in a
            // PendingIntent handed to the cache service with autoplay set.
            case 11:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                    break;

                // Fresh request codes keep each PendingIntent distinct, since equal intents with
                // the same request code share one token.
                int autoplayRequestCode = IdGenerator.next();
                Playlist playlist = this.playlist;
                String trackTitle = audioItem.title;

                Intent playIntent = new Intent("com.mivorio.dev385961.app439973.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
                if (playlist != null)
                    playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_ID", playlist.id);
                playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_MANAGER_PREFIX", Audio89250_PlaylistManager.getPreferencesName());
                if (trackTitle != null && !trackTitle.isEmpty())
                    playIntent.putExtra("com.mivorio.dev385961.app439973.extra.TITLE", trackTitle);

                Intent loadPlaylistIntent = Audio89250_PlaylistManager.createLoadIntent(this, "Audio89250_playlist.json");
                playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
                if (autoplayIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // Uses the bound cache service directly; otherwise the same request goes out as a
                // started-service intent.
                if (cacheService != null)
                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio89250");
                break;
            }

            // Plain download without autoplay; items that aren't cacheable or are live streams are
            // skipped.
            case 12:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                    break;

                if (cacheService != null)
                    cacheService.download(audioItem.uri);
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }

            // Deletes the cached copy, through the bound service or else by intent.
            case 19:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    break;

                if (cacheService != null)
                    cacheService.delete(audioItem.uri);
                else
                {
                    Intent deleteIntent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
            {
                if (playlist == null || cacheService == null)
                    break;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    break;

                cacheService.cancelDownload(audioItem.uri);
                break;
            }

            // Both groups play the chosen track and log the event.
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio89250");
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative indexes are ignored; any other index goes straight to playTrack.
     */
    @Override
    public final void onTrackClick(final int trackIndex)
    {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio89250");
    }

    /**
     * The group id selects the action and the item id carries the track index, which
     * onContextItemSelected decodes. Ringtone also needs a phone radio, and the info entry appears
     * only when the row has an item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (showRingtoneItem && hasPhoneService())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

        if (showNotificationItem)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

        if (showAlarmItem)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

        if (showShareItem)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio89250_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Code 50 is the return from the write-settings screen; if the permission now holds, the saved
     * request is replayed through handleSoundPermission, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                    handleSoundPermission(pendingRequestCode, pendingSoundType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes, and pendingSoundType carries the
     * track index. Pending state is cleared after any result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Takes a lookup result and posts the work to the main thread, since it touches dialogs:
     * closes the progress dialog, fills the info fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String shoutcastStr = "";
                    String shoutcastNl = System.getProperty("line.separator");

                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcastStr = "";
                    }
                    else
                    {
                        // With a song title, the stream title is the item title, a blank line,
                        // then the song; e.g. Radio and Tune give Radio, an empty line, Tune.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + shoutcastNl + shoutcastNl + shoutcastInfo.getSongTitle() : item.title;
                        // A nonzero status reads as online; listener counts, peak, maximum and
                        // bitrate follow on separate lines.
                        shoutcastStr = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastStr += shoutcastNl + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        shoutcastStr += shoutcastNl + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        shoutcastStr += shoutcastNl + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        shoutcastStr += shoutcastNl + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastStr;
                    // Artist, album and year are blanked, so handleTrackInfoFields hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs whether the uri differs from the one recorded as bad.
                    boolean hasNewHtml = hasNewInfoHtml(item.uri);
                    Analytics.logDetail("Audio", "Show Track Info", hasNewHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The track-info helpers (Audio89250$17 and $18) call these around filling the trackInfo
     * fields, before showDialog(2): the finished lookup is dropped, the dialog's scroll goes back
     * to the top, and the looked-up item is cleared.
     */
    void hideLoadingState()
    {
        infoTask = null;
    }

    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        pendingItem = null;
    }

    /**
     * Falls back to the no-title string when the title is null or empty.
     */
    private void handleTrackInfoTitle()
    {
        TextView tvt = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tvt != null)
            tvt.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Shows heading, divider and text together when the value is non-empty, and hides all three
     * otherwise.
     */
    private void handleTrackInfoField(int headingId, int lineId, int textId, String value)
    {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        boolean hasValue = (value != null && value.length() > 0);

        if (hasValue)
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(value);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
    }

    private void handleTrackInfoFields()
    {
        handleTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        handleTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        handleTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        handleTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        handleTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    /**
     * Dialog 2 is the track-info dialog and 3 the progress dialog shown during a lookup. Both use
     * the managed-dialog API (showDialog, removeDialog), so onPrepareDialog fills them on each
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Cleared on close so saved state and onPrepareDialog treat the dialog as
                        // closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog aborts the lookup and forgets the item;
                        // removeDialog discards the managed instance so the next show creates a
                        // new one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2)
        {
            // Fills the info dialog only while it is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            handleTrackInfoTitle();
            handleTrackInfoFields();

            // Scroll restoration is posted so it runs after layout, and is attempted only when
            // there is a description.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0 && trackInfoView.findViewById(R.id.description_text) != null)
            {
                final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (sv != null)
                    sv.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            sv.scrollTo(0, trackInfoScrollY);
                        }
                    });
            }
        }
        else if (dialogId == 3)
        {
            // Preparing dialog 3 starts the lookup for pendingItem; the kind of item picks the
            // loader.
            final AudioItem item = pendingItem;

            if (item == null)
            {
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio89250$19(this));
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // Live streams get a network fetch unless their uri is the recorded bad one, in which
            // case the dialog opens with empty stream info.
            if (item.type.isLiveStream())
            {
                if (hasNewInfoHtml(item.uri))
                {
                    pendingItem = item;
                    Downloader loader = new Downloader(new Audio89250$16(this, item));
                    infoTask = loader;
                    loader.execute(new String[] { item.uri });
                }
                else
                    showTrackInfo(item, ShoutcastInfo.empty());

                return;
            }

            pendingItem = item;
            Audio89250$17 onLoaded = new Audio89250$17(this, item);

            if (item.isAsset())
            {
                AssetInfoTask assetInfoTask = new AssetInfoTask(onLoaded);
                infoTask = assetInfoTask;
                try
                {
                    String assetUrl = item.uri;
                    String parentPath = playlist != null ? playlist.folder : null;
                    // Asset paths are relative to the playlist folder when one is set: folder
                    // Audio and uri a.mp3 open Audio/a.mp3.
                    if (parentPath != null && !"".equals(parentPath))
                        assetUrl = parentPath + "/" + assetUrl;
                    assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetUrl) });
                }
                catch (IOException ex)
                {
                    // On failure the lookup state is cleared before the error path is posted.
                    ex.printStackTrace();
                    infoTask = null;
                    pendingItem = null;

                    if (uiHandler != null)
                    {
                        uiHandler.post(new Audio89250$18(this, item));
                    }
                }

                return;
            }

            // Any other item is treated as a file path and read by FileInfoTask.
            FileInfoTask fileInfoTask = new FileInfoTask(onLoaded);
            infoTask = fileInfoTask;
            fileInfoTask.execute(new String[] { item.uri });
        }
    }

    /**
     * Reconciles cache records with files on disk for each track, and marks the current track's
     * cache state from the player. Returns whether anything changed so the main thread can refresh
     * rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio89250 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // The list and player are read once from the worker thread; later changes on the UI
            // thread aren't seen by this run.
            final Playlist list = activity.playlist;
            final AudioService player = activity.audioService;
            if (list != null && activity.cacheService != null)
            {
                // Network availability only gates restarting queued downloads.
                final boolean canDownload = NetworkState.isAvailable();
                if (player != null)
                {
                    final boolean isCurrentPlaylist = list.isSamePlaylist(player.getPlaylist());
                    // When the player is on another list, AudioItem.empty() is used as the current
                    // item.
                    final AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();

                    final int trackCount = list.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item == null)
                            continue;

                        final String trackUrl = item.uri;
                        final boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (activity.cacheService.contains(trackUrl))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(trackUrl);

                            // A local item stays kept only while its file still exists. Otherwise
                            // it is marked as not kept.
                            if (cacheItem.cached)
                            {
                                if (!activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.cacheService.setCached(trackUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.cacheService.setCached(trackUrl, true);
                                else
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued tracks are downloaded when the network is up; a track marked
                            // playing or streaming that the player isn't on is set to STOPPED.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                activity.cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The player's current track gets STREAMING, PLAYING or PAUSED; any other
                        // player state leaves it untouched and doesn't count as a change.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            if (player.isPlaying())
                            {
                                if (player.isStreaming())
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                            }
                            else if (player.isPaused())
                                activity.cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run.
                    final int trackCount = list.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item == null)
                            continue;

                        String trackUrl = item.uri;
                        if (!activity.cacheService.contains(trackUrl))
                            continue;

                        CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                        if (cacheItem.cached)
                        {
                            if (activity.isCachedFilePresent(cacheItem.fileName))
                                continue;
                            activity.cacheService.setCached(trackUrl, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            if (activity.isCachedFilePresent(cacheItem.fileName))
                                activity.cacheService.setCached(trackUrl, true);
                            else
                                activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                        }

                        changed = true;
                    }
                }
            }

            // Boxed so the untyped AsyncTask can return it as an Object to onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; refreshes rows only when the run changed something and wasn't
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when getSystemService returns no telephony manager, false when the device reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    /**
     * Saves scroll and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Saves the track-info, title, refresh and pending-request state that onCreate reads back; the
     * dialog's scroll is read only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        String stateString;

        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingSoundType", pendingSoundType);

        stateString = statusText;
        outState.putString("StatusText", stateString);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action creates the service if needed without a play command.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev385961.app439973.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound for the whole start, so the track menu's cache actions reach it
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        final String serviceActions[] =
        {
            "com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED",
            "com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED",
            "com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED",
            "com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED",
            "com.mivorio.dev385961.app439973.broadcast.ERROR"
        };

        // Each receiver is registered only if absent; onStop unregisters and nulls them, so each
        // start registers them once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(serviceActions[0]);
            for (int i = 1; i < serviceActions.length; i++)
                filter.addAction(serviceActions[i]);
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            final String ringtoneReceiverActions[] =
            {
                "com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET",
                "com.mivorio.dev385961.app439973.SetRingtoneService.ERROR"
            };

            IntentFilter filter = new IntentFilter(ringtoneReceiverActions[0]);
            filter.addAction(ringtoneReceiverActions[1]);
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            final String playlistReceiverActions[] =
            {
                "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.ERROR"
            };

            IntentFilter filter = new IntentFilter(playlistReceiverActions[0]);
            for (int i = 1; i < playlistReceiverActions.length; i++)
                filter.addAction(playlistReceiverActions[i]);
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Draws the bar right away; it redraws again when the service connects.
        refreshPlayerUi();
    }

    /**
     * When the list is expandable, rereads the manager's status: EXPANDED expands again, SAVED
     * reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus playlistStatus = Audio89250_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the list unless the manager is in the middle of saving or expanding.
        if (playlistExpandable && !Audio89250_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds the cache unconditionally, pairing with the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clears cached views so the next refreshPlayerUi and setTrackTitle look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * A primary colour of -1 leaves the controls background alone; the accent, which may also be
     * -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev385961.app439973.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Updates the player bar from service broadcasts; every action is ignored while the service
     * plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String s;

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED".equals(action))
            {
                s = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.STATE");
                intent.getIntExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title with reset time, Stopped blanks a real title,
                // Playing redraws everything and Paused starts the blink. Rows refresh after every
                // state change.
                switch (AudioService.PlaybackState.valueOf(s))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // A stopped service blanks a real title but leaves the no_track text in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Playing:
                    {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null)
                            statusBlinker.start();
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only while the seek bar is known.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev385961.app439973.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text means no track; while stopped, new text blanks a real title, matching
                // the Stopped case.
                s = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0)
                    s = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    s = "";
                setTrackTitle(s);
            }
            else if ("com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev385961.app439973.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text.
                s = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.ERROR_MESSAGE");
                if (s != null)
                    setTrackTitle(s);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The cache was loaded from its file, so a sync that ran on the empty map runs again.
            if (cacheSyncTask != null)
            {
                // Cancelling and clearing the field is what lets startCacheSync create a new task.
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }
            startCacheSync();
        }
    }

    /**
     * Adopts lists produced by the playlist manager: LOADED and EXPANDED both take the manager's
     * current list, reapply the saved modes, sync the service and redraw. NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field changes: the service counts as on this list if
                // it has no list or the same one.
                boolean isCurrentPlaylist = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        isCurrentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio89250_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();

                    if (isCurrentPlaylist)
                    {
                        // Gives the service this instance when it had no list or the same one
                        // before the swap.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // Resumes the blink for a paused service on this list.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (statusBlinker != null)
                                statusBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylist2 = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        isCurrentPlaylist2 = true;
                }

                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist savedPlaylist2 = Audio89250_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist2 != null)
                {
                    playlist = savedPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;

                    updateServicePlaylist(playlist);
                    updateList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist2)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion is over whether or not a list came back, so the spinner stops either
                // way.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev385961.app439973.Audio89250.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusStr = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws for a status name that isn't a PlaylistStatus constant.
                    final PlaylistStatus pls = PlaylistStatus.valueOf(statusStr);
                    switch (pls)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion error stops the spinner; load and save errors leave
                        // the screen as it is.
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
}
