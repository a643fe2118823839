/*
 * Listener for the listener-stats download of one AudioItem on a Podcast7150 screen: stats go with
 * the item to owner.showTrackInfo, an error with code -3 or -1 stores its text in
 * owner.lastBadHtml, and any other error code is ignored.
 */
package com.solvovel.weymouthNT;

final class Podcast7150TrackInfoDownloadListener implements ListenerStatsFetcher.DownloadListener {
	Podcast7150TrackInfoDownloadListener(Podcast7150 podcast7150, AudioItem audioitem) {
		super();
		owner = podcast7150;
		item = audioitem;
	}

	@Override
	public final void onStatsLoaded(ListenerStats listenerstats) {
		owner.showTrackInfo(item, listenerstats);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
			return;
		}
		else
		{
			return;
		}
	}

	final Podcast7150 owner;
	final AudioItem item;
}
