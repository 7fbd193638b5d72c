/*
 * Fallback for when a track's tags are not read: it ends the lookup and reopens dialog 2 showing
 * only the track's title and description.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257739ResetRunnable implements Runnable {
	final Audio257739 activity;
	final AudioItem track;

	Audio257739ResetRunnable(Audio257739 activity, AudioItem itemAudio) {
		this.activity = activity;
		track = itemAudio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Clearing the task and the pending item marks the lookup as finished.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
