/*
 * Removes dialog 3 from the owning screen and shows a long toast saying track info could not be
 * retrieved.
 */
package com.solvovel.weymouthNT;

import android.widget.Toast;

final class Podcast7151TrackInfoErrorRunnable implements Runnable {

	Podcast7151TrackInfoErrorRunnable(Podcast7151 outer) {
		this.owner = outer;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}

	private final Podcast7151 owner;
}
