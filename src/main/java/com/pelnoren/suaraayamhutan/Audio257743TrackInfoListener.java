/*
 * Receives track metadata for one audio item and copies it into the owner's track-info fields,
 * then removes dialog 3 and shows dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257743TrackInfoListener implements TrackInfoListener {

    final Audio257743 owner;
    final AudioItem item;

    Audio257743TrackInfoListener(Audio257743 paramAudio, AudioItem paramAudioItem)
    {
        owner = paramAudio;
        item = paramAudioItem;
    }

    /**
     * Missing metadata becomes empty strings. The title and description always come from the item
     * rather than the metadata, the shoutcast field is always cleared, and the scroll position is
     * reset to 0 before the dialog is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
