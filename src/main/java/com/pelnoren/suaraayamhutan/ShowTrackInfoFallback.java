/*
 * Fills the Audio257733 track-info fields from the item's title and description alone, blanks
 * artist, album, year and stream text, and then replaces dialog 3 with dialog 2 and resets the
 * scroll position to the top.
 */
package com.pelnoren.suaraayamhutan;

final class ShowTrackInfoFallback
    implements Runnable
{
    final Audio257733 audio;
    final AudioItem item;

    ShowTrackInfoFallback(Audio257733 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
