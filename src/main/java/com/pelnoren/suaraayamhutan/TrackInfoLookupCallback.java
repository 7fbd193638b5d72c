/*
 * Receives the result of a track info lookup and fills the same Audio257733 fields the fallback
 * fills, taking artist, album and year from the result when one is given. It then closes dialog 3
 * and shows dialog 2 scrolled to the top.
 */
package com.pelnoren.suaraayamhutan;

final class TrackInfoLookupCallback
    implements TrackInfoListener
{
    final Audio257733 audio;
    final AudioItem item;

    TrackInfoLookupCallback(Audio257733 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null result is treated like the fallback, with empty strings in place of artist, album
        // and year.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared in both branches because this lookup path supplies no stream text.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2); // show track info
    }

}
