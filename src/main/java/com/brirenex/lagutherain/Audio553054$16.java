package com.brirenex.lagutherain;

/**
 * Binds a download callback to one activity and one track.
 */
final class Audio553054$16 implements Downloader.ResultListener {
    final Audio553054 activity;
    final AudioItem item;

    Audio553054$16(Audio553054 mainActivity, AudioItem albumTrack) {
        activity = mainActivity;
        item = albumTrack;
    }

    // Implements Downloader.ResultListener.onLoaded(LoadResult).
    @Override
    public final void onLoaded(LoadResult result) {
        activity.showTrackInfo(item, result);
    }

    // Implements Downloader.ResultListener.onError(String, int).
    @Override
    public final void onError(String downloaderResult, int error) {
        // Only error codes -3 and -1 keep the downloader's result text. Other codes are dropped
        // and nothing is shown to the user.
        if (error == -3 || error == -1)
            activity.lastBadHtml = downloaderResult;
    }
}
