package com.pelnoren.suaraayamhutan;

/**
 * Shows track info with no metadata: the title and description come from the item, and the other
 * fields are blank.
 */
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
        Audio257733.resetTrackInfo(audio);
        // Unlike TrackInfoLoadedListener, this prepares the dialog before setting the fields.
        // updateTrackInfoViews then fills them.
        Audio257733.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio257733.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
