/*
 * Downloader.ResultListener bound to one AudioItem: onLoaded passes the item and result to
 * Audio552994.access$3300, while onError keeps the message in lastBadHtml only for codes -3 and -1
 * and ignores all others.
 */
package com.brirenex.lagutherain;

// load track info
final class TrackResultListener implements Downloader.ResultListener 
{
	final Audio552994 this$0;
	final AudioItem val$a;
	
	TrackResultListener(Audio552994 audio552994, AudioItem audioitem)
	{
		this$0 = audio552994;
		val$a = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{ Audio552994.access$3300(this$0, val$a, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		
		if(i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
