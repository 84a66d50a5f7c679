/*
 * TrackInfoListener that fills the Audio552994 track fields when info for one AudioItem arrives,
 * then closes dialog 3 and opens dialog 2, calling the same helpers as ShowTrackInfoRunnable,
 * though access$5500 comes after access$5100.
 */
package com.brirenex.lagutherain;

final class TrackInfoDialogListener implements TrackInfoListener
{
	final Audio552994 this$0;
	final AudioItem val$a;
	
	TrackInfoDialogListener(Audio552994 audio552994, AudioItem audioitem)
	{		
		super();
		this$0 = audio552994;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio552994.access$5300(this$0);
		this$0.trackTitle = val$a.title;
		// A null TrackInfo blanks artist, album and year, so the dialog still opens with the
		// item's title and description.
		if(trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$a.description;
		Audio552994.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio552994.access$5500(this$0);
		this$0.showDialog(2);
	}
}
