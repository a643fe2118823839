/*
 * Opens dialog 2 for an item that has no metadata, after removing dialog 3; title and description
 * come from the item.
 */
package com.solvovel.weymouthNT;

final class Podcast7147TrackInfoRunnable implements Runnable {

	private final Podcast7147 podcast;
	private final AudioItem item;
	
	Podcast7147TrackInfoRunnable(Podcast7147 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast7147.clearTrackInfoRequest(podcast);
		Podcast7147.refreshTrackInfoDialog(podcast);
		podcast.trackTitle = item.title;
		// Artist, album, year and shoutcast are blanked so an earlier track's values never show.
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast7147.resetTrackInfoScroll(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
