package com.mivorio.dev385961.app439973;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's audio playback service. A page binds it (action START), hands it its playlist with
 * setPlaylist and starts it with the play, pause, stop, next and previous actions. It plays the
 * list's tracks (bundled assets, downloaded files, http URLs) on a MediaPlayer, moves through the
 * list by the list's shuffle and repeat modes, and tells the pages its state by local broadcasts.
 * The PlaylistManagers tell it about each playlist they load and each one they expand (they pass
 * the playlist the expansion started from); a play request for a list it does not hold has that
 * list loaded and plays it then.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "com.mivorio.dev385961.app439973.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev385961.app439973.broadcast.";
	private static final String EXTRA = "com.mivorio.dev385961.app439973.extra.";
	/** The cache index the audio pages share in AudioCacheService. */
	private static final String CACHE_FILE = "audio_cache.dat";

	static volatile Playlist loadedPlaylist;
	static volatile Playlist expandedPlaylist;
	private static volatile AudioService runningService;

	/** The track index a play request that waits for its playlist starts at. */
	public int startPosition;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean streaming;
	private boolean autoPlay;
	private String autoPlayPlaylistId;
	private int playerType;

	public static void onPlaylistLoaded(final Playlist playlist) {
		loadedPlaylist = playlist;
		final AudioService service = runningService;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playLoadedPlaylist(playlist);
				}
			});
		}
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL)) {
				startTrack(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action)) {
			// From the first track (repeat off) this starts the first track again
			if (playlist != null) {
				playlist.previous();
				startTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX (default: the list's current track) of the list it holds, resuming it when
	 * it is the track already prepared. A PLAYLIST_ID other than its list's has the list loaded
	 * through the PLAYLIST_LOAD_INTENT first.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				try {
					loadIntent.send();
					autoPlay = true;
					autoPlayPlaylistId = playlistId;
					startPosition = index;
				} catch (PendingIntent.CanceledException e) {
					// the page that asked is gone: nothing to play
				}
			}
		} else if (playlist != null && playlist.isValidIndex(index)) {
			if (hasTrack() && playlist.getItem(index) == currentItem) {
				playlist.setCurrentIndex(index);
				player.start();
				setState(PlaybackState.Playing);
			} else {
				startTrack(index);
			}
		}
	}

	/** The list a waiting play request asked for, once its manager has loaded it. */
	private void playLoadedPlaylist(Playlist loaded) {
		if (autoPlay && loaded != null && loaded.id != null && loaded.id.equals(autoPlayPlaylistId)) {
			autoPlay = false;
			setPlaylist(loaded);
			if (loaded.isValidIndex(startPosition)) {
				startTrack(startPosition);
			}
		}
	}

	private void startTrack(int index) {
		releasePlayer();
		currentItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		playlist.setCurrentIndex(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.type == AudioItem.Type.ASSET) {
				// Asset paths are relative to the playlist's folder, when it has one
				String path = playlist.folder == null || playlist.folder.isEmpty()
						? currentItem.uri : playlist.folder + "/" + currentItem.uri;
				AssetFileDescriptor file = getAssets().openFd(path);
				try {
					player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				} finally {
					file.close();
				}
				streaming = false;
			} else {
				// The file of a track that AudioCacheService has downloaded, else the uri: an http(s)
				// URL or a file's path
				AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
				String path = cache != null && cache.isDownloaded(currentItem.uri) ? cache.getPath(currentItem.uri) : "";
				String source = path.length() > 0 && new File(path).exists() ? path : currentItem.uri;
				player.setDataSource(source);
				streaming = source.startsWith("http");
			}
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			fail();
			return;
		}
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.TRACK_COMPLETED)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	/** Stops, then sends the error; a page clears its title on Stopped and shows the message after. */
	private void fail() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play_track)));
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The list to play from; the track playing now goes on playing. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = state;
		}
	}

	/** false drops a play request that waits for its playlist to load. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while a track is prepared: playing or paused. */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** True while the track plays from the network. */
	public boolean isStreaming() {
		return hasTrack() && streaming;
	}

	/** The track playing, preparing or paused, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title (its uri when it has none), or "" without a track. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
	}

	/** The position in the track in ms, or -1 without a prepared track. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** The track's length in ms, or -1 without a prepared track. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	/** Sets the repeat mode of the list it holds. */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
