package com.pelnoren.suaraayamhutan;

/**
 * Fills the track info fields for one track and then opens dialog 2.
 */
final class Audio257739$17 implements TrackInfoListener {
	final Audio257739 this$0;
	final AudioItem val$track;

	Audio257739$17(Audio257739 paramMainPlayer, AudioItem itemAudio) {
		this$0 = paramMainPlayer;
		val$track = itemAudio;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$track.title;
		// With no info, artist, album and year become empty strings rather than null.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Title and description always come from the track, whatever the lookup returned.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		// Shown last, after every field is set.
		this$0.showDialog(2);
	}
}
