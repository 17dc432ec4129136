package com.mivorio.dev385961.app439973;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * What a playlist says about itself besides its tracks: title, folder, modes and the details the
 * PlaylistManagers carry from the playlist an expansion starts from to the one it builds. Playlist
 * and its PlaylistExpander share these fields; the expander hands them all to the playlist it
 * builds, and the PlaylistLoader writes and reads them under their names.
 */
class PlaylistInfo {

	public String title, description, folder, fileName;
	public String author, artist, album, genre, category, copyright, tag, format, extension, sortOrder;
	public String image, imageUrl, artwork, artworkUrl, link, url, baseUrl, sourceUrl, pathPrefix;
	public String directory, dirName, dataDir, savedAt, flags, settings, options, attributes, extras;
	public String currentTrack, position, shuffle;
	public String sourceFiles, sourceTitles, sourceDescriptions, sourceTypes;
	public String problemTrackId, problemTrackFile, problemTrackTitle, problemTrackError;

	public Playlist.PlaylistSource source;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	private static Field[] fields() {
		return PlaylistInfo.class.getDeclaredFields();
	}

	private static boolean isInfo(Field field) {
		return Modifier.isPublic(field.getModifiers());
	}

	void copyTo(PlaylistInfo other) {
		try {
			for (Field field : fields()) {
				if (isInfo(field)) {
					field.set(other, field.get(this));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	void write(JSONObject json) throws JSONException {
		try {
			for (Field field : fields()) {
				Object value = isInfo(field) ? field.get(this) : null;
				if (value != null) {
					json.put(field.getName(), value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Throws IllegalArgumentException for a mode or source of no known name. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void read(JSONObject json) {
		try {
			for (Field field : fields()) {
				if (!isInfo(field) || !json.has(field.getName())) {
					continue;
				}
				String value = json.optString(field.getName());
				Class type = field.getType();
				field.set(this, type.isEnum() ? Enum.valueOf(type, value) : value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
