/*
 * Metadata callback that turns a TrackInfo result for one AudioItem into the owner's track-info
 * dialog: it removes dialog 3, clears and refills the owner's track-info fields, resets the
 * scroll, then prepares and shows dialog 2.
 */
package com.solvovel.weymouthNT;

final class Podcast7150TrackInfoMetadataCallback implements MetadataCallback {
	Podcast7150TrackInfoMetadataCallback(Podcast7150 podcast7150, AudioItem audioitem) {
		super();
		owner = podcast7150;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	final Podcast7150 owner;
	final AudioItem item;
}
