/*
 * A TrackInfoListener that shows track details for an AudioItem: it removes dialog 3, clears
 * currentTask and pendingTrack, takes title and description from the item and artist, album and
 * year from the TrackInfo, then shows dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class TrackInfoLoadedListener implements TrackInfoListener
{
  final AudioItem item;
  final Audio257732 audio;
  
  TrackInfoLoadedListener(Audio257732 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  final public void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.currentTask = null;
    this.audio.pendingTrack = null;
    this.audio.trackInfoTitle = item.title;
    // A null trackInfo blanks those three fields instead of failing, which gives the same result
    // as ShowTrackInfoRunnable.
    if (trackInfo != null) {
       this.audio.trackInfoArtist = trackInfo.artist;
       this.audio.trackInfoAlbum = trackInfo.album;
       this.audio.trackInfoYear = trackInfo.year;      
    } else {
       this.audio.trackInfoArtist = "";
       this.audio.trackInfoAlbum = "";
       this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
