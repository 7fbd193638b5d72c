/*
 * Fills the Audio257740 track-info fields for one AudioItem from a TrackInfo result, then
 * recreates and shows dialog 2.
 */
package com.pelnoren.suaraayamhutan;

final class Audio257740TrackInfoListener
  implements TrackInfoListener
{
  final Audio257740 activity;
  final AudioItem item;

  Audio257740TrackInfoListener(Audio257740 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.removeTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    // A null TrackInfo leaves artist, album and year empty, so the dialog still shows the item's
    // title and description.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.mayShowTrackInfo();
    this.activity.showingTrackInfo = true;
    // The dialog is created only after every field is set and showingTrackInfo is true.
    this.activity.createTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
