package com.pelnoren.suaraayamhutan;

/**
 * Shows dialog 2 for an item with only its title and URL filled in; the other info fields are
 * blank.
 */
final class Audio257745ResetRunnable implements Runnable {

    final Audio257745 outer;
    final AudioItem item;

    Audio257745ResetRunnable(Audio257745 outer, AudioItem item) {

        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);

        Audio257745.access$5300(outer);
        Audio257745.access$5500(outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;

        Audio257745.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
