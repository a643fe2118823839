/*
 * Passes download results for one audio item to its podcast: a successful result shows that item's
 * track info, and an error with code -3 or -1 stores the returned HTML on the podcast.
 */
package com.solvovel.weymouthNT;

final class Podcast7147TrackInfoDownloadListener implements Downloader.DownloadListener {

	private final Podcast7147 podcast;
	private final AudioItem item;
	
	Podcast7147TrackInfoDownloadListener(Podcast7147 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats stats) {
		podcast.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// keep the returned html of a failed request
		if (responseCode==-3 || responseCode==-1) {
			podcast.lastBadHtml = html;
		}
	}
	
}
