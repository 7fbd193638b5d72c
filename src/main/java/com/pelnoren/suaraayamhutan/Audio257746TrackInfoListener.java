/*
 * When track info for one AudioItem arrives, fills Audio257746's track-info fields, resets its
 * scroll position, and swaps dialog 3 for dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257746TrackInfoListener implements TrackInfoListener
{
    Audio257746TrackInfoListener(Audio257746 audio257746, AudioItem audioItem)
    {
        audio = audio257746;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        // Clearing the task and item marks the lookup as finished before the dialog shows.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked, so values from an earlier track are
        // not shown with this title.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always blank here, because this listener never receives stream info.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio257746 audio;
    final AudioItem item;
}
