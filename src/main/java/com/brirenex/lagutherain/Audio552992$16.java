package com.brirenex.lagutherain;

final class Audio552992$16 implements MetadataFetcher.Listener {
	
	Audio552992$16(Audio552992 radio, AudioItem item) {
		super();
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
    // Hands the fetched metadata and this item to the owner.
    Audio552992.access$3300(owner, item, metadata);
  }

  @Override
  public final void onError(String html, int httpResponseCode) {
    // Only codes -3 and -1 keep the returned HTML; other errors are ignored.
    if (httpResponseCode == -3 || httpResponseCode == -1) {
      owner.lastBadHtml = html;
    }
  }

  private final Audio552992 owner;
  private final AudioItem item;

} // END CLASS DEFINITION
