/*
 * Checks how Playlist is built and navigated. It covers building from the Audio552691 resource
 * arrays, parsing track type strings, where next and previous land under each repeat mode, and how
 * the shuffle and sequential modes reorder items. threeTracks gives a fresh three-item remote
 * playlist, and the tests set its current index by hand.
 */
package com.brirenex.lagutherain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brirenex.lagutherain.AudioItem.TrackType;
import com.brirenex.lagutherain.Playlist.AdvanceReason;
import com.brirenex.lagutherain.Playlist.RepeatMode;
import com.brirenex.lagutherain.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The playlist starts with no current item; a manual next from there moves to index 0.
	 */
	private static Playlist threeTracks(RepeatMode repeatMode) {
		Playlist playlist = new Playlist.PlaylistBuilder("Test/playlist_0", null)
				.addTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
						new String[] {"remote", "remote", "remote"})
				.build();
		playlist.repeatMode = repeatMode;
		return playlist;
	}

	@Test
	public void buildsFromTheScreenArraysWithTheSharedAssetFolder() {
		Playlist playlist = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
				.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio552691_track_files,
						R.array.Audio552691_track_titles, R.array.Audio552691_track_descriptions,
						R.array.Audio552691_track_types)
				.build();
		assertEquals(3, playlist.size());
		// The shared folder is split off the asset paths, so getUri returns silence.wav without
		// it.
		assertEquals("audio", playlist.folder);
		assertEquals("silence.wav", playlist.getUri(0));
		assertEquals("Track 2", playlist.getItem(1).title);
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void trackTypesParseFromTheirStrings() {
		assertEquals(TrackType.ASSET, TrackType.fromValue("asset"));
		// Matching ignores case, so "Remote" parses as REMOTE.
		assertEquals(TrackType.REMOTE, TrackType.fromValue("Remote"));
		assertEquals(TrackType.LIVE_STREAM, TrackType.fromValue("live"));
		assertEquals(TrackType.FEED, TrackType.fromValue("feed"));
		// Both null and an unknown string fall back to ASSET.
		assertEquals(TrackType.ASSET, TrackType.fromValue(null));
		assertEquals(TrackType.ASSET, TrackType.fromValue("other"));
		assertTrue(TrackType.LIVE_STREAM.isLiveStream());
		assertFalse(TrackType.REMOTE.isLiveStream());
	}

	@Test
	public void repeatOffStopsAtTheEnds() {
		Playlist playlist = threeTracks(RepeatMode.OFF);
		playlist.next(AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		// previous at index 0 with repeat off stays at 0.
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// At the last track a manual next stays put, but an automatic one, reached when playback
		// ends, clears the index to -1.
		playlist.next(AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(AdvanceReason.AUTOMATIC);
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOneTrackRepeatsOnlyAtTheEndOfATrack() {
		Playlist playlist = threeTracks(RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(1);
		// An automatic advance replays the same track, while a manual next still moves on to 2.
		playlist.next(AdvanceReason.AUTOMATIC);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.next(AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void repeatAllTracksWrapsBothWays() {
		Playlist playlist = threeTracks(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		// From the last index 2, an automatic next wraps to 0, and previous from 0 wraps back to
		// 2.
		playlist.next(AdvanceReason.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentItemAndSequentialRestoresTheOrder() {
		Playlist playlist = threeTracks(RepeatMode.OFF);
		Playlist original = threeTracks(RepeatMode.OFF);
		playlist.setCurrentIndex(1);
		AudioItem current = playlist.getCurrentItem();
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// Shuffling keeps the same item object current, whatever index it ends up at.
		assertSame(current, playlist.getCurrentItem());
		assertEquals(3, playlist.size());
		playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
		playlist.shuffle();
		assertTrue(playlist.hasSameOrder(original));
		// Back in sequential order, the current index is again 1, where the item started.
		assertEquals(1, playlist.getCurrentIndex());
	}
}
