/*
 * Keeps tracks in their original order and a second list in play order, with currentIndex as a
 * position in the play order or -1. next and previous move that index according to the repeat
 * mode, and shuffle rebuilds the play order while keeping the current item. PlaylistBuilder makes
 * a playlist from resource or string arrays; it fetches RSS feeds for FEED entries and strips the
 * shared asset folder from asset paths. PlaylistLoader writes a playlist as JSON to app-private
 * storage and reads it back in two steps, load and then getPlaylist.
 */
package com.brirenex.lagutherain;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes and the playback
 * state copied from the service.
 */
public class Playlist {

	/**
	 * ONE_TRACK holds the index only on automatic advance; ALL_TRACKS wraps next past the end and
	 * previous before the start.
	 */
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * AudioService passes AUTOMATIC on track completion and MANUAL for a NEXT intent.
	 */
	public enum AdvanceReason {
		MANUAL,
		AUTOMATIC
	}

	/** How the folder is found. AUTOMATIC: the directory shared by the asset entries. */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * Key under which AudioService keeps loaded playlists, and what isSamePlaylist compares.
	 */
	public String id;
	public String name;
	/**
	 * Common asset folder stripped from asset uris by build; AudioService joins it back when
	 * opening an asset.
	 */
	public String folder;
	public String ownerClassName;
	public String description;
	public String author;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/** The tracks in their original order. */
	private final List<AudioItem> tracks;
	/** The tracks in the current order. */
	private List<AudioItem> order;
	/**
	 * -1 means no current item.
	 */
	private int currentIndex = -1;

	private Playlist(List<AudioItem> tracks) {
		this.tracks = tracks;
		// order starts as a copy, so reordering it never changes tracks.
		order = new ArrayList<>(tracks);
	}

	/** True when an entry of the track_types array is a feed, which only EXPAND can turn into tracks. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		// Returns true as soon as one type string parses as FEED.
		for (String type : context.getResources().getStringArray(trackTypesRes)) {
			if (AudioItem.TrackType.fromValue(type) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return order.size();
	}

	public AudioItem getItem(int index) {
		// An out-of-range index gives null rather than an exception.
		return isValidIndex(index) ? order.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < order.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// e.g. with 3 items, 2 is kept while 3 or -5 become -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < order.size(); i++) {
			if (order.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < order.size(); i++) {
			// A null uri matches nothing.
			if (uri != null && uri.equals(order.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** Reorders by the shuffle mode; the current item stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		// Rebuilt from tracks each time, so switching back to SEQUENTIAL restores the original
		// order; the current item's position is then looked up in the new order.
		order = new ArrayList<>(tracks);
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			Collections.shuffle(order);
		}
		currentIndex = current == null ? -1 : order.indexOf(current);
	}

	public void next(AdvanceReason reason) {
		// Example with 3 items and current index 2: ALL_TRACKS wraps to 0; otherwise AUTOMATIC
		// gives -1 (nothing left to play) and MANUAL stays on 2. Under ONE_TRACK an AUTOMATIC
		// advance returns before any change.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return;
		}
		int index = currentIndex + 1;
		if (index >= order.size()) {
			if (repeatMode == RepeatMode.ALL_TRACKS) {
				index = 0;
			} else if (reason == AdvanceReason.AUTOMATIC) {
				index = -1;
			} else {
				index = order.size() - 1;
			}
		}
		setCurrentIndex(index);
	}

	public void previous() {
		// At index 0 without ALL_TRACKS the index stays 0; with ALL_TRACKS it goes to the last
		// item, as it also does from -1.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.size() - 1;
		}
	}

	public boolean isSamePlaylist(Playlist other) {
		// Two null ids count as the same playlist.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	public boolean isIdentical(Object other) {
		return this == other;
	}

	/**
	 * Compares play order item by item with isSameAs, so the same tracks in a different shuffle
	 * count as different.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < order.size(); i++) {
			if (!order.get(i).isSameAs(other.order.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Builds a playlist from a screen's resource arrays, or, in EXPAND, from string arrays. */
	public static class PlaylistBuilder {

		public String id;
		public String name;
		public String ownerClassName;
		public String description;
		public String author;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Collected tracks with full asset paths; build strips the shared folder.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because another thread may read or set these while addTracks runs.
		 */
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean running;
		/** Set when a feed could not be fetched or read; build() then gives null. */
		private boolean failed;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds one track per entry of the four arrays; feed entries are skipped. */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int trackTypesRes) {
			String[] files = context.getResources().getStringArray(filesRes);
			String[] titles = context.getResources().getStringArray(titlesRes);
			String[] descriptions = context.getResources().getStringArray(descriptionsRes);
			String[] types = context.getResources().getStringArray(trackTypesRes);
			// titles, descriptions and types must have at least as many entries as files, since
			// each is read at index i.
			for (int i = 0; i < files.length; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromValue(types[i]);
				if (type != AudioItem.TrackType.FEED) {
					// Album, artist and year start empty for tracks from arrays.
					items.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", type));
				}
			}
			return this;
		}

		/** Adds the entries as tracks, fetching each feed entry and adding its items. Long-running. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// started stays true afterwards; running is true only during the call.
			started = true;
			running = true;
			try {
				// The loop stops on cancel or on the first failed feed, so later entries are not
				// added.
				for (int i = 0; i < files.length && !isCancelled() && !failed; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromValue(trackTypes[i]);
					if (type != AudioItem.TrackType.FEED) {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", type));
					} else {
						try {
							addFeed(files[i]);
						} catch (IOException | XmlPullParserException e) {
							Log.w("Playlist", "Unable to read feed " + files[i], e);
							// A failed feed marks the whole build as failed rather than skipping
							// that feed.
							failed = true;
						}
					}
				}
			} finally {
				// Cleared in finally, so running also ends when an unchecked exception escapes.
				running = false;
			}
			return this;
		}

		/** Reads an RSS 2.0 feed: one remote track per item with an enclosure. */
		private void addFeed(String uri) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			try {
				// Only 200 is accepted; a redirect or any other code counts as a failed feed.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + ": " + uri);
				}
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					// A null encoding lets the parser take it from the XML declaration.
					parser.setInput(in, null);
					boolean inItem = false;
					String title = "";
					String text = "";
					String url = null;
					int event;
					// Cancellation is checked on each parser event, so a large feed stops without
					// reading to the end.
					while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !isCancelled()) {
						if (event == XmlPullParser.START_TAG) {
							String tag = parser.getName();
							// Depth 3 is a child of channel (rss 1, channel 2). Its description
							// and author overwrite the builder's own fields, and item children sit
							// at depth 4.
							if (parser.getDepth() == 3) {
								if ("item".equals(tag)) {
									inItem = true;
									title = "";
									text = "";
									// Values are reset per item, so one item's fields never carry
									// over to the next.
									url = null;
								} else if ("description".equals(tag)) {
									description = parser.nextText();
								} else if ("author".equals(tag)) {
									author = parser.nextText();
								}
							} else if (inItem && parser.getDepth() == 4) {
								if ("title".equals(tag)) {
									title = parser.nextText();
								} else if ("description".equals(tag)) {
									text = parser.nextText();
								} else if ("enclosure".equals(tag)) {
									url = parser.getAttributeValue(null, "url");
								}
							}
						} else if (event == XmlPullParser.END_TAG && inItem && parser.getDepth() == 3) {
							if (url != null) {
								items.add(new AudioItem(url, title, text, "", "", "", AudioItem.TrackType.REMOTE));
							}
							inItem = false;
						}
					}
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when a feed failed. */
		public Playlist build() {
			if (failed) {
				// A failed feed yields no playlist at all, even when other tracks were read.
				return null;
			}
			String folder = null;
			// e.g. assets "music/rock/a.mp3" and "music/jazz/b.mp3" give "music/rock" and then
			// "music"; adding a top-level "c.mp3" narrows it to "".
			for (AudioItem item : items) {
				if (item.isAsset()) {
					folder = folder == null ? parent(item.uri) : sharedFolder(folder, item.uri);
				}
			}
			folder = folder == null ? "" : folder;
			List<AudioItem> tracks = new ArrayList<>();
			for (AudioItem item : items) {
				if (item.isAsset() && folder.length() > 0) {
					// Skips the folder and its "/" separator, e.g. "music/rock/a.mp3" with folder
					// "music" becomes "rock/a.mp3"; non-asset items are kept unchanged.
					item = new AudioItem(item.uri.substring(folder.length() + 1), item.title, item.description,
							item.album, item.artist, item.year, item.type);
				}
				tracks.add(item);
			}
			Playlist playlist = new Playlist(tracks);
			playlist.id = id;
			playlist.name = name;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.description = description;
			playlist.author = author;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		private static String parent(String path) {
			// e.g. "a/b/c" gives "a/b" and "c" gives "".
			int slash = path.lastIndexOf('/');
			return slash < 0 ? "" : path.substring(0, slash);
		}

		private static String sharedFolder(String folder, String path) {
			// Appending "/" keeps a folder "music" from matching "musical/x.mp3"; each step drops
			// the last folder level until the path fits or nothing is left.
			while (folder.length() > 0 && !path.startsWith(folder + "/")) {
				folder = parent(folder);
			}
			return folder;
		}

		public void cancel() {
			// Checked between entries and between feed events, not inside a blocking network read.
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			// Only the string-array addTracks sets started, so a builder filled from resources
			// stays pending.
			return !started;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/** Reads and writes the saved playlist file in the app's files folder. */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile because other threads may read it while load or save runs.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** Save time of the file, epoch ms. */
		public long timestamp;

		/**
		 * Set only by the one-argument constructor; save needs it.
		 */
		private Playlist playlist;
		/**
		 * Set by load and read by getPlaylist, which makes the two steps order-dependent.
		 */
		private JSONObject saved;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Phase 1: reads the file and its save time. */
		public void load(Context context, String filename) throws IOException {
			// A missing file throws from openFileInput, while malformed JSON sets FAILED instead
			// of throwing.
			state = LoaderState.RUNNING;
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			try {
				JSONObject root = new JSONObject(bytes.toString("UTF-8"));
				timestamp = root.getLong("timestamp");
				saved = root.getJSONObject("playlist");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		/** Phase 2: the playlist read by load, or null when cancelled or failed. */
		public Playlist getPlaylist(Context context) {
			// saved is null when load has not run or the file lacked the expected keys.
			if (isCancelled() || hasFailed() || saved == null) {
				return null;
			}
			try {
				JSONArray array = saved.getJSONArray("tracks");
				List<AudioItem> tracks = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject track = array.getJSONObject(i);
					tracks.add(new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
							text(track, "album"), text(track, "artist"), text(track, "year"),
							AudioItem.TrackType.fromValue(text(track, "type"))));
				}
				Playlist loaded = new Playlist(tracks);
				loaded.id = text(saved, "id");
				loaded.name = text(saved, "name");
				loaded.folder = text(saved, "folder");
				loaded.ownerClassName = text(saved, "ownerClassName");
				loaded.description = text(saved, "description");
				loaded.author = text(saved, "author");
				// valueOf throws IllegalArgumentException on an unknown name; it is caught below
				// and the load fails.
				loaded.source = PlaylistSource.valueOf(saved.getString("source"));
				loaded.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
				// order still matches tracks here, so the saved position in tracks selects the
				// right item before shuffle reorders; with SHUFFLE each load gets a new random
				// order.
				loaded.setCurrentIndex(saved.getInt("currentIndex"));
				loaded.shuffle();
				state = LoaderState.FINISHED;
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				return null;
			}
		}

		/** Writes the playlist, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			timestamp = System.currentTimeMillis();
			String json;
			try {
				JSONArray tracks = new JSONArray();
				// Tracks are written in original order, not play order.
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("type", item.type.getValue()));
				}
				JSONObject data = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
						.put("description", playlist.description).put("author", playlist.author)
						.put("source", playlist.source.name()).put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("currentIndex", playlist.tracks.indexOf(playlist.getCurrentItem()))
						.put("tracks", tracks);
				json = new JSONObject().put("version", 1).put("timestamp", timestamp).put("playlist", data)
						.toString();
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file of that name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = LoaderState.FINISHED;
		}

		/** A string value, or null when it is absent. */
		private static String text(JSONObject object, String key) {
			// isNull is true for a missing key and for JSON null, and JSONObject.put with a null
			// value removes the key, so null fields written by save read back as null.
			return object.isNull(key) ? null : object.optString(key);
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
