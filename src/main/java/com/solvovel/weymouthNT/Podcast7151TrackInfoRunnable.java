/*
 * Shows dialog 2 for an item without metadata: dialog 3 goes, the owner's dialog state is reset,
 * and only title and description come from the item.
 */
package com.solvovel.weymouthNT;

final class Podcast7151TrackInfoRunnable implements Runnable {

	Podcast7151TrackInfoRunnable(Podcast7151 outer, AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.setOkToRemoveDialog();
		owner.removeStaleDialog();
		owner.trackInfoTitle = item.title;
		// Blanked so nothing of an earlier track shows.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.checkSetTrackInfoAlbumArt();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Podcast7151 owner;
	private final AudioItem item;
}
