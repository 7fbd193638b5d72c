/*
 * Callback for one item's track-info lookup: closes the progress dialogs, copies the result into
 * the activity's track-info fields, then shows dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257741TrackInfoListener implements TrackInfoListener {
    final Audio257741 activity;
    final          AudioItem                           item;
    
    Audio257741TrackInfoListener(final Audio257741 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio257741.dismissTrackInfoProgress(this.activity);
        // The title and description always come from the item itself, not from the lookup result.
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so the dialog does not show values left
        // over from an earlier track.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio257741.updateTrackInfoFields(this.activity);
        // Marked as showing before the dialog is prepared and shown; the shoutcast field is always
        // cleared above.
        this.activity.showingTrackInfo = true;
        Audio257741.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
