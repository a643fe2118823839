/*
 * Shows track info for one audio item with title and description only, clearing artist, album,
 * year and the shoutcast field, then shows dialog 2.
 */
package com.solvovel.weymouthNT;

final class TrackInfoRunnable implements Runnable {

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.cancelProgressTimer();
        // Here the timer restarts before the fields are filled, unlike in the metadata callback.
        podcast.startProgressTimer();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The fields are assigned first so initTrackInfoLabels reads the new values.
        podcast.initTrackInfoLabels();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    TrackInfoRunnable(Podcast7149 podcastActivity, AudioItem audioItem) {
        podcast = podcastActivity;
        item = audioItem;
    }

    final AudioItem item;
    final Podcast7149 podcast;
}
