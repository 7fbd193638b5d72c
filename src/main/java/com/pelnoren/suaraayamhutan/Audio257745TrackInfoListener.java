/*
 * Listener that, once track info arrives, closes dialog 3, clears the outer activity's pending
 * info task and item, fills its track fields from the item and info, then opens dialog 2 scrolled
 * to top.
 */
package com.pelnoren.suaraayamhutan;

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

        outer.infoTask = null;
        outer.trackInfoItem = null;

        outer.trackTitle = item.title;

        if (trackInfo != null) {

            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {

            // Missing track info gives empty strings rather than nulls. The title and description
            // always come from the item.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        // The shoutcast field is always blanked here, even when track info is present.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
