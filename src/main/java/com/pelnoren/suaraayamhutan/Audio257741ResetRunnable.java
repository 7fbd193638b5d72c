/*
 * Step that Audio257741 hands out from createNoTagsStep for one track. It ends the lookup, marks
 * the track as no longer pending, fills dialog 2's fields from the item alone and opens the dialog
 * at its top.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257741ResetRunnable implements Runnable {
    final Audio257741 activity;
    final AudioItem                         item;
    
    Audio257741ResetRunnable(final Audio257741 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 using only the item's title and description, after clearing the fields
        // that track info would otherwise fill.
        this.activity.removeDialog(3);
        Audio257741.dismissTrackInfoProgress(this.activity);
        Audio257741.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scrolls dialog 2 back to its top, so a new track's info does not open at an earlier
        // scroll position.
        Audio257741.updateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
