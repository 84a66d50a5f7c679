/*
 * Connects a StreamInfoTask load to the owning Audio553037. A result goes with the item to
 * showTrackInfo, and an error only records the given string in lastBadHtml for codes -3 and -1.
 */
package com.brirenex.lagutherain;

final class Audio553037_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    final Audio553037 owner;
    final AudioItem item;
    
    Audio553037_StreamInfoListener(final Audio553037 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
        switch (code) {
            case -3:
            case -1: {
                this.owner.lastBadHtml = lastBadHtml;
            }
        }
    }
}
