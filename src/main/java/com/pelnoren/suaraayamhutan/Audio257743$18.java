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
        owner.metadataTask = null;
        owner.trackInfoItem = null;
        // Same result as the listener with no track info.
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
