/*
 * Download listener tied to one Podcast7148 and one AudioItem. On completion it passes the owner,
 * the item and the stats to Podcast7148.access$2700; on errors it can keep the returned text in
 * owner.lastBadHtml.
 */
package com.solvovel.weymouthNT;

final class Podcast7148TrackInfoDownloadListener implements Downloader.DownloadListener
{
    final Podcast7148 owner;
    final AudioItem item;

    Podcast7148TrackInfoDownloadListener( Podcast7148 p, AudioItem a )
    {
        owner = p;
        item = a;
    }

    @Override
    public final void onComplete( ListenerStats s )
    {
        Podcast7148.access$2700( owner, item, s );
    }

    @Override
    public final void onError( String s, int i )
    {
        // only these error codes keep the returned text
        if ( i == -3 || i == -1 )
        {
            owner.lastBadHtml = s;
        }
    }
}
