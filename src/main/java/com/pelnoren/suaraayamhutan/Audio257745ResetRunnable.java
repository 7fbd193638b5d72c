package com.pelnoren.suaraayamhutan;

/**
 * Shows dialog 2 for an item with only its title and description filled in; the other info fields are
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

        outer.infoTask = null;
        outer.trackInfoItem = null;

        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
