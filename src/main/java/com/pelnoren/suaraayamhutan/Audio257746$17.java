package com.pelnoren.suaraayamhutan;

final class Audio257746$17 implements TrackInfoListener
{
    Audio257746$17(Audio257746 audio257746, AudioItem audioItem)
    {
        audio = audio257746;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
        // blank, and the Shoutcast field is always cleared.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackTitle = item.title;
        if (info != null)
        {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before refreshTrackInfo() so the refresh sees the dialog as showing.
        audio.showingTrackInfo = true;
        audio.refreshTrackInfo();
        audio.showDialog(2);
    }

    final Audio257746 audio;
    final AudioItem item;
}
