/*
 * Receives the tags read for a track, ends the lookup on the screen, copies artist, album and year
 * into its track-info fields and reopens dialog 2 for that track.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257739TrackInfoListener implements TrackInfoListener {
	final Audio257739 activity;
	final AudioItem track;

	Audio257739TrackInfoListener(Audio257739 activity, AudioItem itemAudio) {
		this.activity = activity;
		track = itemAudio;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = track.title;
		// A null result leaves these three fields as empty strings, not null, the same as the
		// reset step does.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
