/*
 * Closes dialog 3 on the given Audio257734 and shows a long toast saying track info could not be
 * got, touching none of its track-info fields.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class Audio257734ToastRunnable implements Runnable {



	Audio257734ToastRunnable(final Audio257734 paramAudio257734) {
		audio = paramAudio257734;
	}



	@Override
	public final void run() {
		// 3: the dialog shown while waiting for track info
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}



	final Audio257734 audio;
}
