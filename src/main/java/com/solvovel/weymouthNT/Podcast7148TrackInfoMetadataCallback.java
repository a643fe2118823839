/*
 * Fills the owner's track-info fields once metadata arrives, then shows dialog 2. It first removes
 * dialog 3 and clears the pending request. The title and description come from the AudioItem, and
 * artist, album and year come from the TrackInfo, or become empty strings when it is null. The
 * shoutcast field is always cleared. All fields are set before refreshTrackInfoDialog and
 * showDialog( 2 ) run.
 */
package com.solvovel.weymouthNT;

/**
 * <p/>
 * Callback that shows the track info dialog with the retrieved metadata
 * (TrackInfo).
 */
final class Podcast7148TrackInfoMetadataCallback implements MetadataCallback
{
    final Podcast7148 owner;
    final AudioItem item;

    Podcast7148TrackInfoMetadataCallback( Podcast7148 p, AudioItem a )
    {
        owner = p;
        item = a;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo )
    {
        owner.removeDialog( 3 );
        Podcast7148.clearTrackInfoRequest( owner );
        owner.trackInfoTitle = item.title;
        if ( trackinfo != null )
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast7148.resetTrackInfoScroll( owner );
        owner.showingTrackInfo = true;
        Podcast7148.refreshTrackInfoDialog( owner );
        owner.showDialog( 2 );
    }
}
