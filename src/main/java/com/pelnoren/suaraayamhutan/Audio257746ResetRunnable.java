/*
 * Fills an Audio257746's track-info fields from one item's title and description only, blanking
 * the others, then swaps dialog 3 for dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257746ResetRunnable implements Runnable
{
    Audio257746ResetRunnable(Audio257746 audio257746, AudioItem audioItem)
    {
        audio = audio257746;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same result as a track-info callback with null info.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll goes back to 0 so the new text opens at its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
    final Audio257746 audio;
    final AudioItem item;
}
