/*
 * Tag listener for an Audio257744 lookup: it drops the finished task and pending item, fills the
 * screen's info fields from the result and shows dialog 2, taking the title and description from
 * the item.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257744TrackInfoListener
        implements TrackInfoListener
{
    final Audio257744 activity;
    final AudioItem item;

    Audio257744TrackInfoListener(Audio257744 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        // With no result, year, artist and album become empty strings, as in
        // Audio257744ResetRunnable.
        if (info != null)
        {
            activity.trackInfoYear = info.year;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
        }
        else
        {
            activity.trackInfoYear = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        // The stream info is always cleared, whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset is reset so the dialog for a new item opens at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
