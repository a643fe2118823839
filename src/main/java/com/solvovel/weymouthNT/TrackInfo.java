package com.solvovel.weymouthNT;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file. A field is null when the file has no such tag.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;

    private TrackInfo() {
    }

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    public static TrackInfo empty() {
        return new TrackInfo();
    }
}
