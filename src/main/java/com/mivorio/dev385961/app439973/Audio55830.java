/*
 * Shows one playlist as a scrolling track list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The list is either built
 * straight from resource arrays or, when it is expandable, loaded or expanded by the
 * Audio55830_PlaylistManager service, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers four local
 * receivers; onStop saves an expandable list, cancels any cache sync, unbinds and unregisters
 * everything again. The controls are updated both from AudioServiceReceiver broadcasts and by
 * refreshPlaybackUi, which reads the service directly and starts a once-a-second seek updater
 * while it plays. Each track row's context menu can set the track as a system sound after
 * permission steps, share it, show its info in a dialog, or run cache and playback actions.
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
 * The activity is itself the click listener for the transport buttons and the adapter's
 * track-click and track-menu listener, so PlaylistAdapter calls straight back into onTrackClick
 * and onCreateTrackMenu.
 */
public class Audio55830 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * One file name is used for the load, expand and save intents, so the list saved in onStop or
	 * after a load is the same file a later loadPlaylistFile reads.
	 */
	private static final String PLAYLIST_FILENAME = "Audio55830_playlist.json";

	/**
	 * These three values serve as context-menu group ids (menu.add(1|2|3, ...)), as permission
	 * request codes and as the stored pendingRequestCode, so onContextItemSelected,
	 * requestSystemSound and onRequestPermissionsResult can all switch on the same constants.
	 */
	private static final int REQUEST_FILE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_FILE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_FILE_PERMISSION_ALARM = 3;

	private static boolean flag = true;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Handles the audio service's local broadcasts. Every broadcast is dropped unless the service
	 * holds the same playlist as this screen, so playback of another list never moves these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (!Audio55830.this.isServicePlayingPlaylist()) {
					return;
				}
				if ("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED".equals(action)) {
					String str = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.STATE");
					intent.getIntExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of a PlaybackState constant;
					// Enum.valueOf throws for any other text and for a missing extra.
					switch (AudioService.PlaybackState.valueOf(str)) {
						case Preparing:
							if (Audio55830.this.audioService != null) {
								setTrackTitle(Audio55830.this.audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							stopBlinking();
							if (Audio55830.this.seekBar != null) {
								Audio55830.this.seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// onStop sets seekBar to null, so the Stopped case looks the view up
							// again before resetting it to 0.
							if (Audio55830.this.seekBar == null) {
								Audio55830.this.seekBar = (SeekBar) Audio55830.this.findViewById(R.id.seekbar);
							}
							if (Audio55830.this.seekBar != null) {
								Audio55830.this.seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayButtons(false);
							stopBlinking();

							// The title is blanked only when it shows something other than the
							// no_track text, so a stop with no track keeps that text on screen.
							if (Audio55830.this.statusText != null && !Audio55830.this.statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// refreshPlaybackUi reads duration and position from the service and
							// posts the seek updater, so a resumed track picks up its place.
							refreshPlaybackUi();
							updatePlayButtons(true);
							stopBlinking();
							break;
						case Paused:
							// In the Paused state the time text starts blinking; any of Preparing,
							// Stopped or Playing stops it again and leaves the text visible.
							updatePlayButtons(false);
							if (Audio55830.this.blinker != null) {
								Audio55830.this.blinker.start();
							}
							break;
						default:
							break;
					}
					// Every state change redraws the list so that the rows' playing and paused
					// marks follow the current track.
					RecyclerView.Adapter adapter = Audio55830.this.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio55830.this.seekBar != null) {
						// The position uses the same unit as the seek bar's maximum, which
						// refreshPlaybackUi sets from the service's duration.
						int seekPosition = intent.getIntExtra("com.mivorio.dev385961.app439973.extra.SEEK_POSITION", 0);
						Audio55830.this.seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.NOW_PLAYING_TEXT");
					// A missing or empty text falls back to no_track. A non-empty text is replaced
					// by an empty one when the service is Stopped and the title is not already
					// no_track, so a stopped player does not show a stale track name.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (Audio55830.this.audioService != null
							&& Audio55830.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& Audio55830.this.statusText != null && !Audio55830.this.statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev385961.app439973.broadcast.ERROR".equals(action)) {
					// Only the ERROR action gets here, because the condition above rejects
					// TRACK_CHANGED; the error message replaces the title, and a missing message
					// leaves the title as it was.
					String message = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
		}
	}

	/**
	 * Registered for the cache service's LOADED broadcast. startCacheSync starts nothing while
	 * cacheTask is set, so the running or finished task is cancelled and cleared first.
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
			} else if ("com.mivorio.dev385961.app439973.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces this.playlist
	 * with the stored repeat and shuffle modes laid over it; NOT_LOADED falls back to expanding
	 * from resources; an expand error only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist must be worked out before this.playlist is replaced, since it
				// compares the service's list with the old one. It is also true when the service
				// has no list at all.
				boolean samePlaylist = Audio55830.this.audioService != null && (Audio55830.this.audioService.getPlaylist() == null || Audio55830.this.audioService.getPlaylist().isSamePlaylist(Audio55830.this.playlist));
				// The modes come from the app preferences, so whatever modes the loaded file
				// carried are overwritten by the user's current choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio55830_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					Audio55830.this.playlist = newList;
					Audio55830.this.playlist.repeatMode = repeatMode;
					Audio55830.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio55830.this.playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the LOADED branch saves here; the EXPANDED branch does not, because
					// expandPlaylist already sends SAVE_AFTER_EXPANDING with its request.
					savePlaylist();

					if (samePlaylist) {
						Audio55830.this.audioService.setPlaylist(Audio55830.this.playlist);
						Audio55830.this.audioService.startPosition = 0;
					}

					// Called after the new list is in place so that the seek bar, title and
					// buttons are judged against the new list rather than the old one.
					refreshPlaybackUi();
					// Restores the blinking time for a service that is paused on this list, in the
					// same way as the Paused case of AudioServiceReceiver.
					if (Audio55830.this.audioService != null && Audio55830.this.isServicePlayingPlaylist() && Audio55830.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio55830.this.blinker != null) {
							Audio55830.this.blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file exists, so the list is rebuilt from the resource arrays,
				// which also shows the refresh progress until PLAYLIST_EXPANDED or ERROR arrives.
				expandPlaylist();
			} else if ("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = Audio55830.this.audioService != null && (Audio55830.this.audioService.getPlaylist() == null || Audio55830.this.audioService.getPlaylist().isSamePlaylist(Audio55830.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio55830_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					Audio55830.this.playlist = newList;
					Audio55830.this.playlist.repeatMode = repeatMode;
					Audio55830.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio55830.this.playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist) {
						Audio55830.this.audioService.setPlaylist(Audio55830.this.playlist);
						Audio55830.this.audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no list, so a failed
				// expansion does not leave it running.
				hideRefreshProgress();
			} else if ("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS");
				if (status != null) {
					// STATUS must be the name of a PlaylistStatus constant. Only ERROR_EXPANDING
					// changes the screen; save and load errors are received and ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;

	private View trackInfoView;

	/**
	 * True while the track info dialog (id 2) is up. It is saved with the instance state so that
	 * after recreation onPrepareDialog fills the dialog again; the OK button or a cancel clears
	 * it.
	 */
	boolean showingTrackInfo;
	private boolean cacheBound;
	/**
	 * Reschedules itself every 1000 ms through seekBar.postDelayed only while the service reports
	 * playing, so the chain ends by itself after a pause or stop, or once seekBar or the service
	 * is gone. A position of -1 is written to the bar as it is, but the time text shows 0:00.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && Audio55830.this.seekBar != null) {
				int seekPosition = audioService.getPosition();
				String currentTimeText;
				if (seekPosition != -1) {
					Audio55830.this.seekBar.setProgress(seekPosition);
					currentTimeText = TimeFormatter.format(seekPosition);
				} else {
					Audio55830.this.seekBar.setProgress(seekPosition);
					currentTimeText = "0:00";
				}
				setCurrentTime(currentTimeText);
				if (audioService.isPlaying()) {
					Audio55830.this.seekBar.postDelayed(Audio55830.this.seekUpdater, 1000);
				}
			}
		}
	};

	private AudioCacheService cacheService;

	/**
	 * Made on the thread that builds the activity, so runnables posted by showTrackInfo and
	 * onPrepareDialog run on the main thread where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Passed to AppLabels.getLabel to name the app in share text when a track gives no text of its
	 * own.
	 */
	int fallbackTitleId = -1;

	/**
	 * Each run flips currentTimeView between VISIBLE and INVISIBLE using blinkVisible;
	 * stopBlinking stops the blinker and forces the view back to VISIBLE.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int intValue;
				if (blinkVisible) {
					intValue = View.VISIBLE;
				} else {
					intValue = View.INVISIBLE;
				}
				currentTimeView.setVisibility(intValue);
				Audio55830.this.blinkVisible = !Audio55830.this.blinkVisible;
			}
		}
	});
	/**
	 * These flags gate the context menu: onCreateTrackMenu adds an item only when its flag is set,
	 * and onContextItemSelected checks the flag again before acting.
	 */
	private boolean notificationAllowed = true;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean autoPlayOnLoad;
	/**
	 * The uri compared by isNewTrackInfo; an item whose uri equals it shows its info without a
	 * network lookup. Saved and restored under "LastBad7Html".
	 */
	volatile String failedTrackName;
	private boolean ringtoneAllowed = true;
	private boolean refreshInProgress;
	private boolean blinkVisible = false;
	/**
	 * The running track-info lookup; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and set to null when the info is shown.
	 */
	LoaderTask pendingTask;
	/**
	 * Audio file currently being loaded for display of track info
	 */
	AudioItem pendingItem;
	/**
	 * All four receivers are registered with this LocalBroadcastManager, so only broadcasts sent
	 * inside this app reach them.
	 */
	private LocalBroadcastManager localBroadcast;
	/**
	 * Request code set when a permission request is made; cleared after action taken or abandoned
	 */
	private int pendingRequestCode = -1;

	/**
	 * Argument set when a permission request is made;
	 * cleared after action taken or abandoned
	 */
	private int pendingRequestArg = -1;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private ImageButton pauseButton;

	private ImageButton playButton;

	/**
	 * ARGB white with alpha 0xdf, kept until applyThemeColors replaces it with a theme colour;
	 * used for active shuffle and repeat icons and the transport controls.
	 */
	private int defaultColor = 0xdfffffff;

	private int iconColor = 0xdfffffff;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Mirrors the text last passed to setTrackTitle. Several places compare it with the no_track
	 * string to decide whether the title may be overwritten.
	 */
	private String statusText;

	private SeekBar seekBar;

	private TextView titleView;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
	 * -1 means none. Whichever of onServiceConnected or refreshTrackList has both list and service
	 * first consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;

	private android.widget.Toast toast = null;

	/**
	 * serviceBinding marks a bind request in flight so that onStart and playTrack do not bind
	 * twice; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	/**
	 * Once connected, the screen and the service are made to agree on the playlist, any pending
	 * auto-play runs, and the shuffle and repeat icons are drawn from the stored modes.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and the service read from its serviceReference;
			// the result may be null, which the checks below allow for.
			AudioService audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio55830.this.audioService = audioService;
			Audio55830.this.serviceBound = true;
			// Runs first so the seek bar, title and buttons show the service's state before the
			// playlist is reconciled below.
			refreshPlaybackUi();
			if (Audio55830.this.audioService != null && isServicePlayingPlaylist() && Audio55830.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio55830.this.blinker != null) {
					Audio55830.this.blinker.start();
				}
			}

			// Give the service this playlist when it has none of its own
			if (Audio55830.this.playlist != null && Audio55830.this.audioService != null) {
				// An empty service list is treated like no list: this screen's list is handed over
				// with auto-play off, so nothing starts playing by itself.
				Playlist serviceList = Audio55830.this.audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					Audio55830.this.audioService.setPlaylist(Audio55830.this.playlist);
					Audio55830.this.audioService.startPosition = 0;
					Audio55830.this.audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same playlist, this screen adopts the
					// service's instance, so both share one current index, order and playback
					// state, and the adapter is pointed at it too.
					if (Audio55830.this.playlist.isSamePlaylist(serviceList)) {
						Audio55830.this.playlist = serviceList;
						Audio55830.this.audioService.startPosition = 0;
						Audio55830.this.audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// This covers a list that was ready before the service connected; refreshTrackList
				// covers the reverse order. Each path clears autoPlayTrack and autoPlayOnLoad, so
				// a pending auto-play runs once.
				if (Audio55830.this.autoPlayTrack >= 0) {
					playTrack(Audio55830.this.autoPlayTrack);
					Audio55830.this.autoPlayTrack = -1;
					Audio55830.this.autoPlayOnLoad = false;
				} else if (Audio55830.this.autoPlayOnLoad) {
					playTrack(0);
					Audio55830.this.autoPlayOnLoad = false;
				}
			}
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy
			// sets it to null.
			Audio55830.this.serviceBound = false;
		}
	};

	/**
	 * When the cache service connects it is given its global and per-screen cache file names, then
	 * a sync runs. The sync needs both the list and this service, so refreshTrackList also tries
	 * to start it for the case where the list arrives later.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio55830.this.cacheService = cacheService;
			Audio55830.this.cacheBound = true;
			Audio55830.this.cacheService.setGlobalCacheFile("audio_cache.dat");
			Audio55830.this.cacheService.setCacheFile("Audio55830_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio55830.this.cacheBound = false;
			Audio55830.this.loadTask = null;
		}
	};
	private AudioCacheLoader loadTask;
	/**
	 * Set to true when a configuration change retains state and back to false in onPause.
	 */
	private boolean configChanging;
	private Playlist playlist;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track types and files allow the list to be fetched by the playlist manager; it
	 * chooses between the manager path and building the list straight from resources, and it
	 * decides whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * The toolbar's refresh item, kept only when refreshNeeded; updateRefreshProgress and
	 * hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	private boolean refreshNeeded;
	private int toolbarColor;

	private boolean shareAllowed = true;
	private boolean alarmAllowed = true;

	private boolean shareMenuShown = true;

	int trackInfoScrollY;

	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String trackInfoYear;
	String infoGenre;
	String infoDetails;
	String infoDescription;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Builds the share text for one item. Example: title "Song", album "A", artist "B", year ""
	 * gives "Song (A, B)". A web uri is appended after a space. With no title, the uri alone is
	 * used. The result is wrapped in the listening_to string; an empty text stays empty.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// A second example: album empty, artist "B", year "1999" gives "Song (B, 1999)";
				// album "A" alone gives "Song (A)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				listeningText = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listeningText = item.uri;
				}
			}
		}
		return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
	}

	/**
	 * Stores mode and position first so that a dialog answer, a permission result or a return from
	 * settings can resume the request. With storage permission granted the sound is set at once
	 * and the stored values cleared; otherwise a rationale dialog or a direct permission request
	 * follows. Example: mode 2, position 5 calls setSystemSound(5, TYPE_NOTIFICATION).
	 */
	private void requestSystemSound(final int mode, int position) {
		pendingRequestCode = mode;
		pendingRequestArg = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio55830.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (mode) {
				case REQUEST_FILE_PERMISSION_RINGTONE:
					setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_FILE_PERMISSION_NOTIFICATION:
					setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_FILE_PERMISSION_ALARM:
					setSystemSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(Audio55830.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Explain to the user why the permission is needed
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEUTRAL:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode still holds the mode saved above, so
							// onRequestPermissionsResult maps the answer back to ringtone,
							// notification or alarm.
							ActivityCompat.requestPermissions(Audio55830.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
					}
				}
			};
			DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			};
			showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);
		} else {
			// The mode is the request code, so the grant arrives in onRequestPermissionsResult
			// under the same constant, which then reads pendingRequestArg for the track position.
			ActivityCompat.requestPermissions(Audio55830.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
		}
	}

	/**
	 * maxAge is in milliseconds; onCreate passes one day, or 0 while a track info dialog is shown
	 * or being fetched, and onRestart passes one day. The answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.action.LOAD", null, this, Audio55830_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		Audio55830.this.startService(loadIntent);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Brings the cache service's entries in line with the files on disk for every track of the
	 * list, on a worker thread. With a bound audio service it also downloads queued tracks when a
	 * network is available, clears stale playing marks, and marks the service's current track as
	 * streaming, playing or paused. It returns whether any entry changed so onPostExecute knows to
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the background work reads the playlist and
		 * services through it.
		 */
		Audio55830 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The playlist and audio service are read once at the start, so a later swap of
			// this.playlist does not affect a sync already running.
			boolean changed = false;
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			if (playlist != null && owner.cacheService != null) {
				boolean prefetchAllowed = NetworkState.isAvailable();
				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays a different list, every item is compared with
					// AudioItem.empty(), so no row counts as the current track.
					AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is tested before each item, so cancel(true) from onStop or the
					// LOADED receiver ends the loop between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameTrack(playingItem);
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.cached) {
									// A cached entry is believed only if it names a non-empty file
									// that exists at the cache path; otherwise it is marked not
									// cached. Example: fileName "" or a deleted file gives
									// setCached(uri, false).
									boolean haveFile = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
									if (haveFile) {
										File file = new File(owner.cacheService.getCachePath(cacheItem.fileName));
										haveFile = file.exists();
									}
									if (!haveFile) {
										owner.cacheService.setCached(uri, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED entry not yet marked cached becomes cached when
									// its file exists and is reset to NONE when it does not;
									// either way the list needs a redraw.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean haveFile = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
										if (haveFile) {
											File file = new File(owner.cacheService.getCachePath(cacheItem.fileName));
											haveFile = file.exists();
										}
										if (haveFile) {
											owner.cacheService.setCached(uri, true);
										} else {
											owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								// Queued tracks are downloaded only with a network and only when
								// cacheable and not a live stream. A PLAYING or STREAMING mark on
								// any track that is not the service's current one is turned into
								// STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (prefetchAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
									owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is marked even when the cache has no entry for its
							// uri yet; a stopped service leaves its mark unchanged.
							if (samePlaylist && sameItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; no downloads start
					// and no playing marks change.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean haveFile = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
									if (haveFile) {
										File file = new File(owner.cacheService.getCachePath(cacheItem.fileName));
										haveFile = file.exists();
									}
									if (!haveFile) {
										owner.cacheService.setCached(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean haveFile = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
										if (haveFile) {
											File file = new File(owner.cacheService.getCachePath(cacheItem.fileName));
											haveFile = file.exists();
										}
										if (haveFile) {
											owner.cacheService.setCached(uri, true);
										} else {
											owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for a sync that finished uncancelled and changed something.
			if (!isCancelled() && changed && owner.trackList != null) {
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stays set after the task finishes, so a later startCacheSync in the same start does nothing
	 * until the LOADED receiver or onStop clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Drops the finished lookup, then posts to the main thread: the progress dialog (id 3) is
	 * removed, the info fields are filled and the info dialog (id 2) is shown. Album, artist and
	 * year are emptied on this path because only the item and stream info are known.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					Audio55830.this.removeDialog(3);
					// Compared by identity, so an info object that is ShoutcastInfo.empty() is
					// handled as no info.
					if (info != null && info != ShoutcastInfo.empty()) {
						String line_sep = System.getProperty("line.separator");
						// Example: item title "Radio X" with song "Song Y" gives "Radio X", two
						// line separators, then "Song Y"; with an empty song title only "Radio X".
						infoTitle = info.getSongTitle().length() > 0 ? item.title + line_sep + line_sep + info.getSongTitle() : item.title;
						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum and bitrate, joined with the platform line separator.
						infoDetails = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line_sep + getString(R.string.metadata_peak_listeners, info.peakListeners) + line_sep + getString(R.string.metadata_max_listeners, info.maxListeners) + line_sep + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						infoTitle = item.title;
						infoDetails = "";
					}
					infoAlbum = "";
					infoArtist = "";
					trackInfoYear = "";
					infoDescription = item.description;
					// The scroll position goes back to the top so a new track's info is not shown
					// at the old offset.
					trackInfoScrollY = 0;
					Audio55830.this.showingTrackInfo = true;
					Audio55830.this.showDialog(2);
					// The label depends on whether this uri matches the stream most recently
					// recorded in failedTrackName.
					String analyticsValue = Audio55830.this.isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logDetail("Audio", "Show Track Info", analyticsValue);
				}
			});
		}
	}

	/**
	 * The track-info helpers (Audio55830$16..$18) call these: the stream's info is shown; around filling
	 * the fields, the finished lookup is dropped, the dialog's scroll goes back to the top, and the
	 * looked-up item is cleared.
	 */
	static void access$3300(Audio55830 page, AudioItem item, ShoutcastInfo info) {
		page.showTrackInfo(item, info);
	}

	static void access$5300(Audio55830 page) {
		page.pendingTask = null;
	}

	static void access$5100(Audio55830 page) {
		page.trackInfoScrollY = 0;
	}

	static void access$5500(Audio55830 page) {
		page.pendingItem = null;
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track where possible
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (this.audioService != null && newList != null) {
			Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// Every shown caller passes this.playlist as newList. This check therefore skips
				// the index carry-over when the service already holds an equal list (same id and tracks).
				if (!serviceList.isEqualTo(this.playlist)) {
					// A service list that is a different playlist is left alone: the method
					// returns before handing over newList, so the service keeps playing its own
					// list.
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise the item is searched in newList, first as an item
					// and then by uri. Example: index 3 holds another track, the current track is
					// found at 7 in newList, so newList's current index becomes 7.
					int position = serviceList.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(serviceList.getItem(position), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							position = newList.indexOf(item);
							if (position == -1) {
								position = newList.indexOfUri(item.uri);
							}
						} else {
							position = -1;
						}
					}
					// A result of -1 or an index outside newList leaves newList's own current
					// index as it was.
					if (newList.isValidIndex(position)) {
						newList.setCurrentIndex(position);
					}
				}
				// The service's playback state is copied onto the new list so rows drawn from it
				// show the same state.
				newList.playbackState = this.audioService.getPlaybackState();
			}
			// Reached also when the service has no list at all; in that case newList is handed
			// over without any index carry-over.
			this.audioService.setPlaylist(newList);
			this.audioService.startPosition = 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio55830_activity_title);
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * SEQUENTIAL and any other mode reset the shuffle drawable and tint it with iconColor; SHUFFLE
	 * keeps the current drawable and tints it with defaultColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int iconColor = this.iconColor;
			switch (mode) {
				case SEQUENTIAL:
					iconColor = this.iconColor;
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					iconColor = this.defaultColor;
					break;
				default:
					iconColor = this.iconColor;
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
			}
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes onto both this screen's list and the service's list, then into the app
	 * preferences under PLAYLIST_MODE, which getShuffleMode reads back. The menu path passes null
	 * text so no toast is shown; the toolbar button passes one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (this.audioService != null) {
			serviceList = this.audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is shuffled separately only when it is not in the same order as
			// this.playlist, so two lists that already matched are not given different orders.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !serviceList.hasSameOrder(this.playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// commit writes at once, so a getShuffleMode call straight after, for example from
		// onPrepareOptionsMenu, sees the new value.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF resets the plain repeat drawable and uses iconColor; ONE_TRACK switches to the
	 * repeat-one drawable. The final SRC_IN filter is the tint the icon ends with.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int iconColor = this.iconColor;
			switch (mode) {
				case OFF:
					iconColor = this.iconColor;
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					iconColor = this.defaultColor;
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					iconColor = this.defaultColor;
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					break;
				default:
					iconColor = this.iconColor;
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
			}
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service first, then to this screen's list, the icon and the REPEAT_MODE
	 * preference, so playback and display agree even without a loaded list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OK and Cancel share one listener and are told apart by the button id; a back press or tap
	 * outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(prompt);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The pause button shows only when currentTrack is true and the service holds this playlist;
	 * otherwise the play button shows. Both views are looked up lazily and kept, and when both are
	 * found exactly one is visible.
	 */
	private void updatePlayButtons(boolean currentTrack) {
		boolean state;
		if (currentTrack && isServicePlayingPlaylist()) {
			state = true;
		} else {
			state = false;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(state ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(state ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null uri counts as not new. Example: failedTrackName "x" and uri "x" give false, so
	 * onPrepareDialog shows the stored info without starting a download.
	 */
	private boolean isNewTrackInfo(String uri) {
		if (uri != null) {
			return !uri.equals(this.failedTrackName);
		} else {
			return false;
		}
	}

	/**
	 * Stores mode and position, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50; onActivityResult then resumes with the stored
	 * values. Cancel, back or any other button clears them.
	 */
	private void requestWriteSettingsPermission(final int mode, int position) {
		pendingRequestCode = mode;
		pendingRequestArg = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEUTRAL:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingIntent.setData(Uri.parse("package:com.mivorio.dev385961.app439973"));
						startActivityForResult(settingIntent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Only code 50, the return from the write-settings screen, is handled here. If the grant was
	 * given and both stored values are set, the request continues into requestSystemSound, which
	 * then checks storage permission; otherwise the stored request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
						requestSystemSound(pendingRequestCode, pendingRequestArg);
					}
				} else {
					this.pendingRequestCode = -1;
					this.pendingRequestArg = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One Toast instance is made lazily and reused, each call replacing its text; an empty or null
	 * text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * A color of -1 means no color was given, so the primary color of the toolbar_theme attribute
	 * is used; without that theme defaultColor keeps its old value. iconColor is the theme's
	 * secondary color derived from defaultColor. Transport buttons, title and times get
	 * defaultColor, the shuffle and repeat icons iconColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				this.defaultColor = color;
			}
		} else {
			this.defaultColor = color;
		}
		this.iconColor = this.defaultColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.defaultColor);
		}
		ImageView buttonIcon = (ImageView) findViewById(R.id.play);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView) findViewById(R.id.pause);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView nameView = (TextView) findViewById(R.id.track_title);
		if (nameView != null) {
			nameView.setTextColor(this.defaultColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.defaultColor);
		}
		buttonIcon = (ImageView) findViewById(R.id.prev);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView) findViewById(R.id.next);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		nameView = (TextView) findViewById(R.id.time_total);
		if (nameView != null) {
			nameView.setTextColor(this.defaultColor);
		}
	}

	/**
	 * Needs mounted external storage, a list and a valid position. Live streams are refused for
	 * every sound type, and ringtones are refused on devices without telephony. Otherwise the
	 * item, the list's folder and the type go to SetRingtoneService, which reports back through
	 * SetRingtoneReceiver's actions.
	 */
	private void setSystemSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	private void setTotalTime(String timeText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the list's current index, then needs both an adapter item at that position and a
	 * service; without them only the index changes. The whole list is handed to the service and
	 * started at TRACK_INDEX with auto-play off.
	 */
	private void playTrack(final int position) {
		if (this.playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", position);
			startService(intent);
			// titleView is dropped so the next setTrackTitle looks the view up again.
			this.titleView = null;
			// If the service is no longer bound, it is bound with the same play intent and
			// onServiceConnected refreshes the screen; otherwise the screen refreshes at once.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getSoundTypeName(int type) {
		int nameResId = -1;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the comparisons with
	 * no_track still work.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Puts an empty list built from the expander, with the stored modes, in the manager's current
	 * slot, then passes the resource array ids for files, titles, descriptions and types so the
	 * manager can fill it. The application context keeps the intent from holding this activity.
	 * The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55830_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.fileName = "Audio55830/playlist_439973_385961_55830";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio55830_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55830_track_files);
		expandIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55830_track_titles);
		expandIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55830_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55830_track_types);
		expandIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		Audio55830.this.startService(expandIntent);
		// Shows the spinner now, or defers it until onCreateOptionsMenu when the menu is not
		// ready.
		updateRefreshProgress();
	}

	/**
	 * The adapter is created once and later only given the new list. The scroll position saved by
	 * savePlaybackPosition is restored, a cache sync is tried, and a pending auto-play runs only
	 * when the service is stopped, or paused on another list, so current playback is not cut off;
	 * the flags are cleared either way.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55830);
			trackList.setAdapter(adapter);
		} else {
			adapter = trackList.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
		// These are the activity's own preferences, written by savePlaybackPosition, not the app
		// preferences that hold the modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		startCacheSync();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					Audio55830.this.playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnLoad = false;
			} else {
				if (autoPlayOnLoad) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						Audio55830.this.playTrack(0);
					}
					autoPlayOnLoad = false;
				}
			}
		}
	}


	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE under one name; getPreferences elsewhere keeps scroll
	 * and track state apart from it.
	 */
	private SharedPreferences getAppPreferences() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev385961.app439973.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The stored preference wins and defaults to OFF when unset; Enum.valueOf throws for stored
	 * text that names no constant. The list, service and OFF fallbacks apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Works like getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, plus the list's playback state and
	 * current index; refreshTrackList reads listIndex back to restore the scroll.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Starts the cache sync once this start has both the list and the cache service.
	 */
	private void startCacheSync() {
		// Starts only with both a list and a cache service and no existing task, so the several
		// callers cannot start two syncs.
		if (cacheTask == null && playlist != null && cacheService != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.owner = this;
			cacheTask.execute();
		}
	}

	/**
	 * True when the service's list is the same playlist as this one, whether or not it is playing;
	 * this is the gate for broadcasts, seeking and service-side previous and next.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only a device reporting
		// PHONE_TYPE_NONE is refused a ringtone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the refresh item present its action view expands at once; otherwise refreshInProgress
	 * is remembered, saved with the instance state, and acted on in onCreateOptionsMenu.
	 */
	private void updateRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	private void refreshPlaybackUi() {
		// Looked up on every call because onStop sets seekBar to null.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without the service holding this list, the controls show an idle state: disabled bar
			// at 0, play button, 0:00 times, no_track title, no blinking.
			if (audioService == null || !isServicePlayingPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				// The bar's maximum is the track duration, so broadcast and updater positions map
				// straight onto it. A -1 position or duration shows as 0:00.
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is unknown or still shows no_track, so a
					// text set by a broadcast or restored from state is kept.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = this.audioService.getPosition();
					String currentTimeText;
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						currentTimeText = TimeFormatter.format(seekPosition);
					} else {
						this.seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTime(currentTimeText);
					int duration = this.audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					boolean isPlaying = this.audioService.isPlaying();
					// The updater is posted only while playing; it stops itself when playback
					// stops.
					if (isPlaying) {
						this.seekBar.postDelayed(this.seekUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// Only user drags seek, and only when the service holds this list; the time text
				// follows the drag whenever a service is bound.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (Audio55830.this.audioService != null) {
								if (isServicePlayingPlaylist()) {
									Audio55830.this.audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.action.SAVE", null, this, Audio55830_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the list from its static current slot, so it is set before the SAVE
		// intent is sent.
		Audio55830_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Does nothing until currentTimeView has been found, because the view is needed to restore its
	 * visibility.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the whole list to the service and starts at its current index, or 0 without a
	 * list. Previous and next go to the service when it holds this list; otherwise they only move
	 * this list's current index and redraw. Shuffle toggles; repeat cycles OFF to ONE_TRACK to
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					playIntent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					String event = getAnalyticsEvent();
					String activityTitle = getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio55830");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * Callback used by PlaylistAdapter when user selects a track to play
	 *
	 * @param position track index of item selected
	 */
	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String event = getAnalyticsEvent();
		String activityTitle = getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio55830");
	}

	/**
	 * Callback used by PlaylistAdapter to initialise context menu for track
	 *
	 * @param menu     context menu handling track operations
	 * @param position index of track selected to show menu for
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each item's group id chooses the action and its item id carries the track position,
		// which onContextItemSelected reads back. Groups added here: 6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// only use a telephony device as a ringtone
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position; -1 marks an item that is not a track action and goes
		// to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		String activityTitle;
		// Groups 11 to 19 cover cache and playback actions; onCreateTrackMenu itself adds only
		// groups 1, 2, 3, 4 and 6.
		switch (item.getGroupId()) {
			case REQUEST_FILE_PERMISSION_RINGTONE:
				// Each system sound asks for write-settings access first when needed, then goes
				// through requestSystemSound for storage permission.
				if (ringtoneAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_FILE_PERMISSION_RINGTONE, position);
						return true;
					} else {
						requestSystemSound(REQUEST_FILE_PERMISSION_RINGTONE, position);
						return true;
					}
				}
				break;
			case REQUEST_FILE_PERMISSION_NOTIFICATION:
				if (notificationAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_FILE_PERMISSION_NOTIFICATION, position);
						return true;
					} else {
						requestSystemSound(REQUEST_FILE_PERMISSION_NOTIFICATION, position);
						return true;
					}
				}
				break;
			case REQUEST_FILE_PERMISSION_ALARM:
				if (alarmAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_FILE_PERMISSION_ALARM, position);
						return true;
					} else {
						requestSystemSound(REQUEST_FILE_PERMISSION_ALARM, position);
						return true;
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					AudioItem itemToShare = null;
					if (this.playlist != null) {
						itemToShare = playlist.getItem(position);
						if (itemToShare != null) {
							String listeningText = buildListeningText(itemToShare);
							// A track with neither title nor uri gives empty text, so the app's
							// label is shared instead.
							if (listeningText.length() == 0) {
								String appName = AppLabels.getLabel(this, fallbackTitleId);
								listeningText = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
			case 6:
				if (this.playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// Setting pendingItem before showDialog(3) matters: onPrepareDialog for
						// the progress dialog reads it to start the lookup.
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					AudioItem menuItem = playlist.getItem(position);
					if (menuItem != null && menuItem.isCacheable()
							&& !menuItem.type.isLiveStream()) {
						// Separate request codes from IdGenerator keep the play and load
						// PendingIntents distinct, so one does not replace the other or an earlier
						// one with the same intent.
						int requestCode = IdGenerator.next();
						Playlist listToQueue = playlist;
						String title = menuItem.title;
						Intent intent = new Intent("com.mivorio.dev385961.app439973.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
						if (listToQueue != null) {
							intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_ID", listToQueue.id);
						}
						intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_MANAGER_PREFIX", Audio55830_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev385961.app439973.extra.TITLE", title);
						}
						Intent managerIntent = Audio55830_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						int managerRequestCode = IdGenerator.next();
						// A load of the saved list file travels with the play request, so the
						// service can get the list back when it starts from the pending intent.
						PendingIntent managerPending = PendingIntent.getService(this, managerRequestCode, managerIntent, 0);
						intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_LOAD_INTENT", managerPending);
						PendingIntent intentToDispatch = PendingIntent.getService(this, requestCode, intent, 0);
						if (intentToDispatch != null) {
							// With the cache service bound, the download is asked for directly
							// with the play intent attached; otherwise a DOWNLOAD intent carrying
							// AUTOPLAY and the same pending intent starts the service.
							if (this.cacheService != null) {
								this.cacheService.download(menuItem.uri, false, true, intentToDispatch);
							} else {
								intent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", menuItem.uri);
								intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT", intentToDispatch);
								startService(intent);
							}
							activityTitle = getAnalyticsEvent();
							activityTitle = getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audio55830");
							return true;
						} else {
							Toast.makeText(Audio55830.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads the track without playing it; only cacheable tracks that are not live
			// streams qualify.
			case 12:
				if (this.playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(selectedItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			// Cancelling needs a bound cache service; there is no intent path for it.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				String analyticsEvent = getAnalyticsEvent();
				activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio55830");
				return true;
			// Pause and stop act only when this row is the service's current track in this list,
			// so another row's menu cannot pause the track that is playing.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// The current track is rewound by seeking the service to 0 and clearing its
					// saved position; any other track only has its saved position cleared, which
					// needs the cache service. The redraw shows the reset.
					boolean needNotification = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setSavedPosition(playlist.getUrl(position), 0);
						}
						needNotification = true;
					} else if (this.cacheService != null) {
						this.cacheService.setSavedPosition(playlist.getUrl(position), 0);
						needNotification = true;
					}
					if (needNotification) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached copy directly, or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (this.playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (this.cacheService != null) {
							cacheService.delete(selectedItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// A group whose conditions fail breaks out of the switch and still returns true, so the
		// item counts as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass sets up the layout, so the views looked up below exist after this call.
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio55830_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 lets the inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(-1);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.trackList = (RecyclerView) findViewById(R.id.recycler);
		/*
            Use this setting to improve performance if you know that changes in content
            do not change the layout size of the RecyclerView
            */
		this.trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.trackList.setLayoutManager(layoutManager);
		boolean fetchTrackInfo = false;
		// Restores the info dialog fields, title, refresh flags and any pending permission
		// request. A saved pendingItem means a lookup was under way, which onPrepareDialog
		// restarts.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.failedTrackName = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			fetchTrackInfo = this.pendingItem != null;
			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoDetails = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			this.pendingRequestArg = savedInstanceState.getInt("PendingRequestArg", -1);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play is taken only on first creation, so a rotation does not start the track
			// again.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			boolean mainTab = intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayOnLoad = false;
		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// will arrive at the receiver registered in onStart.
		boolean isLoading = Audio55830_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoading) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio55830_track_types, R.array.Audio55830_track_files);
			if (playlistExpandable) {
				this.refreshNeeded = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it fits in an int and widens to
				// long.
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				if (!this.showingTrackInfo && !fetchTrackInfo) {
					loadPlaylistFile(maxAgeMillis);
				} else {
					loadPlaylistFile(0L);
				}
			} else {
				// A list that is not expandable is built at once from the resource arrays and
				// shown without a manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileName = "Audio55830/playlist_439973_385961_55830";
				expander = expander.fromResources(this, R.array.Audio55830_track_files, R.array.Audio55830_track_titles, R.array.Audio55830_track_descriptions, R.array.Audio55830_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start during loading the expandable flag is worked out here; after
			// recreation it was restored from the saved state.
			if (savedInstanceState == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio55830_track_types, R.array.Audio55830_track_files);
			}

			if (Audio55830_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColors use the toolbar theme; onToolbarSwatchReady may later apply a
		// color from the toolbar.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
		// onPrepareDialog fills or starts each one.
		switch (id) {
			case 2:
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(this.trackInfoView);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Audio55830.this.showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Audio55830.this.showingTrackInfo = false;
					}
				};
				builder.setPositiveButton(android.R.string.ok, listener);
				builder.setOnCancelListener(cancel);
				Dialog dialog = builder.create();
				return dialog;
			case 3:
				ProgressDialog dialog2 = new ProgressDialog(this);
				dialog2.setMessage(getString(R.string.getting_track_info));
				dialog2.setIndeterminate(true);
				// Cancelling the progress dialog stops a running lookup and clears the pending
				// item, so a late result does not open the info dialog.
				dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Audio55830.this.removeDialog(3);
						}
					}
				});
				return dialog2;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Sets up the share and refresh actions of the toolbar menu
	 *
	 * @param menu menu for app toolbar
	 * @return create flag passed by Android
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuShown) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareAction.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable lists, and a spinner deferred by
		// updateRefreshProgress starts now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				updateRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled here; unbinding and unregistering already happened in onStop.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		this.blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (id) {
			// The scroll position is saved before expanding so refreshTrackList can restore it
			// once the new list arrives.
			case R.id.refresh:
				this.savePlaybackPosition();
				expandPlaylist();
				String analyticsEvent = getAnalyticsEvent();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio55830");
				Analytics.logDetail("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.goto_current_track:
				// Scrolls to the index in the service's list, which may differ from this list's
				// own current index.
				if (isServicePlayingPlaylist() && audioService.getCurrentItem() != null) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				} else {
					android.widget.Toast.makeText(Audio55830.this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			// The shuffle items leave handled false, so after setting the mode they also reach
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices need a loaded list; without one the item falls through to the
				// superclass.
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// With a track in the service, the now-playing text is shared, plus the uri for remote
			// items; otherwise the text is built from this list's current item; an empty result
			// falls back to the app's label.
			case R.id.share:
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = this.audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += item2.uri;
						}
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = buildListeningText(this.playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					String appName = AppLabels.getLabel(this, fallbackTitleId);
					text = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves scroll and track state on every pause so refreshTrackList can restore them.
		savePlaybackPosition();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The superclass runs first; both cases then work on the dialog the platform reuses for
		// the given id.
		super.onPrepareDialog(id, dialog);
		String text;
		switch (id) {
			case 2:
				// A reused info dialog is refilled only while showingTrackInfo is set and its view
				// exists. Each section's heading, line and text are shown together when the field
				// is non-empty and hidden together otherwise.
				if (!this.showingTrackInfo || trackInfoView == null) {
					return;
				}
				// Add track info to dialog
				TextView text_view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text_view != null) {
					text = infoTitle;
					if (text == null || text.length() <= 0) {
						text = getString(R.string.track_has_no_title);
					}
					text_view.setText(text);
				}
				View line = this.trackInfoView.findViewById(R.id.artist_heading);
				View line2 = this.trackInfoView.findViewById(R.id.artist_line);
				text_view = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.infoArtist != null && this.infoArtist.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (line2 != null) line2.setVisibility(View.VISIBLE);
					if (text_view != null) {
						text_view.setText(this.infoArtist);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (line2 != null) line2.setVisibility(View.GONE);
					if (text_view != null) text_view.setVisibility(View.GONE);
				}

				line = this.trackInfoView.findViewById(R.id.album_heading);
				line2 = this.trackInfoView.findViewById(R.id.album_line);
				text_view = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (line2 != null) line2.setVisibility(View.VISIBLE);
					if (text_view != null) {
						text_view.setText(this.infoAlbum);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (line2 != null) line2.setVisibility(View.GONE);
					if (text_view != null) text_view.setVisibility(View.GONE);
				}

				line = this.trackInfoView.findViewById(R.id.year_heading);
				line2 = this.trackInfoView.findViewById(R.id.year_line);
				text_view = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (line2 != null) line2.setVisibility(View.VISIBLE);
					if (text_view != null) {
						text_view.setText(this.trackInfoYear);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (line2 != null) line2.setVisibility(View.GONE);
					if (text_view != null) text_view.setVisibility(View.GONE);
				}

				line = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text_view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.infoDetails != null && this.infoDetails.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (line2 != null) line2.setVisibility(View.VISIBLE);
					if (text_view != null) {
						text_view.setText(this.infoDetails);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (line2 != null) line2.setVisibility(View.GONE);
					if (text_view != null) text_view.setVisibility(View.GONE);
				}

				line = this.trackInfoView.findViewById(R.id.description_heading);
				line2 = this.trackInfoView.findViewById(R.id.description_line);
				text_view = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.infoDescription != null && this.infoDescription.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (line2 != null) line2.setVisibility(View.VISIBLE);
					if (text_view != null) {
						text_view.setText(this.infoDescription);
						text_view.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description's
						// height is known.
						final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, Audio55830.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (line2 != null) line2.setVisibility(View.GONE);
					if (text_view != null) text_view.setVisibility(View.GONE);
				}
				break;
			case 3:
				// Live streams fetch stream info unless their uri is the one stored in
				// failedTrackName; other tracks read tags from an asset or a file. Each path
				// stores its task in pendingTask so a cancel can stop it.
				final AudioItem item = this.pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewTrackInfo(item.uri)) {
							this.pendingItem = item;
							Downloader downloader = new Downloader(new Audio55830$16(this, item));
							pendingTask = downloader;
							downloader.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						this.pendingItem = item;
						Audio55830$17 tagHandler = new Audio55830$17(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(tagHandler);
							pendingTask = assetTask;
							try {
								String url = item.uri;
								String audioPath = this.playlist != null ? this.playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
								// empty or missing folder uses the uri as it is.
								String url2 = (audioPath != null && !"".equals(audioPath)) ? (audioPath + "/" + url) : url;
								// When openFd fails, the task and item are cleared and
								// Audio55830$18 is posted to the main thread in place of a result.
								AssetFileDescriptor descriptor = getAssets().openFd(url2);
								assetTask.execute(new AssetFileDescriptor[]{descriptor});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								this.pendingItem = null;
								if (handler != null) {
									handler.post(new Audio55830$18(this, item));
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(tagHandler);
							pendingTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed and a toast tells so.
					if (handler != null) {
						handler.post(new Audio55830$19(this));
					}
					Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the sub-menu entry that matches the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes equal the stored modes, and the track position comes from
		// pendingRequestArg saved by requestSystemSound. A denied or empty result sets nothing.
		switch (requestCode) {
			case REQUEST_FILE_PERMISSION_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_FILE_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_FILE_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The stored request is cleared after any result, granted or not, so it cannot be replayed
		// later.
		this.pendingRequestCode = -1;
		this.pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are revisited: an EXPANDED status expands again, a SAVED status
		// reloads the file with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio55830_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylistFile(maxAgeMillis);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause resets it.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here are the same ones onCreate reads back.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.failedTrackName);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The info dialog's scroll position is read from its scroll view at save time, so the
		// restored dialog opens at the same place.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroller = (View) this.trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", infoDetails);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putInt("PendingRequestCode", this.pendingRequestCode);
		outState.putInt("PendingRequestArg", this.pendingRequestArg);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The START intent binds without choosing a track, and serviceBinding stops a second bind
		// before onServiceConnected arrives.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev385961.app439973.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound for the whole start, so the track menu's cache actions reach it
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only when its field is null, and onStop sets
		// each back to null after unregistering, so one start registers each receiver once.
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev385961.app439973.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcast.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev385961.app439973.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcast.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev385961.app439973.Audio55830.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcast.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		if (this.cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev385961.app439973.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.localBroadcast.registerReceiver(this.cacheReceiver, intentFilter);
			}
		}

		// Until the service connects this shows the idle state; onServiceConnected refreshes
		// again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves only when the manager is not already saving or expanding, so a running expansion
		// is not overwritten by the list it is about to replace.
		if (this.playlistExpandable && !Audio55830_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Paired with the unconditional bind in onStart.
		unbindService(this.cacheConnection);
		this.cacheBound = false;

		// Unbinds also while a bind is still pending, so the connection is not left open after the
		// screen stops.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			this.localBroadcast.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if (this.cacheReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		// Views looked up lazily are dropped and found again after the next start.
		this.titleView = null;
		this.seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int themeColor, int appLabelColor) {
		// A themeColor of -1 leaves the controls' background alone; appLabelColor -1 makes
		// applyThemeColors fall back to the toolbar theme.
		if (themeColor != -1) {
			toolbarColor = themeColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(appLabelColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
