package com.brirenex.lagutherain;

/**
 * Forwards a playlist load result to the owner and keeps the response text for some failure codes.
 */
final class Audio553034$16 implements PlaylistLoadTask.Listener {

    final Audio553034 owner;
    final AudioItem item;

    Audio553034$16(Audio553034 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.handleLoadPlaylistResult(item, result);
    }

    @Override
    public final void onResponse(String html, int execCode) {
        // Only exec codes -3 and -1 store the text. Any other code leaves the earlier lastBadHtml
        // in place.
        if (execCode == -3 || execCode == -1) {
            owner.lastBadHtml = html;
        }
    }

}
