/*
 * Fills the Audio553047 track-info fields from one captured AudioItem and shows dialog 2. Only the
 * title and description come from the item. Artist, album, year and shoutcast are set to empty
 * strings, so nothing from an earlier track stays in them.
 */
package com.brirenex.lagutherain;

final class Audio553047_ShowTrackInfoRunnable
	implements Runnable
{
	Audio553047_ShowTrackInfoRunnable(Audio553047 paramAudio553047, AudioItem paramAudioItem)
	{
		outer = paramAudio553047;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio553047 outer;
	private final AudioItem item;
}
