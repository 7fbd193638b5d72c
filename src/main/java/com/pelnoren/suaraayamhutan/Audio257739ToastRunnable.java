/*
 * Ends the wait by removing dialog 3 and shows a long toast saying the track info could not be
 * got.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class Audio257739ToastRunnable implements Runnable {
	final Audio257739 activity;

	Audio257739ToastRunnable(Audio257739 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
