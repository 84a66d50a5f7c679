package com.brirenex.lagutherain;

/** The status of a live (Shoutcast) stream, as its 7.html status page gives it. */
public final class StreamMetadata {

	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	/** != 0 when the stream is online. */
	public final int status;
	public final int currentListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbps. */
	public final int bitrate;
	private final String songTitle;

	StreamMetadata(int status, int currentListeners, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one result that stands for "no status"; callers compare it with ==. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** The current song title, "" when none. */
	public String getSongTitle() {
		return songTitle;
	}
}
