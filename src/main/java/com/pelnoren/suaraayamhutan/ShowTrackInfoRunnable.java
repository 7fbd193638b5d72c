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
      // prepareTrackInfoDialog runs before the fields are filled here.
      this.audio.removeDialog(3);
      this.audio.clearTrackInfo();
      this.audio.prepareTrackInfoDialog();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoText();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
    }
}
