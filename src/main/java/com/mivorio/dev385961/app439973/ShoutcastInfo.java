package com.mivorio.dev385961.app439973;

/**
 * What a stream host's status page "7.html" tells: its body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	/** 1 while the stream is on air, 0 while it is not. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** kbit/s */
	public int bitrate;
	private String songTitle = "";

	/** The one info of a stream whose status is not known. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The info of a status page's text, or null when it is not in that form. */
	static ShoutcastInfo parse(String html) {
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	/** The title of the song on air, or "". */
	public String getSongTitle() {
		return songTitle;
	}
}
