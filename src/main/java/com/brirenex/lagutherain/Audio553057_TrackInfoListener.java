/*
 * Handles a FileInfoTask's tag result for one item. Dialog 3 is removed, the info fields are
 * filled from the tags and the item, and dialog 2 is shown.
 */
package com.brirenex.lagutherain;

final class Audio553057_TrackInfoListener implements TrackInfoListener {
	final Audio553057 outer;
	final AudioItem item;
	
	Audio553057_TrackInfoListener(Audio553057 paramAudio553057, AudioItem item) {
		this.outer = paramAudio553057;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		
		outer.infoTitle = item.title;
		// A null result means the tags could not be read. Dialog 2 still opens, with artist, album
		// and year empty.
		if ( trackInfo != null) {
			outer.infoArtist=trackInfo.artist;
			outer.infoAlbum=trackInfo.album;
			outer.infoYear=trackInfo.year;
		} else {
			outer.infoArtist="";
			outer.infoAlbum="";
			outer.infoYear="";
		}
		outer.infoShoutcast="";
		outer.infoDescription=item.description;
		
		outer.updateTrackInfoViews();
		outer.showingTrackInfo=true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
