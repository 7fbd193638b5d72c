package com.pelnoren.suaraayamhutan;

final class Audio257743$18 implements Runnable {

    final Audio257743 owner;
    final AudioItem val$item;

    Audio257743$18(Audio257743 paramAudio, AudioItem paramAudioItem)
    {
        owner = paramAudio;
        val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio257743.resetTrackInfo(owner);
        // Same result as the listener with no track info, except the dialog is prepared before the
        // fields are filled.
        Audio257743.prepareTrackInfoDialog(owner);
        owner.trackTitle = val$item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = val$item.description;
        Audio257743.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
