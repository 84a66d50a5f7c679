package com.brirenex.lagutherain;

import android.media.MediaMetadataRetriever;

/** The tags of a track; "" where a tag is absent. */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String year;

	/** Reads the tags of the retriever's data source; null when it has none. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (title == null && artist == null && album == null && year == null) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		info.title = title == null ? "" : title;
		info.artist = artist == null ? "" : artist;
		info.album = album == null ? "" : album;
		info.year = year == null ? "" : year;
		return info;
	}
}
