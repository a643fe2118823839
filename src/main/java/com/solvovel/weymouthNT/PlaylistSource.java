package com.solvovel.weymouthNT;

/**
 * Cache state of the playlist's files, by key (the item's uri), as the playlist adapter shows it.
 */
public interface PlaylistSource {

    CacheItem.CacheStatus getStatus(String key);

    /**
     * The saved playback position of the file.
     */
    int getProgress(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
