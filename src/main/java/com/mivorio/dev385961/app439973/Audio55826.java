/*
 * Runs a player screen for one fixed playlist. It gets the list from Audio55826_PlaylistManager,
 * which loads it from a saved JSON file or expands it from resource arrays, or it builds the list
 * directly from those arrays. It shows the list in a RecyclerView and hands it to a bound
 * AudioService for playback. Between onStart and onStop it binds AudioService and
 * AudioCacheService and registers four local broadcast receivers, through which service,
 * playlist-manager and cache events update the controls, the rows and the tracks' cache states.
 * The playlist field is shared by all these paths and is replaced whole when a load or expansion
 * finishes, after which syncServicePlaylist and refreshList bring the service and the rows back in
 * step. Setting a track as a sound goes through a write-settings check, a storage permission
 * request and then SetRingtoneService, with pendingType and pendingIndex carrying the choice
 * across those callbacks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Audio player screen for one fixed playlist. It binds to AudioService for playback and to
 * AudioCacheService for downloads. It loads or expands its list through Audio55826_PlaylistManager
 * and follows all three through local broadcasts.
 */
public class Audio55826 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; only isParentReachable asks it anything.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	/**
	 * Background color of the last toolbar swatch, painted onto the music controls bar. It is
	 * stored only when the swatch color is not -1.
	 */
	private int swatchColor;
	/**
	 * Text last put in the track title view. updateSeekBar and the service receiver compare it
	 * with the no_track string to decide whether to overwrite or blank it. It survives recreation
	 * under the StatusText key.
	 */
	private String statusText;
	/**
	 * Playback service taken from the binder in onServiceConnected and cleared in onDestroy. It
	 * stays null until the first bind completes, which is why nearly every method checks it.
	 */
	private AudioService service;
	private AudioServiceReceiver serviceReceiver;
	private boolean cacheBound;
	/**
	 * Cache service reached through cacheConnection. CacheSyncTask, the download and delete menu
	 * actions and cacheFileExists use it, and each falls back to an intent or does nothing while
	 * it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set while a sync runs and also after it has finished. startCacheSync starts a new task only
	 * while this is null, so a sync runs at most once per start unless onStop or the cache LOADED
	 * receiver clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated content of the track info dialog (id 2), kept so onPrepareDialog and
	 * onSaveInstanceState can reach its text views and scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState, reapplied
	 * after layout in onPrepareDialog, and set back to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2. showTrackInfo fills them, they are saved
	 * across recreation, and any that are null or empty hide their heading, divider and text in
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is looking up. It is saved as GettingTrackInfo, and a restored
	 * value makes onCreate load the playlist with a max age of 0 instead of a day.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup (Downloader, AssetInfoTask or FileInfoTask). Cancelling dialog 3 or
	 * destroying the activity cancels it.
	 */
	LoaderTask infoTask;
	/**
	 * isNewBadHtml compares a stream uri with this value; a live stream whose uri equals it skips
	 * the network lookup and gets empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays have to be expanded by the playlist manager. In that case the
	 * list is loaded, expanded and saved through the manager, onStop saves it, and onRestart can
	 * reload it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Means that refresh progress should show as soon as refreshItem exists; onCreateOptionsMenu
	 * acts on it. It is saved as StartProgressWhenActionReady.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; it is set when the list is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AppLabels.getLabel to build the fallback share text when no track description
	 * exists.
	 */
	int labelIndex = -1;
	/**
	 * pendingType and pendingIndex at -1 mean no sound request is waiting. pendingType holds the
	 * menu group (1 ringtone, 2 notification, 3 alarm), which also serves as the storage
	 * permission request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick taps replace the text on screen instead of queuing
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * ARGB colors for the controls. They start as a translucent white and applyThemeColors
	 * replaces them; themeColor tints the main buttons and texts, accentColor the inactive mode
	 * indicators.
	 */
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBound turns true on connection. bindRequested marks a bind that has been sent, so
	 * onStart does not bind twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareOption = true;
	/**
	 * The visibility the blinker applies to the current-time label on its next run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so it posts onto the main looper; track info results
	 * reach the UI through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh start, or -1. onServiceConnected or
	 * refreshList consumes it, whichever first has both the playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs after every bind, and onStop unbinds each time, so the playlist hand-off and auto-play
	 * below are repeated on each start.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service object, so the activity calls the
			// service's methods directly.
			Audio55826.this.service = (AudioService)((ServiceBinder)binder).serviceReference.get();
			Audio55826.this.serviceBound = true;
			Audio55826.this.updateSeekBar();
			// A paused session of this list makes the time label blink as soon as the screen
			// reconnects.
			if(Audio55826.this.service != null && Audio55826.this.isPlayingThisPlaylist() && Audio55826.this.service.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio55826.this.startBlinking();
			}

			if(Audio55826.this.playlist != null && Audio55826.this.service != null) {
				Playlist playlist = Audio55826.this.service.getPlaylist();
				if(playlist != null && playlist.size() != 0) {
					// The service already holds this same list, so the screen takes over the
					// service's object; the cursor shown then matches what is playing. Auto-play
					// is switched off so the hand-off does not start playback.
					if(Audio55826.this.playlist.isSamePlaylist(playlist)) {
						Audio55826.this.playlist = playlist;
						Audio55826.this.service.startPosition = 0;
						Audio55826.this.service.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio55826.this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					// The service has no list or an empty one, so it gets ours without starting
					// anything. A non-empty list from another screen is left alone.
					Audio55826.this.service.setPlaylist(Audio55826.this.playlist);
					Audio55826.this.service.startPosition = 0;
					Audio55826.this.service.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack index takes precedence over autoPlayFirst. Both are
				// cleared so a later reconnect does not start playback again.
				if(Audio55826.this.autoPlayTrack >= 0) {
					Audio55826.this.playTrack(Audio55826.this.autoPlayTrack);
					Audio55826.this.autoPlayTrack = -1;
					Audio55826.this.autoPlayFirst = false;
				} else if(Audio55826.this.autoPlayFirst) {
					Audio55826.this.playTrack(0);
					Audio55826.this.autoPlayFirst = false;
				}
			}

			Audio55826.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio55826.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			Audio55826.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			Audio55826.this.cacheBound = true;
			// Names the shared cache file and this screen's own cache file before the first sync
			// reads the service.
			Audio55826.this.cacheService.setGlobalCacheFile("audio_cache.dat");
			Audio55826.this.cacheService.setCacheFile("Audio55826_cache.dat");
			Audio55826.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio55826.this.cacheBound = false;
			// The loader depends on the cache service, so losing the connection drops it.
			Audio55826.this.cacheLoader = null;
		}
	};
	/**
	 * Each run flips the current-time label between visible and invisible, with blinkVisible
	 * holding the state to apply next. startBlinking runs it while paused, and stopBlinking leaves
	 * the label visible.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if(Audio55826.this.currentTimeView != null) {
				if(Audio55826.this.blinkVisible) {
					Audio55826.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio55826.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio55826.this.blinkVisible = !Audio55826.this.blinkVisible;
			}

		}
	});
	/**
	 * Reads the position from the service and posts itself again after 1000 ms only while the
	 * service is playing, so it stops on its own after a pause or stop. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(Audio55826.this.service != null) {
				if(Audio55826.this.seekBar != null) {
					int pos = Audio55826.this.service.getPosition();
					if(pos != -1) {
						Audio55826.this.seekBar.setProgress(pos);
						Audio55826.this.setCurrentTime(TimeFormatter.format(pos));
					} else {
						Audio55826.this.seekBar.setProgress(pos);
						Audio55826.this.setCurrentTime("0:00");
					}

					if(Audio55826.this.service.isPlaying()) {
						Audio55826.this.seekBar.postDelayed(Audio55826.this.progressUpdater, 1000L);
					}

				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, adds the uri for remote
	 * items, and uses the uri alone when there is no title. Example: title Song, artist Ann, no
	 * album, year 1999 gives "Song (Ann, 1999)", followed by a space and the uri when the item is
	 * remote.
	 */
	private String describeTrack(AudioItem item) {
		String trackDesc = "";
		if (item != null) {
			String mainTitle = item.title;
			if (mainTitle != null && mainTitle.length() > 0) {
				String title1 = item.artist;
				String title2 = item.album;
				String title3 = item.year;
				boolean have1 = title1 != null && title1.length() > 0;
				boolean have2 = title2 != null && title2.length() > 0;
				boolean have3 = title3 != null && title3.length() > 0;
				trackDesc = mainTitle;
				if (have1 || have2 || have3) {
					trackDesc = mainTitle + " (";
					if (have1) {
						trackDesc += title1;
						if (have2) {
							trackDesc += ", " + title2;
						}

						if (have3) {
							trackDesc += ", " + title3;
						}
					} else if (have2) {
						trackDesc += title2;
						if (have3) {
							trackDesc += ", " + title3;
						}
					} else if (have3) {
						trackDesc += title3;
					}

					trackDesc += ")";
				}

				if (item.isRemote()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}

					trackDesc += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackDesc = item.uri;
				}
			}
		}

		// The description is wrapped in the listening_to string; an empty one stays empty.
		String msg = trackDesc.length() > 0?this.getString(R.string.listening_to, trackDesc):"";
		return msg;
	}

	/**
	 * A color of -1 means the primary color of the toolbar theme should be used; because -1 is
	 * also opaque white as an int, white cannot be passed as an explicit color. Without a toolbar
	 * theme attribute, themeColor keeps its previous value.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				this.themeColor = color;
			}
		} else {
			this.themeColor = color;
		}

		// The accent starts equal to the theme color and becomes the theme's secondary color,
		// derived from themeColor, when a toolbar theme exists.
		this.accentColor = this.themeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
		}

		ImageView playBtn = (ImageView)this.findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtn = (ImageView)this.findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.themeColor);
		}

		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.themeColor);
		}

		ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		// The mode indicators get the accent here; updateShuffleIndicator and
		// updateRepeatIndicator later switch an active mode to themeColor.
		ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.themeColor);
		}

	}

	/**
	 * Both modes come from the preferences file, so the indicators show the saved choice even
	 * before a playlist exists.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Keeps the request in pendingType and pendingIndex across the trip to system settings, then
	 * asks the user whether to open that screen.
	 */
	private void requestWriteSettings(int pendingType, int pendingIndex) {
		this.pendingType = pendingType;
		this.pendingIndex = pendingIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					// -2 is the negative button and -1 the positive one. Cancel, the negative
					// button and any other result drop the pending request.
					case -2:
						Audio55826.this.pendingType = -1;
						Audio55826.this.pendingIndex = -1;
						return;
					case -1:
						// Opens the system write-settings page for this package. onActivityResult
						// with code 50 retries the stored request if the grant now exists.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev385961.app439973"));
						Audio55826.this.startActivityForResult(intent, 50);
						return;
					default:
						Audio55826.this.pendingType = -1;
						Audio55826.this.pendingIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio55826.this.pendingType = -1;
				Audio55826.this.pendingIndex = -1;
			}
		});
	}

	/**
	 * Runs the sound request right away when external storage writing is allowed. Otherwise it
	 * asks first, and onRequestPermissionsResult finishes the request using pendingIndex.
	 */
	private void setSoundWithPermission(int desiredSound, int itemIndex) {
		this.pendingType = desiredSound;
		this.pendingIndex = itemIndex;
		int checkResult = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		// 0 is PackageManager.PERMISSION_GRANTED.
		if(checkResult != 0) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case -2:
								Audio55826.this.pendingType = -1;
								Audio55826.this.pendingIndex = -1;
								return;
							case -1:
								// The pending type is the request code, so
								// onRequestPermissionsResult can tell ringtone, notification and
								// alarm apart.
								ActivityCompat.requestPermissions(Audio55826.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio55826.this.pendingType);
								return;
							default:
								Audio55826.this.pendingType = -1;
								Audio55826.this.pendingIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio55826.this.pendingType = -1;
						Audio55826.this.pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, desiredSound);
			}
		} else {
			// Menu groups map to sound types as 1 to 1, 2 to 2 and 3 to 4; getTypeName uses those
			// types. Example: alarm is group 3, which becomes setTrackAsSound(index, 4) and then
			// the alarm_sound label.
			switch(desiredSound) {
				case 1:
					this.setTrackAsSound(itemIndex, 1);
					break;
				case 2:
					this.setTrackAsSound(itemIndex, 2);
					break;
				case 3:
					this.setTrackAsSound(itemIndex, 4);
			}

			this.pendingType = -1;
			this.pendingIndex = -1;
		}

	}

	/**
	 * Applies the mode to the service, the local list and the indicator, stores its enum name
	 * under REPEAT_MODE, and shows a toast only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		if(this.service != null) {
			this.service.setRepeatMode(newRepeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = newRepeatMode;
		}

		this.updateRepeatIndicator(newRepeatMode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Finds the seek bar again on every call, because onStop clears the field. Controls stay live
	 * only while the service plays this list; otherwise everything is reset to 0:00 and no_track.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.service != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.service.hasTrack()) {
					int pos = this.service.getDuration();
					// The bar's range is the track duration, so progress values are positions in
					// the same units the service reports.
					this.seekBar.setMax(pos);
					// The title is refreshed from the service when the view has not been looked up
					// yet, has no text, or still shows no_track. playTrack clears titleView to
					// force this step.
					if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.service.getNowPlayingText());
					}

					pos = this.service.getPosition();
					if(pos != -1) {
						this.seekBar.setProgress(pos);
						this.setCurrentTime(TimeFormatter.format(pos));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					pos = this.service.getDuration();
					if(pos != -1) {
						this.setTotalTime(TimeFormatter.format(pos));
					} else {
						this.setTotalTime("0:00");
					}

					// Starts the once-per-second progress loop while playing.
					if(this.service.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this list is playing; the time label
				// follows the drag in either case.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && Audio55826.this.service != null) {
							if(Audio55826.this.isPlayingThisPlaylist()) {
								Audio55826.this.service.seekTo(progress);
							}

							Audio55826.this.setCurrentTime(TimeFormatter.format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.service.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				// The service is not playing this list, so the rows are redrawn against that
				// state.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * One private file under that fixed name holds PLAYLIST_MODE and REPEAT_MODE. Playback
	 * position data goes to the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev385961.app439973.AudioActivity", 0);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode result = null;
		if(prefs != null) {
			// The mode is stored by enum name, so renaming a ShuffleMode constant makes valueOf
			// throw on a stored old name.
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(value);
		}

		// valueOf returns a constant or throws, so this fallback runs only when no preferences
		// object came back.
		if(result == null) {
			if(this.playlist != null) {
				result = this.playlist.shuffleMode;
			} else if(this.service != null) {
				result = this.service.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode result = null;
		if(prefs != null) {
			// Stored by enum name like the shuffle mode; OFF is used when nothing was saved.
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(value);
		}

		if(result == null) {
			if(this.playlist != null) {
				result = this.playlist.repeatMode;
			} else if(this.service != null) {
				result = this.service.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Shuffles the local list, and shuffles the service's list too unless it already has the same
	 * order, so that one list is not shuffled twice. The choice is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffle;
			if(shuffle == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist playlist = null;
		if(this.service != null) {
			playlist = this.service.getPlaylist();
		}

		if(playlist != null) {
			playlist.shuffleMode = shuffle;
			// With no local list, the service's list is shuffled unconditionally.
			if(shuffle == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!playlist.hasSameOrder(this.playlist):true)) {
				playlist.shuffle();
			}
		}

		this.updateShuffleIndicator(shuffle);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Writes the first fully visible row as listIndex, which refreshList scrolls back to, and,
	 * when a list exists, its playback state name and current track index.
	 */
	private void savePlaybackState() {
		if(this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, so the list falls back to the top.
			if(index == -1) {
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(0);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Pause shows only when the service plays this very list; playback of another screen's list
	 * still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showingPlay = true;
		if(isPlaying && this.isPlayingThisPlaylist()) {
			showingPlay = false;
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showingPlay) {
				this.playButton.setVisibility(View.VISIBLE);
			} else {
				this.playButton.setVisibility(View.GONE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showingPlay) {
				this.pauseButton.setVisibility(View.GONE);
			} else {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
		}

	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			// SHUFFLE keeps whatever drawable is set and only switches to the theme color. The
			// other modes reset the shuffle icon and dim it with the accent.
			switch(mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			int colorFilter;
			// OFF uses the accent color and the other two modes use the theme color; ONE_TRACK
			// swaps in the repeat-one icon.
			switch(mode) {
				case OFF:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = this.accentColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = this.themeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					colorFilter = this.themeColor;
					break;
				default:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a ringtone (type 1) is only set on a phone. Only after all
	 * of these does the work go to SetRingtoneService.
	 */
	private void setTrackAsSound(int itemIndex, int type) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}

				if(item != null) {
					if(item.type.isLiveStream()) {
						// Toast length 1 is LENGTH_LONG. The message names the sound type through
						// getTypeName.
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeName(type)}), 1).show();
					} else if(!this.hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					} else {
						// The service gets the item, the playlist folder and the type. It reports
						// back through the RINGTONE_SET and ERROR broadcasts that
						// SetRingtoneReceiver listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeName(type)}), 1).show();
		}

	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which value.
	 * Dismissing the dialog without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private void startBlinking() {
		if(this.blinkController != null) {
			this.blinkController.start();
		}

	}

	/**
	 * Leaves the label visible so blinking never ends with the time hidden. It does nothing until
	 * the label has been looked up once.
	 */
	private void stopBlinking() {
		if(this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Resets the bar and label without touching the total time or title.
	 */
	private void resetProgress() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * The time and title setters look their view up on first use and cache it; onStop clears the
	 * cached title view and seek bar.
	 */
	private void setTotalTime(String totalTime) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}

	}

	private void setCurrentTime(String time) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	private void setTrackTitle(String title) {
		// The text is recorded even when no view exists yet, so it can be saved and compared
		// later.
		this.statusText = title;
		if(this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.titleView != null) {
			this.titleView.setText(title);
		}

	}

	/**
	 * A missing TelephonyManager counts as telephony; phone type 0, PHONE_TYPE_NONE, counts as
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager t = (TelephonyManager)this.getSystemService("phone");
		return t == null || t.getPhoneType() != 0;
	}

	/**
	 * Shows the refresh progress on the refresh action, or remembers to do so once the action exists.
	 */
	private void startRefreshProgress() {
		if(this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.progressRunning = false;
		} else {
			this.progressRunning = true;
		}

	}

	/**
	 * Also clears the deferred flag, so a later menu creation does not start the progress again.
	 */
	private void stopRefreshProgress() {
		if(this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.progressRunning = false;
	}

	/**
	 * Builds an empty list shell with this screen's file name, saved modes and owner class, and
	 * gives it to the manager. It then asks the manager to fill it from the four resource arrays
	 * and save it to Audio55826_playlist.json; PLAYLIST_EXPANDED or ERROR ends the progress.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio55826_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.fileName = "Audio55826/playlist_439973_385961_55826";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The manager works on the list set here; the intent carries only the resource IDs, the
		// file name and the save flag.
		Audio55826_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55826_track_files);
		intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55826_track_titles);
		intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55826_track_descriptions);
		intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55826_track_types);
		intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio55826_playlist.json");
		intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist. It then scrolls to the saved
	 * listIndex, starts a cache sync, and finally runs any pending auto-play.
	 */
	private void refreshList() {
		if(this.recyclerView == null) {
			return;
		}

		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio55826));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(0);
		if(prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

		this.startCacheSync();
		if(this.playlist != null && this.service != null) {
			boolean samePlaylist;
			if(this.autoPlayTrack >= 0) {
				samePlaylist = this.playlist.isSamePlaylist(this.service.getPlaylist());
				// Reads as stopped, or paused on a different list. Example: the service is paused
				// on this same list, so nothing is played and the paused position is kept.
				if(this.service.isStopped() || this.service.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				if(!this.autoPlayFirst) {
					// Without a pending request, autoPlayFirst is left as it is.
					return;
				}

				samePlaylist = this.playlist.isSamePlaylist(this.service.getPlaylist());
				if(this.service.isStopped() || this.service.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}

			this.autoPlayFirst = false;
		}

	}

	/**
	 * Asks the manager to load the saved JSON file, passing a max age in milliseconds. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.action.LOAD", (Uri)null, this, Audio55826_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio55826_playlist.json");
		intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		this.startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.action.SAVE", (Uri)null, this, Audio55826_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.FILENAME", "Audio55826_playlist.json");
		// The manager saves whatever list it holds as current, so the activity's list is handed
		// over before the intent goes out.
		Audio55826_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Starts the cache sync once this start has both the list and the cache service.
	 */
	private void startCacheSync() {
		if(this.cacheSyncTask == null && this.playlist != null && this.cacheService != null) {
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	/**
	 * Both sides must exist and isSamePlaylist must match; most controls and the service receiver
	 * act only when this holds.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.service != null && this.playlist != null && this.playlist.isSamePlaylist(this.service.getPlaylist());
	}

	/**
	 * A cache entry counts as present only with a bound cache service, a non-empty file name and
	 * an existing file at the service's cache path.
	 */
	private boolean cacheFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's current track selected where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list it does nothing. When the service already plays some
		// other list, the service is left untouched.
		if(this.service != null && newPlaylist != null) {
			Playlist current = this.service.getPlaylist();
			if(current != null) {
				Playlist.checkState();
				// Callers assign the new list to this.playlist before calling, so this compares
				// the service's list with the new one.
				if(!current.isEqualTo(this.playlist)) {
					if(!current.isSamePlaylist(newPlaylist)) {
						return;
					}

					// If the old list's cursor still points at the service's current item, that
					// same position is reused. Otherwise the item is searched in the new list,
					// first as an item and then by uri; -1 leaves the new cursor where it is.
					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(current.getItem(index), this.service.getCurrentItem())) {
						AudioItem currentItem = this.service.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list inherits the service's playback state, so a paused session stays
				// paused after the swap.
				newPlaylist.playbackState = this.service.getPlaybackState();
			}

			this.service.setPlaylist(newPlaylist);
			this.service.startPosition = 0;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio55826_activity_title);
		ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1, View.NO_ID, leaves the inflated root with the id from its own layout.
			musicControlsStub.setInflatedId(-1);
			View musicControls = musicControlsStub.inflate();
			if(musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		View button = (ImageButton)this.findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean restoredGettingTrackInfo = false;
		// Restores the state written in onSaveInstanceState.
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoredGettingTrackInfo = this.pendingItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			this.pendingType = savedInstanceState.getInt("PendingType", -1);
			this.pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
		}

		Intent intent = this.getIntent();
		if(intent != null) {
			// AutoPlayTrack is honoured only on a fresh start, so recreating the activity after
			// rotation does not restart the track.
			this.autoPlayTrack = savedInstanceState == null?intent.getIntExtra("AutoPlayTrack", -1):-1;
			intent.getBooleanExtra("fromNotification", false);
		}

		// Always false here; auto-play runs only through autoPlayTrack.
		this.autoPlayFirst = false;
		// If the manager is already busy, its broadcast will deliver the list, so no second load
		// is started.
		if(!Audio55826_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio55826_track_types, R.array.Audio55826_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours. A restored info dialog or pending lookup passes 0
				// instead.
				this.loadPlaylist(this.showingTrackInfo || restoredGettingTrackInfo?0L:86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileName = "Audio55826/playlist_439973_385961_55826";
				// A non-expandable list is built synchronously from the four resource arrays with
				// the saved modes, so no manager round trip is needed.
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio55826_track_files, R.array.Audio55826_track_titles, R.array.Audio55826_track_descriptions, R.array.Audio55826_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleMode();
				loaded.repeatMode = this.getRepeatMode();
				loaded.ownerClassName = this.getClass().getName();
				this.playlist = loaded.build();
				this.refreshList();
			}
		} else {
			if(savedInstanceState == null) {
				// After recreation these flags come from the bundle; only a fresh start works them
				// out again.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio55826_track_types, R.array.Audio55826_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// An expansion already in flight gets its progress shown again; if the menu does not
			// exist yet, the request is deferred.
			if(Audio55826_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		this.setVolumeControlStream(3);
		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
		WindowManager wm = (WindowManager)this.getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 makes the theme supply the colors until a toolbar swatch arrives.
		this.applyThemeColors(-1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause means onCreate and refreshList can restore the scroll position
		// even after the process is killed.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value is saved.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putInt("PendingType", this.pendingType);
		outState.putInt("PendingIndex", this.pendingIndex);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start: it binds both services, registers the four receivers if they are
		// absent and refreshes the seek bar. onStop undoes each of these steps.
		this.playerType = PodcastPreferences.getPlayerType(this);
		if(!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev385961.app439973.audio.action.START", (Uri)null, this, AudioService.class);
			// PLAYER_TYPE 0 is the same value the play intents send. Flag 1 is
			// Context.BIND_AUTO_CREATE.
			intent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, 1);
		}
		// The cache service is bound for the whole start, so the track menu's cache actions reach it
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);

		// Receivers are registered only while their fields are null, and onStop clears the fields
		// after unregistering, so each start registers exactly once.
		if(this.serviceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.mivorio.dev385961.app439973.broadcast.ERROR");
			receiverFilter.addCategory("android.intent.category.DEFAULT");
			this.serviceReceiver = new AudioServiceReceiver();
			if(this.serviceReceiver != null) {
				this.broadcastManager.registerReceiver(this.serviceReceiver, receiverFilter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.mivorio.dev385961.app439973.SetRingtoneService.ERROR");
			receiverFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, receiverFilter);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, receiverFilter);
			}
		}
		if(this.cacheReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev385961.app439973.AudioCache.broadcast.LOADED");
			receiverFilter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if(this.cacheReceiver != null) {
				this.broadcastManager.registerReceiver(this.cacheReceiver, receiverFilter);
			}
		}

		// Called before the service connects, this shows the idle state; onServiceConnected
		// updates it again.
		this.updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The expanded list is saved on every stop unless the manager is already saving.
		if(this.playlistExpandable && !Audio55826_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			// Cancelling and clearing the task lets the next start run a fresh sync.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		this.unbindService(this.cacheConnection);
		this.cacheBound = false;

		if(this.serviceBound || this.bindRequested) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if(this.serviceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.serviceReceiver);
			this.serviceReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if(this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		// The cached views are dropped so they are looked up again, and the title refreshed from
		// the service, on the next start.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Drops the lookup and the service reference and stops the blinker so no runnable keeps
		// touching the views.
		if(this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.pendingItem = null;
		this.service = null;
		this.blinkController.stop();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no swatch background, which leaves the controls bar as it is; the text color
		// still goes through applyThemeColors.
		if(backgroundColor != -1) {
			this.swatchColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}

		this.applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio55826_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop are sent to the service as start intents. Previous and next go to the
	 * service only while it plays this list; otherwise they just move the local cursor and redraw
	 * the rows.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(this.service == null) {
					return;
				}

				// This screen's list is handed over first, so play always starts this list at its
				// current index.
				this.service.setPlaylist(this.playlist);
				this.service.startPosition = 0;
				Intent startIntent = new Intent(this.service.getPlayAction(), (Uri)null, this, this.service.getClass());
				// Track 0 is used when there is no list.
				startIntent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
				startIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
				this.startService(startIntent);
				analyticsEventName();
				this.getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio55826");
			} else if(id == R.id.pause) {
				if(this.service == null) {
					return;
				}

				this.startService(new Intent(this.service.getPauseAction(), (Uri)null, this, this.service.getClass()));
			} else if(id == R.id.stop) {
				if(this.service == null) {
					return;
				}

				this.startService(new Intent(this.service.getStopAction(), (Uri)null, this, this.service.getClass()));
			} else if(id == R.id.prev) {
				if(this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.service.getPreviousAction(), (Uri)null, this, this.service.getClass()));
					return;
				}

				if(this.playlist != null) {
					// Nothing is playing this list, so only the highlighted position moves; no
					// audio starts.
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if(id == R.id.next) {
				if(this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.service.getNextAction(), (Uri)null, this, this.service.getClass()));
					return;
				}

				if(this.playlist != null) {
					this.playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Each tap toggles between sequential and shuffle, and a toast confirms the new
				// state.
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch(repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				}
			}
		}

	}

	/**
	 * Moves the cursor, then starts the service on that index only if the adapter has an item
	 * there and a service exists. If the service is not bound yet it binds, and onServiceConnected
	 * updates the seek bar.
	 */
	private void playTrack(int trackIndex) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if(adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}

		if(item != null && this.service != null) {
			this.service.setPlaylist(this.playlist);
			this.service.startPosition = 0;
			this.service.setAutoPlay(false);
			Intent startIntent = new Intent(this.service.getPlayAction(), (Uri)null, this, this.service.getClass());
			startIntent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", trackIndex);
			this.startService(startIntent);
			// Clearing the view reference makes updateSeekBar take the title from the service.
			this.titleView = null;
			if(!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(startIntent, this.serviceConnection, 1);
				// The start intent doubles as the bind intent; the return skips updateSeekBar,
				// which onServiceConnected calls later.
				return;
			}

			this.updateSeekBar();
		}

	}

	/**
	 * Accepts only the mapped types 1, 2 and 4, not the menu groups; any other value throws.
	 */
	private String getTypeName(int type) {
		switch(type) {
			case 1:
				return this.getString(R.string.ringtone);
			case 2:
				return this.getString(R.string.notification_sound);
			case 4:
				return this.getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds the context menu for a long-pressed track.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int menuIndex) {
		// The menu item id is the track index and the group id is the action, which
		// onContextItemSelected relies on. The info entry (group 6) is added only when the track
		// exists, and the ringtone entry only on a phone.
		if(this.playlist != null && this.playlist.isValidIndex(menuIndex)) {
			AudioItem item = this.playlist.getItem(menuIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationEnabled) {
				menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Playlist.ShuffleMode shuffleMode;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				// The row scrolled to is the service's current index, valid only because the list
				// is the same.
				if(this.isPlayingThisPlaylist() && this.service.getCurrentItem() != null) {
					this.layoutManager.scrollToPosition(this.service.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, 1).show();
				}
				break;
			case R.id.refresh:
				// Saving first keeps the scroll position across the expansion, whose
				// PLAYLIST_EXPANDED broadcast runs refreshList.
				this.savePlaybackState();
				this.expandPlaylist();
				analyticsEventName();
				this.getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio55826");
				Analytics.logDetail("Audio", "Refresh", (String)null);
				break;
			case R.id.repeat_mode_all:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				// Prefers the service's now-playing text plus the uri of a remote item, then a
				// description of the list's current track, and finally the app label.
				String msg = "";
				if(this.service != null && this.service.hasTrack()) {
					String title = this.service.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						msg = this.getString(R.string.listening_to, title);
					}

					AudioItem currentItem = this.service.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(msg.length() > 0) {
							msg = msg + " ";
						}

						msg = msg + currentItem.uri;
					}
				} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					msg = this.describeTrack(this.playlist.getCurrentItem());
				}

				if(msg.length() == 0) {
					msg = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.labelIndex));
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", msg);
				this.startActivity(shareIntent);
				break;
			}
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, (String)null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, (String)null);
				handled = false;
				break;
			case R.id.stop:
				if(this.service != null) {
					Intent stopIntent = new Intent(this.service.getStopAction(), (Uri)null, this, this.service.getClass());
					this.startService(stopIntent);
				}
				break;
			default:
				handled = false;
		}

		// Unhandled items go on to the superclass.
		return handled?true:super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if(shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
				MenuItem currentItem = shuffleMenu.findItem(modeId);
				if(currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if(repeatMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
				}

				MenuItem currentItem = repeatMenu.findItem(modeId);
				if(currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the options menu and shows or removes the share and refresh actions.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater spec = this.getMenuInflater();
		spec.inflate(R.menu.audio_list_options_menu, menu);
		if(this.showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always shows as an action-bar
				// icon.
				shareItem.setShowAsAction(2);
				if(shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept in a field so startRefreshProgress and stopRefreshProgress can
		// expand and collapse it; a deferred progress request starts here.
		if(this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if(this.progressRunning) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(spec, menu, true);
	}

	/**
	 * Handles the track context menu; the group id selects the action and the item id is the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An id of -1 means the item carries no track index and belongs to the superclass.
		int index = item.getItemId();
		if(index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 opens the progress dialog 3, and its onPrepareDialog starts the info lookup for
		// pendingItem.
		if(groupId == 6) {
			if(this.playlist != null) {
				AudioItem infoItem = this.playlist.getItem(index);
				if(infoItem != null) {
					infoItem.type.isLiveStream();
					this.pendingItem = infoItem;
					this.showDialog(3);
				}
			}
			return true;
		}

		boolean logPlay = false;
		// Groups 1 to 3 set a sound; without the write-settings grant they go through
		// requestWriteSettings first, which keeps the request pending.
		switch(groupId) {
			case 1:
				if(this.ringtoneEnabled) {
					if(this.canWriteSettings()) {
						this.setSoundWithPermission(1, index);
					} else {
						this.requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if(this.notificationEnabled) {
					if(this.canWriteSettings()) {
						this.setSoundWithPermission(2, index);
					} else {
						this.requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if(this.alarmEnabled) {
					if(this.canWriteSettings()) {
						this.setSoundWithPermission(3, index);
					} else {
						this.requestWriteSettings(3, index);
					}
				}
				break;
			case 4:
				// The share text comes from describeTrack, or from the app label when the track
				// has neither title nor uri.
				if(this.shareEnabled) {
					Intent intent = null;
					if(this.playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					} else {
						AudioItem shareItem = this.playlist.getItem(index);
						if(shareItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						} else {
							String msg = this.describeTrack(shareItem);
							if(msg.length() == 0) {
								msg = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.labelIndex));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", msg);
						}
					}

					if(intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Group 11 downloads a cacheable, non-live track and plays it when done. The play
			// request travels as a PendingIntent, together with a second one that reloads this
			// playlist file.
			case 11:
				if(this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(index);
					if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so two
						// downloads do not share one PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String itemTitle = downloadItem.title;
						Intent playIntent = new Intent("com.mivorio.dev385961.app439973.audio.action.PLAY", (Uri)null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev385961.app439973.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_MANAGER_PREFIX", Audio55826_PlaylistManager.getPrefix());
						if(itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev385961.app439973.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Audio55826_PlaylistManager.createLoadIntent(this, "Audio55826_playlist.json");
						playIntent.putExtra("com.mivorio.dev385961.app439973.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent wakeIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// With the cache service bound the download is asked for directly;
						// otherwise a DOWNLOAD intent starts the service with the same auto-play
						// PendingIntent.
						if(wakeIntent != null) {
							if(this.cacheService != null) {
								this.cacheService.download(downloadItem.uri, false, true, wakeIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT", wakeIntent);
								this.startService(downloadIntent);
							}
							logPlay = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
						}
					}
				}
				break;
			// Group 12 downloads without playing, with the same eligibility rules as group 11.
			case 12:
				if(this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(index);
					if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
						if(this.cacheService != null) {
							this.cacheService.download(downloadItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				break;
			// Group 13 cancels a download; it needs the bound cache service and has no intent
			// fallback.
			case 13:
				if(this.playlist != null && this.cacheService != null) {
					AudioItem cancelItem = this.playlist.getItem(index);
					if(cancelItem != null) {
						this.cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				this.playTrack(index);
				logPlay = true;
				break;
			// Groups 16 and 17 pause or stop only when the chosen row is the current track of this
			// list in the service; any other row is ignored.
			case 16:
				if(this.service != null && this.playlist != null && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.service.startPosition = 0;
					this.service.setAutoPlay(false);
					this.startService(new Intent(this.service.getPauseAction(), (Uri)null, this, this.service.getClass()));
				}
				break;
			case 17:
				if(this.service != null && this.playlist != null && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.service.startPosition = 0;
					this.service.setAutoPlay(false);
					this.startService(new Intent(this.service.getStopAction(), (Uri)null, this, this.service.getClass()));
				}
				break;
			// Group 18 rewinds: the playing track seeks to 0 and its saved cache position is
			// reset; another track only has its saved position reset, which needs the cache
			// service.
			case 18:
				if(this.service != null && this.playlist != null) {
					boolean dataChanged = false;
					if(this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						this.service.startPosition = 0;
						this.service.setAutoPlay(false);
						this.service.seekTo(0);
						if(this.cacheService != null) {
							this.cacheService.setSavedPosition(this.playlist.getUrl(index), 0);
						}

						dataChanged = true;
					} else if(this.cacheService != null) {
						this.cacheService.setSavedPosition(this.playlist.getUrl(index), 0);
						dataChanged = true;
					}

					if(dataChanged) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached copy, through the bound service or a DELETE intent.
			case 19:
				if(this.playlist != null) {
					AudioItem deleteItem = this.playlist.getItem(index);
					if(deleteItem != null) {
						if(this.cacheService != null) {
							this.cacheService.delete(deleteItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev385961.app439973.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", deleteItem.uri);
							this.startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Only play, download-and-play and the two play groups count as a play in analytics.
		if(logPlay) {
			analyticsEventName();
			this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio55826");
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2: {
				// Inflated with no parent, since the dialog supplies the container.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio55826.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio55826.this.showingTrackInfo = false;
					}
				});
				AlertDialog alertDialog = builder.create();
				return alertDialog;
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the wait stops the running lookup and removes dialog 3 so its next
				// showing starts fresh. If no task exists yet, nothing happens.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(Audio55826.this.infoTask != null) {
							Audio55826.this.infoTask.cancel(true);
							Audio55826.this.infoTask = null;
							Audio55826.this.pendingItem = null;
							Audio55826.this.removeDialog(3);
						}

					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				// Skipped while showingTrackInfo is false, which can be the case when the system
				// reshows a dialog after it was closed.
				if(this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleText.setText(this.trackInfoTitle);
						} else {
							titleText.setText(this.getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream info and description each hide their heading,
					// divider and text together when empty.
					if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if(artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View headingView = this.trackInfoView.findViewById(R.id.album_heading);
					View lineView = this.trackInfoView.findViewById(R.id.album_line);
					TextView textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if(textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = this.trackInfoView.findViewById(R.id.year_heading);
					lineView = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if(textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if(textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = this.trackInfoView.findViewById(R.id.description_heading);
					lineView = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if(textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved scroll is applied after layout, because scrolling before
							// the text is measured would be clamped.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio55826.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: {
				// Live streams get stream info from the network, assets are read through an asset
				// file descriptor, and other items are read as files; all three report to
				// showTrackInfo through the listeners.
				final AudioItem item = this.pendingItem;
				if(item != null) {
					if(item.type.isLiveStream()) {
						// A stream uri that matches lastBadHtml skips the download and goes
						// straight to the dialog with empty info.
						if(this.isNewBadHtml(item.uri)) {
							this.pendingItem = item;
							Downloader task = new Downloader(new Audio55826$16(this, item));
							this.infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							this.showTrackInfo(item, ShoutcastInfo.empty());
						}
						return;
					}

					this.pendingItem = item;
					Audio55826$17 listener = new Audio55826$17(this, item);
					if(item.isAsset()) {
						AssetInfoTask task1 = new AssetInfoTask(listener);
						this.infoTask = task1;

						try {
							String itemUrl = item.uri;
							// Assets in a playlist folder are opened by their full path. Example:
							// folder music and uri a.mp3 open music/a.mp3.
							String albumFolder = this.playlist != null?this.playlist.folder:null;
							if(albumFolder != null && !"".equals(albumFolder)) {
								itemUrl = albumFolder + "/" + itemUrl;
							}

							AssetFileDescriptor descriptor = this.getAssets().openFd(itemUrl);
							task1.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException ex) {
							ex.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;
							if(this.handler != null) {
								this.handler.post(new Audio55826$18(this, item));
							}
						}
					} else {
						FileInfoTask task2 = new FileInfoTask(listener);
						this.infoTask = task2;
						task2.execute(new String[]{item.uri});
					}
				} else {
					// No item to look up: Audio55826$19 is posted and the error is logged.
					if(this.handler != null) {
						this.handler.post(new Audio55826$19(this));
					}

					Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}

	}

	/**
	 * Clears the lookup state at once, then on the main thread removes dialog 3, fills the
	 * trackInfo fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.infoTask = null;
		this.pendingItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio55826.this.removeDialog(3);
					String newline = System.getProperty("line.separator");
					// Only stream info other than ShoutcastInfo.empty() adds the song title and
					// the five stream lines.
					if(info != null && info != ShoutcastInfo.empty()) {
						// Example: item title Radio and song title Tune give Radio, a blank line,
						// then Tune; an empty song title leaves just Radio.
						Audio55826.this.trackInfoTitle = info.getSongTitle().length() > 0?item.title + newline + newline + info.getSongTitle():item.title;
						// A non-zero status reads as online.
						String statusMsg = Audio55826.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
						String listenersMsg = Audio55826.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
						String peakMsg = Audio55826.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
						String maxMsg = Audio55826.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
						String bitrateMsg = Audio55826.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
						statusMsg = statusMsg + newline + listenersMsg + newline + peakMsg + newline + maxMsg + newline + bitrateMsg;
						Audio55826.this.trackInfoShoutcast = statusMsg;
					} else {
						Audio55826.this.trackInfoTitle = item.title;
						Audio55826.this.trackInfoShoutcast = "";
					}

					// These fields are always blanked, so the dialog shows only title, stream info
					// and the item's description.
					Audio55826.this.trackInfoArtist = "";
					Audio55826.this.trackInfoAlbum = "";
					Audio55826.this.trackInfoYear = "";
					Audio55826.this.trackInfoDescription = item.description;
					Audio55826.this.trackInfoScrollY = 0;
					Audio55826.this.showingTrackInfo = true;
					Audio55826.this.showDialog(2);
					Analytics.logDetail("Audio", "Show Track Info", Audio55826.this.isNewBadHtml(item.uri)?"Valid 7.html":"Invalid 7.html");
				}
			});
		}

	}

	/**
	 * The track-info helpers (Audio55826$16 to $18) call these: the stream's info is shown, and
	 * around filling the trackInfo fields before showDialog(2) the finished lookup is dropped, the
	 * dialog's scroll goes back to the top, and the looked-up item is cleared.
	 */
	static void showTrackInfo(Audio55826 activity, AudioItem item, ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	static void clearTrackInfo(Audio55826 activity) {
		activity.infoTask = null;
	}

	static void updateTrackInfoViews(Audio55826 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void refreshTrackInfo(Audio55826 activity) {
		activity.pendingItem = null;
	}

	/**
	 * True for any non-null uri other than the last recorded one.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so it counts as held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if(this.canWriteSettings()) {
					if(this.pendingType != -1 && this.pendingIndex != -1) {
						this.setSoundWithPermission(this.pendingType, this.pendingIndex);
					}
				} else {
					this.pendingType = -1;
					this.pendingIndex = -1;
				}
			// Case 50 has no break, so the superclass also receives the result.
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingIndex, 1);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingIndex, 2);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared whatever the result, including for unrelated codes.
		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}

			if(this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio55826_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onTrackClick(int trackIndex) {
		if(trackIndex < 0) {
			return;
		}

		this.playTrack(trackIndex);
		analyticsEventName();
		this.getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio55826");
	}

	/**
	 * Takes a new list from the manager, reapplies the saved modes, and brings service, rows and
	 * indicators in line. An expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncService = true;
			if("com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new list only if it exists and holds no list or this same
				// list. The test runs before the list is replaced, so it compares with the old
				// list.
				if(Audio55826.this.service == null || Audio55826.this.service.getPlaylist() != null && !Audio55826.this.service.getPlaylist().isSamePlaylist(Audio55826.this.playlist)) {
					syncService = false;
				}

				Playlist.RepeatMode repeatMode = Audio55826.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio55826.this.getShuffleMode();
				// The list itself is shared through the manager's static current playlist, not
				// carried in the broadcast.
				Playlist newPlaylist = Audio55826_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					Audio55826.this.playlist = newPlaylist;
					Audio55826.this.playlist.repeatMode = repeatMode;
					Audio55826.this.playlist.shuffleMode = shuffleMode;
					Audio55826.this.syncServicePlaylist(Audio55826.this.playlist);
					Audio55826.this.refreshList();
					Audio55826.this.updateModeIndicators();
					// A loaded list is saved straight back through the manager.
					Audio55826.this.savePlaylist();
					if(syncService) {
						Audio55826.this.service.setPlaylist(Audio55826.this.playlist);
						Audio55826.this.service.startPosition = 0;
					}

					Audio55826.this.updateSeekBar();
					if(Audio55826.this.service != null && Audio55826.this.isPlayingThisPlaylist() && Audio55826.this.service.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio55826.this.startBlinking();
					}
				}
			} else if("com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so one is built by expansion.
				Audio55826.this.expandPlaylist();
			} else if("com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(Audio55826.this.service == null || Audio55826.this.service.getPlaylist() != null && !Audio55826.this.service.getPlaylist().isSamePlaylist(Audio55826.this.playlist)) {
					syncService = false;
				}

				Playlist.RepeatMode repeatMode = Audio55826.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio55826.this.getShuffleMode();
				Playlist newPlaylist = Audio55826_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					Audio55826.this.playlist = newPlaylist;
					Audio55826.this.playlist.repeatMode = repeatMode;
					Audio55826.this.playlist.shuffleMode = shuffleMode;
					Audio55826.this.syncServicePlaylist(Audio55826.this.playlist);
					Audio55826.this.refreshList();
					Audio55826.this.updateModeIndicators();
					if(syncService) {
						Audio55826.this.service.setPlaylist(Audio55826.this.playlist);
						Audio55826.this.service.startPosition = 0;
					}
				}

				// The progress stops even when the manager had no list to give.
				Audio55826.this.stopRefreshProgress();
			} else if(!"com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev385961.app439973.Audio55826.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum name, and valueOf throws on an unknown one.
				String statusText = intent.getStringExtra("com.mivorio.dev385961.app439973.PlaylistManager.extra.STATUS");
				if(statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio55826.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * The cache was loaded from its file, so a sync that ran on the empty map runs again.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
				cacheSyncTask = null;
			}
			startCacheSync();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev385961.app439973.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev385961.app439973.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Mirrors service events on the controls. Every event is ignored while the service plays a
	 * list other than this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!Audio55826.this.isPlayingThisPlaylist()) {
				return;
			}

			if("com.mivorio.dev385961.app439973.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.STATE");
				intent.getIntExtra("com.mivorio.dev385961.app439973.extra.PLAYER_TYPE", 0);
				// Preparing and Playing show pause and stop the blinker, Paused shows play and
				// blinks, and Stopped resets the progress. Each state change also redraws the
				// rows.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if(Audio55826.this.service != null) {
							Audio55826.this.setTrackTitle(Audio55826.this.service.getNowPlayingText());
						}

						Audio55826.this.updatePlayPauseButtons(true);
						Audio55826.this.stopBlinking();
						if(Audio55826.this.seekBar != null) {
							Audio55826.this.seekBar.setProgress(0);
						}

						Audio55826.this.setCurrentTime("0:00");
						break;
					case Stopped:
						Audio55826.this.resetProgress();
						Audio55826.this.updatePlayPauseButtons(false);
						Audio55826.this.stopBlinking();
						// A stop blanks the title unless it already shows no_track.
						if(Audio55826.this.statusText != null && !Audio55826.this.statusText.equals(Audio55826.this.getString(R.string.no_track))) {
							Audio55826.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio55826.this.updateSeekBar();
						Audio55826.this.updatePlayPauseButtons(true);
						Audio55826.this.stopBlinking();
						break;
					case Paused:
						Audio55826.this.updatePlayPauseButtons(false);
						Audio55826.this.startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = Audio55826.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev385961.app439973.broadcast.POSITION_CHANGED".equals(action)) {
				if(Audio55826.this.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev385961.app439973.extra.SEEK_POSITION", 0);
					Audio55826.this.seekBar.setProgress(position);
					Audio55826.this.setCurrentTime(TimeFormatter.format(position));
				}
			} else {
				String text;
				if("com.mivorio.dev385961.app439973.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					text = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.NOW_PLAYING_TEXT");
					if(text != null && text.length() != 0) {
						// Text that arrives after a stop is blanked, so a stopped player shows no
						// stale title.
						if(Audio55826.this.service != null && Audio55826.this.service.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio55826.this.statusText != null && !Audio55826.this.statusText.equals(Audio55826.this.getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = Audio55826.this.getString(R.string.no_track);
					}

					Audio55826.this.setTrackTitle(text);
				} else if(!"com.mivorio.dev385961.app439973.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev385961.app439973.broadcast.ERROR".equals(action)) {
					text = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.ERROR_MESSAGE");
					if(text != null) {
						Audio55826.this.setTrackTitle(text);
					}
				}
			}

		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the cached files and the player's state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the activity's playlist, service and cacheService
		 * fields from a background thread.
		 */
		Audio55826 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			AudioService service = this.activity.service;
			boolean needUpdate = false;
			if(playlist != null && this.activity.cacheService != null) {
				boolean autoDownload = NetworkState.isAvailable();
				if(service != null) {
					boolean playingThis = playlist.isSamePlaylist(service.getPlaylist());
					// When another list is playing, tracks are compared with AudioItem.empty()
					// instead of a real current item.
					AudioItem current = playingThis?service.getCurrentItem():AudioItem.empty();
					int size = playlist.size();

					for(int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if(track != null) {
							String uri = track.uri;
							boolean same = track.isSameTrack(current);
							if(this.activity.cacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if(cacheItem.cached) {
									// A track marked cached loses that mark when its file is gone.
									if(!this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setCached(uri, false);
										needUpdate = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setCached(uri, true);
									} else {
										this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									needUpdate = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if(autoDownload && state == CacheItem.CacheState.QUEUED) {
									if(track.isCacheable() && !track.type.isLiveStream()) {
										this.activity.cacheService.download(track.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !same)) {
									this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}

							// The current track is marked STREAMING or PLAYING while playing and
							// PAUSED while paused; a stopped service leaves its state alone.
							if(playingThis && same) {
								if(service.isPlaying()) {
									if(service.isStreaming()) {
										this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}

									needUpdate = true;
								} else if(service.isPaused()) {
									this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					int size = playlist.size();

					for(int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if(track != null) {
							String uri = track.uri;
							if(this.activity.cacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if(cacheItem.cached) {
									if(this.activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}

									this.activity.cacheService.setCached(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if(this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setCached(uri, true);
									} else {
										this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}

								needUpdate = true;
							}
						}
					}
				}
			}

			// The result tells onPostExecute whether any state changed and the rows need
			// redrawing.
			return new Boolean(needUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean)result;
			if(!this.isCancelled() && needUpdate && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
