/*
 * Fallback for one item when Audio257743 has no tag lookup result. It clears the lookup task and
 * the pending item, fills dialog 2 from the item's title and description alone, and opens it.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257743ResetRunnable implements Runnable {

    final Audio257743 owner;
    final AudioItem item;

    Audio257743ResetRunnable(Audio257743 paramAudio, AudioItem paramAudioItem)
    {
        owner = paramAudio;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoItem = null;
        // Same result as the listener with no track info.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Called last, after every field and the flag are set.
        owner.showDialog(2);
    }
}
