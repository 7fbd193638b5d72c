/*
 * TrackInfoListener that closes dialog 3, copies the item's title and description plus any artist,
 * album and year into the owner's track-info fields, clears the pending state and shows dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class TrackInfoLoadCallback implements TrackInfoListener {

    final Audio257736 owner;
    final AudioItem item;


    TrackInfoLoadCallback(Audio257736 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll position is reset to 0 each time.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
