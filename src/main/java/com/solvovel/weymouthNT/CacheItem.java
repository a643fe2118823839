package com.solvovel.weymouthNT;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of the audio cache: the cached copy of a file and where its download and playback stand.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The local file of the cached copy; "" while there is none.
     */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /**
     * The saved playback position.
     */
    public int progress;
    /**
     * True while the downloaded copy is kept in the cache.
     */
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        STREAMING(R.string.cache_status_streaming);

        private final int labelResId;

        CacheStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * The text shown for this status, e.g. on an episode screen's status line.
         */
        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }
}
