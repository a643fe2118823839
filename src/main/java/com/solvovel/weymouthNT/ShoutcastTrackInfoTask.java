/*
 * Turns a remote audio file's tags into a TrackInfo for a MetadataCallback: doInBackground reads
 * the first url with a MediaMetadataRetriever, and onPostExecute passes the result, or null when
 * reading failed, to the callback.
 */
package com.solvovel.weymouthNT;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file: execute(url).
 */
public class ShoutcastTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private static final String TAG = "ShoutcastTrackInfoTask";

    private final MetadataCallback callback;

    public ShoutcastTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is used; any further urls are ignored.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the file cannot be fetched or is not audio it can read
            Log.w(TAG, "Cannot read the tags of " + urls[0], e);
            return null;
        } finally {
            // Release sits in finally so the retriever is freed whether the read succeeded or
            // failed.
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "Cannot release the retriever", e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
