/*
 * Runnable that removes dialog 3 from its Podcast7150 owner and shows a long toast saying track
 * information could not be fetched.
 */
package com.solvovel.weymouthNT;

import android.widget.Toast;

final class Podcast7150TrackInfoErrorRunnable implements Runnable {
	Podcast7150TrackInfoErrorRunnable(Podcast7150 podcast7150) {
		super();
		owner = podcast7150;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Podcast7150 owner;
}
