package com.pelnoren.suaraayamhutan;

/**
 * Fallback that shows the info dialog with only the item's title and description; all track fields are
 * blank.
 */
final class Audio257744ResetRunnable
        implements Runnable
{
    final Audio257744 activity;
    final AudioItem item;

    Audio257744ResetRunnable(Audio257744 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
