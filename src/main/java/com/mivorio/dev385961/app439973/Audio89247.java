/*
 * Shows a track list with player controls and keeps it in step with two bound services:
 * AudioService plays tracks and AudioCacheService keeps downloaded copies. The list comes either
 * straight from resource arrays or from Audio89247_PlaylistManager, which answers load, expand and
 * save intents with local broadcasts that PlaylistManagerReceiver turns into a new playlist, a
 * sync into the player and a list refresh. onStart binds both services and registers four
 * receivers, and onStop undoes all of it. Player broadcasts drive the seek bar, buttons and title,
 * shuffle and repeat live in shared preferences, and the track menu sets sounds, shares, or opens
 * track info through dialogs 2 and 3.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * row context menus, so a tapped row reaches playTrackAt and a long-pressed row reaches
 * onCreateTrackMenu.
 */
public class Audio89247 extends MivorioActivity 
                        implements View.OnClickListener,
                                   PlaylistAdapter.TrackClickListener,
                                   PlaylistAdapter.TrackMenuListener {
                                   
  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance of the activity; isParentReachable asks it whether the "material"
   * parent can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
			
	/**
	 * Set only from onToolbarSwatchReady when a usable dark muted color arrives, and used as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the instance state, restored in onCreate, and compared with the no_track string to decide
	 * whether a stop or a new now-playing text may overwrite the title.
	 */
	private String statusText;
  
  /**
   * Passed to AppLabels.getLabel to build the fallback share text when no track text can be built.
   */
  int sourceIndex = -1;
  
	private LocalBroadcastManager broadcastManager;
	/**
	 * Held from onServiceConnected until onDestroy; onServiceDisconnected clears only
	 * serviceBound, so this reference can outlive the connection and every use checks it for null.
	 */
	private AudioService playerService;
	private AudioServiceReceiver playerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	/**
	 * True between the cache service's connection and onStop or a disconnect.
	 */
	private boolean cacheBound;

  /**
   * Request code of the set-as-sound request in progress: 1 ringtone, 2 notification, 3 alarm, or
   * -1 when none. It survives the permission dialog, the system settings screen and recreation
   * through the saved state.
   */
  private int permissionRequestCode = -1;
  /**
   * Despite its name, this holds the track index of the pending set-as-sound request, because
   * onContextItemSelected passes the menu item id, which is the track index, and setAsSound reads
   * it as trackIndex. -1 means nothing pending.
   */
  private int ringtoneRequestType = -1;
  
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
	/**
	 * At most one cache sync runs at a time; startCacheSync only starts a new one while this is
	 * null, so anything that wants a fresh pass must cancel and null it first.
	 */
	private CacheSyncTask syncTask;
	/**
	 * One Toast reused by showToast, so a quick second message replaces the first instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
  
  /**
   * Starting value only; applyThemeColors in onCreate overwrites it before any icon is tinted with
   * it.
   */
  private int accentColor = -536870913;

  /**
   * Tint for the shuffle and repeat icons when their mode is off; also replaced in
   * applyThemeColors.
   */
  private int iconColor = -536870913;

  /**
   * serviceBound becomes true in onServiceConnected; serviceBinding becomes true as soon as
   * bindService is called. onStart checks both so a bind that has not yet connected is not started
   * twice, and onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  
  /**
   * These flags gate which entries onCreateTrackMenu adds and which selections
   * onContextItemSelected acts on; shareMenuVisible decides whether the toolbar share item stays.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Flips on every blinker tick, so successive runs alternate the current time view between
   * visible and invisible.
   */
  private boolean titleBlinkVisible = false;

  /**
   * Created with the activity on the main thread, so work posted to it, such as showing the track
   * info dialog, runs on the UI thread even when posted from a lookup callback.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate.
   */
  private int displayRotation = -1;
  
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start. It
   * is consumed once, either in onServiceConnected or in refreshTrackList, whichever sees the
   * service and the list first, and then reset to -1.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Each tick toggles the current time view, not the title, making the elapsed time flash while
   * playback is paused. It does nothing until timeCurrentView has been looked up.
   */
  private Blinker titleBlinker =
  new Blinker(new Runnable() {
                public final void run() {
                  if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(titleBlinkVisible ?
                                                  View.VISIBLE :
                                                  View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                  }
                }
              });
  /**
   * Refreshes the seek bar and elapsed time from the service and reposts itself after 1000 ms only
   * while the service is still playing, so the loop ends by itself on pause or stop. A position of
   * -1 shows as 0:00.
   */
  private Runnable progressUpdater =
  new Runnable() {
    public final void run() {
      if (playerService != null) {
        if (seekBar != null) {
          int time = playerService.getPosition();
          if (time != -1) {
            seekBar.setProgress(time);
            setCurrentTimeText(TimeFormatter.format(time));
          } else {
            seekBar.setProgress(time);
            setCurrentTimeText("0:00");
          }
          if (playerService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  
  /**
   * Connection to AudioService. On connect it reconciles the service's playlist with the
   * activity's, runs any pending auto-play and restores the shuffle and repeat icons.
   */
  private ServiceConnection playerConnection =
  new ServiceConnection() {
    public final void onServiceConnected(ComponentName name,
                                         IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // The binder's reference can yield null, so every step below checks playerService before
      // using it.
      playerService = (AudioService)binder.serviceReference.get();
      serviceBound = true;
      // Runs before the playlist reconciliation, so the controls first reflect whatever the
      // service is doing.
      updateSeekBarAndControls();
      if (playerService != null) {
        // If the service is paused on this list, restart the flashing time display that a paused
        // state shows.
        if (isPlayingCurrentPlaylist()) {
          if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      }
      // When the service already holds a non-empty copy of the same playlist, the activity adopts
      // the service's instance so both share one current index and state, and the adapter is
      // pointed at it. When the service holds nothing or an empty list, the activity's list is
      // handed over. A different non-empty list in the service is left alone.
      if ((playlist != null) && (playerService != null)) {
        Playlist p = playerService.getPlaylist();
        if ((p != null) && (p.size() != 0)) {
          if (playlist.isSamePlaylist(p)) {
            playlist = p;
	          playerService.startPosition = 0;
            // playlistAvailable always returns false here, so the service's auto-play is switched
            // off after the hand-over.
            playerService.setAutoPlay(playlistAvailable());
            PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(p);
            }
          }
        } else {
          playerService.setPlaylist(playlist);
	        playerService.startPosition = 0;
          playerService.setAutoPlay(playlistAvailable());
        }
        // An explicit auto-play track wins over the generic pending start at track 0, and both
        // flags are cleared so the start happens only once.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          playTrackAt(0);
          startPlaybackPending = false;
        }
      }
      // Icons follow the saved preferences, not the service, so they match what the menus show.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; the service reference stays until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService; the sync can only start once both the cache service and a
   * playlist exist.
   */
  private ServiceConnection cacheConnection =
  new ServiceConnection() {
    public final void onServiceConnected(ComponentName name,
                                         IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)(binder.serviceReference.get());
      cacheBound = true;
      // The shared cache file is set before this activity's own file, and only then is the sync
      // started against the loaded entries.
      cacheService.setGlobalCacheFile("audio_cache.dat");
      cacheService.setCacheFile("Audio89247_cache.dat");
      startCacheSync();
    }
    
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // A lost cache service also drops the track info loader reference.
      trackInfoTask = null;
    }
  };
  
  /**
   * Builds the share and now-playing text for one item. Example: title "Song", artist "A", no
   * album, year "1999" gives "Song (A, 1999)"; a remote item then gets a space and its uri
   * appended. With no title the uri alone is used. The result is wrapped in the listening_to
   * string, and an empty result stays empty so callers can fall back to the app label.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      String t = audioItem.title;
      if ((t != null) && (t.length() > 0)) {
        String ar = audioItem.artist;
        String al = audioItem.album;
        String y = audioItem.year;
        boolean hasArtist = ((ar != null) && (ar.length() > 0));
        boolean hasAlbum = ((al != null) && (al.length() > 0));
        boolean hasYear = ((y != null) && (y.length() > 0));
        // The parenthesis is added only when at least one of artist, album and year is present;
        // the commas join only the parts that exist.
        if (hasArtist || hasAlbum || hasYear) {
          t = t + " (";
          if (hasArtist) {
            t += ar;
            if (hasAlbum) {
              t += (", " + al);
            }
            if (hasYear) {
              t += (", " + y);
            }
          } else if (hasAlbum) {
            t += al;
            if (hasYear) {
              t += (", " + y);
            }
          } else if (hasYear) {
            t += y;
          }
          t = t + ")";
        }
        if (audioItem.isRemote()) {
          if (t.length() > 0) {
            t = t + " ";
          }
          t += audioItem.uri;
        }
        nowPlayingText = t;
        
      } else if (audioItem.uri != null) {
        int len = audioItem.uri.length();
        if (len > 0) {
          nowPlayingText += audioItem.uri;
        }
      }
    }
    // Returning "" instead of a formatted empty string lets callers test length to decide on the
    // fallback.
    return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
  }

	/**
	 * Second step of set-as-sound, after write-settings. The request is stored first, because the
	 * permission prompt answers later in onRequestPermissionsResult with the same request code.
	 * With the storage permission already granted, codes 1, 2 and 3 map to ringtone, notification
	 * and alarm and the stored request is cleared at once.
	 */
	private void requestStorageThenSetRingtone(int requestCode,
                                             int ringtoneType) {
    permissionRequestCode = requestCode;
    ringtoneRequestType = ringtoneType;
    if (ContextCompat.checkSelfPermission(this,
                                      Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
				// When the system says a rationale is due, the user sees the explanation first,
				// and only OK goes on to the system prompt; cancel or back clears the stored
				// request.
				if (ActivityCompat.shouldShowRequestPermissionRationale(
						this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          showConfirmDialog(
              getString(R.string.file_save_permission_request),
          		new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog,
                                          int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      // Uses the stored field, not the parameter, since this runs later from the
                      // dialog.
                      ActivityCompat.requestPermissions(
                          Audio89247.this,
                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                          permissionRequestCode);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                      permissionRequestCode = -1;
                      ringtoneRequestType = -1;
                      break;
                  }
                }
              },
              new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  ringtoneRequestType = -1;
                }
              });
				} else {
					// No rationale needed, so the system prompt is shown directly.
					ActivityCompat.requestPermissions(
							this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							requestCode);
				}
		} else {
			// ringtoneType is the track index here and is passed to setAsSound as such; an unknown
			// request code sets nothing but still clears the stored request.
			switch (requestCode) {
				case 1:
					setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
		  permissionRequestCode = -1;
      ringtoneRequestType = -1;
		}
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist; the answer arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis is 86400000 (24 hours) from
   * onRestart and onCreate, or 0 from onCreate while track info is showing or pending.
   */
  private void loadPlaylist(long maxAgeMillis) {
		Intent intent =
    new Intent("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.action.LOAD",
               null,
               this,
               Audio89247_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME",
                    "Audio89247_playlist.json");
    intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
		startService(intent);
	}
  
  /**
   * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll position.
   */
  private View trackInfoView;
  private AudioCacheLoader trackInfoTask;
  
  /**
   * Scroll offset of the track info text, captured in onSaveInstanceState and applied after layout
   * in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Text for the track info sections; a null or empty value hides that section's heading, line and
   * text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  
  /**
   * Item whose track info is being fetched. Setting it and calling showDialog(3) starts the lookup
   * in onPrepareDialog; it is saved as a parcelable so a lookup can resume after recreation.
   */
  AudioItem pendingAudioItem;
  /**
   * Lookup in progress for dialog 3; cancelling the progress dialog or destroying the activity
   * cancels it.
   */
  LoaderTask currentTask;
  /**
   * Read by isNewBadHtml; volatile so a value written on another thread is seen here, and saved
   * across recreation under "LastBad7Html".
   */
  volatile String lastBadHtml;
  
  /**
   * Fills the track info fields from an item and optional Shoutcast data. With data, the song
   * title follows the item title after two line separators, and the Shoutcast text lists status,
   * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year
   * are always cleared, so those sections are hidden.
   */
  private static void fillTrackInfo(Audio89247 activity,
                                    AudioItem audioItem,
                                    ShoutcastInfo scInfo) {
    String shoutcastText = "";
    // Any info other than what ShoutcastInfo.empty() returns counts as real data.
    if ((scInfo != null) && (scInfo != ShoutcastInfo.empty())) {
      String newline = System.getProperty("line.separator");
      String desc = scInfo.getSongTitle();
      if (desc.length() > 0) {
        activity.trackInfoTitle = audioItem.title + newline + newline + desc;
      } else {
        activity.trackInfoTitle = audioItem.title;
      }
      // A nonzero status shows as online, zero as offline.
      shoutcastText =
      activity.getString((scInfo.status != 0) ?
                      R.string.metadata_status_online :
                      R.string.metadata_status_offline);
      shoutcastText += (newline +
                        activity.getString(R.string.metadata_current_listeners,
                                    scInfo.currentListeners,
                                    scInfo.uniqueListeners));
      shoutcastText += (newline +
                        activity.getString(R.string.metadata_peak_listeners,
                                    scInfo.peakListeners));
      shoutcastText += (newline +
                        activity.getString(R.string.metadata_max_listeners,
                                    scInfo.maxListeners));
      shoutcastText += (newline +
                        activity.getString(R.string.metadata_bitrate,
                                    scInfo.bitrate));
    } else {
      activity.trackInfoTitle = audioItem.title;
    }
    activity.trackInfoShoutcast = shoutcastText;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = audioItem.description;
  }
  
  /**
   * Finishes a lookup: the task and pending item are cleared at once so the cancel listener and
   * onSaveInstanceState no longer treat a lookup as running, and the dialog swap is posted to the
   * main thread.
   */
  void showTrackInfo(final AudioItem audioItem,
                     final ShoutcastInfo scInfo) {
    currentTask = null;
    pendingAudioItem = null;
    if (handler != null) {
      handler.post(
      new Runnable() {
        public final void run() {
          // The progress dialog is removed, not just dismissed, so the next showDialog(3) builds a
          // new one.
          removeDialog(3);
          fillTrackInfo(Audio89247.this, audioItem, scInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Marked as showing first, because onPrepareDialog only fills the view while
          // showingTrackInfo is true.
          showDialog(2);
          // The logged label is "Valid 7.html" when isNewBadHtml holds for the item's uri, and
          // "Invalid 7.html" otherwise.
          String s = "Invalid 7.html";
          if (isNewBadHtml(audioItem.uri))
            s = "Valid 7.html";
          Analytics.logDetail("Audio", "Show Track Info", s);
        }
      });
    }
  }

  /**
   * True while dialog 2 is open; OK or cancel reset it. It is saved with the instance state and
   * also makes onCreate load the playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;

  /**
   * The track-info helpers (Audio89247$17 and $18) call these around filling the trackInfo
   * fields, before showDialog(2): the finished lookup is dropped, the dialog's scroll goes back
   * to the top, and the looked-up item is cleared.
   */
  void fixTrackInfoView() {
    currentTask = null;
  }

  void updateTrackInfoView() {
    trackInfoScrollY = 0;
  }

  void refreshTrackInfoView() {
    pendingAudioItem = null;
  }
  
  /**
   * The activity's own list. It can be replaced by the service's instance in onServiceConnected or
   * by a list from the playlist manager.
   */
  private Playlist playlist;

  /**
   * A request to start at track 0 once both the list and the service exist; onCreate clears it and
   * the consumers reset it after acting.
   */
  private boolean startPlaybackPending;
	/**
	 * Whether the resource arrays describe a list that can be expanded; it decides between the
	 * playlist manager path and direct building in onCreate, saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
  private boolean retainingInstance;
  /**
   * Set when stopRefreshAnimation runs before the options menu exists, so onCreateOptionsMenu can
   * replay it; saved as "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;
  /**
   * Whether the options menu keeps its refresh item; true only for expandable lists.
   */
  private boolean needRefreshAction;

  private MenuItem refreshMenuItem;
	
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL sets the
	 * shuffle drawable tinted with iconColor. Any other mode sets the drawable, tints it with
	 * iconColor and returns before the shared tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon =
    (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color = iconColor;
			switch (shuffleMode) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
				  shuffleIcon.setImageDrawable(
				      getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
					break;
				default:
				  shuffleIcon.setImageDrawable(
				      getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(iconColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's list and the service's list. When the service
	 * holds the same instance, already shuffled above, hasSameOrder is true and it is not shuffled
	 * a second time; a separate instance is shuffled on its own. The mode is saved under
	 * "PLAYLIST_MODE" with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                              String messageWhenChanged) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
    Playlist p = null;
    if (playerService != null) {
      p = playerService.getPlaylist();
    }
		if (p != null) {
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean doShuffle = true;
        if (playlist != null) {
          doShuffle = !p.hasSameOrder(playlist);
        }
        if (doShuffle) {
          p.shuffle();
        }
      }
		}
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
      	editor.commit();
			}
		}
		// Menu selections pass null so the toggle stays silent; the control button passes a
		// message and shows it.
		if ((messageWhenChanged != null) &&
		    (messageWhenChanged.length() > 0)) {
			showToast(messageWhenChanged);
		}
	}
  
	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both ending in
	 * the accent tint; OFF shows the repeat drawable in iconColor. Other values set the drawable,
	 * tint it with iconColor and return early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon =
    (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color = iconColor;
			switch (repeatMode) {
				case OFF:
				  repeatIcon.setImageDrawable(
				  		getResources().getDrawable(
                R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
				  repeatIcon.setImageDrawable(
				  		getResources().getDrawable(
                R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
				  repeatIcon.setImageDrawable(
				  		getResources().getDrawable(
                R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this,
                                                 R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
				  repeatIcon.setImageDrawable(
				  		getResources().getDrawable(
                R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(iconColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

  /**
   * The service gets the mode first so the track now playing follows it at once, then the local
   * list, the icon and the "REPEAT_MODE" preference are updated; the optional message works as in
   * setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode,
                             String messageWhenChanged) {
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
      	editor.commit();
			}
		}
		if ((messageWhenChanged != null) &&
		    (messageWhenChanged.length() > 0)) {
			showToast(messageWhenChanged);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument, and back
	 * or a touch outside the dialog calls the cancel listener, so callers must clear their pending
	 * state in both.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener onClickListener,
	                               DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder =
    new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, onClickListener);
    builder.setNegativeButton(android.R.string.cancel, onClickListener);
    builder.setOnCancelListener(onCancelListener);
    AlertDialog alert = builder.create();
    alert.show();
  }

  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * Shows exactly one of play and pause: pause only when the player is ready and the service is
   * playing this activity's list, otherwise play. The buttons are looked up once and cached.
   */
  private void updatePlayPauseButtons(boolean playerIsReady) {
    boolean isPlaying = playerIsReady && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton =
      (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton =
      (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewBadHtml(final String urlToCheck) {
	  return ((urlToCheck != null) &&
	  		!urlToCheck.equals(lastBadHtml));
	}
	
	/**
	 * Empty or null messages show nothing; otherwise the one shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(final String message) {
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
	 * First step of set-as-sound on devices that need the write-settings grant. OK opens the
	 * system screen for this package with request code 50; onActivityResult then rechecks the
	 * grant and continues to requestStorageThenSetRingtone with the stored values. Cancel or back
	 * clears them.
	 */
	private void requestWriteSettingsThenSetRingtone(final int requestCode,
                                                   final int ringtoneType) {
    permissionRequestCode = requestCode;
    ringtoneRequestType = ringtoneType;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
    new DialogInterface.OnClickListener() {
      public final void onClick(DialogInterface dialog,
                                int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
          {
			  		Intent intent =
      			new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
      			intent.setData(
      					Uri.parse("package:com.mivorio.dev385961.app439973"));
						startActivityForResult(intent, 50);
						break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestCode = -1;
            ringtoneRequestType = -1;
            break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      public final void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        ringtoneRequestType = -1;
      }
    });
	}
	
	/**
	 * Hands a freshly loaded list to the player while keeping the track in progress. When the
	 * service holds another copy of the same playlist, the playing item's position is looked up in
	 * the new list, first as an item and then by uri, and becomes its current index. Example: a
	 * track at index 4 in the old order and at index 2 in the new list gives p.setCurrentIndex(2).
	 * A service playing a different playlist keeps it and p is not handed over.
	 */
	private static void syncServicePlaylist(Audio89247 activity,
	                                        Playlist p) {
    if ((activity.playerService != null) && (p != null)) {
		  Playlist existingPlaylist = activity.playerService.getPlaylist();
		  if (existingPlaylist != null) {
		  	Playlist.checkState();
		  	if (!existingPlaylist.isEqualTo(activity.playlist)) {
          if (!existingPlaylist.isSamePlaylist(p)) {
            return;
          }
        	// Same list, so determine whether new list could
        	// play track from existing list...
        	int index = existingPlaylist.getCurrentIndex();
        	// The existing index is kept only while it still points at the item the service is
        	// playing; otherwise it is searched for again, and -1 results when nothing is playing.
        	if ((index == -1) ||
        			(!(AudioItem.areSame(existingPlaylist.getItem(index),
                               activity.playerService.getCurrentItem())))) {
            AudioItem currentItem = activity.playerService.getCurrentItem();
            if (currentItem != null) {
              // Path names of current track, or if the list
              // could not find it in the current list, the
              // URL of the current track.
              index = p.indexOf(currentItem);
              if (index == -1) {
                index = p.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
	        }
          // An index the new list cannot hold, such as -1, leaves the new list's own current index
          // unchanged.
          if (p.isValidIndex(index)) {
	          p.setCurrentIndex(index);
          }
		    }
        // The new list takes over the service's playback state so its rows show the same state.
        p.playbackState = activity.playerService.getPlaybackState(); 
      }
		  activity.playerService.setPlaylist(p);
		  // Reset so the hand-over does not carry a resume offset into the next start.
		  activity.playerService.startPosition = 0;
    }
  }
  
	/**
	 * Before Android 6.0 (API 23) the grant comes with installation, so only newer systems ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	  	return Settings.System.canWrite(this);
	  }
	  return true;
	}

	/**
	 * Counts the device as a phone when no TelephonyManager is available or when it reports any
	 * phone type other than PHONE_TYPE_NONE; only a reported PHONE_TYPE_NONE gives false, which
	 * hides and refuses the ringtone option.
	 */
	private boolean hasPhoneService() {
    TelephonyManager telManager =
    (TelephonyManager)
    	getSystemService(Context.TELEPHONY_SERVICE);
    if ((telManager == null) ||
    		(telManager.getPhoneType() !=
    		 TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sets one track as ringtone, notification or alarm sound through SetRingtoneService. It needs
	 * external storage in the "mounted" state, a list, and an item at trackIndex; live streams are
	 * refused, and so is a ringtone on a device without phone service. Each refusal shows a long
	 * toast naming the reason.
	 */
	private void setAsSound(int trackIndex, int ringtoneSoundType) {
  	if
		  ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
                getString(R.string.unable_to_set_live_stream,
                          getSoundTypeName(ringtoneSoundType)),
								Toast.LENGTH_LONG).show();
					} else if ((!(hasPhoneService())) &&
					           (ringtoneSoundType ==
                      RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the sound type; its
						// result comes back as a broadcast to SetRingtoneReceiver.
						Intent intent =
		        new Intent(this, SetRingtoneService.class);
		        intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_ITEM",
		                        audioItem);
		        intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_FOLDER",
		                        playlist.folder);
		        intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_TYPE",
		                        ringtoneSoundType);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneSoundType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException, so callers must pass one of the three.
   */
  private String getSoundTypeName(int soundType) {
    int resID = 0;
    switch (soundType) {
      case RingtoneManager.TYPE_ALARM:
        resID = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resID = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resID = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resID);
  }
  
  private TextView timeTotalView;
  private TextView timeCurrentView;	
  /**
   * Looks the view up on first use and skips silently when the layout lacks it.
   */
  private void setTotalTimeText(String text) {
    if (timeTotalView == null) {
      timeTotalView =
      (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  /**
   * Looked up again on every updateSeekBarAndControls and cleared in onStop, so it never points at
   * a view from an earlier layout.
   */
  private SeekBar seekBar;
  private TextView trackTitleView;

  /**
   * Colors the controls. An accent of -1 means the primary color of the toolbar theme is used, and
   * without a toolbar theme the current accentColor stays. iconColor is the theme's secondary
   * color for that accent, or the accent itself without a theme. Play, pause, previous, next and
   * both time texts get the accent; shuffle and repeat get iconColor until their update methods
   * retint them by mode.
   */
  private void applyThemeColors(int accent) {
    if (accent == -1) {
      int toolbarTheme =
      ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        accent =
        ThemeUtils.getPrimaryColor(
            ThemeUtils.getThemedContext(this, toolbarTheme));
        accentColor = accent;
      }
    } else {
      accentColor = accent;
    }
    iconColor = accentColor;
    int toolbarTheme =
    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      iconColor =
      ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, toolbarTheme),
          accentColor);
    }
    ImageView play =
    (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(
          accentColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView pause =
    (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(
          accentColor,
          PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle =
    (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }
    TextView timeCurrent =
    (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(accentColor);
    }
    ImageView prevIcon =
    (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(
          accentColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon =
    (ImageView)findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(
          accentColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon =
    (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(
          iconColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon =
    (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(
          iconColor,
          PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal =
    (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(accentColor);
    }
  }
	
  /**
   * Same lazy lookup as setTotalTimeText; the cached view is also what the title blinker flashes.
   */
  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView =
      (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Starts playback of one row. The local index moves first, then the row's item comes from the
   * adapter; without an item or a service nothing else happens. The service gets the list and a
   * play intent with TRACK_INDEX, and a service not yet bound is bound through the same intent so
   * onServiceConnected refreshes the controls.
   */
  private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter =
    (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem =
    adapter != null ? (AudioItem)adapter.getItem(trackIndex) :
          																				null;
    if (audioItem != null) {
			if (playerService != null) {
        playerService.setPlaylist(playlist);
        playerService.startPosition = 0;
        playerService.setAutoPlay(false);
				Intent intent =
	    	new Intent(playerService.getPlayAction(), null, this,
		    						   playerService.getClass());
				intent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX",
                        trackIndex);
        startService(intent);
        // Clearing the cached title view makes updateSeekBarAndControls take the new track's
        // now-playing text instead of keeping the old title.
        trackTitleView = null;
        if (!(serviceBound)) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBarAndControls();
        }
			}
    }
  }

  /**
   * Background pass over the playlist that reconciles cache entries with files on disk and with
   * the player's state, then refreshes the list when anything changed. startCacheSync sets
   * activity before execute; the loop stops early once the task is cancelled, as onStop and the
   * cache receiver do.
   */
  final class CacheSyncTask
  extends AsyncTask<Object,Object,Boolean> {

    Audio89247 activity;
    
    protected final Boolean doInBackground(final Object... params) {
      boolean changed = false;
      final Playlist playlist = activity.playlist;
      if ((playlist != null) && (activity.cacheService != null)) {
        boolean canCacheOnCurrentNetwork = NetworkState.isAvailable();
        final AudioService playerService = activity.playerService;
        if (playerService != null) {
          // Playback state only counts when the service is on this playlist; otherwise the
          // comparison item is AudioItem.empty().
          boolean onCurrentPlaylist =
          playlist.isSamePlaylist(playerService.getPlaylist());
          AudioItem currentItem =
          onCurrentPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; (i < count) && (!(isCancelled())); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              boolean trackInProgress =
              audioItem.isSameTrack(currentItem);
              // Entries are checked only for uris the cache already knows.
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A saved or downloaded entry keeps its cached state only when its file exists on
                // disk. Otherwise a saved entry loses its saved flag and a downloaded one is reset
                // to NONE.
                if (cacheItem.cached) {
                  boolean doneToFile = false;
                  if (activity.cacheService != null) {
                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                      String path =
                      activity.cacheService.getCachePath(cacheItem.fileName);
                      if ((new File(path)).exists()) {
                        doneToFile = true;
                      }
                    }
                  }
                  if (!doneToFile) {
                    activity.cacheService.setCached(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED) {
                  boolean doneToFile = false;
                  if (activity.cacheService != null) {
                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                      String path =
                      activity.cacheService.getCachePath(cacheItem.fileName);
                      if ((new File(path)).exists()) {
                        doneToFile = true;
                      }
                    }
                  }
                  if (doneToFile) {
                    activity.cacheService.setCached(url, true);
                  } else {
                    activity.cacheService.setState(url,
                                                    CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries start downloading only on an available network and only for
                // cacheable items that are not live streams.
                if (canCacheOnCurrentNetwork &&
                    (cacheState ==
                            CacheItem.CacheState.QUEUED)) {
                  if (audioItem.isCacheable() && (!(audioItem.type.isLiveStream()))) {
                    activity.cacheService.download(
                    		audioItem.uri);
                  }
                } else if ((cacheState ==
                                CacheItem.CacheState.PLAYING) ||
                           (cacheState ==
                                CacheItem.CacheState.STREAMING)) {
                  if (!onCurrentPlaylist || !trackInProgress) {
                    activity.cacheService.setState(
                                  url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The track in progress is marked STREAMING or PLAYING while playing, or PAUSED when
              // paused, whether or not the cache listed it before.
              if (onCurrentPlaylist && trackInProgress) {
              	if (playerService.isPlaying()) {
                  if (playerService.isStreaming()) {
                    activity.cacheService.setState(
                                  url,
                                  CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setState(url,
                                                    CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (playerService.isPaused()) {
                  activity.cacheService.setState(
                            url,
                            CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound player only the file checks run; no playback or download states are
          // touched.
          int count = playlist.size();
          for (int i = 0; (i < count) && (!(isCancelled())); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.cached) {
                  boolean doneToFile = false;
                  if (activity.cacheService != null) {
                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                      String path =
                      activity.cacheService.getCachePath(cacheItem.fileName);
                      if ((new File(path)).exists()) {
                        doneToFile = true;
                      }
                    }
                  }
                  if (!doneToFile) {
                    activity.cacheService.setCached(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED) {
                  boolean doneToFile = false;
                  if (activity.cacheService != null) {
                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                      String path =
                      activity.cacheService.getCachePath(cacheItem.fileName);
                      if ((new File(path)).exists()) {
                        doneToFile = true;
                      }
                    }
                  }
                  if (doneToFile) {
                    activity.cacheService.setCached(url, true);
                  } else {
                    activity.cacheService.setState(url,
                                                    CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
    
    /**
     * Runs on the UI thread; the adapter is refreshed only when the pass changed something and was
     * not cancelled.
     */
    protected final void onPostExecute(final Boolean result) {
      if (!(isCancelled())) {
        if (result.booleanValue()) {
          if ((activity.recyclerView != null)) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
    
    protected final void onCancelled() {
    }
    
  };

  /**
   * Lowercases "Audio" and appends "_event", giving "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Returns false, so every setAutoPlay call that uses it switches the service's auto-play off.
   */
  private static boolean playlistAvailable() {
    return false;
  }
  
  /**
   * statusText is updated before the view lookup, so the saved state and later comparisons see the
   * text even when no title view exists.
   */
  private void setTrackTitle(String newTitle) {
    statusText = newTitle;
  	if (trackTitleView == null) {
  		trackTitleView =
      (TextView)findViewById(R.id.track_title);
  	}
  	if (trackTitleView != null) {
  		trackTitleView.setText(newTitle);
  	}
  }

  /**
   * Asks the playlist manager to rebuild the list from the four resource arrays and save it
   * afterwards. An expander carrying the saved shuffle and repeat modes is registered as the
   * current playlist before the service starts. The answer comes as PLAYLIST_EXPANDED or an ERROR
   * broadcast, which collapse the refresh item again.
   */
  private void expandPlaylist() {
		Intent intent =
    new Intent("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.action.EXPAND",
               null,
               getApplicationContext(),
               Audio89247_PlaylistManager.class);
  	Playlist.PlaylistExpander expander =
    new Playlist.PlaylistExpander(this);
    expander.fileName = "Audio89247/playlist_439973_385961_89247";
 	  expander.source = Playlist.PlaylistSource.AUTOMATIC;
 	  expander.shuffleMode = getShuffleMode();
 	  expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio89247_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio89247_track_files);
    intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio89247_track_titles);
    intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio89247_track_descriptions);
    intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio89247_track_types);
    intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME",
                    "Audio89247_playlist.json");
    intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
    // Expands the refresh item's action view now, or marks it for onCreateOptionsMenu when the
    // menu does not yet exist.
    stopRefreshAnimation();
  }
	
  /**
   * Shows the current list in the RecyclerView, creating the adapter on first use, and scrolls to
   * the row saved under "listIndex" by savePlaybackPosition. It then starts the cache sync and
   * handles any pending auto-play.
   */
  private void refreshTrackList() {
  	if (recyclerView == null) {
  		return;
  	}
  	if (recyclerView.getAdapter() == null) {
  		// The activity serves as both the click and the menu listener of each new adapter.
  		recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist,
                                             R.layout.audio_list_row_audio89247));
  	} else {
  		PlaylistAdapter adapter =
      (PlaylistAdapter)recyclerView.getAdapter();
  		if (adapter != null) {
  			adapter.setPlaylist(playlist);
  		}
  	}
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int scrollPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollPosition);
      }
    }
    startCacheSync();
  	if (playlist != null) {
  		if (playerService != null) {
			  // Auto-play starts only when the service is stopped, or paused on another playlist,
			  // so a track paused on this list is not restarted; the pending request is cleared
			  // either way.
			  if (autoPlayTrack >= 0) {
			    boolean onDifferentPlaylist =
          !(playlist.isSamePlaylist(playerService.getPlaylist()));
			    if (playerService.isStopped() ||
			        ((playerService.isPaused()) && (onDifferentPlaylist))) {
				    playTrackAt(autoPlayTrack);
			    }
			    autoPlayTrack = -1;
			    startPlaybackPending = false;
			  } else if (startPlaybackPending) {
			    boolean onDifferentPlaylist =
          !(playlist.isSamePlaylist(playerService.getPlaylist()));
			    if (playerService.isStopped() ||
			        ((playerService.isPaused()) && (onDifferentPlaylist))) {
				    playTrackAt(0);
			    }
			    startPlaybackPending = false;
			  }
  		}
  	}
  }
	
	/**
	 * Preferences file for the shuffle and repeat modes, kept apart from the activity-private
	 * preferences that hold the scroll position and playback state.
	 */
	private SharedPreferences getAudioPrefs() {
    return getSharedPreferences(
    			"com.mivorio.dev385961.app439973.AudioActivity",
                          MODE_PRIVATE);
	}
	
  /**
   * The saved name wins with OFF as its default; the chain through the list and the service runs
   * only when no preferences object is returned. A saved name matching no RepeatMode constant
   * makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {	
  	Playlist.RepeatMode repeatMode = null;
  	SharedPreferences prefs = getAudioPrefs();
  	if (prefs != null) {
  		repeatMode =
      Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE",
                          Playlist.RepeatMode.OFF.name()));
  	}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (playerService != null) {
				repeatMode = playerService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
  }
	
  /**
   * Same pattern as getRepeatMode with SEQUENTIAL as the default, for "PLAYLIST_MODE".
   */
  private Playlist.ShuffleMode getShuffleMode() {
  	Playlist.ShuffleMode playlistMode = null;
  	SharedPreferences prefs = getAudioPrefs();
  	if (prefs != null) {
  		playlistMode =
      Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE",
                          Playlist.ShuffleMode.SEQUENTIAL.name()));
  	}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (playerService != null) {
				playlistMode = playerService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
  }
	
  /**
   * Saves the first fully visible row, or 0 when none is, for example in an empty list, together
   * with the list's playback state and current index. Runs from onPause and before a refresh, and
   * does nothing before the layout manager exists.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int firstVisibleTrackID = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleTrackID == RecyclerView.NO_POSITION) {
        firstVisibleTrackID = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
      	SharedPreferences.Editor editor = prefs.edit();
      	if (editor != null) {
  	      editor.putInt("listIndex", firstVisibleTrackID);
  	      if (playlist != null) {
  	        editor.putString("playerState", playlist.playbackState.name());
  	        editor.putInt("currentTrack", playlist.getCurrentIndex());
  	      }
  	      editor.commit();
        }
      }
    }
	}

	/** Starts the cache sync once this start has both the list and the cache service. */
	private void startCacheSync() {
		// Calls while a sync is running, or before both the list and the cache service exist, do
		// nothing.
		if (syncTask == null && playlist != null && cacheService != null) {
			syncTask = new CacheSyncTask();
			syncTask.activity = this;
			syncTask.execute();
		}
	}

	/**
	 * True only when the service is known, a list exists and the service holds the same playlist,
	 * as isSamePlaylist decides.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((playerService != null) &&
		        (playlist != null) &&
		        (playlist.isSamePlaylist(playerService.getPlaylist())));
	}

  /**
   * Registered from onStart to onStop for the player's state, position, text, track and error
   * broadcasts. Broadcasts are ignored while the service plays another playlist.
   */
  public class AudioServiceReceiver
  extends BroadcastReceiver {
    
    public AudioServiceReceiver() {
      super();
    }
    
    public void onReceive(Context context,
                          Intent intent) {
      
      String action = intent.getAction();
      if (!(isPlayingCurrentPlaylist())) {
        return;
      }
      if ("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED".equals(action)) {
        String serviceState =
        intent.getStringExtra("com.mivorio.dev385961.app439973.extra.STATE");
        intent.getIntExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the name of a PlaybackState constant.
        switch (AudioService.PlaybackState.valueOf(serviceState)) {
          case Stopped:
          {
            // Stopped: seek bar and time go back to zero, the play button returns and flashing
            // stops. The title is cleared unless it already shows no_track.
            if (seekBar == null) {
              seekBar =
              (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
          	updatePlayPauseButtons(false);
            startTitleBlink();
            if (statusText != null) {
              if (!(statusText.equals(
                         getString(R.string.no_track)))) {
                setTrackTitle("");
              }
            }
            break;
          }
          // Playing: the full control refresh restarts the progress loop and leaves the time
          // display steady.
          case Playing:
          {
          	updateSeekBarAndControls();
          	updatePlayPauseButtons(true);
            startTitleBlink();
            break;
          }
          case Paused:
          {
          	updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          }
          // Preparing: the title takes the new now-playing text and the pause button shows while
          // the track loads.
          case Preparing:
          {
          	if (playerService != null) {
              setTrackTitle(playerService.getNowPlayingText());
            }
          	updatePlayPauseButtons(true);
            startTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          default:
          {
            break;
          }
        }
        // Rows are redrawn on every state change so each one can show its state.
        RecyclerView.Adapter adapter =
        recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position =
          intent.getIntExtra("com.mivorio.dev385961.app439973.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text =
        intent.getStringExtra("com.mivorio.dev385961.app439973.extra.NOW_PLAYING_TEXT");
        // Empty text means no track. Non-empty text is blanked while the service is stopped and
        // the title shows something other than no_track.
        if ((text != null) && (text.length() != 0)) {
         	if ((playerService != null) &&
         			(playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
         			(statusText != null) &&
         			(!(statusText.equals(getString(R.string.no_track))))) {
            text = "";
         	}
        } else {
         	text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev385961.app439973.broadcast.ERROR".equals(action)) {
      	String error =
        intent.getStringExtra("com.mivorio.dev385961.app439973.extra.ERROR_MESSAGE");
      	if (error != null) {
        	setTrackTitle(error);
      	}
      }
    }

  }
	
  /**
   * Registered in onStart for the cache's LOADED broadcast only.
   */
  public class AudioCacheServiceReceiver
  extends BroadcastReceiver {
    
    public AudioCacheServiceReceiver() {
      super();
    }
    
    public void onReceive(Context context,
                          Intent intent) {
      // The cache was loaded from its file, so a sync that ran on the empty map runs again.
      if (syncTask != null) {
        syncTask.cancel(true);
        syncTask = null;
      }
      startCacheSync();
    }

  }
	
  /**
   * Reacts to the playlist manager's broadcasts: a loaded or expanded list replaces the activity's
   * list, a missing one triggers expansion, and an expanding error collapses the refresh item.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    
    public PlaylistManagerReceiver() {
      super();
    }
    
    public void onReceive(Context context,
                          Intent intent) {
      
      String action = intent.getAction();

      if ("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      	// Decided before the list is swapped, against the old list: the service is fixed up
      	// afterwards when it holds no list or the same playlist as before.
      	boolean repairPlaylist =
        ((playerService != null) &&
         ((playerService.getPlaylist() == null) ||
          (playerService.getPlaylist().isSamePlaylist(playlist))));
      	// The saved modes override whatever the loaded file carried.
      	Playlist.RepeatMode repeatModeOnStop = getRepeatMode();
      	Playlist.ShuffleMode shuffleModeOnStop = getShuffleMode();
        Playlist loadedList =
        Audio89247_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
					playlist.repeatMode = repeatModeOnStop;
					playlist.shuffleMode = shuffleModeOnStop;
          // The service keeps its track in progress before the list is shown.
          syncServicePlaylist(Audio89247.this, playlist);
          refreshTrackList();
	  			updateShuffleIcon(getShuffleMode());
	  			updateRepeatIcon(getRepeatMode());
          // A loaded list is saved back; an expanded one was already saved by the manager through
          // SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (repairPlaylist) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
          }
        	updateSeekBarAndControls();
          if ((playerService != null) && (isPlayingCurrentPlaylist()) &&
          		(playerService.getPlaybackState() ==
          			AudioService.PlaybackState.Paused)) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      	// With nothing saved to load, the list is rebuilt from resources.
      	expandPlaylist();
      } else if ("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      	boolean repairPlaylist =
        ((playerService != null) &&
         ((playerService.getPlaylist() == null) ||
          (playerService.getPlaylist().isSamePlaylist(playlist))));
      	Playlist.RepeatMode repeatModeOnStop = getRepeatMode();
      	Playlist.ShuffleMode shuffleModeOnStop = getShuffleMode();
      	Playlist loadedList =
        Audio89247_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
         	playlist.repeatMode = repeatModeOnStop;
         	playlist.shuffleMode = shuffleModeOnStop;
          syncServicePlaylist(Audio89247.this, playlist);
          refreshTrackList();
	  			updateShuffleIcon(getShuffleMode());
	  			updateRepeatIcon(getRepeatMode());
          if (repairPlaylist) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
          }
        }
        startRefreshAnimation();
      } else if ("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        
      } else if ("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.broadcast.ERROR".equals(action)) {
      	String statusString =
        intent.getStringExtra(
            "com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS");
      	if (statusString != null) {
          PlaylistStatus status =
          PlaylistStatus.valueOf(statusString);
        	// Loading and saving errors change nothing on screen; only an expanding error
        	// collapses the refresh item.
        	switch (status) {
         		case ERROR_LOADING:
          case ERROR_SAVING:
          {
            
            break;
          }
          case ERROR_EXPANDING:
          {
        		startRefreshAnimation();
            break;
          }
        	}
      	}
      }
    }

  }
	
  /**
   * Registered from onStart to onStop for SetRingtoneService's success and error broadcasts;
   * neither one changes the screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    
    public SetRingtoneReceiver() {
      super();
    }
    
    public void onReceive(Context context,
                          Intent intent) {
      
      String action = intent.getAction();
      if ("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET".equals(action)) {
      	
      } else if ("com.mivorio.dev385961.app439973.SetRingtoneService.ERROR".equals(action)) {
      	
      }
    }

  }
	
  /**
   * The list is registered with the manager before the save intent starts, since the manager saves
   * its current playlist.
   */
  private void savePlaylist() {
	  Intent intent =
    new Intent("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.action.SAVE",
               null, this, Audio89247_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME",
                    "Audio89247_playlist.json");
    Audio89247_PlaylistManager.setCurrentPlaylist(playlist);
	  startService(intent);
  }

  /**
   * Refreshes seek bar, times, title and buttons from the service. When the service is on this
   * list the bar is enabled, its maximum is the duration, and the progress loop starts while
   * playing. Otherwise the bar is disabled, both times show 0:00, the title shows no_track and the
   * rows are redrawn. The bar is looked up again on every call.
   */
  private void updateSeekBarAndControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((playerService != null) && (isPlayingCurrentPlaylist())) {
    	  seekBar.setEnabled(true);
    	  if (playerService.hasTrack()) {
          seekBar.setMax(playerService.getDuration());
          // The title is replaced only when no title view is cached, no status text exists, or the
          // title shows no_track, so an error or status text set by a broadcast stays.
          if ((trackTitleView == null) || (statusText == null) ||
              (statusText.equals(getString(R.string.no_track)))) {
          	setTrackTitle(playerService.getNowPlayingText());
	        }
          int time = playerService.getPosition();
          if (time != -1) {
            seekBar.setProgress(time);
            setCurrentTimeText(TimeFormatter.format(time));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = playerService.getDuration();
          String durationText;
          if (duration != -1) {
            durationText =
              TimeFormatter.format(duration);
          } else {
            durationText = "0:00";
          }
          setTotalTimeText(durationText);
          if (playerService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
    	  } else {
  				seekBar.setProgress(0);
    	  }
        seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            
            // Only user drags seek, and only while the service is still on this list; the time
            // label follows the thumb either way.
            public final void onProgressChanged(SeekBar seekBar,
                                                int progress,
                                                boolean fromUser) {
              if (fromUser &&
                  (playerService != null)) {
                if (isPlayingCurrentPlaylist()) {
                  playerService.seekTo(progress);
                }
                setCurrentTimeText(
                    TimeFormatter.format(progress));
              }
            }
            
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
            
          });
        // Whether the service is playing stands in for the ready flag here.
        updatePlayPauseButtons(playerService.isPlaying());
      } else {
  			seekBar.setEnabled(false);
  	    seekBar.setProgress(0);
      	updatePlayPauseButtons(false);
  	    setCurrentTimeText("0:00");
  	    setTotalTimeText("0:00");
  	    setTrackTitle(getString(R.string.no_track));
	      startTitleBlink();
      	RecyclerView.Adapter adapter = recyclerView.getAdapter();
      	if (adapter != null) {
      		adapter.notifyDataSetChanged();
      	}
			}
    }
  }

  /**
   * Despite its name, stops the blinker and leaves the time visible; nothing happens before the
   * time view has been looked up.
   */
  private void startTitleBlink() {
    if (titleBlinker != null) {
      if (timeCurrentView != null) {
        titleBlinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }

	/**
	 * Collapses the refresh item's action view and clears the replay flag; called when expansion
	 * is done and from onStop.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Expands the refresh item's action view while expansion runs.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			// No menu item yet; handled once the options menu is created.
			refreshSpinning = true;
		}
	}

  @Override
  public void onTrackClick(int trackIndex) {
    // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrackAt(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Audio", "Play", "Audio89247");
  }

  /**
   * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share) and the item id is the track index, which
   * onContextItemSelected reads back. The ringtone entry needs both the flag and phone service.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu,
                                  int trackIndex) {
  	if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
	    AudioItem audioItem = playlist.getItem(trackIndex);
	    if (audioItem != null) {
		    menu.setHeaderTitle(audioItem.title);
		    menu.add(6,
		                trackIndex,
		                0,
		                R.string.audio_context_menu_track_info);
	    } else {
		    menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
	    if (ringtoneAllowed && hasPhoneService()) {
		    menu.add(1,
		             trackIndex,
		             0,
		             R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
		    menu.add(2,
		                trackIndex,
		                0,
		                R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3,
                 trackIndex,
                 0,
                 R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4,
                 trackIndex,
                 0,
                 R.string.audio_context_menu_share);
      }
  	}
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio89247_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 returns from the write-settings screen: with the grant, the stored request
   * continues to the storage step; without it, the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    switch (requestCode) {
      case 50:
      {
        if (canWriteSettings()) {
          if (permissionRequestCode != -1) {
            if (ringtoneRequestType != -1) {
              requestStorageThenSetRingtone(permissionRequestCode, ringtoneRequestType);
            }
          }
        } else {
          permissionRequestCode = -1;
          ringtoneRequestType = -1;
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons. Play hands the activity's list to the service and starts at the
   * list's current index, or 0 without a list. Previous and next go to the service while it plays
   * this list; otherwise they only move the local list's index and redraw the rows, so the next
   * play starts there.
   */
  @Override
  public void onClick(View sender) {
    
    if (sender == null) {
      return;
    }
    int id = sender.getId();
    if (id == R.id.play) {
    	if (playerService != null) {
        playerService.setPlaylist(playlist);
        playerService.startPosition = 0;
  			Intent intent = new Intent(playerService.getPlayAction(),
  	                               null,
  	                               Audio89247.this,
  	    													 playerService.getClass());
    			intent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
  			intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE",
                        0);
  			startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio89247");
    	}
    } else if (id == R.id.pause) {
    	if (playerService != null) {
  			Intent intent = new Intent(playerService.getPauseAction(),
  	                               null,
  	                               Audio89247.this,
  	    													 playerService.getClass());
  			startService(intent);
    	}
    } else if (id == R.id.stop) {
    	if (playerService != null) {
  			Intent intent = new Intent(playerService.getStopAction(),
  	                               null,
  	                               Audio89247.this,
  	    													 playerService.getClass());
  			startService(intent);
    	}
    } else if (id == R.id.prev) {
    	if (isPlayingCurrentPlaylist()) {
  			Intent intent = new Intent(playerService.getPreviousAction(),
  	                               null,
  	                               Audio89247.this,
  	    													 playerService.getClass());
  			startService(intent);
    	} else {
    		if (playlist != null) {
    			playlist.previous();
          RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else {
          Toast.makeText(this,
                         R.string.error_no_playlist,
                         Toast.LENGTH_LONG).show();
                         
    		}
    	}
    } else if (id == R.id.next) {
    	if (isPlayingCurrentPlaylist()) {
  			Intent intent = new Intent(playerService.getNextAction(),
  	                               null,
  	                               Audio89247.this,
  	    													 playerService.getClass());
  			startService(intent);
    	} else {
    		if (playlist != null) {
    			playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
          RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else {
          Toast.makeText(this,
                         R.string.error_no_playlist,
                         Toast.LENGTH_LONG).show();
    		}
    	}
    } else if (id == R.id.indicator_shuffle) {
    	// Toggles between SEQUENTIAL and SHUFFLE with a toast.
    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
    	if (shuffleMode ==
    			Playlist.ShuffleMode.SEQUENTIAL) {
    		setShuffleMode(
    				Playlist.ShuffleMode.SHUFFLE,
    				getString(R.string.audio_shuffle_is_on));
    	} else {
    		setShuffleMode(
    				Playlist.ShuffleMode.SEQUENTIAL,
    				getString(R.string.audio_shuffle_is_off));
    	}
    } else if (id == R.id.indicator_repeat) {
    	// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
    	Playlist.RepeatMode repeatMode = getRepeatMode();
    	switch (repeatMode) {
    		case ONE_TRACK:
    			setRepeatMode(
    					Playlist.RepeatMode.ALL_TRACKS,
    					getString(R.string.repeating_all_songs));
    			break;
    		case ALL_TRACKS:
    	  	setRepeatMode(Playlist.RepeatMode.OFF,
    	  			getString(R.string.repeat_is_off));
    	  	break;
    		case OFF:
    	  	setRepeatMode(
    	  			Playlist.RepeatMode.ONE_TRACK,
    	  			getString(R.string.repeating_current_song));
    	  	break;
    		default:
    	  	break;
    	}
    }
  }

  /**
   * Runs the action picked in a row's context menu; the group id names the action and the item id
   * is the track index. Sound actions check the write-settings grant first and the storage
   * permission after that. Share sends the row's text, and info opens the progress dialog that
   * starts the lookup. Groups 11 to 19 cover cache downloads, playback and deletion.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem audioItem;
    int id = item.getItemId();
    // Items without an id go to the base class.
    if (id == -1) {
      return super.onContextItemSelected(item);
    }
    int menuItemGroup = item.getGroupId();
    switch (menuItemGroup) {
    	case 1:
	      if (ringtoneAllowed) {
        	if (canWriteSettings()) {
	          // The track index travels as the second argument into the permission steps.
	          requestStorageThenSetRingtone(1, id);
        	} else {
        		requestWriteSettingsThenSetRingtone(1, id);
        	}
	      }
	      return true;
    	case 2:
	      if (notificationAllowed) {
        	if (canWriteSettings()) {
	          requestStorageThenSetRingtone(2, id);
        	} else {
        		requestWriteSettingsThenSetRingtone(2, id);
        	}
	      }
	      return true;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStorageThenSetRingtone(3, id);
          } else {
            requestWriteSettingsThenSetRingtone(3, id);
          }
        }
        return true;
      case 4:
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItemToSend = playlist.getItem(id);
            if (audioItemToSend != null) {
              String text = buildNowPlayingText(audioItemToSend);
              // A row with no title and no uri falls back to the listening_to text with the app
              // label.
              if (text.length() == 0) {
                Context context = this;
                text = 
                getString(R.string.listening_to,
                          AppLabels.getLabel(context, sourceIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this,
                             R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG).show();
                             
            }
          } else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
    	case 6:
	      if (playlist != null) {
	        audioItem = playlist.getItem(id);
	        if (audioItem != null) {
            // The pending item is set before showDialog(3), because onPrepareDialog reads it to
            // start the lookup.
            pendingAudioItem = audioItem;
            showDialog(3);
          }		        	
        }
        return true;
      case 11:
      {
      	if (playlist != null) {
      		audioItem = playlist.getItem(id);
      		if ((audioItem != null) && audioItem.isCacheable() &&
      				(!(audioItem.type.isLiveStream()))) {
              // A fresh request code keeps this PendingIntent distinct from earlier ones, so
              // PendingIntent.getService does not return an existing one with old extras.
              int requestCode = IdGenerator.next();
	            Playlist playlistCopy = playlist;
              String trackTitle = audioItem.title;
        			// The play intent names the track, this playlist and the manager's action
        			// prefix, and carries a PendingIntent that reloads the playlist file, so the
        			// service can load the list and start the track once the download finishes.
        			Intent i = new Intent(
        					"com.mivorio.dev385961.app439973.audio.action.PLAY",
                      null,
                      Audio89247.this,
                      AudioService.class);
	          i.putExtra(
	          		"com.mivorio.dev385961.app439973.extra.TRACK_INDEX", id);
	        	i.putExtra(
	              "com.mivorio.dev385961.app439973.extra.PLAYER_TYPE",
                    0);
      			if (playlistCopy != null) {
          		i.putExtra(
              		"com.mivorio.dev385961.app439973.extra.PLAYLIST_ID",
                  	playlistCopy.id);
        		}
      			i.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio89247_PlaylistManager.getActionPrefix());
          	if ((trackTitle != null) && (!trackTitle.isEmpty())) {
          		i.putExtra(
	              "com.mivorio.dev385961.app439973.extra.TITLE", trackTitle);
	          }
        		Intent loadPlaylistIntent =
            Audio89247_PlaylistManager.newLoadIntent(this, "Audio89247_playlist.json");
	          i.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_LOAD_INTENT",
                       PendingIntent.getService(this, IdGenerator.next(),
                                                loadPlaylistIntent, 0));
          		PendingIntent autoPlayIntent =
              PendingIntent.getService(this, requestCode, i, 0);
          	if (autoPlayIntent != null) {
          		// With the cache service bound the download is requested directly; otherwise a
          		// DOWNLOAD intent starts the service with the same auto-play intent.
          		if (cacheService != null) {
                cacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
          		} else {
                Intent intent =
                new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
                intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI",
                                audioItem.uri);
                intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY",
                                true);
                intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT",
                                autoPlayIntent);
                startService(intent);
          		}
            } else {
          	  Toast.makeText(this,
              R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
                return true;
              }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio89247");
      			return true;
      		}
        }
        return true;
      }
    	case 12:
	      if (playlist != null) {
	        audioItem = playlist.getItem(id);
	        if ((audioItem != null) && audioItem.isCacheable() &&
	        		(!(audioItem.type.isLiveStream()))) {
        		if (cacheService != null) {
        			cacheService.download(audioItem.uri);
        		} else {
              Intent intent =
              new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD",
                         null,
                         getApplicationContext(),
                         AudioCacheService.class);
              intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI",
                              audioItem.uri);
              intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY",
                            false);
              startService(intent);
	          }
	        }		        	
        }
        return true;
      case 13:
      {
      	if ((playlist != null) && (cacheService != null)) {
      		audioItem = playlist.getItem(id);
      		if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
        	}
        }
        return true;
      }
      case 14:
      case 15:
      {
        playTrackAt(id);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio89247");
        return true;
      }
      case 16:
      case 17:
      case 18:
      {
      	// Pause, stop and restart act on the player only for the track in progress on this list.
      	// Restart of any other track only resets its saved position in the cache, and the rows are
      	// redrawn when a position changed.
      	if ((playerService != null) &&
      			(playlist != null)) {
	        boolean isCurrentTrack = false;
      		if (playlist.isSamePlaylist(playerService.getPlaylist()) &&
      				(playlist.isCurrentIndex(id))) {
      			isCurrentTrack = true;
      		}
      		boolean changed = false;
      		if (isCurrentTrack) {
      			// Clearing the start position and auto-play first keeps the service from resuming
      			// at an old offset after the action.
      			playerService.startPosition = 0;
	          playerService.setAutoPlay(false);
	          switch (menuItemGroup) {
	          	case 16: {
			        	Intent intent = new Intent(playerService.getPauseAction(),
			                                     null,
			                                     Audio89247.this,
			                                     playerService.getClass());
			    			startService(intent);
			    			return true;
	          	}
	          	case 17: {
			        	Intent intent = new Intent(playerService.getStopAction(),
			                                     null,
			                                     Audio89247.this,
			                                     playerService.getClass());
			    			startService(intent);
			    			return true;
	          	}
	          	case 18: {
	          		// Restart seeks to the beginning and also zeroes the cached resume position.
	          		playerService.seekTo(0);
	              if (cacheService != null) {
	              	cacheService.setSavedPosition(playlist.getUrl(id), 0);
	              }
	              changed = true;
			    			break;
	          	}
  				}
      		} else if ((menuItemGroup == 18) && (cacheService != null)) {
        		cacheService.setSavedPosition(playlist.getUrl(id), 0);
        		changed = true;
	        }
	        if (changed) {
	  			RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	        }
      	}
        return true;
      }
    	case 19:
	      if (playlist != null) {
	        audioItem = playlist.getItem(id);
	        if (audioItem != null) {
	        	// Deletes through the bound cache service, or through a DELETE intent when it is
	        	// not bound.
	        	if (cacheService != null) {
	        		cacheService.delete(audioItem.uri);
	        	} else {
	        		Intent intent =
	            new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DELETE",
	                       null,
	                       getApplicationContext(),
	                       AudioCacheService.class);
              intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI",
                              audioItem.uri);
                startService(intent);
	        	}
	        }		        	
        }
        return true;
      default:
      	return super.onContextItemSelected(item);
    }
  }

  /**
   * Sets up the controls and the list, restores saved state, then gets the playlist in one of
   * three ways: wait for a load already running in the manager, ask the manager to load an
   * expandable list, or build the list straight from resources. Colors start from the theme until
   * the toolbar swatch arrives.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    broadcastManager =
    LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio89247_activity_title);
    
    // The controls must be inflated from the stub before the button lookups below can find them.
    ViewStub musicControlsLayout =
    (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsLayout != null) {
      musicControlsLayout.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own id.
      musicControlsLayout.setInflatedId(-1);
      View controls = musicControlsLayout.inflate();
      if (controls == null) {
        musicControlsLayout.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton =
      (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton =
      (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    ImageButton prevButton =
    (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton =
    (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    
    ImageButton shuffleButton =
    (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton =
    (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView =
    (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // Restoring statusText also puts it back into the title view right away.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
      refreshSpinning =
      savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
      savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
      savedInstanceState.getBoolean("PlaylistIsExpandable");
      permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
      ringtoneRequestType = savedInstanceState.getInt("RingtoneRequestType", -1);
    }

		Intent intent = getIntent();
    if (intent != null) {
    	// The auto-play extra counts only on a fresh start, so recreation does not replay the
    	// track.
    	autoPlayTrack = (savedInstanceState == null) ?
      intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
  	startPlaybackPending = false;
		// A load already running, for example after rotation, is not started again; its broadcast
		// installs the list. On a fresh start the refresh item is decided here, and the spinner
		// returns if an expansion is running.
		if (Audio89247_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable =
        Playlist.isExpandable(this,
                   R.array.Audio89247_track_types,
                   R.array.Audio89247_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio89247_PlaylistManager.isExpanding(this)) {
				stopRefreshAnimation();
			}
		} else {
			playlistExpandable =
      Playlist.isExpandable(this,
                 R.array.Audio89247_track_types,
                 R.array.Audio89247_track_files);
			if (playlistExpandable) {
        long maxAgeMillis =
          (showingTrackInfo || (pendingAudioItem != null)) ? 0 : 86400000;
				needRefreshAction = true;
        loadPlaylist(maxAgeMillis);
			} else {
      	// A list that cannot be expanded is built directly from the four resource arrays and shown
      	// without the manager.
      	Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio89247/playlist_439973_385961_89247";
        expander = expander.fromResources(
                      this,
                      R.array.Audio89247_track_files,
                      R.array.Audio89247_track_titles,
                      R.array.Audio89247_track_descriptions,
                      R.array.Audio89247_track_types);
      	expander.source = Playlist.PlaylistSource.AUTOMATIC;
      	expander.shuffleMode = getShuffleMode();
      	expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
      	refreshTrackList();
			}
		}

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display =
    ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    applyThemeColors(-1);

  }

  /**
   * Builds the managed dialogs: 2 shows track info, 3 is an indeterminate progress dialog shown
   * during a lookup. The framework keeps a built dialog until removeDialog, and onPrepareDialog
   * refills it before each show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    switch (id) {
      case 2:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
                                      .setTitle(R.string.track_info_dialog_title)
                                      .setView(trackInfoView)
                                      .setPositiveButton(android.R.string.ok,
                                          new DialogInterface.OnClickListener() {
                                            public final void onClick(DialogInterface dialogInterface,
                                                                      int i) {
                                              // OK and cancel both clear the flag, so recreation
                                              // does not reopen the dialog.
                                              showingTrackInfo = false;
                                            }
                                          })
                                      .setOnCancelListener(
                                          new DialogInterface.OnCancelListener() {
                                            public final void onCancel(DialogInterface dialog) {
                                              showingTrackInfo = false;
                                            }
                                          })
                                      .create();
      }
      case 3:
      {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
              // Cancelling stops the running lookup and removes the dialog, so the next request
              // builds a fresh one.
              if (currentTask != null) {
                currentTask.cancel(true);
                currentTask = null;
                pendingAudioItem = null;
                removeDialog(3);
              }
            }
          });
        return dialog;
      }
      default:
      {
        return super.onCreateDialog(id);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is shown as an icon when room allows, or removed when sharing is off.
    if (shareMenuVisible) {
      MenuItem viewShareMenu = menu.findItem(R.id.share);
      if (viewShareMenu != null) {
        viewShareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (viewShareMenu != null) {
          viewShareMenu.setShowAsAction(
              MenuItem.SHOW_AS_ACTION_IF_ROOM);
          viewShareMenu.setIcon(
              R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable lists, and a spinner requested before the menu
    // existed is replayed here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        stopRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {

    // The lookup is cancelled so its callback cannot show a dialog on a destroyed activity.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingAudioItem = null;
		playerService = null;

    titleBlinker.stop();
    super.onDestroy();

  }

  /**
   * Handles the options menu. Shuffle items leave result false, so the base class also sees them.
   * Repeat items act only with a list. Refresh saves the scroll position and rebuilds the list.
   * Share builds its text from the service's current track or else the list's current item. Go to
   * current track scrolls to the service's index.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null) {
        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        	result = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null) {
        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        	result = true;
        }
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null) {
			    setRepeatMode(Playlist.RepeatMode.OFF, null);
        	result = true;
        }
        break;
      }
      case R.id.refresh:
      {
        savePlaybackPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Refresh", "Audio89247");
        Analytics.logDetail("Audio", "Refresh", null);
      	result = true;
        break;
      }
      case R.id.stop:
    	{
    		if (playerService != null) {
      		Intent intent = new Intent(playerService.getStopAction(),
      	                           null,
      	                           Audio89247.this,
      	    												 playerService.getClass());
  					startService(intent);
  				}
        result = true;
        break;
      }
      case R.id.share:
      {
        Intent intent = null;
        String text = "";
        // Sharing uses the now-playing text unless it is no_track, and adds the uri of a remote
        // item after a space.
        if ((playerService != null) && (playerService.hasTrack())) {
          String title = playerService.getNowPlayingText();
          if ((title != null) && (title.length() > 0)) {
          	if (!(title.equals(getString(R.string.no_track)))) {
     					text = getString(R.string.listening_to, title);
     				}
          }
          AudioItem audioItem = playerService.getCurrentItem();
          if ((audioItem != null) && (audioItem.isRemote())) {
          	if (text.length() > 0) {
          		text += " ";
          	}
            String url = audioItem.uri;
            text += url;
          }
        } else if (playlist != null) {
        	if (playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            text = buildNowPlayingText(audioItem);
          }
        }
        // With no text from either source the app label is shared instead.
        if (text.length() == 0) {
          Context context = this;
          text = getString(R.string.listening_to,
                           AppLabels.getLabel(context, sourceIndex));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        result = true;
        break;
      }
      case R.id.goto_current_track:
    	{
  			// Scrolls only while the service plays this list and has a current item.
  			if (isPlayingCurrentPlaylist() && playerService.getCurrentItem() != null) {
  				layoutManager.scrollToPosition(playerService.getPlaylist().getCurrentIndex());
  			} else {
  				Toast.makeText(this,
  						R.string.no_current_track, Toast.LENGTH_LONG).show();
  			}
  			result = true;
				break;
      }
    }
    
    if (!result) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    }
    
    return result;

  }

	@Override
  protected void onPause() {
		super.onPause();
		// The scroll position and playback state are saved each time the screen leaves the
		// foreground.
		savePlaybackPosition();
    retainingInstance = false;
	}

  /**
   * Fills the dialogs before each show. For 2, each section's heading, line and text are shown
   * together only when the text is non-empty, and the description's scroll is restored after
   * layout. For 3, the pending item selects the lookup: a Downloader for a live stream whose uri
   * passes isNewBadHtml, empty Shoutcast info for any other live stream, AssetInfoTask for an
   * asset, and FileInfoTask for other files.
   */
  @Override
  protected void onPrepareDialog(int id,
                                 Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleView =
        (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView =
        (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView =
        (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView =
        (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView =
        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView =
        (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted, because scrolling before layout has no height to scroll within.
              scrollView.post(
              new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem audioItem = pendingAudioItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (isNewBadHtml(audioItem.uri)) {
            pendingAudioItem = audioItem;
            Downloader task = new Downloader(new Audio89247$16(this, audioItem));
            currentTask = task;
            task.execute(new String[] {audioItem.uri});
          } else {
            showTrackInfo(audioItem, ShoutcastInfo.empty());
          }
        } else {
          pendingAudioItem = audioItem;
          Audio89247$17 callback = new Audio89247$17(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            currentTask = task;
            try {
              String path = audioItem.uri;
              // A non-empty playlist folder prefixes the asset path: folder "audio" and uri
              // "a.mp3" open "audio/a.mp3".
              String localFolder = (playlist != null) ? playlist.folder : null;
              if ((localFolder != null) && (!("".equals(localFolder)))) {
                path = localFolder + "/" + path;
              }
              task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            } catch (IOException e) {
              // A failed open clears the lookup state before the failure callback is posted.
              e.printStackTrace();
              currentTask = null;
              pendingAudioItem = null;
              if (handler != null) {
                handler.post(new Audio89247$18(this, audioItem));
              }
            }
          } else {
            FileInfoTask task = new FileInfoTask(callback);
            currentTask = task;
            task.execute(new String[] {audioItem.uri});
          }
        }
      } else {
        // With no pending item, for example after a restore with nothing in flight, the progress
        // dialog is removed and a toast says the track info is unavailable.
        if (handler != null) {
          handler.post(new Audio89247$19(this));
        }
        Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem viewItem = menu.findItem(R.id.shuffle_mode);
		if (viewItem != null) {
			SubMenu viewMenu = viewItem.getSubMenu();
			if (viewMenu != null) {
				viewItem = viewMenu.findItem(
						(getShuffleMode() ==
			 			 		Playlist.ShuffleMode.SEQUENTIAL) ?
			 			R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (viewItem != null) {
		  		viewItem.setChecked(true);
				}
			}
		}
		viewItem = menu.findItem(R.id.repeat_mode);
		if (viewItem != null) {
			SubMenu viewMenu = viewItem.getSubMenu();
			if (viewMenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				viewItem = viewMenu.findItem(id);
				if (viewItem != null) {
		  		viewItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
  }

	/**
	 * Answers the storage prompt: codes 1, 2 and 3 set ringtone, notification or alarm for the
	 * stored track index when granted. The stored request is cleared whatever the answer,
	 * including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
      case 1:
      {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(ringtoneRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2:
      {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(ringtoneRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3:
      {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(ringtoneRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	  permissionRequestCode = -1;
    ringtoneRequestType = -1;
	}

  /**
   * For expandable lists only: an EXPANDED status triggers a new expansion, and a SAVED status
   * triggers a load with a 24-hour maximum age; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
			PlaylistStatus playlistStatus = Audio89247_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
    		expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000);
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
    // Set during a configuration change and cleared again in onPause.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info, dialog flags, refresh state, pending permission request and title for
   * recreation. The dialog's scroll offset is captured at this moment and only while the dialog
   * shows.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {

    super.onSaveInstanceState(savedInstanceState);

    if (pendingAudioItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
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
    savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
    savedInstanceState.putInt("RingtoneRequestType", ringtoneRequestType);
    savedInstanceState.putString("StatusText", statusText);

  }

  /**
   * Binds the player unless a bind is already done or pending, binds the cache service, and
   * registers the four receivers, each only while its field is null, so onStop's unregistering
   * pairs with this. The final refresh shows no_track until onServiceConnected supplies the
   * service.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!(serviceBound || serviceBinding)) {
    	serviceBinding = true;
		  Intent intent =
      new Intent("com.mivorio.dev385961.app439973.audio.action.START",
                 null,
                 Audio89247.this,
                 AudioService.class);
		  intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
		  bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound for the whole start, so the track menu's cache actions reach it
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    IntentFilter filter = null;
    if (playerReceiver == null) {
			filter =
    	new IntentFilter("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev385961.app439973.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver =
    	new AudioServiceReceiver();
			if (playerReceiver != null) {
				broadcastManager.registerReceiver(playerReceiver,
                                          filter);
			}
    }
    if (ringtoneReceiver == null) {
			filter =
        new IntentFilter("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev385961.app439973.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver =
        new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
                                          filter);
			}
    }
    if (playlistReceiver == null) {
			filter =
        new IntentFilter("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev385961.app439973.Audio89247.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver =
        new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
                                          filter);
			}
    }
    if (cacheReceiver == null) {
			filter =
        new IntentFilter("com.mivorio.dev385961.app439973.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver =
        new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver,
                                          filter);
			}
    }
    updateSeekBarAndControls();
  }

  /**
   * Reverses onStart: an expandable list is saved unless a save is already running, the sync is
   * cancelled, both services are unbound and all receivers are unregistered. Cached views are
   * dropped so the next start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable &&
            (!(Audio89247_PlaylistManager.isSaving(this)))) {
      savePlaylist();
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    unbindService(cacheConnection);
    cacheBound = false;
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (playerReceiver != null) {
    	broadcastManager.unregisterReceiver(playerReceiver);
    	playerReceiver = null;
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
    trackTitleView = null;
    seekBar = null;
    startRefreshAnimation();
  }

  /**
   * A dark muted color of -1 leaves the controls bar background alone; the swatch's accent, which
   * may itself be -1, is handed to applyThemeColors, where -1 falls back to the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int darkMutedColor,
                                      int accentColor) {
    if (darkMutedColor != -1) {
      toolbarColor = darkMutedColor;
      LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (musicLayout != null) {
        musicLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Supplies the layout that onCreate's view lookups rely on.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

}
