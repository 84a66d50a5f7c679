/*
 * Runnable that shows dialog 2 for one item without any looked-up data: after removing dialog 3
 * and calling clearTrackInfo and prepareTrackInfoDialog, it copies the item's title and
 * description and empties artist, album, year and Shoutcast text.
 */
package com.brirenex.lagutherain;

final class Audio553052_ShowTrackInfoRunnable implements Runnable {
	final AudioItem val$item;
	final Audio553052 this$0;

	Audio553052_ShowTrackInfoRunnable(Audio553052 paramActivity, AudioItem paramAudioItem) {
		this$0 = paramActivity;
		val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
