package com.pelnoren.suaraayamhutan;

final class Audio257744$17
        implements TrackInfoListener
{
    final Audio257744 this$0;
    final AudioItem val$a;

    Audio257744$17(Audio257744 activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.gettingTrackInfo = null;
        this$0.trackInfoTitle = val$a.title;
        if (info != null)
        {
            this$0.trackInfoYear = info.year;
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
        }
        else
        {
            // Without track info the fields are blanked, so values from an earlier item never
            // show.
            this$0.trackInfoYear = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        // The stream info is always cleared, whatever the result.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
