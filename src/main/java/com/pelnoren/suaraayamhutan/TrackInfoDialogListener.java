package com.pelnoren.suaraayamhutan;

final class TrackInfoDialogListener implements HtmlFetchTask.DialogListener
{
    final AudioItem item;
    final Audio257732 audio;

    TrackInfoDialogListener(Audio257732 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    final public void onHtmlReceived(String html, int status)
    {
      // Only statuses -1 and -3 store the HTML on the activity. Every other status returns without
      // touching lastHtml.
      switch (status)
      {
      default:
        return;
      case -1:
      case -3:
      }
      this.audio.lastHtml = html;
    }

    @Override
    final public void onResult(ActionResult result)
    {
      this.audio.showTrackInfo(this.item, result);
    }
}
