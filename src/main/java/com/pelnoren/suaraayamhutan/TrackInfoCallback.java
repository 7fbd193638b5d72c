/*
 * Receives the result of a track-info lookup for one item, closes dialog 3, and clears the pending
 * request. It then shows dialog 2 with the item's title and description plus the artist, album and
 * year from the lookup.
 */
package com.pelnoren.suaraayamhutan;

final class TrackInfoCallback
        implements TrackInfoListener {


    final Audio257735 audio;

    final AudioItem item;


    TrackInfoCallback(Audio257735 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blank instead of left
        // over from an earlier lookup.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
