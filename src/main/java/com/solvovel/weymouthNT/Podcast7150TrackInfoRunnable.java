/*
 * Runnable that shows the owner's track-info dialog using only the item's title and description,
 * leaving artist, album, year and shoutcast empty, after removing dialog 3.
 */
package com.solvovel.weymouthNT;

final class Podcast7150TrackInfoRunnable implements Runnable {
	Podcast7150TrackInfoRunnable(Podcast7150 podcast7150, AudioItem audioitem) {
		super();
		owner = podcast7150;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		// Unlike the metadata callback, this prepares the dialog before the fields are filled, and
		// shows dialog 2 only after they are set.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Podcast7150 owner;
	final AudioItem item;
}
