/*
 * Fills the podcast's track-info fields when metadata for an item arrives, then shows dialog 2. It
 * first removes dialog 3 and clears the request. Title and description come from the item; artist,
 * album and year come from the metadata, or are empty when it is null. Then the scroll is reset
 * and the dialog refreshed.
 */
package com.solvovel.weymouthNT;

final class Podcast7147TrackInfoMetadataCallback implements MetadataCallback {

	private final Podcast7147 podcast;
	private final AudioItem item;
	
	Podcast7147TrackInfoMetadataCallback(Podcast7147 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		podcast.removeDialog(3);
		Podcast7147.clearTrackInfoRequest(podcast);
		podcast.trackTitle = item.title;
		if (metadata!=null) {
			podcast.trackArtist = metadata.artist;
			podcast.trackAlbum = metadata.album;
			podcast.trackYear = metadata.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast7147.resetTrackInfoScroll(podcast);
		podcast.showingTrackInfo = true;
		Podcast7147.refreshTrackInfoDialog(podcast);
		podcast.showDialog(2);
	}

}
