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
        Audio257744.access$5300(this$0);
        this$0.infoName = val$a.name;
        if (info != null)
        {
            this$0.infoTitle = info.title;
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
        }
        else
        {
            // Without track info the fields are blanked, so values from an earlier item never
            // show.
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        // The comment is always cleared, whatever the result.
        this$0.infoComment = "";
        this$0.infoUrl = val$a.url;
        Audio257744.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio257744.access$5500(this$0);
        this$0.showDialog(2);
    }
}
