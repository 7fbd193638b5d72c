/*
 * Runnable that closes dialog 3, clears the pending track-info request, fills the track-info
 * fields from the item's own title and description with artist, album, year and shoutcast left
 * blank, and then shows dialog 2 from the top.
 */
package com.pelnoren.suaraayamhutan;

final class ShowTrackInfoTask
        implements Runnable {


    final Audio257735 audio;

    final AudioItem item;


    ShowTrackInfoTask(Audio257735 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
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
