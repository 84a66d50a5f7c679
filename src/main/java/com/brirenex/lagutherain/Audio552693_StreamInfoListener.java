package com.brirenex.lagutherain;

/**
 * Listens for the stream metadata of an audio item and shows its track info.
 */
final class  Audio552693_StreamInfoListener implements StreamInfoTask.TrackLoadListener
    {
    final Audio552693 activity;
    final AudioItem item;

    Audio552693_StreamInfoListener(Audio552693 activity_, AudioItem item_)
        {
        activity = activity_;
        item = item_;
        }

    /** Called when loading is complete. */
    @Override
    public final void onResult(StreamMetadata metadata)
        {
        activity.showTrackInfo(item, metadata);
        }

    /** Keeps the reason for the error codes -3 and -1. */
    @Override
    public final void onError(String reason, int errorCode)
        {
        // Only codes -3 and -1 keep the reason in lastBadHtml. Other failures leave no trace here.
        if ((errorCode == -3) || (errorCode == -1))
            activity.lastBadHtml = reason;
        }
    }
