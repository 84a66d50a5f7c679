/*
 * When a track info lookup for one item finishes, removes dialog 3, calls the owner's
 * clearTrackInfo, fills the trackInfo fields and shows dialog 2. A null result leaves artist,
 * album and year as empty strings; title and description always come from the item.
 */
package com.brirenex.lagutherain;

final class Audio553047_TrackInfoListener
	implements TrackInfoListener
{
	Audio553047_TrackInfoListener(Audio553047 paramAudio553047, AudioItem paramAudioItem)
	{
		outer = paramAudio553047;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	private final Audio553047 outer;
	private final AudioItem item;
}
