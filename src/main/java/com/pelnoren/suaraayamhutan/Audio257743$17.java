package com.pelnoren.suaraayamhutan;

final class Audio257743$17 implements TrackInfoListener {

    final Audio257743 owner;
    final AudioItem val$item;

    Audio257743$17(Audio257743 paramAudio, AudioItem paramAudioItem)
    {
        owner = paramAudio;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown. The title and description always come
        // from the item.
        owner.removeDialog(3);
        Audio257743.resetTrackInfo(owner);
        owner.trackTitle = val$item.title;
        // With no track info, artist, album and year are blanked so nothing is left over from an
        // earlier track.
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always cleared for an item, whether or not track info was found.
        owner.trackShoutcast = "";
        owner.trackDescription = val$item.description;
        Audio257743.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio257743.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
