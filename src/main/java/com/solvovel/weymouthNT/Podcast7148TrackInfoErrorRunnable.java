package com.solvovel.weymouthNT;

import android.widget.Toast;

/**
 * <p/>
 * Runnable used when we are unable to retrieve metadata.
 */
final class Podcast7148TrackInfoErrorRunnable implements Runnable
{
    final Podcast7148 owner;

    Podcast7148TrackInfoErrorRunnable( Podcast7148 p )
    {
        owner = p;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText( owner, R.string.unable_to_get_track_info, 1 ).show();
    }
}
