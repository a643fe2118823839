/*
 * Callback that shows track info for one audio item once metadata arrives: it removes dialog 3,
 * fills the activity's trackInfo fields from the item and the metadata, rebuilds the labels,
 * restarts the progress timer and then shows dialog 2.
 */
package com.solvovel.weymouthNT;

final class TrackInfoMetadataCallback implements MetadataCallback {

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.cancelProgressTimer();
        podcast.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are set to empty strings, so the labels never
        // read a null or an earlier track's values.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The fields are assigned first so initTrackInfoLabels reads the new values.
        podcast.initTrackInfoLabels();
        podcast.showingTrackInfo = true;
        podcast.startProgressTimer();
        podcast.showDialog(2);
    }

    TrackInfoMetadataCallback(Podcast7149 podcastActivity, AudioItem audioItem) {
        podcast = podcastActivity;
        item = audioItem;
    }

    final AudioItem item;
    final Podcast7149 podcast;
}
