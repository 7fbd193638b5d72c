/*
 * Rebuilds the track-info dialog on an Audio257740 for one AudioItem, using only its title and
 * description and clearing the artist, album, year and shoutcast text before showing dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257740ResetRunnable
  implements Runnable
{
  final Audio257740 activity;
  final AudioItem item;

  Audio257740ResetRunnable(Audio257740 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.removeTrackInfoDialog();
    // The dialog is recreated before the fields are filled, unlike in
    // Audio257740TrackInfoListener.
    this.activity.createTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.mayShowTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
