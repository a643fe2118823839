/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained;
 * it touches the UI, so it runs on the main thread.
 */
package com.solvovel.weymouthNT;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(Podcast7149 podcastActivity) {
        podcast = podcastActivity;
    }

    final Podcast7149 podcast;
}
