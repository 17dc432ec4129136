/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloads. On creation the list is either
 * built at once from resource arrays or requested from Audio55833_PlaylistManager, which answers
 * by local broadcast; PlaylistManagerReceiver then swaps in the new Playlist and hands it to the
 * audio service. onStart binds both services and registers four local receivers, and onStop undoes
 * each of these in turn, so the two methods must stay paired. Broadcasts from the audio service
 * update the seek bar, title, play/pause buttons and a blinking elapsed time, but only while the
 * service plays this activity's list. A CacheSyncTask runs in the background to match cache
 * entries against files on disk and against the current playback state. Shuffle and repeat modes
 * live in a named preferences file, and the list scroll position lives in the activity's own
 * preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player control buttons and as both the row click listener
 * and the row context-menu listener of PlaylistAdapter. refreshPlaylistView passes this instance
 * three times when it builds the adapter.
 */
public class Audio55833
        extends MivorioActivity 
        implements View.OnClickListener,
                PlaylistAdapter.TrackClickListener,
                PlaylistAdapter.TrackMenuListener {
    @Override
    protected String getActivityTitleForAnalytics() {
        // The base activity reports this title, and several handlers read it again just before
        // they track a play or refresh event.
        return getString(R.string.Audio55833_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static boolean enabled = true;

    /**
     * One ParentChecker is shared by every instance. The static initializer creates it once per
     * class load, and isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker navigationHelper;

    static {
        navigationHelper = new MivorioActivity.ParentChecker();
    }

    /**
     * Returning false here means the toolbar and control colours come from onToolbarSwatchReady
     * and applyThemeColors in this class.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate. onStart and onStop then use it to register and unregister the four
     * receivers, so it must be set before the first onStart, which the activity lifecycle ensures.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Receives playback broadcasts from the audio service. Every broadcast is dropped while the
     * service is unbound, the list is missing, or the service is playing a different list, so
     * another list's progress never reaches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // For a state change, each state leaves the play/pause buttons and the time blink in a
            // known condition, and the list is then redrawn so that row indicators follow the new
            // state.
            if ("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev385961.app439973.extra.STATE");
                intent.getIntExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                RecyclerView.Adapter adapter;

                switch (state) {
                    case Stopped:
                        // Stopped resets the seek bar and the elapsed time to zero. The title is
                        // blanked only when it does not already show the no-track text, so "no
                        // track" stays on screen while any other text is cleared.
                        hideSeekPosition();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the service's now-playing text at once and zeroes
                        // progress. The real duration and position arrive later, through
                        // updatePlayerUi when the Playing state comes in.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing refreshes the whole player area. That refresh also sets the seek
                        // bar maximum from the duration and schedules the one-second progress
                        // updater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the elapsed time blink. Each of the other states calls
                        // stopTimeBlink, which ends the blinking and leaves the time visible.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // recyclerView is set in onCreate before any receiver is registered in onStart, so
                // it is not null here.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition = 0;
                // seekBar is cleared in onStop and found again by updatePlayerUi or
                // hideSeekPosition, so a position broadcast that arrives before that is ignored.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev385961.app439973.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev385961.app439973.extra.NOW_PLAYING_TEXT");
                // A null or empty text turns into the no-track string, so the title area is never
                // blank because the service sent nothing.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    //
                    // Don't show now playing text when the player is stopped
                    // if we're already showing a stopped status message.
                    //
                    if ((audioService != null) &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped)
                    {
                        // statusText holds whatever setTrackTitle last wrote. For example, if the
                        // service is stopped and the title shows an error message, the new text
                        // becomes "" and the title is cleared.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev385961.app439973.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.mivorio.dev385961.app439973.extra.ERROR_MESSAGE");
                if (message != null) {
                    // An error message replaces the title and, through setTrackTitle, also goes
                    // into statusText, so it is saved with the instance state and shown again
                    // after recreation.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Listens for the cache service's LOADED broadcast. startCacheSync starts nothing while
     * cacheTask is set, so the running task has to be cancelled and cleared first for a new sync
     * to begin.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache was loaded from its file, so a sync that ran on the empty map runs again.
            if (cacheTask != null) {
                cacheTask.cancel(true);
                cacheTask = null;
            }
            startCacheSync();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev385961.app439973.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from the playlist manager service. For LOADED and EXPANDED the new list is
     * read from the manager's static holder, Audio55833_PlaylistManager.getCurrentPlaylist, not
     * from intent extras.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison is against the list
                // shown until now. It is also true when the service has no list yet, and it is
                // false while the service is unbound.
                boolean loadingCurrentPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Both modes are read from preferences before the swap and written onto the
                // received list, so the user's saved shuffle and repeat choice overrides whatever
                // the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist receivedPlaylist = Audio55833_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateReceivedPlaylist runs after playlist already points to the received
                    // list, so its comparisons are between the service's list and the new one.
                    updateReceivedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written straight back through the manager. The EXPANDED
                    // branch skips this step because expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();

                    if (loadingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The player area is refreshed after the service has the new list. A paused
                    // service then gets its elapsed-time blink restarted, so the pause stays
                    // visible after a reload.
                    updatePlayerUi();
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the resource arrays.
                // expandPlaylist also shows the refresh spinner, which the EXPANDED or
                // ERROR_EXPANDING broadcast later hides.
                expandPlaylist();
            }
            else if ("com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a loaded list, again taken before playlist is reassigned.
                boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist receivedPlaylist = Audio55833_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateReceivedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the holder returned no list, so a failed
                // expansion does not leave it turning.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                // This local variable shadows the statusText field, so an error status here never
                // changes the title text.
                String statusText =
                        intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs action, because only the expansion shows the spinner.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * True when the track types need the manager to expand them. onCreate uses it to choose
     * between a manager load and a direct build from resources, and onRestart and onStop use it to
     * decide whether to reload or save.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    /**
     * Ids passed to showDialog. onCreateDialog builds each managed dialog once, and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Index passed to AppLabels.getLabel when a share has no track text. It starts at -1 and
     * nothing in this class changes it.
     */
    int shareIndex = -1;
    /**
     * Content and scroll offset of the track info dialog. onSaveInstanceState stores these fields
     * and onCreate restores them, so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is open. onPrepareDialog fills the dialog's views only when it is
     * set, and the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable so that a recreated
     * activity reopens the progress dialog, and onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    LoaderTask infoTask;
    /**
     * A URI that isNewTrackInfoHtml treats as rejected. volatile makes a write from any thread
     * visible to the main-thread check, and the value is kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned
     * there. From API 23 the system setting is checked at each call.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////
    // Implementation of PlaylistAdapter.TrackClickListener

    @Override
    public final void onTrackClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, is
        // ignored and starts nothing.
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName         = getEventName();
        String activityTitle     = getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio55833");
    }

    ////////////////////////////////////////////////////////////////////
    // Implementation of PlaylistAdapter.TrackMenuListener

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If this device doesn't have telephony capability,
            // don't show the "Set as ringtone" option.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // MivorioActivity plumbing

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The base activity asks whether its parent can be reached, and the answer comes from the
        // shared checker with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the parent class names that the base activity asks for, read from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int accentColor) {
        // -1 means the swatch gave no header colour. Then only the theme colours are applied, and
        // the control strip keeps its current background.
        if (headerColor != -1) {
            toolbarColor = headerColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The accent colour is passed on as is, and applyThemeColors treats -1 as "derive from the
        // toolbar theme".
        applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls ViewStub, the recycler and the
        // contentAdLayout that onCreate looks up. The recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Always returns "audio_event". The constant is lower-cased at every call.
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // A named file shared by every component that opens the same name. It holds REPEAT_MODE
        // and PLAYLIST_MODE, which is separate from getPreferences, which keeps the list position
        // in a file tied to this activity class.
        return getSharedPreferences(
                "com.mivorio.dev385961.app439973.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, the list's playback state and its current track.
     * refreshPlaylistView later reads "listIndex" to scroll back, and requestRefresh and onPause
     * call this method. Nothing is stored before the layout manager exists.
     */
    private void savePlaylistState() {
        int firstVisible;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, the result is NO_POSITION (-1), which becomes 0 so
            // that the restored scroll starts at the top.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before onPause
                    // returns or the refresh starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Example: title "Song", artist "Ann" and year "1999" give "Song (Ann, 1999)"; with only the
     * album "Live" it gives "Song (Live)". Items that show their URL get it appended after a
     * space. Without a title, only the URL is used. The result is wrapped in listening_to; an
     * empty text stays empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // A remote item also shares its URI. For example, a title "Live Set" on a remote
                // URI gives "Live Set " followed by the URI, all inside listening_to.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Remembers the sound type and track in fields, because the permission result returns only the
     * request code. The type (1 ringtone, 2 notification, 3 alarm) doubles as that request code,
     * so onRequestPermissionsResult can map it back. For example, an alarm request for track 5
     * sends code 3 and stores index 5.
     */
    private void requestStorageAndSet(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the explanation dialog comes first. OK then
            // requests the permission with the stored code, and Cancel, any other button or
            // dismissing the dialog clears both fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio55833.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestIndex = -1;
                        }
                    }
                );

                // Returns with the fields still set, so the dialog or the permission callback can
                // finish the request.
                return;
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
                return;
            }
        }

        // The permission is already granted, so the action runs now. Any value other than 1, 2 or
        // 3 does nothing, and both fields are cleared afterwards.
        switch (ringtoneType) {
            case 1: // ringtone
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // notification sound
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
            case 3: // alarm sound
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. The result code is
        // ignored and canWriteSettings checks the setting itself. If it is now granted and a
        // request is pending, the flow goes on to the storage step; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) &&
                        (permissionRequestIndex != -1))
                {
                    requestStorageAndSet(permissionRequestCode, permissionRequestIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 come from requestStorageAndSet. An empty grantResults, which happens when
        // the request is interrupted, counts as denied.
        switch (requestCode) {
            case 1: // ringtone
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification sound
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm sound
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both fields are cleared after every result, including codes passed to super, so a later
        // request always starts from -1.
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which. A back press or a tap
     * outside reaches only cancelListener, so callers must clear their state in both places.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the pending type and track, then after confirmation opens the system write-settings
     * screen for this package with request code 50. The flow resumes in onActivityResult.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev385961.app439973"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRequestIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestIndex = -1;
                }
            }
        );
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony. When the system
     * service is unavailable, the result is true. This test hides the ringtone menu entry and
     * blocks TYPE_RINGTONE in setAsRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator;
        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF uses the plain repeat icon in the accent colour. ONE_TRACK switches to the
            // repeat-one icon, and ALL_TRACKS uses the plain icon. Both of these end up tinted
            // with defaultColor, so the active modes share one tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(
                                this,
                                R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator;
        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only changes the tint and keeps the current icon. SEQUENTIAL and any other
            // value reset the icon and tint it with the accent colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while this activity's list is the one playing. Exactly
        // one of the two buttons is visible after each call. Both buttons are looked up lazily and
        // cached in fields.
        boolean shouldShowPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlayerUi() {
        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or with the service on another list, the player area returns to
            // idle: seek disabled, both times at 0:00, the no-track title, no blink, and rows
            // redrawn.
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                String text;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing, or the no-track text, is shown, so
                    // a status or error message set by a broadcast stays until another broadcast
                    // replaces it.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    // -1 means the position is unknown and shows as 0:00. The duration below uses
                    // the same rule.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTime(text);

                    // progressUpdater reposts itself every 1000 ms for as long as the service
                    // reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. Only a drag by the user seeks, and
                // only while the service plays this list. The time label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(
                            SeekBar seek, int progress, boolean fromUser)
                        {
                            if (fromUser && (audioService != null)) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seek) {
                        }

                        public void onStopTrackingTouch(SeekBar seek) {
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pending sound type and track for the permission flow. Both are -1 when nothing is
     * pending, and both are saved in the instance state so a flow interrupted by recreation can
     * finish.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;

    /**
     * Track to play on a fresh start, taken from the "AutoPlayTrack" extra. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a list and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * The last text given to setTrackTitle. Several methods compare it with the no-track string to
     * decide whether to overwrite the title.
     */
    private String statusText;

    private AudioService audioService;

    private AudioCacheService cacheService;

    /**
     * One Toast is reused, so quick mode toggles replace its text instead of queueing one toast
     * after another.
     */
    private Toast toast = null;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Starting tints. applyThemeColors replaces both once a swatch or theme colour is known.
     */
    private int defaultColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * A colour other than -1 becomes defaultColor. With -1 the primary colour of the toolbar theme
     * is used when that attribute resolves, and otherwise the previous defaultColor is kept. The
     * accent is then derived from the toolbar theme with defaultColor passed in. The buttons and
     * time texts get useColor, and the two mode indicators get the accent.
     */
    private void applyThemeColors(int color) {
        int useColor = defaultColor;

        if (color != -1) {
            defaultColor = color;
            useColor = defaultColor;
        }
        else {
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                useColor =
                    ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, style));
                defaultColor = useColor;
            }
        }

        accentColor = defaultColor;
        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            Context themeContext =
                    ThemeUtils.getThemedContext(this, style);
            accentColor =
                    ThemeUtils.getSecondaryColor(themeContext, defaultColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(useColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(useColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(useColor);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(useColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(useColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(useColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(useColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here: the control stub must be inflated before the buttons are looked
        // up, and the recycler must be set up before any path that calls refreshPlaylistView.
        super.onCreate(savedInstanceState);

        Intent intent;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55833_activity_title);

        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout file instead of taking
            // an id from the stub.
            playerControls.setInflatedId(View.NO_ID);
            View inflated = playerControls.inflate();
            if (inflated == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A local flag, separate from the field. It is also true when a pending info item was
        // restored, and it chooses the maximum age of the playlist load.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the one used in onSaveInstanceState. Each key restored here is
            // written there under the same name.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The saved title is shown before the audio service connects, so a restored status
                // message appears at once.
                setTrackTitle(this.statusText);
            }

            // Restored so that onCreateOptionsMenu starts the spinner if a refresh was running
            // when the activity was recreated.
            this.refreshSpinning =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionRequestIndex = savedInstanceState.getInt("PermissionRequestIndex", -1);
        }

        intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on first creation, so a rotation does not start the same
            // track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not already loading, an expandable list is loaded through it and any
        // other list is built at once from the resources. If it is loading, its broadcast will
        // deliver the list.
        if (!Audio55833_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio55833_track_types,
                    R.array.Audio55833_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 86400000 ms is 24 hours, the age used for a normal start. When track info was
                // open or pending, 0 is passed.
                long maxAgeMillis = 0;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAgeMillis = 86400000;
                }

                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // The non-expandable path needs no service, so the list and the view are ready
                // before onCreate returns. The file name must match the one used in
                // expandPlaylist.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.fileName = "Audio55833/playlist_439973_385961_55833";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio55833_track_files,
                    R.array.Audio55833_track_titles,
                    R.array.Audio55833_track_descriptions,
                    R.array.Audio55833_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here. On a restore it comes from
            // the saved state, so this block leaves it alone.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio55833_track_types,
                        R.array.Audio55833_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio55833_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation, stored in the rotation field.
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Takes the result of an info fetch. The work is posted to handler, which was created with the
     * activity on the main thread, so the dialog calls always run there. The fetch state is
     * cleared first, so a cancel arriving later has nothing to stop.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The check is by identity against the empty instance. For example, a station
                    // titled "Radio" playing "Tune" gives "Radio", two line breaks, then "Tune",
                    // plus a block of listener counts and bitrate.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String eol = System.getProperty("line.separator");

                        String title = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = title + eol + eol + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = title;
                        }

                        trackInfoShoutcast =
                            getString(
                                info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + eol + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank after this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Records whether the item's URI differed from lastBadHtml when the info was
                    // shown.
                    if (isNewTrackInfoHtml(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused. The info view is kept in
        // trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
        // position.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch and clears the pending item, so
                // onSaveInstanceState no longer stores it. If no fetch is running, only the dialog
                // closes.
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface cancelDialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // Each section (artist, album, year, stream, description) shows its heading, divider and
        // text only when its value is not empty. The title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            final View layout = trackInfoView;
            if ((layout != null) && showingTrackInfo) {
                TextView tv = (TextView) layout.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(((trackInfoTitle == null) ||
                                (trackInfoTitle.length() <= 0)
                                    ? getString(R.string.track_has_no_title)
                                    : trackInfoTitle));
                }

                View heading = layout.findViewById(R.id.artist_heading);
                View line = layout.findViewById(R.id.artist_line);
                tv = (TextView) layout.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0))
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = layout.findViewById(R.id.album_heading);
                line = layout.findViewById(R.id.album_line);
                tv = (TextView) layout.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0))
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = layout.findViewById(R.id.year_heading);
                line = layout.findViewById(R.id.year_line);
                tv = (TextView) layout.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0))
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = layout.findViewById(R.id.shoutcast_heading);
                line = layout.findViewById(R.id.shoutcast_line);
                tv = (TextView) layout.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = layout.findViewById(R.id.description_heading);
                line = layout.findViewById(R.id.description_line);
                tv = (TextView) layout.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView sv =
                                (ScrollView) layout.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the scroll runs after the dialog has been laid out.
                            // trackInfoScrollY is 0 for a new dialog and holds the saved offset
                            // after recreation.
                            sv.post(
                                    new Runnable() {
                                        @Override
                                        public  void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A local copy handed to the helpers, because the field may be cleared by a cancel
            // or by showTrackInfo while the fetch runs.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Runs each time the progress dialog is shown, including after recreation with a
                // restored pendingItem, so the fetch always restarts. A live stream whose URI is
                // null or equals lastBadHtml gets empty info at once without a download.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        infoTask = new Downloader(new Audio55833$16(this, pendingItem));
                        ((Downloader) infoTask).execute(pendingItem.uri);
                    }
                    else {
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingItem = pendingItem;
                    Audio55833$17 listener = new Audio55833$17(this, pendingItem);

                    if (pendingItem.isAsset()) {
                        infoTask = new AssetInfoTask(listener);
                        
                        try {
                            String path = pendingItem.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and URI "a.mp3" open "music/a.mp3", and an empty or null
                            // folder leaves the URI unchanged.
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            ((AssetInfoTask) infoTask)
                                .execute(
                                    getAssets().openFd(path));
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened drops the request; the info dialog
                            // shows only the item's title and description.
                            ex.printStackTrace();
                            infoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio55833$18(this, pendingItem));
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are read from their URI
                        // by FileInfoTask.
                        infoTask = new FileInfoTask(listener);
                        ((FileInfoTask) infoTask).execute(pendingItem.uri);
                    }
                }
            }
            else {
                // With no pending item, for example after a restore without one, the progress
                // dialog is closed, the error is shown and recorded.
                if (handler != null) {
                    handler.post(new Audio55833$19(this));
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * The track-info helpers (Audio55833$17 and $18) call these around filling the trackInfo
     * fields, before showDialog(2): the finished lookup is dropped, the dialog's scroll goes back
     * to the top, and the looked-up item is cleared.
     */
    static void clearTrackInfo(Audio55833 activity) {
        activity.infoTask = null;
    }

    /**
     * Resets the scroll, so the info dialog opens at the top after a new lookup.
     */
    static void fillTrackInfoFields(Audio55833 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Audio55833 activity) {
        // With pendingItem cleared, onSaveInstanceState stops storing it, and a recreated activity
        // does not reopen the progress dialog.
        activity.pendingItem = null;
    }

    private boolean isNewTrackInfoHtml(String html) {
        // False for a null URI or one equal to lastBadHtml. Both showTrackInfo and onPrepareDialog
        // use the same test.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Whether the refresh menu item is kept. It is set for expandable lists and saved in the
     * instance state.
     */
    private boolean needRefresh;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is pinned to the toolbar with its icon. Otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered only when it is kept. A spin requested before the menu
        // existed starts here. When the item is removed, refreshMenuItem becomes null so the
        // spinner calls do nothing.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the radio entries that match the modes stored
        // in preferences. A repeat mode without its own case checks the "off" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem menuItem = repeatModeMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        Intent intent;

        // The item id is the track index that onCreateTrackMenu put there. -1 means no track, and
        // the item goes to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch ((groupId = item.getGroupId())) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // The three sound types share one flow: first the write-settings
                        // permission, then the storage permission, then setAsRingtone. The group
                        // id travels through both steps as the request code.
                        if (canWriteSettings()) {
                            requestStorageAndSet(groupId, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(groupId, trackIndex);
                        }
                        break;
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(groupId, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(groupId, trackIndex);
                        }
                        break;
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(groupId, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(groupId, trackIndex);
                        }
                        break;
                    }
                    break;

                case 4: // share
                    intent = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                String shareText = describeItem(item2);

                                // describeItem returns "" for an item with neither title nor URI,
                                // so the share falls back to the app label.
                                if (shareText.length() == 0) {
                                    String label = AppLabels.getLabel(this, shareIndex);
                                    shareText = getString(R.string.listening_to, label);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    if (groupId == 14 || // Play
                        groupId == 15)   // Start
                    {
                        playTrack(trackIndex);

                        String eventName     = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio55833");
                    }
                    else if (groupId == 16) { // Pause
                        // Pause and Stop act only when the row is the current track of the list
                        // the service is playing. Other rows are ignored without a message.
                        if ((audioService != null) &&
                                (playlist != null) &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex)))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    else if (groupId == 17) { // Stop
                        if ((audioService != null) &&
                                (playlist != null) &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex)))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    else if (groupId == 18) { // Restart
                        // Restart resets the saved position to 0. For the track playing now it
                        // also seeks the player to the start. Another track is reset only while
                        // the cache service is bound.
                        boolean refreshList = false;
                        if ((audioService != null) && (playlist != null)) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setSavedPosition(
                                            playlist.getUrl(trackIndex), 0);
                                }
                                refreshList = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setSavedPosition(
                                    playlist.getUrl(trackIndex), 0);
                                refreshList = true;
                            }

                            if (refreshList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    else if (groupId == 11) { // Download & Play
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            // Only cacheable items that are not live streams can be downloaded and
                            // played. Anything else is ignored silently.
                            if ((item2 != null) &&
                                item2.isCacheable() &&
                                !item2.type.isLiveStream())
                            {
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // because the system would otherwise treat two intents that differ
                                // only in extras as the same PendingIntent and reuse it.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = item2.title;

                                Intent playIntent = new Intent(
                                    "com.mivorio.dev385961.app439973.audio.action.PLAY", null,
                                    this, AudioService.class);
                                playIntent.putExtra(
                                    "com.mivorio.dev385961.app439973.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra(
                                    "com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra(
                                        "com.mivorio.dev385961.app439973.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                                }
                                playIntent.putExtra(
                                    "com.mivorio.dev385961.app439973.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio55833_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev385961.app439973.extra.TITLE", title);
                                }

                                // The play intent carries a second PendingIntent that loads this
                                // activity's saved playlist file, together with the list id and
                                // the manager's action prefix.
                                intent =
                                        Audio55833_PlaylistManager.createLoadIntent(
                                                this, "Audio55833_playlist.json");
                                PendingIntent callback = PendingIntent.getService(
                                        this, IdGenerator.next(), intent, 0);
                                playIntent.putExtra(
                                        "com.mivorio.dev385961.app439973.extra.PLAYLIST_LOAD_INTENT", callback);

                                PendingIntent result = PendingIntent.getService(
                                        this, requestId, playIntent, 0);
                                if (result != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // download request goes to AudioCacheService as a
                                    // started-service intent with autoplay set.
                                    if (cacheService != null) {
                                        cacheService.download(item2.uri, false, true, result);
                                    }
                                    else {
                                        intent = new Intent(
                                                "com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", item2.uri);
                                        intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT", result);
                                        startService(intent);
                                    }
                                }
                                else {
                                    Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                    // Returns early, so a play that never started is not tracked
                                    // as an event.
                                    return true;
                                }

                                String eventName     = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio55833");
                            }
                        }
                    }
                    else if (groupId == 12) { // Download
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if ((item2 != null) &&
                                item2.isCacheable() &&
                                !item2.type.isLiveStream())
                            {
                                if (cacheService != null) {
                                    cacheService.download(item2.uri);
                                }
                                else {
                                    intent = new Intent(
                                        "com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    else if (groupId == 19) { // Delete
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                if (cacheService != null) {
                                    cacheService.delete(item2.uri);
                                }
                                else {
                                    intent = new Intent(
                                        "com.mivorio.dev385961.app439973.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", item2.uri);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    else if (groupId == 13) { // Dequeue
                        // Dequeue needs the bound cache service, because it has no started-service
                        // intent to fall back on.
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                cacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    else if (groupId == 6) { // Track info
                        if (playlist == null) {
                            break;
                        }

                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // Setting pendingItem before showDialog matters, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        break;
                    }
                    else {
                        return super.onContextItemSelected(item);
                    }
            }

            // Every known group reports handled, even when its checks stopped it from doing
            // anything.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void requestRefresh() {
        // The scroll position is saved before the list is replaced, so refreshPlaylistView can
        // return to the same row.
        savePlaylistState();
        expandPlaylist();

        String eventName     = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Refresh", "Audio55833");
        Analytics.logDetail("Audio", "Refresh", null);
    }

    /**
     * The refresh menu item, or null before the menu exists or when the item was removed.
     * refreshSpinning records that a spin was asked for while no item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            // The spin happens by expanding the item's action view. The pending flag is then
            // cleared because the request has been met.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }
    
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Starts the cache sync once this start has both the list and the cache service.
     */
    private void startCacheSync() {
        // At most one sync runs at a time. The list and the cache service may become ready in
        // either order, so both refreshPlaylistView and the cache connection call this method.
        if (cacheTask == null && playlist != null && cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's list is the same list as the one shown here.
        // Most UI updates depend on this test.
        return (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View scrollView;
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is open. Otherwise no
        // offset is stored, and the restore falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            scrollView =
                trackInfoView.findViewById(R.id.scrollview
                );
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PermissionRequestIndex", permissionRequestIndex);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload on return. EXPANDED triggers a new expansion, and SAVED
        // triggers a load with a one-day maximum age. Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            //
            // When the user navigates back to this page, reload the
            // playlist if it is expandable.
            //
            PlaylistStatus status =
                    Audio55833_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is still connecting. onStop and the
        // connection callbacks clear the two flags again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent;

            intent = new Intent(
                    "com.mivorio.dev385961.app439973.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound for the whole start, so the track menu's cache actions reach it
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when null. onStop unregisters it and sets
        // it back to null, which keeps registrations paired across start and stop cycles.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev385961.app439973.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev385961.app439973.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev385961.app439973.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Brings the player area in line with the service if it is already bound. A new binding
        // repeats this from onServiceConnected.
        updatePlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the list position even if the process is killed after the pause.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable list is written out on stop unless the manager is already saving it, which
        // avoids two overlapping saves.
        if (playlistExpandable &&
                (!Audio55833_PlaylistManager
                    .isSaving(this)))
        {
            savePlaylist();
        }

        // The sync task reads the cache service, which is unbound just below, so it is stopped
        // first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Unbinds once connected, or while the bind is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped, so the next updatePlayerUi or setTrackTitle looks them up
        // again.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the spinner and clears the pending flag, so a restart does not show an old
        // spin.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled, so its listener cannot post into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the index of the service's current track, which is also an index into
                // the list shown here because isPlayingCurrentPlaylist has confirmed that both are
                // the same list.
                if (isPlayingCurrentPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                requestRefresh();
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items keep handled false, so the item also goes to super and its
                // result decides the return value.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // A repeat choice without a list is not applied and goes to super instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String shareText = "";
                // With a track loaded, the share text is the service's now-playing text, skipped
                // if it is the no-track string, followed by the URI for a remote item. Without
                // one, the current list item is described instead.
                if ((audioService != null) &&
                        audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) &&
                            (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1))
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String label = AppLabels.getLabel(this, shareIndex);
                    shareText = getString(R.string.listening_to, label);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
            break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        String eventName;
        String activityTitle;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the list to the service and starts the list's current index, or 0
                    // when there is no list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                        intent.putExtra(
                            "com.mivorio.dev385961.app439973.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(
                            "com.mivorio.dev385961.app439973.extra.PLAYER_TYPE",
                            0);
                        startService(intent);

                        eventName     = getEventName();
                        activityTitle = getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio55833");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // With the service on this list, prev and next go to the service. Otherwise
                    // only the local selection moves and the rows are redrawn, and no playback
                    // starts.
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(
                                Playlist.PlaylistAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat:
                    // Each tap cycles the mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF, with a toast for each step.
                    switch (getRepeatMode()) {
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
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // The stored name defaults to OFF. A value that is not a RepeatMode name makes valueOf
        // throw. The fallbacks below run only when no preferences object is returned.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the service and to the shown list, updates the indicator, and persists
     * it with commit. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        // The same pattern as getRepeatMode, with SEQUENTIAL as the default.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName =
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE shuffles the shown list again. Going back to SEQUENTIAL only
            // changes the mode and does not restore the earlier order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports a different order
                // from the shown list, so the two lists stay in step without being shuffled twice.
                if ((playlist == null) ||
                        !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.action.SAVE", null,
                this, Audio55833_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME",
                "Audio55833_playlist.json");
        // The list travels through the manager's static holder, so it must be set before the
        // service starts.
        Audio55833_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrack(int trackIndex) {
        Intent intent;

        if (playlist != null) {
            // The local selection moves even when nothing will play. The item is taken from the
            // adapter, so an index outside the adapter starts nothing.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // The title view is dropped and looked up again on the next update.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is reused to bind it, and
            // onServiceConnected then refreshes the UI. If it is bound, the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, list present, valid index, not a live stream, and
        // telephony for TYPE_RINGTONE. Each failure gets its own toast. SetRingtoneService
        // receives the item, the list folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(trackIndex)
                                ? playlist.getItem(trackIndex)
                                : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        if (!hasTelephony() &&
                                (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            //
                            // Cannot set ringtone on tablet or
                            // other Wi-Fi-only device.
                            //
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int messageId;

        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, and the callers here pass only these three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(messageId);
    }

    private void showToast(String message) {
        // A null or empty message shows nothing.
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
     * Matches each list item's cache entry against the files on disk and, when the audio service
     * is bound, against what is playing now. The result is a Boolean that reports whether any
     * entry changed.
     */
    final class CacheSyncTask
        extends AsyncTask {
        Audio55833 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            String url;
            AudioItem item;
            AudioCacheService cacheService;
            AudioItem currentItem;
            boolean result = false;
            // Read once, so changes made on the main thread during the loop are not seen here.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if ((playlist != null) && (activity.cacheService != null)) {
                // Queued items are downloaded in this pass only when this is true.
                boolean wifi  = NetworkState.isAvailable();
                cacheService  = activity.cacheService;

                if (audioService != null) {
                    boolean isCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    currentItem =
                            (isCurrentPlaylist)
                                    ? audioService.getCurrentItem()
                                    : AudioItem.empty();

                    CacheItem cacheItem;
                    boolean matchesCurrentItem;
                    CacheItem.CacheState cacheState;
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        item = playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            matchesCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                cacheItem = activity.cacheService.getItem(url);

                                // An entry marked cached whose file is gone loses the mark. A
                                // DOWNLOADED entry becomes cached when its file exists, and is
                                // reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean hasFile;
                                    // A kept entry whose file is gone loses its keep flag.
                                    hasFile =
                                                    (cacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    new File(
                                                            cacheService.getCachePath(
                                                                    cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        activity.cacheService.setCached(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile;
                                    hasFile =
                                                    (cacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    new File(
                                                            cacheService.getCachePath(
                                                                    cacheItem.fileName)).exists();
                                    if (hasFile) {
                                        activity.cacheService.setCached(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(
                                                url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // The state read here comes from the entry fetched before any
                                // setState or setCached in this pass.
                                cacheState = cacheItem.state;
                                if (wifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    boolean download = item.isCacheable() && !item.type.isLiveStream();
                                    if (download) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !matchesCurrentItem) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // mark unchanged.
                            if (isCurrentPlaylist && matchesCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setState(
                                                url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setState(
                                            url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only the file checks run, so no playback state is
                    // changed.
                    CacheItem cacheItem;
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;

                            if (activity.cacheService.contains(url)) {
                                cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean hasFile;
                                    hasFile =
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(
                                                    cacheService.getCachePath(
                                                            cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        activity.cacheService.setCached(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile;
                                    hasFile =
                                                    (cacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    new File(
                                                            cacheService.getCachePath(
                                                                    cacheItem.fileName)).exists();
                                    if (hasFile) {
                                        activity.cacheService.setCached(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(
                                                url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The rows are redrawn only when something changed and the
            // task was not cancelled.
            boolean updated = ((Boolean) result).booleanValue();
            if (!isCancelled() &&
                updated &&
                (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so the runnables posted to it run there.
     */
    private Handler handler = new Handler();
    private boolean serviceBound = false, serviceBinding = false;
    private boolean cacheBound = false;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's reference and may be null. Each later use
            // checks for that.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist() &&
                        (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused))
                {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty copy of the same list, the activity
                // and the adapter adopt the service's object, so both share one list. Otherwise
                // the service gets the list shown here.
                if ((servicePlaylist != null) &&
                    (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play is handled here if refreshPlaylistView has not already
                // handled it. Unlike that path, this one plays whatever state the service is in.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache files are set before the sync starts, so the sync reads this activity's
            // cache.
            cacheService.setGlobalCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio55833_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    private Playlist playlist;
    private AudioCacheLoader pendingTask;
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;

    private boolean blinkVisible = false;

    /**
     * Each tick shows or hides the elapsed time and flips blinkVisible, which gives the blinking
     * seen while paused. The timing is up to Blinker.
     */
    private Blinker blinker = new Blinker(
        new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });

    private Runnable progressUpdater =
        new Runnable() {
            // Reposts itself every 1000 ms only while the service reports playing, so a pause or
            // stop ends the loop on its next run.
            public void run() {
                int seekPosition;
                String text;
                if (audioService != null) {
                    if (seekBar != null) {
                        seekPosition = audioService.getPosition();
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            text = TimeFormatter.format(seekPosition);
                            setCurrentTime(text);
                        }
                        else {
                            // A position of -1 is passed on to the seek bar, which clamps progress
                            // to its range, so it shows 0.
                            seekBar.setProgress(seekPosition);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    private void stopTimeBlink() {
        if (blinker != null) {
            // The blinker is stopped only when the time view is already known, and the view is
            // then left visible.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideSeekPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded even when the view is not found yet, so it can be saved and
        // compared later.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView =
                (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Asks the manager to load the saved list file. maxAgeMillis is passed as is, with 86400000
     * ms, one day, used from onCreate and onRestart.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent;

        intent =
            new Intent("com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.action.LOAD", null,
                this, Audio55833_PlaylistManager.class
            );
        intent.putExtra(
            "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME",
            "Audio55833_playlist.json"
        );
        intent.putExtra(
            "com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis
        );
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent;

        intent = new Intent(
                "com.mivorio.dev385961.app439973.Audio55833.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio55833_PlaylistManager.class
        );

        // A placeholder list carries the file name, source, modes and owner class to the manager
        // through its static holder. The resource array ids, the save file name and the
        // save-after-expanding flag go in the intent.
        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.fileName = "Audio55833/playlist_439973_385961_55833";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio55833_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio55833_track_files
        );
        intent.putExtra(
            "com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio55833_track_titles
        );
        intent.putExtra(
            "com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio55833_track_descriptions
        );
        intent.putExtra(
            "com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio55833_track_types
        );
        intent.putExtra(
            "com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME",
            "Audio55833_playlist.json"
        );
        intent.putExtra(
            "com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(intent);

        // The spinner starts now and is collapsed by the EXPANDED or ERROR_EXPANDING broadcast.
        showRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
        // The adapter is created once with this activity as context and as both row listeners.
        // Later calls only swap its list.
        if (adapter == null) {
            adapter =
                    new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio55833);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaylistState, or to the top if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        startCacheSync();

        if (playlist != null) {
            if (audioService != null) {
                // Auto-play from here happens only when the service is stopped, or is paused on
                // another list. Either way the request is consumed. Whichever of this method and
                // onServiceConnected first sees both a list and a service handles the request.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on another
                    // list, so a track already playing or paused on this list is not interrupted.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    boolean isSamePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist))
                    {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Hands a newly received playlist to the audio service, keeping the
     * service's current track selected when it plays the same list.
     */
    private void updateReceivedPlaylist(Playlist receivedPlaylist) {
        // At call time the playlist field already points to the received list. A service without a
        // list simply gets the received one.
        if ((audioService != null) && (receivedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list is not equal to the received one, it is handed over only
                // if it is the same list. Otherwise the method returns and the service keeps its
                // own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(receivedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current track is found again in the received list, first by
                    // item and then by URI. For example, if the track is at index 4 in the
                    // service's list but at index 2 after a reload, index 2 is selected.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = receivedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = receivedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (receivedPlaylist.isValidIndex(index)) {
                        receivedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so that the new list shows the same playing or
                // paused state as the service's list.
                receivedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(receivedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The display rotation read in onCreate, or -1 when no display was available.
     */
    private int rotation = -1;
}
