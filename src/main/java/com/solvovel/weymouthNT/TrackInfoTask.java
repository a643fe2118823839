package com.solvovel.weymouthNT;

import android.os.AsyncTask;

/**
 * A background fetch of track information: Downloader (a stream's listener counts), AssetTrackInfoTask and
 * ShoutcastTrackInfoTask (a file's tags). Its result goes to a callback on the main thread, unless the task was
 * cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
