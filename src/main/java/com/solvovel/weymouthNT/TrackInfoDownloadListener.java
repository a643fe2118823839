/*
 * Downloader listener for one audio item on a Podcast7149 activity: downloaded stats are handed to
 * setExtendedInfo with the item, and some error codes record the failing url in lastBadHtml.
 */
package com.solvovel.weymouthNT;

final class TrackInfoDownloadListener implements Downloader.Listener {

    @Override
    public final void onDownloaded(ListenerStats listenerStats) {
        podcast.setExtendedInfo(item, listenerStats);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Codes -1 and -3 store the url; every other code returns without effect.
        switch (errorCode) {
            case -1:
            case -3:
                podcast.lastBadHtml = url;
            default:
                return;
        }
    }

    TrackInfoDownloadListener(Podcast7149 podcastActivity, AudioItem audioItem) {
        podcast = podcastActivity;
        item = audioItem;
    }

    final AudioItem item;
    final Podcast7149 podcast;
}
