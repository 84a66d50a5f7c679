/*
 * Listener for a StreamInfoTask load. It hands a metadata result, paired with the item given at
 * construction, to Audio553027.showTrackInfo.
 */
package com.brirenex.lagutherain;

final
class Audio553027_StreamInfoListener
implements StreamInfoTask.TrackLoadListener {
    final Audio553027 outer;
    final AudioItem item;

    Audio553027_StreamInfoListener(Audio553027 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    /**
     * Only codes -3 and -1 keep the HTML. Other codes leave lastBadHtml unchanged.
     */
    @Override
    public final void onError(String html, int rc) {
        if (rc == -3 || rc == -1) {
            // A later matching error overwrites any html stored before.
            this.outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(StreamMetadata info) {
        this.outer.showTrackInfo(this.item, info);
    }
}
