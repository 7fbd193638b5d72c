package com.pelnoren.suaraayamhutan;

final class TrackInfoDialogListener implements HtmlFetchTask.ResultCallback
{
    final AudioItem item;
    final Audio257732 audio;

    TrackInfoDialogListener(Audio257732 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    final public void onError(String html, int status)
    {
      // Only codes -1 and -3 store the stream's url on the activity. Every other code returns without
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
    final public void onResult(ShoutcastInfo result)
    {
      this.audio.showTrackInfo(this.item, result);
    }
}
