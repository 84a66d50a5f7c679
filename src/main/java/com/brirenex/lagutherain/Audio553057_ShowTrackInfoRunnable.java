/*
 * Shows dialog 2 for one item of Audio553057 using only that item's own data: dialog 3 is removed,
 * the info fields are reset and refilled, the views are updated, and then the dialog is shown.
 */
package com.brirenex.lagutherain;

final class Audio553057_ShowTrackInfoRunnable implements Runnable {
	final Audio553057 outer;
	final AudioItem item;
	
	Audio553057_ShowTrackInfoRunnable(Audio553057 paramAudio553057, AudioItem item) {
		this.outer = paramAudio553057;
		this.item=item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		
		outer.infoTitle = item.title;
		outer.infoArtist="";
		outer.infoAlbum="";
		outer.infoYear="";
		outer.infoShoutcast="";
		outer.infoDescription=item.description;
		
		// Fields must be filled before updateTrackInfoViews and showing dialog 2.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo=true;
		outer.showDialog(2);
	}
}
