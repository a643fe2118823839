/*
 * Reads the tags of one bundled asset with MediaMetadataRetriever in doInBackground and hands the
 * resulting TrackInfo, or null when the asset cannot be read, to the callback in onPostExecute.
 * The retriever and the asset descriptor are released whether or not the read worked.
 */
package com.solvovel.weymouthNT;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset: execute(assetFileDescriptor). The descriptor is closed when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private static final String TAG = "AssetTrackInfoTask";

    private final MetadataCallback callback;

    public AssetTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further ones passed to execute are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes, since the
            // descriptor can point into a larger file that holds several assets.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the data is not audio it can read
            Log.w(TAG, "Cannot read the tags of an asset", e);
            // The callback gets null as the "no tags" result.
            return null;
        } finally {
            // The retriever is released before the descriptor it reads from is closed.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                Log.w(TAG, "Cannot close an asset", e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
