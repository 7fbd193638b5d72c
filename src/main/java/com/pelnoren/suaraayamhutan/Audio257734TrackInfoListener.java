/*
 * Handles a finished track-info lookup for one item: closes dialog 3, clears the pending task and
 * item, fills the track-info fields, and shows dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257734TrackInfoListener implements TrackInfoListener {



	Audio257734TrackInfoListener(final Audio257734 paramAudio257734, final AudioItem paramAudioItem) {
		audio = paramAudio257734;
		item = paramAudioItem;
	}
	
	

	@Override
	public final void onTrackInfo(final TrackInfo paramTrackInfo) {
		// 3: the dialog shown while waiting for track info
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
	// A null TrackInfo is allowed; artist, album and year then fall back to empty strings, while
	// title and description always come from the item.
	if (paramTrackInfo != null) {
			audio.trackInfoArtist = paramTrackInfo.artist;
			audio.trackInfoAlbum = paramTrackInfo.album;
			audio.trackInfoYear = paramTrackInfo.year;
	} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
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
