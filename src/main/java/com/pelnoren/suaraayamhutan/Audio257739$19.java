package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio257739$19 implements Runnable {
	final Audio257739 this$0;

	Audio257739$19(Audio257739 paramMainPlayer) {
		this$0 = paramMainPlayer;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
