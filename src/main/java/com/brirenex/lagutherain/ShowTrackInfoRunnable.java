/*
 * Runnable that refreshes the track-info display of an Audio552994 from one AudioItem: it closes
 * dialog 3, takes title and description from the item, blanks artist, album, year and shoutcast,
 * sets showingTrackInfo and opens dialog 2.
 */
package com.brirenex.lagutherain;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio552994 this$0;
	final AudioItem val$a;
	
	ShowTrackInfoRunnable(Audio552994 audio552994, AudioItem audioitem)
	{		
		super();
		this$0 = audio552994;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio552994.access$5300(this$0);
		Audio552994.access$5500(this$0);
		this$0.trackTitle = val$a.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$a.description;
		Audio552994.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
