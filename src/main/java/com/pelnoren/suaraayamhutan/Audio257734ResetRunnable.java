/*
 * Closes dialog 3, drops the pending track-info task and item, and fills the track-info fields
 * from the item alone before showing dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257734ResetRunnable implements Runnable {



	Audio257734ResetRunnable(final Audio257734 paramAudio257734, final AudioItem paramAudioItem) {
		audio = paramAudio257734;
		item = paramAudioItem;
	}



	@Override
	public final void run() {
		// 3: the dialog shown while waiting for track info
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// Only title and description come from the item; the other fields are emptied so no
		// earlier track's values remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// 2: the track info dialog
		audio.showDialog(2);
	}



	final AudioItem item;
	final Audio257734 audio;
}
