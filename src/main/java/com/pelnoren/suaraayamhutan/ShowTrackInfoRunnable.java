/*
 * A Runnable that fills the activity's track-info fields from an AudioItem's title and description
 * alone, blanking artist, album, year and shoutcast text, then replaces dialog 3 with dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class ShowTrackInfoRunnable implements Runnable
{
    
    final AudioItem item;
    final Audio257732 audio;
    
    ShowTrackInfoRunnable(Audio257732 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void run()
    {
      // Shows dialog 2 with only the item's title and description, clearing the other fields.
      this.audio.removeDialog(3);
      // Clears the in-flight task and pending track before showing the dialog, the same as
      // TrackInfoLoadedListener.
      this.audio.currentTask = null;
      this.audio.pendingTrack = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
    }
}
