package com.pelnoren.suaraayamhutan;

/**
 * Fallback that shows the info dialog with only the item's name and URL; all track fields are
 * blank.
 */
final class Audio257744$18
        implements Runnable
{
    final Audio257744 this$0;
    final AudioItem val$a;

    Audio257744$18(Audio257744 activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio257744.access$5300(this$0);
        Audio257744.access$5500(this$0);
        this$0.infoName = val$a.name;
        this$0.infoArtist = "";
        this$0.infoTitle = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$a.url;
        Audio257744.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
