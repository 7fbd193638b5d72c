package com.pelnoren.suaraayamhutan;

final class Audio257746$18 implements Runnable
{
    Audio257746$18(Audio257746 audio257746, AudioItem audioItem)
    {
        audio = audio257746;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same result as a track-info callback with null info, except that refreshTrackInfo() runs
        // before the fields are filled.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.refreshTrackInfo();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
    final Audio257746 audio;
    final AudioItem item;
}
