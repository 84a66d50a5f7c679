package com.brirenex.lagutherain;

import android.os.AsyncTask;

/**
 * Common type of the screens' running track-info task (StreamInfoTask, AssetInfoTask,
 * FileInfoTask); the screens only cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
