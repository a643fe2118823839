/*
 * Removes dialog 3 from the podcast screen and says in a long toast that track info could not be
 * got.
 */
package com.solvovel.weymouthNT;

import android.widget.Toast;

final class Podcast7147TrackInfoErrorRunnable implements Runnable {
	
	private final Podcast7147 podcast;
	
	Podcast7147TrackInfoErrorRunnable(Podcast7147 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
