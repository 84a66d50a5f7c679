package com.brirenex.lagutherain;

final class Audio552992_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
	
	Audio552992_StreamInfoListener(Audio552992 radio, AudioItem item) {
		super();
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
    // Hands the fetched metadata and this item to the owner.
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 keep the url; other errors are ignored.
    if (code == -3 || code == -1) {
      owner.lastBadHtml = url;
    }
  }

  private final Audio552992 owner;
  private final AudioItem item;

} // END CLASS DEFINITION
