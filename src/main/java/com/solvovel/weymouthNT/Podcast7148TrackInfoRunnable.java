package com.solvovel.weymouthNT;

/**
 * <p/>
 * Runnable that shows the track info dialog without metadata.
 */
final class Podcast7148TrackInfoRunnable implements Runnable
{
    final Podcast7148 owner;
    final AudioItem item;

    Podcast7148TrackInfoRunnable( Podcast7148 p, AudioItem a )
    {
        owner = p;
        item = a;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Podcast7148.clearTrackInfoRequest( owner );
        // Here refreshTrackInfoDialog runs before the fields are filled, unlike in the metadata callback.
        Podcast7148.refreshTrackInfoDialog( owner );
        owner.trackInfoTitle = item.title;
        // All metadata fields are blanked so nothing from an earlier track remains.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast7148.resetTrackInfoScroll( owner );
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
