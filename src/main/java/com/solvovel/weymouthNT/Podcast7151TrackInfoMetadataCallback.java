/*
 * When track info for an audio item arrives, copies its details and the item's title and
 * description into the owning Podcast7151, then switches the owner from dialog 3 to dialog 2.
 */
package com.solvovel.weymouthNT;

final class Podcast7151TrackInfoMetadataCallback implements MetadataCallback {

	Podcast7151TrackInfoMetadataCallback(Podcast7151 outer, AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.setOkToRemoveDialog();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with blank artist, album and year.
		if (trackInfo!=null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.checkSetTrackInfoAlbumArt();
		owner.showingTrackInfo = true;
		owner.removeStaleDialog();
		owner.showDialog(2);
	}

	private final Podcast7151 owner;
	private final AudioItem item;
}
