package com.pelnoren.suaraayamhutan;

/**
 * Fallback with no lookup result: the same fields as the track info listener, with artist, album
 * and year always blank.
 */
final class Audio257739$18 implements Runnable {
	final Audio257739 this$0;
	final AudioItem val$track;

	Audio257739$18(Audio257739 paramMainPlayer, AudioItem itemAudio) {
		this$0 = paramMainPlayer;
		val$track = itemAudio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		// Shown only after every field is set.
		this$0.showDialog(2);
	}
}
