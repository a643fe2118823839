package com.solvovel.weymouthNT;

/**
 * Receives the tags read by an AssetTrackInfoTask or a ShoutcastTrackInfoTask, on the main thread.
 */
public interface MetadataCallback {

    /**
     * @param trackInfo the file's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
