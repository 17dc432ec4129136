package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An audio page's list of tracks with its current track and its shuffle and repeat modes. A
 * PlaylistExpander builds it from the page's track arrays; a PlaylistLoader saves it to a file in
 * the app's files folder and reads it back.
 */
public class Playlist extends PlaylistInfo {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the list moves on: the user asked for the next track, or the current one played to its end. */
	public enum PlaylistAdvanceReason { MANUAL, TRACK_COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	/** The owner page's class name. */
	public String id;

	final List<AudioItem> items = new ArrayList<>();
	int currentIndex;
	/** The indexes of the tracks in the order they play while shuffling. */
	private final List<Integer> playOrder = new ArrayList<>();

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return items.get(index);
	}

	/** The AudioService's state while it holds this list. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The index of the current track, or -1 when there is none. */
	public int getCurrentIndex() {
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** The uri of the track at the index, or null when there is none. */
	public String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** The index of the item itself in the list, or -1. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/** The index of the first track at the uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same page's list (the same id), whatever its tracks. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks (by uri) in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same page's list with the same tracks in the same order and the same current track. */
	public boolean isEqualTo(Playlist other) {
		return isSamePlaylist(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
	}

	/** The pages and AudioService share their Playlists on the main thread only. */
	public static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are shared on the main thread");
		}
	}

	/**
	 * Moves to the track that plays next and tells whether there is one. A track that played to its
	 * end is played again in ONE_TRACK mode. Past the last track ALL_TRACKS starts the list again,
	 * in a new order while shuffling; the other modes stay on the last track.
	 */
	public boolean advance(PlaylistAdvanceReason reason) {
		if (reason == PlaylistAdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return isValidIndex(currentIndex);
		}
		int position = getPlayPosition();
		if (position + 1 < items.size()) {
			currentIndex = getTrackAt(position + 1);
			return true;
		}
		if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
			return false;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			Collections.shuffle(playOrder);
		}
		currentIndex = getTrackAt(0);
		return true;
	}

	/** Moves to the track before the current one; from the first, ALL_TRACKS goes to the last. */
	public boolean previous() {
		int position = getPlayPosition();
		if (position > 0) {
			currentIndex = getTrackAt(position - 1);
			return true;
		}
		if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
			return false;
		}
		currentIndex = getTrackAt(items.size() - 1);
		return true;
	}

	/**
	 * Puts the tracks in a random order of play, the current track first; the list keeps its own
	 * order, so the index of a track stays its row.
	 */
	public void shuffle() {
		playOrder.clear();
		for (int i = 0; i < items.size(); i++) {
			playOrder.add(i);
		}
		Collections.shuffle(playOrder);
		if (isValidIndex(currentIndex)) {
			playOrder.remove(Integer.valueOf(currentIndex));
			playOrder.add(0, currentIndex);
		}
	}

	/** The current track's place in the order of play: the list's own order, or the shuffled one. */
	private int getPlayPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		if (playOrder.size() != items.size()) {
			shuffle();
		}
		return playOrder.indexOf(currentIndex);
	}

	private int getTrackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.get(position) : position;
	}

	/**
	 * Whether a page's track arrays make a list that its PlaylistManager builds, saves and loads
	 * (and the page can refresh): one with a track that is not bundled (a URL or a stream).
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		int count = context.getResources().getStringArray(filesRes).length;
		for (int i = 0; i < count && i < types.length; i++) {
			if (AudioItem.Type.of(types[i]) != AudioItem.Type.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from a page's four track arrays (files, titles, descriptions and track
	 * types, one entry per track), taking the id, title and other details set on it. build() may
	 * run on a worker thread while cancel() comes from another.
	 */
	public static class PlaylistExpander extends PlaylistInfo {

		/** The id of the playlist it builds. */
		public String ownerClassName;

		private String[] files = new String[0];
		private String[] titles, descriptions, types;
		private volatile PlaylistLoader.CancelState state = PlaylistLoader.CancelState.PENDING;

		public PlaylistExpander(String id, String title) {
			ownerClassName = id;
			this.title = title;
		}

		/** A page's expander; the page sets the playlist's id (ownerClassName). */
		public PlaylistExpander(Context context) {
			this(null, null);
		}

		/** Adds the tracks of the page's four track arrays. */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * Returns null when cancelled, when the arrays differ in length or when a track type is
		 * none of AudioItem.Type.
		 */
		public Playlist build() {
			moveTo(PlaylistLoader.CancelState.RUNNING);
			Playlist playlist = new Playlist();
			copyTo(playlist);
			playlist.id = ownerClassName;
			int count = files.length;
			if (count > 0 && (titles.length != count || descriptions.length != count || types.length != count)) {
				moveTo(PlaylistLoader.CancelState.FAILED);
				return null;
			}
			for (int i = 0; i < count && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.of(types[i]);
				if (type == null) {
					moveTo(PlaylistLoader.CancelState.FAILED);
					return null;
				}
				playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
			}
			moveTo(PlaylistLoader.CancelState.FINISHED);
			return isCancelled() ? null : playlist;
		}

		private synchronized void moveTo(PlaylistLoader.CancelState newState) {
			if (state != PlaylistLoader.CancelState.CANCELLED) {
				state = newState;
			}
		}

		public synchronized void cancel() {
			state = PlaylistLoader.CancelState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.CancelState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.CancelState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.CancelState.RUNNING;
		}
	}

	/**
	 * Saves a playlist as JSON to a file in the app's files folder, or reads one: load() reads the
	 * file and its time, createPlaylist() makes the playlist of it. A manager on another thread
	 * cancels it by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum CancelState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile CancelState state = CancelState.PENDING;

		private static final AtomicReferenceFieldUpdater<PlaylistLoader, CancelState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, CancelState.class, "state");

		/** When the file that load() read was last written, in ms since 1970. */
		public long lastModified;

		private Playlist playlist;
		private String text;

		public PlaylistLoader() {}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String fileName) throws IOException {
			finish(CancelState.RUNNING);
			try {
				lastModified = context.getFileStreamPath(fileName).lastModified();
				InputStream in = context.openFileInput(fileName);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
						bytes.write(buffer, 0, n);
					}
					text = bytes.toString("UTF-8");
				} finally {
					in.close();
				}
			} catch (IOException e) {
				finish(CancelState.FAILED);
				throw e;
			}
			finish(CancelState.FINISHED);
		}

		/** The playlist of the file load() read; throws IOException when it holds none. */
		public Playlist createPlaylist(Context context) throws IOException {
			try {
				JSONObject json = new JSONObject(text);
				Playlist result = new Playlist();
				result.read(json);
				result.id = json.optString("id", null);
				result.currentIndex = json.optInt("currentIndex");
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					AudioItem.Type type = AudioItem.Type.of(item.getString("type"));
					if (type == null) {
						throw new IOException("Unknown track type in " + item);
					}
					AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null),
							item.optString("description", null), type);
					audioItem.artist = item.optString("artist", null);
					audioItem.album = item.optString("album", null);
					audioItem.year = item.optString("year", null);
					result.items.add(audioItem);
				}
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist", e);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			finish(CancelState.RUNNING);
			try {
				JSONObject json = new JSONObject();
				playlist.write(json);
				json.put("id", playlist.id);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem audioItem : playlist.items) {
					items.put(new JSONObject().put("uri", audioItem.uri).put("title", audioItem.title)
							.put("description", audioItem.description).put("type", audioItem.type.name())
							.put("artist", audioItem.artist).put("album", audioItem.album).put("year", audioItem.year));
				}
				json.put("items", items);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException | IOException e) {
				finish(CancelState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			finish(CancelState.FINISHED);
		}

		private void finish(CancelState newState) {
			CancelState current;
			do {
				current = state;
				if (current == CancelState.CANCELLED) {
					return;
				}
			} while (!STATE.compareAndSet(this, current, newState));
		}

		public boolean isCancelled() {
			return state == CancelState.CANCELLED;
		}

		public boolean isFailed() {
			return state == CancelState.FAILED;
		}

		public boolean isPending() {
			return state == CancelState.PENDING;
		}

		public boolean isRunning() {
			return state == CancelState.RUNNING;
		}
	}
}
