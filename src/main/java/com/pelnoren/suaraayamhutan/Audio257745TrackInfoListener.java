package com.pelnoren.suaraayamhutan;

/**
 * Fills the outer object's info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio257745TrackInfoListener implements TrackInfoListener {

    final Audio257745 outer;
    final AudioItem item;

    Audio257745TrackInfoListener(Audio257745 outer, AudioItem item) {

        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);

        Audio257745.access$5300(outer);

        outer.infoTitle = item.title;

        if (trackInfo != null) {

            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {

            // Missing track info gives empty strings rather than nulls. The title and URL always
            // come from the item.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoUrl = item.url;

        Audio257745.access$5100(outer);
        outer.trackInfoShown = true;

        Audio257745.access$5500(outer);
        outer.showDialog(2);
    }
}
