/*
 * Runnable that closes dialog 3 on the owner, clears its pending task and track item, then fills
 * the track-info fields from the AudioItem alone and shows dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class FallbackTrackInfoTask implements Runnable {

    final Audio257736 owner;
    final AudioItem item;


    FallbackTrackInfoTask(Audio257736 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Use fallback info.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked so values from an earlier track are not
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
