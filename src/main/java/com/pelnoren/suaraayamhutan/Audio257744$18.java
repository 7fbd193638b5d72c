package com.pelnoren.suaraayamhutan;

/**
 * Fallback that shows the info dialog with only the item's title and description; all track fields are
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
        this$0.metadataTask = null;
        this$0.gettingTrackInfo = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
